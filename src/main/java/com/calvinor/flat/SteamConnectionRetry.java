/*
 * Retries a Steam operation after a lost connection or a timeout, calling a reconnect hook between
 * attempts.
 */
package com.calvinor.flat;

import java.util.concurrent.TimeoutException;

final class SteamConnectionRetry {
    static final int MAX_ATTEMPTS = 3;

    public SteamConnectionRetry() {
    }

    public interface Attempt {
        void run() throws Exception;
    }

    public interface Reconnect {
        void run(int attempt) throws Exception;
    }

    /**
     * Makes at most three attempts, passing reconnect the next attempt number, 2 and then 3; other
     * exceptions, including any thrown by reconnect, propagate at once, and an interrupted thread
     * ends the loop with InterruptedException.
     */
    public static void run(Attempt attempt, Reconnect reconnect) throws Exception {
        for (int number = 1; !Thread.currentThread().isInterrupted(); number++) {
            try {
                attempt.run();
                return;
            } catch (SteamSession.ConnectionLost | TimeoutException reconnectable) {
                if (number == MAX_ATTEMPTS) throw reconnectable;
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                reconnect.run(number + 1);
            }
        }
        throw new InterruptedException();
    }
}
