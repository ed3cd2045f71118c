package com.norrelio.compat.admin;

import android.app.admin.DevicePolicyManager;
import android.app.admin.DevicePolicyManagerEx;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Wraps DevicePolicyManager and, when the framework reports an extension, a DevicePolicyManagerEx
 * proxy over the same object. Each extended feature checks its own minimum EX_VERSION and below it
 * returns false or 0, or does nothing.
 */
public class DevicePolicyManagerCompat {
    private static final String TAG = "DevicePolicyManagerCompat";
    private static final boolean DEBUG = false;
    /**
     * 0 or less means the extension interface is absent. Higher values are compared against the
     * per-feature minimums below.
     */
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.app.admin.DevicePolicyManagerEx");
    /**
     * Value of {@link #PERSIST_LOGGING_BUFFER} for #setPersistLoggingEnabled(): all log buffers.
     */
    public static final String PERSIST_LOGGING_BUFFER_ALL = "all";
    /**
     * Value of {@link #PERSIST_LOGGING_BUFFER} for #setPersistLoggingEnabled(): the default log buffers.
     */
    public static final String PERSIST_LOGGING_BUFFER_DEFAULT = "default";
    /**
     * Value of {@link #PERSIST_LOGGING_BUFFER} for #setPersistLoggingEnabled(): kernel log messages.
     */
    public static final String PERSIST_LOGGING_BUFFER_KERNEL = "kernel";
    /**
     * Key of the #setPersistLoggingEnabled() arguments: the logging size.
     */
    public static final String PERSIST_LOGGING_SIZE = "persist-logging-size";
    /**
     * Key of the #setPersistLoggingEnabled() arguments: clear the persisted logs.
     */
    public static final String PERSIST_LOGGING_CLEAR = "persist-logging-clear";
    /**
     * Key of the #setPersistLoggingEnabled() arguments: which log buffer to persist, one of:
     * <ul>
     *     <li>{@link #PERSIST_LOGGING_BUFFER_DEFAULT}
     *     <li>{@link #PERSIST_LOGGING_BUFFER_ALL}
     *     <li>{@link #PERSIST_LOGGING_BUFFER_KERNEL}
     * </ul>
     */
    public static final String PERSIST_LOGGING_BUFFER = "persist-logging-buffer";
    /**
     * Default value of #setLockTaskExFeatures(): no extended feature.
     */
    public static final int LOCK_TASK_EX_FEATURE_NONE = 0;
    /**
     * Flag of #setLockTaskExFeatures(). Disables the transient status bar.
     */
    public static final int LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_STATUS_BAR = 1;
    /**
     * Flag of #setLockTaskExFeatures(). Disables the transient navigation bar.
     */
    public static final int LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_NAVIGATION_BAR = 2;
    /**
     * Flag of #setLockTaskExFeatures(). Disables NFC background reading.
     */
    public static final int LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_READING = 1 << 4;

    /**
     * Flag of #setLockTaskExFeatures(). Disables NFC background dispatch.
     */
    public static final int LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_DISPATCH = 1 << 5;
    /**
     * Flag of #setLockTaskExFeatures(). Wakes the device on NFC.
     */
    public static final int LOCK_TASK_EX_FEATURE_WAKE_ON_NFC = 1 << 3;
    /**
     * Flag of #setLockTaskExFeatures(). Keeps NFC polling while locked.
     */
    public static final int LOCK_TASK_EX_FEATURE_NFC_POLLING_WHEN_LOCKED = 1 << 2;
    /**
     * Intent action to provision a managed device from a trusted source.
     */
    public static final String ACTION_PROVISION_MANAGED_DEVICE_FROM_TRUSTED_SOURCE = "android.app.action.PROVISION_MANAGED_DEVICE_FROM_TRUSTED_SOURCE";
    /**
     * Flag of #requestBugreportEx(). Takes the bug report without asking for user consent.
     */
    public static final int FLAG_BUGREPORT_SKIP_USER_CONSENT = 1;
    private final DevicePolicyManager mDevicePolicyManager;
    private final DevicePolicyManagerEx mDevicePolicyManagerEx;

    /**
     * Returns null when the device policy service is unavailable, so callers must check the
     * result.
     */
    public static DevicePolicyManagerCompat getInstance(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (null == dpm) {
            return null;
        }
        return new DevicePolicyManagerCompat(dpm);
    }

    private DevicePolicyManagerCompat(DevicePolicyManager devicePolicyManager) {
        DevicePolicyManagerEx devicePolicyManagerEx = null;
        // The proxy is built only when the extension exists. Otherwise mDevicePolicyManagerEx
        // stays null and every extended method takes its fallback.
        if (EX_VERSION > 0) {
            devicePolicyManagerEx = (DevicePolicyManagerEx) ProxyUtil.wrap(devicePolicyManager, new Class[]{DevicePolicyManagerEx.class});
        }
        mDevicePolicyManager = devicePolicyManager;
        mDevicePolicyManagerEx = devicePolicyManagerEx;
    }

    public DevicePolicyManager getDevicePolicyManager() {
        return mDevicePolicyManager;
    }

    /**
     * Requests a bug report. Without the framework extension, only flags 0 is supported and
     * falls back to DevicePolicyManager#requestBugreport.
     *
     * @param admin The component name of active Device Policy Owner
     * @param flags e.g. {@link #FLAG_BUGREPORT_SKIP_USER_CONSENT}
     * @return the result of the request, false if not supported
     */
    public boolean requestBugreportEx(ComponentName admin, int flags) {
        // Tries the extension first. Without it, only flags 0 on API 24 (N) or later maps to the
        // platform call, which takes no flags. Any other combination returns false.
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20190312) {
            return mDevicePolicyManagerEx.requestBugreportEx(admin, flags);
        } else if (0 == flags && Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            return mDevicePolicyManager.requestBugreport(admin);
        }
        return false;
    }

    /**
     * Sets which system UI features are enabled when the device is in lock task mode.
     * @param admin The component name of active Device Policy Owner
     * @param features Examples: LOCK_TASK_FEATURE_HOME, LOCK_TASK_FEATURE_OVERVIEW, LOCK_TASK_FEATURE_GLOBAL_ACTIONS, LOCK_TASK_FEATURE_NOTIFICATIONS
     * @return false if not supported
     * @see DevicePolicyManager#setLockTaskFeatures
     */
    public boolean setLockTaskFeatures(ComponentName admin, int features) {
        // setLockTaskFeatures exists from API 28 (P). Older releases get false and no call is
        // made.
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            mDevicePolicyManager.setLockTaskFeatures(admin, features);
            return true;
        }
        return false;
    }

    /**
     * Gets which system UI features are enabled while in lock task mode.
     * @param admin The component name of active Device Policy Owner
     * @return the features, 0 if not supported
     * @see DevicePolicyManager#getLockTaskFeatures
     */
    public int getLockTaskFeatures(ComponentName admin) {

        // Below API 28 this returns 0, the same value as no features.
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            return mDevicePolicyManager.getLockTaskFeatures(admin);
        }
        return 0;
    }

    /**
     * Sets the extended lock task features. These include:
     * <ul>
     * <li>{@link #LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_STATUS_BAR}
     * <li>{@link #LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_NAVIGATION_BAR}
     * <li>{@link #LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_READING}
     * <li>{@link #LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_DISPATCH}
     * <li>{@link #LOCK_TASK_EX_FEATURE_WAKE_ON_NFC}
     * <li>{@link #LOCK_TASK_EX_FEATURE_NFC_POLLING_WHEN_LOCKED}
     * </ul>
     * @param admin The component name of active Device Policy Owner
     * @param features combination of the flags above
     * @return false if not supported
     */
    public boolean setLockTaskExFeatures(ComponentName admin, int features) {
        // features is a bitmask of distinct bits 1, 2, 4, 8, 16 and 32. For example, disabling
        // both transient bars is 1 | 2 = 3, and adding NFC polling while locked (4) gives 7. True
        // only means the call was forwarded.
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20190906) {
            mDevicePolicyManagerEx.setLockTaskExFeatures(admin, features);
            return true;
        }
        return false;
    }

    /**
     * Gets the extended lock task features. These include:
     * <ul>
     * <li>{@link #LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_STATUS_BAR}
     * <li>{@link #LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_NAVIGATION_BAR}
     * <li>{@link #LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_READING}
     * <li>{@link #LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_DISPATCH}
     * <li>{@link #LOCK_TASK_EX_FEATURE_WAKE_ON_NFC}
     * <li>{@link #LOCK_TASK_EX_FEATURE_NFC_POLLING_WHEN_LOCKED}
     * </ul>
     * @param admin The component name of active Device Policy Owner
     * @return the features, 0 if not supported
     */
    public int getLockTaskExFeatures(ComponentName admin) {
        // A 0 result cannot tell "no extended features" apart from "extension unavailable".
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20190906) {
            return mDevicePolicyManagerEx.getLockTaskExFeatures(admin);
        }
        return 0;
    }

    /**
     * Installs the given CA certificate as wifi CA certificate.
     *
     * @param wifiCert The encoded certificate.
     * @param alias    The alias (name) to use for the certificate.
     * @return true on success, false otherwise.
     */
    public boolean installWifiCaCert(ComponentName admin, byte[] wifiCert, String alias) {
        // All four wifi credential methods share the same minimum extension version.
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20200110) {
            return mDevicePolicyManagerEx.installWifiCaCert(admin, wifiCert, alias);
        }
        return false;
    }

    /**
     * Removes a wifi CA certificate.
     *
     * @param alias The alias (name) of the certificate.
     * @return false if not supported
     */
    public boolean removeWifiCaCert(ComponentName admin, String alias) {
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20200110) {
            return mDevicePolicyManagerEx.removeWifiCaCert(admin, alias);
        }
        return false;
    }

    /**
     * Installs a wifi private key with its certificate chain.
     *
     * @param privKey         The private key.
     * @param certificateList The certificate chain.
     * @param alias           The alias (name) to use for the key pair.
     * @return true on success and false on failure.
     */
    public boolean installWifiKeyPair(ComponentName admin,
                                      PrivateKey privKey,
                                      Certificate[] certificateList,
                                      String alias) {
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20200110) {
            return mDevicePolicyManagerEx.installWifiKeyPair(admin, privKey, certificateList, alias);
        }
        return false;
    }

    /**
     * Removes a wifi key pair.
     *
     * @param privKeyAlias The alias (name) of the key pair.
     * @return false if not supported
     */
    public boolean removeWifiKeyPair(ComponentName admin, String privKeyAlias) {
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20200110) {
            return mDevicePolicyManagerEx.removeWifiKeyPair(admin, privKeyAlias);
        }
        return false;
    }

    /**
     * Sets the USB permission policy.
     *
     * @param admin     The component name of active Device Policy Owner
     * @param portState the policy to set
     * @return false if not supported
     */
    public boolean setUsbPermissionPolicyEx(ComponentName admin, int portState) {
        // Returns true once the call is forwarded, not whether the policy took effect.
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20200226) {
            mDevicePolicyManagerEx.setUsbPermissionPolicyEx(admin, portState);
            return true;
        }
        return false;
    }

    /**
     * Gets the USB permission policy.
     *
     * @param admin The component name of active Device Policy Owner
     * @return the policy, 0 if not supported
     */
    public int getUsbPermissionPolicyEx(ComponentName admin) {
        // 0 is also the unsupported result, so it cannot be told apart from a policy value of 0.
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20200226) {
            return mDevicePolicyManagerEx.getUsbPermissionPolicyEx(admin);
        }
        return 0;
    }

    /**
     * Sets the persist logging policy.
     *
     * @param on        true for logging enabled, false for logging disabled.
     * @param arguments values for the PERSIST_LOGGING_* keys
     */
    public void setPersistLoggingEnabled(ComponentName admin, boolean on, Bundle arguments) {
        // Below the required extension version the call is skipped with no result to report it.
        // isPersistLoggingEnabled shows the effective state.
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20211210) {
            mDevicePolicyManagerEx.setPersistLoggingEnabled(admin, on, arguments);
        }
    }

    /**
     * Queries the persist logging policy.
     *
     * @return true if logging enabled, false if not or not supported.
     */
    public boolean isPersistLoggingEnabled(ComponentName admin, Bundle arguments) {
        // arguments uses the same PERSIST_LOGGING_* keys as the setter.
        if (null != mDevicePolicyManagerEx && EX_VERSION >= 20211210) {
            return mDevicePolicyManagerEx.isPersistLoggingEnabled(admin, arguments);
        }
        return false;
    }
}
