/*
 * Gives callers a process-wide wrapper around the IUserManager obtained from
 * NorreLioSignageService. getInstance builds one instance, whose constructor connects immediately.
 * Each public call first runs updateConnection, then gates on the remote version and forwards its
 * JSON string unchanged. Any exception clears the shared static handle so that the following call
 * reconnects, and the caller receives 0 or null instead of an exception. The connection state is
 * shared through static fields, so it outlives release of the wrapper.
 */
package com.norrelio.cloud;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.IUserManager;

/**
 * Wraps the user manager from NorreLioSignageService. All five JSON operations require remote version
 * VERSION_OTP or newer and return null when unsupported or failing.
 */
public class NorreLioUserManagerService {
    private static final String TAG = "NorreLioUserManagerService";
    private static final boolean DEBUG = false;
    private static NorreLioUserManagerService g_NorreLioUserManagerService = null;
    private static Context mContext = null;
    /**
     * Static, so a reset by any instance forces every instance to reconnect on its next call.
     */
    private static IUserManager mUserService = null;
    // interface version
    public final static int VERSION_OTP = 20201022;
    public NorreLioUserManagerService(final Context context) {
        mContext = context;
        updateConnection();
    }
    /**
     * A no-op while a manager is held. A null first lookup releases the signage service and
     * retries once through a fresh instance. Any exception is swallowed and leaves the handle
     * null. The caller's try block then catches the resulting failure and returns its default.
     */
    private void updateConnection() {
        if(mUserService == null) {
            try {
                mUserService = NorreLioSignageService.getInstance(mContext).getUserManager();
                if(mUserService == null) {
                    NorreLioSignageService.release();
                    mUserService = NorreLioSignageService.getInstance(mContext).getUserManager();
                }
                Logd("user service updated: " + mUserService);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Yields 0 when no manager is reachable or the call throws, since rVersion keeps its starting
     * value.
     */
    public int getVersion() {
        int rVersion = 0;
        updateConnection();
        try {
            rVersion = mUserService.getRemoteVersion();
        }
        catch (Exception e) {
            mUserService = null;
            e.printStackTrace();
        }
        return rVersion;
    }
    /**
     * Passes jsonParams through untouched and returns the remote result as it is. When the remote
     * side is too old, getRemoteVersion is asked a second time only to build the log message.
     */
    public String list(final String jsonParams) {
        String rJsonString = null;
        updateConnection();
        try {
            if(mUserService.getRemoteVersion() >= VERSION_OTP) {
                rJsonString = mUserService.list(jsonParams);
            }
            else {
                Loge("list not supported, remote version: " + mUserService.getRemoteVersion());
            }
        }
        catch (Exception e) {
            // Clearing the handle here is what lets the next call to any method reconnect.
            mUserService = null;
            e.printStackTrace();
        }
        return rJsonString;
    }
    /**
     * Follows list's pattern exactly. No parsing happens on this side, so the content of
     * jsonParams is judged only by the remote manager.
     */
    public String query(final String jsonParams) {
        String rJsonString = null;
        updateConnection();
        try {
            if(mUserService.getRemoteVersion() >= VERSION_OTP) {
                rJsonString = mUserService.query(jsonParams);
            }
            else {
                Loge("query not supported, remote version: " + mUserService.getRemoteVersion());
            }
        }
        catch (Exception e) {
            mUserService = null;
            e.printStackTrace();
        }
        return rJsonString;
    }
    /**
     * A remote failure or a missing manager both surface as null. A caller can't tell either case
     * apart from an unsupported version without calling getVersion.
     */
    public String insert(final String jsonParams) {
        String rJsonString = null;
        updateConnection();
        try {
            if(mUserService.getRemoteVersion() >= VERSION_OTP) {
                rJsonString = mUserService.insert(jsonParams);
            }
            else {
                Loge("insert not supported, remote version: " + mUserService.getRemoteVersion());
            }
        }
        catch (Exception e) {
            mUserService = null;
            e.printStackTrace();
        }
        return rJsonString;
    }
    /**
     * Identical gate to the other four JSON operations. The returned string comes straight from
     * IUserManager.update.
     */
    public String update(final String jsonParams) {
        String rJsonString = null;
        updateConnection();
        try {
            if(mUserService.getRemoteVersion() >= VERSION_OTP) {
                rJsonString = mUserService.update(jsonParams);
            }
            else {
                Loge("update not supported, remote version: " + mUserService.getRemoteVersion());
            }
        }
        catch (Exception e) {
            mUserService = null;
            e.printStackTrace();
        }
        return rJsonString;
    }
    /**
     * Same flow as insert. Any exception also resets the connection for later calls.
     */
    public String delete(final String jsonParams) {
        String rJsonString = null;
        updateConnection();
        try {
            if(mUserService.getRemoteVersion() >= VERSION_OTP) {
                rJsonString = mUserService.delete(jsonParams);
            }
            else {
                Loge("delete not supported, remote version: " + mUserService.getRemoteVersion());
            }
        }
        catch (Exception e) {
            mUserService = null;
            e.printStackTrace();
        }
        return rJsonString;
    }
    /**
     * Synchronized lazy creation. Later contexts are ignored until release clears the instance.
     */
    public static synchronized NorreLioUserManagerService getInstance(final Context context) {
        if(g_NorreLioUserManagerService == null) {
            g_NorreLioUserManagerService = new NorreLioUserManagerService(context);
        }
        return g_NorreLioUserManagerService;
    }
    /**
     * Leaves mUserService and mContext set. The next getInstance passes a new context, but it
     * reuses the held manager.
     */
    public static synchronized void release() {
        g_NorreLioUserManagerService = null;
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
