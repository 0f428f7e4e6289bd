/*
 * Robolectric tests that drive the launcher and its editor screens by their visible text through
 * Screens, then check what they write under Storage.user for the default content profile and what
 * the next Play shows. fromLauncher and play build the launcher, tap a row, take the intent it
 * started from the shadow and build that activity, because Robolectric only records started
 * activities. Screens that load on a worker are reached through await, which idles the main looper
 * until the wanted view appears. Dialogs are taken from ShadowDialog.getLatestDialog and accepted
 * by clicking their positive button.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TouchProfileTest {

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Opens the launcher, taps one of its rows and returns the screen that starts. */
    static <T extends Activity> T fromLauncher(String row, Class<T> type) {
        // Fails at once if the row starts a different activity, and builds the next screen with
        // the launcher's own intent so its extras carry over.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Screens.tap(screen(launcher), row);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Taps Play on a new launcher and returns the text of the engine stand-in that starts. */
    static String play() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Screens.tap(screen(launcher), "Play");
        Intent next = shadowOf(launcher).getNextStartedActivity();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        // The engine screen's first content child is a TextView; the tests check that its text
        // starts with "Engine not present" or ends with the exec of the name file.
        return ((TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void addedKeyButtonIsInstalledByTheNextPlay() throws Exception {
        new PlayTest().allowFiles();
        PlayTest.install();
        CustomButtonsActivity editor = fromLauncher("Custom buttons", CustomButtonsActivity.class);
        Screens.tap(screen(editor), "Add a button");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog unchanged saves its default entry, which shows as a row reading G,
        // a middle dot and G.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(Screens.find(screen(editor), "G  \u00b7  G"));

        // Play writes the custom button files into the user folder even though the engine is
        // missing.
        assertTrue(play().startsWith("Engine not present"));
        File user = Storage.user(editor, GameContentProfile.DEFAULT);
        String cfg = read(new File(user, CustomButtons.CFG));
        assertTrue(cfg, cfg.contains("\"custom_1\" \"calvinor_touch_custom/c1_"));
        assertTrue(cfg, cfg.contains("\"+gmod_touch_key KEY_G\""));
        // Takes the text between the texture prefix and the next quote; a cfg holding
        // "calvinor_touch_custom/c1_x" would give c1_x, so c1_x.vtf must then exist under
        // MATERIAL_DIR.
        String texture = cfg.split("\"calvinor_touch_custom/")[1].split("\"")[0];
        assertTrue(new File(user, CustomButtons.MATERIAL_DIR + "/" + texture + ".vtf").isFile());
    }

    @Test
    public void savedPlayerNameReachesTheNextPlay() throws Exception {
        new PlayTest().allowFiles();
        PlayTest.install();
        ProfileActivity profile = fromLauncher("Profile", ProfileActivity.class);
        Screens.tap(screen(profile), "Name");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        nameField(dialog).setText("Gordon");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(Screens.find(screen(profile), "Gordon"));

        String shown = play();
        // The name reaches the game as a cfg file that the launch line execs last, holding exactly
        // name "Gordon" and a newline.
        assertTrue(shown, shown.endsWith(" +exec android_player_name.cfg"));
        File user = Storage.user(profile, GameContentProfile.DEFAULT);
        assertEquals("name \"Gordon\"\n", read(new File(user, "cfg/android_player_name.cfg")));
    }

    /**
     * findViewsWithText with the content-description flag matches case-insensitive substrings, and
     * the first match is taken; no match throws IndexOutOfBoundsException.
     */
    static EditText nameField(AlertDialog dialog) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "Player name", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (EditText) found.get(0);
    }

    @Test
    public void savedAppearanceRecoloursTheLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int before = ((ColorDrawable) screen(launcher).getBackground()).getColor();
        Screens.tap(screen(launcher), "Launcher appearance");
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The palette spinner is found by its content description, and FOREST is chosen by
        // position, so the enum's ordinal must match the spinner's entry order.
        screen(launcher).findViewsWithText(found, "Launcher palette", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((Spinner) found.get(0)).setSelection(LauncherAppearance.Palette.FOREST.ordinal());
        Screens.tap(screen(launcher), "Save appearance");
        // Saving must recolour both the content's scroll view and the decor view: the two must
        // match each other and differ from the colour before.
        View scroll = ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int after = ((ColorDrawable) scroll.getBackground()).getColor();
        assertNotEquals(before, after);
        assertEquals(after, ((ColorDrawable) screen(launcher).getBackground()).getColor());
    }

    /** Runs the main looper until the view showing the text appears (screens load on a worker). */
    static View await(Activity activity, String text) throws InterruptedException {
        // Up to 200 rounds of idling the main looper with a 20 ms sleep, about 4 seconds, then
        // fails naming the missing text, unlike SteamTest's await, which returns quietly.
        for (int i = 0; i < 200; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View view = Screens.find(screen(activity), text);
            if (view != null) return view;
            Thread.sleep(20);
        }
        throw new AssertionError("Nothing shows " + text);
    }

    static String read(File file) throws java.io.IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    @Test
    public void commandEndingInBackslashIsRefused() {
        CustomButtonsActivity editor = Robolectric.buildActivity(CustomButtonsActivity.class).setup().get();
        Screens.tap(screen(editor), "Add a button");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.tap(dialog.getWindow().getDecorView(), "Command");
        // Breadth-first search of the dialog's views: pop takes from the front and children join
        // at the back, stopping at the first EditText hinted noclip; if none exists, pop throws
        // NoSuchElementException once the queue empties.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(dialog.getWindow().getDecorView()));
        EditText command = null;
        while (command == null) {
            View view = views.pop();
            if (view instanceof EditText && "noclip".contentEquals(((EditText) view).getHint())) command = (EditText) view;
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
        }
        // The Java literal is say hi followed by one backslash.
        command.setText("say hi\\");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("A button's command can't end with a backslash (\\).", String.valueOf(command.getError()));
        // The refused command sets the field's error and writes no buttons file.
        assertTrue(!CustomButtons.file(editor).exists());
    }

    @Test
    public void layoutIsSavedExportedAndImportedBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One custom entry is saved before the editor opens, so the layout holds custom_1
        // alongside the standard buttons.
        CustomButtons.save(CustomButtons.file(context), java.util.List.of(new CustomButtons.Entry(
                1, 0, "KEY_G", "G", CustomButtons.Shape.CIRCLE, CustomButtons.Mode.HOLD)));
        TouchLayoutActivity editor = fromLauncher("Control layout", TouchLayoutActivity.class);
        // The first Show button checkbox starts checked and belongs to the attack button;
        // unchecking it and saving marks attack hidden in touch.cfg.
        CheckBox shown = (CheckBox) await(editor, "Show button");
        assertTrue(shown.isChecked());
        shown.performClick();
        Screens.tap(screen(editor), "Save");
        assertTrue(editor.isFinishing());
        File user = Storage.user(context, GameContentProfile.DEFAULT);
        File touch = new File(user, "cfg/touch.cfg");
        TouchLayout saved = TouchLayout.parse(read(touch), 2f);
        assertTrue(saved.find("attack").hidden());
        // The saved layout names the texture that the launch installs for the custom button.
        CustomButtons.install(context, user);
        assertTrue(read(new File(user, CustomButtons.CFG)).contains("\"" + saved.find("custom_1").texture + "\""));

        editor = fromLauncher("Control layout", TouchLayoutActivity.class);
        await(editor, "Export").performClick();
        File export = new File(context.getCacheDir(), "gmod-controls.json");
        // Robolectric records the create-document request without answering it, so the test
        // delivers the result itself as request code 2, pointing at a file in the cache folder.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
        editor.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
        // The file's length is polled for about 4 seconds, since the write may finish after
        // onActivityResult returns.
        for (int i = 0; i < 200 && export.length() == 0; i++) Thread.sleep(20);
        assertTrue(read(export).contains("\"format\": \"calvinor-control-layout\""));

        // With touch.cfg gone, only the import can bring back the hidden attack button, so the
        // last assertion proves the round trip.
        Files.delete(touch.toPath());
        editor = fromLauncher("Control layout", TouchLayoutActivity.class);
        await(editor, "Import").performClick();
        editor.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
        await(editor, "Controls imported. Tap Save to apply the layout and replace your custom buttons.");
        Screens.tap(screen(editor), "Save");
        assertTrue(TouchLayout.parse(read(touch), 2f).find("attack").hidden());
    }

    @Test
    public void editorRecreatedBeforeItLoadedSavesTheProfilesFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File user = Storage.user(context, GameContentProfile.DEFAULT);
        new File(user, "cfg").mkdirs();
        // config.cfg points touch_config_file at mine.cfg, so the save must write cfg/mine.cfg
        // rather than cfg/touch.cfg.
        Files.write(new File(user, "cfg/config.cfg").toPath(), "touch_config_file \"mine.cfg\"\n".getBytes(UTF_8));
        // setup with a Bundle passes saved instance state, so onCreate runs as for a recreated
        // activity.
        TouchLayoutActivity editor = Robolectric.buildActivity(TouchLayoutActivity.class).setup(new Bundle()).get();
        ((CheckBox) await(editor, "Show button")).performClick();
        Screens.tap(screen(editor), "Save");
        assertTrue(TouchLayout.parse(read(new File(user, "cfg/mine.cfg")), 2f).find("attack").hidden());
    }

    @Test
    public void importedArgumentEndingInABackslashIsRefused() {
        // In the Java literal the argument after "jump" ends in a backslash followed by a space.
        String layout = "touch_addbutton \"jump\" vgui/touch/jump\\ \"+jump\" 0.1 0.1 0.2 0.2\n";
        try {
            TouchLayoutTransfer.read(new java.io.ByteArrayInputStream(layout.getBytes(UTF_8)), 2f);
            // AssertionError is not an IOException, so an accepted import escapes the catch and
            // fails the test.
            throw new AssertionError("Imported " + layout);
        } catch (java.io.IOException refused) {
            assertEquals("The selected control layout contains invalid settings.", refused.getMessage());
        }
    }

    @Test
    public void emptyPlayerNameIsRefused() {
        ProfileActivity profile = fromLauncher("Profile", ProfileActivity.class);
        Screens.tap(screen(profile), "Name");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = nameField(dialog);
        name.setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a player name.", String.valueOf(name.getError()));
        // The dialog stays open and gmod_player_name is never written to the settings preferences.
        assertTrue(dialog.isShowing());
        assertEquals(null, profile.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("gmod_player_name", null));
    }
}
