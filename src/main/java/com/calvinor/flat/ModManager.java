/*
 * Scans each game's custom content directories into one row per mod name, and renames, marks or
 * deletes the files behind a row to enable, disable or remove it. scan walks the catalog and
 * collects one or two mounted roots per game directory. scanRoot turns each usable folder or VPK
 * into a Candidate, and an Accumulator keyed by lowercased mounted name gathers these into a
 * ModEntry. setEnabled and remove take a ModEntry from an earlier scan and recheck each member
 * against the disk before changing anything. setEnabled plans every rename, marker change and
 * placeholder removal first, applies them in order, and undoes the completed steps in reverse if
 * any step fails.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lists, toggles and removes the mods in each game's custom directories. */
final class ModManager
{
    /**
     * Name of the empty file whose presence inside an unprefixed mod directory marks it disabled.
     * validateMarkerChange accepts it for removal only as a zero-length regular file.
     */
    static final String DISABLED_MARKER = ".sourceandroid-disabled";

    /**
     * Disabling puts this before the canonical name on disk and enabling strips it, so a disabled
     * foo_dir.vpk is stored as this prefix followed by foo_dir.vpk.
     */
    static final String DISABLED_PREFIX = ".sourceandroid-disabled-";
    /**
     * Numbered archives whose stem matches a file with this suffix in the same root are grouped
     * under that file's name.
     */
    private static final String DIRECTORY_VPK_SUFFIX = "_dir.vpk";

    /**
     * Compared with the first four bytes of a file read as a little-endian int, so a file without
     * a .vpk extension can still count as a VPK.
     */
    static final int VPK_HEADER_MARKER = 0x55aa1234;

    /**
     * Captures the stem and the number. For pak01_003.vpk group 1 is pak01, so the descriptor
     * looked up is pak01_dir.vpk.
     */
    private static final Pattern NUMBERED_VPK = Pattern.compile("^(.+)_([0-9]+)\\.vpk$", Pattern.CASE_INSENSITIVE);

    /**
     * Folder names dropped by candidate. The folder name is lowercased before the lookup, so
     * Materials is dropped as well.
     */
    private static final Set<String> UNMOUNTABLE_CONTENT_DIRECTORIES;
    static
    {
        HashSet<String> names = new HashSet<>();
        Collections.addAll(names, "materials", "maps", "resource", "scripts", "sound", "models");
        UNMOUNTABLE_CONTENT_DIRECTORIES = Collections.unmodifiableSet(names);
    }

    private ModManager()
    {
    }

    /**
     * Same as the three-argument scan with no override root, so each game gets only its shared
     * custom directory.
     */
    public static List<GameSection> scan(File customRoot, List<GameContentProfile> catalog) throws IOException
    {
        return scan(customRoot, null, catalog);
    }

    /**
     * Scans, for every distinct game directory in the catalog, the override
     * root's custom directory first and then the shared one. Entries with the
     * same name in both roots are merged into one row.
     */
    public static List<GameSection> scan(File customRoot, File addonOverrideRoot, List<GameContentProfile> catalog) throws IOException
    {
        // Both missing inputs surface as IOException, the same type every other scan failure uses.
        if (customRoot == null)
        {
            throw new IOException("shared content root is unavailable");
        }
        if (catalog == null)
        {
            throw new IOException("game catalog is unavailable");
        }

        ArrayList<GameSection> sections = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (GameContentProfile profile: catalog)
        {
            // Profiles sharing a gameDir produce one section, and the first in catalog order
            // supplies the profile. Null profiles are skipped.
            if (profile == null || !seen.add(profile.gameDir))
            {
                continue;
            }
            File sharedCustom = new File(new File(customRoot, profile.gameDir), "custom");
            ArrayList<File> roots = new ArrayList<>();
            // The override root is added first, so its members come before the shared ones within
            // each merged row.
            if (addonOverrideRoot != null)
            {
                addMountedRoot(roots, new File(new File(addonOverrideRoot,
                    profile.gameDir), "custom"));
            }
            addMountedRoot(roots, sharedCustom);
            // A copy of roots is stored with the section, and scanRoots merges same-named entries
            // across the roots.
            sections.add(new GameSection(profile, new ArrayList<>(roots), scanRoots(roots)));
        }
        return Collections.unmodifiableList(sections);
    }

    /**
     * Skips a candidate whose absolute, normalized path equals an existing root ignoring case, so
     * an override that names the shared directory is scanned once. Links in the path are not
     * resolved.
     */
    private static void addMountedRoot(List<File> roots, File candidate)
    {
        String identity = candidate.getAbsoluteFile().toPath().normalize().toString();
        for (File existing: roots)
        {
            if (existing.getAbsoluteFile().toPath().normalize().toString().equalsIgnoreCase(identity))
            {
                return;
            }
        }
        roots.add(candidate);
    }

    private static List<ModEntry> scanRoots(List<File> roots) throws IOException
    {
        // Keyed by lowercased mounted name, so Foo in one root and foo in another fold into one
        // accumulator. The later sort replaces insertion order.
        LinkedHashMap<String, Accumulator> entries = new LinkedHashMap<>();
        for (File customRoot: roots)
        {
            scanRoot(customRoot, entries);
        }
        List<ModEntry> row = new ArrayList<>();
        for (Accumulator entry: entries.values())
        {
            row.add(entry.finish());
        }
        // Case-insensitive first, then by exact name so that names differing only in case still
        // get a fixed order, e.g. Alpha, alpha, beta.
        row.sort((left, right) ->
        {
            int foldedName = String.CASE_INSENSITIVE_ORDER.compare(left.name, right.name);
            return foldedName != 0 ? foldedName : left.name.compareTo(right.name);
        });
        return Collections.unmodifiableList(row);
    }

    private static void scanRoot(File customRoot, Map<String, Accumulator> entries)
        throws IOException
    {
        // A missing custom directory yields no entries rather than an error.
        if (!customRoot.exists())
        {
            return;
        }
        if (!customRoot.isDirectory())
        {
            throw new IOException("custom path is not a directory: " + customRoot);
        }

        // listFiles returns null when the directory cannot be read, and this is reported instead
        // of treated as empty.
        File[] children = customRoot.listFiles();
        if (children == null)
        {
            throw new IOException("could not inspect " + customRoot);
        }

        // Within one root, folders are added before any VPK, so a new row shared by both starts as
        // FOLDER and turns MIXED when the VPK joins.
        List<Candidate> folders = new ArrayList<>();
        List<Candidate> vpks = new ArrayList<>();
        for (File child: children)
        {
            Candidate candidate = candidate(child);
            if (candidate != null)
            {
                if (candidate.directory)
                {
                    folders.add(candidate);
                }
                else
                {
                    vpks.add(candidate);
                }
            }
        }

        for (Candidate folder: folders)
        {
            add(entries, folder.canonicalName.toLowerCase(Locale.ROOT),
                folder.canonicalName, Kind.FOLDER, folder, false);
        }

        // The descriptor lookup is complete before grouping starts, so a numbered archive finds
        // its descriptor whatever order listFiles returned.
        Map<String, Candidate> directoryVpks = new HashMap<>();
        for (Candidate vpk: vpks)
        {
            if (endsWithIgnoreCase(vpk.canonicalName, DIRECTORY_VPK_SUFFIX))
            {
                directoryVpks.put(vpk.canonicalName.toLowerCase(Locale.ROOT), vpk);
            }
        }
        for (Candidate vpk: vpks)
        {
            String mountedName = vpk.canonicalName;
            Matcher numbered = NUMBERED_VPK.matcher(mountedName);
            // With pak01_dir.vpk present, pak01_000.vpk joins the row under the descriptor's own
            // spelling. Without it, the archive keeps its own name and row.
            if (numbered.matches())
            {
                Candidate descriptor = directoryVpks.get(
                    (numbered.group(1) + DIRECTORY_VPK_SUFFIX).toLowerCase(Locale.ROOT));
                if (descriptor != null)
                {
                    mountedName = descriptor.canonicalName;
                }
            }
            // Only the _dir.vpk file itself is flagged as the descriptor member. Numbered archives
            // merged into its row are not.
            boolean descriptorMember = endsWithIgnoreCase(vpk.canonicalName, DIRECTORY_VPK_SUFFIX);
            add(entries, mountedName.toLowerCase(Locale.ROOT), mountedName,
                Kind.VPK, vpk, descriptorMember);
        }
    }

    /**
     * Returns null for entries that are not listed as mods: symbolic links, names the parser
     * rejects, game directories, plain content folders, trees with no files, and files that
     * neither end in .vpk nor start with the VPK header.
     */
    private static Candidate candidate(File child) throws IOException
    {
        // Tested before anything else, so symbolic links are never listed and later renames and
        // deletes only meet real entries.
        if (Files.isSymbolicLink(child.toPath()))
        {
            return null;
        }
        CustomContentName.Parsed parsed = CustomContentName.parse(child.getName());
        if (parsed == null)
        {
            return null;
        }
        if (child.isDirectory())
        {
            if (new File(child, "gameinfo.txt").isFile())
            {
                // A complete game directory is not listed as a mod.
                return null;
            }
            if (UNMOUNTABLE_CONTENT_DIRECTORIES.contains(parsed.canonicalName.toLowerCase(Locale.ROOT)))
            {
                // Plain content folders such as materials/ are not offered as toggleable mods.
                return null;
            }
            // A tree of empty directories is hidden. setEnabled treats such a tree at its
            // destination as a replaceable placeholder.
            if (isRecursivelyEmpty(child.toPath()))
            {
                return null;
            }
            // A directory counts as disabled when its name is prefixed or it holds the marker file.
            return new Candidate(child.getParentFile(), child, parsed.canonicalName,
                parsed.enabled && !Files.exists(
                    child.toPath().resolve(DISABLED_MARKER),
                    LinkOption.NOFOLLOW_LINKS), true);
        }
        // A .vpk name in any case qualifies at once. The header is read only for other names.
        if (!endsWithIgnoreCase(parsed.canonicalName, ".vpk") && !hasVpkHeader(child))
        {
            return null;
        }
        return new Candidate(child.getParentFile(), child, parsed.canonicalName, parsed.enabled, false);
    }

    /**
     * Loops because read may return fewer bytes than asked. Returns false instead of throwing for
     * non-files, files under four bytes and read errors.
     */
    public static boolean hasVpkHeader(File file)
    {
        if (!file.isFile())
        {
            return false;
        }
        byte[] header = new byte[4];
        try (InputStream input = Files.newInputStream(file.toPath()))
        {
            int offset = 0;
            while (offset < header.length)
            {
                int count = input.read(header, offset, header.length - offset);
                if (count < 0)
                {
                    return false;
                }
                offset += count;
            }
        }
        catch (IOException cannotRead)
        {
            return false;
        }
        // Byte 0 supplies the lowest 8 bits and byte 3 the highest. Masking with 255 stops a
        // negative byte from sign-extending over the higher bits.
        int value = (header[0] & 255) | ((header[1] & 255) << 8)
            | ((header[2] & 255) << 16) | ((header[3] & 255) << 24);
        return value == VPK_HEADER_MARKER;
    }

    /**
     * The first candidate seen for a key supplies the row's display name and starting kind. Later
     * candidates only add members and flags.
     */
    private static void add(Map<String, Accumulator> entries, String key,
        String mountedName, Kind kind, Candidate candidate, boolean descriptor)
    {
        Accumulator accumulator = entries.get(key);
        if (accumulator == null)
        {
            accumulator = new Accumulator(mountedName, kind);
            entries.put(key, accumulator);
        }
        accumulator.add(candidate, descriptor);
    }

    /**
     * Brings every member of the row to the requested state and returns an entry rebuilt from the
     * old members, without rescanning. Members already in that state are skipped. All checks
     * finish before the first change, so a stale row fails without touching the disk.
     */
    public static ModEntry setEnabled(ModEntry entry, boolean enable) throws IOException
    {
        if (entry == null)
        {
            throw new IOException("mod entry is unavailable");
        }
        // A conflicted row holds a prefixed and an unprefixed copy in one root, and is refused
        // because there is no single target state to reach.
        if (entry.conflict)
        {
            throw new IOException("both enabled and disabled copies exist for " + entry.name);
        }

        List<Move> moves = new ArrayList<>();
        List<MarkerChange> markerChanges = new ArrayList<>();
        List<EmptyDirectoryTree> replacedEmptyDirectories = new ArrayList<>();
        for (Member member: entry.members)
        {
            if (member.enabled == enable)
            {
                continue;
            }
            // Each member must sit directly in its custom root after normalization. A file
            // elsewhere is refused.
            Path root = member.customRoot.toPath().toAbsolutePath().normalize();
            if (!Files.isDirectory(root))
            {
                throw new IOException("custom directory is unavailable: " + root);
            }
            Path source = member.file.toPath().toAbsolutePath().normalize();
            if (!root.equals(source.getParent()))
            {
                throw new IOException("refusing to move a mod outside " + root);
            }

            // Rechecks what scan saw. A member that was deleted or replaced by a link since the
            // scan aborts the whole toggle.
            if (Files.isSymbolicLink(source) || !Files.exists(source))
            {
                throw new IOException("mod changed while the menu was open");
            }
            if (member.directory && !Files.isDirectory(source))
            {
                throw new IOException("mod changed while the menu was open");
            }
            if (member.directory && CustomContentName.parse(source.getFileName().toString())
                .enabled)
            {
                // An unprefixed directory stays in place and is toggled by its marker file.
                Path hidden = root.resolve(DISABLED_PREFIX + member.canonicalName);
                // A prefixed copy with content beside this directory blocks the change. An empty
                // tree there does not.
                if (Files.exists(hidden, LinkOption.NOFOLLOW_LINKS) && !isRecursivelyEmpty(hidden))
                {
                    throw new IOException("a file already exists at " + hidden.getFileName());
                }
                Path marker = source.resolve(DISABLED_MARKER);
                // Checked now and again in apply, so a marker that appears between planning and
                // applying still aborts.
                validateMarkerChange(marker, enable);
                markerChanges.add(new MarkerChange(marker, enable));
                continue;
            }

            // For canonical name x, enabling targets x and disabling targets the prefix followed
            // by x.
            Path destination = root.resolve(enable
                ? member.canonicalName : DISABLED_PREFIX + member.canonicalName).normalize();
            // A name whose normalization leaves the root, for example through separators or ..
            // segments, is rejected here.
            if (!root.equals(destination.getParent()))
            {
                throw new IOException("invalid mod name " + member.canonicalName);
            }
            if (!Files.exists(source))
            {
                throw new IOException("mod changed while the menu was open");
            }
            // An empty directory tree at the destination is snapshotted and deleted before the
            // moves. Anything holding a file or link blocks the toggle.
            if (Files.exists(destination))
            {
                if (!isRecursivelyEmpty(destination))
                {
                    throw new IOException("a file already exists at " + destination.getFileName());
                }
                replacedEmptyDirectories.add(snapshotEmptyDirectoryTree(destination));
            }
            moves.add(new Move(source, destination, member.descriptor));
            if (member.directory && enable
                && Files.exists(source.resolve(DISABLED_MARKER), LinkOption.NOFOLLOW_LINKS))
            {
                // A renamed directory may also carry a marker; drop it after the move.
                validateMarkerChange(source.resolve(DISABLED_MARKER), true);
                // The marker is deleted at its path after the move, because marker changes run
                // only after all moves are done.
                markerChanges.add(new MarkerChange(destination.resolve(DISABLED_MARKER), true));
            }
        }

        // When enabling, descriptors move last; when disabling, first. Ties go by source name
        // ignoring case. Enabling pak01_dir.vpk with pak01_000.vpk moves the archive, then the
        // descriptor.
        moves.sort((left, right) ->
        {
            if (left.descriptor != right.descriptor)
            {
                return enable ? left.descriptor ? 1 : -1
                    : left.descriptor ? -1 : 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(
                left.source.getFileName().toString(), right.source.getFileName().toString());
        });

        // These lists record only the steps that finished, so rollback undoes just those.
        List<Move> completed = new ArrayList<>();
        List<MarkerChange> completedMarkerChanges = new ArrayList<>();
        List<EmptyDirectoryTree> preparedEmptyDirectories = new ArrayList<>();
        try
        {
            for (EmptyDirectoryTree emptyDirectory: replacedEmptyDirectories)
            {
                // Recorded before its deletion starts, so a partly deleted tree is still recreated
                // if the deletion fails midway.
                preparedEmptyDirectories.add(emptyDirectory);
                deleteEmptyDirectoryTree(emptyDirectory.root);
            }
            for (Move move: moves)
            {
                Files.move(move.source, move.target);
                completed.add(move);
            }
            for (MarkerChange markerChange: markerChanges)
            {
                markerChange.apply();
                completedMarkerChanges.add(markerChange);
            }
        }
        catch (IOException | RuntimeException error)
        {
            // Rollback runs against the order of application: marker changes newest first, then
            // moves newest first, then recreating deleted placeholders. Rollback errors are
            // attached as suppressed exceptions and the original error is rethrown.
            for (int index = completedMarkerChanges.size() - 1; index >= 0; index--)
            {
                try
                {
                    completedMarkerChanges.get(index).rollback();
                }
                catch (IOException rollbackError)
                {
                    error.addSuppressed(rollbackError);
                }
            }
            // Failures from undoing moves are chained onto the first one, which is then attached
            // to the original error.
            IOException rollbackFailure = null;
            for (int index = completed.size() - 1; index >= 0; index--)
            {
                Move move = completed.get(index);
                try
                {
                    Files.move(move.target, move.source);
                }
                catch (IOException rollbackError)
                {
                    if (rollbackFailure == null)
                    {
                        rollbackFailure = rollbackError;
                    }
                    else
                    {
                        rollbackFailure.addSuppressed(rollbackError);
                    }
                }
            }
            if (rollbackFailure != null)
            {
                error.addSuppressed(rollbackFailure);
            }
            // Placeholders come back last, after moves back have vacated their paths.
            // createDirectories leaves a directory that already exists as it is.
            for (EmptyDirectoryTree emptyDirectory: preparedEmptyDirectories)
            {
                try
                {
                    emptyDirectory.restore();
                }
                catch (IOException rollbackError)
                {
                    error.addSuppressed(rollbackError);
                }
            }
            throw error;
        }

        // Each member takes the requested state, so for a non-empty row the result has enabled
        // equal to enable and mixed false.
        Accumulator rebuilt = new Accumulator(entry.name, entry.kind);
        for (Member member: entry.members)
        {
            File path = member.file;
            if (member.enabled != enable && (!member.directory
                || !CustomContentName.parse(path.getName()).enabled))
            {
                // Renamed members get their new name; marker-toggled directories keep their path.
                path = new File(member.customRoot, CustomContentName.physicalName(
                    member.canonicalName, enable));
            }
            // A marker-toggled directory keeps its path but records the requested state, because
            // its marker now decides that state.
            rebuilt.add(new Candidate(member.customRoot, path, member.canonicalName,
                enable, member.directory), member.descriptor);
        }
        return rebuilt.finish();
    }

    /**
     * Removes every member represented by the row, descriptors last. All members
     * are validated first so a changed row deletes nothing.
     */
    public static void remove(ModEntry entry) throws IOException
    {
        if (entry == null)
        {
            throw new IOException("mod entry is unavailable");
        }
        List<Member> members = new ArrayList<>(entry.members);
        // List.sort is stable and false sorts before true, so non-descriptor members are deleted
        // first and keep their relative order.
        members.sort((left, right) -> Boolean.compare(left.descriptor, right.descriptor));
        for (Member member: members)
        {
            Path root = member.customRoot.toPath().toAbsolutePath().normalize();
            Path source = member.file.toPath().toAbsolutePath().normalize();
            if (!root.equals(source.getParent()))
            {
                throw new IOException("refusing to delete a mod outside " + root);
            }
            // The member must still be the same type scan saw. A folder that became a file, or the
            // reverse, aborts before any deletion.
            if (Files.isSymbolicLink(source)
                || !Files.exists(source, LinkOption.NOFOLLOW_LINKS)
                || member.directory != Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS))
            {
                throw new IOException("mod changed while the menu was open");
            }
        }

        for (Member member: members)
        {
            // Deletions run in the sorted order, and an exception stops the loop at that member.
            deleteTree(member.file.toPath());
        }
    }

    /**
     * Deletes children before their directory. A link is deleted as an entry and not followed,
     * because the directory test does not follow links.
     */
    private static void deleteTree(Path path) throws IOException
    {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
        {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(path))
            {
                for (Path child: children)
                {
                    deleteTree(child);
                }
            }
        }
        Files.deleteIfExists(path);
    }

    /**
     * Enabling needs the marker to be a zero-length regular file that is not a link. Disabling
     * needs no marker to exist yet. Anything else throws, so an unexpected marker blocks the
     * change.
     */
    private static void validateMarkerChange(Path marker, boolean enable) throws IOException
    {
        if (enable)
        {
            if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
                || Files.size(marker) != 0L)
            {
                throw new IOException("invalid disabled marker: " + marker);
            }
        }
        else if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS))
        {
            throw new IOException("mod changed while the menu was open");
        }
    }

    /**
     * Case-insensitive suffix test, e.g. PAK01_DIR.VPK ends with _dir.vpk.
     */
    private static boolean endsWithIgnoreCase(String value, String suffix)
    {
        return value.length() >= suffix.length()
            && value.regionMatches(true, value.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * True only for a real directory tree that holds nothing but empty
     * directories. Symlinks and regular files count as content; this predicate
     * never deletes anything.
     */
    private static boolean isRecursivelyEmpty(Path path) throws IOException
    {
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path))
        {
            return false;
        }
        try (DirectoryStream<Path> children = Files.newDirectoryStream(path))
        {
            for (Path child: children)
            {
                if (!isRecursivelyEmpty(child))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects the root and every directory below it in pre-order, so each parent is listed before
     * its children.
     */
    private static EmptyDirectoryTree snapshotEmptyDirectoryTree(Path root) throws IOException
    {
        ArrayList<Path> directories = new ArrayList<>();
        collectEmptyDirectories(root, directories);
        return new EmptyDirectoryTree(root, directories);
    }

    /**
     * Throws on the first file or link, so a tree that gained content after the earlier emptiness
     * check is not snapshotted.
     */
    private static void collectEmptyDirectories(Path path, List<Path> directories) throws IOException
    {
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path))
        {
            throw new IOException("refusing to remove non-empty custom target " + path);
        }
        directories.add(path);
        try (DirectoryStream<Path> children = Files.newDirectoryStream(path))
        {
            for (Path child: children)
            {
                collectEmptyDirectories(child, directories);
            }
        }
    }

    /**
     * Deletes bottom-up and throws on the first file or link, so it removes only directories. A
     * failure can leave part of the tree deleted, and the snapshot's restore recreates it.
     */
    private static void deleteEmptyDirectoryTree(Path path) throws IOException
    {
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path))
        {
            throw new IOException("refusing to remove non-empty custom target " + path);
        }
        try (DirectoryStream<Path> children = Files.newDirectoryStream(path))
        {
            for (Path child: children)
            {
                deleteEmptyDirectoryTree(child);
            }
        }
        Files.delete(path);
    }

    /**
     * FOLDER or VPK while every member is of that type, MIXED once both appear.
     */
    public enum Kind
    {
        FOLDER, VPK, MIXED
    }

    /**
     * One on-disk entry as scan saw it. For directories, enabled also reflects the marker file,
     * not just the name prefix.
     */
    public static final class Candidate
    {
        final File customRoot;
        final File file;
        final String canonicalName;
        final boolean enabled;
        final boolean directory;

        public Candidate(File customRoot, File file, String canonicalName,
            boolean enabled, boolean directory)
        {
            this.customRoot = customRoot;
            this.file = file;
            this.canonicalName = canonicalName;
            this.enabled = enabled;
            this.directory = directory;
        }
    }

    /**
     * A Candidate plus whether it is the row's _dir.vpk descriptor. setEnabled and remove act on
     * these.
     */
    public static final class Member
    {
        final File customRoot;
        final File file;
        final String canonicalName;
        final boolean enabled;
        final boolean descriptor;
        final boolean directory;

        public Member(Candidate candidate, boolean descriptor)
        {
            customRoot = candidate.customRoot;
            file = candidate.file;
            canonicalName = candidate.canonicalName;
            enabled = candidate.enabled;
            this.descriptor = descriptor;
            directory = candidate.directory;
        }
    }

    /**
     * Gathers one row's members and running flags, which finish turns into a ModEntry.
     */
    public static final class Accumulator
    {
        final String name;
        Kind kind;
        final List<Member> members = new ArrayList<>();
        /**
         * Maps root path plus lowercased canonical name to 1 when the file name parses as enabled
         * and 2 otherwise. A second state for the same key sets conflict.
         */
        final Map<String, Integer> statesByCanonicalName = new HashMap<>();
        boolean anyEnabled;
        boolean anyDisabled;
        boolean anyFolderEnabled;
        boolean anyVpkEnabled;
        boolean hasDescriptor;
        boolean anyDescriptorEnabled;
        boolean conflict;

        public Accumulator(String name, Kind kind)
        {
            this.name = name;
            this.kind = kind;
        }

        public void add(Candidate candidate, boolean descriptor)
        {
            Kind candidateKind = candidate.directory ? Kind.FOLDER : Kind.VPK;
            if (kind != candidateKind)
            {
                kind = Kind.MIXED;
            }
            members.add(new Member(candidate, descriptor));
            anyEnabled |= candidate.enabled;
            anyDisabled |= !candidate.enabled;
            anyFolderEnabled |= candidate.directory && candidate.enabled;
            anyVpkEnabled |= !candidate.directory && candidate.enabled;
            hasDescriptor |= descriptor;
            anyDescriptorEnabled |= descriptor && candidate.enabled;
            // Taken from the file name alone, so a directory disabled only by its marker still
            // counts as 1.
            int state = CustomContentName.parse(candidate.file.getName()).enabled ? 1 : 2;
            // A conflict is a prefixed and an unprefixed copy of the same name within one root.
            String scopedKey = candidate.customRoot.getAbsoluteFile().toPath()
                .normalize() + "\0" + candidate.canonicalName.toLowerCase(Locale.ROOT);
            Integer previous = statesByCanonicalName.put(scopedKey, state);
            if (previous != null && previous != state)
            {
                conflict = true;
            }
        }

        /**
         * The row is enabled when any folder member is. Otherwise it follows the descriptor if
         * there is one, else any enabled VPK. So an enabled archive beside a disabled descriptor
         * leaves the row off. mixed means enabled and disabled members both exist.
         */
        public ModEntry finish()
        {
            return new ModEntry(name, kind, new ArrayList<>(members),
                anyFolderEnabled || (hasDescriptor ? anyDescriptorEnabled : anyVpkEnabled),
                anyEnabled && anyDisabled, conflict);
        }
    }

    /**
     * Snapshot of a placeholder tree that setEnabled deletes, kept so a failed toggle can recreate
     * it.
     */
    public static final class EmptyDirectoryTree
    {
        final Path root;
        final List<Path> directories;

        public EmptyDirectoryTree(Path root, List<Path> directories)
        {
            this.root = root;
            this.directories = directories;
        }

        public void restore() throws IOException
        {
            for (Path directory: directories)
            {
                Files.createDirectories(directory);
            }
        }
    }

    /**
     * One game's scan result: the custom roots scanned, override first, and the sorted rows.
     */
    public static final class GameSection
    {
        final GameContentProfile profile;
        final List<File> mountedRoots;
        final List<ModEntry> mods;

        public GameSection(GameContentProfile profile, List<File> mountedRoots, List<ModEntry> mods)
        {
            this.profile = profile;
            this.mountedRoots = Collections.unmodifiableList(mountedRoots);
            this.mods = mods;
        }
    }

    /**
     * One row as shown to the user. members is wrapped unmodifiable and gives setEnabled and
     * remove the files to act on.
     */
    public static final class ModEntry
    {
        final String name;
        Kind kind;
        final List<Member> members;
        final boolean enabled;
        final boolean mixed;
        final boolean conflict;

        public ModEntry(String name, Kind kind, List<Member> members,
            boolean enabled, boolean mixed, boolean conflict)
        {
            this.name = name;
            this.kind = kind;
            this.members = Collections.unmodifiableList(members);
            this.enabled = enabled;
            this.mixed = mixed;
            this.conflict = conflict;
        }
    }

    /**
     * Planned deletion of a marker when enabled is true, or its creation when false.
     */
    public static final class MarkerChange
    {
        final Path marker;
        final boolean enabled;

        public MarkerChange(Path marker, boolean enabled)
        {
            this.marker = marker;
            this.enabled = enabled;
        }

        /**
         * Revalidates before acting, so a marker changed since planning aborts. createFile also
         * fails if a marker already exists.
         */
        public void apply() throws IOException
        {
            validateMarkerChange(marker, enabled);
            if (enabled)
            {
                Files.delete(marker);
            }
            else
            {
                Files.createFile(marker);
            }
        }

        /**
         * Undoes apply: recreates a deleted marker, or deletes a created one after checking that
         * it is still an empty regular file.
         */
        public void rollback() throws IOException
        {
            if (enabled)
            {
                Files.createFile(marker);
            }
            else
            {
                validateMarkerChange(marker, true);
                Files.delete(marker);
            }
        }
    }

    /**
     * One planned rename. descriptor decides its place in setEnabled's sort.
     */
    public static final class Move
    {
        final Path source;
        final Path target;
        final boolean descriptor;

        public Move(Path source, Path target, boolean descriptor)
        {
            this.source = source;
            this.target = target;
            this.descriptor = descriptor;
        }
    }
}
