/*
 * Binds to the signage service component in the console package and exposes its remote calls and
 * manager objects to the other wrappers in this package. The constructor resolves the console's
 * current package name and starts an asynchronous bind. The connection callback later stores the
 * ISignageService binder in a static field, which is null until then and again after a disconnect.
 * Every instance method reads that field, checks the remote version against a per-call minimum
 * where one applies, and turns any exception into a default result of 0, null or false.
 * getInstance and release manage one shared instance and its binding.
 */
package com.norrelio.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.ICertificateManager;
import com.norrelio.adapi.IPreferenceManager;
import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.ISolutionManager;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.ITaskManager;
import com.norrelio.adapi.IUserManager;
import com.norrelio.compat.pm.PackageManagerCompat;

/**
 * Client wrapper that binds to the console's signage service and hands out its managers.
 */
public class NorreLioSignageService {
    private static final String TAG = "NorreLioSignageService";
    private static final boolean DEBUG = false;

    /* internal */
    private static Context mContext;

    private static NorreLioSignageService g_NorreLioSignageService;
    /**
     * Set only by the connection callbacks. It is static, so all instances and the singleton share
     * the one binder.
     */
    private static ISignageService mSignageService;

    /**
     * Android delivers these callbacks on the main thread some time after bindService. Until
     * onServiceConnected runs, calls in this class see a null service and fall into their catch
     * blocks.
     */
    private static ServiceConnection mSignageServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logi("onServiceConnected, SignageService");
            mSignageService = ISignageService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            Logi("onServiceDisconnected, SignageService");
            // Cleared on disconnect, so isServiceReady reports false and the manager getters
            // return null until the system reconnects and onServiceConnected runs again.
            mSignageService = null;
        }
    };

    public NorreLioSignageService(Context context) {
        mContext = context;

        try {
            // resolve the package name the console is currently installed under
            PackageManagerCompat manager = PackageManagerCompat.getInstance(mContext);
            // Maps the canonical console package name to the name it is installed under now, so
            // the bind targets the package actually present.
            String consolePackageName = manager.canonicalToCurrentPackageName("com.norrelio.console");
            Logd("consolePackageName: " + consolePackageName);
            // BIND_AUTO_CREATE lets the system start the service if it is not running. Any
            // exception here is swallowed, and without a connection mSignageService stays null, so
            // every call returns its default.
            mContext.bindService(new Intent().setClassName(consolePackageName, "com.norrelio.console.SignageService"),
                    mSignageServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
        }
    }

    public int getVersion() {
        try {
            // Returns 0 when the service is not bound yet, because the null dereference is caught.
            // 0 is below every version threshold in these classes.
            return mSignageService.getRemoteVersion();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public String getMagicToken() {
        try {
            // The fixed permission name is sent to the remote call. The token is whatever the
            // remote returns, or null on failure.
            String permission = "norrelio.permission.CLOUD_SERVICE";
            return mSignageService.getMagicToken(permission);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void requestPermission(String permission, int answer) {
        try {
            // requestPermission and saveBugReport need remote version 20190419 or later. Below
            // that they only log an error and return without effect.
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20190419) {
                mSignageService.requestPermission(permission, answer);
            } else {
                Loge("requestPermission not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveBugReport(String desc) {
        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20190419) {
                mSignageService.saveBugReport(desc);
            } else {
                Loge("saveBugReport not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isPersistLoggingEnabled(Bundle extras) {
        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            // Example: a remote at 20210730 passes the system update check but fails this 20211217
            // check, so the method logs and returns false. That is the same result as when logging
            // is really disabled.
            if (remoteVersion >= 20211217) {
                return mSignageService.isPersistLoggingEnabled(extras);
            } else {
                Loge("isPersistLoggingEnabled not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void setPersistLoggingEnabled(boolean enable, Bundle extras) {
        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20211217) {
                mSignageService.setPersistLoggingEnabled(enable, extras);
            } else {
                Loge("setPersistLoggingEnabled not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isServiceReady() {
        try {
            // Reads the field once into a local, so a disconnect that clears the field between the
            // null check and the call cannot cause a null dereference.
            ISignageService service = mSignageService;
            if (service != null)
                return service.isServiceReady();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Each manager getter first requires isServiceReady, then a minimum remote version. The
     * minimums are 20190705 for certificates and calendar, 20200311 for solutions, 20200528 for
     * tasks, 20201022 for users, 20210730 for system update and 20230616 for preferences. Any
     * shortfall or exception gives null, which the wrapper classes answer by rebinding once.
     */
    public ICertificateManager getCertificateManager() {
        if (!isServiceReady()) {
            Logd("signage service is not ready");
            return null;
        }

        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20190705) {
                return mSignageService.getCertificateManager();
            } else {
                Loge("getCertificateManager not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ICalendarManager getCalendarManager() {
        if (!isServiceReady()) {
            Logd("signage service is not ready");
            return null;
        }

        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20190705) {
                return mSignageService.getCalendarManager();
            } else {
                Loge("getCalendarManager not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ISolutionManager getSolutionManager() {
        if (!isServiceReady()) {
            Logd("signage service is not ready");
            return null;
        }

        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20200311) {
                return mSignageService.getSolutionManager();
            } else {
                Loge("getSolutionManager not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ITaskManager getTaskManager() {
        if (!isServiceReady()) {
            Logd("signage service is not ready");
            return null;
        }

        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20200528) {
                return mSignageService.getTaskManager();
            } else {
                Loge("getTaskManager not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public IUserManager getUserManager() {
        if (!isServiceReady()) {
            Logd("signage service is not ready");
            return null;
        }

        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20201022) {
                return mSignageService.getUserManager();
            } else {
                Loge("getUserManager not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ISystemUpdateManager getSystemUpdateManager() {
        if (!isServiceReady()) {
            Logd("signage service is not ready");
            return null;
        }

        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20210730) {
                return mSignageService.getSystemUpdateManager();
            } else {
                Loge("getSystemUpdateManager not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public IPreferenceManager getPreferenceManager() {
        if (!isServiceReady()) {
            Logd("signage service is not ready");
            return null;
        }

        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20230616) {
                return mSignageService.getPreferenceManager();
            } else {
                Loge("getPreferenceManager not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same readiness gate as the manager getters, with threshold 20200622, and returns
     * the remote policy string or null.
     */
    public String getServicePolicy() {
        if (!isServiceReady()) {
            Logd("signage service is not ready");
            return null;
        }

        try {
            int remoteVersion = mSignageService.getRemoteVersion();
            if (remoteVersion >= 20200622) {
                return mSignageService.getServicePolicy();
            } else {
                Loge("getServicePolicy not supported, remote version: " + mSignageService.getRemoteVersion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the instance, and so starts the bind, only on the first call or the first call after
     * release. Later calls ignore their context.
     */
    public static synchronized NorreLioSignageService getInstance(Context context) {
        if (g_NorreLioSignageService == null)
            g_NorreLioSignageService = new NorreLioSignageService(context);
        return g_NorreLioSignageService;
    }

    public static synchronized void release() {
        if (g_NorreLioSignageService != null) {
            try {
                // Unbinds through the context saved by the last constructor. Errors such as an
                // unregistered connection are ignored, so the singleton is still cleared.
                mContext.unbindService(mSignageServiceConnection);
            } catch (Exception ignored) {
            }
            // The next getInstance builds a new instance and binds again. This is the rebind the
            // manager wrappers trigger when they receive a null manager.
            g_NorreLioSignageService = null;
        }
    }

    /**
     * Debug and info messages are dropped because DEBUG is false; Loge always logs.
     */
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
