/*
 * Expands Workshop ids breadth-first into a WorkshopQueue, fetching details through Fetch in
 * batches of 100 with up to three attempts. The details are kept in known, so an id is requested
 * once per instance. addTree adds one level of ids, then queues the children of downloadable
 * entries as the next level, each mapped to the id that required it, until no new ids remain or
 * the queue holds MAX_ITEMS entries; then it sets truncated and returns the ids left out. For a
 * collection, resolve visits each nested collection once from a pending queue, and records the
 * collection as a source of each item it adds.
 */
package com.calvinor.flat;

import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Resolves Workshop items, their dependencies and collections into a WorkshopQueue. */
final class WorkshopCollection {
    /**
     * The maximum number of entries in one queue; ids beyond it are counted as left out.
     */
    static final int MAX_ITEMS = 10000;
    private static final int BATCH = 100;
    private static final int ATTEMPTS = 3;

    /** Where item details come from. */
    interface Fetch {
        void check() throws Exception;

        List<PublishedFileDetails> get(List<Long> ids) throws Exception;
    }

    /** Waits between retries. */
    interface Sleep {
        void sleep(long millis) throws InterruptedException;
    }

    /** Told the number of items found so far. */
    interface Progress {
        void found(int count);
    }

    private final GameContentProfile profile;
    private final Fetch fetch;
    private final Sleep sleep;
    private final Progress progress;
    /**
     * Details cache filled by details() and by resolve for its root; it is kept across calls on
     * this instance.
     */
    private final Map<Long, PublishedFileDetails> known = new HashMap<>();

    WorkshopCollection(GameContentProfile profile, Fetch fetch, Sleep sleep, Progress progress) {
        this.profile = profile;
        this.fetch = fetch;
        this.sleep = sleep;
        this.progress = progress;
    }

    /** The roots and, recursively, the items they require; fails when the whole set is over the cap. */
    WorkshopQueue resolveRequired(List<Long> roots, String token) throws Exception {
        // A single root becomes the queue's root id; several roots use 0 and an empty title.
        WorkshopQueue queue = new WorkshopQueue(token, roots.size() == 1 ? roots.get(0) : 0, "", false);
        // Any id left out by the cap fails the whole request instead of returning a partial queue.
        if (!addTree(queue, level(roots), false, Collections.emptyList()).isEmpty())
            throw new IOException("Server requires too many Workshop dependencies");
        return queue;
    }

    /** Appends the shared roots and their dependencies to queue; returns the ids left out by the cap. */
    List<Long> resolveShared(List<Long> roots, WorkshopQueue queue) throws Exception {
        return addTree(queue, level(roots), false, Collections.emptyList());
    }

    /** A single item with its dependencies, or a collection with its items and linked collections. */
    WorkshopQueue resolve(PublishedFileDetails root, String token) throws Exception {
        long rootId = root.getPublishedfileid();
        // The root's details are already known, so seeding the cache keeps them from being fetched
        // again.
        known.put(rootId, root);
        if (!collection(root)) {
            WorkshopQueue queue = new WorkshopQueue(token, rootId, root.getTitle(), false);
            addTree(queue, level(Collections.singletonList(rootId)), false, Collections.emptyList());
            return queue;
        }
        WorkshopQueue queue = new WorkshopQueue(token, rootId, root.getTitle(), true);
        // The top collection is recorded as not linked; collections found inside it are recorded
        // as linked.
        queue.collections.put(rootId, new WorkshopQueue.Collection(rootId, root.getTitle(), false));
        Deque<PublishedFileDetails> pending = new ArrayDeque<>();
        pending.add(root);
        // Walking stops once a level hits the cap, even with collections still pending.
        while (!pending.isEmpty() && !queue.truncated) {
            PublishedFileDetails current = pending.removeFirst();
            List<Long> children = new ArrayList<>();
            for (PublishedFileDetails.Child child : current.getChildrenList()) children.add(child.getPublishedfileid());
            Map<Long, PublishedFileDetails> found = details(children);
            Map<Long, Long> items = new LinkedHashMap<>();
            for (long id : children) {
                PublishedFileDetails child = found.get(id);
                if (child != null && collection(child)) {
                    // A collection reached from another one is linked; each is read once.
                    if (!queue.collections.containsKey(id)) {
                        queue.collections.put(id, new WorkshopQueue.Collection(id, child.getTitle(), true));
                        pending.add(child);
                    }
                } else items.putIfAbsent(id, 0L);
            }
            // Items from nested collections are marked linked, and each gets the collection it
            // came from as a source.
            addTree(queue, items, current.getPublishedfileid() != rootId,
                    Collections.singletonList(current.getPublishedfileid()));
        }
        return queue;
    }

    private boolean collection(PublishedFileDetails details) {
        // Only details with result 1, file type 2 and this profile's Workshop app count as a
        // collection; anything else is handled as an item.
        return details.getResult() == 1 && details.getFileType() == 2
                && SteamCatalog.workshopApp(profile, details.getConsumerAppid());
    }

    /**
     * Duplicate ids are dropped and the first order is kept; roots map to 0 because nothing
     * requires them.
     */
    private static Map<Long, Long> level(List<Long> ids) {
        Map<Long, Long> level = new LinkedHashMap<>();
        for (long id : ids) level.putIfAbsent(id, 0L);
        return level;
    }

    /** Adds each id (mapped to the item requiring it) and then, level by level, what content items require. */
    private List<Long> addTree(WorkshopQueue queue, Map<Long, Long> level, boolean linked, List<Long> sources)
            throws Exception {
        List<Long> left = new ArrayList<>();
        while (!level.isEmpty()) {
            Map<Long, PublishedFileDetails> found = details(new ArrayList<>(level.keySet()));
            Map<Long, Long> next = new LinkedHashMap<>();
            for (Map.Entry<Long, Long> item : level.entrySet()) {
                long id = item.getKey();
                // An id already in the queue is not added again; it only gains any new sources
                // below.
                WorkshopQueue.Entry entry = queue.get(id);
                if (entry == null) {
                    // The cap is checked before each new id. Once 10000 entries exist, every
                    // further new id goes into left and the queue is marked truncated.
                    if (queue.entries.size() >= MAX_ITEMS) {
                        queue.truncated = true;
                        left.add(id);
                        continue;
                    }
                    PublishedFileDetails details = found.get(id);
                    entry = queue.add(entry(id, details, linked, item.getValue()));
                    // Only downloadable entries have their children explored. A child already
                    // queued is skipped, and putIfAbsent keeps the first item in this level that
                    // requires it.
                    if (entry.downloadable())
                        for (PublishedFileDetails.Child child : details.getChildrenList())
                            if (queue.get(child.getPublishedfileid()) == null) next.putIfAbsent(child.getPublishedfileid(), id);
                }
                // Sources apply only to the first level; they are cleared below, so dependencies
                // found deeper do not inherit the collection.
                for (long source : sources) if (!entry.sources.contains(source)) entry.sources.add(source);
            }
            // Reports the running entry count after each level.
            progress.found(queue.entries.size());
            level = next;
            sources = Collections.emptyList();
        }
        return left;
    }

    private WorkshopQueue.Entry entry(long id, PublishedFileDetails details, boolean linked, long requiredBy) {
        String label = "Workshop item " + Long.toUnsignedString(id);
        // Missing details give an empty title; any result other than 1 makes the entry UNAVAILABLE
        // with size and time 0.
        if (details == null || details.getResult() != 1)
            return new WorkshopQueue.Entry(id, details == null ? "" : details.getTitle(), 0, 0, WorkshopQueue.Kind.UNAVAILABLE,
                    label + " is not available on Steam (removed, private or hidden)", linked, requiredBy);
        long time = Integer.toUnsignedLong(details.getTimeUpdated());
        WorkshopQueue.Kind kind = WorkshopQueue.Kind.ADDON;
        String note = "";
        // The other-game check comes first, so an item from another app is OTHER_GAME whatever its
        // file type. Only file types 0 and 15 stay ADDON.
        if (!SteamCatalog.workshopApp(profile, details.getConsumerAppid())) {
            kind = WorkshopQueue.Kind.OTHER_GAME;
            note = label + " belongs to another game (Steam app " + details.getConsumerAppid() + ")";
        } else if (details.getFileType() != 0 && details.getFileType() != 15) {
            kind = WorkshopQueue.Kind.NOT_CONTENT;
            note = label + " is not downloadable game content";
        }
        return new WorkshopQueue.Entry(id, details.getTitle(), details.getFileSize(), time, kind, note, linked, requiredBy);
    }

    /** Details of the ids not read yet, fetched in batches with a few retries. */
    private Map<Long, PublishedFileDetails> details(List<Long> ids) throws Exception {
        Set<Long> unread = new LinkedHashSet<>();
        // Cached ids are skipped, and the LinkedHashSet drops duplicates while keeping their
        // order.
        for (long id : ids) if (!known.containsKey(id)) unread.add(id);
        List<Long> missing = new ArrayList<>(unread);
        // For example, 250 unread ids are fetched as batches of 100, 100 and 50.
        for (int start = 0; start < missing.size(); start += BATCH) {
            List<Long> batch = missing.subList(start, Math.min(missing.size(), start + BATCH));
            // Before every attempt, fetch.check runs and may throw to stop the work. An
            // interrupted read is rethrown at once. Any other IOException is retried after 1 s and
            // then 2 s, and the third failure is thrown. Non-IO exceptions propagate immediately.
            for (int attempt = 1; ; attempt++) {
                fetch.check();
                try {
                    for (PublishedFileDetails details : fetch.get(batch)) known.put(details.getPublishedfileid(), details);
                    break;
                } catch (InterruptedIOException interrupted) {
                    throw interrupted;
                } catch (IOException failed) {
                    if (attempt >= ATTEMPTS) throw failed;
                    sleep.sleep(1000L * attempt);
                }
            }
        }
        Map<Long, PublishedFileDetails> found = new HashMap<>();
        // Ids the server did not return, whether cached earlier or not, are simply absent from the
        // result.
        for (long id : ids) if (known.containsKey(id)) found.put(id, known.get(id));
        return found;
    }
}
