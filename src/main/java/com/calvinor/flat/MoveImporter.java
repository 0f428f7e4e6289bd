/*
 * Moves a set of game folders from a user-selected parent into a storage folder through a staging
 * directory, so an interrupted import can be resumed. The move method first checks whether storage
 * can be adopted as it is, with no moves. Otherwise it writes a journal into the stage, proves
 * that atomic rename works, renames each folder into the stage, then swaps each staged folder into
 * place and parks any replaced folder under a per-run previous folder. Marker files record the
 * source, completion and a finished stage, and the stage is cleared last, so each later call can
 * tell which phase it is resuming.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Staged direct import. */
final class MoveImporter {
    static final String PENDING = ".sourceandroid-move";
    private static final String ORIGIN = ".sourceandroid-source";
    static final String LEGACY_PORTAL2_COMPLETE = ".portal2android-complete";
    static final String COMPLETE = ".sourceandroid-complete";
    /**
     * Journal layout: the source path, the run UUID, "owned" or "preserve", then one folder name
     * per line, so a valid record has at least four lines.
     */
    private static final String JOURNAL = ".plan";

    public interface Progress {
        void update(String status, int percent) throws IOException;
    }

    /** Thrown when the atomic rename probe fails before a move has been recorded. */
    public static final class MoveUnavailable extends IOException {
        public MoveUnavailable(IOException cause) { super(cause.getMessage(), cause); }
    }

    public static void move(File selected, File sharedFiles, Progress progress)
            throws IOException {
        move(selected, sharedFiles, GameContentProfile.DEFAULT, progress);
    }

    public static void move(File selected, File parent, GameContentProfile profile,
                            Progress progress) throws IOException {
        progress.update("Checking core game files…", 0);
        File source = selected.getCanonicalFile();
        File storage = parent.getCanonicalFile();
        if (!source.isDirectory() || source.getPath().contains("\n")
                || source.getPath().contains("\r"))
            throw new IOException("Select a local game folder with a valid name.");

        File stage = new File(storage, PENDING);
        File journal = new File(stage, JOURNAL);
        File prepared = new File(stage, ".prepared");
        File origin = new File(storage, ORIGIN);
        // A .done marker means the last move finished but clearing the stage did not, so the stage
        // is cleared here to keep it from looking like a pending move.
        if (new File(stage, ".done").isFile()) clearFinishedStage(stage);
        // An empty stage from an aborted start is removed so the adoption branch below can still
        // run.
        if (stage.isDirectory() && stage.list() != null && stage.list().length == 0)
            Files.delete(stage.toPath());
        // Adoption is taken only with no stage, when the user picked storage itself, or when
        // origin names this same source and the source no longer holds a complete set because its
        // content was already moved.
        if (!stage.exists() && (source.equals(storage)
                || origin.isFile() && new String(Files.readAllBytes(origin.toPath()),
                    StandardCharsets.UTF_8).equals(source.getPath())
                && !GameFolder.complete(profile, GameFolder.select(source)))) {
            GameFolder.check(profile, storage);
            GameMedia.protectExistingContent(storage);
            Storage.atomicText(origin, source.getPath());
            Storage.atomicText(new File(storage, COMPLETE),
                "SourceAndroid content v1\n");
            progress.update("Game files are ready.", 100);
            return;
        }
        // A source inside storage would put the stage and targets inside the folders being moved.
        if (source.toPath().startsWith(storage.toPath()))
            throw new IOException("Select a separate game parent folder, or select srceng itself to use existing files.");

        List<String> folders;
        String id;
        boolean owned;
        // On resume the journal fixes the source, id, ownership and folder list, so the user must
        // select the same source path again.
        if (journal.isFile()) {
            List<String> lines = Files.readAllLines(journal.toPath(), StandardCharsets.UTF_8);
            if (lines.size() < 4) throw new IOException("Invalid pending move record; files were preserved.");
            if (!lines.get(0).equals(source.getPath()))
                throw new IOException("Finish the interrupted move by selecting its original parent folder: " + lines.get(0));
            id = lines.get(1);
            owned = lines.get(2).equals("owned");
            folders = new ArrayList<>(lines.subList(3, lines.size()));
            // The id becomes part of the previous folder's name, so only the 36-character UUID
            // shape is accepted.
            if (!id.matches("[a-f0-9-]{36}"))
                throw new IOException("Invalid pending move record; files were preserved.");
        } else {
            // With no journal, only a leftover .plan.tmp is tolerated; any other entry is an
            // unknown state, and the stage is left untouched.
            if (stage.exists()) {
                String[] items = stage.list();
                if (items == null || Arrays.stream(items)
                        .anyMatch(name -> !name.equals(".plan.tmp")))
                    throw new IOException("Unrecognized pending move; files were preserved at " + stage);
            }
            folders = GameFolder.select(source);
            for (String folder : folders)
                if (storage.toPath().startsWith(new File(source, folder).toPath()))
                    throw new IOException("Select a separate game parent folder, or select the destination itself to use existing files.");
            id = UUID.randomUUID().toString();
            // When storage already carries a current or legacy completion marker, the run is owned
            // and the replaced installation is deleted after success; otherwise it is preserved.
            owned = new File(storage, COMPLETE).isFile()
                    || new File(storage, LEGACY_PORTAL2_COMPLETE).isFile();
        }
        Set<String> targets = new HashSet<>();
        for (String folder : folders) {
            String target = destination(folder);
            // A null mapping, or a second folder mapping to the same target, stops the run before
            // anything moves, because the second add returns false.
            if (target == null || !targets.add(target))
                throw new IOException("Duplicate or invalid game folder: " + folder);
        }
        if (!GameFolder.complete(profile, targets))
            throw new IOException("Missing required game folders for " + profile.displayName);

        File previous = new File(storage, ".sourceandroid-previous-" + id);
        // Once .prepared exists a resumed call skips staging and goes straight to activation.
        if (!prepared.isFile()) {
            for (String folder : folders) {
                File source_part = new File(source, folder);
                File staged_part = new File(stage, destination(folder));
                // After partial staging each folder should exist in exactly one place, so finding
                // both copies is ambiguous and the run stops.
                if (source_part.exists() && staged_part.exists())
                    throw new IOException("Both source and staged folders exist: "
                            + folder + ". Neither was overwritten.");
                core(source_part.exists() ? source_part : staged_part, folder);
            }
            progress.update("Preparing direct move…", 10);
            Storage.mkdir(stage);
            try {
                // The temporary probe proves atomic same-device rename; it never moves real content.
                File probe_source = Files.createTempDirectory(source.toPath(),
                    ".sourceandroid-move-").toFile(),
                     probe_target = new File(stage, probe_source.getName());
                try {
                    rename(probe_source, probe_target);
                    rename(probe_target, probe_source);
                } finally {
                    Files.deleteIfExists(probe_source.toPath());
                    Files.deleteIfExists(probe_target.toPath());
                }
            } catch (IOException direct) {
                // MoveUnavailable is thrown only while no journal exists, signalling that nothing
                // was recorded; on a resumed run the plain exception is rethrown.
                if (!journal.isFile()) throw new MoveUnavailable(direct);
                throw direct;
            }
            // The journal is written after the probe and before the first real rename, so every
            // moved folder is already recorded.
            if (!journal.isFile())
                Storage.atomicText(journal, source.getPath()
                    + "\n" + id + "\n" + (owned ? "owned" : "preserve") + "\n"
                    + String.join("\n", folders) + "\n");

            int copied = 0;
            for (String folder : folders) {
                // With four folders the percentages are 10, 22, 35 and 47, since integer division
                // gives 0, 12, 25 and 37 added to 10.
                progress.update("Moving folder " + (++copied) + " of "
                    + folders.size() + " · " + folder, 10 + (copied - 1) * 50 / folders.size());
                File source_part = new File(source, folder);
                File staged_part = new File(stage, destination(folder));
                // Folders already staged by an interrupted run are skipped, so repeating the loop
                // is harmless.
                if (!staged_part.exists()) rename(source_part, staged_part);
            }
            Storage.atomicText(prepared, "ready\n");
        }
        int activated= 0;
        for (String folder: folders) {
            String target= destination(folder);
            File staged= new File(stage, target), live= new File(storage, target);
            File old= new File(previous, target);
            progress.update("Activating folder " + (++activated) + " of " + folders.size()
                    + " · " + folder, 60 + (activated - 1) * 25 / folders.size());
            core(staged.exists() ? staged : live, folder);
            GameMedia.hide(staged.exists() ? staged : live);
            boolean gmod = profile != null && "garrysmod".equals(profile.id);
            // For the garrysmod profile an existing live platform folder stays in place; staged
            // files fill in only what it lacks, and the staged remainder is parked as
            // platform.unused.
            if (staged.exists() && gmod && "platform".equals(target) && live.isDirectory()) {
                GameMedia.hide(live);
                mergeMissing(staged, live);
                Storage.mkdir(previous);
                rename(staged, new File(previous, target + ".unused"));
            } else if (staged.exists()) {
                // Existing addons are carried into the staged garrysmod folder before the live one
                // is parked, so they survive the swap.
                if (gmod && "garrysmod".equals(target) && live.isDirectory()) carryAddons(live, staged);
                // A live folder is parked under previous before the staged one takes its name; on
                // resume, a folder whose staged copy is already gone is left as it is.
                if (live.exists()) {
                    Storage.mkdir(previous);
                    rename(live, old);
                }
                rename(staged, live);
            }
        }
        // Origin and completion are written before cleanup, so an interruption after this point
        // still leaves a complete install.
        Storage.atomicText(origin, source.getPath());
        Storage.atomicText(new File(storage, COMPLETE), "SourceAndroid content v1\n");
        progress.update("Finishing · clearing previous installation…", 90);
        // Completion is recorded before optional cleanup.
        if (owned && previous.exists()) Storage.delete(previous);
        // .done is written before clearing, so a crash while clearing is finished by the .done
        // check on the next call.
        Storage.atomicText(new File(stage, ".done"), "complete\n");
        clearFinishedStage(stage);
        progress.update("Game files are ready.", 100);
    }

    private static String destination(String folder) { return GameFolder.destination(folder); }

    private static void core(File folder, String parent) throws IOException {
        GameFolder.core(folder, parent);
    }

    public static void mergeMissing(File source, File target) throws IOException {
        // Check first, then insert only absent files. No existing user file is replaced.
        File[] children = source.listFiles();
        if (children == null) throw new IOException("Cannot read " + source);
        Storage.mkdir(target);
        // For each archive base name whose _dir.vpk already exists in target, none of the source's
        // parts are moved; with pak01_dir.vpk and pak01_000.vpk in source and pak01_dir.vpk in
        // target, both are skipped even if target lacks pak01_000.vpk.
        Set<String> presentArchives = new HashSet<>();
        Pattern part = Pattern.compile("(?i)(.+)_(?:dir|[0-9]{3})\\.vpk");
        for (File child : children) {
            Matcher parts = part.matcher(child.getName());
            if (parts.matches() && new File(target, parts.group(1) + "_dir.vpk").exists())
                presentArchives.add(parts.group(1).toLowerCase(Locale.ROOT));
        }
        for (File child : children) {
            // Symbolic links are never followed or moved.
            if (Files.isSymbolicLink(child.toPath())) continue;
            File destination = new File(target, child.getName());
            if (child.isDirectory()) {
                if (!destination.exists()) rename(child, destination);
                else if (destination.isDirectory()) mergeMissing(child, destination);
            } else {
                Matcher parts = part.matcher(child.getName());
                if ((!parts.matches() || !presentArchives.contains(parts.group(1).toLowerCase(Locale.ROOT)))
                        && !destination.exists()) rename(child, destination);
            }
        }
    }

    /**
     * Each entry of the live addons and addons_disabled folders moves into the staged counterpart
     * unless a same-named entry is already there; a missing or unreadable folder is skipped.
     */
    public static void carryAddons(File live, File staged) throws IOException {
        for (String directory : new String[] { "addons", "addons_disabled" }) {
            File[] children = new File(live, directory).listFiles();
            if (children == null) continue;
            File targetParent = new File(staged, directory);
            for (File child : children) {
                File destination = new File(targetParent, child.getName());
                if (!destination.exists()) rename(child, destination);
            }
        }
    }

    private static void clearFinishedStage(File stage) throws IOException {
        String[] children = stage.list();
        // The stage's children are deleted before the stage itself, because Files.delete fails on
        // a non-empty directory.
        if (children != null) for (String child : children) Storage.delete(new File(stage, child));
        Files.delete(stage.toPath());
    }

    private static void rename(File from, File to) throws IOException {
        Storage.mkdir(to.getParentFile());
        // ATOMIC_MOVE makes the rename fail rather than fall back to copying, which is what the
        // probe relies on to prove same-device moves.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
}
