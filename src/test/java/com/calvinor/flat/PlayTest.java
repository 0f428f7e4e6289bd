/*
 * Robolectric tests that follow the launcher's Play, map picker, launch-option saving and addon
 * uninstall paths into GameActivity, checking the engine screen's text and the intents each screen
 * starts. Each test builds LauncherActivity, taps controls by their visible text through Screens,
 * then uses follow() to build the activity the tap started from its intent. install() lays out a
 * game tree under shared storage, and allowFiles() must run before it so that storage exists and
 * is readable. Tests that skip install() check the path taken when the game is absent.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play from the launcher into GameActivity and the SDL stand-in, and the engine's calls back. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * The one test application. Preferences committed through it are the ones the activities built
     * in the same test read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void allowFiles() {
        // Adds an external storage directory so getExternalStorageDirectory() has a folder, then
        // grants all-files access so the app may read the shared srceng tree that install()
        // writes.
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /** A Garry's Mod folder as Storage finds it in the shared srceng folder. */
    static void install() throws Exception {
        // Resolves under the directory added in allowFiles(), so install() only works after that
        // setup has run.
        File root = new File(Environment.getExternalStorageDirectory(), "srceng");
        write(new File(root, "garrysmod/gameinfo.txt"), "\"GameInfo\" { }\n");
        write(new File(root, "garrysmod/garrysmod_dir.vpk"), "vpk");
        write(new File(root, "garrysmod/maps/gm_flatgrass.bsp"), "bsp");
        // The platform folder stays empty. mkdirs() returns false when the folder already exists,
        // so install() can run only once per test.
        assertTrue(new File(root, "platform").mkdirs());
        // Writes one "<pack>_dir.vpk" file under sourceengine for every name in
        // GameFolder.GMOD_HL2_PACKS.
        for (String pack : GameFolder.GMOD_HL2_PACKS) write(new File(root, "sourceengine/" + pack + "_dir.vpk"), "vpk");
    }

    private static void write(File file, String text) throws Exception {
        // The return value is ignored because mkdirs() also returns false when the folders already
        // exist from an earlier write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The activity that the given one started last, created from its intent. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the start intent off the shadow's queue, so a second follow() from the same
        // activity sees the next start, or null if there is none.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, so its screen is built
        // before the caller reads it.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String engineScreen(GameActivity game) {
        // Relies on the content view's first child being a TextView that holds the launch text.
        // Any other layout throws ClassCastException.
        return ((TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void playStartsTheEngineWithTheSavedSettings() throws Exception {
        install();
        // commit() writes the settings synchronously, so they are stored before the launcher is
        // built and Play reads them.
        context.getSharedPreferences("settings", 0).edit().putInt("height", 240)
                .putString("launch_args", "-console +developer 1").putString("gmod_player_name", "Kleiner").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Screens.tap(launcher.getWindow().getDecorView(), "Play");
        String shown = engineScreen(follow(launcher, GameActivity.class));
        // Height 240 becomes "-h 240", and the saved launch options follow "+exec
        // android_settings.cfg". The player name never appears on the command line. It goes into a
        // cfg file that is executed last.
        assertTrue(shown, shown.startsWith("Engine not present: LauncherMainAndroid\n-game garrysmod -steam"));
        assertTrue(shown, shown.contains(" -h 240 +exec android_settings.cfg -console +developer 1 ")
                && shown.endsWith(" +exec android_player_name.cfg"));
        // The name is written as a console "name" command into the profile's user cfg folder.
        File user = Storage.user(context, GameContentProfile.GARRYSMOD);
        assertEquals("name \"Kleiner\"\n", new String(Files.readAllBytes(
                new File(user, "cfg/android_player_name.cfg").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void playWithoutTheGameReturnsToTheLauncherWithTheReason() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Screens.tap(launcher.getWindow().getDecorView(), "Play");
        // No install() here, so the game is missing. Only create() is run because GameActivity
        // finishes during create and starts the launcher again with an "error" extra.
        Intent start = shadowOf(launcher).getNextStartedActivity();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, start).create().get();
        assertTrue(game.isFinishing());
        Intent back = shadowOf(game).getNextStartedActivity();
        String error = back.getStringExtra("error");
        assertNotNull(error);
        // A launcher built from that return intent must show the error text exactly as passed.
        LauncherActivity shown = Robolectric.buildActivity(LauncherActivity.class, back).setup().get();
        assertNotNull(Screens.find(shown.getWindow().getDecorView(), error));
    }

    @Test
    public void aPickedMapIsStarted() throws Exception {
        install();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Screens.tap(launcher.getWindow().getDecorView(), "Start at map");
        // Waits up to 100 rounds of 50 ms (about 5 s) for a dialog. Sleeping lets work off the
        // main thread finish, and idling the looper delivers what it posted.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker must show a text equal to GmodMaps.SANDBOX in upper case, besides the
        // installed map's name.
        assertNotNull(Screens.find(picker.getWindow().getDecorView(), GmodMaps.SANDBOX.toUpperCase()));
        Screens.tap(picker.getWindow().getDecorView(), "gm_flatgrass");
        String shown = engineScreen(follow(launcher, GameActivity.class));
        assertTrue(shown, shown.contains(" +map gm_flatgrass"));
    }

    @Test
    public void launchOptionsWithAnOpenQuoteAreRefused() {
        // Seeds "-console" so the launch options field can be found by that text in the next
        // steps.
        context.getSharedPreferences("settings", 0).edit().putString("launch_args", "-console").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = launcher.getWindow().getDecorView();
        ((EditText) Screens.find(root, "-console")).setText("-console \"+map gm_construct");
        Screens.tap(root, "Save launch settings");
        // The refusal appears on the launcher screen, and the stored value is still the seeded
        // "-console".
        assertNotNull(Screens.find(root, "Close the quotation mark before saving."));
        assertEquals("-console", context.getSharedPreferences("settings", 0).getString("launch_args", null));
    }

    @Test
    public void uninstallingAnAddonOpensTheModManagerOnItsRemoval() throws Exception {
        install();
        // Starts GameActivity directly with the "garrysmod" profile and action "menu", without
        // going through the launcher.
        Intent start = new Intent(context, GameActivity.class).putExtra("profile", "garrysmod").putExtra("action", "menu");
        GameActivity game = Robolectric.buildActivity(GameActivity.class, start).setup().get();
        // With the game installed, the activity stays open rather than returning to the launcher.
        assertTrue(!game.isFinishing());
        game.uninstallGModAddon("addons_disabled/wire.gma");
        // The manager is started from a posted task, so the looper must run before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        Intent manager = shadowOf(game).getNextStartedActivity();
        assertEquals(ModManagerActivity.class.getName(), manager.getComponent().getClassName());
        assertTrue(manager.getBooleanExtra(ModManagerActivity.EXTRA_IN_GAME, false));
        // The path "addons_disabled/wire.gma" arrives as the bare file name "wire.gma", flagged as
        // coming from inside the game.
        assertEquals("wire.gma", manager.getStringExtra(ModManagerActivity.EXTRA_REMOVE_ADDON));
    }
}
