package com.calvinor.flat;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class UpdateInstaller {
    static final String ACTION = "com.calvinor.flat.UPDATE_INSTALL_STATUS";

    public UpdateInstaller() {
    }

    /** Refuses to install while downloads, imports, other app services or the game process are running. */
    public static void requireIdle(Context context) throws IOException {
        if (ImportService.running || SteamDownloadService.active()
                || SteamDownloadService.activationPending(context) || SteamDownloadService.discarding()) {
            throw new IOException("Finish or cancel game downloads and content imports before installing an update.");
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            throw new IOException("Cannot check whether a game is running. Reopen the launcher and retry.");
        }
        // Any of this app's services other than the update download service blocks installing.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service != null && context.getPackageName().equals(service.service.getPackageName())
                        && !UpdateDownloadService.class.getName().equals(service.service.getClassName())) {
                    throw new IOException("Finish other downloads and content imports before installing an update.");
                }
            }
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Another process under this uid whose name ends in ":game" means the game is running.
            if (process.uid == Process.myUid() && process.pid != Process.myPid()
                    && process.processName.endsWith(":game")) {
                throw new IOException("Quit the running game and finish importing content before installing an update.");
            }
        }
    }

    public static void verify(
            Context context, File apk, UpdateRelease.Candidate candidate) throws IOException {
        // signingInfo and GET_SIGNING_CERTIFICATES need API 28, so older releases read the legacy
        // signatures field.
        if (Build.VERSION.SDK_INT < 28) {
            verifyLegacy(context, apk, candidate);
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo installed = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_META_DATA);
            if (archive == null || archive.applicationInfo == null || archive.signingInfo == null
                    || installed.signingInfo == null) {
                throw new IOException("Cannot read the signed update APK.");
            }
            // Missing meta-data yields "", which never equals UPDATE_ABI, so the APK is rejected.
            String abi = archive.applicationInfo.metaData == null ? ""
                    : archive.applicationInfo.metaData.getString(UpdateRelease.ABI_METADATA, "");
            requireIdentity(context.getPackageName(), BuildConfig.UPDATE_ABI, installed.getLongVersionCode(),
                    candidate, archive.packageName, abi, archive.getLongVersionCode(),
                    (archive.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                    signatures(installed.signingInfo.getApkContentsSigners()),
                    signatures(archive.signingInfo.getApkContentsSigners()));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Cannot verify the installed app identity.", e);
        }
    }

    @SuppressWarnings("deprecation")
    private static void verifyLegacy(
            Context context, File apk, UpdateRelease.Candidate candidate) throws IOException {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
            if (archive == null || archive.applicationInfo == null || archive.signatures == null
                    || installed.signatures == null) {
                throw new IOException("Cannot read the signed update APK.");
            }
            String abi = archive.applicationInfo.metaData == null ? ""
                    : archive.applicationInfo.metaData.getString(UpdateRelease.ABI_METADATA, "");
            requireIdentity(context.getPackageName(), BuildConfig.UPDATE_ABI, installed.versionCode,
                    candidate, archive.packageName, abi, archive.versionCode,
                    (archive.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                    signatures(installed.signatures), signatures(archive.signatures));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Cannot verify the installed app identity.", e);
        }
    }

    /**
     * Checks run in a fixed order: variant, then signers, then version. NotNewer is only reached
     * by a genuine, correctly signed APK.
     */
    public static void requireIdentity(
            String installedPackage,
            String localAbi,
            long installedVersion,
            UpdateRelease.Candidate candidate,
            String apkPackage,
            String apkAbi,
            long apkVersion,
            boolean apkDebuggable,
            Set<String> installedSigners,
            Set<String> apkSigners) throws IOException {
        if (!installedPackage.equals(apkPackage) || !localAbi.equals(apkAbi)
                || !localAbi.equals(candidate.abi) || apkDebuggable) {
            throw new IOException("This APK is not a release of your installed app variant.");
        }
        // An empty installed set is refused so that two empty sets never count as a match. Signers
        // are compared as digest sets, so order does not matter but every signer must match.
        if (installedSigners.isEmpty() || !installedSigners.equals(apkSigners)) {
            throw new IOException(
                    "The update signing certificate does not match this installation. Keep the "
                            + "installed app; do not uninstall it to work around this error.");
        }
        // Must be strictly newer. An equal version code throws NotNewer as well.
        if (apkVersion <= installedVersion) {
            throw new NotNewer(candidate.tag);
        }
    }

    /**
     * A separate type so callers can tell "already up to date" apart from a real failure.
     */
    public static final class NotNewer extends IOException {
        public NotNewer(String tag) {
            super("GDroid " + tag + " on GitHub is not newer than this build. Nothing was changed.");
        }
    }

    private static Set<String> signatures(Signature[] signatures) {
        Set<String> result = new HashSet<>();
        // A null array gives an empty set, which requireIdentity rejects for the installed side.
        if (signatures != null) {
            for (Signature signature : signatures) {
                result.add(UpdateDownload.digest(signature.toByteArray()));
            }
        }
        return result;
    }

    public static void install(
            Context context, UpdateManager manager, File apk, UpdateRelease.Candidate candidate)
            throws IOException {
        // Checks run from cheapest to costliest, and the digest check runs before any package
        // parsing. A file that fails the digest check is deleted.
        requireIdle(context);
        if (!UpdateDownload.verify(apk, candidate, manager::isCanceled)) {
            UpdateDownload.remove(apk);
            throw new IOException("The saved update failed verification. Download it again.");
        }
        verify(context, apk, candidate);
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            throw new IOException("Allow GDroid to install updates, then retry.");
        }
        // Require 64 MiB of headroom beyond the APK size.
        if (apk.getParentFile().getUsableSpace() < candidate.size + UpdateDownload.HEADROOM) {
            throw new IOException("Not enough free storage to stage the installation.");
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(candidate.size);
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31+ the user always confirms the install.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        boolean committed = false;
        try {
            // The recorded token goes into the callback URI, so the manager can match results to
            // this session.
            String token = manager.recordSession(sessionId);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (FileInputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0, candidate.size)) {
                    byte[] buffer = new byte[128 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Cancellation is checked once per 128 KiB chunk.
                        UpdateDownload.checkCanceled(manager::isCanceled);
                        output.write(buffer, 0, read);
                    }
                    // Flushes the staged bytes to disk before commit.
                    session.fsync(output);
                }
                UpdateDownload.checkCanceled(manager::isCanceled);
                // Recheck right before committing: new work may have started while copying.
                requireIdle(context);
                Intent receiver = new Intent(context, UpdateInstallReceiver.class)
                        .setAction(ACTION)
                        .setData(Uri.parse("gdroid-update://install/" + sessionId + "/" + token));
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                // Using sessionId as the request code keeps PendingIntents for different sessions
                // distinct. FLAG_MUTABLE lets the installer add its status extras.
                PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, receiver, flags);
                session.commit(pending.getIntentSender());
                committed = true;
            }
        } finally {
            // Any failure before commit abandons the session and clears the record. An abandon
            // error is swallowed so the original exception still propagates.
            if (!committed) {
                try {
                    installer.abandonSession(sessionId);
                } catch (RuntimeException ignored) {
                }
                manager.clearSession();
            }
        }
    }
}
