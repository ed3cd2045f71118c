package com.norrelio.utility;

import android.app.PackageInstallObserver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Silent install through the platform's hidden PackageManager.installPackage, which exists below
 * API 28 and needs INSTALL_PACKAGES. The outcome goes to the observer as packageInstalled(package,
 * returnCode), 1 (PackageManager.INSTALL_SUCCEEDED) meaning success.
 */
public class ApplicationManager {

    private final PackageManager mPackageManager;
    private OnPackagedObserver mOnPackagedObserver;

    public ApplicationManager(Context context) {
        mPackageManager = context.getPackageManager();
    }

    public void setOnPackagedObserver(OnPackagedObserver onPackagedObserver) {
        mOnPackagedObserver = onPackagedObserver;
    }

    /**
     * @param flags install flags, e.g. 2 (PackageManager.INSTALL_REPLACE_EXISTING)
     * @throws NoSuchMethodException where the platform has no hidden install call (API 28 and up)
     */
    public void installPackage(String apkPath, int flags) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = mPackageManager.getClass().getMethod("installPackage",
                Uri.class, PackageInstallObserver.class, int.class, String.class);
        PackageInstallObserver observer = new PackageInstallObserver() {
            @Override
            public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras) {
                if (mOnPackagedObserver != null)
                    mOnPackagedObserver.packageInstalled(basePackageName, returnCode);
            }
        };
        method.invoke(mPackageManager, Uri.fromFile(new File(apkPath)), observer, flags, null);
    }
}
