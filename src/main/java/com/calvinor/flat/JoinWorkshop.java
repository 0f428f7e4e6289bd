/*
 * Downloads the Workshop addons a server requires before the player joins, using an anonymous
 * Steam session on a background worker thread, and reports progress through a text record that the
 * game polls. start cancels any running download and chains the old run to the new one, and the
 * new worker waits for every earlier worker to end before it wipes the shared staging directory.
 * Each Run collects progress and per-addon results through the WorkshopJoinSync.Progress
 * callbacks, under its own lock, and poll turns them into one tab-separated line. The lists of
 * ready, failed, changed and skipped ids appear in that line only once the run has finished.
 */
package com.calvinor.flat;

import android.content.Context;
import android.util.Log;

import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

/** Downloads an entering client's server-required Workshop addons with a Steam anonymous session. */
public final class JoinWorkshop {
    /**
     * Lives under the content directory and is shared by all runs, so it is wiped at the start and
     * end of each download and never by two workers at once.
     */
    static final String STAGING_DIR = ".steam-downloads-join";

    /**
     * The newest run, read and replaced only inside the class-locked start, poll and cancel.
     */
    private static Run current;

    private JoinWorkshop() {
    }

    /**
     * State of one download request; the worker thread writes it and poll reads it, with every
     * mutable field below except the volatile ones guarded by the run's own lock.
     */
    public static final class Run implements WorkshopJoinSync.Progress {
        final Context app;
        final List<WorkshopJoinSync.Requirement> requirements;
        final long budget;
        final long sharedMillis;
        /**
         * Insertion order is kept so the finished record lists ids in the order they became ready,
         * each once.
         */
        final Set<String> ready = new LinkedHashSet<>();
        /**
         * Ids already given a failed or skipped entry, so the final catch in download never
         * reports them twice.
         */
        final Set<String> reported = new HashSet<>();
        final List<String> failed = new ArrayList<>();
        final List<String> changed = new ArrayList<>();
        final List<String> skipped = new ArrayList<>();
        Thread worker;
        /**
         * The run this one replaced. A replaced run cancelled while it still waited keeps its own
         * previous here, so the next run waits for that worker too.
         */
        Run previous;
        /**
         * Volatile so that cancel on another thread sees the session of the current connection
         * attempt and can close it to unblock network waits.
         */
        volatile SteamSession session;
        volatile boolean cancelled;
        /**
         * Starts true and is cleared only as the last step of download, after all result lists are
         * filled.
         */
        volatile boolean running = true;
        int index;
        int count;
        long done;
        long total;
        long allBytes;
        String text = "Connecting to Steam…";

        public Run(Context app, List<WorkshopJoinSync.Requirement> requirements,
                   long budget, long sharedMillis) {
            this.app = app;
            this.requirements = requirements;
            this.budget = budget;
            this.sharedMillis = sharedMillis;
            // Seeded with the requirement count so a poll made before the first status call still
            // shows the total.
            this.count = requirements.size();
        }

        /**
         * Called between steps by download, the retry callback and the backend, so a cancel or
         * interrupt ends the work at the next step.
         */
        public void check() throws InterruptedException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }

        /**
         * The flag is set first so check sees it, the interrupt wakes a join or sleep, and closing
         * the session breaks a blocked network call; any RuntimeException from close is dropped so
         * cancel always returns.
         */
        public void cancel() {
            cancelled = true;
            Thread worker = this.worker;
            if (worker != null) {
                worker.interrupt();
            }
            SteamSession session = this.session;
            if (session != null) {
                try {
                    session.close();
                } catch (RuntimeException ignored) {
                }
            }
        }

        @Override
        public synchronized void status(int index, int count, String text, long done, long total) {
            this.index = index;
            this.count = count;
            this.text = text;
            this.done = done;
            this.total = total;
        }

        @Override
        public synchronized void ready(String workshopId) {
            ready.add(workshopId);
        }

        @Override
        public synchronized void totalBytes(long total) {
            allBytes = total;
        }

        /**
         * The ';' is replaced because snapshot joins failed entries with ';', so a reason "a;b" is
         * stored as "id:a,b".
         */
        @Override
        public synchronized void failed(String workshopId, String reason) {
            reported.add(workshopId);
            failed.add(workshopId + ":" + clean(reason).replace(';', ','));
        }

        @Override
        public synchronized void skipped(String workshopId, String reason) {
            reported.add(workshopId);
            skipped.add(workshopId + ":" + clean(reason).replace(';', ','));
        }

        /**
         * Yields eleven tab-separated fields; running is read once so every field agrees on the
         * state, and while running the four list fields are empty.
         */
        public synchronized String snapshot() {
            boolean running = this.running;
            return (running ? "running" : "finished") + '\t' + index + '\t' + count + '\t'
                    + done + '\t' + total + '\t' + clean(text) + '\t'
                    + (running ? "" : String.join(",", ready)) + '\t'
                    + (running ? "" : String.join(";", failed)) + '\t'
                    + (running ? "" : String.join(",", changed)) + '\t'
                    + (running ? "" : String.join(";", skipped)) + '\t'
                    + allBytes;
        }
    }

    public static synchronized boolean start(String encoded) {
        return start(encoded, WorkshopJoinSync.DEFAULT_BUDGET);
    }

    public static synchronized boolean start(String encoded, long budget) {
        return start(encoded, budget, WorkshopJoinSync.DEFAULT_SHARED_MILLIS);
    }

    /**
     * Returns false without touching the current run when the text parses to no requirements or no
     * SDL context exists. Negative budget or sharedMillis become 0.
     */
    public static synchronized boolean start(String encoded, long budget, long sharedMillis) {
        List<WorkshopJoinSync.Requirement> requirements =
                WorkshopJoinSync.parse(encoded);
        Context app = SDLActivity.getContext();
        if (requirements.isEmpty() || app == null) return false;
        Run previous = current;
        if (previous != null && previous.running) {
            previous.cancel();
        }
        Run run = new Run(app.getApplicationContext(), requirements,
                Math.max(0L, budget), Math.max(0L, sharedMillis));
        // Set before the thread starts so the worker can walk the whole chain of earlier runs.
        run.previous = previous;
        current = run;
        Thread thread = new Thread(() -> download(run, previous), "JoinWorkshop");
        // Assigned before start so cancel can interrupt it; daemon status lets the process exit
        // while it still runs.
        run.worker = thread;
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /**
     * With no run yet, returns a finished record with zeros and empty lists in the same
     * eleven-field layout as snapshot.
     */
    public static synchronized String poll() {
        Run run = current;
        if (run == null) return "finished\t0\t0\t0\t0\t\t\t\t\t\t0";
        return run.snapshot();
    }

    public static synchronized void cancel() {
        Run run = current;
        if (run != null) {
            run.cancel();
        }
    }

    /**
     * Worker body: waits for earlier workers, prepares staging, skips Steam if everything is
     * already installed, and otherwise downloads with reconnect attempts. Every path ends by
     * clearing session and running.
     */
    private static void download(Run run, Run previous) {
        File staging = null;
        try {
            if (previous != null && previous.worker != null) {
                run.status(0, run.requirements.size(),
                        "Finishing the previous Workshop download…", 0, 0);
                // Joins in 100 ms steps so that cancelling this run is noticed while it waits. The
                // previous workers share the staging directory, so they must be dead before the
                // directory is wiped.
                for (Run earlier = previous; earlier != null && earlier.worker != null; earlier = earlier.previous) {
                    while (earlier.worker.isAlive()) {
                        run.check();
                        earlier.worker.join(100);
                    }
                }
            }
            // Reached only after every earlier worker has ended; if check throws during the wait,
            // the chain is kept, so a run that replaces this one still waits for those workers.
            run.previous = null;
            run.check();
            File content = Storage.content(run.app, GameContentProfile.GARRYSMOD);
            staging = new File(content, STAGING_DIR);
            // Deleting and recreating leaves an empty staging directory for this run.
            SteamFiles.deleteTree(staging);
            SteamFiles.mkdir(staging);
            // run is passed as the Progress, so ids reported ready here are already in run.ready
            // before the copy below. A null result means every requirement is downloaded, an empty
            // one means there is nothing to do.
            List<WorkshopJoinSync.Requirement> pending =
                    WorkshopJoinSync.installedRemainder(content, run.requirements, run);
            // Everything needed is present, so the run finishes without opening a Steam
            // connection.
            if (pending != null && pending.isEmpty()) {
                try {
                    SteamFiles.deleteTree(staging);
                } catch (Exception ignored) {
                }
                run.session = null;
                run.running = false;
                return;
            }
            if (pending == null) {
                pending = run.requirements;
            }
            List<String> finished;
            // Baseline taken before any download; each reconnect restores the lists to it so
            // reports from a failed attempt are dropped.
            synchronized (run) {
                finished = new ArrayList<>(run.ready);
            }
            SteamRuntime.prepare(run.app);
            run.status(0, run.requirements.size(), "Connecting to Steam…", 0, 0);
            // Copies for the lambda, which needs effectively final variables.
            List<WorkshopJoinSync.Requirement> targets = pending;
            File stage = staging;
            SteamConnectionRetry.run(() -> downloadConnected(
                    run, targets, content, stage), attempt -> {
                run.check();
                synchronized (run) {
                    run.ready.clear();
                    run.failed.clear();
                    run.skipped.clear();
                    run.reported.clear();
                    run.ready.addAll(finished);
                }
                run.status(0, run.requirements.size(),
                        "Steam connection lost. Reconnecting ("
                                + attempt + "/3)…", 0, 0);
                // The delay grows with the attempt number: attempt 2 waits 1000 ms, attempt 3
                // waits 2000 ms.
                Thread.sleep((attempt - 1L) * 1000L);
                run.check();
            });
        } catch (Throwable first) {
            try {
                String reason = run.cancelled || first instanceof InterruptedException
                        ? "cancelled"
                        : (first.getMessage() == null
                        ? first.getClass().getSimpleName()
                        : first.getMessage());
                Log.w("GDroid", "Join Workshop content unavailable", first);
                synchronized (run) {
                    // Each requirement still not ready or reported gets the same reason, as
                    // skipped when it is shared and as failed otherwise.
                    for (WorkshopJoinSync.Requirement requirement : run.requirements) {
                        String id = Long.toUnsignedString(requirement.id);
                        if (!run.ready.contains(id) && !run.reported.contains(id)) {
                            if (requirement.shared) {
                                run.skipped(id, reason);
                            } else {
                                run.failed(id, reason);
                            }
                        }
                    }
                }
            } finally {
                // Cleanup runs even if building the report throws, and running is cleared last so
                // poll never sees partial lists.
                if (staging != null) {
                    try {
                        SteamFiles.deleteTree(staging);
                    } catch (Exception ignored) {
                    }
                }
                run.session = null;
                run.running = false;
            }
            return;
        }
        // Success path: the same cleanup as the failure path.
        try {
            SteamFiles.deleteTree(staging);
        } catch (Exception ignored) {
        }
        run.session = null;
        run.running = false;
    }

    /**
     * One connection attempt: it opens a session, publishes it for cancel, logs on anonymously and
     * runs the WorkshopJoinSync pass. try-with-resources closes the session on every exit.
     */
    private static void downloadConnected(
            Run run, List<WorkshopJoinSync.Requirement> requirements,
            File content, File staging) throws Exception {
        try (SteamSession steam = new SteamSession()) {
            run.session = steam;
            run.check();
            steam.anonymous();
            SteamDownloads downloads = new SteamDownloads(steam,
                    (text, done, total) -> {
                        synchronized (run) {
                            run.text = text;
                            run.done = done;
                            run.total = total;
                        }
                    }).keepPacked(SteamDownloadService.packedAddons(run.app));
            WorkshopJoinSync.run(content, requirements, run.budget,
                    run.sharedMillis, new WorkshopJoinSync.Backend() {
                        // Stops both on a user cancel and on a session that the session's own
                        // check rejects.
                        @Override
                        public void check() throws Exception {
                            run.check();
                            steam.check();
                        }

                        @Override
                        public List<SteammessagesPublishedfileSteamclient
                                .PublishedFileDetails> get(List<Long> ids)
                                throws Exception {
                            check();
                            return steam.workshopBatch(4000, ids);
                        }

                        @Override
                        public void install(
                                SteammessagesPublishedfileSteamclient
                                        .PublishedFileDetails details,
                                long expectedCrc,
                                WorkshopIntegrity.Progress progress)
                                throws Exception {
                            // Without a budget argument the download limit is Long.MAX_VALUE.
                            install(details, expectedCrc, Long.MAX_VALUE,
                                    progress);
                        }

                        @Override
                        public void install(
                                SteammessagesPublishedfileSteamclient
                                        .PublishedFileDetails details,
                                long expectedCrc, long remainingBudget,
                                WorkshopIntegrity.Progress progress)
                                throws Exception {
                            // Unsigned text, the same form used as the key in ready, failed and
                            // changed.
                            String id = Long.toUnsignedString(
                                    details.getPublishedfileid());
                            try {
                                check();
                                SteamDownloads.WorkshopItem item =
                                        downloads.item(
                                                GameContentProfile.GARRYSMOD,
                                                details, staging, null,
                                                remainingBudget, true);
                                check();
                                // An expectedCrc of 0 disables the check; otherwise metadata that
                                // is missing or lacks gma_crc reads as 0, so expected 123 with no
                                // key throws.
                                if (expectedCrc != 0
                                        && (item.metadata == null || item.metadata
                                        .optLong("gma_crc", 0)
                                        != expectedCrc)) {
                                    throw new IOException(
                                            "Downloaded addon does not match the server's archive; update the server's addon "
                                                    + id);
                                }
                                // changed records only addons that were installed in this run.
                                GmodAddons.installForJoin(content, item,
                                        progress);
                                synchronized (run) {
                                    run.changed.add(id);
                                }
                            } finally {
                                // Removes this item's staging subdirectory whether the install
                                // succeeded or threw.
                                SteamFiles.deleteTree(SteamFiles.inside(
                                        staging, id));
                            }
                        }
                    }, run);
        }
    }

    /**
     * Tabs and line breaks become spaces so a value cannot split the record's fields, and null
     * becomes empty; a 250-character value keeps its first 200.
     */
    private static String clean(String value) {
        if (value == null) return "";
        value = value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        return value.length() > 200 ? value.substring(0, 200) : value;
    }
}
