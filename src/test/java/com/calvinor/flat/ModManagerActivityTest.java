/*
 * Robolectric tests of the mod manager screen over a temporary game folder set as the custom
 * content. Setup writes one addon with metadata under garrysmod/addons and one mod under
 * garrysmod/custom. open reaches the screen through the launcher's Mods button and waits for the
 * scan to report both items. The tests then switch, delete and bulk-disable items, re-enable an
 * older-style disabled mod and pass a browsed item on to the download screen. find and await
 * search the view tree by text and then by content description, and await idles the main looper
 * until a matching enabled view appears.
 */
package com.calvinor.flat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModManagerActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File gmod;

    @Before
    public void layOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All-files access, as granted in the system settings; the content is a chosen game folder.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File content = temp.newFolder("content");
        // Storing the folder under "custom_content" in the "storage" preferences makes the screens
        // use it as the game content.
        app.getSharedPreferences("storage", 0).edit().putString("custom_content", content.getPath()).commit();
        gmod = new File(content, "garrysmod");
        // An id shorter than six digits is no Workshop id for the icons, so no preview is looked up.
        File addon = new File(gmod, "addons/4242");
        write(new File(addon, "lua/autorun/sample.lua"));
        // The title Sample Addon written here is the text that its switch description and its
        // "Delete Sample Addon" control are looked up by.
        GmodAddons.writeMeta(addon, GmodAddons.metadata("4242", "Sample Addon", 0, null, null, 0));
        // One file under custom/bettersounds is enough for it to be listed as a mod, which makes
        // the expected count two.
        write(new File(gmod, "custom/bettersounds/sound/a.wav"));
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Each file holds one byte, so none is empty.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(1); }
    }

    /** The view showing the text, or else the control described by it (a switch, a trash can). */
    private static View find(View view, String text) {
        View shown = find(view, text, false);
        // Text is tried over the whole tree before descriptions, so a visible label wins over a
        // control described by the same words.
        return shown != null ? shown : find(view, text, true);
    }

    private static View find(View view, String text, boolean described) {
        CharSequence value = described ? view.getContentDescription()
                : view instanceof TextView ? ((TextView) view).getText() : null;
        // Matches exactly, unlike LauncherActivityTest.shows, so a longer text containing the
        // words does not match.
        if (value != null && value.toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, described);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the screen's worker and the main looper run until the text shows. */
    private static View await(Activity activity, String text) throws InterruptedException {
        return await(activity, text, false);
    }

    private static View await(Activity activity, String text, boolean described) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds plus idle time, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View found = described ? find(activity.getWindow().getDecorView(), text, true)
                    : find(activity.getWindow().getDecorView(), text);
            // Rows and buttons stay disabled while a scan or a write runs.
            if (found != null && found.isEnabled()) return found;
            Thread.sleep(10);
        }
        // Listing every text on screen shows in the failure message what the screen said instead.
        throw new AssertionError("Nothing shows \"" + text + "\" among " + texts(activity.getWindow().getDecorView()));
    }

    private static String texts(View view) {
        if (view instanceof TextView) return "[" + ((TextView) view).getText() + "]";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private ModManagerActivity open() throws InterruptedException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View mods = find(launcher.getWindow().getDecorView(), "Mods");
        while (!mods.isClickable()) mods = (View) mods.getParent();
        mods.performClick();
        // Robolectric only records the intent; building the screen from it gives it the same
        // extras the launcher sent.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ModManagerActivity.class.getName(), started.getComponent().getClassName());
        ModManagerActivity screen = Robolectric.buildActivity(ModManagerActivity.class, started).setup().get();
        // Waiting for the count ensures the first scan is done and both items are listed before a
        // test acts.
        await(screen, "2 addon(s) and mod(s) found.");
        return screen;
    }

    @Test
    public void listsAddonAndModAndSwitchesTheAddonOffAndOn() throws Exception {
        ModManagerActivity screen = open();
        assertTrue(find(screen.getWindow().getDecorView(), "bettersounds") != null);
        // The addon's switch is found by its description, and clicking it moves the folder between
        // addons and addons_disabled.
        await(screen, "Sample Addon", true).performClick();
        await(screen, "Done: disabling sample addon");
        // Disabling moves the whole addon folder, so the original path must be gone.
        assertTrue(new File(gmod, "addons_disabled/4242/lua/autorun/sample.lua").isFile());
        assertFalse(new File(gmod, "addons/4242").exists());
        await(screen, "Sample Addon", true).performClick();
        await(screen, "Done: enabling sample addon");
        assertTrue(new File(gmod, "addons/4242/lua/autorun/sample.lua").isFile());
    }

    @Test
    public void deletesTheAddonOnlyAfterItsDialog() throws Exception {
        ModManagerActivity screen = open();
        // Nothing is deleted until the dialog's positive button is pressed, and the directory
        // check before that click proves it.
        await(screen, "Delete Sample Addon").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(new File(gmod, "addons/4242").isDirectory());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(screen, "Done: deleting sample addon");
        assertFalse(new File(gmod, "addons/4242").exists());
        // Neither the enabled nor the disabled location may keep the addon.
        assertFalse(new File(gmod, "addons_disabled/4242").exists());
    }

    @Test
    public void disableAllSwitchesTheAddonAndTheModOff() throws Exception {
        ModManagerActivity screen = open();
        await(screen, "Disable all").performClick();
        await(screen, "Done: disabling all mods");
        assertTrue(new File(gmod, "addons_disabled/4242").isDirectory());
        // Mods are disabled in place with a marker file, while addons are moved.
        assertTrue(new File(gmod, "custom/bettersounds/" + ModManager.DISABLED_MARKER).isFile());
        // Once everything is off, the bulk button's label flips to Enable all.
        await(screen, "Enable all");
    }

    @Test
    public void modDisabledUnderTheOlderPrefixSwitchesOn() throws Exception {
        // A folder named with the .sourcevr-disabled- prefix is an older way of marking a mod off,
        // and it counts as a third item.
        write(new File(gmod, "custom/.sourcevr-disabled-oldpack/materials/a.vmt"));
        // Built with no intent from the launcher, so the screen must work without extras.
        ModManagerActivity screen = Robolectric.buildActivity(ModManagerActivity.class).setup().get();
        await(screen, "3 addon(s) and mod(s) found.");
        await(screen, "oldpack", true).performClick();
        // Enabling renames the folder to plain oldpack under custom.
        await(screen, "Enabled oldpack");
        assertTrue(new File(gmod, "custom/oldpack/materials/a.vmt").isFile());
    }

    @Test
    public void browsedItemReachesSteamDownloads() throws Exception {
        ModManagerActivity screen = open();
        await(screen, "Browse Workshop").performClick();
        // The Browse button starts the browser for a result, and that intent plus the PAGE extra
        // is reused to build the browser activity.
        ShadowActivity.IntentForResult browse = shadowOf(screen).getNextStartedActivityForResult();
        String page = "https://steamcommunity.com/sharedfiles/filedetails/?id=123456789";
        WorkshopBrowserActivity browser = Robolectric.buildActivity(WorkshopBrowserActivity.class,
                new Intent(browse.intent).putExtra(WorkshopBrowserActivity.PAGE, page)).setup().get();
        WebView web = (WebView) find(browser.getWindow().getDecorView(), WebView.class);
        // The page the browser opened finishes loading (the WebView's part).
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        // await needs the button enabled, so this runs after the page-finished call made by hand
        // above.
        await(browser, "Download this item").performClick();
        ShadowActivity browserShadow = shadowOf(browser);
        assertEquals(Activity.RESULT_OK, browserShadow.getResultCode());
        // Feeding the browser's result back into the mod screen makes it start the download
        // activity for the chosen item.
        shadowOf(screen).receiveResult(browse.intent, browserShadow.getResultCode(), browserShadow.getResultIntent());
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(SteamDownloadActivity.class.getName(), download.getComponent().getClassName());
        // The item id comes from the page's id query parameter, and the franchise is garrysmod.
        assertEquals("123456789", download.getStringExtra("workshop_item"));
        assertEquals("garrysmod", download.getStringExtra("franchise"));
    }

    /**
     * Depth-first search returning the first view of the given class, or null when none exists.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
