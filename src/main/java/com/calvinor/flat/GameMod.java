package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A Source mod folder started on top of a game: its id, its write folder and its search paths. */
final class GameMod {
    final String id;
    final File folder;
    private final String gameInfo;

    private GameMod(String id, File folder, String gameInfo) {
        this.id = id;
        this.folder = folder;
        this.gameInfo = gameInfo;
    }

    /** Reads the mod from its folder, which must hold a gameinfo.txt with search paths. */
    static GameMod read(File modPath) throws IOException {
        File folder = modPath.getCanonicalFile();
        File info = new File(folder, "gameinfo.txt");
        if (!info.isFile()) throw new IOException("Missing gameinfo.txt in the mod folder " + folder + ".");
        if (!folder.getName().matches("[A-Za-z0-9_.-]+") || folder.getName().startsWith("."))
            throw new IOException("The mod folder name can only use letters, digits, dots, dashes and underscores.");
        String text = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8);
        if (searchPaths(text) < 0) throw new IOException("The mod's gameinfo.txt has no SearchPaths block.");
        return new GameMod(folder.getName(), folder, text);
    }

    /** The mod's own write folder below the storage root, ending in the game folder name. */
    File userDirectory(File storageRoot, GameContentProfile profile) {
        return new File(storageRoot, "mods/" + id + "/" + profile.gameDir);
    }

    /**
     * The mod's gameinfo.txt as the engine reads it from the user folder: the mod folder is
     * searched first, and paths below all Source engine paths point at the game content.
     */
    String runtimeGameInfo(File content, File user, GameContentProfile profile) {
        String text = gameInfo.replace("|all_source_engine_paths|", content.getAbsolutePath() + "/");
        int open = searchPaths(text);
        return text.substring(0, open + 1) + "\n   Game " + folder.getAbsolutePath() + text.substring(open + 1);
    }

    /** The same map names that LaunchArguments accepts for +map: slash-separated plain parts. */
    static boolean validMap(String map) {
        return map != null && map.matches("[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*");
    }

    /** The index of the brace that opens the SearchPaths block, or -1. */
    private static int searchPaths(String text) {
        int at = text.toLowerCase(java.util.Locale.ROOT).indexOf("searchpaths");
        return at < 0 ? -1 : text.indexOf('{', at);
    }
}
