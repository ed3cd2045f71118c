/*
 * Gives callers a process-wide wrapper around the ITaskManager obtained from
 * NorreLioSignageService. getInstance creates one instance, whose constructor connects right away.
 * Every public call first runs updateConnection, which fetches the manager only while the shared
 * static handle is null. Each operation checks the remote version against its minimum before
 * calling through. Any exception clears the handle so that the next call reconnects, and failures
 * come back as 0 or null rather than as exceptions.
 */
package com.norrelio.cloud;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.ITaskManager;

/**
 * Wraps the task manager from NorreLioSignageService. Each call reconnects lazily if needed and
 * returns 0 or null instead of throwing.
 */
public class NorreLioTaskManagerService {
    private static final String TAG = "NorreLioTaskManagerService";
    private static final boolean DEBUG = false;
    private static NorreLioTaskManagerService g_NorreLioTaskManagerService = null;
    private static Context mContext = null;
    /**
     * Static and shared by every instance, so clearing it in any catch block makes the next call
     * from any instance reconnect.
     */
    private static ITaskManager mTaskService = null;
    // interface version
    public final static int VERSION_CLEAR_CACHE = 20200528;
    public final static int VERSION_CLEAR_DATA = 20230523;
    public NorreLioTaskManagerService(final Context context) {
        mContext = context;
        updateConnection();
    }
    /**
     * Does nothing while a manager is held. If the first lookup returns null, the cached signage
     * service is released so getInstance builds a new one, and the lookup is tried once more.
     * Exceptions are swallowed and leave the handle null. Callers then fail inside their own try
     * block and return 0 or null.
     */
    private void updateConnection() {
        if(mTaskService == null) {
            try {
                mTaskService = NorreLioSignageService.getInstance(mContext).getTaskManager();
                if(mTaskService == null) {
                    NorreLioSignageService.release();
                    mTaskService = NorreLioSignageService.getInstance(mContext).getTaskManager();
                }
                Logd("task service updated: " + mTaskService);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Returns 0 when no manager could be obtained or the remote call threw, because the catch
     * leaves rVersion at its initial value.
     */
    public int getVersion() {
        int rVersion = 0;
        updateConnection();
        try {
            rVersion = mTaskService.getRemoteVersion();
        }
        catch (Exception e) {
            // Dropping the handle makes updateConnection fetch a fresh manager on the next call.
            mTaskService = null;
            e.printStackTrace();
        }
        return rVersion;
    }
    public String clearCache(final String jsonParams, final IGeneralCallback callback) {
        String rJsonString = null;
        updateConnection();
        try {
            // A remote side older than VERSION_CLEAR_CACHE gets no clearCache call; the method
            // logs an error and returns null. In that branch the version is queried a second time
            // just for the message.
            if(mTaskService.getRemoteVersion() >= VERSION_CLEAR_CACHE) {
                rJsonString = mTaskService.clearCache(jsonParams, callback);
            }
            else {
                Loge("clearCache not supported, remote version: " + mTaskService.getRemoteVersion());
            }
        }
        catch (Exception e) {
            mTaskService = null;
            e.printStackTrace();
        }
        return rJsonString;
    }
    public String clearData(final String jsonParams, final IGeneralCallback callback) {
        String rJsonString = null;
        updateConnection();
        try {
            // Same gate as clearCache, with VERSION_CLEAR_DATA as the minimum remote version.
            if(mTaskService.getRemoteVersion() >= VERSION_CLEAR_DATA) {
                rJsonString = mTaskService.clearData(jsonParams, callback);
            }
            else {
                Loge("clearData not supported, remote version: " + mTaskService.getRemoteVersion());
            }
        }
        catch (Exception e) {
            mTaskService = null;
            e.printStackTrace();
        }
        return rJsonString;
    }
    /**
     * Synchronized so concurrent first callers share one instance. The context passed on later
     * calls is ignored until release clears the instance.
     */
    public static synchronized NorreLioTaskManagerService getInstance(final Context context) {
        if(g_NorreLioTaskManagerService == null) {
            g_NorreLioTaskManagerService = new NorreLioTaskManagerService(context);
        }
        return g_NorreLioTaskManagerService;
    }
    /**
     * Forgets only the wrapper. The static manager handle stays set, so the next instance reuses
     * it and skips reconnecting.
     */
    public static synchronized void release() {
        g_NorreLioTaskManagerService = null;
    }
    private static void Logi(final String message) {
        if(DEBUG) Log.i(TAG, message);
    }
    private static void Loge(final String message) {
        Log.e(TAG, message);
    }
    private static void Logd(final String message) {
        if(DEBUG) Log.d(TAG, message);
    }
}
