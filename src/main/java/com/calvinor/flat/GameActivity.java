/*
 * Runs the native game inside an SDLActivity. onCreate locks storage, prepares runtime assets and
 * the writable game directory, exports the engine's paths as environment variables, computes the
 * render size and builds the argument list. Only then does it call super.onCreate, which loads the
 * listed libraries and starts the named native main with those arguments. Any startup exception
 * sends the user back to LauncherActivity with the message instead. Later lifecycle callbacks
 * forward foreground state, memory trimming and addon checks to native code, and the back key
 * becomes Escape.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.fennotro.platform.GModServerDirectory;
import com.fennotro.platform.GModSteamAuth;
import com.fennotro.platform.GModWebView;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.SDLActivity;

/** Boots the SDL Source engine surface and performs private runtime preparation. */
public final class GameActivity extends SDLActivity {
	private static final String TAG = "GDroid";
    /**
     * Set in onCreate before super.onCreate, so getArguments has a value when SDL asks for it.
     */
    private String[] arguments;
    /**
     * Storage lock held for the activity's lifetime; released on the failure path or in onDestroy.
     */
    private Storage.Lease lease;

    @Override
    public String getMainFunction() {
        return "LauncherMainAndroid";
    }

    @Override
    public String[] getLibraries() {
        return new String[] {"SDL2", "launcher"};
    }

    @Override
    public String[] getArguments() {
        return arguments;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // A missing or unresolvable profile id falls back to DEFAULT, so the rest of startup
        // always has a profile.
        final String profileId = getIntent().getStringExtra("profile");
        GameContentProfile profileCandidate = profileId == null
                ? GameContentProfile.DEFAULT : GameContentProfile.forId(profileId);
        if (profileCandidate == null) profileCandidate = GameContentProfile.DEFAULT;
        final GameContentProfile profile = profileCandidate;
        try {
            // The lock is taken first, and content recovery runs before any assets are prepared or
            // read.
            lease = Storage.lock(this);
            Storage.recoverContent(this);
            final String modPath = getIntent().getStringExtra("mod_path");
            final GameMod mod = modPath == null ? null : GameMod.read(new File(modPath));
            RuntimeAssets.prepare(this, profile, mod);
            final File writeRoot = mod == null ? Storage.user(this, profile)
                    : mod.userDirectory(Storage.root(this), profile);
            Storage.recoverUser(writeRoot);
            // Only custom content locations are checked as game folders; a failed check or a
            // not-ready profile aborts through the catch below.
            if (Storage.customContent(this, profile.id) != null) {
                GameFolder.check(profile, Storage.content(this, profile));
            }
            if (!Storage.ready(this, profile)) {
                throw new IOException("Install or import " + profile.displayName
                        + " from the launcher first.");
            }

            // The engine's data and game paths point at the parent of the write root, not the
            // write root itself.
            final File privateRoot = writeRoot.getParentFile();
            final String appLibraryDir = getApplicationInfo().nativeLibraryDir;
            final File sharedContent = Storage.engineContent(this, profile);
            final File runtime = RuntimeAssets.runtime(this);
            // Each value overwrites any earlier one and is set before super.onCreate, so native
            // code started there sees it.
            Os.setenv("APP_DATA_PATH", privateRoot.getAbsolutePath(), true);
            Os.setenv("VALVE_GAME_PATH", privateRoot.getAbsolutePath(), true);
            Os.setenv("APP_LIB_PATH", appLibraryDir, true);
            Os.setenv("APP_MOD_LIB", appLibraryDir, true);
            Os.setenv("SOURCEVR_GAME", profile.gameDir, true);
            Os.setenv("SOURCE_GAME", profile.gameDir, true);
            Os.setenv("SOURCEVR_SHARED_CONTENT_PATH", sharedContent.getAbsolutePath(), true);
            Os.setenv("SOURCEVR_WRITE_GAME_PATH", writeRoot.getAbsolutePath(), true);
            Os.setenv("EXTRAS_VPK_PATH", runtime.getAbsolutePath(), true);
            Os.setenv("LANG", "en_US.UTF-8", true);
            Os.setenv("SDL_ANDROID_TRAP_BACK_BUTTON", "1", true);
            Os.setenv("TMPDIR", getCacheDir().getAbsolutePath(), true);
            Os.setenv("SQLITE_TMPDIR", getCacheDir().getAbsolutePath(), true);
            CrashReporter.exportEnvironment(this);

            final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
            final Point size = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(size);
            // Using the long and short sides gives the same size in either orientation, and
            // flooring the short side at 1 keeps the division below from dividing by zero.
            final int panoramaWidth = Math.max(size.x, size.y);
            final int panoramaHeight = Math.max(1, Math.min(size.x, size.y));
            // The height preference, default 720, is capped at the short side. Example: a
            // 2400x1080 display with 720 gives width 2400*720/1080 = 1600, already even, so the
            // 640 floor does not apply.
            final int height = Math.min(panoramaHeight, prefs.getInt("height", 720));
            // Keep the display's aspect ratio at the chosen height, rounded down to an even width.
            final int width = Math.max(640, (panoramaWidth * height / panoramaHeight) / 2 * 2);

            String launchCommand = getIntent().getStringExtra("action");
            String launchTarget = getIntent().getStringExtra("target");
            final File videoconfig = new File(writeRoot, "videoconfig_android.cfg");
            // Extra arguments come from one global key, or from a key per profile and mod when a
            // mod is loaded.
            final String extraArgs = prefs.getString(mod == null ? "launch_args"
                    : "mod_launch_args_" + profile.id + "_" + mod.id, "");
            arguments = LaunchArguments.build(
                    profile, width, height, launchCommand, launchTarget, extraArgs,
                    videoconfig.isFile(), LaunchArguments.heapSizeMB(this));
            if (GameContentProfile.GARRYSMOD_ID.equals(profile.id)) {
                arguments = LaunchArguments.withExtra(arguments,
                        LaunchArguments.gameToggleArgs(
                                prefs.getBoolean("gmod_npc_walkthrough", false),
                                prefs.getBoolean("gmod_walk_anim", false),
                                prefs.getBoolean("gmod_mute_failed_grab", false)));
            }
            // The name step is told whether a non-empty android_player_name.cfg exists; length is
            // 0 for a missing file.
            if (GameContentProfile.GARRYSMOD_ID.equals(profile.id)) {
                final PlayerProfile.Snapshot player = PlayerProfile.snapshot(this);
                arguments = LaunchArguments.withPlayerName(arguments, player.execName,
                        new File(writeRoot, "cfg/android_player_name.cfg").length() > 0L);
                arguments = LaunchArguments.withLanguage(arguments, player.language);
                PlayerProfile.languageApplied(writeRoot, player.language);
            }
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} catch (Exception startupError) {
					Log.e(TAG, "Startup failed", startupError);
            final Intent intent = new Intent(this, LauncherActivity.class)
                    .putExtra("error", startupError.getMessage())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            if (lease != null) try {
                lease.close();
            } catch (IOException ignored) {
            }
            finish();
            CrashReporter.exitNormally(this);
            return;
        }
        GModWebView.initialize(this);
		// One identity provider serves both the server directory and Steam auth.
		Context appContext = getApplicationContext();
		// Each call prepares the Steam runtime before reading the saved identity, and uses the
		// application context rather than this activity.
		GModServerDirectory.IdentityProvider identityProvider = () -> {
			SteamRuntime.prepare(appContext);
			return SteamIdentityProvider.savedIdentity(appContext);
		};
		GModServerDirectory.initialize(identityProvider);
		GModSteamAuth.initialize(identityProvider);
        super.onCreate(bundle);
    }
	/**
	 * Does nothing once the native libraries failed to load or the activity is finishing.
	 */
	private void sendEscape(boolean down) {
		if (SDLActivity.mBrokenLibraries || isFinishing()) return;
		if (down) SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE); else SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back from non-mouse sources becomes Escape and is always consumed, so the system never
		// handles it. Only the first down (repeat 0) and the up are forwarded, so holding back
		// sends one Escape. Mouse back buttons pass to SDL unchanged.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (event.getSource() & android.view.InputDevice.SOURCE_MOUSE) != android.view.InputDevice.SOURCE_MOUSE) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) sendEscape(true);
			else if (event.getAction() == KeyEvent.ACTION_UP) sendEscape(false);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() { sendEscape(true); sendEscape(false); }

	public void openGModAddons() {
		// Starts the addon manager from the UI thread, marked as opened from the game.
		runOnUiThread(() -> startActivity(new Intent(this, ModManagerActivity.class).putExtra("in_game", true)));
	}

	public void openGModURL(String url) {
		if (url == null) return;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// Only http and https links open; null, schemeless or other links are dropped silently.
		if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return;
        // Start the browser on Android's UI thread.
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException launchError) {
                Toast.makeText(
                        this,
                        "No browser is available to open this link.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    public void uninstallGModAddon(String requestedPath) {
		if (requestedPath == null) return;
		String name = requestedPath;
		// One folder prefix is stripped: 7 and 16 are the lengths of "addons/" and
		// "addons_disabled/".
		if (name.startsWith("addons/")) name = name.substring(7);
		else if (name.startsWith("addons_disabled/")) name = name.substring(16);
		// The rest must be one plain entry: "addons/../x" leaves "../x", which contains a slash
		// and is ignored.
		if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) return;
		String addonPath = name;
		runOnUiThread(() -> startActivity(new Intent(this, ModManagerActivity.class).putExtra("in_game", true).putExtra("remove_addon", addonPath)));
	}

	@SuppressWarnings("unused")
	public void scanScreenshot(String path) {
		// Gallery indexing failures are logged, not thrown back to the caller.
		try { GameMedia.scanScreenshot(this, path, null); }
		catch (RuntimeException scanError) { Log.w(TAG, "Could not request gallery indexing for " + path, scanError); }
	}

	/**
	 * Reports foreground state to the native frame watchdog. Skipped when the native libraries
	 * failed to load; a missing native method is only logged.
	 */
	private void setDiagnosticForeground(final boolean foreground) {
		if (SDLActivity.mBrokenLibraries) return;
		try {
			nativeSetForeground(foreground);
		} catch (final UnsatisfiedLinkError absent) {
			Log.w(TAG, "Frame watchdog library not loaded");
		}
	}

	private static native void nativeSetForeground(boolean foreground);

    private static native void nativeTrimMemory(int level);
    private static native void nativeCheckAddons();

    @Override
    public void onResume() {
        super.onResume();
        setDiagnosticForeground(true);
		// The addon check runs on every resume, after foreground is reported; a missing native
		// method is only logged.
		if (mBrokenLibraries) return;
		try {
			nativeCheckAddons();
		} catch (final UnsatisfiedLinkError absent) {
			Log.w(TAG, "nativeCheckAddons: native library not loaded");
		}
    }

    @Override
    public void onPause() {
        setDiagnosticForeground(false);
		super.onPause();
	}

    @Override
    public void onStop() {
        // The web view's foreground flag follows onStart and onStop, not resume and pause.
        GModWebView.setForeground(false);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        GModWebView.setForeground(true);
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
		// Trim levels reach native code unless the libraries failed to load.
		if (mBrokenLibraries) return;
		try {
			nativeTrimMemory(level);
		} catch (final UnsatisfiedLinkError absent) {
			Log.w(TAG, "onTrimMemory(" + level + "): native library not loaded");
		}
    }

    @Override
    public void onDestroy() {
        // Web services shut down before the superclass tears down SDL, and the lease is released
        // only after that.
        GModWebView.shutdown(this);
		GModServerDirectory.shutdown();
		GModSteamAuth.shutdown();
        setDiagnosticForeground(false);
        super.onDestroy();
        if (lease != null) try {
            lease.close();
        } catch (IOException ignored) {
        }
        CrashReporter.exitNormally(this);
    }
}
