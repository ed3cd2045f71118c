/*
 * Static helpers that ask the PackageManager about this app and about installed packages, and that
 * compare version strings numerically.
 */
package com.norrelio.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.List;

public class PackageUtil {

    private static final String TAG = "PackageUtil";
    private static final boolean DEBUG = false;

    /**
     * A missing sharedUserId makes equals throw, and the catch turns that into false, just as for
     * a lookup failure.
     */
    public static boolean isSystemSharedUserId(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.sharedUserId.equals("android.uid.system");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scans every installed application's package name and matches it exactly, case-sensitively.
     */
    public static boolean isPackageExist(String packageName, Context context) {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    /**
     *  compare the numeric parts separated by '.' or '-', ignoring anything after '+'
     *
     *  return -1: version1 < version2 (or a part is not a number)
     *          0: version1 == version2
     *          1: version1 > version2
     */
    public static int versionCompare(String version1, String version2) {
        int ret;
        String[] parts1;
        String[] parts2;
        try {
            // Example: "1.2.3+build" keeps "1.2.3" and splits it into [1, 2, 3]. "1.10" beats
            // "1.9" because parts are compared as integers, 10 > 9.
            parts1 = version1.split("[\\+]")[0].split("[.-]");
            parts2 = version2.split("[\\+]")[0].split("[.-]");
            // Part count decides only when the common parts are equal: 1.0 < 1.0.0, 2.0 > 1.0.0.
            ret = Integer.compare(parts1.length, parts2.length);
            for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
                if (Integer.parseInt(parts1[i]) > Integer.parseInt(parts2[i])) {
                    ret = 1; // ver1 > ver2
                    break;
                } else if (Integer.parseInt(parts1[i]) < Integer.parseInt(parts2[i])) {
                    ret = -1; // ver1 < ver2
                    break;
                }
            }
        } catch (Exception e) {
            // A null version also ends up here, so the result is -1 even when both versions are
            // null.
            ret = -1;
            e.printStackTrace();
        }
        return ret;
    }

    private static void Logd(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private static void Logi(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

}
