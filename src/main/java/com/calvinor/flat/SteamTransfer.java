/*
 * Downloads Steam files into a root directory so that an interrupted run can be resumed. Each
 * file's metadata is validated first. A file that SteamFiles.matches already accepts is only
 * reported as progress. Any other file is rebuilt in a ".part" file, where each chunk is checked
 * by Adler-32 and SHA-1 before it is written, and the part file is moved into place only after it
 * passes the whole-file check. Up to four files run on a pool created for each call. All of those
 * files share one chunk-fetch pool and one fair semaphore, both sized from the heap, and close()
 * shuts that chunk pool down.
 */
package com.calvinor.flat;

import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.util.Adler32;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/// Resumable Steam downloads. Completed files are not repeated; partially downloaded
/// files keep the chunks that still verify and fetch the rest.
final class SteamTransfer implements AutoCloseable {
    static final int MAX_PARALLEL_CHUNKS = 4;

    /**
     * Heap budget assumed for each concurrent chunk fetch; chunkSlots divides a quarter of the
     * heap by it.
     */
    static final long SLOT_HEAP_BYTES = 12L * 1024 * 1024;
    private static final int PARALLEL_FILES = 4;

    private final int parallelChunks;
    private final ExecutorService chunks;
    /**
     * One permit is held from a chunk's submission until that chunk is written or cancelled, so
     * the cap covers every file that is downloading through this instance.
     */
    private final Semaphore chunkSlots;

    public SteamTransfer() {
        // Runtime.maxMemory returns Long.MAX_VALUE when the heap has no limit, and chunkSlots maps
        // that value to the maximum.
        this(Runtime.getRuntime().maxMemory());
    }

    public SteamTransfer(long maxHeapBytes) {
        parallelChunks = chunkSlots(maxHeapBytes);
        chunks = Executors.newFixedThreadPool(parallelChunks);
        chunkSlots = new Semaphore(parallelChunks, true);
    }

    /**
     * Examples: a 100 MiB heap gives a target of 25 MiB, and 25 / 12 gives 2 slots; a 32 MiB heap
     * gives 8 / 12 = 0, raised to 1; a 4 GiB heap gives 85, capped to 4.
     */
    public static int chunkSlots(long maxHeapBytes) {
        if (maxHeapBytes <= 0 || maxHeapBytes == Long.MAX_VALUE) return MAX_PARALLEL_CHUNKS;
        long target = maxHeapBytes / MAX_PARALLEL_CHUNKS;
        return (int) Math.max(1, Math.min(MAX_PARALLEL_CHUNKS, target / SLOT_HEAP_BYTES));
    }

    public int parallelChunks() { return parallelChunks; }

    /**
     * Fails fast: the first file whose task throws ends the call, and the finally block cancels
     * the other files.
     */
    public void download(File root, Iterable<Request> files, Progress progress) throws Exception {
        ExecutorService filePool = Executors.newFixedThreadPool(PARALLEL_FILES);
        CompletionService<Void> completion = new ExecutorCompletionService<>(filePool);
        Set<Future<Void>> active = new HashSet<>();
        Object progressLock = new Object();
        // Progress is called from several file threads, so updates are serialized here, and the
        // wrapped Progress never sees two calls at once.
        Progress lockedProgress = (bytes, current) -> {
            // Once the download is cancelled, a worker that was blocked on this monitor
            // must not publish an obsolete update.
            synchronized (progressLock) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                progress.advance(bytes, current);
            }
        };
        boolean interrupted = false;
        try {
            Iterator<Request> it = files.iterator();
            // Keeps up to PARALLEL_FILES submitted, then takes one completion per pass, so a new
            // file starts as soon as any file ends.
            while (it.hasNext() || !active.isEmpty()) {
                while (it.hasNext() && active.size() < PARALLEL_FILES) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    Request file = it.next();
                    active.add(completion.submit(() -> {
                        download(root, file.name, file.data, file.source, lockedProgress);
                        return null;
                    }));
                }
                // Wait for whichever file finishes first so the pool can be refilled.
                Future<Void> finished = completion.take();
                active.remove(finished);
                // Rethrows the task's own failure, which leaves the loop and triggers cleanup.
                result(finished);
            }
        } finally {
            for (Future<Void> task : active) task.cancel(true);
            filePool.shutdownNow();
            // Waits for every worker to stop even if this thread is interrupted meanwhile, then
            // restores the interrupt flag after the wait.
            while (!filePool.isTerminated()) {
                try {
                    filePool.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        // Reached only without an exception; turns an interrupt raised during the work or the
        // cleanup into InterruptedException.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    /**
     * Unwraps ExecutionException so callers see the task's real exception or error; a cause that
     * is neither is rethrown still wrapped.
     */
    private static <T> T result(Future<T> task) throws Exception {
        try {
            return task.get();
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof Exception exception) throw exception;
            if (failure.getCause() instanceof Error error) throw error;
            throw failure;
        }
    }

    public void download(File root, String name, FileData data, Source source, Progress progress)
            throws Exception {
        validate(data);
        File output = SteamFiles.inside(root, name);
        SteamFiles.mkdir(output.getParentFile());
        if (SteamFiles.matches(output, data.getTotalSize(), data.getFileHash())) {
            progress.advance(data.getTotalSize(), name);
            return;
        }

        // The part name embeds the expected file hash, so a part file left over for different
        // content is never resumed.
        File part = SteamFiles.inside(root, name + ".steam-" +
                SteamFiles.hex(data.getFileHash()) + ".part");
        // Highest byte count reported across attempts, so a retry does not count the same bytes
        // twice. Example: attempt one reports 10 MiB and then fails the hash; attempt two reports
        // nothing new until it passes 10 MiB, and at 12 MiB it adds 2.
        long[] committed = {0};
        // The first attempt may resume an old part file; the second always starts from an empty
        // file, because the failed part is deleted before it.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            long[] attemptCommitted = {0};
            writePartial(part, name, data, source, (bytes, current) -> {
                long newBytes = Math.max(0, (attemptCommitted[0] += bytes) - committed[0]);
                progress.advance(newBytes, current);
                committed[0] = Math.max(committed[0], attemptCommitted[0]);
            });
            if (SteamFiles.matches(part, data.getTotalSize(), data.getFileHash())) {
                SteamFiles.move(part, output);
                return;
            }
            // A part file that fails the file hash cannot be repaired by resuming it,
            // so it is deleted and the next attempt starts fresh.
            Files.deleteIfExists(part.toPath());
        }
        throw new IOException("Steam file failed SHA-1 verification after a fresh download: " +
                name + ". Resume to retry. If it keeps failing, report this filename.");
    }

    private void writePartial(File part, String name, FileData data, Source source,
                              Progress progress) throws Exception {
        // Because setLength preallocates, a part file left by an earlier run is usually full
        // length. Every chunk then falls in this prefix and is re-checked, and zero-filled chunks
        // that were never written fail the check and are fetched again.
        long verifiedPrefix = part.isFile() ? part.length() : 0;
        CompletionService<Downloaded> active = new ExecutorCompletionService<>(chunks);
        Set<Future<Downloaded>> pending = new HashSet<>();
        try (RandomAccessFile output = new RandomAccessFile(part, "rw")) {
            // Preallocate the full length so chunks can be written at their offsets.
            output.setLength(data.getTotalSize());

            List<ChunkData> plan = new ArrayList<>(data.getChunks());
            plan.sort(Comparator.comparingLong(ChunkData::getOffset));
            int next = 0;
            // Overlap chunk fetches while the slots bound how many chunk buffers are held at once.
            while (next < plan.size() || !pending.isEmpty()) {
                while (true) {
                    // Also stops once this file has parallelChunks fetches in flight, even when
                    // permits are free.
                    if (next >= plan.size() || pending.size() >= parallelChunks) break;
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        ChunkData chunk = plan.get(next);
                    if (chunk.getOffset() + chunk.getUncompressedLength() <= verifiedPrefix) {
                        byte[] existing = new byte[chunk.getUncompressedLength()];
                        output.seek(chunk.getOffset());
                        output.readFully(existing);
                        // A chunk already on disk that still verifies is counted as progress and
                        // never fetched.
                        if (matchesChunk(chunk, existing)) {
                            progress.advance(existing.length, name);
                            next++;
                            continue;
                        }
                    }
                    // Fetches run in parallel; writes stay on this thread. Block for a slot
                    // only when nothing is pending that could be written instead.
                    if (pending.isEmpty()) {
                        // Blocking while holding pending fetches could deadlock. Every permit
                        // could end up held by finished fetches whose owning threads are all
                        // waiting for one more permit, and a permit is released only when its
                        // owner writes the chunk.
                        chunkSlots.acquire();
                    } else if (!chunkSlots.tryAcquire(0, TimeUnit.SECONDS)) {
                        break;
                    }
                    try {
                        // If submission throws, for example after close(), the permit just taken
                        // is not tracked in pending, so it is released here.
                        pending.add(active.submit(() ->
                                new Downloaded(chunk, source.fetch(chunk))));
                    } catch (RuntimeException | Error infrastructureFailure) {
                        chunkSlots.release();
                        throw infrastructureFailure;
                    }
                    next++;
                }
                // An empty pending set here means the plan is exhausted, so this ends the loop.
                if (pending.isEmpty()) continue;
                // Times out only if no fetch for this file completes within 15 minutes; the
                // finally block then cancels the rest.
                Future<Downloaded> completed = active.poll(15, TimeUnit.MINUTES);
                if (completed == null) throw new TimeoutException(
                        "Steam chunk download timed out: " + name);
                // Removed before its permit is released below, so the finally block never releases
                // the same permit twice.
                pending.remove(completed);

                Downloaded downloaded;
                try {
                    downloaded = result(completed);
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    if (!matchesChunk(downloaded.chunk, downloaded.bytes)) {
                        throw new IOException("Steam chunk failed integrity verification: " +
                                name + " at byte " + downloaded.chunk.getOffset());
                    }
                    output.seek(downloaded.chunk.getOffset());
                    output.write(downloaded.bytes);
                } finally {
                    chunkSlots.release();
                }
                progress.advance(downloaded.bytes.length, name);
            }
            // Flushes the data to disk before the caller hashes and moves the part file.
            output.getFD().sync();
        } finally {
            // Each unfinished fetch still holds exactly one permit, which would otherwise be lost
            // to later files.
            for (Future<Downloaded> task : pending) {
                task.cancel(true);
                chunkSlots.release();
            }
        }
    }

    /**
     * Null or wrong-length bytes fail at once. The cheap Adler-32 check comes before the SHA-1
     * digest, which must equal the 20-byte chunk ID.
     */
    public static boolean matchesChunk(ChunkData chunk, byte[] bytes)
            throws NoSuchAlgorithmException {
        if (bytes == null || bytes.length != chunk.getUncompressedLength()) return false;
        if (Adler32.calculate(bytes) != chunk.getChecksum()) return false;
        return MessageDigest.isEqual(
                MessageDigest.getInstance("SHA-1").digest(bytes), chunk.getChunkID());
    }

    /**
     * Requires a 20-byte file hash and, after sorting by offset, chunks that start at 0 and are
     * contiguous, with no gaps, overlaps or duplicate offsets. Each length must be 1 byte to 16
     * MiB, and the lengths must sum to the total size. Example: chunks of 1 MiB at 0 and 2 MiB at
     * 1 MiB fit a 3 MiB file, and an empty chunk list fits only size 0.
     */
    public static void validate(FileData data) throws IOException {
        long maximumChunk = 16L * 1024 * 1024;
        if (data.getTotalSize() < 0 || data.getFileHash().length != 20) {
            throw new IOException("Invalid Steam file metadata");
        }
        List<ChunkData> chunks = new ArrayList<>(data.getChunks());
        chunks.sort(Comparator.comparingLong(ChunkData::getOffset));
        long expected = 0;
        for (ChunkData chunk : chunks) {
            if (chunk.getOffset() != expected || chunk.getUncompressedLength() <= 0 ||
                    chunk.getUncompressedLength() > maximumChunk ||
                    chunk.getCompressedLength() <= 0 ||
                    chunk.getCompressedLength() > maximumChunk ||
                    chunk.getChunkID() == null ||
                    chunk.getChunkID().length != 20) {
                throw new IOException("Invalid Steam chunk layout");
            }
            // An overflowing sum throws ArithmeticException rather than wrapping.
            expected = Math.addExact(expected, chunk.getUncompressedLength());
        }
        if (expected != data.getTotalSize()) {
            throw new IOException("Steam chunks do not cover the file");
        }
    }

    /**
     * Interrupts running fetches and rejects later ones, so this instance cannot download after
     * close.
     */
    @Override public void close() { chunks.shutdownNow(); }

    /**
     * Called on chunk-pool threads, possibly concurrently; it must return the uncompressed chunk
     * bytes, since matchesChunk compares against the uncompressed length.
     */
    public interface Source { byte[] fetch(ChunkData chunk) throws Exception; }
    /**
     * Receives a byte delta, not a running total, plus the file name; an exception it throws
     * aborts the download.
     */
    public interface Progress { void advance(long bytes, String detail) throws Exception; }

    /**
     * One file to fetch: its path under the root, its chunk metadata and where its chunks come
     * from.
     */
    public static final class Request {
        final String name;
        final FileData data;
        final Source source;
        public Request(String name, FileData data, Source source) {
            this.name = name; this.data = data; this.source = source;
        }
    }

    /**
     * Pairs fetched bytes with their chunk, so completions can arrive in any order and still be
     * written at the right offset.
     */
    public static final class Downloaded {
        final ChunkData chunk;
        final byte[] bytes;
        public Downloaded(ChunkData chunk, byte[] bytes) {
            this.chunk = chunk; this.bytes = bytes;
        }
    }
}
