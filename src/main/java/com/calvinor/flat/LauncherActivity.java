package com.calvinor.flat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The start: shows the game's state and leads to every screen, job and setting of the launcher. */
public final class LauncherActivity extends Activity {
    private Skin skin;
    private CrashBanner crashBanner;
    private UpdatePrompt updatePrompt;
    private final UpdateManager.Listener updateListener = () -> {
        if (updatePrompt != null) updatePrompt.refresh();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (crashBanner != null) crashBanner.refresh();
        UpdateManager.get(this).listen(updateListener);
        updateListener.changed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (crashBanner != null) crashBanner.stop();
        UpdateManager.get(this).unlisten(updateListener);
    }

    private void render() {
        skin = Skin.of(this, "garrysmod");
        LinearLayout root = skin.screen(getString(R.string.app_name), "Garry's Mod launcher");
        String error = getIntent().getStringExtra("error");
        if (error != null) {
            LinearLayout banner = skin.panel(0xFFE8604F);
            banner.addView(skin.text(error, 14, 0xFFE6EAED));
            root.addView(banner, skin.below(16));
        }
        addPlayControls(root);
        addContentControls(root);
        addDiagnosticsControls(root);
        addUpdateControls(root);
        addProfileControls(root);
        addSteamControls(root);
        addModsControl(root);
    }

    /** Install from Steam: the Steam screen signs in and downloads the game or Workshop content. */
    private void addSteamControls(LinearLayout root) {
        root.addView(skin.row("Install from Steam", "Download the game or Workshop content with your Steam account", null,
                () -> startActivity(new Intent(this, SteamDownloadActivity.class).putExtra("franchise", "garrysmod"))),
                skin.below(12));
    }

    /** Play, the two map pickers and the launch settings that GameActivity and RuntimeAssets read. */
    private void addPlayControls(LinearLayout root) {
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        root.addView(skin.primary("Play", () -> {
            String action = LaunchArguments.startAction(settings.getString(
                    LaunchArguments.START_AT_KEY, LaunchArguments.START_AT_DEFAULT));
            play(action, LaunchArguments.ACTION_MAP.equals(action)
                    ? LaunchArguments.defaultMap(GameContentProfile.GARRYSMOD, action) : null);
        }), skin.below(16));
        root.addView(skin.secondary("Start at map", () -> scanMaps(false)), skin.below(8));
        root.addView(skin.secondary("Workshop maps", () -> scanMaps(true)), skin.below(8));

        root.addView(skin.section("Launch settings"), skin.below(16));
        ToggleButton startAtMap = skin.toggle(LaunchArguments.START_AT_MAP.equals(LaunchArguments.startAt(
                settings.getString(LaunchArguments.START_AT_KEY, LaunchArguments.START_AT_DEFAULT))));
        startAtMap.setOnCheckedChangeListener((view, on) -> settings.edit().putString(LaunchArguments.START_AT_KEY,
                on ? LaunchArguments.START_AT_MAP : LaunchArguments.START_AT_MENU).apply());
        root.addView(skin.row("Play starts a map", "Off: the main menu. On: "
                + LaunchArguments.defaultMap(GameContentProfile.GARRYSMOD, LaunchArguments.ACTION_MAP) + ".",
                startAtMap, null), skin.below(6));
        String[][] toggles = {{"touch", "Touch controls", "true"}, {LaunchSettings.SHOW_JOYSTICK_KEY, "Show the joystick", "false"},
                {"invert", "Invert looking up and down", "false"},
                {LaunchArguments.NPC_WALKTHROUGH_KEY, "Walk through allied NPCs", "false"},
                {LaunchArguments.WALK_ANIM_KEY, "Walking animation", "false"},
                {LaunchArguments.MUTE_FAILED_GRAB_KEY, "Mute the denied use sound", "false"}};
        for (String[] toggle : toggles) {
            ToggleButton button = skin.toggle(settings.getBoolean(toggle[0], Boolean.parseBoolean(toggle[2])));
            button.setOnCheckedChangeListener((view, on) -> settings.edit().putBoolean(toggle[0], on).apply());
            root.addView(skin.row(toggle[1], null, button, null), skin.below(6));
        }
        String[][] numbers = {{"height", "Render height in pixels", "720"}, {"fps", "Frame rate limit", "60"},
                {"touch_opacity", "Touch control opacity (0 to 100)", "100"},
                {LaunchSettings.UI_SCALE_KEY, "Interface scale in percent (" + LaunchSettings.MIN_UI_SCALE + " to "
                        + LaunchSettings.MAX_UI_SCALE + ")", String.valueOf(LaunchSettings.DEFAULT_UI_SCALE)}};
        EditText[] fields = new EditText[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            fields[i] = skin.input(numbers[i][2], InputType.TYPE_CLASS_NUMBER);
            fields[i].setText(String.valueOf(settings.getInt(numbers[i][0], Integer.parseInt(numbers[i][2]))));
            fields[i].setMinWidth(skin.dp(88));
            root.addView(skin.row(numbers[i][1], null, fields[i], null), skin.below(6));
        }
        root.addView(skin.label("Launch options", 0xFFE6EAED), skin.below(12));
        EditText launchArgs = skin.input("Extra engine arguments, e.g. +developer 1", InputType.TYPE_CLASS_TEXT);
        launchArgs.setText(settings.getString("launch_args", ""));
        root.addView(launchArgs, skin.below(4));
        TextView status = skin.text("", 13, 0xFF8D99A3);
        root.addView(skin.secondary("Save launch settings", () -> {
            SharedPreferences.Editor editor = settings.edit();
            try {
                LaunchArguments.parse(launchArgs.getText().toString());
                for (int i = 0; i < numbers.length; i++) {
                    String value = fields[i].getText().toString().trim();
                    int number = Integer.parseInt(value.isEmpty() ? numbers[i][2] : value);
                    editor.putInt(numbers[i][0], numbers[i][0].equals(LaunchSettings.UI_SCALE_KEY)
                            ? LaunchSettings.uiScalePercent(number) : number);
                }
            } catch (IllegalArgumentException refused) {
                status.setTextColor(0xFFE8604F);
                status.setText(refused instanceof NumberFormatException
                        ? "Enter whole numbers for the height, frame rate, opacity and scale." : refused.getMessage());
                return;
            }
            editor.putString("launch_args", launchArgs.getText().toString()).apply();
            status.setTextColor(0xFF8D99A3);
            status.setText("Launch settings saved.");
        }), skin.below(8));
        root.addView(status, skin.below(4));
    }

    /** Starts the game in the given mode; the target names the map where the mode needs one. */
    private void play(String action, String target) {
        Intent intent = new Intent(this, GameActivity.class)
                .putExtra("profile", GameContentProfile.GARRYSMOD_ID).putExtra("action", action);
        if (target != null) intent.putExtra("target", target);
        startActivity(intent);
    }

    /** Lists the game's maps (GmodMaps) or the Workshop's (WorkshopMaps) off the UI thread, then picks one. */
    private void scanMaps(boolean workshop) {
        new Thread(() -> {
            GameContentProfile gmod = GameContentProfile.GARRYSMOD;
            try {
                File content = Storage.content(this, gmod), user = Storage.user(this, gmod);
                if (workshop) {
                    List<WorkshopMaps.Entry> maps = WorkshopMaps.scan(content, user, gmod);
                    runOnUiThread(() -> {
                        LinearLayout list = picker("Workshop maps", maps.isEmpty() ? "No Workshop maps are installed." : null);
                        for (WorkshopMaps.Entry entry : maps)
                            list.addView(skin.row(entry.map, entry.title, null, () -> play("workshop", entry.map)), skin.below(6));
                    });
                    return;
                }
                List<GmodMaps.Category> categories = GmodMaps.group(GmodMaps.scan(content, user));
                Set<String> installed = GmodMaps.mountedGameIds(content, user);
                runOnUiThread(() -> {
                    LinearLayout list = picker("Start at map", categories.isEmpty() ? "No maps were found in the game files." : null);
                    for (GmodMaps.Category category : categories) {
                        list.addView(skin.section(category.name), skin.below(8));
                        String note = GmodMaps.missingContentNote(category.name, installed);
                        if (note != null) list.addView(skin.text(note, 13, 0xFFE8A33D));
                        for (GmodMaps.Entry entry : category.maps) list.addView(skin.row(entry.map, entry.source, null, () -> {
                            String warning = GmodMaps.missingContentWarning(entry.map, category.name, installed);
                            if (warning == null) play("map", entry.map);
                            else new AlertDialog.Builder(this).setTitle("Game content missing").setMessage(warning)
                                    .setPositiveButton("Start anyway", (dialog, which) -> play("map", entry.map))
                                    .setNegativeButton("Cancel", null).show();
                        }), skin.below(6));
                    }
                });
            } catch (Exception failure) {
                runOnUiThread(() -> picker(workshop ? "Workshop maps" : "Start at map",
                        "Could not list the maps: " + failure.getMessage()));
            }
        }, "GDroid-map-scan").start();
    }

    /** Shows a dialog with a scrolling list and returns the list; the message, if any, heads it. */
    private LinearLayout picker(String title, String message) {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(skin.dp(16), skin.dp(8), skin.dp(16), skin.dp(8));
        if (message != null) list.addView(skin.text(message, 14, 0xFFE6EAED));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Close", null).show();
        return list;
    }

    /** Profile, control layout, custom buttons and the launcher's appearance. */
    private void addProfileControls(LinearLayout root) {
        root.addView(skin.section("Controls and profile"), skin.below(24));
        root.addView(skin.row("Profile", "Name, SteamID, language, country and avatar", null,
                () -> startActivity(new Intent(this, ProfileActivity.class).putExtra("franchise", "garrysmod"))),
                skin.below(8));
        root.addView(skin.row("Control layout", "Move, resize and color the touch controls", null,
                () -> startActivity(new Intent(this, TouchLayoutActivity.class).putExtra("franchise", "garrysmod")
                        .putExtra("profile", GameContentProfile.GARRYSMOD_ID))), skin.below(8));
        root.addView(skin.row("Custom buttons", "On-screen buttons for keys and console commands", null,
                () -> startActivity(new Intent(this, CustomButtonsActivity.class).putExtra("franchise", "garrysmod"))),
                skin.below(8));
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        LauncherAppearance.Editor appearance = new LauncherAppearance.Editor(skin, settings);
        root.addView(appearance.view, skin.below(8));
        root.addView(skin.secondary("Save appearance", () -> {
            SharedPreferences.Editor editor = settings.edit();
            appearance.save(editor);
            editor.apply();
            render();
        }), skin.below(8));
    }

    /** "Mods": the mod manager for Workshop addons, local addons and custom mods. */
    private void addModsControl(LinearLayout root) {
        root.addView(skin.row("Mods", "Workshop addons, local addons and custom mods", null,
                () -> startActivity(new Intent(this, ModManagerActivity.class).putExtra("franchise", "garrysmod"))),
                skin.below(8));
    }

    /** The crash banner (shown while an unseen crash report exists) and "Share logs". */
    private void addDiagnosticsControls(LinearLayout root) {
        // Kept across renders: its view is rebuilt with the last report filled in.
        if (crashBanner == null) crashBanner = new CrashBanner(this);
        root.addView(crashBanner.view(skin), skin.below(16));
        root.addView(skin.row("Share logs", "Logs, crash reports and device details, as a zip", null,
                () -> LogShare.share(this, skin, null, null)), skin.below(8));
    }

    /** The update card (UpdatePrompt), the daily automatic check and "Updates". */
    private void addUpdateControls(LinearLayout root) {
        if (updatePrompt == null) updatePrompt = new UpdatePrompt(this);
        root.addView(updatePrompt.view(skin, "garrysmod"));
        UpdateManager.get(this).checkAutomatic();
        root.addView(skin.row(getString(R.string.updates_title), null, null,
                () -> startActivity(new Intent(this, UpdateSettingsActivity.class)
                        .putExtra("franchise", "garrysmod"))), skin.below(8));
    }

    // Game files: readiness, import, play from a folder, verify, saves (requests 71-76).
    private static final int IMPORT_MOVE = 71, IMPORT_COPY = 72, PLAY_FOLDER = 73, BACKUP = 74,
            RESTORE = 75, ACCESS = 76;
    private LinearLayout contentBox;
    private String contentNote;
    /** Held here because preferences keep their listeners only weakly. */
    private SharedPreferences.OnSharedPreferenceChangeListener importWatch;

    private void addContentControls(LinearLayout root) {
        contentBox = new LinearLayout(this);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(contentBox);
        if (importWatch == null) {
            // Each stored import status rebuilds this part, so progress and the outcome show live.
            importWatch = (prefs, key) -> { if ("status".equals(key)) fillContent(); };
            getSharedPreferences("import", MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(importWatch);
        }
        fillContent();
    }

    private void fillContent() {
        final LinearLayout box = contentBox;
        final GameContentProfile profile = GameContentProfile.DEFAULT;
        box.removeAllViews();
        box.addView(skin.section("Game files"), skin.below(24));
        final SharedPreferences state = getSharedPreferences("import", MODE_PRIVATE);
        final boolean failed = state.getBoolean("error", false);
        final int percent = state.getInt("progress", 0);
        // The last status is written just before running clears, so an error or 100 ends it too.
        final boolean importing = ImportService.running && !failed && percent < 100;
        if (ImportService.running || failed) {
            LinearLayout panel = skin.panel(failed ? 0xFFE8604F : 0xFF86C96F);
            panel.addView(skin.text(state.getString("status", ""), 14,
                    failed ? 0xFFE8604F : 0xFFE6EAED));
            if (importing) {
                ProgressBar bar = skin.progress();
                bar.setIndeterminate(percent < 0);
                bar.setProgress(Math.max(0, percent));
                panel.addView(bar, skin.below(8));
            }
            box.addView(panel, skin.below(8));
        }
        if (importing) return;
        String detail = "Garry's Mod is ready to play.";
        final boolean ready = Storage.ready(this, profile);
        if (!ready) {
            try { GameFolder.check(profile, Storage.content(this, profile)); }
            catch (IOException missing) { detail = missing.getMessage(); }
        }
        box.addView(skin.row(ready ? "Game files ready" : "Game files not ready", detail, null,
                null), skin.below(8));
        if (contentNote != null) box.addView(skin.text(contentNote, 14, 0xFF8D99A3), skin.below(8));
        if (!LocalFolder.hasAccess(this)) {
            box.addView(skin.row("Allow file access",
                    "Needed to import the game or to play it from a folder.", null, () -> {
                if (Build.VERSION.SDK_INT >= 30) pick(new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())), ACCESS);
                else requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS);
            }), skin.below(8));
        }
        final CheckBox copy = skin.check("Copy the files and keep the picked folder as it is");
        box.addView(skin.row("Import a game folder",
                "Pick the folder that holds garrysmod, sourceengine and platform.", null,
                () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                        copy.isChecked() ? IMPORT_COPY : IMPORT_MOVE)), skin.below(8));
        box.addView(copy);
        try {
            final File target = LocalFolder.destination(profile);
            if (CopyImporter.staging(target).exists()) {
                box.addView(skin.row("Discard the paused copy",
                        "Deletes the files copied so far, so another folder can be imported.", null,
                        () -> contentJob("Discarding the paused copy…", () -> {
                            CopyImporter.discard(target);
                            getSharedPreferences("import", MODE_PRIVATE).edit().clear().commit();
                            return "The paused copy was discarded.";
                        })), skin.below(8));
            }
        } catch (IOException ignored) {
            // Without a known destination there is no paused copy to offer.
        }
        box.addView(skin.row("Play from a folder",
                "Use the game where it is, without moving it.", null,
                () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PLAY_FOLDER)),
                skin.below(8));
        box.addView(skin.row("Verify game files", "Checks the game's VPK archives.", null,
                () -> contentJob("Checking the game files…", () -> {
                    VpkValidator.validateContent(Storage.content(this, profile), profile);
                    return "The game files passed the check.";
                })), skin.below(8));
        box.addView(skin.row("Back up saves", "Saves and settings into one zip file.", null,
                () -> pick(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, "gmod-saves.zip"), BACKUP)),
                skin.below(8));
        box.addView(skin.row("Restore saves", "Replaces saves and settings from a backup.", null,
                () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/zip")
                        .addCategory(Intent.CATEGORY_OPENABLE), RESTORE)), skin.below(8));
    }

    private void pick(Intent intent, int request) {
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException | SecurityException failure) {
            contentNote = "Could not open the picker. " + failure.getMessage();
            fillContent();
        }
    }

    /** Runs a file job away from the screen and shows its outcome under the game's state. */
    private void contentJob(String working, Callable<String> job) {
        contentNote = working;
        fillContent();
        new Thread(() -> {
            String outcome;
            try { outcome = job.call(); }
            catch (Exception failure) {
                outcome = failure.getMessage() == null ? failure.toString() : failure.getMessage();
            }
            final String shown = outcome;
            runOnUiThread(() -> {
                contentNote = shown;
                if (!isDestroyed()) fillContent();
            });
        }, "GDroid-content").start();
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request == ACCESS) fillContent();
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == ACCESS) fillContent();
        if (request < IMPORT_MOVE || request > RESTORE || result != RESULT_OK || data == null
                || data.getData() == null) return;
        final Uri uri = data.getData();
        final GameContentProfile profile = GameContentProfile.DEFAULT;
        if (request == IMPORT_MOVE || request == IMPORT_COPY) {
            contentNote = null;
            startForegroundService(new Intent(this, ImportService.class).setData(uri)
                    .putExtra("profile", profile.id).putExtra("copy", request == IMPORT_COPY));
        } else if (request == PLAY_FOLDER) {
            try {
                final File found = GameFolder.locate(profile, LocalFolder.path(this, uri));
                getSharedPreferences("storage", MODE_PRIVATE).edit()
                        .putString("custom_content", found.getPath()).apply();
                contentNote = "Playing from " + found.getPath() + ".";
            } catch (IOException failure) {
                contentNote = failure.getMessage();
            }
            fillContent();
        } else if (request == BACKUP) {
            contentJob("Backing up saves…", () -> {
                try (Storage.Lease lease = Storage.lock(this);
                     OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("Could not write the selected file.");
                    Storage.exportSaves(Storage.user(this, profile), out);
                }
                return "Saves backed up.";
            });
        } else {
            contentJob("Restoring saves…", () -> {
                try (Storage.Lease lease = Storage.lock(this);
                     InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException("Could not read the selected file.");
                    Storage.restoreSaves(Storage.user(this, profile), in);
                }
                return "Saves restored. The saves they replaced are in before-restore.zip.";
            });
        }
    }
}
