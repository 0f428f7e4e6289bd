/*
 * Keeps one Steam account name and its session token in a private preferences file, with the token
 * sealed by AES-GCM under a key held in the Android keystore. The preferences file and the key
 * share one alias. Every method locks the class object, so all instances are serialized against
 * each other, and the nested username() call re-enters the same lock.
 */
package com.calvinor.flat;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SteamCredentialStore {
    private static final String ALIAS = "sourceandroid_steam_session_v1";
    private final Context context;

    public SteamCredentialStore(Context context) {
        this.context = context;
    }

    public String username() {
        synchronized (SteamCredentialStore.class) {
            return context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).getString("account", "");
        }
    }

    /**
     * A session counts as saved only when both an account name and sealed data are stored.
     */
    public boolean hasSavedSession() {
        synchronized (SteamCredentialStore.class) {
            return !username().isEmpty()
                    && context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).contains("sealed");
        }
    }

    /**
     * Returns null when the requested account differs from the saved one or nothing is sealed. The
     * account name is bound as associated data, so data sealed for another name fails
     * authentication. Any failure clears the stored session and is reported as an IOException
     * asking for the password again.
     */
    public String token(String account) throws Exception {
        synchronized (SteamCredentialStore.class) {
            if (!account.equals(username())) return null;
            String sealed = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE)
                    .getString("sealed", null);
            if (sealed == null) return null;
            try {
                JSONObject json = new JSONObject(sealed);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                        Base64.decode(json.getString("iv"), Base64.NO_WRAP)));
                cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
                return new String(cipher.doFinal(Base64.decode(json.getString("token"), Base64.NO_WRAP)),
                        StandardCharsets.UTF_8);
            } catch (Exception failure) {
                clear();
                throw new IOException("Saved Steam session expired or became unreadable. Enter your password again.");
            }
        }
    }

    public void save(String account, String token) throws Exception {
        synchronized (SteamCredentialStore.class) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates one; it is read back with getIV and
            // stored next to the ciphertext for token() to use.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            JSONObject json = new JSONObject()
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("token", Base64.encodeToString(encrypted, Base64.NO_WRAP));
            // commit writes synchronously and returns whether it succeeded, so a failed write is
            // reported to the caller instead of being lost.
            if (!context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).edit()
                    .putString("account", account)
                    .putString("sealed", json.toString())
                    .commit()) throw new IOException("Could not save Steam session");
        }
    }

    /**
     * Removes the saved account and sealed token; the keystore key stays and is reused by the next
     * save.
     */
    public void clear() {
        synchronized (SteamCredentialStore.class) {
            context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Creates the AES key on first use with GCM and no padding, matching the cipher settings of
     * save and token; later calls load the same key by alias.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }
}
