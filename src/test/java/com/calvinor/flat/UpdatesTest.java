/*
 * Robolectric tests of the update flow against a local ReleaseServer that serves the build's own
 * packaged APK and a release description for it. open rewrites the release hosts' URLs to that
 * server and logs every Range header, and is handed to the download code as its ConnectionFactory.
 * Each test first clears UpdateManager's singleton and marks the last check as now. The tests then
 * cover version selection and the launcher's update card, resuming a cut-off download with its
 * SHA-256 check, and install status broadcasts that count only with the recorded session's token.
 */
package com.calvinor.flat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import releases.ReleaseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * JUnit makes a new instance for each test, so this field holds that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ReleaseServer server;

    @Before
    public void freshManager() throws Exception {
        // The manager is a process-wide singleton; each test has a new application.
        Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The automatic check on start is not due, so the launcher stays off the network.
        app.getSharedPreferences("gdroid_updates", Context.MODE_PRIVATE).edit()
                .putLong("last_check", System.currentTimeMillis()).commit();
        // The stand-in release server, over plain http, serving the build's own packaged APK.
        server = new ReleaseServer(new File("target/resources.ap_"), 0, null);
        server.start();
    }

    @After
    public void stopServer() { server.stop(); }

    /** The code's ConnectionFactory seam: the release hosts' paths, asked of the local server. */
    private HttpURLConnection open(String url, java.util.Map<String, String> headers, List<String> ranges)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + new URL(url).getPath()).openConnection();
        headers.forEach(c::setRequestProperty);
        // Only Range headers are logged, so the download test can count ranged requests and see
        // where each started.
        if (headers.containsKey("Range")) ranges.add(headers.get("Range"));
        return c;
    }

    private String latestJson() throws IOException {
        HttpURLConnection c = open(UpdateRelease.API, Collections.emptyMap(), new ArrayList<>());
        return UpdateHttp.text(c.getInputStream().readAllBytes());
    }

    @Test
    public void newerReleaseIsOfferedOnTheLauncherCardUntilLaterAndAnOlderOneIsUpToDate() throws Exception {
        // The served APK is 0.1.30: newer than 0.1.29, not newer than 0.1.30 or 0.1.31.
        assertNull(new UpdateRelease(latestJson()).select("arm64-v8a", "0.1.30"));
        assertNull(new UpdateRelease(latestJson()).select("arm64-v8a", "0.1.31"));
        UpdateRelease.Candidate offer = new UpdateRelease(latestJson()).select("arm64-v8a", "0.1.29");
        assertEquals("GDroid-0.1.30.apk", offer.name);
        // A newer one, saved as the check saves it, shows as available on the launcher's card.
        String newer = latestJson().replace("0.1.30", "0.1.31");
        UpdateRelease.Candidate candidate = new UpdateRelease(newer).select("arm64-v8a", "0.1.30");
        // Saved under candidate as the check would save it, so UpdateManager starts in AVAILABLE
        // without going to the network.
        app.getSharedPreferences("gdroid_updates", Context.MODE_PRIVATE).edit()
                .putString("candidate", candidate.encode()).commit();
        assertEquals(UpdateManager.Phase.AVAILABLE, UpdateManager.get(app).snapshot().phase);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The card's text is the prompt resource filled with the offered version and then the
        // installed one.
        String card = app.getString(R.string.updates_prompt_message, "0.1.31", "0.1.30");
        assertNotNull(Screens.find(launcher.getWindow().getDecorView(), card));
        Screens.find(launcher.getWindow().getDecorView(), app.getString(R.string.updates_prompt_later)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Screens.find(launcher.getWindow().getDecorView(), card));
        // A fresh launcher also hides the card, so Later persists beyond the one activity.
        assertNull(Screens.find(Robolectric.buildActivity(LauncherActivity.class).setup().get()
                .getWindow().getDecorView(), card));
    }

    @Test
    public void downloadCutOffMidwayResumesAndEndsVerifiedOrWithTheVerifyMessage() throws Exception {
        UpdateRelease.Candidate candidate = new UpdateRelease(latestJson()).select("arm64-v8a", "0.1.29");
        File dir = new File(app.getFilesDir(), "updates");
        dir.mkdirs();
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        // Integer division: a 1001-byte APK gives half 500, and the resume must ask for
        // bytes=500-.
        int half = apk.length / 2;
        List<String> ranges = new ArrayList<>();
        UpdateDownload.ConnectionFactory connections = (url, headers) -> open(url, headers, ranges);

        // What a cut-off leaves: the first half in the part file.
        try (FileOutputStream out = new FileOutputStream(UpdateDownload.part(dir, candidate))) {
            out.write(apk, 0, half);
        }
        // The stop check always answers false, and the progress and millis callbacks do nothing.
        File done = UpdateDownload.downloadWithRetries(dir, candidate, connections, () -> false,
                (bytes, verifying) -> { }, millis -> { });
        // Exactly one ranged request, starting where the part ends, shows that only the remainder
        // was fetched.
        assertEquals(Collections.singletonList("bytes=" + half + "-"), ranges);
        assertEquals(candidate.sha256, UpdateDownload.digest(Files.readAllBytes(done.toPath())));

        // A part holding other bytes resumes too, and ends with the SHA-256 check's message.
        UpdateDownload.remove(done);
        byte[] wrong = apk.clone();
        // Flips the lowest bit of the first byte, so the part's first half differs while the
        // server still sends the true second half.
        wrong[0] ^= 1;
        try (FileOutputStream out = new FileOutputStream(UpdateDownload.part(dir, candidate))) {
            out.write(wrong, 0, half);
        }
        try {
            UpdateDownload.downloadWithRetries(dir, candidate, connections, () -> false,
                    (bytes, verifying) -> { }, millis -> { });
            fail("A wrong download was accepted.");
        } catch (IOException e) {
            assertEquals("The downloaded APK failed its SHA-256 check. Please download it again.", e.getMessage());
        }
        // A failed check leaves neither the part file nor the finished APK behind.
        assertTrue(!UpdateDownload.part(dir, candidate).exists() && !UpdateDownload.apk(dir, candidate).exists());
    }

    @Test
    public void installStatusBroadcastMovesThePhaseOnlyForTheRecordedSession() throws Exception {
        String newer = latestJson().replace("0.1.30", "0.1.31");
        app.getSharedPreferences("gdroid_updates", Context.MODE_PRIVATE).edit().putString("candidate",
                new UpdateRelease(newer).select("arm64-v8a", "0.1.30").encode()).commit();
        UpdateManager manager = UpdateManager.get(app);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Robolectric's package installer hands out a session id, and recordSession ties a token
        // to it.
        int id = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        String token = manager.recordSession(id);

        // The forged token leaves the phase at AVAILABLE, which comes from the saved candidate.
        app.sendBroadcast(status(id, "forged", PackageInstaller.STATUS_PENDING_USER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateManager.Phase.AVAILABLE, manager.snapshot().phase);

        app.sendBroadcast(status(id, token, PackageInstaller.STATUS_PENDING_USER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With the recorded token, pending user action moves to CONFIRMATION and keeps the extra
        // intent, whose action is confirm.
        assertEquals(UpdateManager.Phase.CONFIRMATION, manager.snapshot().phase);
        assertEquals("confirm", manager.confirmation().getAction());

        app.sendBroadcast(status(id, token, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateManager.Phase.AVAILABLE, manager.snapshot().phase);
        assertEquals("Update installed. Reopen GDroid.", manager.snapshot().message);
    }

    private Intent status(int id, String token, int status) {
        // The data URI carries id and token as path segments, so session 7 with token t gives
        // install/7/t; the session id and status also travel as extras, with a nested intent whose
        // action is confirm.
        return new Intent(app, UpdateInstallReceiver.class).setAction(UpdateInstaller.ACTION)
                .setData(Uri.parse("gdroid-update://install/" + id + "/" + token))
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, new Intent("confirm"));
    }
}
