package com.calvinor.flat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

/** The start: shows the game's state and leads to every screen, job and setting of the launcher. */
public final class LauncherActivity extends Activity {
    private Skin skin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        render();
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
        addSteamControls(root);
    }

    /** Install from Steam: the Steam screen signs in and downloads the game or Workshop content. */
    private void addSteamControls(LinearLayout root) {
        root.addView(skin.row("Install from Steam", "Download the game or Workshop content with your Steam account", null,
                () -> startActivity(new Intent(this, SteamDownloadActivity.class).putExtra("franchise", "garrysmod"))),
                skin.below(12));
    }
}
