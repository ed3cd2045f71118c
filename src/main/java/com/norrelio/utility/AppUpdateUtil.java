/*
 * Installs an APK file by one of two routes chosen by platform level. On API 25 (N_MR1) and above,
 * the caller needs INSTALL_PACKAGES, and the file is streamed into a PackageInstaller session that
 * is committed with a broadcast PendingIntent carrying ACTION_INSTALL_COMPLETE. Below API 28 (P),
 * the work is handed to ApplicationManager along with an observer and install flags. Either route
 * returns true only once the install has been started without an exception; the final result comes
 * later.
 */
package com.norrelio.utility;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUpdateUtil {

    private static final String TAG = "AppUpdateUtil";

    /**
     * While false, Logi and Logd print nothing; failures that use Log.e directly are still logged.
     */
    private static final boolean DEBUG = false;

    private Context mContext;
    /**
     * createIntentSender puts this action on the broadcast intent that the platform sends when a
     * committed session finishes, so a receiver must register for this exact string.
     */
    public static final String ACTION_INSTALL_COMPLETE = "norrelio.cloud.intent.action.INSTALL_COMPLETE";

    private static void Logi(String msg){
        if (DEBUG) Log.i(TAG, msg);
    }

    private static void Logd(String msg){
        if (DEBUG) Log.d(TAG, msg);
    }

    public AppUpdateUtil(Context context) {
        mContext = context;
    }

    /**
     * Returns false without trying when the permission is missing or the SDK is below N_MR1. A
     * null packageName becomes this app's own package. The callback is registered only when both
     * sessionCallback and handler are non-null.
     */
    public boolean installApk(String apkPath, String packageName, PackageInstaller.SessionCallback sessionCallback, Handler handler) {
        if (mContext.checkSelfPermission(Manifest.permission.INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "installPackage failed, no permission");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (packageName == null) {
                packageName = mContext.getPackageName();
            }
            return installPackage(apkPath, packageName, sessionCallback, handler);
        }
        else {
            Log.e(TAG, "installPackage failed, SDK level not matched: " + Build.VERSION.SDK_INT);
        }

        return false;
    }

    /**
     * On P and above this returns false at once. Below P, installFlags are passed through
     * unchanged.
     */
    public boolean installApk(String apkPath, OnPackagedObserver onPackagedObserver, int installFlags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.e(TAG, "installApk failed, SDK level not matched: " + Build.VERSION.SDK_INT);
            return false;
        }
        return installPackage(apkPath, onPackagedObserver, installFlags);
    }

    /**
     * Calls LogFiles.release() first, then starts the install through ApplicationManager. Every
     * exception, including the reflection-style ones caught one by one, is printed and turned into
     * false.
     */
    private boolean installPackage(String apkPath, OnPackagedObserver onPackagedObserver, int installFlags){
        try {
            LogFiles.release();
            ApplicationManager applicationManager = new ApplicationManager(mContext);
            applicationManager.setOnPackagedObserver(onPackagedObserver);
            applicationManager.installPackage(apkPath, installFlags);
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates a full-install session for packageName, copies the APK into it in 64 KB chunks, then
     * syncs, closes the streams and commits. Streams written to a session have to be closed before
     * commit, so that order matters.
     */
    private boolean installPackage(String apkPath, String packageName, PackageInstaller.SessionCallback sessionCallback, Handler handler) {
        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            File apkFile = new File(apkPath);
            in = new FileInputStream(apkFile);
            PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            int sessionId = packageInstaller.createSession(params);
            if (sessionCallback != null && handler != null) {
                packageInstaller.registerSessionCallback(sessionCallback, handler);
            }
            session = packageInstaller.openSession(sessionId);
            // Offset 0 with length -1 tells the session that the total size is not known in
            // advance.
            out = session.openWrite("NorreLioCare", 0, -1);
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            session.fsync(out);

            in.close();
            out.close();

            // commit returns without waiting; the outcome is broadcast through the IntentSender
            // built from this session id.
            session.commit(createIntentSender(sessionId));
            session.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
            if (session != null)
                session.abandon();
        }

        return false;
    }

    /**
     * Using the session id as the request code gives each session its own PendingIntent, even
     * though every one wraps an intent with the same action.
     */
    private IntentSender createIntentSender(int sessionId) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext,
                sessionId,
                new Intent(ACTION_INSTALL_COMPLETE),
                0);

        return pendingIntent.getIntentSender();
    }

}
