/*
 * Robolectric shadow for the hidden Environment$UserEnvironment class. getExternalDirs() reports a
 * single primary volume, the directory that Environment.getExternalStorageDirectory() returns.
 */
package com.calvinor.flat;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Test host (named in robolectric.properties): the device's primary shared storage volume, which
 * Robolectric leaves out and Environment.isExternalStorageManager() reads.
 */
@Implements(className = "android.os.Environment$UserEnvironment", isInAndroidSdk = false)
public class ShadowSharedStorage {
    @Implementation
    protected File[] getExternalDirs() {
        // Which directory this is depends on the ShadowEnvironment.addExternalDir call the test
        // made before asking.
        return new File[]{Environment.getExternalStorageDirectory()};
    }
}
