/*
 * Serves Steam sign-in state through ContentProvider.call, and its static helpers read that state
 * back from any component of the same app. call answers "profile" from PlayerProfile, and answers
 * "status" and "identity" from SteamCredentialStore, adding the account and refresh token only for
 * "identity". The static side sends those same method names to the authority built from the
 * package name plus ".steam_identity" and turns every failure into an IOException. Row-based
 * provider operations are not supported.
 */
package com.calvinor.flat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Bundle;

import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;

import java.io.IOException;
import java.security.SecureRandom;

/** Returns the Steam sign-in state only to SourceAndroid's own processes. */
public final class SteamIdentityProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing is loaded at creation; each request builds its own SteamCredentialStore or
        // profile.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only callers running under this app's own UID get past here; any other process gets a
        // SecurityException.
        if (Binder.getCallingUid() != android.os.Process.myUid()) {
            throw new SecurityException("Private Steam session");
        }
        if ("profile".equals(method)) return PlayerProfile.compute(getContext()).toBundle();
        if (!"identity".equals(method) && !"status".equals(method)) {
            throw new IllegalArgumentException("Unknown Steam session request");
        }
        Bundle out = new Bundle();
        // Locking the class object keeps this read from interleaving with any other block
        // synchronized on SteamCredentialStore.class.
        synchronized (SteamCredentialStore.class) {
            SteamCredentialStore credentials = new SteamCredentialStore(getContext());
            String account = credentials.username();
            try {
                // An empty saved username skips the token lookup, so status becomes "missing"; an
                // exception from the lookup lands in the catch and reports "unreadable" with no
                // account or token.
                String refreshToken = account.isEmpty() ? null : credentials.token(account);
                boolean available = refreshToken != null && !refreshToken.isEmpty();
                out.putString("status", available ? "available" : "missing");
                // "status" only reports availability; the account and token are copied out only
                // for "identity".
                if (available && "identity".equals(method)) {
                    out.putString("account", account);
                    out.putString("access_token", refreshToken);
                }
            } catch (Exception e) {
                out.putString("status", "unreadable");
                out.putString("error", "Saved Steam session could not be read. Sign in again in Download from Steam.");
            }
        }
        return out;
    }

    /**
     * Returns a non-null Bundle or throws: a RuntimeException from the resolver, such as the
     * SecurityException from call or an unknown authority, and a null reply both become the same
     * IOException.
     */
    private static Bundle read(Context context, String method) throws IOException {
        try {
            Bundle out = context.getContentResolver().call(Uri.parse("content://"
                    + context.getPackageName() + ".steam_identity"), method, null, null);
            if (out != null) return out;
        } catch (RuntimeException ignored) {
        }
        throw new IOException("Steam sign-in could not be read from the launcher. Restart the app.");
    }

    public static LogOnDetails savedIdentity(Context context) throws IOException {
        Bundle response = read(context, "identity");
        String error = response.getString("error");
        if (error != null) throw new IOException(error);
        String account = response.getString("account", "");
        String refreshToken = response.getString("access_token");
        // Returns null, not an exception, when the provider reported no saved session, e.g. status
        // "missing" with no account key.
        if (account.isEmpty() || refreshToken == null || refreshToken.isEmpty()) return null;

        LogOnDetails details = new LogOnDetails();
        details.setUsername(account);
        // The refresh token, carried under the "access_token" key, is what the sign-in uses as its
        // access token.
        details.setAccessToken(refreshToken);
        details.setShouldRememberPassword(true);
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so adding 1 gives a login ID
        // from 1 to 2147483646, never 0.
        details.setLoginID(new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1);
        return details;
    }

    public static Bundle profile(Context context) throws IOException { return read(context, "profile"); }
    public static String sessionStatus(Context context) throws IOException {
        // Yields "available", "missing" or "unreadable" as set by call; "unavailable" appears only
        // if the reply carries no status key.
        return read(context, "status").getString("status", "unavailable");
    }

    /**
     * Only call is supported; insert, query, update and delete all throw, and getType reports no
     * MIME type.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) { return null; }
}
