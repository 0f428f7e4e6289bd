/*
 * Collects playable map names from Workshop content into one list with the source title for each.
 * For the "garrysmod" profile, enabled addons add the .bsp files in their maps folders and the
 * maps listed inside their content_*.gma archives. After that, workshop_<digits> folders under two
 * custom roots are scanned. A map name found more than once keeps its first source, and one shared
 * counter limits the directory walks of the whole scan to 100000 entries.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Lists custom maps installed from the Workshop. */
final class WorkshopMaps {
    /**
     * map is the path under maps/ without the .bsp suffix; title names the addon or Workshop
     * folder it came from.
     */
    public static final class Entry {
        final String title; final String map;
        public Entry(String title, String map) { this.title = title; this.map = map; }
    }
    public WorkshopMaps() {}

    public static List<Entry> scan(File androidRoot, File workshopGameRoot, GameContentProfile profile) throws IOException {
        Map<String, Entry> maps = new LinkedHashMap<String, Entry>();
        // A one-element array lets the anonymous visitor in collect increment a count shared
        // across all calls.
        int[] visited = {0};
        if ("garrysmod".equals(profile.id)) for (GmodAddons.Addon addon : GmodAddons.list(androidRoot)) {
            if (!addon.enabled) continue;
            // Loose maps are collected before archive entries, so a name found in both keeps the
            // loose copy's entry.
            collect(new File(addon.folder, "maps").toPath(), addon.title(), maps, visited);
            File[] files = addon.folder.listFiles(); if (files == null) continue;
            for (File file : files) {
                if (file.getName().startsWith("content_") && file.getName().endsWith(".gma")
                        && Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) for (GmaArchive.Entry entry : GmaArchive.readIndex(file).entries) {
                    // Paths are normalised to '/' and lower case. For example, "maps/gm_flat.bsp"
                    // becomes "gm_flat" through substring(5, length - 4).
                    String path = entry.archivePath.replace('\\', '/').toLowerCase(Locale.ROOT);
                    if (path.startsWith("maps/") && path.endsWith(".bsp") && GmaArchive.whitelisted(path)) {
                        String map = path.substring(5, path.length() - 4);
                        if (GameMod.validMap(map)) maps.putIfAbsent(map, new Entry(addon.title(), map));
                    }
                }
            }
        }
        for (File root : Arrays.asList(new File(workshopGameRoot, "custom"), new File(androidRoot, profile.gameDir + "/custom"))) {
            if (!root.exists()) continue; File[] folders = root.listFiles();
            // An unreadable custom root fails the whole scan, whereas an unreadable addon folder
            // above is just skipped.
            if (folders == null) throw new IOException("Cannot read Workshop folder: " + root);
            // Sorting by name fixes which folder wins when two provide the same map.
            Arrays.sort(folders, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            for (File item : folders) {
                if (!item.getName().matches("workshop_[0-9]+") || Files.isSymbolicLink(item.toPath()) || !item.isDirectory()) continue;
                // Folders with the disabled marker or with their own gameinfo.txt contribute no
                // maps.
                if (new File(item, ".sourceandroid-disabled").exists() || new File(item, "gameinfo.txt").exists()) continue;
                collect(new File(item, "maps").toPath(), title(item), maps, visited);
            }
        }
        List<Entry> entries = new ArrayList<Entry>(maps.values());
        entries.sort(Comparator.comparing((Entry e) -> e.title, String.CASE_INSENSITIVE_ORDER).thenComparing(e -> e.map));
        return entries;
    }

    /**
     * Links are not followed and the depth is limited to 32. A map in a subfolder keeps its
     * relative path, such as "sub/x", and GameMod.validMap decides whether it is kept.
     */
    private static void collect(Path maps, String title, Map<String, Entry> output, int[] visited) throws IOException {
        if (!Files.isDirectory(maps, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(maps, Collections.emptySet(), 32, new SimpleFileVisitor<Path>() {
            // Directories and files both count, and passing the limit aborts the entire scan.
            private void visit() throws IOException { if (++visited[0] > 100000) throw new IOException("Too many files to list Workshop maps."); }
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException { visit(); return FileVisitResult.CONTINUE; }
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                visit(); String map = maps.relativize(file).toString().replace(File.separatorChar, '/');
                if (attributes.isRegularFile() && map.endsWith(".bsp")) {
                    String name = map.substring(0, map.length() - 4);
                    if (GameMod.validMap(name)) output.putIfAbsent(name, new Entry(title, name));
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static String title(File item) {
        File marker = new File(item, ".sourceandroid-workshop.json");
        // The marker is read only if it is a regular, non-link file of at most 64 KiB. A parse
        // failure or a blank title falls back to the folder name.
        if (marker.isFile() && !Files.isSymbolicLink(marker.toPath()) && marker.length() <= 65536) try {
            String title = new JSONObject(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8)).optString("title").trim();
            if (!title.isEmpty()) return title;
        } catch (Exception ignored) {}
        return item.getName();
    }
}
