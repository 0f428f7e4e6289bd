package in.dragonbra.javasteam.steam.steamclient.callbackmgr;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Stand-in for JavaSteam's callback manager: queues a client's callbacks and runs them on the pumping thread. */
public class CallbackManager {
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    public CallbackManager(SteamClient client) {
        client.network().listen(queue::add);
    }

    public <T> Closeable subscribe(Class<T> type, Consumer<T> handler) {
        Subscription<T> subscription = new Subscription<>(type, handler);
        subscriptions.add(subscription);
        return () -> subscriptions.remove(subscription);
    }

    /** Waits up to timeout ms for a callback, then runs it and every other one already queued. */
    public void runWaitCallbacks(long timeout) throws InterruptedException {
        // One call runs every queued callback here, while JavaSteam's runWaitCallbacks handles a
        // single callback and leaves the rest for later calls.
        Object callback = queue.poll(timeout, TimeUnit.MILLISECONDS);
        while (callback != null) {
            for (Subscription<?> subscription : subscriptions) subscription.offer(callback);
            callback = queue.poll();
        }
    }

    private static final class Subscription<T> {
        final Class<T> type;
        final Consumer<T> handler;

        Subscription(Class<T> type, Consumer<T> handler) {
            this.type = type;
            this.handler = handler;
        }

        void offer(Object callback) {
            if (type.isInstance(callback)) handler.accept(type.cast(callback));
        }
    }
}
