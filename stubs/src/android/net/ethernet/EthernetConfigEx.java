/*
 * Stand-in for the NorreLio players' firmware, which these machines lack: the compile-time shape of
 * the firmware type, with the members the compat library calls. It declares no extension level,
 * so FrameworkExtensionInterfaceCompat.getVersion gives 0 and the compat classes take their
 * platform fallbacks.
 */
package android.net.ethernet;

import android.net.IpConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import java.util.BitSet;

/**
 * An ethernet interface's configuration: IP settings plus 802.1X key management.
 */
public class EthernetConfigEx {
    private BitSet mAllowedKeyManagement;
    private WifiEnterpriseConfig mEnterpriseConfig;
    private IpConfiguration mIpConfiguration;

    public EthernetConfigEx() {
    }

    public BitSet getAllowedKeyManagement() {
        return mAllowedKeyManagement;
    }

    public void setAllowedKeyManagement(BitSet allowedKeyManagement) {
        mAllowedKeyManagement = allowedKeyManagement;
    }

    public WifiEnterpriseConfig getEnterpriseConfig() {
        return mEnterpriseConfig;
    }

    public void setEnterpriseConfig(WifiEnterpriseConfig enterpriseConfig) {
        mEnterpriseConfig = enterpriseConfig;
    }

    public IpConfiguration getIpConfiguration() {
        return mIpConfiguration;
    }

    public void setIpConfiguration(IpConfiguration ipConfiguration) {
        mIpConfiguration = ipConfiguration;
    }
}
