/*
 * Keeps the stored Steam profile and avatar of the signed-in player current. capture reads the
 * player's own profile from an already logged-in SteamSession, records the Steam ID and saves the
 * profile, downloading the avatar only when it is not already stored. afterSignIn reuses a live
 * session quietly, while refresh logs in anew with the saved credentials and reports failures.
 * Both share one running flag, so at most one capture runs at a time through them.
 * dueAutomatically uses the stamps they leave to decide when another refresh is worth attempting.
 */
package com.calvinor.flat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Fetches the signed-in player's Steam profile and avatar. */
final class SteamProfileSync {
    /**
     * Profile data older than a day is stale; RETRY_MS spaces automatic attempts to one per hour
     * after that.
     */
    static final long STALE_MS = 24L * 60 * 60 * 1000;
    private static final long RETRY_MS = 60L * 60 * 1000;
    private static final AtomicBoolean running = new AtomicBoolean();

    private SteamProfileSync() {}

    public static boolean running() { return running.get(); }

    public static boolean dueAutomatically(Context context, PlayerProfile.Snapshot profile) {
        if (!profile.linked) return false;
        long now = System.currentTimeMillis();
        long lastAttempt = PlayerProfile.prefs(context).getLong("steam_attempt", 0);
        // Both gaps must pass; a missing steam_attempt reads as 0, so a linked profile fetched
        // over 24 hours ago with no recorded attempt is due.
        return now - profile.steamFetched > STALE_MS && now - lastAttempt > RETRY_MS;
    }

    public static void capture(Context context, SteamSession session, String account) throws Exception {
        PlayerProfile.SteamInfo info = session.ownProfile(10);
        PlayerProfile.rememberSteamId(context, account, info.steamId);
        String avatarHex = PlayerProfile.avatarHex(info.avatarHash);
        Bitmap avatar = null;
        // An avatar already saved for this Steam ID and hash is not fetched again, and saveSteam
        // then receives a null bitmap.
        if (avatarHex != null && !PlayerProfile.hasSteamAvatar(context, info.steamId, avatarHex)) {
            try {
                avatar = download(session, avatarHex);
            } catch (IOException e) {
                Log.w("GDroid", "Steam avatar not downloaded: " + e.getClass().getSimpleName());
            }
        }
        PlayerProfile.saveSteam(context, info, avatarHex, avatar);
    }

    public static void afterSignIn(Context context, SteamSession session, String account, boolean force) {
        try {
            if (!force) {
                PlayerProfile.Snapshot current = PlayerProfile.compute(context);
                // Without force, a linked profile fetched within the last 24 hours ends the call.
                if (current.linked && System.currentTimeMillis() - current.steamFetched < STALE_MS) {
                    return;
                }
            }
            // If a capture is already running, this one is dropped, not queued; the flag is
            // released in finally even when capture throws.
            if (!running.compareAndSet(false, true)) return;
            try { capture(context, session, account); } finally { running.set(false); }
        } catch (Exception e) {
            Log.w("GDroid", "Steam profile not read: " + e.getClass().getSimpleName());
        }
    }

    public static void refresh(Context context) throws Exception {
        if (!running.compareAndSet(false, true)) throw new IOException("Already updating from Steam.");
        try {
            // The attempt is stamped before any other check, so even a refresh that stops on a
            // busy download or a missing sign-in holds dueAutomatically off for RETRY_MS.
            PlayerProfile.prefs(context).edit().putLong("steam_attempt",
                    System.currentTimeMillis()).commit();
            if (SteamDownloadService.active()) {
                throw new IOException("Steam is busy with a sign-in or download. Try again when it finishes.");
            }
            // Runs before the SteamSession is created; repeated calls return at once.
            SteamRuntime.prepare(context);
            SteamCredentialStore store = new SteamCredentialStore(context);
            String account = store.username();
            String refreshToken = account.isEmpty() ? null : store.token(account);
            if (refreshToken == null || refreshToken.isEmpty()) {
                throw new IOException("No Steam sign-in is saved on this device.");
            }
            try (SteamSession session = new SteamSession()) {
                // Logs in with the saved refresh token and an empty password; try-with-resources
                // closes the session whether capture succeeds or not.
                session.login(account, "", refreshToken, true, null, text -> { });
                capture(context, session, account);
            }
        } finally {
            running.set(false);
        }
    }

    private static Bitmap download(SteamSession session, String avatarHex) throws IOException {
        Request request = new Request.Builder()
                .url("https://avatars.steamstatic.com/" + avatarHex + "_full.jpg")
                .build();
        try (Response response = session.http.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = body.byteStream()) {
                // At most 2 MiB (2 * 1024 * 1024 bytes) is passed as the copy limit.
                Storage.copy(input, bytes, 2 * 1024 * 1024L);
            }
            byte[] image = bytes.toByteArray();
            Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length);
            // Bytes that do not decode to an image become an IOException, which capture logs
            // before saving without the avatar.
            if (decoded == null) throw new IOException("Unreadable avatar");
            return decoded;
        }
    }
}
