/*
 * Reads the latest-release JSON from the GitHub Releases API and turns it into one downloadable
 * APK Candidate for the device ABI. The constructor runs first and rejects drafts, prereleases and
 * tags that are not version numbers. select then compares the tag with the installed version,
 * finds the asset by its exact name and requires a sha256 digest for it. The Candidate constructor
 * re-checks the tag, file name, size, ABI, download address and hash, and decode applies those
 * same checks to stored candidates. JSON errors are rethrown as IOException, so callers handle a
 * single exception type.
 */
package com.calvinor.flat;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parses and validates the official GitHub Releases API response. */
final class UpdateRelease {
    static final String API = "https://api.github.com/repos/example-owner/GDroid/releases/latest";
    static final String REPOSITORY = "https://github.com/example-owner/GDroid";
    /**
     * Upper bound for Candidate.size: 512 × 1024 × 1024 = 536,870,912 bytes.
     */
    static final long MAX_APK_BYTES = 512L * 1024L * 1024L;
    static final String ABI_METADATA = "com.calvinor.UPDATE_ABI";
    /**
     * Matches lowercase hex only, so hash() lowercases its input before matching.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * The name starts with a letter or digit, has at most 159 more letters, digits, dots,
     * underscores or hyphens, and ends in ".apk". It cannot contain a slash, so it cannot hold a
     * path.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,159}\\.apk");
    /**
     * Accepts an optional v or V, then two to four dot-separated groups of one to nine digits.
     * "v1.2.3" passes; "1" and "1.2-beta" fail. Nine digits keep each group well inside
     * Long.parseLong's range.
     */
    private static final Pattern VERSION = Pattern.compile("[vV]?\\d{1,9}(\\.\\d{1,9}){1,3}");

    final JSONObject release;
    final String tag;

    public UpdateRelease(String body) throws IOException {
        try {
            release = new JSONObject(body);
            // getBoolean throws JSONException when either flag is missing, and the catch below
            // reports that as invalid metadata.
            if (release.getBoolean("draft") || release.getBoolean("prerelease")) {
                throw new IOException("Only published stable releases are supported.");
            }
            tag = release.getString("tag_name");
            if (!VERSION.matcher(tag).matches()) {
                throw new IOException("The latest GitHub release is tagged \"" + tag
                        + "\", which is not a version number. Open releases to install it manually.");
            }
        } catch (JSONException exception) {
            throw new IOException("Invalid GitHub release metadata.", exception);
        }
    }

    public static String assetName(String abi, String version) {
        // Strips one leading v. For tag "v1.4", arm64-v8a gives "GDroid-1.4.apk" and armeabi-v7a
        // gives "GDroid-1.4-armv7.apk".
        String numeric = version.replaceFirst("^[vV]", "");
        if ("armeabi-v7a".equals(abi)) return "GDroid-" + numeric + "-armv7.apk";
        if ("arm64-v8a".equals(abi)) return "GDroid-" + numeric + ".apk";
        // select catches this IllegalArgumentException and reports it as invalid metadata.
        throw new IllegalArgumentException("Unsupported update ABI: " + abi);
    }

    /**
     * Returns -1, 0 or 1 and compares group by group as numbers, so "1.10" is newer than "1.9". A
     * missing trailing group counts as zero, so "1.2" equals "v1.2.0".
     */
    public static int compareVersions(String a, String b) {
        if (!VERSION.matcher(a).matches() || !VERSION.matcher(b).matches()) {
            throw new IllegalArgumentException("Not a version number: " + a + " / " + b);
        }
        String[] left = a.replaceFirst("^[vV]", "").split("\\.");
        String[] right = b.replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long leftPart = i < left.length ? Long.parseLong(left[i]) : 0;
            long rightPart = i < right.length ? Long.parseLong(right[i]) : 0;
            // Example: "1.3" against "1.2.9" stops at the second group because 3 > 2, and returns
            // 1.
            if (leftPart != rightPart) return leftPart < rightPart ? -1 : 1;
        }
        return 0;
    }

    /**
     * Returns null when the release tag is not newer than installed. Otherwise it returns a
     * Candidate, or throws IOException when the installed version is not numeric, the asset is
     * missing or the digest has not been published.
     */
    public Candidate select(String abi, String installed) throws IOException {
        if (!VERSION.matcher(installed).matches()) {
            throw new IOException("This build does not carry a release number, so it cannot be compared with GitHub. Open releases to update it manually.");
        }
        if (compareVersions(tag, installed) <= 0) return null;
        try {
            String name = assetName(abi, tag);
            JSONObject asset = asset(name);
            // armv7 builds also accept the alternative name "GDroid-<version>.armv7.apk" when the
            // hyphenated name is absent.
            if (asset == null && "armeabi-v7a".equals(abi)) {
                name = "GDroid-" + tag.replaceFirst("^[vV]", "") + ".armv7.apk";
                asset = asset(name);
            }
            if (asset == null) {
                throw new IOException("GDroid " + tag + " has no " + name + " yet, so there is no update for the " + abi + " variant. Your current games remain available.");
            }
            String digest = githubDigest(asset);
            if (digest.isEmpty()) {
                throw new IOException("GitHub has not published a checksum for " + name + " yet. Try again later.");
            }
            // Missing browser_download_url or size fields throw JSONException. The Candidate
            // constructor then re-checks the URL, hash and size.
            return new Candidate(tag, abi, name, asset.getString("browser_download_url"), digest,
                    integer(asset, "size"), optional(release, "body"));
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IOException("Invalid GitHub release metadata.", exception);
        }
    }

    /**
     * Scans every asset and returns null when none has this name. A second asset with the same
     * name is an error, not first-match-wins.
     */
    private JSONObject asset(String name) throws IOException, JSONException {
        JSONArray assets = release.getJSONArray("assets");
        JSONObject match = null;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (name.equals(asset.getString("name"))) {
                if (match != null) throw new IOException("Duplicate release asset: " + name);
                match = asset;
            }
        }
        return match;
    }

    public static String optional(JSONObject object, String name) {
        // A missing key and a JSON null both give "", so callers only have to test for emptiness.
        return object.isNull(name) ? "" : object.optString(name, "");
    }

    /**
     * Returns "" when GitHub gives no digest. Otherwise it requires the "sha256:" prefix and
     * normalises the remaining hex to lowercase; 7 is the length of that prefix.
     */
    public static String githubDigest(JSONObject asset) throws IOException {
        String digest = optional(asset, "digest");
        if (digest.isEmpty()) return "";
        if (!digest.startsWith("sha256:")) throw new IOException("Unsupported GitHub asset digest.");
        return hash(digest.substring(7));
    }

    /**
     * Accepts only values stored as Integer or Long, so a size written as 12.0 or "12" is
     * rejected. get throws JSONException when the key is absent.
     */
    private static long integer(JSONObject object, String name) throws IOException, JSONException {
        Object value = object.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("GitHub release metadata needs an integer " + name + ".");
        }
        return ((Number) value).longValue();
    }

    public static String hash(String value) throws IOException {
        String lower = value.toLowerCase(Locale.ROOT);
        if (!HASH.matcher(lower).matches()) throw new IOException("Invalid SHA-256 digest.");
        return lower;
    }

    /**
     * Returns the string unchanged when it passes. The address must use https on github.com with
     * the default port, carry no user info, query or fragment, and have a path under the
     * repository's release-download path without "/../". URI.create throws
     * IllegalArgumentException on bad syntax, which is turned into IOException below.
     */
    public static String downloadUrl(String value) throws IOException {
        try {
            URI uri = URI.create(value);
            if (!"https".equals(uri.getScheme()) || !"github.com".equals(uri.getHost())
                    || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null
                    || uri.getQuery() != null
                    || !uri.getRawPath().startsWith("/example-owner/GDroid/releases/download/")
                    || uri.getRawPath().contains("/../")) {
                throw new IOException("The APK must be hosted in example-owner/GDroid releases.");
            }
            return value;
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid release download address.", exception);
        }
    }

    /** One immutable, digest-addressed artifact selected from one exact GitHub release. */
    public static final class Candidate {
        final String tag;
        final String abi;
        final String name;
        final String url;
        final String sha256;
        /**
         * Size in bytes, kept between 1 and MAX_APK_BYTES; the settings screen divides by it for
         * the progress percentage.
         */
        final long size;
        final String notes;

        public Candidate(String tag, String abi, String name, String url, String sha256, long size,
                String notes) throws IOException {
            // Applies to both fresh selections and decoded ones. The ABI must be one of the two
            // variants that assetName knows.
            if (!VERSION.matcher(tag).matches() || !NAME.matcher(name).matches() || size <= 0
                    || size > MAX_APK_BYTES
                    || (!"arm64-v8a".equals(abi) && !"armeabi-v7a".equals(abi))) {
                throw new IOException("Invalid update artifact.");
            }
            this.tag = tag;
            this.abi = abi;
            this.name = name;
            // url and sha256 go through the same helpers as in select, so stored data is held to
            // the same rules.
            this.url = downloadUrl(url);
            this.sha256 = hash(sha256);
            this.size = size;
            // Release notes are cut to at most 6000 characters.
            this.notes = notes.substring(0, Math.min(notes.length(), 6000));
        }

        public boolean newerThan(String installed) {
            // Returns false instead of throwing when the installed version is not a version
            // number.
            return VERSION.matcher(installed).matches() && compareVersions(tag, installed) > 0;
        }

        /**
         * Uses the same keys that decode reads back.
         */
        public String encode() throws JSONException {
            return new JSONObject().put("tag", tag).put("abi", abi).put("name", name)
                    .put("url", url).put("sha256", sha256).put("size", size)
                    .put("notes", notes).toString();
        }

        public static Candidate decode(String value) throws JSONException, IOException {
            JSONObject object = new JSONObject(value);
            // notes may be absent and then become "". size must still be a JSON integer.
            return new Candidate(object.getString("tag"), object.getString("abi"),
                    object.getString("name"), object.getString("url"),
                    object.getString("sha256"), integer(object, "size"), object.optString("notes", ""));
        }
    }
}
