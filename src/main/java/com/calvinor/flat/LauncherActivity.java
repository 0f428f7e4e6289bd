package com.calvinor.flat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

/** The start: shows the game's state and leads to every screen, job and setting of the launcher. */
public final class LauncherActivity extends Activity {
    private Skin skin;
    private CrashBanner crashBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (crashBanner != null) crashBanner.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (crashBanner != null) crashBanner.stop();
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
        addDiagnosticsControls(root);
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
        crashBanner = new CrashBanner(this);
        root.addView(crashBanner.view(skin), skin.below(16));
        root.addView(skin.row("Share logs", "Logs, crash reports and device details, as a zip", null,
                () -> LogShare.share(this, skin, null, null)), skin.below(8));
    }
}
