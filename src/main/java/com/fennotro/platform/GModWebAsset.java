package com.fennotro.platform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The security and content-type rules for asset fetches.
 */
final class GModWebAsset {
    private static final Set<String> FOLDERS = new HashSet<>(Arrays.asList(
            "html", "materials", "resource", "sound", "maps", "gamemodes", "data",
            "data_static", "lua", "fonts", "backgrounds"));
    /** Never fetched: databases, configs, binaries, keys, save and demo files. */
    private static final Set<String> DENIED_EXT = new HashSet<>(Arrays.asList(
            "db", "sqlite", "sqlite3", "journal", "wal", "cfg", "vdf", "ini", "log",
            "key", "pem", "dll", "so", "dylib", "exe", "bat", "sh", "sav", "dem"));
    /** The only types allowed under the data/ and data_static/ roots. */
    private static final Set<String> DATA_EXT = new HashSet<>(Arrays.asList(
            "txt", "dat", "json", "xml", "csv",
            "jpg", "jpeg", "png", "vtf", "vmt", "mp3", "wav", "ogg"));

    private GModWebAsset() { }

    /**
     * Normalizes one request to a safe Garry's Mod content path. Rejects absolute
     * paths, backslashes, colons, NUL and parent references. Only the listed asset
     * folders are fetchable; only the listed types are reachable under data roots.
     *
     * @param requestPath path after {@code asset://}
     * @return normalized content path, or null when denied
     */
    public static String gamePath(String requestPath) {
        if (requestPath == null) return null;
        String path = requestPath.startsWith("garrysmod/")
                ? requestPath.substring("garrysmod/".length())
                : requestPath;
        if (path.isEmpty() || path.charAt(0) == '/' || path.indexOf('\\') >= 0
                || path.indexOf(':') >= 0 || path.indexOf('\u0000') >= 0
                || path.contains("..")) return null;
        int cut = path.indexOf('/');
        if (cut <= 0) return null;
        String root = path.substring(0, cut);
        String lowerRoot = root.toLowerCase(Locale.ROOT);
        if (!FOLDERS.contains(lowerRoot)) return null;
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        String extension = dot > slash
                ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if (DENIED_EXT.contains(extension)) return null;
        if ((lowerRoot.equals("data") || lowerRoot.equals("data_static"))
                && !DATA_EXT.contains(extension)) return null;
        return path;
    }

    /**
     * Translates a {@code mapimage/<name>} request into the candidate image
     * paths, in probe order. The map name is validated as a plain map name
     * before use.
     *
     * @param requestPath path after {@code asset://}
     * @return candidate content paths in probe order; null for any non-mapimage
     *     request; an empty array for a name that is not a safe map name
     */
    public static String[] mapImagePaths(String requestPath) {
        if (requestPath == null || !requestPath.startsWith("mapimage/")) return null;
        String mapName = requestPath.substring("mapimage/".length());
        if (mapName.isEmpty() || mapName.length() > 256
                || !mapName.matches("[a-zA-Z0-9_-]+")) return new String[0];
        List<String> candidates = new ArrayList<>();
        for (String root : new String[] {
                "maps/thumb/", "materials/maps/thumb/", "materials/maps/"}) {
            for (String extension : new String[] {".png", ".jpg", ".jpeg", ".vtf"})
                candidates.add(root + mapName + extension);
        }
        candidates.add("materials/gui/noicon.png");
        return candidates.toArray(new String[0]);
    }

    /**
     * Whether a URL equals {@code base} or lies beneath it.
     *
     * @param documentOrigin the URL to check
     * @param base the allowed origin, with or without a trailing slash
     */
    public static boolean isAssetOrigin(String documentOrigin, String base) {
        if (documentOrigin == null) return false;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return documentOrigin.equals(base) || documentOrigin.startsWith(base + "/");
    }

    /** Rejects requests whose Origin or Referer header is outside the allowed origin. */
    public static boolean initiatorAllowed(Map<String, String> requestHeaders,
                                           String initiatorOrigin) {
        if (requestHeaders == null) return true;
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            String name = header.getKey();
            if (name != null && (name.equalsIgnoreCase("Origin")
                    || name.equalsIgnoreCase("Referer"))
                    && !isAssetOrigin(header.getValue(), initiatorOrigin)) return false;
        }
        return true;
    }

    /** Content-type header with the BMP and XML-over-HTML sniffs applied. */
    public static String contentType(String declaredType, byte[] body) {
        if (body != null && body.length >= 2 && body[0] == 'B' && body[1] == 'M')
            return "image/bmp";
        if (body != null && ("application/xml".equals(declaredType)
                || "text/xml".equals(declaredType)
                || "text/plain".equals(declaredType)
                || "application/octet-stream".equals(declaredType))) {
            int length = Math.min(body.length, 512);
            String prefix = new String(body, 0, length, StandardCharsets.UTF_8);
            if (prefix.startsWith("\uFEFF")) prefix = prefix.substring(1);
            prefix = prefix.trim().toLowerCase(Locale.ROOT);
            if (startsWithTag(prefix, "<!doctype html") || startsWithTag(prefix, "<html"))
                return "text/html";
        }
        return declaredType;
    }

    private static boolean startsWithTag(String content, String tag) {
        return content.startsWith(tag) && content.length() > tag.length()
                && (content.charAt(tag.length()) == '>'
                || Character.isWhitespace(content.charAt(tag.length())));
    }

    /**
     * Rewrites the {@code asset://} URL scheme in HTML, JavaScript and CSS bodies.
     *
     * @param declaredType response content type
     * @param body response body
     * @param target HTTP origin replacing {@code asset://}
     */
    public static byte[] rewriteURLs(String declaredType, byte[] body, String target) {
        if (body == null || !("text/html".equals(declaredType)
                || "application/xhtml+xml".equals(declaredType)
                || "application/javascript".equals(declaredType)
                || "text/javascript".equals(declaredType)
                || "text/css".equals(declaredType))) return body;
        String text = new String(body, StandardCharsets.UTF_8);
        if (!text.contains("asset://")) return body;
        return text.replace("asset://", target).getBytes(StandardCharsets.UTF_8);
    }
}
