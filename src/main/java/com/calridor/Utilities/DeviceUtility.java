/*
 * Wraps three device queries: whether any camera exists, the SDK level, and a memory budget chosen
 * from the activity manager's normal and large memory classes.
 */
package com.calridor.Utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtility {

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Memory budget in MB: level 0 is the normal memory class, 2 the large one, and 1 halfway.
     */
    public static int getMemoryClass(Context context, int level) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int normal = am.getMemoryClass();
        // Clamped so large is never below normal. For example, normal 64 and large 256 give 64,
        // 160 and 256 for levels 0, 1 and 2, and any other level also gets 256.
        int large = Math.max(am.getLargeMemoryClass(), normal);
        switch (level) {
            case 0:
                return normal;
            case 1:
                return (normal + large) / 2;
            default:
                return large;
        }
    }
}
