package com.calvinor.flat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the package installer's status callback for an update session. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The session id and token travel in the intent's data URI.
        UpdateManager.get(context).installResult(intent);
    }
}
