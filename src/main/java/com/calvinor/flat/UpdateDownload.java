/*
 * Downloads an update APK into a directory, naming the partial and final files after the
 * candidate's SHA-256. It resumes with HTTP range requests and checks both size and digest before
 * renaming the part file to the apk name. downloadWithRetries wraps download and retries retryable
 * errors with a backoff that resets whenever the part file grew. It gives up after
 * MAX_STALLED_ATTEMPTS failed attempts in a row that made no growth. Cancellation is polled during
 * transfer, hashing and backoff waits, and surfaces as InterruptedIOException.
 */
package com.calvinor.flat;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

final class UpdateDownload {
    /**
     * 64 MiB of free space is required on top of the bytes still to fetch plus one full APK size.
     */
    static final long HEADROOM = 64L * 1024L * 1024L;
    static final int MAX_STALLED_ATTEMPTS = 5;

    public interface ConnectionFactory {
        HttpURLConnection open(String url, Map<String, String> headers) throws IOException;
    }

    public interface Progress {
        void update(long downloaded, boolean verifying);
    }

    public interface Cancellation {
        boolean canceled();
    }

    public interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    /**
     * Thrown when the stream ends before candidate.size bytes have arrived; retryable treats it as
     * worth another attempt.
     */
    public static final class Truncated extends IOException {
        public Truncated() {
            super("Download interrupted. Resume to continue.");
        }
    }

    /**
     * A plain InterruptedIOException, as thrown by checkCanceled, matches none of these types, so
     * a pause is never retried.
     */
    public static boolean retryable(IOException error) {
        return error instanceof Truncated || error instanceof SocketException
            || error instanceof SocketTimeoutException
            || error instanceof UnknownHostException || error instanceof ProtocolException
            || error instanceof EOFException || error instanceof SSLException;
    }

    public static File downloadWithRetries(File directory, UpdateRelease.Candidate candidate,
                                    ConnectionFactory connections, Cancellation canceled,
                                    Progress progress, Sleeper sleeper) throws IOException {
        int stalledAttempts = 0;
        while (true) {
            // The part length is measured before each attempt so progress can be detected
            // afterwards.
            long before = part(directory, candidate).length();
            try {
                return download(directory, candidate, connections, canceled, progress);
            } catch (IOException error) {
                if (canceled.canceled() || !retryable(error)) throw error;
                long after = part(directory, candidate).length();
                // Attempts that made progress do not count towards the stall limit.
                stalledAttempts = after > before ? 0 : stalledAttempts + 1;
                if (stalledAttempts >= MAX_STALLED_ATTEMPTS) throw error;
                // Backoff doubles from 2 s: one stall waits 4,000 ms, two wait 8,000, three
                // 16,000, and four would be 32,000 but is capped at 30,000; a fifth stall stops
                // above.
                long delay = Math.min(30_000L, 2_000L << stalledAttempts);
                // The wait runs in 250 ms slices so a pause is noticed quickly; checkCanceled's
                // InterruptedIOException is not caught here and leaves the method.
                for (long waited = 0; waited < delay; waited += 250L) {
                    try {
                        checkCanceled(canceled);
                        sleeper.sleep(250L);
                    } catch (InterruptedException cancellation) {
                        // The interrupt flag is restored, and the original download error is
                        // thrown instead of the interruption.
                        Thread.currentThread().interrupt();
                        throw error;
                    }
                }
            }
        }
    }

    /**
     * Both names come from the expected hash, so a different release never resumes another
     * release's part file.
     */
    public static File part(File directory, UpdateRelease.Candidate candidate) {
        return new File(directory, candidate.sha256 + ".part");
    }

    public static File apk(File directory, UpdateRelease.Candidate candidate) {
        return new File(directory, candidate.sha256 + ".apk");
    }

    public static File download(File directory, UpdateRelease.Candidate candidate,
                         ConnectionFactory connections, Cancellation canceled,
                         Progress progress) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create update storage.");
        }
        File part = part(directory, candidate);
        File verified = apk(directory, candidate);
        // An already verified apk is reused; one that fails verification is deleted and fetched
        // again.
        if (verified.isFile()) {
            if (verify(verified, candidate, canceled)) return verified;
            remove(verified);
        }
        // A part file longer than the published size cannot be a prefix of it, so it is discarded.
        if (part.length() > candidate.size) remove(part);

        long downloaded = part.length();
        long needed = Math.max(0L, candidate.size - downloaded);
        // Example: size 100 MB with 40 MB already downloaded needs 60 + 100 + 64 = 224 MB usable.
        if (directory.getUsableSpace() < needed + candidate.size + HEADROOM) {
            throw new IOException("Not enough free storage to download and install this update.");
        }

        checkCanceled(canceled);
        // When the part file already has the full size, the network step is skipped and only
        // verification runs.
        if (downloaded < candidate.size) {
            // Resume a partial download with a range request.
            Map<String, String> headers = downloaded == 0L
                ? Collections.emptyMap()
                : Collections.singletonMap("Range", "bytes=" + downloaded + "-");
            HttpURLConnection connection = connections.open(candidate.url, headers);
            try {
                int status = connection.getResponseCode();
                // A 206 must carry exactly the expected Content-Range; a 200 means the server sent
                // the whole file, so the count restarts and the part is overwritten.
                if (status == HttpURLConnection.HTTP_PARTIAL) {
                    requireRange(connection.getHeaderField("Content-Range"),
                        downloaded, candidate.size);
                } else if (status == HttpURLConnection.HTTP_OK) {
                    downloaded = 0L;
                } else if (status == 416) {
                    // On 416 the part file is deleted before the status goes to
                    // UpdateHttp.requireOk, so a later attempt starts from zero.
                    remove(part);
                    UpdateHttp.requireOk(connection);
                } else {
                    UpdateHttp.requireOk(connection);
                }

                long responseLength = connection.getContentLengthLong();
                // getContentLengthLong returns -1 when the length is unknown; a known length must
                // equal the bytes still missing.
                if (responseLength >= 0L && responseLength != candidate.size - downloaded) {
                    throw new IOException("The APK download has an unexpected size.");
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(part, downloaded != 0L)) {
                    byte[] buffer = new byte[128 * 1024];
                    progress.update(downloaded, false);
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        checkCanceled(canceled);
                        downloaded += read;
                        // The limit is checked before writing, so the part file never grows past
                        // the published size.
                        if (downloaded > candidate.size) throw new IOException(
                            "The APK download exceeded its published size.");
                        output.write(buffer, 0, read);
                        progress.update(downloaded, false);
                    }
                    // Syncing makes the written bytes durable before a later attempt trusts the
                    // part file's length.
                    output.getFD().sync();
                }
                if (downloaded != candidate.size) throw new Truncated();
            } finally {
                connection.disconnect();
            }
        }
        checkCanceled(canceled);
        progress.update(candidate.size, true);
        // A failed hash deletes the part, so the next try starts from zero instead of resuming bad
        // data.
        if (!verify(part, candidate, canceled)) {
            remove(part);
            throw new IOException(
                "The downloaded APK failed its SHA-256 check. Please download it again.");
        }
        checkCanceled(canceled);
        // Renaming .part to .apk marks the file as verified, and later calls reuse it through the
        // check at the top.
        if (!part.renameTo(verified)) throw new IOException("Cannot finish saving the update.");
        return verified;
    }

    public static void requireRange(String contentRange, long offset, long size) throws IOException {
        // Example: offset 40 and size 100 expect exactly "bytes 40-99/100"; any other spelling or
        // total fails.
        String expected = "bytes " + offset + "-" + (size - 1L) + "/" + size;
        if (!expected.equals(contentRange)) {
            throw new IOException("The server returned the wrong download range.");
        }
    }

    public static boolean verify(File file, UpdateRelease.Candidate candidate,
                          Cancellation canceled) throws IOException {
        // The length check skips hashing a file that cannot match.
        if (file.length() != candidate.size) return false;
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCanceled(canceled);
                digest.update(buffer, 0, read);
            }
        }
        // hex yields lowercase digits, so this only matches a lowercase candidate.sha256.
        return hex(digest.digest()).equals(candidate.sha256);
    }

    public static String digest(byte[] apk) {
        return hex(sha256().digest(apk));
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(64);
        for (byte b : bytes) {
            // Masking with 0xff prevents sign extension, so byte -1 becomes "ff".
            value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return value.toString();
    }

    public static void checkCanceled(Cancellation canceled) throws InterruptedIOException {
        if (canceled.canceled()) {
            throw new InterruptedIOException("Download paused. Resume whenever you are ready.");
        }
    }

    /**
     * A missing file counts as removed; only a failed delete of an existing file throws.
     */
    public static void remove(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot remove an old update file.");
        }
    }

    public UpdateDownload() {}
}
