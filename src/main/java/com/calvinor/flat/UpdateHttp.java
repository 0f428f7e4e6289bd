package com.calvinor.flat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

final class UpdateHttp {
    private UpdateHttp() {
    }

    /**
     * Follows redirects by hand so every hop passes requireTrusted. The loop makes at most 6
     * requests, which is the first plus 5 redirects, then gives up.
     */
    public static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        URL target = new URL(url);
        for (int redirect = 0; redirect <= 5; redirect++) {
            requireTrusted(target);
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Automatic following would reach hosts that requireTrusted never checked.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "GDroid-Updater/1");
            // Asks for the raw body so Content-Length and the byte limits in read count the bytes
            // actually sent.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Caller headers are set after the defaults, so they can override them. They are
            // re-sent on every redirect hop.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException e) {
                // Release the connection before rethrowing so a failed hop does not leak it.
                connection.disconnect();
                throw e;
            }
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) {
                    throw new IOException("GitHub sent an empty redirect.");
                }
                // Resolves a relative Location against the current hop's URL.
                target = new URL(target, location);
                continue;
            }
            return connection;
        }
        throw new IOException("Too many GitHub download redirects.");
    }

    /**
     * Accepts only https on the default port, with no user info, to one of four exact GitHub
     * hosts. Subdomains and look-alike hosts are rejected.
     */
    public static void requireTrusted(URL url) throws IOException {
        String host = url.getHost();
        boolean good = "https".equals(url.getProtocol())
                && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443)
                && ("api.github.com".equals(host)
                || "github.com".equals(host)
                || "release-assets.githubusercontent.com".equals(host)
                || "objects.githubusercontent.com".equals(host));
        if (!good) {
            throw new IOException("Refusing an untrusted update download address.");
        }
    }

    public static byte[] read(String url, int limit) throws IOException {
        HttpURLConnection connection = open(url, Collections.singletonMap("Accept", "application/vnd.github+json"));
        try {
            requireOk(connection);
            // An unknown length (-1) passes here. The loop below still enforces the limit on the
            // bytes actually read.
            if (connection.getContentLengthLong() > limit) {
                throw new IOException("Update metadata is too large.");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Rejects before writing, so the result never exceeds limit bytes. For
                    // example, with limit 1000 and 996 buffered, a read of 8 gives 1004 and
                    // throws.
                    if (output.size() + read > limit) {
                        throw new IOException("Update metadata is too large.");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static void requireOk(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // 403 and 429 are both treated as rate limiting.
        if (status == 403 || status == 429) {
            throw new IOException("GitHub is limiting update requests. Try again later.");
        }
        if (status == 404) {
            throw new IOException("No published update was found on GitHub.");
        }
        if (status != 200) {
            throw new IOException("GitHub returned HTTP " + status + ". Try again later.");
        }
    }
}
