/*
 * Manages Garry's Mod content under one install root. Workshop items live in garrysmod/addons or
 * garrysmod/addons_disabled with a workshop.json sidecar whose id must equal the folder name, and
 * join-only downloads go into a separate cache folder. install and installForJoin write metadata
 * and integrity data into a downloaded tree, then publish it through an .incoming- sibling and a
 * .backup- name that the next install restores or discards. list, listLocal and listJoinCache scan
 * the roots into Addon snapshot rows, and groups and ungrouped build collection views from those
 * rows. setEnabled, remove and removeGroup recheck a row's path on disk before acting, and also
 * strip the game's saved on/off lines for it; the two static Rename hooks are shared mutable state
 * that replace the moves used for publishing and for enable/disable.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Workshop content with GMod's own enable/disable model: active addons live in
 * garrysmod/addons and disabled addons in garrysmod/addons_disabled. Each launcher-installed
 * Workshop folder carries a workshop.json sidecar that proves which item it holds.
 *
 * All paths remain inside the selected install. Install publishes through a backup name that is
 * restored on the next install if a crash interrupted the rename steps.
 */
final class GmodAddons {
    /**
     * Key under which workshop.json stores collection membership as a list of {id,title} objects.
     */
    static final String COLLECTIONS = "collections";
    /**
     * Game folder under the install root; every path managed here is resolved below it.
     */
    static final String GAME_DIR = "garrysmod";
    static final String ENABLED_DIR = "addons";
    static final String DISABLED_DIR = "addons_disabled";
    /**
     * Relative path, so joinCacheRoot nests two levels below the game folder, outside both addon
     * roots.
     */
    static final String JOIN_CACHE_DIR = "cache/workshop_join";
    /**
     * Sidecar name; a folder counts as a launcher Workshop item only when this file's id equals
     * the folder name.
     */
    static final String META = "workshop.json";
    /** Largest metadata file that is read. */
    private static final long META_LIMIT = 1024 * 1024;
    /**
     * Saved on/off choice file, relative to the game folder or to a legacy root; clearMountChoices
     * edits it line by line.
     */
    static final String MOUNT_PREFS = "data/calvinor_addon_mount.txt";
    /**
     * 8 MiB cap: a larger preference file is left untouched rather than read into memory.
     */
    private static final long MOUNT_PREFS_LIMIT = 8388608L;
    /** Local folders that ship with the launcher; they cannot be disabled or removed here. */
    static final Set<String> BUILTIN =
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList("calvinor", "vrmod")));
    /** Move used while publishing a freshly installed tree. */
    static Rename installMove = (from, to) -> SteamFiles.move(from.toFile(), to.toFile());
    /** File move used for enable/disable. */
    static Rename rename = Files::move;
    /**
     * Static helpers only; no instances.
     */
    private GmodAddons() {
    }
    /**
     * Pure path arithmetic: nothing is created or checked here, so callers create the folder
     * before writing into it.
     */
    public static File enabledRoot(File root) {
        return new File(new File(root, GAME_DIR), ENABLED_DIR);
    }
    public static File disabledRoot(File root) {
        return new File(new File(root, GAME_DIR), DISABLED_DIR);
    }
    /**
     * Resolves to garrysmod/cache/workshop_join, which is outside both addon roots.
     */
    public static File joinCacheRoot(File root) {
        return new File(new File(root, GAME_DIR), JOIN_CACHE_DIR);
    }
    /** Builds workshop.json; a non-positive time falls back to the archive's timestamp. */
    public static JSONObject metadata(String itemId, String title, long time, Collection<String> labels,
                                      GmaArchive.Info content, long size)
        throws JSONException {
        // A blank caller title falls back to the archive's title; both are trimmed.
        String addonTitle = title == null ? "" : title.trim();
        if (addonTitle.isEmpty() && content != null) addonTitle = content.title.trim();
        // An archive author or description equal to a known placeholder, compared ignoring case,
        // is stored as an empty string.
        String author = content == null ? "" : placeholder(content.author.trim(),
                                                           "author", "author name", "no author provided");
        String description = content == null ? ""
                                              : placeholder(content.description.trim(), "description", "no description provided");
        // Example: time 0 with an archive timestamp of 1700000000 stores 1700000000; time 0
        // without an archive stores 0.
        long addonTime = time > 0 ? time : content == null ? 0 : content.timestamp;
        long checksum = content == null ? 0 : content.crc();
        // Keyed by lower-cased label, so labels that differ only in case collapse and the first
        // spelling seen wins, in insertion order. Example: labels "Map" and " map " plus archive
        // tag "MAP" yield one tag, Map.
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        if (labels != null)
            for (String label : labels) {
                if (label != null && !label.trim().isEmpty())
                    tags.putIfAbsent(label.trim().toLowerCase(Locale.ROOT), label.trim());
            }
        // Caller labels are added before archive tags and the archive type, so the caller's
        // spelling takes priority.
        if (content != null) {
            for (String label : content.tags) tags.putIfAbsent(label.toLowerCase(Locale.ROOT), label);
            // The archive's type also counts as a tag.
            if (!content.type.isEmpty())
                tags.putIfAbsent(content.type.toLowerCase(Locale.ROOT), content.type);
        }
        // install and installForJoin later overwrite size with the measured tree size and id with
        // the unsigned id text.
        JSONObject object = new JSONObject();
        object.put("id", itemId);
        object.put("title", addonTitle);
        object.put("author", author);
        object.put("description", description);
        object.put("tags", new JSONArray(tags.values()));
        object.put("time", addonTime);
        object.put("gma_crc", checksum);
        object.put("type", content == null ? "" : content.type);
        object.put("size", size);
        return object;
    }
    /**
     * Returns an empty string when the value equals any candidate ignoring case, otherwise the
     * value unchanged; callers trim first so surrounding spaces do not stop a match.
     */
    private static String placeholder(String value, String... placeholders) {
        for (String candidate : placeholders)
            if (value.equalsIgnoreCase(candidate)) return "";
        return value;
    }
    /**
     * Writes straight over workshop.json and syncs it to disk, with no temporary file as
     * replaceMeta uses; it is called only on trees that are not yet published.
     */
    public static void writeMeta(File folder, JSONObject metadata) throws IOException {
        File target = new File(folder, META);
        // toString(1) pretty-prints with a one-space indent.
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(metadata.toString(1).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (JSONException e) {
            throw new IOException("Could not encode workshop.json", e);
        }
    }
    /**
     * Returns null instead of throwing for a missing, symlinked, over 1 MiB, unreadable or
     * malformed sidecar, so callers treat each of these as not owned by the launcher.
     */
    public static JSONObject readMeta(File folder) {
        File meta = new File(folder, META);
        try {
            if (!meta.isFile() || Files.isSymbolicLink(meta.toPath()) ||
            meta.length() > META_LIMIT)
                return null;
            return new JSONObject(
                new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }
    /**
     * Recursive byte total. Links count as zero and are not followed, and a missing entry or an
     * unreadable directory (listFiles null) also counts as zero.
     */
    public static long treeSize(File file) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) return 0;
        if (file.isFile()) return file.length();
        File[] children = file.listFiles();
        if (children == null) return 0;
        long total = 0;
        for (File child : children) total += treeSize(child);
        return total;
    }
    /**
     * Convenience overload with no progress reporting.
     */
    public static void install(File root, SteamDownloads.WorkshopItem item) throws Exception {
        install(root, item, null);
    }
    /**
     * Writes the integrity manifest and workshop.json into the downloaded tree, then publishes it
     * as the enabled or disabled addon, keeping the item's current on/off state and collections.
     */
    public static void install(File root, SteamDownloads.WorkshopItem item,
                               WorkshopIntegrity.Progress progress) throws Exception {
          // Item ids are unsigned 64-bit, so a negative long such as -1 becomes
          // 18446744073709551615, which still fits the 1 to 20 digit folder-name rule.
          String itemId = Long.toUnsignedString(item.id);
          File enabledRoot = enabledRoot(root);
          File disabledRoot = disabledRoot(root);
          // Both roots are created up front because the backup names live under the disabled root
          // even when the item is enabled.
          SteamFiles.mkdir(enabledRoot);
          SteamFiles.mkdir(disabledRoot);
          File enabledTarget = SteamFiles.inside(enabledRoot, itemId);
          File disabledTarget = SteamFiles.inside(disabledRoot, itemId);
          // Backups use a dot-prefixed name, which isWorkshopFolder and listLocal both skip, so
          // they never appear as rows.
          File enabledBackup = SteamFiles.inside(disabledRoot, ".backup-" + itemId + "-enabled");
          File disabledBackup = SteamFiles.inside(disabledRoot, ".backup-" + itemId + "-disabled");
          // A backup left by an interrupted install can be the only surviving copy.
          reconcile(enabledBackup, enabledTarget, disabledTarget, itemId);
          // The second call sees the result of the first: if the enabled backup was just restored,
          // the disabled backup is deleted instead of creating a second copy.
          reconcile(disabledBackup, disabledTarget, enabledTarget, itemId);
          boolean existingEnabled = exists(enabledTarget);
          boolean existingDisabled = exists(disabledTarget);
          // Installing now would replace one copy and leave the other live.
          if (existingEnabled && existingDisabled)
              throw new IOException("Addon " + itemId +
                                    " exists both enabled and disabled; remove one first");
          // A same-named folder is replaced only when its workshop.json names this item; otherwise
          // requireOwned throws before anything is written.
          if (existingEnabled) requireOwned(enabledTarget, itemId);
          if (existingDisabled) requireOwned(disabledTarget, itemId);
          // A launcher-owned folder under garrysmod/custom that was marked disabled keeps the
          // item disabled, unless an enabled copy already exists.
          File adopted = legacyFolder(root, itemId);
          boolean legacyDisabled =
              adopted != null && (adopted.getName().startsWith(".sourceandroid-disabled-") ||
                                  new File(adopted, ".sourceandroid-disabled").exists()) &&
              !existingEnabled;
          // Example: an item that exists only in addons_disabled stays disabled; an item with no
          // copy and no disabled legacy marker is published enabled.
          boolean disabledState = existingDisabled || legacyDisabled;
          // Without caller metadata a minimal record is built from the title alone; the caller's
          // JSONObject is otherwise modified in place by the puts below.
          JSONObject meta = item.metadata == null
                                ? metadata(itemId, item.title, 0, null, null, 0) : item.metadata;
          meta.put("size", treeSize(item.folder));
          meta.put("id", itemId);
          // The integrity data and workshop.json are both written into the tree before publishing,
          // so the published folder carries both.
          WorkshopIntegrity.write(item.folder, item.checksums, progress);
          File target = disabledState ? disabledTarget : enabledTarget;
          // Collections already recorded on this item's own target are kept.
          JSONObject currentMeta = exists(target) ? readMeta(target) : null;
          // The new metadata's collections come first, so their titles win for an id present in
          // both lists.
          JSONArray collections = mergeCollections(
              meta.optJSONArray("collections"),
              currentMeta == null ? null : currentMeta.optJSONArray("collections"));
          // An empty list removes the key rather than storing [].
          if (collections.length() > 0) meta.put("collections", collections);
          else meta.remove("collections");
          writeMeta(item.folder, meta);
          // The backup name matches the target's root, so a crash during the swap is restored by
          // reconcile to the same on/off state.
          File publicationBackup = disabledState ? disabledBackup : enabledBackup;
          publish(item.folder, target, publicationBackup, progress);
          // The legacy folder is deleted only after publishing succeeded; any earlier failure
          // leaves it for the next attempt.
          if (adopted != null && exists(adopted)) SteamFiles.deleteTree(adopted);
          // A join-cache copy of the item is dropped now that it is really installed; failing to
          // delete it does not fail the install.
          try {
              SteamFiles.deleteTree(
                  SteamFiles.inside(joinCacheRoot(root), itemId));
          } catch (IOException ignored) {
          }
      }
    /**
     * True when the item has an enabled or disabled copy, a crash backup of either kind, or a
     * launcher-owned folder under garrysmod/custom.
     */
    private static boolean userInstalled(File root, String itemId) throws IOException {
        // Any of these means the user already has the item, so a join download goes through the
        // full install and keeps that state.
        File disabledRoot = disabledRoot(root);
        return isWorkshopFolder(new File(enabledRoot(root), itemId)) ||
            isWorkshopFolder(new File(disabledRoot, itemId)) ||
            exists(SteamFiles.inside(disabledRoot, ".backup-" + itemId + "-enabled")) ||
            exists(SteamFiles.inside(disabledRoot, ".backup-" + itemId + "-disabled")) ||
            legacyFolder(root, itemId) != null;
    }
    /**
     * A disposable join cache for Workshop content a joiner has not deliberately installed. It
     * stays outside the GMod addon folders, and a later real install of the same item removes it.
     */
    public static void installForJoin(File root, SteamDownloads.WorkshopItem item,
                                      WorkshopIntegrity.Progress progress) throws Exception {
        String itemId = Long.toUnsignedString(item.id);
        // An item the user already has is updated where it lives rather than added to the cache as
        // well.
        if (userInstalled(root, itemId)) {
            install(root, item, progress);
            return;
        }
        File cacheRoot = joinCacheRoot(root);
        SteamFiles.mkdir(cacheRoot);
        File target = SteamFiles.inside(cacheRoot, itemId);
        // The cache's backup is a dot-prefixed sibling inside the cache root itself.
        File stage = SteamFiles.inside(cacheRoot, ".backup-" + itemId);
        // Works like reconcile but without the ownership check: a leftover backup replaces a
        // missing target and is otherwise deleted.
        if (exists(stage)) {
            if (exists(target)) SteamFiles.deleteTree(stage);
            else SteamFiles.move(stage, target);
        }
        JSONObject meta = item.metadata == null
                              ? metadata(itemId, item.title, 0, null, null, 0) : item.metadata;
        meta.put("size", treeSize(item.folder));
        meta.put("id", itemId);
        // Collection labels are dropped because join-cache entries are not collection members.
        meta.remove("collections");
        WorkshopIntegrity.write(item.folder, item.checksums, progress);
        writeMeta(item.folder, meta);
        publish(item.folder, target, stage, progress);
    }
    /** Moves (or copies) the source beside the target, then swaps it in, keeping a backup until done. */
    @SuppressWarnings("checkstyle:nestedifdepth")
    private static void publish(File source, File finalTarget, File stage,
                                WorkshopIntegrity.Progress progress) throws Exception {
        // incoming is a dot-prefixed sibling of the target in the same parent, so the final move
        // stays within one directory.
        File incoming = SteamFiles.inside(
            finalTarget.getParentFile(), ".incoming-" + finalTarget.getName());
        // Clears whatever an earlier failed publish left at the incoming name.
        SteamFiles.deleteTree(incoming);
        boolean staged = false;
        try {
            try {
                // A move is tried first. If it fails and left nothing at incoming, a streaming
                // copy with progress follows; if it left something, the failure is rethrown rather
                // than copying on top.
                installMove.move(source.toPath(), incoming.toPath());
            } catch (IOException moveFailed) {
                if (exists(incoming)) throw moveFailed;
                try {
                    new InstallCopy(source, progress).copy(source, incoming);
                } catch (Exception copyFailed) {
                    // The move failure is attached as suppressed so both causes surface together.
                    copyFailed.addSuppressed(moveFailed);
                    throw copyFailed;
                }
            }
            // Checked after the possibly long copy and before the live addon is touched; the outer
            // handler then deletes incoming.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // Order: live target to stage, incoming to target, then delete stage. A crash between
            // the first two moves leaves only stage, which the next install restores.
            if (exists(finalTarget)) {
                installMove.move(finalTarget.toPath(), stage.toPath());
                staged = true;
            }
            try {
                installMove.move(incoming.toPath(), finalTarget.toPath());
            } catch (Exception failed) {
                // Put the previous addon back if the new one could not take its place.
                if (staged && !exists(finalTarget) && exists(stage)) {
                    // Rolls back only when the target slot is empty and the staged copy still
                    // exists, so whatever now occupies the target is never replaced.
                    try {
                        installMove.move(stage.toPath(), finalTarget.toPath());
                    } catch (Exception rollbackFailed) {
                        failed.addSuppressed(rollbackFailed);
                    }
                }
                throw failed;
            }
            // The old addon is deleted only after the new one is in place.
            if (staged) SteamFiles.deleteTree(stage);
        } catch (Exception failure) {
            try {
                SteamFiles.deleteTree(incoming);
            } catch (IOException cleanupFailed) {
                failure.addSuppressed(cleanupFailed);
            }
            throw failure;
        }
    }
    /** Never follows a symlinked cache root and lists only folders with a matching workshop.json. */
    public static List<Addon> listJoinCache(File root) {
        List<Addon> result = new ArrayList<>();
        File cacheRoot = joinCacheRoot(root);
        File[] children = cacheRoot.listFiles();
        if (children == null ||
        Files.isSymbolicLink(joinCacheRoot(root).toPath()))
            return result;
        // Sorted by name so the cache order is stable from call to call.
        Arrays.sort(children);
        for (File child : children) {
            if (!isWorkshopFolder(child)) continue;
            JSONObject meta = readMeta(child);
            if (meta == null) continue;
            // A missing or negative stored size is recomputed from disk; a tree that cannot be
            // measured counts as 0.
            long size = meta.optLong("size", -1);
            if (size < 0) {
                size = 0;
                try {
                    size = treeSize(child);
                } catch (IOException ignored) {
                }
            }
            // Cache rows are always disabled, never conflicting or built-in, and have serverCache
            // set.
            result.add(new Addon(Kind.WORKSHOP, child.getName(), child, false, meta,
                                 false, size, false, true));
        }
        return result;
    }
    /** Normal installed content wins; the disposable join cache fills only join-time needs. */
    public static List<Addon> listForJoin(File root) {
        // Example: item 5 both enabled and cached yields only the enabled row; item 6 only cached
        // adds its cache row after the sorted managed rows.
        List<Addon> result = new ArrayList<>(list(root));
        Set<String> managed = new HashSet<>();
        for (Addon one : result) managed.add(one.id);
        for (Addon cache : listJoinCache(root))
            if (managed.add(cache.id)) result.add(cache);
        return result;
    }
    /** Looks up one item's state without listing the whole library. */
    public static Addon forJoin(File root, String itemId) {
        // The enabled root is probed first, so an enabled copy becomes the returned row, as in
        // list.
        boolean[] enabledProbe = {true, false};
        Addon managed = null;
        boolean duplicate = false;
        for (boolean enabled : enabledProbe) {
            File candidate = new File(
                enabled ? enabledRoot(root) : disabledRoot(root), itemId);
            if (!isWorkshopFolder(candidate)) continue;
            JSONObject meta = readMeta(candidate);
            if (meta == null) continue;
            // A second valid copy is not returned but marks the row as a conflict.
            if (managed != null) {
                duplicate = true;
                continue;
            }
            long size = meta.optLong("size", -1);
            if (size < 0) {
                size = 0;
                try {
                    size = treeSize(candidate);
                } catch (IOException ignored) {
                }
            }
            managed = new Addon(itemId, candidate, enabled, meta, false, size);
        }
        if (managed != null)
            return duplicate ? new Addon(managed.id, managed.folder, managed.enabled,
                                         managed.meta, true, managed.size)
                             : managed;
        // The join cache is consulted only when neither addon root holds a valid copy; null means
        // nothing matched.
        File cacheRoot = joinCacheRoot(root);
        File cache = new File(cacheRoot, itemId);
        if (Files.isSymbolicLink(cacheRoot.toPath()) || !isWorkshopFolder(cache))
            return null;
        JSONObject meta = readMeta(cache);
        if (meta == null) return null;
        long size = meta.optLong("size", -1);
        if (size < 0) {
            size = 0;
            try {
                size = treeSize(cache);
            } catch (IOException ignored) {
            }
        }
        return new Addon(Kind.WORKSHOP, itemId, cache, false, meta, false, size, false, true);
    }
    /**
     * Errors report 0, and a missing cache also yields 0 through treeSize.
     */
    public static long joinCacheSize(File root) {
        try {
            return treeSize(joinCacheRoot(root));
        } catch (IOException ignored) {
            return 0;
        }
    }
    public static void clearJoinCache(File root) throws IOException {
        File cacheRoot = joinCacheRoot(root);
        if (!exists(cacheRoot)) return;
        // Rename to a sibling name first, so a failed delete never leaves a partially emptied
        // cache under the live name.
        File parent = cacheRoot.getParentFile();
        File removing = new File(
            parent, ".removing-workshop_join-" + UUID.randomUUID());
        // If this rename fails, nothing has been deleted yet.
        Files.move(cacheRoot.toPath(), removing.toPath());
        SteamFiles.deleteTree(removing);
    }
    /** Normalized, duplicate-free {id,title} pairs suitable for workshop.json. */
    public static JSONArray mergeCollections(JSONArray current, JSONArray incoming) {
        // Keyed by id, so the first occurrence wins and current is read before incoming. Example:
        // current [{5,A}] and incoming [{5,B},{x}] give [{5,A}], since x is not numeric.
        LinkedHashMap<String, JSONObject> nodes = new LinkedHashMap<>();
        for (JSONArray source : new JSONArray[] {current, incoming }) {
            if (source == null) continue;
            for (int at = 0; at < source.length(); at += 1) {
                JSONObject one = source.optJSONObject(at);
                // Non-object entries and entries without an id get an empty id and are dropped.
                String id = one == null ? "" : one.optString("id", "");
                // Only plain numeric ids are kept.
                if (!id.matches("[0-9]{1,20}") || nodes.containsKey(id)) continue;
                try {
                    nodes.put(id,
                        new JSONObject().put("id", id).put("title", one.optString("title", "")));
                } catch (JSONException impossible) {
                    throw new IllegalStateException(impossible);
                }
            }
        }
        return new JSONArray(nodes.values());
    }
    /** Adds browsed Workshop collections without changing the item’s active or disabled state. */
    public static boolean addCollections(File root, String id, JSONArray labels) throws IOException {
        // Returns true once the item is found in either root, whether or not anything new was
        // added; false for empty labels or when no owned folder with this id exists.
        if (labels == null || labels.length() == 0) return false;
        File[] roots = {enabledRoot(root), disabledRoot(root) };
        for (File search : roots) {
            File item = new File(search, id);
            // Same ownership test as isWorkshopFolder, minus the name-format check, with the id
            // supplied by the caller.
            if (!item.isDirectory() || Files.isSymbolicLink(item.toPath())) continue;
            JSONObject meta = readMeta(item);
            if (meta == null || !id.equals(meta.optString("id"))) continue;
            JSONArray merged = mergeCollections(meta.optJSONArray("collections"), labels);
            // Equal lengths are taken to mean nothing new was added, and the sidecar is not
            // rewritten.
            if (merged.length() == (meta.optJSONArray("collections") == null ? 0 : meta.optJSONArray("collections").length())) return true;
            try {
                meta.put("collections", merged);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            // Written through replaceMeta so a crash leaves either the old or the new sidecar.
            replaceMeta(item, meta);
            return true;
        }
        return false;
    }
    /** On-disk workshopId -> {update time, size} pairs as a point-in-time snapshot.
        Callers must re-list immediately before mutating any item in this snapshot. */
    public static Map<Long,long[]> installed(File root) {
        // Local rows are skipped, join-cache items are absent because only list is read, and ids
        // that do not parse as unsigned 64-bit numbers are ignored; time defaults to 0.
        Map<Long,long[]> exact = new HashMap<>();
        for (Addon one : list(root)) {
            if (one.local()) continue;
            try {
                exact.put(Long.parseUnsignedLong(one.id),
                          new long[] {one.meta.optLong("time", 0), one.size });
            } catch (NumberFormatException ignored) {
            }
        }
        return exact;
    }
    /** Atomically replaces a folder's workshop.json. */
    private static void replaceMeta(File folder, JSONObject metadata) throws IOException {
        // The temporary file sits in the same folder so ATOMIC_MOVE stays within one file system;
        // where an atomic move is unsupported, Files.move throws AtomicMoveNotSupportedException.
        File stage = new File(folder, ".workshop.json.tmp");
        try (FileOutputStream out = new FileOutputStream(stage)) {
            out.write(metadata.toString(1).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (JSONException e) {
            throw new IOException("Could not encode workshop.json", e);
        }
        Files.move(stage.toPath(), new File(folder, META).toPath(),
                   StandardCopyOption.REPLACE_EXISTING,
                   StandardCopyOption.ATOMIC_MOVE);
    }
    /** A current-snapshot collection view of installed Workshop addons. */
    public static List<Group> groups(List<Addon> addons) {
        // LinkedHashMap keeps the first-seen title for each collection id; later rows with a
        // different title do not rename the group.
        Map<String,Group> byId = new LinkedHashMap<>();
        for (Addon addon : addons) {
            // Local, built-in and join-cache rows never form collections.
            if (addon.local() || addon.serverCache || addon.builtin) continue;
            JSONArray labels = addon.meta.optJSONArray("collections");
            if (labels == null) continue;
            for (int at = 0; at < labels.length(); at += 1) {
                JSONObject node = labels.optJSONObject(at);
                String id = node == null ? "" : node.optString("id", "");
                // The same id filter as mergeCollections; the contains check below uses identity,
                // since Addon does not override equals, so a row listed twice in one collection is
                // added once.
                if (!id.matches("[0-9]{1,20}")) continue;
                Group group = byId.get(id);
                if (group == null) {
                    group = new Group(id, node.optString("title", ""));
                    byId.put(id, group);
                }
                if (!group.addons.contains(addon)) group.addons.add(addon);
            }
        }
        List<Group> result = new ArrayList<>(byId.values());
        // Sorted by display name ignoring case, ties broken by id as text. Example: two groups
        // titled Maps with ids 20 and 100 sort as 100 then 20.
        result.sort((left, right) -> {
            int order = String.CASE_INSENSITIVE_ORDER.compare(left.name(), right.name());
            return order == 0 ? left.id.compareTo(right.id) : order;
        });
        return result;
    }
    /** Workshop items outside every collection; local/built-in rows are not items. */
    public static List<Addon> ungrouped(List<Addon> addons) {
        List<Addon> result = new ArrayList<>();
        for (Addon addon : addons) {
            if (addon.local() || addon.serverCache || addon.builtin) continue;
            // Labels pass through mergeCollections, so a row whose collections are all invalid ids
            // counts as ungrouped.
            if (mergeCollections(addon.meta.optJSONArray("collections"), null).length() == 0)
                result.add(addon);
        }
        return result;
    }
    /**
     * Deletes each member that belongs to no other collection (or every member when
     * includeShared is set); otherwise removes only this collection's label. Failures are
     * reported together after the other members were handled.
     */
    public static int removeGroup(File root, File legacyRoot, Group group, boolean includeShared)
        throws IOException {
        List<String> failed = new ArrayList<>();
        int deleted = 0;
        int preserved = 0;
        for (Addon addon : group.addons) {
            try {
                // Each check throws into the per-row catch, so one bad row is recorded and the
                // loop goes on.
                if (addon.local() || addon.serverCache || addon.builtin)
                    throw new IOException("Not an installed Workshop addon");
                File current = addon.enabled ? enabledRoot(root) : disabledRoot(root);
                File expected = new File(current, addon.id);
                // The snapshot path must still be the expected path for its state, must exist and
                // must not be a link.
                if (!expected.getAbsoluteFile().equals(addon.folder.getAbsoluteFile()) ||
                !exists(expected) || Files.isSymbolicLink(expected.toPath()))
                    throw new IOException("Addon changed while the menu was open");
                // Either a flagged conflict or a copy that has since appeared in the opposite root
                // stops this row.
                if (addon.conflict ||
                exists(new File(
                    addon.enabled ? disabledRoot(root) : enabledRoot(root),
                    addon.id)))
                    throw new IOException(
                        "Addon exists both enabled and disabled; remove one copy first");
                requireOwned(expected, addon.id);
                JSONObject meta = readMeta(expected);
                if (meta == null) throw new IOException("Addon metadata changed while the menu was open");
                // Labels read from disk now, not from the snapshot, decide whether the row still
                // belongs to this group.
                JSONArray labels = mergeCollections(meta.optJSONArray("collections"), null);
                JSONArray remaining = new JSONArray();
                boolean present = false;
                for (int at = 0; at < labels.length(); at += 1) {
                    JSONObject node = labels.getJSONObject(at);
                    if (group.id.equals(node.getString("id"))) present = true;
                    else remaining.put(node);
                }
                if (!present)
                    throw new IOException("Addon no longer belongs to this collection");
                // Example: a row in collections 1 and 2, removing group 1 without includeShared,
                // keeps the folder and rewrites its labels to [2]; with includeShared, or when 1
                // was its only label, the folder is deleted.
                if (includeShared || remaining.length() == 0) {
                    // This remove also clears saved on/off choices, as a best-effort step.
                    remove(root, legacyRoot, addon);
                    deleted += 1;
                } else {
                    meta.put("collections", remaining);
                    replaceMeta(expected, meta);
                    preserved += 1;
                }
            } catch (Exception candidateFailure) {
                // Exceptions of any kind, JSON errors included, are collected under the row's
                // title instead of stopping the loop.
                failed.add(addon.title() + ": " + candidateFailure.getMessage());
            }
        }
        // The message reports both counts and lists at most three reasons, adding an ellipsis when
        // there were more.
        if (!failed.isEmpty())
            throw new IOException("Deleted " + deleted + " addon(s), kept " + preserved +
                                  " shared; " + failed.size() + " could not be changed (" +
                                  String.join("; ", failed.subList(0, Math.min(3, failed.size()))) +
                                  (failed.size() > 3 ? "; …" : "") + ")");
        return deleted;
    }
    /** Applies one collection action and returns only the rows it actually changed. */
    public static int setGroupEnabled(File root, Group group, boolean enabled) throws IOException {
        // Without a legacy root, only the saved-choice file under the game folder is cleared.
        return setGroupEnabled(root, null, group, enabled);
    }
    /**
     * Applies one collection action through setEnabled. Rows already in the wanted state still
     * clear their saved on/off choice so a mixed collection converges fully.
     */
    public static int setGroupEnabled(File root, File legacyRoot, Group group,
                                       boolean enabled) throws IOException {
        List<String> failed = new ArrayList<>();
        int changed = 0;
        for (Addon addon : group.addons) {
            if (addon.enabled == enabled) {
                // already-correct rows still release a previous on/off decision, so
                // a mixed "enable all" converges completely.
                try {
                    clearMountChoices(root, legacyRoot, mountKeys(addon));
                } catch (IOException e) {
                    failed.add(addon.title() + ": " + e.getMessage());
                }
                continue;
            }
            try {
                // Counts only rows that were moved; a row whose move succeeded but whose saved
                // choice could not be cleared is reported as a failure and not counted.
                setEnabled(root, legacyRoot, addon, enabled);
                changed += 1;
            } catch (IOException candidateFailure) {
                failed.add(addon.title() + ": " + candidateFailure.getMessage());
            }
        }
        // The message gives the number changed and at most three failure reasons.
        if (!failed.isEmpty())
            throw new IOException((enabled ? "Enabled " : "Disabled ") + changed + "; " +
                                  failed.size() + " could not be changed (" +
                                  String.join("; ", failed.subList(0, Math.min(3, failed.size()))) +
                                  (failed.size() > 3 ? "; …" : "") + ")");
        return changed;
    }
    /**
     * Checks the entry itself, so a dangling symbolic link still counts as existing.
     */
    private static boolean exists(File file) {
        return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }
    /** Restores a surviving crash backup, or discards it when a live copy already exists. */
    private static void reconcile(File stage, File otherwise, File conflicting, String itemId)
        throws Exception {
        // Ownership is checked before anything is moved or deleted. Example: with a backup present
        // and neither target present, the backup moves back into place; if either target exists,
        // the backup is deleted.
        if (!exists(stage)) return;
        requireOwned(stage, itemId);
        if (!exists(otherwise) && !exists(conflicting)) SteamFiles.move(stage, otherwise);
        else SteamFiles.deleteTree(stage);
    }
    private static void requireOwned(File folder, String itemId) throws IOException {
        // A missing or unreadable workshop.json is treated as a folder the launcher did not
        // create, and install or removal stops.
        JSONObject meta = readMeta(folder);
        if (!folder.isDirectory() || meta == null)
            throw new IOException("Addon folder " + folder.getName() +
                                  " was not installed by the launcher; rename it before installing");
        if (!itemId.equals(meta.optString("id")))
            throw new IOException("Addon folder belongs to another item");
    }
    /** Finds a launcher-owned addon under garrysmod/custom without adopting a plain manual folder. */
    private static File legacyFolder(File root, String itemId) {
        // Checks the active name and then the disabled-prefixed name, returning the first folder
        // whose hidden sidecar names this id.
        File custom = new File(new File(root, GAME_DIR), "custom");
        for (String name : new String[] {
            "workshop_" + itemId,
            ".sourceandroid-disabled-workshop_" + itemId }) {
            File folder = new File(custom, name);
            // The second hidden sidecar name is tried only when the first is absent.
            File hiddenMeta = new File(folder, ".sourceandroid-workshop.json");
            if (!hiddenMeta.isFile())
                hiddenMeta = new File(folder, ".sourcevr-workshop.json");
            try {
                if (folder.isDirectory() && !Files.isSymbolicLink(folder.toPath()) &&
                    hiddenMeta.isFile() && hiddenMeta.length() <= 65536L) {
                    JSONObject meta = new JSONObject(
                        new String(Files.readAllBytes(hiddenMeta.toPath()), StandardCharsets.UTF_8));
                    if (itemId.equals(meta.optString("id"))) return folder;
                }
            } catch (IOException | JSONException ignored) {
            }
        }
        return null;
    }
    /** A numbered, non-link folder whose workshop.json carries the same id. */
    public static boolean isWorkshopFolder(File folder) {
        // Cheap name and type checks run before the sidecar is read. Example: folder 12345 with id
        // 12345 passes; folder 012345 with id 12345 fails, because ids compare as text.
        String id = folder.getName();
        if (id.startsWith(".") || !id.matches("[0-9]{1,20}") ||
        Files.isSymbolicLink(folder.toPath()) || !folder.isDirectory())
            return false;
        JSONObject meta = readMeta(folder);
        return meta != null && id.equals(meta.optString("id"));
    }
    /** Installed Workshop addons from both roots; folder names are the item ids. */
    public static List<Addon> list(File root) {
        // The enabled copy wins over a disabled one with the same id; both are then
        // shown as a conflict until the user removes one.
        Map<String,Addon> first = new TreeMap<>();
        Set<String> duplicates = new HashSet<>();
        boolean[] states = {true, false };
        for (boolean enabled : states) {
            File[] children = (enabled ? enabledRoot(root) : disabledRoot(root)).listFiles();
            if (children == null) continue;
            for (File child : children) {
                String id = child.getName();
                // Local content and dot-prefixed staging names are left to listLocal or ignored.
                if (!isWorkshopFolder(child)) continue;
                JSONObject meta = readMeta(child);
                if (meta == null) continue;
                if (first.containsKey(id)) duplicates.add(id);
                else {
                    long size = meta.optLong("size", -1);
                    if (size < 0) {
                        size = 0;
                        try {
                            size = treeSize(child);
                        } catch (IOException ignored) {
                        }
                    }
                    first.put(id, new Addon(id, child, enabled, meta, false, size));
                }
            }
        }
        List<Addon> result = new ArrayList<>();
        for (Addon one : first.values()) {
            // Only the kept row is marked; the disabled copy is not returned at all.
            if (duplicates.contains(one.id))
                one = new Addon(one.id, one.folder, one.enabled, one.meta, true, one.size);
            result.add(one);
        }
        // Sorted by title ignoring case, then by id; the returned list cannot be modified.
        result.sort((left, right) -> {
            int order = String.CASE_INSENSITIVE_ORDER.compare(left.title(), right.title());
            return order == 0 ? left.id.compareTo(right.id) : order;
        });
        return Collections.unmodifiableList(result);
    }
    /** Moves an addon between the enabled and disabled roots. */
    public static Addon setEnabled(File root, Addon addon, boolean enabled) throws IOException {
        // No legacy root, so only the game folder's saved-choice file is cleared.
        return setEnabled(root, null, addon, enabled);
    }
    /** Moves content, then drops the game's own saved on/off choice for it. */
    public static Addon setEnabled(File root, File legacyRoot, Addon addon,
                                    boolean enabled) throws IOException {
        // Resolve the keys before the move, while the addon is still at its current path.
        Set<String> assetKeys = mountKeys(addon);
        Addon moved = moveEnabled(root, addon, enabled);
        // The move stays even if clearing the saved choice fails.
        try {
            clearMountChoices(root, legacyRoot, assetKeys);
        } catch (IOException removeFailure) {
            throw new IOException(moved.title() + " was " + (enabled ? "enabled" : "disabled") +
                                  ", but the game's own saved on/off choice for it could not be cleared (" +
                                  removeFailure.getMessage() + ")", removeFailure);
        }
        return moved;
    }
    /**
     * Local rows go through their own checks; a Workshop row must match its snapshot path, still
     * be a real directory, and have an empty destination.
     */
    private static Addon moveEnabled(File root, Addon addon, boolean enabled)
        throws IOException {
        if (addon.local()) return setLocalEnabled(root, addon, enabled);
        if (addon.conflict)
            throw new IOException("Addon " + addon.id + " exists both enabled and disabled");
        // Already in the wanted state: no move and no error.
        if (addon.enabled == enabled) return addon;
        File fromRoot = addon.enabled ? enabledRoot(root) : disabledRoot(root);
        File toRoot = enabled ? enabledRoot(root) : disabledRoot(root);
        File from = new File(fromRoot, addon.id);
        File to = new File(toRoot, addon.id);
        if (!from.getAbsoluteFile().equals(addon.folder.getAbsoluteFile()) ||
        !exists(from))
            throw new IOException("Addon changed while the menu was open");
        if (Files.isSymbolicLink(from.toPath()) || !from.isDirectory())
            throw new IOException("Addon changed while the menu was open");
        if (exists(to))
            throw new IOException("Addon " + addon.id + " already exists in the " +
                                  (enabled ? "enabled" : "disabled") + " list");
        // Creates the destination root in case it is missing.
        SteamFiles.mkdir(toRoot);
        relocate(from, to);
        // The returned row keeps the same metadata and size at the new path; callers use it in
        // place of the old row.
        return new Addon(addon.id, to, enabled, addon.meta, false, addon.size);
    }
    public static void remove(File root, File legacyRoot, Addon addon) throws Exception {
        // Collect the keys while the addon's metadata still exists.
        Set<String> assetKeys = mountKeys(addon);
        remove(root, addon);
        // Clearing the saved choice is best-effort once the addon is gone.
        try {
            clearMountChoices(root, legacyRoot, assetKeys);
        } catch (IOException ignored) {
        }
    }
    public static void remove(File root, Addon addon) throws Exception {
        if (addon.local()) {
            removeLocal(root, addon);
            return;
        }
        File parent = addon.enabled ? enabledRoot(root) : disabledRoot(root);
        File folder = new File(parent, addon.id);
        if (!folder.getAbsoluteFile().equals(addon.folder.getAbsoluteFile()))
            throw new IOException("Addon changed while the menu was open");
        // A folder that is already gone counts as removed.
        if (!exists(folder)) return;
        requireOwned(folder, addon.id);
        File disabledRoot = disabledRoot(root);
        SteamFiles.mkdir(disabledRoot);
        // The folder first moves to a dot-prefixed name in the disabled root, so it leaves addons
        // before deletion starts; a stale stage from an interrupted removal is deleted first so
        // the name is free.
        File stage =
            SteamFiles.inside(disabledRoot, ".removing-" + addon.id);
        if (exists(stage)) SteamFiles.deleteTree(stage);
        Files.move(folder.toPath(), stage.toPath());
        SteamFiles.deleteTree(stage);
    }
    /**
     * Keys under which the game saves an on/off choice: the Workshop id when one is known,
     * otherwise the lower-cased path of the local addon.
     */
    public static Set<String> mountKeys(Addon addon) {
              // Example: a local archive foo_123.gma gives key 123, 456.gma gives 456, and
              // My_Pack.gma gives addons/my_pack.gma.
              Set<String> keys = new LinkedHashSet<>();
              if (addon.kind == Kind.WORKSHOP) keys.add(addon.id);
              else if (addon.kind == Kind.LOCAL_GMA) {
                  String stem = addon.id.lastIndexOf('.') >= 0
                      ? addon.id.substring(0, addon.id.lastIndexOf('.'))
                      : addon.id;
                  // With no underscore, lastIndexOf returns -1, so relative is the whole stem.
                  String relative = stem.substring(stem.lastIndexOf('_') + 1);
                  if (stem.matches("[0-9]+")) keys.add(stem);
                  else if (relative.matches("[0-9]+")) keys.add(relative);
                  else keys.add(asciiLower("addons/" + addon.id));
              } else {
                  // A local folder uses the id in its own workshop.json when it is numeric,
                  // otherwise its lower-cased name without the addons/ prefix used for archives.
                  JSONObject meta = readMeta(addon.folder);
                  String workshopId = meta == null ? "" : meta.optString("id", "");
                  if (workshopId.matches("[0-9]+")) keys.add(workshopId);
                  else keys.add(asciiLower(addon.id));
              }
              return keys;
          }
    public static void clearMountChoices(File root, File legacyRoot, Set<String> assetKeys)
        throws IOException {
              // The legacy file is cleared first; if that throws, the game-folder file is not
              // touched.
              if (legacyRoot != null)
                  clearMountChoices(new File(legacyRoot, MOUNT_PREFS), assetKeys);
              clearMountChoices(new File(new File(root, GAME_DIR), MOUNT_PREFS), assetKeys);
          }
    /**
     * Removes only the lines for these keys from a small saved-choice file, keeping every other
     * line as it was. Returns whether the file changed.
     */
    public static boolean clearMountChoices(File file, Set<String> assetKeys)
        throws IOException {
          Path path = file.toPath();
          // Does nothing, returning false, for no keys, a link, a non-regular file or a file over
          // 8 MiB.
          if (assetKeys.isEmpty() || Files.isSymbolicLink(path) ||
          !Files.isRegularFile(path) ||
              Files.size(path) > MOUNT_PREFS_LIMIT) return false;
          Set<String> wanted = new HashSet<>();
          // Keys are turned into the same one-char-per-byte form as the file, so non-ASCII keys
          // compare byte for byte.
          for (String key :
           assetKeys) wanted.add(asciiLower(
               new String(key.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
          // The file is handled byte-wise: ISO-8859-1 maps every byte value 0x00-0xff to one
          // char and back, so unmatched lines are copied unchanged.
          String content = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
          StringBuilder retained = new StringBuilder(content.length());
          boolean changed = false;
          // Lines split at LF, CR or CRLF; a retained line keeps its original terminator.
          for (int at = 0; at < content.length(); ) {
              int end = at;
              while (end < content.length() && content.charAt(end) != '\n' &&
                     content.charAt(end) != '\r')
                  end += 1;
              int nextLine = end < content.length()
                                 ? end + (content.startsWith("\r\n", end) ? 2 : 1) : end;
              String line = content.substring(at, end);
              // The asset is everything before the last space or tab, with trailing blanks
              // removed, and a line with nothing after that separator matches nothing. Example:
              // "Addons/Foo.gma  1" gives Addons/Foo.gma, which matches key addons/foo.gma.
              int separator = Math.max(line.lastIndexOf(' '), line.lastIndexOf('\t'));
              String asset = "";
              if (separator >= 0 && separator + 1 < line.length())
                  asset = line.substring(0, separator).replaceAll("\\s+$", "");
              // Every line for a wanted key is dropped, duplicates included.
              if (!asset.isEmpty() && wanted.contains(asciiLower(asset))) changed = true;
              else retained.append(content, at, nextLine);
              at = nextLine;
          }
          // An unchanged file is not rewritten.
          if (!changed) return false;
          // The temporary file sits beside the original so the atomic replace stays within one
          // directory.
          File stage = new File(file.getParentFile(), "." + file.getName() + ".tmp");
          try (FileOutputStream out = new FileOutputStream(stage)) {
              out.write(
                  retained.toString().getBytes(StandardCharsets.ISO_8859_1));
              out.getFD().sync();
          }
          try {
              Files.move(stage.toPath(), path, StandardCopyOption.REPLACE_EXISTING,
                                         StandardCopyOption.ATOMIC_MOVE);
          } catch (IOException publish) {
              Files.deleteIfExists(stage.toPath());
              throw publish;
          }
          return true;
      }
    /**
     * Only A to Z are lowered, so the result ignores the default locale and leaves non-ASCII chars
     * unchanged.
     */
    private static String asciiLower(String value) {
              StringBuilder result = new StringBuilder(value.length());
              for (int at = 0; at < value.length(); at += 1) {
                  char c = value.charAt(at);
                  if (c >= 'A' && c <= 'Z') c = (char)(c + ('a' - 'A'));
                  result.append(c);
              }
              return result.toString();
          }
    /** Installed Workshop addons followed by local ones. */
    public static List<Addon> listAll(File root) {
        // The two lists are sorted separately, so local rows always follow every Workshop row.
        List<Addon> result = new ArrayList<>(list(root));
        result.addAll(listLocal(root));
        return Collections.unmodifiableList(result);
    }
    /**
     * User-added local content. Each top-level folder or .gma is independently enabled and keyed
     * by its lower-cased name. A name present in both roots is marked as a conflict.
     */
    public static List<Addon> listLocal(File root) {
        // Keyed by lower-cased name, so Foo in one root and foo in the other count as the same
        // item and become a conflict.
        Map<String,Addon> result = new TreeMap<>();
        Set<String> duplicate = new HashSet<>();
        boolean[] states = {true, false };
        for (boolean enabled : states) {
            File[] children =
                (enabled ? enabledRoot(root) : disabledRoot(root)).listFiles();
            if (children == null) continue;
            Arrays.sort(children);
            for (File child : children) {
                String id = child.getName();
                // Dot-prefixed staging and backup names are hidden.
                if (id.startsWith(".")) continue;
                final BasicFileAttributes attributes;
                try {
                    // Attributes are read without following links; entries that vanish or cannot
                    // be read are skipped.
                    attributes =
                        Files.readAttributes(child.toPath(), BasicFileAttributes.class,
                                             LinkOption.NOFOLLOW_LINKS);
                } catch (IOException ignored) {
                    continue;
                }
                if (attributes.isSymbolicLink()) continue;
                Kind kind;
                if (attributes.isDirectory()) {
                    // Valid Workshop folders are listed by list, not here.
                    if (isWorkshopFolder(child)) continue;
                    kind = Kind.LOCAL_FOLDER;
                } else if (attributes.isRegularFile() && GmaArchive.isArchiveName(id)) {
                    kind = Kind.LOCAL_GMA;
                } else continue;
                String key = id.toLowerCase(Locale.ROOT);
                if (result.containsKey(key)) duplicate.add(key);
                else {
                    long size;
                    // An archive's size comes from the attributes already read; a folder is
                    // walked.
                    if (kind == Kind.LOCAL_GMA) size = attributes.size();
                    else {
                        size = 0;
                        try {
                            size = treeSize(child);
                        } catch (IOException ignored) {
                        }
                    }
                    // Display metadata comes from addon.json or addon.txt for folders and from the
                    // header for archives, never from workshop.json.
                    JSONObject meta = kind == Kind.LOCAL_GMA ? gmaMeta(child) : folderMeta(child);
                    // Only local folders whose lower-cased name is in BUILTIN are marked built-in;
                    // an archive with such a name is not.
                    result.put(key,
                               new Addon(kind, id, child, enabled, meta, false, size,
                                         kind == Kind.LOCAL_FOLDER && BUILTIN.contains(key)));
                }
            }
        }
        List<Addon> out = new ArrayList<>();
        for (Map.Entry<String,Addon> one : result.entrySet()) {
            Addon addon = one.getValue();
            out.add(duplicate.contains(one.getKey())
                        ? new Addon(addon.kind, addon.id, addon.folder, addon.enabled,
                                    addon.meta, true, addon.size, addon.builtin)
                        : addon);
        }
        // Same ordering as list: title ignoring case, then id.
        out.sort((left, right) -> {
            int order = String.CASE_INSENSITIVE_ORDER.compare(left.title(), right.title());
            return order == 0 ? left.id.compareTo(right.id) : order;
        });
        return Collections.unmodifiableList(out);
    }
    /** Reads title, author, description and type from addon.json, filling gaps from addon.txt. */
    public static JSONObject folderMeta(File folder) {
        String json = readSmall(new File(folder, "addon.json"));
        String jsonTitle = "", jsonAuthor = "", jsonDescription = "", jsonType = "";
        if (json != null) {
            try {
                JSONObject meta = new JSONObject(json);
                jsonTitle = meta.optString("title", "");
                jsonAuthor = meta.optString("author", "");
                jsonDescription = meta.optString("description", "");
                // Type is lower-cased here; the other fields are cleaned later in localMeta.
                jsonType = meta.optString("type", "").toLowerCase(Locale.ROOT);
            } catch (JSONException malformed) {
                // A truncated or hand-edited addon.json still yields its title if it can be found.
                Matcher salvage = Pattern.compile(
                    "\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
                if (salvage.find())
                    jsonTitle = salvage.group(1)
                        .replace("\\\"", "\"").replace("\\\\", "\\");
            }
        }
        // A non-blank addon.json title returns at once, so addon.txt is not read even when author
        // or description are empty.
        if (!jsonTitle.trim().isEmpty())
            return localMeta(jsonTitle, jsonAuthor, jsonDescription, jsonType);
        String text = readSmall(new File(folder, "addon.txt"));
        if (text == null)
            return localMeta(jsonTitle, jsonAuthor, jsonDescription, jsonType);
        Map<String,String> values = keyValues(text);
        // In addon.txt, name wins over title; addon.json author and description win over
        // author_name and info, and type comes only from addon.json.
        String title = values.containsKey("name") ? values.get("name") :
            values.getOrDefault("title", "");
        String author = jsonAuthor.isEmpty() ? values.getOrDefault("author_name", "") : jsonAuthor;
        String description = jsonDescription.isEmpty() ? values.getOrDefault("info", "") : jsonDescription;
        return localMeta(title, author, description, jsonType);
    }
    /**
     * Any failure reading the header, runtime errors included, yields an all-empty record, so the
     * archive is still listed under its file name.
     */
    public static JSONObject gmaMeta(File file) {
        try {
            GmaArchive.Info info = GmaArchive.readHeaderAny(file);
            return localMeta(
                info.title, placeholder(info.author.trim(), "author", "author name", "no author provided"),
                placeholder(info.description.trim(), "description", "no description provided"), info.type);
        } catch (IOException | RuntimeException rejected) {
            return localMeta("", "", "", "");
        }
    }
    /**
     * Title, author and type go through clean; description keeps its line breaks and is only
     * trimmed.
     */
    private static JSONObject localMeta(String title, String author, String description, String type) {
        try {
            return new JSONObject()
                .put("title", clean(title)).put("author", clean(author))
                      .put("description", description == null ? "" : description.trim())
                      .put("type", clean(type));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
    /**
     * Each run of control chars becomes one space, then the text is cut to 200 chars and trimmed
     * again. Example: a, CRLF, b becomes "a b".
     */
    private static String clean(String value) {
        if (value == null) return "";
        String result = value.replaceAll("\\p{Cntrl}+", " ").trim();
        return result.length() > 200 ? result.substring(0, 200).trim() : result;
    }
    /** Never follows a symbolic link and reads only small files. */
    private static String readSmall(File file) {
        // The same link, type and 1 MiB checks as readMeta, returning null instead of throwing.
        try {
            if (Files.isSymbolicLink(file.toPath()) || !file.isFile() ||
                file.length() > META_LIMIT) return null;
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }
    /** Top-level quoted KV reader; nested sections and // comments are ignored. */
    public static Map<String,String> keyValues(String text) {
        // Tokens alternate key then value; braces track depth and reset a half-read pair.
        Map<String,String> result = new HashMap<>();
        String pending = null;
        int depth = 0;
        int at = 0;
        int length = text.length();
        while (at < length) {
            // Skips whitespace and byte-order marks between tokens.
            while (at < length &&
                   (Character.isWhitespace(text.charAt(at)) || text.charAt(at) == '\uFEFF'))
                at += 1;
            // A // comment runs to the end of its line.
            if (at < length - 1 && text.charAt(at) == '/' &&
                text.charAt(at + 1) == '/') {
                while (at < length && text.charAt(at) != '\n') at += 1;
                continue;
            }
            if (at >= length) break;
            // Opening a block drops any pending key, so a key written just before a block is
            // discarded.
            if (text.charAt(at) == '{') {
                depth += 1;
                at += 1;
                pending = null;
                continue;
            }
            if (text.charAt(at) == '}') {
                // Extra closing braces never drive depth below zero.
                depth = Math.max(0, depth - 1);
                at += 1;
                pending = null;
                continue;
            }
            String token;
            // A quoted token honours only escaped quotes and backslashes; an unterminated quote
            // runs to the end of the text.
            if (text.charAt(at) == '"') {
                StringBuilder quoted = new StringBuilder();
                at += 1;
                while (at < length && text.charAt(at) != '"') {
                    char ch = text.charAt(at);
                    if (ch == '\\' && at + 1 < length &&
                    (text.charAt(at + 1) == '"' || text.charAt(at + 1) == '\\'))
                        ch = text.charAt(++at);
                    quoted.append(ch);
                    at += 1;
                }
                // Skips the closing quote; after an unterminated quote this moves past the end,
                // which ends the loop.
                at += 1;
                token = quoted.toString();
            } else {
                int end = at;
                while (end < length && !Character.isWhitespace(text.charAt(end)) &&
                "{}\"".indexOf(text.charAt(end)) < 0)
                    end += 1;
                token = text.substring(at, end);
                if (token.startsWith("[")) {
                    // Conditional tokens such as [$WIN32] are skipped.
                    at = end;
                    continue;
                }
                at = end;
            }
            // Depth 0 or 1 keeps the pair, so both a bare file and the body of one top-level block
            // count. Example: "AddonInfo" { "name" "Foo" } gives name mapped to Foo.
            if (pending == null) pending = token;
            else {
                // Only pairs outside nested blocks are kept.
                if (depth <= 1)
                    result.putIfAbsent(pending.toLowerCase(Locale.ROOT), token);
                pending = null;
            }
        }
        return result;
      }
    /**
     * Returns the live path only if it matches the snapshot, exists, is not a link, and is still a
     * regular file for an archive or a directory for a folder.
     */
    private static File requireLocal(File root, Addon addon) throws IOException {
        File parent = addon.enabled ? enabledRoot(root) : disabledRoot(root);
        File folder = new File(parent, addon.id);
        if (!folder.getAbsoluteFile().equals(addon.folder.getAbsoluteFile()) ||
            !exists(folder) || Files.isSymbolicLink(folder.toPath()) ||
            (addon.kind == Kind.LOCAL_GMA
                 ? !Files.isRegularFile(folder.toPath(), LinkOption.NOFOLLOW_LINKS)
                 : !folder.isDirectory()))
            throw new IOException("Addon changed while the menu was open");
        return folder;
    }
    /** Moves a local folder or .gma between the enabled and disabled roots. */
    public static Addon setLocalEnabled(File root, Addon addon, boolean enabled)
        throws IOException {
        // Built-in and conflicting rows are refused before anything on disk is checked.
        if (addon.builtin)
            throw new IOException(addon.title() + " is part of GDroid and stays enabled");
        if (addon.conflict)
            throw new IOException(addon.id + " exists both enabled and disabled; remove one first");
        // Already in the wanted state: the same row is returned with no move.
        if (addon.enabled == enabled) return addon;
        File from = requireLocal(root, addon);
        File to = new File(
            enabled ? enabledRoot(root) : disabledRoot(root), addon.id);
        if (exists(to))
            throw new IOException(addon.id + " already exists in the " +
                                  (enabled ? "enabled" : "disabled") + " list");
        SteamFiles.mkdir(to.getParentFile());
        // Uses the same rename-then-copy fallback as Workshop items.
        relocate(from, to);
        // The returned row is never built-in, since built-in rows were refused above.
        return new Addon(addon.kind, addon.id, to, enabled, addon.meta, false, addon.size,
                         false);
    }
    /** Renames, falling back to copy-and-delete when the rename is refused.
        A failed copy removes only a target this call created. If the old source cannot be deleted
        after a complete copy, report that state without trying to roll it back. */
    private static void relocate(File from, File to) throws IOException {
        // The first failure is kept for the final message when the copy fallback fails too.
        final IOException firstFailure;
        try {
            rename.move(from.toPath(), to.toPath());
            return;
        } catch (FileAlreadyExistsException race) {
            // Something else now occupies the destination; touch neither side.
            throw race;
        } catch (IOException unsupported) {
            firstFailure = unsupported;
        }
        // If the failed rename left something at the destination, nothing is copied over it.
        if (exists(to))
            throw firstFailure;
        try {
            // copyTree creates the destination fresh and refuses symbolic links anywhere in the
            // tree.
            copyTree(from, to);
        } catch (IOException copyFailure) {
            try {
                // Remove the partial copy; the source is still intact.
                if (exists(to)) SteamFiles.deleteTree(to);
            } catch (IOException rollbackRace) {
                // A partial copy left behind is reported through the copy failure below.
            }
            IOException failed = new IOException(
                "Android refused to move " + from.getName() + " (" + firstFailure.getMessage() +
                ") and copying it failed (" + copyFailure.getMessage() + ")",
                copyFailure);
            failed.addSuppressed(firstFailure);
            throw failed;
        }
        try {
            // The source is deleted only after a complete copy; if that fails, both copies exist
            // and the message names the old path.
            SteamFiles.deleteTree(from);
        } catch (IOException cleanupFailure) {
            throw new IOException(
                to.getName() + " was copied into " + to.getParentFile().getName() +
                ", but its old copy could not be removed (" + cleanupFailure.getMessage() +
                "). Delete " + from.getAbsolutePath() + " by hand.",
                cleanupFailure);
        }
    }
      /**
       * mkdir fails on an existing directory and Files.copy without options fails on an existing
       * file, so nothing is overwritten; modification times are carried over for files only.
       */
      private static void copyTree(File source, File target) throws IOException {
          if (Files.isSymbolicLink(source.toPath()))
              throw new IOException("Symbolic links are not copied: " + source.getName());
          if (source.isDirectory()) {
              if (!target.mkdir())
                  throw new IOException("Cannot create " + target.getName());
              File[] children = source.listFiles();
              if (children == null) throw new IOException("Cannot read " + source.getName());
              for (File child : children) copyTree(child, new File(target, child.getName()));
          } else {
              Files.copy(source.toPath(), target.toPath());
              target.setLastModified(source.lastModified());
          }
      }
    /** Queue under garrysmod/addons_disabled so GMod never scans an in-progress erase. */
    public static void removeLocal(File root, Addon addon) throws IOException {
        // Built-in rows are refused before the path is checked.
        if (addon.builtin)
            throw new IOException(
                addon.title() + " is part of GDroid and cannot be removed here");
        File folder = requireLocal(root, addon);
        File disabledRoot = disabledRoot(root);
        SteamFiles.mkdir(disabledRoot);
        // Leftover stages from interrupted removals are erased first.
        File[] stale = disabledRoot.listFiles(
            (directory, name) -> name.startsWith(".removing-local-"));
        if (stale != null)
            for (File old : stale) deleteWithoutFollowing(old.toPath());
        // A random suffix gives each removal its own stage name.
        File stage = new File(disabledRoot, ".removing-local-" + UUID.randomUUID());
        // After this move the content is no longer under addons, so a failed delete leaves only a
        // hidden stage.
        Files.move(folder.toPath(), stage.toPath());
        deleteWithoutFollowing(stage.toPath());
    }
      @SuppressWarnings("checkstyle:nestedifdepth")
      private static void deleteWithoutFollowing(Path target) throws IOException {
          // Recurses only into real directories; a link to a directory is deleted as an entry, so
          // its target's contents are never touched. An entry already gone is ignored.
          final BasicFileAttributes attributes;
          try {
              attributes = Files.readAttributes(target, BasicFileAttributes.class,
                                                LinkOption.NOFOLLOW_LINKS);
          } catch (NoSuchFileException alreadyDeleted) {
              return;
          }
          if (attributes.isDirectory())
              try (DirectoryStream<Path> children = Files.newDirectoryStream(target)) {
                  for (Path child : children) deleteWithoutFollowing(child);
              }
          // Removes a directory entry or symbolic link itself. The link target is never touched.
          Files.deleteIfExists(target);
      }
    /**
     * Binary units with more decimals at each step. Example: 1536 gives 2 KiB and 5242880 gives
     * 5.0 MiB.
     */
    public static String sizeText(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.0f KiB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GiB", bytes / (1024.0 * 1024 * 1024));
    }
    /** A replaceable move between two paths. */
    public interface Rename {
        /**
         * publish and relocate treat an IOException from this as a refused move and fall back to
         * copying, except that relocate rethrows FileAlreadyExistsException.
         */
        void move(Path source, Path destination) throws IOException;

    }
    /** Copies a tree through one bounded buffer, reporting progress; never materializes a GMA in RAM. */
    public static final class InstallCopy {
        /**
         * Bytes copied so far across every file of one tree; all the recursive copy calls on this
         * instance share it, so progress is cumulative.
         */
        private long done;
        /**
         * A 64 KiB buffer reused for each file, so memory stays fixed however large a file is.
         */
        private final byte[] buffer = new byte[65536];
        private final Path root;
        private final long total;
        private final WorkshopIntegrity.Progress progress;

        /**
         * The total is measured up front with treeSize, so progress reports done out of the whole
         * tree.
         */
        public InstallCopy(File source, WorkshopIntegrity.Progress progress) throws IOException {
            root = source.toPath();
            total = GmodAddons.treeSize(source);
            this.progress = progress;
        }

        /**
         * The interrupt flag is checked for each entry and each buffer, raising
         * InterruptedException, which publish answers by deleting the partial copy.
         */
        public void copy(File source, File target) throws Exception {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (Files.isDirectory(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                if (!target.mkdir()) throw new IOException("Cannot create " + target);
                File[] children = source.listFiles();
                if (children == null) throw new IOException("Cannot read " + source);
                for (File child : children) copy(child, new File(target, child.getName()));
                return;
            }
            // A link or special file aborts the whole copy.
            if (!Files.isRegularFile(source.toPath(), LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Addon contains a symbolic link or invalid file");
            // Progress names are paths relative to the tree root with forward slashes, such as
            // maps/foo.bsp.
            String name = root.relativize(source.toPath()).toString().replace(File.separatorChar, '/');
            try (InputStream in = Files.newInputStream(source.toPath());
                 OutputStream out = Files.newOutputStream(target.toPath(), StandardOpenOption.CREATE_NEW,
                                                          StandardOpenOption.WRITE)) {
                while (true) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    int read = in.read(buffer);
                    if (read == -1) break;
                    out.write(buffer, 0, read);
                    // addExact throws on overflow instead of wrapping to a negative count.
                    done = Math.addExact(done, read);
                    if (progress != null) progress.update(name, done, total);
                }
            }
            target.setLastModified(source.lastModified());
        }
    }
    /**
     * WORKSHOP rows come from numbered, sidecar-owned folders; the two local kinds come from
     * listLocal.
     */
    public enum Kind { WORKSHOP, LOCAL_FOLDER, LOCAL_GMA
      }
    /** A current snapshot row. Do not retain or mutate it after another directory scan. */
    public static final class Addon {
          final Kind kind;
          /**
           * Folder or file name within its root, which for Workshop rows is the item id as text.
           */
          final String id;
          /**
           * Path at snapshot time; mutators compare it with the path recomputed from id and state
           * to detect changes.
           */
          final File folder;
          /**
           * Which root the row was found in; join-cache rows are always false.
           */
          final boolean enabled;
          /**
           * For Workshop rows the workshop.json contents, for local rows the record from
           * folderMeta or gmaMeta; rows derived from this one share the same object.
           */
          final JSONObject meta;
          /**
           * Set when the same id was found in both roots.
           */
          final boolean conflict;
          /**
           * Bytes, taken from the stored size or computed from disk.
           */
          final long size;
          /**
           * Set only for local folders named in BUILTIN.
           */
          final boolean builtin;
          /** True for content in the disposable join cache rather than the addon folders. */
          final boolean serverCache;
          /**
           * A Workshop row that is not built-in and not in the join cache.
           */
          public Addon(String id, File folder, boolean enabled, JSONObject meta, boolean conflict,
                       long size) {
              this(Kind.WORKSHOP, id, folder, enabled, meta, conflict, size, false);

          }
          public Addon(Kind kind, String id, File folder, boolean enabled, JSONObject meta,
                       boolean conflict, long size, boolean builtin) {
              this(kind, id, folder, enabled, meta, conflict, size, builtin, false);

          }
          public Addon(Kind kind, String id, File folder, boolean enabled, JSONObject meta,
                       boolean conflict, long size, boolean builtin, boolean serverCache) {
              this.kind = kind;
              this.id = id;
              this.folder = folder;
              this.enabled = enabled;
              this.meta = meta;
              this.conflict = conflict;
              this.size = size;
              this.builtin = builtin;
              this.serverCache = serverCache;

          }
          /**
           * Both local kinds count as local; only WORKSHOP does not.
           */
          public boolean local() {
              return kind != Kind.WORKSHOP;
          }
          /**
           * A blank title falls back to the archive stem for local archives and to the id
           * otherwise.
           */
          public String title() {
              String value = meta.optString("title", "").trim();
              if (!value.isEmpty()) return value;
              return kind == Kind.LOCAL_GMA ? GmaArchive.archiveStem(id) : id;
          }
          public String author() { return meta.optString("author", ""); }

    }
    /** Every current row carrying one Workshop collection ID. */
    public static final class Group {
              final String id;
              final String title;
              /**
               * Filled by groups, which adds each row at most once.
               */
              final List<Addon> addons = new ArrayList<>();
              public Group(String id, String title) {
                  this.id = id;
                  this.title = title;

              }
              /**
               * Example: a blank title with id 42 shows as Collection 42.
               */
              public String name() {
                  return title.trim().isEmpty() ? "Collection " + id : title;
              }
              public int enabled() {
                  int result = 0;
                  for (Addon addon : addons) if (addon.enabled) result += 1;
                  return result;

              }
              /**
               * A plain sum of member sizes.
               */
              public long size() {
                  long total = 0;
                  for (Addon addon : addons) total += addon.size;
                  return total;

              }
              /**
               * Counts members whose valid collection list has more than one entry, which are the
               * members removeGroup keeps unless includeShared is set.
               */
              public int shared() {
                  int result = 0;
                  for (Addon addon : addons) {
                      if (mergeCollections(addon.meta.optJSONArray("collections"), null).length() > 1)
                          result += 1;

                  }
                  return result;

              }

    }

}
