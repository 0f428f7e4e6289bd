/*
 * Prepares the app's private storage before a game launch: it checks the bundled runtime archive
 * against its shipped checksum, unpacks it into a staging folder and publishes that as the runtime
 * folder, then builds the per-game user folder. The user folder gets its gameinfo.txt, a seeded
 * config.cfg, two one-time config migrations and settings configs generated from shared
 * preferences. The runtime step runs before the user step because config.cfg is seeded from a file
 * inside the runtime folder.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class RuntimeAssets {
    /**
     * Console variable name that stripSeededQueueMode matches, ignoring case.
     */
    private static final String QUEUE_MODE = "mat_queue_mode";
    /**
     * Written verbatim as the user folder's gameinfo.txt when no mod is given and the profile id
     * is "portal2".
     */
    private static final String PORTAL2_GAMEINFO = """
            "GameInfo"
            {
             game "PORTAL 2"
             title "PORTAL 2"
             gamelogo 0
             SupportsDX8 0
             SupportsXbox360 0
             FileSystem
             {
              SteamAppId 620
              ToolsAppId 211
              SearchPaths
              {
               Mod+Mod_Write+Default_Write_Path |gameinfo_path|.
               Game update
               Game portal2_dlc2/pak01.vpk
               Game portal2_dlc2
               Game portal2_dlc1/pak01.vpk
               Game portal2_dlc1
               Game portal2/pak01.vpk
               Game portal2
               Game+Platform portal2_platform
               Game+Platform platform
              }
             }
            }
            """;

    public RuntimeAssets() {
    }

    /**
     * Folder under the app's internal files directory that prepare fills from runtime.zip.
     */
    public static File runtime(Context ctx) {
        return new File(ctx.getFilesDir(), "runtime");
    }

    /**
     * Reads the whole asset as UTF-8 text, passing a 1 MiB limit to Storage.copy.
     */
    public static String assetText(Context ctx, String name) throws IOException {
        try (InputStream input = ctx.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            Storage.copy(input, output, 1024L * 1024);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static void prepare(Context ctx, GameContentProfile profile) throws IOException {
        prepare(ctx, profile, null);
    }

    /**
     * With a mod, the mod chooses the user folder and supplies gameinfo.txt; with null, the
     * profile's default user folder and built-in gameinfo rules apply.
     */
    public static void prepare(Context ctx, GameContentProfile profile, GameMod mod) throws IOException {
        // Storage's recovery steps run first, before the runtime identity is read or replaced.
        Storage.recoverContent(ctx);
        File engine = runtime(ctx);
        Storage.recover(engine);
        // The bundled runtime is only unpacked when its checksum asset is shipped.
        boolean engineReady;
        // The probe only tests whether the asset can be opened; an IOException marks it absent and
        // skips unpacking, leaving any existing runtime folder as it is.
        try {
            InputStream probe = ctx.getAssets().open("runtime.sha256");
            engineReady = true;
            if (probe != null) {
                try {
                    probe.close();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException absent) {
            engineReady = false;
        }
        if (engineReady) {
            // The trimmed checksum text doubles as the runtime identity: it is compared exactly,
            // without trimming, against .identity and later written as .identity.
            String expected = assetText(ctx, "runtime.sha256").trim();
            File identity = new File(engine, ".identity");
            // Hashing and extraction run only when .identity is missing or differs, so a launch
            // with an unchanged APK skips both.
            if (!identity.isFile() || !new String(Files.readAllBytes(identity.toPath()), StandardCharsets.UTF_8).equals(expected)) {
                try {
                    // The whole archive is hashed in 256 KiB reads before anything is extracted,
                    // so a mismatch throws before the staging folder is touched.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream m = ctx.getAssets().open("runtime.zip")) {
                        byte[] b = new byte[262144];
                        for (int n; (n = m.read(b)) != -1; ) digest.update(b, 0, n);
                    }
                    StringBuilder built = new StringBuilder();
                    // Two lowercase hex digits per byte, 64 characters in all; a byte of -1
                    // becomes 255 and then "ff", so the shipped checksum must be lowercase hex to
                    // match.
                    for (byte x : digest.digest()) built.append(String.format(Locale.ROOT, "%02x", x & 0xff));
                    if (!built.toString().equals(expected))
                        throw new IOException("Runtime package checksum failed. Reinstall the APK.");
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
                // A staging folder left by an earlier interrupted run is deleted first, so no
                // stale files reach the published runtime.
                File staged = new File(ctx.getFilesDir(), "runtime.pending");
                if (staged.exists()) Storage.delete(staged);
                Storage.mkdir(staged);
                try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(ctx.getAssets().open("runtime.zip")))) {
                    ZipEntry entry;
                    // One 1 GiB budget is shared by all entries: each copy receives what remains
                    // and the bytes it copied are subtracted.
                    long budget = 1024L * 1024 * 1024;
                    while ((entry = zip.getNextEntry()) != null) {
                        File out = Storage.child(staged, entry.getName());
                        if (entry.isDirectory()) Storage.mkdir(out);
                        else {
                            // Parent folders are created for every file entry, as an archive need
                            // not list directory entries before their files.
                            Storage.mkdir(out.getParentFile());
                            try (OutputStream o = new FileOutputStream(out)) {
                                budget -= Storage.copy(zip, o, budget);
                            }
                        }
                        zip.closeEntry();
                    }
                }
                // The identity file is written last, so a staged tree carries it only after every
                // entry has been extracted.
                Storage.atomicText(new File(staged, ".identity"), expected);
                Storage.publish(staged, engine);
            }
        }
        File user = mod == null ? Storage.user(ctx, profile) : mod.userDirectory(Storage.root(ctx), profile);
        Storage.mkdir(user);
        Storage.recoverUser(user);
        Storage.mkdir(new File(user, "cfg"));
        Storage.mkdir(new File(user, "save"));
        // A mod's gameinfo wins; otherwise "portal2" gets the built-in text, "garrysmod" gets a
        // copy of the game folder's file, and any other profile gets no gameinfo.txt here.
        if (mod != null)
            Storage.atomicText(new File(user, "gameinfo.txt"), mod.runtimeGameInfo(Storage.content(ctx, profile), user, profile));
        else if ("portal2".equals(profile.id))
            Storage.atomicText(new File(user, "gameinfo.txt"), PORTAL2_GAMEINFO);
        else if ("garrysmod".equals(profile.id)) {
            File gameInfo = new File(Storage.content(ctx, profile), "garrysmod/gameinfo.txt");
            // A missing source file aborts prepare before any config file is written.
            if (!gameInfo.isFile()) throw new IOException("Missing garrysmod/gameinfo.txt in the game folder.");
            Storage.atomicText(new File(user, "gameinfo.txt"),
                    new String(Files.readAllBytes(gameInfo.toPath()), StandardCharsets.UTF_8));
        }
        File cfg = new File(user, "cfg/config.cfg");
        File first = new File(engine, "cfg/android_first_run.cfg");
        // config.cfg is seeded from the runtime's first-run file only when it does not exist yet,
        // so a user's existing config is never overwritten here.
        if (!cfg.exists() && first.exists()) Files.copy(first.toPath(), cfg.toPath());
        // Each migration runs once per user folder; its marker file records that it has run.
        migrateAudioDefaults(cfg, new File(user, "cfg/.calvinor_audio_defaults_v2"));
        stripSeededQueueMode(cfg, new File(user, "cfg/.calvinor_queue_default_v1"));
        // Defaults when a preference is unset: invert off, touch on, 60 fps, opacity 100, joystick
        // hidden.
        SharedPreferences prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        LaunchSettings.applyPitchInversion(user, prefs.getBoolean("invert", false));
        LaunchSettings.applyTouchEnable(user, prefs.getBoolean("touch", true));
        String touchSettings = LaunchSettings.config(prefs.getInt("fps", 60),
                prefs.getInt("touch_opacity", 100), prefs.getInt("ui_scale_percent", LaunchSettings.DEFAULT_UI_SCALE),
                prefs.getBoolean("touch_show_joystick", false));
        // Rewritten on every prepare, so preference changes take effect at the next launch.
        Storage.atomicText(new File(user, "cfg/android_settings.cfg"), touchSettings);
        if ("garrysmod".equals(profile.id)) {
            PlayerProfile.Snapshot player = PlayerProfile.snapshot(ctx);
            // Stays empty when the language lookup fails, so the player-name config is still
            // written without a language command.
            String language = "";
            try {
                language = PlayerProfile.languageCommand(user, Storage.content(ctx, profile), player.language);
            } catch (IOException | RuntimeException ex) {
                Log.w("GDroid", "Profile language not applied", ex);
            }
            Storage.atomicText(new File(user, "cfg/android_player_name.cfg"),
                    PlayerName.config(player.execName) + language);
            // Install failures are only logged, so preparation still finishes and the game can
            // start without them.
            try { PlayerProfile.install(user, player); }
            catch (IOException | RuntimeException ex) { Log.w("GDroid", "Profile not installed", ex); }
            try { CustomButtons.install(ctx, user); }
            catch (IOException | RuntimeException ex) { Log.w("GDroid", "Custom buttons not installed", ex); }
        }
    }

    public static void prepare(Context ctx) throws IOException {
        prepare(ctx, GameContentProfile.DEFAULT);
    }

    /**
     * The config is rewritten only when its text changes, and the marker is written afterwards; if
     * reading or writing throws, the marker is not written and the strip is tried again on the
     * next prepare.
     */
    public static void stripSeededQueueMode(File file, File marker) {
        if (marker.exists()) return;
        try {
            if (file.isFile()) {
                String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                String changed = stripSeededQueueMode(source);
                if (!changed.equals(source)) Storage.atomicText(file, changed);
            }
            Storage.atomicText(marker, "1\n");
        } catch (IOException | RuntimeException ex) {
            Log.w("GDroid", "Seeded queue mode not removed", ex);
        }
    }

    /**
     * Drops every line that is exactly mat_queue_mode set to 0: mat_queue_mode "0" splits into two
     * tokens, the quotes are removed, and the value equals "0", so it goes; mat_queue_mode 2 and
     * mat_queue_mode 0 // x stay.
     */
    public static String stripSeededQueueMode(String source) {
        StringBuilder result = new StringBuilder(source.length());
        for (int index = 0; index < source.length(); ) {
            int newline = source.indexOf('\n', index);
            // end points just past the newline, or to the text's end for a last line without one;
            // every kept line keeps its own newline or lack of it.
            int end = newline < 0 ? source.length() : newline + 1;
            String line = source.substring(index, newline < 0 ? source.length() : newline);
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 2 || !parts[0].equalsIgnoreCase(QUEUE_MODE)
                    || !parts[1].replace("\"", "").equals("0")) {
                result.append(line);
                if (newline >= 0) result.append('\n');
            }
            index = end;
        }
        return result.toString();
    }

    /**
     * Same run-once pattern as the queue-mode strip; on failure no marker is written, so the
     * migration is retried.
     */
    public static void migrateAudioDefaults(File file, File marker) {
        if (marker.exists()) return;
        try {
            if (file.isFile()) {
                String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                String changed = migrateAudioDefaults(source);
                if (!changed.equals(source)) Storage.atomicText(file, changed);
            }
            Storage.atomicText(marker, "1\n");
        } catch (IOException | RuntimeException ex) {
            Log.w("GDroid", "Audio defaults not migrated", ex);
        }
    }

    /**
     * Rewrites each line separately and re-adds a newline only where the source had one, so the
     * line count and a missing final newline are preserved.
     */
    public static String migrateAudioDefaults(String source) {
        StringBuilder result = new StringBuilder(source.length());
        for (int index = 0; index < source.length(); ) {
            int newline = source.indexOf('\n', index);
            int end = newline < 0 ? source.length() : newline + 1;
            result.append(migrateAudioLine(source.substring(index, newline < 0 ? source.length() : newline)));
            if (newline >= 0) result.append('\n');
            index = end;
        }
        return result.toString();
    }

    private static String migrateAudioLine(String line) {
        // A trailing carriage return is removed before parsing and put back on a rewritten line,
        // so CRLF files keep their line endings.
        String content = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        String suffix = content.length() == line.length() ? "" : "\r";
        String[] parts = content.trim().split("\\s+");
        if (parts.length != 2) return line;
        String name = parts[0];
        String value = parts[1].replace("\"", "");
        final double oldDefault;
        // A line changes only when its value parses and lies within 0.000001 of the old default:
        // volume "0.8" becomes volume "1", while volume 0.5 or volume abc is returned unchanged.
        if (name.equalsIgnoreCase("volume")) oldDefault = 0.80d;
        else if (name.equalsIgnoreCase("snd_musicvolume")) oldDefault = 0.60d;
        else return line;
        try {
            if (Math.abs(Double.parseDouble(value) - oldDefault) > 0.000001d) return line;
        } catch (NumberFormatException ignored) {
            return line;
        }
        // The rewritten line keeps the name's original casing but loses its indentation and any
        // extra spacing.
        return name + " \"1\"" + suffix;
    }
}
