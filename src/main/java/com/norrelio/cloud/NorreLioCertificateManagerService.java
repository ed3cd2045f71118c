/*
 * Forwards string-based certificate requests to a remote ICertificateManager fetched from
 * NorreLioSignageService and returns the remote result unchanged. Each instance method first runs
 * updateConnection, which fetches the manager only while the cached static reference is null. It
 * then checks the remote version before forwarding. Any exception during a call clears the cached
 * manager, so the next call fetches it again, and the method returns null, or 0 for getVersion.
 * The context, the manager reference and the singleton are all static, so every instance shares
 * them.
 */
package com.norrelio.cloud;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.ICertificateManager;

/**
 * Client wrapper around the remote certificate manager obtained from the signage service.
 */
public class NorreLioCertificateManagerService {
    private static final String TAG = "NorreLioCertificateManagerService";
    private static final boolean DEBUG = false;

    /* internal */
    private static Context mContext;

    private static NorreLioCertificateManagerService g_NorreLioCertificateManagerService;
    /**
     * Cached remote manager shared by all instances. Null means it was not fetched yet or was
     * dropped after a failed call, and updateConnection refills it lazily.
     */
    private static ICertificateManager mCertificateService;

    /**
     * Stores the context in a static field shared by all instances, then fetches the manager at
     * once. A null result is tolerated because every instance method retries through
     * updateConnection.
     */
    public NorreLioCertificateManagerService(Context context) {
        mContext = context;
        updateConnection();
    }

    /**
     * Does nothing while a manager is cached. Otherwise it asks the signage service. If that
     * yields null, it releases the signage singleton so that getInstance builds a new one and
     * binds again, then asks once more. Exceptions are swallowed and leave the field as it was.
     */
    private void updateConnection() {
        if (mCertificateService == null) {
            try {
                mCertificateService = NorreLioSignageService.getInstance(mContext).getCertificateManager();
                if (mCertificateService == null) {
                    // rebind the signage service and try once more
                    NorreLioSignageService.release();
                    mCertificateService = NorreLioSignageService.getInstance(mContext).getCertificateManager();
                }
                Logd("certificate service updated: " + mCertificateService);
            } catch (Exception ex) {
            }
        }
    }

    public int getVersion() {
        updateConnection();
        try {
            // With no manager cached, this call throws NullPointerException, which the catch turns
            // into a return of 0. A remote failure does the same and also drops the cache.
            return mCertificateService.getRemoteVersion();
        } catch (Exception ex) {
            mCertificateService = null;
            ex.printStackTrace();
        }
        return 0;
    }

    public String list(String selection) {
        updateConnection();
        try {
            int remoteVersion = mCertificateService.getRemoteVersion();
            // Example: a remote version of 20190419 fails the 20190705 check, so list logs an
            // error and returns null without touching the cache. A remote at 20190705 or later
            // gets selection forwarded as is.
            if (remoteVersion >= 20190705) {
                return mCertificateService.list(selection);
            } else {
                // The log line queries the remote version a second time rather than reusing
                // remoteVersion.
                Loge("list not supported, remote version: " + mCertificateService.getRemoteVersion());
            }
        } catch (Exception ex) {
            // Dropping the reference forces updateConnection to fetch a fresh manager on the next
            // call. The null returned here is the same value an unsupported version gives, so
            // callers cannot tell the two cases apart.
            mCertificateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String query(String certificateId) {
        updateConnection();
        try {
            int remoteVersion = mCertificateService.getRemoteVersion();
            if (remoteVersion >= 20190705) {
                return mCertificateService.query(certificateId);
            } else {
                Loge("query not supported, remote version: " + mCertificateService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mCertificateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String insert(String certificate) {
        updateConnection();
        try {
            int remoteVersion = mCertificateService.getRemoteVersion();
            if (remoteVersion >= 20190705) {
                return mCertificateService.insert(certificate);
            } else {
                Loge("insert not supported, remote version: " + mCertificateService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mCertificateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String update(String certificate) {
        updateConnection();
        try {
            int remoteVersion = mCertificateService.getRemoteVersion();
            if (remoteVersion >= 20190705) {
                return mCertificateService.update(certificate);
            } else {
                Loge("update not supported, remote version: " + mCertificateService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mCertificateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String delete(String certificate) {
        updateConnection();
        try {
            int remoteVersion = mCertificateService.getRemoteVersion();
            if (remoteVersion >= 20190705) {
                return mCertificateService.delete(certificate);
            } else {
                Loge("delete not supported, remote version: " + mCertificateService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mCertificateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * enroll, renew and sync share the 20190705 threshold with the basic calls; only cancel needs
     * a newer remote.
     */
    public String enroll(String criteria) {
        updateConnection();
        try {
            int remoteVersion = mCertificateService.getRemoteVersion();
            if (remoteVersion >= 20190705) {
                return mCertificateService.enroll(criteria);
            } else {
                Loge("enroll not supported, remote version: " + mCertificateService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mCertificateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String renew(String criteria) {
        updateConnection();
        try {
            int remoteVersion = mCertificateService.getRemoteVersion();
            if (remoteVersion >= 20190705) {
                return mCertificateService.renew(criteria);
            } else {
                Loge("renew not supported, remote version: " + mCertificateService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mCertificateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String sync(String criteria) {
        updateConnection();
        try {
            int remoteVersion = mCertificateService.getRemoteVersion();
            if (remoteVersion >= 20190705) {
                return mCertificateService.sync(criteria);
            } else {
                Loge("sync not supported, remote version: " + mCertificateService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mCertificateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    public String cancel(String criteria) {
        updateConnection();
        try {
            int remoteVersion = mCertificateService.getRemoteVersion();
            // cancel needs remote version 20200221 or later. A remote at 20190705 therefore serves
            // the other calls, but this one logs an error and returns null.
            if (remoteVersion >= 20200221) {
                return mCertificateService.cancel(criteria);
            } else {
                Loge("cancel not supported, remote version: " + mCertificateService.getRemoteVersion());
            }
        } catch (Exception ex) {
            mCertificateService = null;
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Lazily creates one shared instance. The context argument is used only on the first call
     * after class load or after release.
     */
    public static synchronized NorreLioCertificateManagerService getInstance(Context context) {
        if (g_NorreLioCertificateManagerService == null)
            g_NorreLioCertificateManagerService = new NorreLioCertificateManagerService(context);
        return g_NorreLioCertificateManagerService;
    }

    /**
     * Clears only the singleton. The static manager cache survives, so a new instance's
     * updateConnection skips the fetch while the cache is set.
     */
    public static synchronized void release() {
        g_NorreLioCertificateManagerService = null;
    }

    /**
     * DEBUG is false, so debug and info messages are dropped; only Loge reaches the log.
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
