/*
 * Keeps a bounded, least-recently-used cache of persona names and avatar images for remote
 * individual Steam accounts, filled on demand by one background daemon worker. Callers queue ids
 * with request, compare serial and drain changed to learn which ids got a new name or image, then
 * read them with name and avatar. While a live session exists, the worker subscribes to persona
 * and friends-list callbacks, sends queued ids in batches and downloads at most one avatar per
 * loop, decoding it to square RGBA bytes. All shared state is guarded by one monitor, which the
 * worker waits on and which request and onPersona notify.
 */
package com.fennotro.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.dragonbra.javasteam.enums.EClientPersonaStateFlag;
import in.dragonbra.javasteam.enums.EFriendRelationship;
import in.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends;
import in.dragonbra.javasteam.steam.handlers.steamfriends.callback.FriendsListCallback;
import in.dragonbra.javasteam.steam.handlers.steamfriends.callback.PersonaStateCallback;
import in.dragonbra.javasteam.types.SteamID;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/** Bounded, demand-driven Steam identity/avatar cache. */
public final class GModSteamPersona {
    /**
     * The account number is the id minus this base; isRemoteIndividual accepts only accounts 1
     * through 0x7FFFFFFF.
     */
    static final long STEAMID64_BASE = 76561197960265728L;
    static final int MAX_ENTRIES = 160;
    /**
     * Ids arriving while the queue is full are dropped, not queued; they are queued again only by
     * a later request or a resubscribe.
     */
    static final int MAX_PENDING = 256;
    static final int BATCH = 32;
    static final long BATCH_INTERVAL_MS = 1000L;
    static final long IDLE_EXIT_MS = 30_000L;
    static final int TIMEOUT_MS = 8_000;
    static final int MAX_DOWNLOAD_BYTES = 256 * 1024;
    static final int MAX_DECODE_DIM = 1024;
    /**
     * Pixel edge lengths; avatar answers only for these two sizes, and each decoded image is
     * size*size*4 bytes.
     */
    static final int MEDIUM = 64;
    static final int FULL = 184;
    static final String DEFAULT_AVATAR_HASH =
        "fef49e7fa7e1997310d705b2a6158ff8dc1cdfeb";

    private static final Object lock = new Object();
    /**
     * Access order is on, so each get or put moves an id to the end and iteration starts at the
     * least recently used id, which trim evicts first.
     */
    private static final LinkedHashMap<Long, Entry> entries =
        new LinkedHashMap<>(16, 0.75f, true);
    private static final ArrayDeque<Long> pending = new ArrayDeque<>();
    /**
     * A set, so an id marked several times before a drain is reported once.
     */
    private static final LinkedHashSet<Long> changed = new LinkedHashSet<>();
    private static final ArrayList<Closeable> subscriptions = new ArrayList<>();
    private static GModSteamSession subscribed;
    private static Thread worker;
    /**
     * Incremented by each markChanged and by reset, so a caller can compare one number before
     * draining changed.
     */
    private static long serial;

    private GModSteamPersona() {}

    public static boolean available() { return GModSteamSession.live() != null; }

    /**
     * Clears both failure flags for this request so a failed download is tried again. A known name
     * and hash is reported at once; otherwise the id is queued for the next batch.
     */
    public static void request(long rawSteamId, boolean full) {
        if (!isRemoteIndividual(rawSteamId)) return;
        synchronized (lock) {
            Entry entry = entries.get(rawSteamId);
            if (entry == null) {
                entry = new Entry();
                entries.put(rawSteamId, entry);
                // The new id is the most recent, so trimming evicts older ids and never this one.
                trim();
            }
            // Sticky: once any caller asks for the full image, the worker keeps fetching it.
            entry.wantFull |= full;
            entry.mediumFailed = false;
            if (full) entry.fullFailed = false;
            if (entry.name != null && entry.hash != null) {
                markChanged(rawSteamId);
            } else {
                entry.sent = false;
                if (!pending.contains(rawSteamId) && pending.size() < MAX_PENDING) {
                    pending.add(rawSteamId);
                }
            }
            // Notifying after startWorker wakes a worker parked in its 250 ms wait so it sees the
            // new work at once.
            startWorker();
            lock.notifyAll();
        }
    }

    public static long serial() { synchronized (lock) { return serial; } }

    /**
     * Returns ids in first-marked order and clears the set, so each change is handed out once.
     */
    public static long[] changed() {
        synchronized (lock) {
            long[] out = new long[changed.size()];
            int i = 0; for (long id : changed) out[i++] = id;
            changed.clear(); return out;
        }
    }

    public static String name(long rawSteamId) {
        synchronized (lock) {
            Entry e = entries.get(rawSteamId);
            return e == null ? null : e.name;
        }
    }

    /**
     * Returns -1 with no session, for ids that are not remote individuals, without a friends
     * handler or on any exception. Returns 0 when the library gives null, and otherwise the
     * relationship code.
     */
    public static int relationship(long rawSteamId) {
        GModSteamSession s = GModSteamSession.live();
        if (s == null || !isRemoteIndividual(rawSteamId)) return -1;
        try {
            SteamFriends f = s.client.getHandler(SteamFriends.class);
            if (f == null) return -1;
            EFriendRelationship r = f.getFriendRelationship(new SteamID(rawSteamId));
            return r == null ? 0 : r.code();
        } catch (Exception ignored) { return -1; }
    }

    /**
     * Null until the worker has stored that size, and for any size other than MEDIUM or FULL.
     */
    public static byte[] avatar(long rawSteamId, int size) {
        synchronized (lock) {
            Entry e = entries.get(rawSteamId);
            if (e == null) return null;
            return size == FULL ? e.full : size == MEDIUM ? e.medium : null;
        }
    }

    /**
     * The interrupt ends a worker parked in wait; a worker busy outside the lock returns on its
     * next ownership check because worker is nulled here.
     */
    public static void reset() {
        synchronized (lock) {
            entries.clear(); pending.clear(); changed.clear(); serial++;
            unsubscribe();
            if (worker != null) worker.interrupt();
            worker = null;
        }
    }

    /**
     * Called only under the lock, so at most one live worker is recorded at a time.
     */
    private static void startWorker() {
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(GModSteamPersona::run, "GMod Steam persona");
        worker.setDaemon(true); worker.start();
    }

    private static void run() {
        long lastBatch = 0;
        long idleSince = System.currentTimeMillis();
        while (!Thread.currentThread().isInterrupted()) {
            GModSteamSession s = GModSteamSession.live();
            ArrayList<SteamID> batch;
            long now;
            long downloadId = 0; String downloadHash = null;
            boolean downloadFull = false;
            synchronized (lock) {
                // A reset or a newer worker replaces this thread, which then stops.
                if (worker != Thread.currentThread()) return;
                // Session identity changes, including becoming null, drop the old callbacks before
                // new ones are attached.
                if (s != subscribed) {
                    unsubscribe();
                    if (s != null) subscribe(s);
                }
                now = System.currentTimeMillis();
                batch = null;
                // Example: 70 queued ids go out as 32, 32 and 6, at least a second apart. Ids
                // already sent or evicted are dropped from the queue without taking a batch slot.
                if (s != null && !pending.isEmpty()
                        && now - lastBatch >= BATCH_INTERVAL_MS) {
                    batch = new ArrayList<>();
                    while (!pending.isEmpty() && batch.size() < BATCH) {
                        long id = pending.poll(); Entry e = entries.get(id);
                        if (e != null && !e.sent) {
                            e.sent = true; batch.add(new SteamID(id));
                        }
                    }
                    lastBatch = now;
                }
                // Takes the first entry in access order that has a hash, medium before full, so
                // one failure flag stops an endless retry of the same image.
                for (Map.Entry<Long, Entry> it : entries.entrySet()) {
                    Entry e = it.getValue();
                    if (e.hash == null) continue;
                    if (e.medium == null && !e.mediumFailed) {
                        downloadId = it.getKey(); downloadHash = e.hash;
                        downloadFull = false; break;
                    }
                    if (e.wantFull && e.full == null && !e.fullFailed) {
                        downloadId = it.getKey(); downloadHash = e.hash;
                        downloadFull = true; break;
                    }
                }
                // With no session, queued ids do not count as waiting, so the worker can still
                // exit; a later request starts a new one.
                boolean waiting = !pending.isEmpty() && s != null;
                if (batch == null && downloadHash == null) {
                    if (!waiting && now - idleSince > IDLE_EXIT_MS) {
                        unsubscribe(); worker = null; return;
                    }
                    // wait releases the lock; the 250 ms bound lets the loop recheck the session
                    // and batch interval even without a notify.
                    try { lock.wait(250L); } catch (InterruptedException ignored) { return; }
                    continue;
                }
            }
            // Network work runs outside the lock so callers are not blocked.
            if (batch != null && !batch.isEmpty() && s != null) {
                try {
                    SteamFriends f = s.client.getHandler(SteamFriends.class);
                    if (f != null) f.requestFriendInfo(batch,
                        EClientPersonaStateFlag.code(EnumSet.of(
                            EClientPersonaStateFlag.PlayerName,
                            EClientPersonaStateFlag.Presence)));
                } catch (Exception ignored) {
                    // A failed send returns the ids to the queue with sent cleared, subject to the
                    // queue cap.
                    synchronized (lock) {
                        for (SteamID id : batch) {
                            Entry e = entries.get(id.convertToUInt64());
                            if (e != null) { e.sent = false;
                                if (pending.size() < MAX_PENDING)
                                    pending.add(id.convertToUInt64()); }
                        }
                    }
                }
            }
            if (downloadHash != null) {
                byte[] image = null;
                // Any IO or runtime error leaves image null, which is stored below as a failure.
                try { image = decode(fetch(avatarUrl(downloadHash, downloadFull)),
                    downloadFull ? FULL : MEDIUM); }
                catch (IOException | RuntimeException ignored) { }
                synchronized (lock) {
                    Entry e = entries.get(downloadId);
                    // The result is discarded if the id was evicted or its hash changed during the
                    // download, because the image belongs to the old hash.
                    if (e != null && downloadHash.equals(e.hash)) {
                        if (downloadFull) { e.full = image; e.fullFailed = image == null; }
                        else { e.medium = image; e.mediumFailed = image == null; }
                        if (image != null) markChanged(downloadId);
                    }
                }
            }
            // Reached only after a loop with work, so the idle timer counts from the last useful
            // pass.
            idleSince = now;
        }
    }

    /**
     * Also queues every cached id still lacking a name or hash, with sent cleared, so the new
     * session is asked for them.
     */
    private static void subscribe(GModSteamSession session) {
        subscribed = session;
        subscriptions.add(session.callbacks.subscribe(
            PersonaStateCallback.class, GModSteamPersona::onPersona));
        subscriptions.add(session.callbacks.subscribe(
            FriendsListCallback.class, c -> {
                // Marks every cached id changed so callers reread all of them.
                synchronized (lock) { for (long id : entries.keySet()) markChanged(id); }
            }));
        for (Map.Entry<Long, Entry> e : entries.entrySet()) {
            Entry v = e.getValue();
            if (v.name == null || v.hash == null) {
                if (!pending.contains(e.getKey()) && pending.size() < MAX_PENDING) {
                    v.sent = false; pending.add(e.getKey());
                }
            }
        }
    }

    /**
     * Close errors are ignored; clearing subscribed makes the next loop resubscribe to any live
     * session.
     */
    private static void unsubscribe() {
        for (Closeable c : subscriptions) { try { c.close(); } catch (IOException ignored) { } }
        subscriptions.clear(); subscribed = null;
    }

    /**
     * Ids not in the cache are ignored. Null flags count as every field present, and an empty name
     * never replaces a stored one.
     */
    private static void onPersona(PersonaStateCallback c) {
        if (c == null || c.getFriendId() == null) return;
        long id = c.getFriendId().convertToUInt64();
        synchronized (lock) {
            Entry e = entries.get(id); if (e == null) return;
            boolean nameChanged = false, avatarChanged = false;
            AbstractCollection<EClientPersonaStateFlag> f = c.getStatusFlags();
            String nm = c.getName();
            if (nm != null && !nm.isEmpty() && (f == null ||
                f.contains(EClientPersonaStateFlag.PlayerName)) && !nm.equals(e.name))
                { e.name = nm; nameChanged = true; }
            if (f == null || f.contains(EClientPersonaStateFlag.Presence)) {
                // avatarHash never returns null, so after this step the entry always has a hash
                // the worker can download.
                String h = avatarHash(c.getAvatarHash());
                if (!h.equals(e.hash)) {
                    // A new hash drops both images and failure flags so the worker fetches the new
                    // avatar.
                    e.hash = h; e.medium = e.full = null;
                    e.mediumFailed = e.fullFailed = false; avatarChanged = true;
                }
            }
            if (nameChanged || avatarChanged) { markChanged(id); lock.notifyAll(); }
        }
    }

    private static void markChanged(long id) { changed.add(id); serial++; }

    /**
     * Evicted ids also leave pending and changed, so they are neither sent nor reported. Example:
     * 161 entries lose exactly the oldest.
     */
    private static void trim() {
        Iterator<Long> it = entries.keySet().iterator();
        while (entries.size() > MAX_ENTRIES && it.hasNext()) {
            long id = it.next(); it.remove(); pending.remove(id); changed.remove(id);
        }
    }

    /**
     * Rejects any non-200 status and any declared length over the cap, then also counts streamed
     * bytes, since the length may be absent. Example: no length (-1) starts a 16 KiB buffer, and
     * the read that would pass 256 KiB throws.
     */
    public static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS); c.setReadTimeout(TIMEOUT_MS);
            c.setUseCaches(false);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("avatar unavailable");
            long length = c.getContentLengthLong();
            if (length > MAX_DOWNLOAD_BYTES) throw new IOException("avatar too large");
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(
                    length > 0 ? (int) length : 16 * 1024);
                byte[] buffer = new byte[8 * 1024];
                for (int read; (read = in.read(buffer)) != -1;) {
                    if (out.size() + read > MAX_DOWNLOAD_BYTES)
                        throw new IOException("avatar too large");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    /**
     * Reads only the bounds first, so an image wider or taller than 1024 pixels is rejected before
     * any pixel memory is allocated. Otherwise it scales to size by size, recycles each bitmap and
     * returns RGBA bytes.
     */
    public static byte[] decode(byte[] encoded, int size) {
        if (encoded == null || encoded.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > MAX_DECODE_DIM || bounds.outHeight > MAX_DECODE_DIM)
            return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, o);
        if (b == null) return null;
        if (b.getWidth() != size || b.getHeight() != size) {
            Bitmap s = Bitmap.createScaledBitmap(b, size, size, true);
            if (s != b) b.recycle(); b = s;
        }
        int[] p = new int[size * size];
        b.getPixels(p, 0, size, 0, 0, size, size); b.recycle();
        return toRGBA(p);
    }

    /**
     * Reorders packed ARGB ints into R, G, B, A bytes; example 0x80FF2010 becomes FF, 20, 10, 80.
     */
    public static byte[] toRGBA(int[] pixels) {
        byte[] out = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i], j = i * 4;
            out[j] = (byte) (p >> 16); out[j + 1] = (byte) (p >> 8);
            out[j + 2] = (byte) p; out[j + 3] = (byte) (p >>> 24);
        }
        return out;
    }

    /**
     * Turns 20 bytes into 40 lowercase hex digits; a null, wrong-length or all-zero array yields
     * DEFAULT_AVATAR_HASH.
     */
    public static String avatarHash(byte[] raw) {
        if (raw == null || raw.length != 20) return DEFAULT_AVATAR_HASH;
        StringBuilder h = new StringBuilder(40); boolean zero = true;
        for (byte b : raw) {
            zero &= b == 0;
            h.append(Character.forDigit((b >> 4) & 15, 16));
            h.append(Character.forDigit(b & 15, 16));
        }
        return zero ? DEFAULT_AVATAR_HASH : h.toString();
    }

    /**
     * Only 40 lowercase hex digits pass, so the URL is built from a known character set; anything
     * else throws, which the worker records as a failed download.
     */
    public static String avatarUrl(String hash, boolean full) {
        if (hash == null || !hash.matches("[0-9a-f]{40}"))
            throw new IllegalArgumentException("bad avatar hash");
        return "https://avatars.steamstatic.com/" + hash +
            (full ? "_full.jpg" : "_medium.jpg");
    }

    /**
     * Example: base+1 is accepted, the base itself (account 0) and base+0x80000000 are not.
     */
    public static boolean isRemoteIndividual(long id) {
        long account = id - STEAMID64_BASE;
        return account > 0 && account < 0x80000000L;
    }

    /**
     * Mutable fields guarded by the lock. sent marks an id already put in a batch; each failure
     * flag stops retries until a new request or a new hash.
     */
    public static final class Entry {
        String name, hash; byte[] medium, full;
        boolean wantFull, sent, mediumFailed, fullFailed;

        private Entry() {}
    }
}
