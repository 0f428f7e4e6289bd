/*
 * Keeps a resumable queue of Workshop entries: entries and the collections they came from are
 * added, marked with their installed state, selected by mode or one by one, then installed in
 * order through a caller-supplied Steps. The queue survives restarts as a JSON snapshot, written
 * through a temporary file and an atomic move, plus an append-only log of per-entry status lines
 * that load replays over the snapshot. Saving a snapshot deletes the log, because the snapshot
 * then holds every status. summary and progressBytes derive counts and byte totals from the same
 * selection, scope and status flags that run uses.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorkshopQueue {
    /**
     * Number of install failures in a row after which run stops; a successful install resets the
     * count, and storage-space failures are not counted.
     */
    static final int FAILURE_STREAK = 5;
    // Scratch space kept beyond the largest package while it is unpacked.
    static final long RESERVE = 512L << 20;

    /**
     * Lookup index over entries; add is the only writer, which keeps it in step with the list and
     * rejects duplicate ids.
     */
    private final Map<Long, Entry> byId = new HashMap<>();

    /**
     * Compared by load against the caller's token; a mismatch makes the stored queue count as
     * absent.
     */
    final String token;
    final long rootId;
    final String rootTitle;
    final boolean collection;
    boolean truncated;
    /**
     * When true, entries and collections marked linked count as in scope; see inScope.
     */
    boolean includeLinked;
    /**
     * Starts as REVIEW; run and retryFailed move it to DOWNLOADING, and run sets FINISHED once
     * every pending entry has been handled.
     */
    Phase phase = Phase.REVIEW;
    /**
     * Insertion order is the order run installs in and the order toJson writes.
     */
    final List<Entry> entries = new ArrayList<>();
    // Every collection behind the result, direct and linked, keyed by id.
    final Map<Long, Collection> collections = new LinkedHashMap<>();

    public WorkshopQueue(String token, long rootId, String title, boolean collection) {
        this.token = token;
        this.rootId = rootId;
        this.rootTitle = title == null ? "" : title;
        this.collection = collection;
    }

    /**
     * A blank or whitespace-only title falls back to the id printed unsigned, so ids above
     * Long.MAX_VALUE still print as positive numbers.
     */
    public String name() {
        return rootTitle.trim().isEmpty()
                ? "Workshop item " + Long.toUnsignedString(rootId)
                : rootTitle;
    }

    /**
     * The duplicate check comes before either write, so a rejected entry leaves both the list and
     * the index unchanged.
     */
    public Entry add(Entry entry) {
        if (byId.containsKey(entry.id)) {
            throw new IllegalArgumentException("Duplicate Workshop entry " + entry.id);
        }
        entries.add(entry);
        byId.put(entry.id, entry);
        return entry;
    }

    public Entry get(long id) {
        return byId.get(id);
    }

    public boolean inScope(Entry entry) {
        return includeLinked || !entry.linked;
    }

    // Apply the installed time and size reported for each entry. Time is
    // compared exactly, not by age.
    public void annotate(Map<Long, long[]> installed) {
        for (Entry entry : entries) {
            long[] addon = installed.get(entry.id);
            // No report for an id means not installed, and any previously recorded size is
            // cleared.
            if (addon == null) {
                entry.installed = Installed.MISSING;
                entry.installedSize = 0;
                continue;
            }
            // The size slot is optional and negative sizes are clamped to 0.
            entry.installedSize = addon.length > 1 ? Math.max(0, addon[1]) : 0;
            // A reported time of 0 or less never counts as current. Example: entry time 5 with
            // reported 5 gives CURRENT; reported 4 or 6 gives OUTDATED.
            entry.installed = addon[0] > 0 && addon[0] == entry.time
                    ? Installed.CURRENT : Installed.OUTDATED;
        }
    }

    /**
     * MISSING mode picks only entries that are not current; ALL also picks current ones and flags
     * them for reinstall. Non-addon and out-of-scope entries end up deselected in both modes.
     */
    public void select(Mode mode) {
        for (Entry entry : entries) {
            entry.selected = entry.downloadable() && inScope(entry) && (mode == Mode.ALL
                    || entry.installed != Installed.CURRENT);
            entry.reinstall = entry.selected && entry.installed == Installed.CURRENT;
        }
    }

    /**
     * The requested value is filtered by the same rules as select, and the reinstall flag is
     * derived again from the result.
     */
    public void setSelected(Entry entry, boolean selected) {
        entry.selected = selected && entry.downloadable() && inScope(entry);
        entry.reinstall = entry.selected && entry.installed == Installed.CURRENT;
    }

    /**
     * Turning linked entries off deselects them; turning them on selects nothing, so they stay
     * deselected until select or setSelected picks them.
     */
    public void setIncludeLinked(boolean include) {
        includeLinked = include;
        if (!include) {
            for (Entry entry : entries) {
                if (entry.linked) {
                    entry.selected = false;
                    entry.reinstall = false;
                }
            }
        }
    }

    /**
     * Only selected FAILED entries are reset; the phase changes only when at least one was, and
     * the count is returned.
     */
    public int retryFailed() {
        int reset = 0;
        for (Entry entry : entries) {
            if (entry.selected && entry.status == Status.FAILED) {
                entry.status = Status.PENDING;
                entry.error = "";
                ++reset;
            }
        }
        if (reset > 0) {
            phase = Phase.DOWNLOADING;
        }
        return reset;
    }

    /**
     * Returns a new list, so run can change statuses while it iterates over it.
     */
    public List<Entry> pending() {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.selected && entry.downloadable() && inScope(entry)
                    && entry.status == Status.PENDING) {
                result.add(entry);
            }
        }
        return result;
    }

    public List<Entry> failed() {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.selected && entry.status == Status.FAILED) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Linked collection and linked addon counts are taken before the scope filter, so they report
     * linked content even while it is excluded.
     */
    public Summary summary() {
        Summary summary = new Summary();
        for (Collection collection : collections.values()) {
            if (collection.linked) {
                ++summary.linkedCollections;
            }
        }
        long largest = 0;
        long extraNeeded = 0;
        for (Entry entry : entries) {
            if (entry.linked && entry.downloadable()) {
                ++summary.linkedAddons;
                summary.linkedBytes += entry.size;
            }
            if (!inScope(entry)) {
                continue;
            }
            // Only ADDON entries get past this switch; the other kinds are counted and skipped.
            switch (entry.kind) {
                case UNAVAILABLE:
                    ++summary.unavailable;
                    continue;
                case OTHER_GAME:
                    ++summary.otherGame;
                    continue;
                case NOT_CONTENT:
                    ++summary.notContent;
                    continue;
            }
            ++summary.addons;
            summary.totalBytes += entry.size;
            if (entry.installed == Installed.CURRENT) {
                ++summary.current;
            } else {
                if (entry.installed == Installed.OUTDATED) {
                    ++summary.outdated;
                } else {
                    ++summary.missing;
                }
                summary.updateBytes += entry.size;
            }
            if (!entry.selected) {
                continue;
            }
            ++summary.selected;
            // CURRENT status means run kept the installed copy, reported as skipped; PENDING falls
            // to the default branch as remaining.
            switch (entry.status) {
                case DONE:
                    ++summary.done;
                    break;
                case CURRENT:
                    ++summary.skipped;
                    break;
                case FAILED:
                    ++summary.failed;
                    if (entry.needsDownload()) {
                        summary.selectedBytes += entry.size;
                        // A missing entry frees nothing when replaced; otherwise the freed amount
                        // is capped at the new size. Example: size 300 with 100 installed adds
                        // 200; with 500 installed it adds 0.
                        long replaced = entry.installed == Installed.MISSING
                                ? 0 : Math.min(entry.installedSize, entry.size);
                        extraNeeded += entry.size - replaced;
                        largest = Math.max(largest, entry.size);
                    }
                    break;
                default:
                    ++summary.remaining;
                    if (entry.needsDownload()) {
                        summary.selectedBytes += entry.size;
                        long replaced = entry.installed == Installed.MISSING
                                ? 0 : Math.min(entry.installedSize, entry.size);
                        extraNeeded += entry.size - replaced;
                        largest = Math.max(largest, entry.size);
                    }
                    break;
            }
        }
        // Extra bytes, plus room to unpack the largest package, plus RESERVE. Example: two missing
        // entries of 100 MiB and 300 MiB give 400 + 300 + 512 = 1212 MiB. Zero when nothing
        // selected needs a download.
        summary.neededBytes = summary.selectedBytes == 0L
                ? 0L : Math.max(0, extraNeeded) + largest + RESERVE;
        return summary;
    }

    // Bytes of settled entries versus selected outstanding work in the current
    // scope. Entries already CURRENT are excluded.
    public long[] progressBytes() {
        long done = 0;
        long total = 0;
        for (Entry entry : entries) {
            // Pending entries that need no download are skipped, since run keeps them and marks
            // them CURRENT, which is also excluded.
            if (!entry.selected || !entry.downloadable() || !inScope(entry)
                    || entry.status == Status.CURRENT
                    || (entry.status == Status.PENDING && !entry.needsDownload())) {
                continue;
            }
            // DONE and FAILED both count as settled. Example: three 100-byte entries, one DONE,
            // one FAILED, one PENDING, give {200, 300}.
            boolean settled = entry.status != Status.PENDING;
            total += entry.size;
            if (settled) {
                done += entry.size;
            }
        }
        return new long[]{done, total};
    }

    /**
     * Lists an entry's source collections that are known to this queue, omitting linked ones while
     * linked entries are excluded; unknown ids are skipped.
     */
    public JSONArray collectionsJson(Entry entry) {
        JSONArray array = new JSONArray();
        for (long id : entry.sources) {
            Collection collection = collections.get(id);
            if (collection == null || collection.linked && !includeLinked) {
                continue;
            }
            try {
                array.put(new JSONObject()
                        .put("id", Long.toUnsignedString(id))
                        .put("title", collection.title));
            } catch (JSONException e) {
                // Rethrown unchecked so callers need not handle JSONException.
                throw new IllegalStateException(e);
            }
        }
        return array;
    }

    /**
     * Safe to call again after an interruption: pending selects only PENDING entries, so finished
     * ones are skipped.
     */
    public void run(File stateFile, Steps steps) throws Exception {
        phase = Phase.DOWNLOADING;
        // Refreshes installed state first, so an entry that became current since selection,
        // without the reinstall flag, is kept rather than downloaded.
        annotate(steps.installed());
        // Saving here also deletes the log, so the log afterwards holds only lines from this run.
        save(stateFile);
        List<Entry> items = pending();
        List<Entry> recent = new ArrayList<>();
        int positionInRun = 0;
        for (Entry entry : items) {
            ++positionInRun;
            // An exception from check propagates out of run and leaves this and later entries
            // PENDING for a resume.
            steps.check();
            // Positions are 1-based and counted against the pending list taken at the start.
            steps.starting(entry, positionInRun, items.size());
            if (entry.installed == Installed.CURRENT && !entry.reinstall) {
                // The entry is kept as installed whether or not the check
                // of the stored package succeeds.
                try {
                    steps.keep(entry);
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception ignored) {
                }
                // Recorded only after keep returns or fails with something other than
                // InterruptedException.
                record(stateFile, entry, Status.CURRENT, "");
                continue;
            }
            long freeBeforeDownload = steps.usableSpace();
            // Below the reserve the whole run stops; this entry stays PENDING and the phase stays
            // DOWNLOADING.
            if (freeBeforeDownload < RESERVE) {
                throw new IOException("Storage is full (" + GmodAddons.sizeText(Math.max(
                        0, freeBeforeDownload)) + " free). Free up space, then resume.");
            }
            // Needs twice the package size above the reserve. Example: a 1 GiB package needs 2.5
            // GiB free; with 2 GiB free only this entry fails and the loop moves on. Entries of
            // size 0 skip the check.
            if (entry.size > 0 && freeBeforeDownload - RESERVE < entry.size * 2L) {
                record(stateFile, entry, Status.FAILED,
                        "Not enough free storage: needs about "
                                + GmodAddons.sizeText(entry.size * 2L)
                                + " while it is unpacked, "
                                + GmodAddons.sizeText(freeBeforeDownload) + " free");
                continue;
            }
            try {
                steps.install(entry);
                record(stateFile, entry, Status.DONE, "");
                // A success ends any failure streak.
                recent.clear();
            } catch (InterruptedException e) {
                // Rethrown without a record, so the entry keeps its PENDING status.
                throw e;
            } catch (Exception e) {
                // A cancelled run must stop the queue rather than be
                // recorded as a failed item.
                steps.check();
                failed(stateFile, entry, e, recent);
            } finally {
                // Runs after success, failure or interruption of install, but not for kept or
                // space-failed entries.
                steps.cleanup(entry);
            }
        }
        // Reached even when some entries failed; those stay FAILED for retryFailed.
        phase = Phase.FINISHED;
        save(stateFile);
    }

    private void failed(File stateFile, Entry entry, Throwable failure,
                        List<Entry> recent) throws IOException {
        // An interrupted thread stops the run before recording, so the entry stays PENDING rather
        // than FAILED.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }
        record(stateFile, entry, Status.FAILED, reason(failure));
        recent.add(entry);
        if (recent.size() < FAILURE_STREAK) {
            return;
        }
        // Captured before the loop below clears the error text.
        String last = entry.error;
        // Every entry in the streak goes back to PENDING so a resume retries them; save writes
        // that to the snapshot and drops the log.
        for (Entry pending : recent) {
            pending.status = Status.PENDING;
            pending.error = "";
        }
        save(stateFile);
        throw new IOException(FAILURE_STREAK + " Workshop items failed in a row (last: "
                + last + "). Check the connection, then resume.");
    }

    /**
     * The exception's own message is used only for these three types, when it is non-blank and
     * contains no "://"; otherwise a fixed text is chosen, ending with the class's simple name.
     */
    public static String reason(Throwable failure) {
        String message = failure.getMessage();
        if ((failure instanceof IOException
                || failure instanceof IllegalStateException
                || failure instanceof IllegalArgumentException)
                && message != null && !message.trim().isEmpty()
                && !message.contains("://")) {
            return message;
        }
        if (failure instanceof CancellationException
                || failure instanceof TimeoutException) {
            return "Steam stopped responding";
        }
        if (failure instanceof OutOfMemoryError) {
            return "Out of memory";
        }
        return "Download failed (" + failure.getClass().getSimpleName() + ")";
    }

    public static File log(File stateFile) {
        return new File(stateFile.getPath() + ".log");
    }

    /**
     * Updates the entry, then appends one JSON line and syncs it, so each status change is durable
     * without rewriting the snapshot. The short keys id, s and e are the ones load reads back.
     */
    public void record(File stateFile, Entry entry, Status status, String error) throws IOException {
        entry.status = status;
        entry.error = error == null ? "" : error;
        JSONObject line = new JSONObject();
        try {
            line.put("id", Long.toUnsignedString(entry.id))
                    .put("s", status.name())
                    .put("e", entry.error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        try (FileOutputStream out = new FileOutputStream(log(stateFile), true)) {
            out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
    }

    /**
     * Creates the parent directory if needed, then writes and syncs the temporary file before
     * moving it over the state file.
     */
    public void save(File stateFile) throws IOException {
        File directory = stateFile.getAbsoluteFile().getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File temporary = new File(stateFile.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (JSONException e) {
            throw new IOException("Could not encode the Workshop queue", e);
        }
        Files.move(temporary.toPath(), stateFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        // Deleted only after the move; if the process stops in between, load replays the log,
        // which only repeats statuses the snapshot already has.
        Files.deleteIfExists(log(stateFile).toPath());
    }

    /**
     * Failures to delete are ignored, so missing files are not an error.
     */
    public static void delete(File stateFile) {
        for (File file : new File[]{stateFile, log(stateFile),
                new File(stateFile.getPath() + ".tmp")}) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Returns null when the file is absent, unreadable, malformed, or saved for another token; a
     * null token skips the token check.
     */
    public static WorkshopQueue load(File stateFile, String token) {
        try {
            if (!stateFile.isFile()) {
                return null;
            }
            WorkshopQueue queue = fromJson(new JSONObject(new String(
                    Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)));
            if (token != null && !token.equals(queue.token)) {
                return null;
            }
            File log = log(stateFile);
            if (log.isFile()) {
                // Lines are applied in file order, so a later line for the same id wins.
                for (String raw : new String(Files.readAllBytes(log.toPath()),
                        StandardCharsets.UTF_8).split("\n")) {
                    try {
                        JSONObject line = new JSONObject(raw);
                        Entry entry = queue.get(Long.parseUnsignedLong(line.getString("id")));
                        // Log lines for ids no longer in the queue are ignored.
                        if (entry != null) {
                            entry.status = Status.valueOf(line.getString("s"));
                            entry.error = line.optString("e", "");
                        }
                    } catch (JSONException | IllegalArgumentException ignored) {
                        // A torn line loses only itself.
                    }
                }
            }
            return queue;
        } catch (IOException | JSONException | IllegalArgumentException ignored) {
            // An unreadable queue is treated as absent.
            return null;
        }
    }

    /**
     * Ids are written as unsigned decimal strings; note, linked, req and err are written only when
     * not at their default, and fromJson falls back to those defaults.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("version", 1)
                .put("token", token)
                .put("root", Long.toUnsignedString(rootId))
                .put("title", rootTitle)
                .put("collection", collection)
                .put("truncated", truncated)
                .put("phase", phase.name())
                .put("linked", includeLinked);
        JSONArray collectionArray = new JSONArray();
        for (Collection collection : collections.values()) {
            collectionArray.put(new JSONObject()
                    .put("id", Long.toUnsignedString(collection.id))
                    .put("title", collection.title)
                    .put("linked", collection.linked));
        }
        root.put("collections", collectionArray);
        JSONArray array = new JSONArray();
        for (Entry entry : entries) {
            JSONObject object = new JSONObject();
            object.put("id", Long.toUnsignedString(entry.id))
                    .put("t", entry.title)
                    .put("size", entry.size)
                    .put("time", entry.time)
                    .put("kind", entry.kind.name());
            if (!entry.note.isEmpty()) {
                object.put("note", entry.note);
            }
            if (entry.linked) {
                object.put("linked", true);
            }
            if (entry.requiredBy != 0) {
                object.put("req", Long.toUnsignedString(entry.requiredBy));
            }
            JSONArray sources = new JSONArray();
            for (long source : entry.sources) {
                sources.put(Long.toUnsignedString(source));
            }
            object.put("src", sources)
                    .put("sel", entry.selected)
                    .put("re", entry.reinstall)
                    .put("st", entry.status.name())
                    .put("inst", entry.installed.name())
                    .put("isz", entry.installedSize);
            if (!entry.error.isEmpty()) {
                object.put("err", entry.error);
            }
            array.put(object);
        }
        root.put("entries", array);
        return root;
    }

    public static WorkshopQueue fromJson(JSONObject root) throws JSONException {
        // Only version 1 is accepted; required fields read with get throw JSONException when
        // absent, and optional ones take defaults.
        if (root.getInt("version") != 1) {
            throw new JSONException("Unsupported Workshop queue version");
        }
        WorkshopQueue queue = new WorkshopQueue(root.getString("token"),
                Long.parseUnsignedLong(root.getString("root")),
                root.optString("title", ""), root.getBoolean("collection"));
        queue.truncated = root.optBoolean("truncated");
        queue.phase = Phase.valueOf(root.getString("phase"));
        queue.includeLinked = root.optBoolean("linked");
        JSONArray collectionArray = root.getJSONArray("collections");
        for (int index = 0; index < collectionArray.length(); ++index) {
            JSONObject object = collectionArray.getJSONObject(index);
            long id = Long.parseUnsignedLong(object.getString("id"));
            queue.collections.put(id, new Collection(id, object.optString("title", ""),
                    object.optBoolean("linked")));
        }
        JSONArray array = root.getJSONArray("entries");
        for (int index = 0; index < array.length(); ++index) {
            JSONObject object = array.getJSONObject(index);
            // An absent req field maps to 0, the value toJson leaves out.
            String requiredBy = object.optString("req", "");
            Entry entry = new Entry(Long.parseUnsignedLong(object.getString("id")),
                    object.optString("t", ""), object.optLong("size"), object.optLong("time"),
                    Kind.valueOf(object.getString("kind")), object.optString("note", ""),
                    object.optBoolean("linked"),
                    requiredBy.isEmpty() ? 0 : Long.parseUnsignedLong(requiredBy));
            JSONArray sources = object.optJSONArray("src");
            if (sources != null) {
                for (int source = 0; source < sources.length(); ++source) {
                    entry.sources.add(Long.parseUnsignedLong(sources.getString(source)));
                }
            }
            entry.selected = object.optBoolean("sel");
            entry.reinstall = object.optBoolean("re");
            entry.status = Status.valueOf(object.optString("st", "PENDING"));
            entry.installed = Installed.valueOf(object.optString("inst", "MISSING"));
            entry.installedSize = object.optLong("isz");
            entry.error = object.optString("err", "");
            // A duplicate id throws IllegalArgumentException, which load treats as an unreadable
            // queue.
            queue.add(entry);
        }
        return queue;
    }

    /**
     * Per entry, run calls check, then starting, then either keep, or usableSpace followed by
     * install and cleanup; check is also called after a failed install.
     */
    public interface Steps {
        /**
         * Maps each installed id to {time, size}; the size slot may be missing.
         */
        Map<Long, long[]> installed() throws Exception;

        // Called for an entry that is already installed and current.
        void keep(Entry entry) throws Exception;

        long usableSpace();

        void starting(Entry entry, int position, int total);

        void install(Entry entry) throws Exception;

        void cleanup(Entry entry);

        /**
         * Throwing from here stops run; it is also called after an install failure, so a
         * cancellation stops the queue instead of being recorded.
         */
        void check() throws Exception;
    }

    public enum Phase {REVIEW, DOWNLOADING, FINISHED}

    public enum Mode {MISSING, ALL}

    public enum Installed {MISSING, OUTDATED, CURRENT}

    public enum Kind {ADDON, UNAVAILABLE, OTHER_GAME, NOT_CONTENT}

    public enum Status {PENDING, DONE, CURRENT, FAILED}

    /**
     * Listing data is fixed at construction; selection, reinstall, status, error and installed
     * state change during review and run.
     */
    public static final class Entry {
        final long id;
        final String title;
        final long size;
        final long time;
        final Kind kind;
        final String note;
        final boolean linked;
        final long requiredBy;
        final List<Long> sources = new ArrayList<>();
        boolean selected;
        boolean reinstall;
        Status status = Status.PENDING;
        String error = "";
        Installed installed = Installed.MISSING;
        long installedSize;

        public Entry(long id, String title, long size, long time, Kind kind,
              String note, boolean linked, long requiredBy) {
            this.id = id;
            this.title = title == null ? "" : title;
            // A negative size is stored as 0.
            this.size = Math.max(0, size);
            this.time = time;
            this.kind = kind;
            this.note = note == null ? "" : note;
            this.linked = linked;
            this.requiredBy = requiredBy;
        }

        public String name() {
            return title.trim().isEmpty()
                    ? "Workshop item " + Long.toUnsignedString(id)
                    : title;
        }

        public boolean downloadable() {
            return kind == Kind.ADDON;
        }

        /**
         * True for a selected addon that is not current, or that is current but flagged for
         * reinstall.
         */
        public boolean needsDownload() {
            return selected && downloadable()
                    && (installed != Installed.CURRENT || reinstall);
        }
    }

    public static final class Collection {
        final long id;
        final String title;
        final boolean linked;

        public Collection(long id, String title, boolean linked) {
            this.id = id;
            this.title = title == null ? "" : title;
            this.linked = linked;
        }

        public String name() {
            return title.trim().isEmpty()
                    ? "Collection " + Long.toUnsignedString(id)
                    : title;
        }
    }

    /**
     * Filled by summary(): byte fields are sums of entry sizes, neededBytes includes the unpack
     * room and RESERVE.
     */
    public static final class Summary {
        int addons;
        int current;
        int outdated;
        int unavailable;
        int otherGame;
        int notContent;
        int linkedCollections;
        int linkedAddons;
        long linkedBytes;
        int missing;
        int selected;
        int done;
        int skipped;
        int failed;
        int remaining;
        long totalBytes;
        long updateBytes;
        long selectedBytes;
        long neededBytes;
    }

    /**
     * Maps progress reported in arbitrary units onto the expected byte count, keeping a share that
     * never goes down.
     */
    public static final class ItemProgress {
        private long expected;
        private long share;
        long done;
        long total;

        public void start(long expectedBytes) {
            expected = Math.max(0, expectedBytes);
            share = 0;
            done = 0;
            total = expected;
        }

        /**
         * Example: expected 200, update(30, 60) gives 100; a later update(10, 100) would give 20,
         * so 100 is kept.
         */
        public long update(long rawDone, long rawTotal) {
            total = Math.max(0, rawTotal);
            done = Math.max(0, rawDone);
            if (total > 0) {
                done = Math.min(total, done);
            }
            // With an unknown total of 0, the share is left unchanged.
            if (total > 0) {
                share = Math.max(share, (long) (expected * (done / (double) total)));
            }
            return share;
        }

        /**
         * Shows read and total when the total is known, only the read amount otherwise, and an
         * empty string when nothing has been read.
         */
        public static String bytesText(long readBytes, long totalBytes) {
            if (totalBytes > 0) {
                return GmodAddons.sizeText(readBytes) + " / "
                        + GmodAddons.sizeText(totalBytes);
            }
            return readBytes > 0 ? GmodAddons.sizeText(readBytes) + " processed" : "";
        }
    }
}
