/*
 * Picks a thumbnail for an addon, and also builds and reads the Steam Workshop details data used
 * for fallback tiles. find tries a folder's four fixed image directories plus a bounded spawnicons
 * walk and then its archive files, or handles a single archive directly. In every case candidates
 * are filtered by rank, ordered by sort, size-capped and passed to the caller's Decoder, at most
 * ATTEMPTS times per source. workshopId and detailsRequest form a details query, previews and
 * allowedImage vet its response, and thumbnail shapes a preview URL. typeName, tileLabel, initial
 * and hue derive tile text and colour from the details JSON through the shared type resolver.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Finds and ranks a usable thumbnail inside an addon archive or folder. */
final class AddonIconSource {

    /** Size cap for one candidate image (4 MiB). */
    static final long IMAGE_LIMIT = 4L * 1024L * 1024L;
    /**
     * Caps how many directory entries the spawnicons walk in fromFolder examines, counting files
     * and subdirectories alike across all levels.
     */
    private static final int SPAWNICON_WALK_LIMIT = 2000;
    /** Maximum candidates decoded per folder or archive. */
    static final int ATTEMPTS = 6;

    /** Steam Web API endpoint for published file details. */
    static final String DETAILS_URL =
            "https://api.steampowered.com/ISteamRemoteStorage/GetPublishedFileDetails/v1/";
    static final int DETAILS_BATCH = 100;

    /**
     * Turns candidate bytes into an icon; returning null or throwing a RuntimeException makes the
     * search move on to the next candidate. The path is the lowercased folder key or the archive
     * entry path as stored.
     */
    public interface Decoder<T> {
        T decode(String archivePath, byte[] bytes);
    }

    private AddonIconSource() {
    }

    /** Lower is better; -1 means the path is not an icon candidate. */
    public static int rank(String path) {
        // Backslashes become slashes and case is folded, so 'MAPS\THUMB\GM_X.JPG' ranks 0. Only
        // maps/thumb/ accepts JPEG; 'maps/gm_x.jpg' fails every test and gets -1.
        String p = path.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
        boolean png = p.endsWith(".png");
        boolean jpeg = p.endsWith(".jpg") || p.endsWith(".jpeg");
        boolean vtf = p.endsWith(".vtf");
        if (inside(p, "maps/thumb/") && (png || jpeg)) return 0;
        if (inside(p, "maps/") && png) return 1;
        if (inside(p, "materials/entities/") && png) return 2;
        if (inside(p, "materials/vgui/entities/") && png) return 3;
        if (inside(p, "materials/vgui/entities/") && vtf) return 4;
        // Unlike the other tiers, spawnicons matches at any depth, so
        // 'materials/spawnicons/models/a.png' ranks 5.
        if (p.startsWith("materials/spawnicons/") && png) return 5;
        return -1;
    }

    private static boolean inside(String p, String dir) {
        // True only for a direct child file: 'maps/gm_x.png' is inside 'maps/', 'maps/thumb/a.png'
        // is not because another slash follows, and 'maps/' itself fails the length test.
        return p.startsWith(dir)
                && p.indexOf('/', dir.length()) < 0
                && p.length() > dir.length();
    }

    /** Find the best icon in a GMA file or an addon folder. */
    public static <T> T find(File addon, Decoder<T> decoder) {
        // A symbolic link is refused outright; a plain file is treated as one archive, anything
        // else as a folder whose loose images are preferred over its archives.
        if (Files.isSymbolicLink(addon.toPath())) return null;
        if (addon.isFile()) return fromArchive(addon, decoder);
        T icon = fromFolder(addon, decoder);
        if (icon != null) return icon;
        // listFiles returns null when the path is not a readable directory. Archives are tried in
        // sorted file-name order and the first decoded icon wins.
        File[] gmas = addon.listFiles((d, n) -> GmaArchive.isArchiveName(n));
        if (gmas == null) return null;
        java.util.Arrays.sort(gmas);
        for (File g : gmas) {
            T found = fromArchive(g, decoder);
            if (found != null) return found;
        }
        return null;
    }

    private static <T> T fromFolder(File root, Decoder<T> decoder) {
        Map<String, File> best = new HashMap<>();
        // Each of these is listed non-recursively after child resolves it case-insensitively; a
        // directory that does not resolve is skipped.
        String[] direct = {
                "maps/thumb", "maps",
                "materials/entities", "materials/vgui/entities"
        };
        for (String dir : direct) {
            File sub = child(root, dir);
            String[] files = sub == null ? null : sub.list();
            if (files == null) continue;
            for (String name : files) {
                String path = dir + "/" + name.toLowerCase(java.util.Locale.ROOT);
                // Keys use the lowercased name, so two files differing only in case collapse to
                // one entry and the first listed is kept.
                if (rank(path) >= 0) best.putIfAbsent(path, new File(sub, name));
            }
        }
        // Bounded breadth-first walk of the spawnicons tree.
        int walked = 0;
        int foundSpawn = 0;
        File spawn = child(root, "materials/spawnicons");
        if (spawn != null) {
            ArrayDeque<Object[]> queue = new ArrayDeque<>();
            queue.add(new Object[]{"materials/spawnicons", spawn});
            // The walk ends once SPAWNICON_WALK_LIMIT names are seen or ATTEMPTS spawnicon
            // candidates are collected, bounding work on a large tree; names are sorted per
            // directory so the order is repeatable.
            while (!queue.isEmpty() && walked < SPAWNICON_WALK_LIMIT && foundSpawn < ATTEMPTS) {
                Object[] node = queue.poll();
                File dir = (File) node[1];
                String[] names = dir.list();
                if (names == null) continue;
                java.util.Arrays.sort(names);
                for (String name : names) {
                    // Counts every name before any test, so links and non-candidates use up the
                    // limit too.
                    if (++walked > SPAWNICON_WALK_LIMIT) break;
                    String path = node[0] + "/" + name.toLowerCase(java.util.Locale.ROOT);
                    File child = new File(dir, name);
                    if (Files.isSymbolicLink(child.toPath())) continue;
                    if (rank(path) >= 0) {
                        best.putIfAbsent(path, child);
                        foundSpawn++;
                    } else if (name.indexOf('.') < 0 && child.isDirectory()) {
                        queue.add(new Object[]{path, child});
                    }
                }
            }
        }
        List<String> order = new ArrayList<>(best.keySet());
        sort(order);
        int tried = 0;
        for (String path : order) {
            File file = best.get(path);
            // Links, non-files and files over IMAGE_LIMIT are skipped without counting as an
            // attempt.
            if (Files.isSymbolicLink(file.toPath())
                    || !file.isFile() || file.length() > IMAGE_LIMIT) continue;
            // With ATTEMPTS at 6, the seventh eligible file ends the search with null.
            if (tried++ >= ATTEMPTS) return null;
            try {
                // A read error or decoder exception falls through to the next path, just as a null
                // result does.
                T decoded = decoder.decode(path, Files.readAllBytes(file.toPath()));
                if (decoded != null) return decoded;
            } catch (IOException | RuntimeException ignored) {
                // Try the next preferred thumbnail.
            }
        }
        return null;
    }

    /** Case-insensitively resolve a slash path, following real dirs only. */
    private static File child(File root, String rel) {
        File f = root;
        for (String part : rel.split("/")) {
            // The exact-case name is tried first; only when it is not a real directory is the
            // listing scanned for a case-insensitive match. For example 'materials/vgui/entities'
            // can resolve to 'Materials/VGUI/Entities'. Any unresolved segment yields null.
            File exact = new File(f, part);
            if (exact.isDirectory() && !Files.isSymbolicLink(exact.toPath())) {
                f = exact;
                continue;
            }
            File[] ls = f.listFiles();
            f = null;
            if (ls != null) {
                for (File q : ls) {
                    if (q.getName().equalsIgnoreCase(part)
                            && q.isDirectory()
                            && !Files.isSymbolicLink(q.toPath())) {
                        f = q;
                        break;
                    }
                }
            }
            if (f == null) return null;
        }
        return f;
    }

    private static <T> T fromArchive(File archive, Decoder<T> decoder) {
        try {
            // Archives under five bytes, or whose GmaArchive.format is not RAW, yield null before
            // the entry table is read.
            if (archive.length() < 5L
                    || GmaArchive.format(archive) != GmaArchive.Format.RAW) {
                return null;
            }
            GmaArchive.Info info = GmaArchive.readInfo(archive);
            Map<String, GmaArchive.Entry> candidates = new HashMap<>();
            List<String> paths = new ArrayList<>();
            for (GmaArchive.Entry e : info.entries) {
                // Entries must rank as candidates and have a size above zero and at most
                // IMAGE_LIMIT, which also keeps the int cast below in range.
                if (rank(e.archivePath) < 0 || e.size <= 0
                        || e.size > IMAGE_LIMIT) continue;
                // A repeated archive path keeps its first entry and is listed once.
                if (candidates.putIfAbsent(e.archivePath, e) == null) {
                    paths.add(e.archivePath);
                }
            }
            sort(paths);
            // Only the first ATTEMPTS ranked paths are read, or fewer when the archive holds fewer
            // candidates.
            int tried = Math.min(ATTEMPTS, paths.size());
            try (RandomAccessFile raf =
                    new RandomAccessFile(archive, "r")) {
                for (int i = 0; i < tried; i++) {
                    GmaArchive.Entry e = candidates.get(paths.get(i));
                    byte[] data = new byte[(int) e.size];
                    // Entry offsets are relative to the data area starting at info.dataStart.
                    raf.seek(info.dataStart + e.offset);
                    raf.readFully(data);
                    T decoded;
                    try {
                        // A decoder exception skips to the next candidate, whereas an I/O error
                        // from seek or readFully ends the whole archive through the outer catch.
                        decoded = decoder.decode(e.archivePath, data);
                    } catch (RuntimeException ignored) {
                        continue;
                    }
                    if (decoded != null) return decoded;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable archive yields no icon.
        }
        return null;
    }

    private static void sort(List<String> paths) {
        paths.sort((a, b) -> {
            // Orders by rank, then case-insensitively by path: 'maps/b.png' (rank 1) precedes
            // 'materials/entities/a.png' (rank 2).
            int byRank = Integer.compare(rank(a), rank(b));
            return byRank == 0 ? a.compareToIgnoreCase(b) : byRank;
        });
    }

    /** Steam's decimal publishedfileid from a Workshop or local Addon row, or empty. */
    public static String workshopId(GmodAddons.Addon a) {
        // Built-in rows always get an empty id.
        if (a.builtin) return "";
        // Local archives use the stem GmaArchive.archiveStem returns; the other kinds use the id
        // as stored.
        String id = a.kind == GmodAddons.Kind.WORKSHOP ? a.id
                : a.kind == GmodAddons.Kind.LOCAL_GMA
                        ? GmaArchive.archiveStem(a.id) : a.id;
        if (plausibleId(id)) return id;
        if (a.kind != GmodAddons.Kind.LOCAL_GMA) return "";
        // Otherwise try the part after the last underscore.
        int cut = id.lastIndexOf('_');
        // Example: a stem 'ds_123456789' fails as a whole but yields '123456789'. Without an
        // underscore cut is -1, the suffix is the whole id already rejected, and the result is
        // empty.
        String suffix = id.substring(cut + 1);
        return plausibleId(suffix) ? suffix : "";
    }

    public static boolean plausibleId(String id) {
        // Accepts 6 to 20 ASCII digits that are not all zeros: '12345' is too short and '000000'
        // is rejected.
        return id != null && id.matches("[0-9]{6,20}") && !id.matches("0+");
    }

    /**
     * Form body for the details request, with the repeated publishedfileids
     * keys spelled with encoded brackets. The ids are validated so they
     * cannot inject another field.
     */
    public static String detailsRequest(List<String> ids) {
        // Ids '123456' and '7890123' give
        // 'itemcount=2&publishedfileids%5B0%5D=123456&publishedfileids%5B1%5D=7890123'; an empty
        // list gives 'itemcount=0'. The first invalid id throws and no body is returned.
        StringBuilder b = new StringBuilder("itemcount=").append(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            if (!plausibleId(ids.get(i))) {
                throw new IllegalArgumentException(
                        "Not a Workshop id: " + ids.get(i));
            }
            b.append("&publishedfileids%5B")
                    .append(i)
                    .append("%5D=")
                    .append(ids.get(i));
        }
        return b.toString();
    }

    /** Published id -> vetted preview URL for one Steam batch response. */
    public static Map<String, String> previews(String response)
            throws org.json.JSONException {
        Map<String, String> out = new HashMap<>();
        org.json.JSONObject root = new org.json.JSONObject(response);
        // A response without a 'response' object makes getJSONObject throw JSONException; a
        // missing details array gives an empty map.
        org.json.JSONArray rows =
                root.getJSONObject("response").optJSONArray("publishedfiledetails");
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            org.json.JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String id = row.optString("publishedfileid", "");
            // Rows without a plausible id are dropped entirely.
            if (!plausibleId(id)) continue;
            boolean available = row.optInt("result", 0) == 1;
            String url = available
                    ? row.optString("preview_url", "") : "";
            // Rows whose result is not 1, or whose URL fails allowedImage, still map their id, to
            // an empty string; a later row with the same id replaces an earlier one.
            out.put(id, allowedImage(url) ? url : "");
        }
        return out;
    }

    /** HTTPS on a known Steam image host, without user info or explicit port. */
    public static boolean allowedImage(String url) {
        // The scheme test is on the raw text and is case-sensitive.
        if (url == null || !url.startsWith("https://")) return false;
        try {
            java.net.URI uri = new java.net.URI(url);
            String host = uri.getHost() == null
                    ? "" : uri.getHost().toLowerCase(java.util.Locale.ROOT);
            // getPort is -1 only when no port is written, so even ':443' is rejected. The accepted
            // suffixes begin with a dot, so a bare 'steamstatic.com' host or a missing host fails.
            if (uri.getUserInfo() != null || uri.getPort() != -1) return false;
            // Only these delivery host suffixes are accepted.
            return host.endsWith(".steamusercontent.com")
                    || host.endsWith(".steamstatic.com")
                    || host.endsWith(".steamcontent.com")
                    || host.endsWith(".akamaihd.net");
        } catch (java.net.URISyntaxException invalid) {
            return false;
        }
    }

    /** Steam-side scale and letterbox fit to a square tile. */
    public static String thumbnail(String previewUrl, int sidePx) {
        // Joins with '?' when the URL has no query and '&' otherwise; side 128 adds
        // 'imw=128&imh=128' followed by the fixed fit and letterbox parameters.
        return previewUrl
                + (previewUrl.indexOf('?') < 0 ? "?" : "&")
                + "imw=" + sidePx + "&imh=" + sidePx
                + "&ima=fit&impolicy=Letterbox&letterbox=false";
    }

    /**
     * Human Workshop category from Steam's single top-level type, falling back
     * to the tags.
     */
    public static String typeName(org.json.JSONObject details) {
        // Empty when neither the type field nor any tag is one of the eleven known categories.
        switch (type(details)) {
            case "map": return "Map";
            case "vehicle": return "Vehicle";
            case "weapon": return "Weapon";
            case "npc": return "NPC";
            case "model": return "Model";
            case "gamemode": return "Gamemode";
            case "effects": return "Effects";
            case "tool": return "Tool";
            case "dupe": return "Dupe";
            case "save": return "Save";
            case "servercontent": return "Server content";
            default: return "";
        }
    }

    /** Short category label for an icon-less tile, else the title's initial. */
    public static String tileLabel(org.json.JSONObject details, String title) {
        switch (type(details)) {
            case "map": return "MAP";
            case "vehicle": return "CAR";
            case "weapon": return "WPN";
            case "npc": return "NPC";
            case "model": return "MDL";
            case "gamemode": return "GM";
            case "effects": return "FX";
            case "tool": return "TOOL";
            case "dupe": return "DUPE";
            case "save": return "SAVE";
            case "servercontent": return "SRV";
            // Falls back to the title's first letter or digit when the type resolves to empty.
            default: return initial(title);
        }
    }

    /** First Unicode letter/digit as a stable fallback monogram. */
    public static String initial(String title) {
        if (title != null) {
            // Steps by code point so a surrogate pair stays whole; '  élan' gives 'É', while null
            // or a title with no letter or digit gives '+'.
            for (int i = 0; i < title.length();) {
                int cp = title.codePointAt(i);
                if (Character.isLetterOrDigit(cp)) {
                    return new String(Character.toChars(
                            Character.toUpperCase(cp)));
                }
                i += Character.charCount(cp);
            }
        }
        return "+";
    }

    /** Stable display-only hue for a category or title without its own art. */
    public static int hue(String label, String title) {
        // label must not be null, since switching on a null String throws NullPointerException.
        // Category labels get fixed hues; the five grouped labels below return -1.
        switch (label) {
            case "MAP": return 135;
            case "CAR": return 205;
            case "WPN": return 18;
            case "NPC": return 285;
            case "MDL": return 228;
            case "GM": return 330;
            case "FX": return 175;
            case "TOOL": return 48;
            case "DUPE":
            case "SAVE": return 95;
            case "COL":
            case "DIR":
            case "MIX":
            case "SRV":
            case "VPK": return -1; // No hue of its own.
            default:
                // Other labels hash the lowercased title, or the label when title is null;
                // floorMod keeps negative hash codes within 0 to 359, so equal text always gets
                // the same hue.
                String basis = title == null
                        ? label : title.toLowerCase(java.util.Locale.ROOT);
                return Math.floorMod(basis.hashCode(), 360);
        }
    }

    private static String type(org.json.JSONObject details) {
        if (details == null) return "";
        // A type field outside typeKnown is discarded so the tags can supply one.
        String type = details.optString("type", "").trim()
                .toLowerCase(java.util.Locale.ROOT);
        if (!typeKnown(type)) type = "";
        org.json.JSONArray tags = details.optJSONArray("tags");
        if (type.isEmpty() && tags != null) {
            for (int i = 0; i < tags.length() && type.isEmpty(); i++) {
                // Tags are tried in order and the first known one wins; spaces are removed, so
                // 'Server Content' becomes 'servercontent'.
                String tag = tags.optString(i, "").trim()
                        .toLowerCase(java.util.Locale.ROOT)
                        .replace(" ", "");
                if (typeKnown(tag)) type = tag;
            }
        }
        return type;
    }

    private static boolean typeKnown(String t) {
        // Must list exactly the cases typeName and tileLabel map, or a resolved type would fall to
        // their defaults.
        switch (t) {
            case "map":
            case "vehicle":
            case "weapon":
            case "npc":
            case "model":
            case "gamemode":
            case "effects":
            case "tool":
            case "dupe":
            case "save":
            case "servercontent": return true;
            default: return false;
        }
    }
}
