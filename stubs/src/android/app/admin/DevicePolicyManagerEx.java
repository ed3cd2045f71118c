/*
 * Stand-in for the NorreLio players' firmware, which these machines lack: the compile-time shape of
 * the firmware type, with the members the compat library calls. It declares no extension level,
 * so FrameworkExtensionInterfaceCompat.getVersion gives 0 and the compat classes take their
 * platform fallbacks.
 */
package android.app.admin;

import android.content.ComponentName;
import android.os.Bundle;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface DevicePolicyManagerEx {
    boolean requestBugreportEx(ComponentName admin, int flags);

    void setLockTaskExFeatures(ComponentName admin, int features);

    int getLockTaskExFeatures(ComponentName admin);

    boolean installWifiCaCert(ComponentName admin, byte[] certBuffer, String alias);

    boolean removeWifiCaCert(ComponentName admin, String alias);

    boolean installWifiKeyPair(ComponentName admin, PrivateKey privKey, Certificate[] certs, String alias);

    boolean removeWifiKeyPair(ComponentName admin, String alias);

    void setUsbPermissionPolicyEx(ComponentName admin, int policy);

    int getUsbPermissionPolicyEx(ComponentName admin);

    void setPersistLoggingEnabled(ComponentName admin, boolean on, Bundle arguments);

    boolean isPersistLoggingEnabled(ComponentName admin, Bundle arguments);
}
