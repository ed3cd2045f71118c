/*
 * Forwards solution requests to a remote ISolutionManager obtained from NorreLioSignageService,
 * passing strings through and returning the remote strings. Each instance method runs
 * updateConnection first. That method fetches the manager only when the static cache is null and
 * retries once after rebuilding the signage binding. The six forwarding calls are gated on
 * VERSION_INIT, and an older remote logs an error and gets null. Any exception clears the cache,
 * so the next call fetches again, and the call returns null. The context, cached manager and
 * singleton are static and shared.
 */
package com.norrelio.cloud;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.ISolutionManager;

/**
 * Client wrapper around the remote solution manager obtained from the signage service.
 */
public class NorreLioSolutionManagerService {
    private static final String TAG = "NorreLioSolutionManagerService";
    private static final boolean DEBUG = false;

    /**
     * Minimum remote version for the forwarding calls here. It matches the threshold
     * NorreLioSignageService checks before handing out this manager.
     */
    public static final int VERSION_INIT = 20200311;
    /**
     * Public thresholds with the same value, 20200903, higher than VERSION_INIT. getVersion
     * returns the number to compare them against.
     */
    public static final int VERSION_SCHEDULE_SCREENOFF = 20200903;
    public static final int VERSION_MAINTENANCE = 20200903;

    /* internal */
    private static Context mContext;

    private static NorreLioSolutionManagerService g_NorreLioSolutionManagerService;
    private static ISolutionManager mSolutionService;

    public NorreLioSolutionManagerService(Context context) {
        mContext = context;
        updateConnection();
    }

    /**
     * Skips the fetch while a manager is cached. A null answer from the signage service triggers a
     * release and a second getInstance, which binds again, before one more fetch. Exceptions leave
     * the field unchanged.
     */
    private void updateConnection() {
        if (mSolutionService == null) {
            try {
                mSolutionService = NorreLioSignageService.getInstance(mContext).getSolutionManager();
                if (mSolutionService == null) {
                    // rebind the signage service and try once more
                    NorreLioSignageService.release();
                    mSolutionService = NorreLioSignageService.getInstance(mContext).getSolutionManager();
                }
                Logd("solution service updated: " + mSolutionService);
            } catch (Exception ex) {
            }
        }
    }

    public int getVersion() {
        updateConnection();
        try {
            // 0 comes back both when the remote fails and when no manager could be fetched,
            // because calling on the null reference throws inside this try.
            return mSolutionService.getRemoteVersion();
        } catch (Exception ex) {
            mSolutionService = null;
            ex.printStackTrace();
        }
        return 0;
    }

    public String list(String selection) {
        updateConnection();
        try {
            int remoteVersion = mSolutionService.getRemoteVersion();
            // Example: a remote reporting 20200310 is below VERSION_INIT (20200311), so list logs
            // and returns null while the cached manager is kept.
            if (remoteVersion >= VERSION_INIT) {
                return mSolutionService.list(selection);
            } else {
                Loge("list not supported, remote version: " + mSolutionService.getRemoteVersion());
            }
        } catch (Exception ex) {
            // Resetting the cache makes the next call's updateConnection fetch a new manager
            // instead of reusing the one that just threw.
            mSolutionService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String query(String id) {
        updateConnection();
        try {
            int remoteVersion = mSolutionService.getRemoteVersion();
            if (remoteVersion >= VERSION_INIT) {
                return mSolutionService.query(id);
            } else {
                Loge("query not supported, remote version: " + mSolutionService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mSolutionService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String insert(String solution) {
        updateConnection();
        try {
            int remoteVersion = mSolutionService.getRemoteVersion();
            if (remoteVersion >= VERSION_INIT) {
                return mSolutionService.insert(solution);
            } else {
                Loge("insert not supported, remote version: " + mSolutionService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mSolutionService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String update(String solution) {
        updateConnection();
        try {
            int remoteVersion = mSolutionService.getRemoteVersion();
            if (remoteVersion >= VERSION_INIT) {
                return mSolutionService.update(solution);
            } else {
                Loge("update not supported, remote version: " + mSolutionService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mSolutionService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String delete(String solution) {
        updateConnection();
        try {
            int remoteVersion = mSolutionService.getRemoteVersion();
            if (remoteVersion >= VERSION_INIT) {
                return mSolutionService.delete(solution);
            } else {
                Loge("delete not supported, remote version: " + mSolutionService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mSolutionService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String sync(String solution) {
        updateConnection();
        try {
            int remoteVersion = mSolutionService.getRemoteVersion();
            if (remoteVersion >= VERSION_INIT) {
                return mSolutionService.sync(solution);
            } else {
                Loge("sync not supported, remote version: " + mSolutionService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mSolutionService = null;
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the shared instance once; the context is used only on that first call.
     */
    public static synchronized NorreLioSolutionManagerService getInstance(Context context) {
        if (g_NorreLioSolutionManagerService == null)
            g_NorreLioSolutionManagerService = new NorreLioSolutionManagerService(context);
        return g_NorreLioSolutionManagerService;
    }

    /**
     * Drops only the singleton; the static manager cache carries over to the next instance.
     */
    public static synchronized void release() {
        g_NorreLioSolutionManagerService = null;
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
