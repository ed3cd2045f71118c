/*
 * Forwards preference listing and value lookups to a remote IPreferenceManager obtained from
 * NorreLioSignageService. It uses the same pattern as the other manager wrappers: a lazy fetch,
 * one rebind retry and dropping the manager on any exception. Both calls require remote version
 * 20230616, the same threshold NorreLioSignageService checks before handing out this manager.
 * Failures and unsupported versions return null, and getVersion returns 0.
 */
package com.norrelio.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.IPreferenceManager;

import java.util.List;

/**
 * Client wrapper around the remote preference manager obtained from the signage service.
 */
public class NorreLioPreferenceManagerService {
    private static final String TAG = "NorreLioPreferenceManagerService";
    private static final boolean DEBUG = false;

    /* internal */
    private static Context mContext;

    private static NorreLioPreferenceManagerService g_NorreLioPreferenceManagerService;
    private static IPreferenceManager mPreferenceService;

    public NorreLioPreferenceManagerService(Context context) {
        mContext = context;
        updateConnection();
    }

    /**
     * Runs only while mPreferenceService is null. On a null answer it releases and rebuilds the
     * signage singleton once before giving up, and it ignores exceptions.
     */
    private void updateConnection() {
        if (mPreferenceService == null) {
            try {
                mPreferenceService = NorreLioSignageService.getInstance(mContext).getPreferenceManager();
                if (mPreferenceService == null) {
                    // rebind the signage service and try once more
                    NorreLioSignageService.release();
                    mPreferenceService = NorreLioSignageService.getInstance(mContext).getPreferenceManager();
                }
                Logd("preference service updated: " + mPreferenceService);
            } catch (Exception ex) {
            }
        }
    }

    public int getVersion() {
        updateConnection();
        try {
            return mPreferenceService.getRemoteVersion();
        } catch (Exception ex) {
            mPreferenceService = null;
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * scope and selection reach the remote call unchanged. The result is the remote string, or
     * null.
     */
    public String list(int scope, String selection) {
        updateConnection();
        try {
            int remoteVersion = mPreferenceService.getRemoteVersion();
            if (remoteVersion >= 20230616) {
                return mPreferenceService.list(scope, selection);
            } else {
                Loge("list not supported, remote version: " + mPreferenceService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mPreferenceService = null;
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the ContentValues produced by the remote manager for the given keys. This code
     * passes both lists to the remote call without altering them.
     */
    public ContentValues getValues(int scope, List<String> keys, List<String> selection) {
        updateConnection();
        try {
            int remoteVersion = mPreferenceService.getRemoteVersion();
            if (remoteVersion >= 20230616) {
                return mPreferenceService.getValues(scope, keys, selection);
            } else {
                Loge("getValues not supported, remote version: " + mPreferenceService.getRemoteVersion());
            }
        } catch (Exception ex) {
            // Clearing the cache on any exception, including the NullPointerException from a
            // manager that was never fetched, makes the next call fetch again.
            mPreferenceService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public static synchronized NorreLioPreferenceManagerService getInstance(Context context) {
        if (g_NorreLioPreferenceManagerService == null)
            g_NorreLioPreferenceManagerService = new NorreLioPreferenceManagerService(context);
        return g_NorreLioPreferenceManagerService;
    }

    /**
     * Only the singleton is cleared; the static manager reference stays cached.
     */
    public static synchronized void release() {
        g_NorreLioPreferenceManagerService = null;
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
