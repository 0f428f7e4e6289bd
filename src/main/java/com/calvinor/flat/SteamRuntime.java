/*
 * Installs the Bouncy Castle provider and initializes OkHttp once per process, ahead of Steam use.
 */
package com.calvinor.flat;

import android.content.Context;

import java.security.Security;

import okhttp3.OkHttp;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Process-wide crypto provider and OkHttp setup for Steam. */
final class SteamRuntime {
    private static boolean prepared;
    private SteamRuntime() {}

    public static synchronized void prepare(Context context) {
        // synchronized and the prepared flag make setup run once; the flag is set only after both
        // steps succeed.
        if (prepared) return;
        crypto();
        OkHttp.INSTANCE.initialize(context.getApplicationContext());
        prepared = true;
    }

    public static void crypto() {
        // Replaces any provider registered as "BC" that is not this library's class; addProvider
        // appends it at the lowest priority.
        if (!(Security.getProvider("BC") instanceof BouncyCastleProvider)) {
            Security.removeProvider("BC");
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
