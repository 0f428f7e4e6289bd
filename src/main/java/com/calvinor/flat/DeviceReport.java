package com.calvinor.flat;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.Locale;

/** The device and app details at the top of a log bundle (report.txt). */
final class DeviceReport {
    private DeviceReport() {}

    static String build(Context context, String glReport) {
        StringBuilder out = new StringBuilder();
        out.append("app: ").append(context.getPackageName()).append(' ')
                .append(CrashReporter.appVersion()).append(", abi ").append(BuildConfig.UPDATE_ABI).append('\n');
        out.append("device: ").append(CrashReporter.device()).append('\n');
        out.append("brand: ").append(Build.BRAND).append(", product: ").append(Build.PRODUCT)
                .append(", hardware: ").append(Build.HARDWARE).append('\n');
        out.append("build: ").append(Build.FINGERPRINT).append('\n');
        out.append("abis: ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        out.append("locale: ").append(Locale.getDefault()).append('\n');
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            out.append("memory: ").append(mem.availMem >> 20).append(" MiB free of ")
                    .append(mem.totalMem >> 20).append(" MiB, low: ").append(mem.lowMemory)
                    .append(", app limit ").append(am.getMemoryClass()).append(" MiB (large ")
                    .append(am.getLargeMemoryClass()).append(" MiB)\n");
        }
        StatFs fs = new StatFs(context.getFilesDir().getAbsolutePath());
        out.append("storage: ").append(fs.getAvailableBytes() >> 20).append(" MiB free of ")
                .append(fs.getTotalBytes() >> 20).append(" MiB\n");
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        out.append("display: ").append(dm.widthPixels).append('x').append(dm.heightPixels)
                .append(", ").append(dm.densityDpi).append(" dpi\n");
        out.append('\n').append(glReport);
        return out.toString();
    }
}
