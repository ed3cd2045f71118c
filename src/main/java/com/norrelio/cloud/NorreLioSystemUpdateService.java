/*
 * Forwards system update policy, info, check and install requests to a remote ISystemUpdateManager
 * obtained from NorreLioSignageService, passing strings through and returning the remote strings.
 * The manager is fetched lazily into a static cache with one rebind retry. The cache is cleared on
 * any exception, so the next call fetches again.
 */
package com.norrelio.cloud;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.ISystemUpdateManager;

/**
 * Client wrapper around the remote system update manager obtained from the signage service.
 */
public class NorreLioSystemUpdateService {
    private static final String TAG = "NorreLioSystemUpdateService";
    private static final boolean DEBUG = false;

    /* internal */
    private static Context mContext;

    private static NorreLioSystemUpdateService g_NorreLioSystemUpdateService;
    private static ISystemUpdateManager mSystemUpdateService;

    public NorreLioSystemUpdateService(Context context) {
        mContext = context;
        updateConnection();
    }

    /**
     * Runs the fetch only while the cache is null. If the first answer is null, it releases the
     * signage singleton, rebinds through getInstance and asks again, ignoring exceptions.
     */
    private void updateConnection() {
        if (mSystemUpdateService == null) {
            try {
                mSystemUpdateService = NorreLioSignageService.getInstance(mContext).getSystemUpdateManager();
                if (mSystemUpdateService == null) {
                    // rebind the signage service and try once more
                    NorreLioSignageService.release();
                    mSystemUpdateService = NorreLioSignageService.getInstance(mContext).getSystemUpdateManager();
                }
                Logd("systemUpdate service updated: " + mSystemUpdateService);
            } catch (Exception ex) {
            }
        }
    }

    public int getVersion() {
        updateConnection();
        try {
            return mSystemUpdateService.getRemoteVersion();
        } catch (Exception ex) {
            mSystemUpdateService = null;
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * There is no remote-version check here. The 20210730 minimum is applied once, in
     * NorreLioSignageService.getSystemUpdateManager, and any manager that arrives is used as is.
     */
    public String setSystemUpdatePolicy(String policy) {
        updateConnection();
        try {
            // A missing manager makes this call throw; the catch then clears the cache and the
            // method returns null.
            return mSystemUpdateService.setSystemUpdatePolicy(policy);
        } catch (Exception ex) {
            mSystemUpdateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String getSystemUpdatePolicy() {
        updateConnection();
        try {
            return mSystemUpdateService.getSystemUpdatePolicy();
        } catch (Exception ex) {
            mSystemUpdateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String getSystemUpdateInfo() {
        updateConnection();
        try {
            return mSystemUpdateService.getSystemUpdateInfo();
        } catch (Exception ex) {
            mSystemUpdateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String checkForSystemUpdate(String option) {
        updateConnection();
        try {
            return mSystemUpdateService.checkForSystemUpdate(option);
        } catch (Exception ex) {
            mSystemUpdateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String installSystemUpdate(String version) {
        updateConnection();
        try {
            // version reaches the remote unchanged. A null result covers both a remote failure and
            // a missing manager.
            return mSystemUpdateService.installSystemUpdate(version);
        } catch (Exception ex) {
            mSystemUpdateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Lazily builds one shared instance; the context argument counts only on the first call.
     */
    public static synchronized NorreLioSystemUpdateService getInstance(Context context) {
        if (g_NorreLioSystemUpdateService == null)
            g_NorreLioSystemUpdateService = new NorreLioSystemUpdateService(context);
        return g_NorreLioSystemUpdateService;
    }

    /**
     * Clears the singleton but keeps the static manager cache.
     */
    public static synchronized void release() {
        g_NorreLioSystemUpdateService = null;
    }

    private static void Logd(String message) {
        if (DEBUG) Log.d(TAG, message);
    }

    private static void Logi(String message) {
        if (DEBUG) Log.i(TAG, message);
    }

    private static void Loge(String message) {
        Log.e(TAG, message);
    }
}
