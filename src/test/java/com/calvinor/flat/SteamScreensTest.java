/*
 * Tests SteamDownloadActivity and WorkshopQueueActivity through what they show: texts, field hints
 * and button states. Each test takes the service intent the screen queued, starts the service by
 * hand, waits with SteamDownloadServiceTest's helpers, then lets the screen poll with settle()
 * before checking its text. Setup copies the sample Steam data and installs the keystore provider
 * so signed-in credentials can be stored. Teardown answers any waiting review with false and waits
 * for the service, so a failed test cannot keep the service busy for the next one.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import standin.keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SteamScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Context app;

    @Before
    public void network() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SteamDownloadServiceTest.sampleSteam(app, folder.newFolder("steam"));
        AndroidKeyStoreProvider.install();
    }

    @After
    public void unplug() throws Exception {
        // A download a failed test left waiting must not hold the service for the next one.
        SteamDownloadService.choose(false);
        SteamDownloadServiceTest.waitWhileRunning(null);
        System.clearProperty("steam.standin");
    }

    /** The first view showing text, or one starting with "text…" (a field by its hint), or null. */
    static View find(View view, String text) {
        // A label ending in "…" matches any text that starts with the part before it. For example
        // "Download installed.…" matches "Download installed." followed by anything.
        boolean prefix = text.endsWith("…");
        // EditText is tested first because it is also a TextView. Fields are matched by their
        // hint, not their content, and a null hint becomes the string "null".
        String shown = view instanceof EditText ? String.valueOf(((EditText) view).getHint())
                : view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (prefix ? shown.startsWith(text.substring(0, text.length() - 1)) : shown.equals(text))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String texts(View view) {
        // Collects every text in the tree as "[text]" pieces, for the failure message in on().
        if (view instanceof TextView) return "[" + ((TextView) view).getText() + "]";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static View on(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        // Fails with every text on the screen, so a missing label can be compared with what was
        // shown.
        if (view == null) throw new AssertionError("Not on the screen: " + text + " in " + texts(screen.getWindow().getDecorView()));
        return view;
    }

    static void type(Activity screen, String hint, String value) {
        ((EditText) on(screen, hint)).setText(value);
    }

    /** Lets the screen poll the service for a second. */
    static void settle() {
        // Advances the paused main looper's clock by 1 s, running the screen's delayed polls that
        // fall within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    static SteamDownloadActivity steamScreen() {
        return Robolectric.buildActivity(SteamDownloadActivity.class).setup().get();
    }

    @Test
    public void signInAnswersSteamGuardTypedIntoTheScreen() throws Exception {
        SteamDownloadActivity screen = steamScreen();
        type(screen, "Steam account name", "gary");
        type(screen, "Password", "crowbar");
        on(screen, "Sign in").performClick();
        Intent intent = shadowOf((Application) app).getNextStartedService();
        // The screen only queues the service, so the test builds it and delivers the command
        // itself.
        Robolectric.buildService(SteamDownloadService.class, intent).create().get().onStartCommand(intent, 0, 1);
        // Up to 200 × 50 ms (10 s) for the service to raise a Steam Guard challenge before the
        // screen polls.
        for (int i = 0; i < 200 && SteamDownloadService.challenge().isEmpty(); i++) Thread.sleep(50);
        settle();
        // The prompt's container must be visible once the screen has seen the challenge.
        assertEquals(View.VISIBLE, ((View) on(screen, "Enter the Steam Guard code sent to your email.").getParent()).getVisibility());
        // Typed in lower case, unlike the "K7Q2P" that runService is given elsewhere, and the
        // sign-in must still succeed.
        type(screen, "Steam Guard code", "k7q2p");
        on(screen, "Submit code").performClick();
        SteamDownloadServiceTest.waitWhileRunning(null);
        settle();
        on(screen, "Steam sign-in saved. You can now join servers.");
        // The signed-in account name must be in the credential store afterwards.
        assertEquals("gary", new SteamCredentialStore(app).username());
    }

    @Test
    public void gameDownloadShowsItsEndState() throws Exception {
        SteamDownloadActivity screen = steamScreen();
        on(screen, "Sign in with the Steam account that owns the game.");
        type(screen, "Steam account name", "gary");
        type(screen, "Password", "crowbar");
        ((CheckBox) on(screen, "Remember Steam sign-in on this device")).setChecked(false);
        on(screen, "Download").performClick();
        SteamDownloadServiceTest.runService(app, "K7Q2P");
        settle();
        on(screen, "Download installed.…");
        // Once the download has finished, Pause is disabled and Discard stays enabled.
        assertTrue(!on(screen, "Pause").isEnabled() && on(screen, "Discard").isEnabled());
        assertTrue(Storage.ready(app));
    }

    @Test
    public void workshopLinkIsTakenAsItsIdAndOtherTextRefused() throws Exception {
        SteamDownloadActivity screen = steamScreen();
        // Free text is refused on the screen, and no service is queued.
        type(screen, "Workshop item ID or link…", "my favourite addon");
        on(screen, "Download").performClick();
        on(screen, "Not a Workshop item ID…");
        assertNull(shadowOf((Application) app).getNextStartedService());
        // A link is reduced to its id parameter, which is saved as the "workshop" preference.
        type(screen, "Workshop item ID or link…", "https://steamcommunity.com/sharedfiles/filedetails/?id=3000000001");
        on(screen, "Download").performClick();
        assertEquals("3000000001", SteamDownloadService.prefs(app).getString("workshop", ""));
        // Runs the queued service to its end, so it is not left active for the tests that follow.
        SteamDownloadServiceTest.runService(app, null);
    }

    @Test
    public void collectionReviewedInTheQueueDownloadsTheSelection() throws Exception {
        SteamDownloadActivity screen = Robolectric.buildActivity(SteamDownloadActivity.class,
                new Intent(app, SteamDownloadActivity.class).putExtra("workshop_item", "3000000003")).setup().get();
        on(screen, "Download").performClick();
        SteamDownloadServiceTest.runService(app, null);
        settle();
        on(screen, "Open Workshop queue").performClick();
        WorkshopQueueActivity queue = Robolectric.buildActivity(WorkshopQueueActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Each round is 1 s of looper time, up to 100 rounds, until the queue has loaded the item
        // list.
        for (int i = 0; i < 100 && find(queue.getWindow().getDecorView(), "Sample Props") == null; i++) settle();
        on(queue, "Select none").performClick();
        // A screen tall enough for the list to show every row.
        View list = ((ViewGroup) queue.findViewById(android.R.id.content)).getChildAt(0);
        // A fixed 1000 × 20000 px size, so every row is laid out and can be found and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        ((ViewGroup) on(queue, "Sample Props").getParent().getParent()).getChildAt(0).performClick();
        on(queue, "Download selected…").performClick();
        // Waits until the service leaves the review state, then waits for it to stop.
        for (int i = 0; i < 100 && SteamDownloadService.awaitingSelection(); i++) settle();
        SteamDownloadServiceTest.waitWhileRunning(null);
        List<GmodAddons.Addon> addons = GmodAddons.list(Storage.content(app));
        assertEquals(SteamDownloadService.status(app), 1, addons.size());
        // Only the chosen item, 3000000002, is installed out of the collection.
        assertEquals("3000000002", addons.get(0).id);
    }
}
