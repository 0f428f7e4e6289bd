/*
 * Robolectric tests of crash reporting. A real uncaught exception on a background thread writes a
 * Java crash report, and the launcher then shows a banner that Dismiss or Share acknowledges.
 * Share builds a zip served through the diagnostics content provider, and that provider rejects
 * names that leave its share folder. recordExits turns system exit records into reports but skips
 * the process that exited on purpose. Helpers drain CrashReporter.EXECUTOR and the main looper so
 * work from background jobs is visible before each assertion.
 */
package com.calvinor.flat;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * This must match the launcher's banner wording exactly, because shown() looks it up by text.
     */
    private static final String BANNER = "The game closed unexpectedly. Share crash report?";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets the diagnostics worker finish, then runs what it posted to the main thread. */
    private static void settle() throws Exception {
        // Waiting on an empty task is bounded to 60 seconds, so a stuck executor fails the test
        // instead of hanging it. Idling the main looper then runs the callbacks the worker posted.
        CrashReporter.EXECUTOR.submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(LauncherActivity launcher, String text) {
        View view = Screens.find(launcher.getWindow().getDecorView(), text);
        // isShown also requires every ancestor to be visible. A banner hidden by making its
        // container gone therefore counts as not shown, even though its text view still exists.
        return view != null && view.isShown();
    }

    private LauncherActivity launcher() throws Exception {
        // setup runs create, start and resume and makes the activity visible. settle then lets any
        // diagnostics work it began finish.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle();
        return launcher;
    }

    private static void crash(String message) throws Exception {
        // The pause lets the clock advance at least a millisecond, so this crash's time is later
        // than anything marked seen just before it.
        Thread.sleep(2);
        // Throwing on a fresh thread goes to the process's uncaught-exception handling, which is
        // what writes the report. join ensures the report exists before the caller lists the
        // folder.
        Thread thread = new Thread(() -> { throw new IllegalStateException(message); });
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionShowsOnTheBannerUntilDismissedAndANewerCrashComes() throws Exception {
        crash("Boom");
        List<DiagnosticReports.Report> reports = DiagnosticReports.list(CrashReporter.dir(app));
        // Only one crash has happened in this test, so the first listed report is that crash.
        assertEquals(DiagnosticReports.Kind.JAVA_CRASH, reports.get(0).kind);
        assertTrue(new String(Files.readAllBytes(reports.get(0).file.toPath())).contains("Boom"));

        LauncherActivity launcher = launcher();
        assertTrue(shown(launcher, BANNER));
        Screens.find(launcher.getWindow().getDecorView(), "Dismiss").performClick();
        assertFalse(shown(launcher, BANNER));
        // Sharing logs with no crash marks 0 as seen, which must not bring the banner back.
        CrashReporter.markBannerSeen(app, 0);
        assertFalse(shown(launcher(), BANNER));

        // This crash is newer than what was marked seen, so the banner must come back.
        crash("Boom again");
        assertTrue(shown(launcher(), BANNER));
    }

    @Test
    public void bannerSharesAZipWithTheReportThroughTheProvider() throws Exception {
        crash("Shared boom");
        // A shader failure of the same process is both in the crash's group and among the shaders.
        String shader = DiagnosticReports.Kind.SHADER_FAIL.fileName(System.currentTimeMillis(), Process.myPid(), "txt");
        Files.write(new File(CrashReporter.dir(app), shader).toPath(), "shader".getBytes());
        LauncherActivity launcher = launcher();
        Screens.find(launcher.getWindow().getDecorView(), "Share").performClick();
        settle();
        // The share click starts a chooser whose EXTRA_INTENT is the real send intent. The zip's
        // content Uri sits in that inner intent's EXTRA_STREAM.
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calvinor.flat.diagnostics", uri.getAuthority());
        List<String> names = new ArrayList<>();
        String crash = null;
        // Reading through the ContentResolver goes through the provider registered for the
        // authority. This also checks that the provider can serve the zip it names.
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
                // On a ZipInputStream, readAllBytes returns only the current entry's bytes.
                if (e.getName().startsWith("java_crash-")) crash = new String(zip.readAllBytes());
            }
        }
        assertTrue(names.toString(), names.contains("report.txt") && names.contains("exit-info.txt"));
        assertTrue(names.toString(), crash != null && crash.contains("Shared boom") && names.contains("shaders/" + shader));
        // Sharing acknowledges the crash, and the banner's hide ran.
        assertFalse(shown(launcher, BANNER));
    }

    @Test
    public void providerRefusesNamesOutsideItsFolder() throws Exception {
        // The file sits in the cache folder, outside the share folder, and each path below tries
        // to reach it.
        File secret = new File(app.getCacheDir(), "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes());
        DiagnosticsProvider.shareDir(app).mkdirs();
        // %2F is an encoded slash, so the first two names reach the file only if the provider
        // decodes and follows them. ".." names the parent directly, and missing.zip checks that a
        // plain absent name is refused the same way.
        for (String path : new String[]{"..%2Fsecret.txt", "x/..%2F..%2Fsecret.txt", "..", "missing.zip"}) {
            try (InputStream in = app.getContentResolver().openInputStream(
                    Uri.parse("content://com.calvinor.flat.diagnostics/" + path))) {
                // Reaching this line means the stream opened, which is the failure case.
                fail("Opened " + path);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }

    @Test
    public void deliberateExitEndsTheProcessAndIsNotReportedUnlikeACrashedGame() throws Exception {
        int pid = Process.myPid();
        // exitNormally kills this process, which the shadow only records, so the test keeps
        // running afterwards.
        CrashReporter.exitNormally(app);
        assertTrue(ShadowProcess.wasKilled(pid));
        long now = System.currentTimeMillis();
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Two foreground SIGKILL exits are added, one for the pid that exited on purpose and one
        // for another pid, so recordExits must tell them apart.
        shadowOf(am).addApplicationExitInfo(exit(pid, now));
        shadowOf(am).addApplicationExitInfo(exit(pid + 1, now));
        CrashReporter.recordExits(app);
        List<DiagnosticReports.Report> reports = DiagnosticReports.list(CrashReporter.dir(app));
        // Only the exit of pid + 1 becomes a report; the deliberate exit of pid is skipped.
        assertEquals(1, reports.size());
        assertEquals(DiagnosticReports.Kind.EXIT, reports.get(0).kind);
        assertTrue(reports.get(0).file.getName().endsWith("-" + (pid + 1) + ".txt"));
        // A second pass over the same exit records writes nothing new, so each exit is recorded
        // once.
        CrashReporter.recordExits(app);
        assertEquals(1, DiagnosticReports.list(CrashReporter.dir(app)).size());
    }

    /** A game process killed by SIGKILL while in front. */
    private ApplicationExitInfo exit(int pid, long time) {
        // The ":game" process name and REASON_SIGNALED at foreground importance describe the kind
        // of exit that recordExits reports.
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setPid(pid)
                .setProcessName(app.getPackageName() + ":game").setReason(ApplicationExitInfo.REASON_SIGNALED)
                .setStatus(9).setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setTimestamp(time).build();
    }
}
