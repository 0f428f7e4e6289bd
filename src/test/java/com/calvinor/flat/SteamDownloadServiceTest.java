/*
 * Tests SteamDownloadService, the join sync in JoinWorkshop and SteamWorkshop unpacking against
 * sample Steam data, which is copied into a temporary folder and named by the "steam.standin"
 * system property. SteamDownloadService.start() only queues a service intent. runService() builds
 * the service from that intent, runs onStartCommand, then waitWhileRunning() polls the service's
 * static state until it stops or waits for a review. SteamScreensTest reuses sampleSteam(),
 * runService() and waitWhileRunning(). The property is cleared after each test so it does not
 * carry into other test classes.
 */
package com.calvinor.flat;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SteamDownloadServiceTest {
    /**
     * Workshop IDs in the sample data: TOOL is a single item and COLLECTION is a collection that
     * goes through the review step.
     */
    static final String TOOL = "3000000001", COLLECTION = "3000000003";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Context app;

    /** Points the Steam stand-in at a copy of the sample data in stubs/steam-sample. */
    static void sampleSteam(Context app, File into) throws Exception {
        // Relative to the working directory in which the tests run.
        Path from = Paths.get("stubs/steam-sample");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Mirrors each walked path under the target folder. For example,
                // stubs/steam-sample/workshop/x becomes into/workshop/x.
                Path to = into.toPath().resolve(from.relativize(path).toString());
                // Files.walk visits a directory before its contents, so each folder exists before
                // files are copied into it. Files.copy fails on an existing file, so the target
                // folder must be fresh.
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to);
            }
        }
        System.setProperty("steam.standin", into.getPath());
        ShadowEnvironment.addExternalDir("sdcard");
        // All-files access, which the app asks for before downloading into shared storage.
        shadowOf((Application) app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /** Starts the service the way Android does for the intent start() sent; answers Steam Guard with code. */
    static void runService(Context app, String code) throws Exception {
        // The intent that start() queued. It is null if nothing was started, and then building the
        // service fails.
        Intent intent = shadowOf((Application) app).getNextStartedService();
        SteamDownloadService service = Robolectric.buildService(SteamDownloadService.class, intent).create().get();
        // buildService(...).create() does not deliver the start command, so onStartCommand is
        // called directly with startId 1.
        service.onStartCommand(intent, 0, 1);
        waitWhileRunning(code);
    }

    /** Waits until the service stops or waits for a Workshop review. */
    static void waitWhileRunning(String code) throws Exception {
        // At most 600 × 50 ms, about 30 s. While a Steam Guard challenge is pending, the code is
        // submitted on each round until the challenge clears.
        for (int i = 0; i < 600 && SteamDownloadService.active() && !SteamDownloadService.awaitingSelection(); i++) {
            if (code != null && !SteamDownloadService.challenge().isEmpty()) SteamDownloadService.submitCode(code);
            Thread.sleep(50);
        }
        // Runs what the service posted to the main thread, so status and UI updates are in place
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void network() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sampleSteam(app, folder.newFolder("steam"));
    }

    @After
    public void unplug() {
        System.clearProperty("steam.standin");
    }

    @Test
    public void gameDownloadEndsWithTheGameReady() throws Exception {
        assertFalse(Storage.ready(app));
        // An empty workshop ID asks for the game itself, with the account "gary" and Steam Guard
        // answered with the given code.
        SteamDownloadService.start(app, "garrysmod", "", "english",
                new SteamDownloadService.Credentials("gary", "crowbar", false), false);
        runService(app, "K7Q2P");
        // The status text is the assertion message, so a failure shows how far the download got.
        assertEquals(SteamDownloadService.status(app), "complete", SteamDownloadService.prefs(app).getString("state", ""));
        assertTrue(Storage.ready(app));
    }

    @Test
    public void workshopItemEndsInstalledAndListed() throws Exception {
        SteamDownloadService.start(app, "garrysmod", TOOL, "english", SteamDownloadService.savedOrAnonymous(app), false);
        runService(app, null);
        List<GmodAddons.Addon> addons = GmodAddons.list(Storage.content(app));
        assertEquals(SteamDownloadService.status(app), 1, addons.size());
        assertEquals(TOOL, addons.get(0).id);
    }

    @Test
    public void collectionWaitsInReviewUntilChosenThenInstalls() throws Exception {
        SteamDownloadService.start(app, "garrysmod", COLLECTION, "english", SteamDownloadService.savedOrAnonymous(app), false);
        runService(app, null);
        assertEquals("review", SteamDownloadService.prefs(app).getString("state", ""));
        // While in review, nothing has been installed yet.
        assertTrue(GmodAddons.list(Storage.content(app)).isEmpty());
        // What the review screen does: save the chosen selection, then answer the review.
        WorkshopQueue queue = SteamDownloadService.savedQueue(app);
        queue.select(WorkshopQueue.Mode.MISSING);
        queue.phase = WorkshopQueue.Phase.DOWNLOADING;
        queue.save(SteamDownloadService.queueFile(app));
        // choose(true) must report that a waiting download took the answer, after which the wait
        // continues until the service stops.
        assertTrue(SteamDownloadService.choose(true));
        waitWhileRunning(null);
        // Selecting the missing items of the collection installs two addons.
        assertEquals(SteamDownloadService.status(app), 2, GmodAddons.list(Storage.content(app)).size());
    }

    /** Starts the engine's join sync and returns poll()'s fields once it has finished. */
    static String[] join(long budget) throws Exception {
        // An SDLActivity is set up before the join sync is started.
        Robolectric.buildActivity(SDLActivity.class).setup();
        assertTrue(JoinWorkshop.start(TOOL, budget));
        for (int i = 0; i < 600 && JoinWorkshop.poll().startsWith("running"); i++) Thread.sleep(50);
        // Fields are tab-separated. The limit of -1 keeps trailing empty fields, so indexes 6 and
        // 7 exist even when they are empty.
        return JoinWorkshop.poll().split("\t", -1);
    }

    @Test
    public void joinSyncReportsTheItemReady() throws Exception {
        // 4L << 30 is a 4 GiB budget, so the item fits, and field 6 names it as ready.
        String[] state = join(4L << 30);
        assertEquals(String.join("|", state), TOOL, state[6]);
    }

    @Test
    public void itemOverTheJoinBudgetIsRefused() throws Exception {
        // A 100-byte budget is smaller than the sample .gma, so field 7 holds "<id>:" followed by
        // SteamDownloads.overBudget for the file's real size.
        String[] state = join(100);
        long size = new File("stubs/steam-sample/workshop/" + TOOL + "/sample_tool.gma").length();
        assertEquals(TOOL + ":" + SteamDownloads.overBudget(size), state[7]);
    }

    @Test
    public void zipInAnItemIsUnpackedNoFurtherThanTheBudget() throws Exception {
        File item = folder.newFolder("item");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(item, "maps.zip")))) {
            zip.putNextEntry(new ZipEntry("maps/big.bsp"));
            // A 1 MiB entry of zeros, far over the 1000-byte limit set below.
            zip.write(new byte[1 << 20]);
        }
        // A one-element array, because the progress lambda can only capture an effectively final
        // variable.
        long[] unpacked = {0};
        SteamWorkshop workshop = new SteamWorkshop(GameContentProfile.GARRYSMOD, bytes -> unpacked[0] += bytes).limit(1000);
        try {
            workshop.unpack(item, folder.newFolder("content"));
            fail();
        } catch (IOException expected) {
            assertEquals("Workshop archive is too large", expected.getMessage());
        }
        // A count of zero shows the archive was refused before any unpacked bytes were reported.
        assertEquals(0, unpacked[0]);
    }

    @Test
    public void pauseWithNothingRunningLeavesTheServiceFree() {
        // A "pause" command with no download running must leave the service inactive.
        Intent pause = new Intent(app, SteamDownloadService.class).setAction("pause");
        Robolectric.buildService(SteamDownloadService.class, pause).create().startCommand(0, 1);
        assertFalse(SteamDownloadService.active());
    }
}
