/*
 * Reads, reports and changes the device's Wi-Fi setup through WifiManager. Callers stage wanted
 * values with the import methods into one pending networkStatus. apply() compares them with the
 * live state from getWifiStatus and checks them; setWifi then builds a WifiConfiguration, fills in
 * static or DHCP addressing by reflection for the running SDK level, and adds and enables it.
 * getWifiStatus also feeds the JSON reports, labelling security by matching the active
 * configuration against scan results. Scanning is bracketed by startScan and finishScan, which
 * switch Wi-Fi on for the scan when it was off and switch it off again afterwards.
 */
package com.norrelio.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings handler for the Wi-Fi interface. The pending values in mNetworkSet persist across calls
 * until reset() clears them, and setWifi may fill in the SSID and Auth.
 */
public class wifiSettings extends baseSettings {

    /**
     * Display labels returned by getSecurityString. They appear in getAvailableSSIDs entries and
     * can replace the coarse Auth value in getWifiStatus.
     */
    private static final String WIFI_SECURITY_NONE = "None";
    private static final String WIFI_SECURITY_WEP = "WEP";
    private static final String WIFI_SECURITY_PSK_GENERIC = "WPA/WPA2 PSK";
    private static final String WIFI_SECURITY_WPA = "WPA PSK";
    private static final String WIFI_SECURITY_WPA2 = "WPA2 PSK";
    private static final String WIFI_SECURITY_WPA_WPA2 = "WPA/WPA2 PSK";
    private static final String WIFI_SECURITY_EAP = "802.1x EAP";
    /**
     * Coarse security classes. getSecurity derives them from a scan result's capabilities and
     * getWifiStatus from a saved configuration, so updateSecurityString can match the two.
     */
    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;

    /**
     * Used only to reach the application context's WifiManager service.
     */
    private Context mContext;
    /**
     * Pending settings, written by the import methods, read by isValid, isDifferent and setWifi,
     * and cleared by reset().
     */
    private networkStatus mNetworkSet;
    /**
     * Set by startScan when it had to switch Wi-Fi on, so finishScan knows to switch it back off.
     */
    private boolean mRestoreWifiStateToOff = false;
    /**
     * True from a started scan until finishScan; reported by waitForScanResult.
     */
    private boolean mWaitForScanResult = false;

    public wifiSettings(Context ctx) {
        super();
        mContext = ctx;
        mNetworkSet = new networkStatus();
        // Tag for this class's log lines, including the direct Log.e call in setWifi.
        this.TAG = "wifiSettings";
    }

    /**
     * Returns the highest priority among saved networks, or 0 when the list is null or empty.
     * setWifi adds one to this value so a new network outranks every saved one.
     */
    private int getMaxPriority() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> netconfigs = wifiManager.getConfiguredNetworks();
        int priority = 0;
        if (netconfigs != null && netconfigs.size() > 0) {
            // The comparator sorts in descending order, so index 0 holds the top priority.
            Collections.sort(netconfigs, new WifiConfigComparator());
            priority = netconfigs.get(0).priority;
        }

        return priority;
    }

    public static class WifiConfigComparator implements Comparator<WifiConfiguration> {
        @Override
        public int compare(WifiConfiguration lhs, WifiConfiguration rhs) {
            // Descending order: for priorities 3 (lhs) and 7 (rhs) this returns 4, so the 7 sorts
            // first.
            return rhs.priority - lhs.priority;
        }
    }

    private int netMaskToPrefix(String netMask) {
        int result = 0;

        try {
            String[] items = netMask.split("\\.");
            int i, j;
            for (i = 0; i < items.length; i++) {
                j = Integer.parseInt(items[i]);
                for (int p = 1; p <= 8; p++) {
                    // Bits are tested from the most significant down; p is the 1-based position
                    // inside the octet, so the first zero bit ends the count.
                    if ((j & (1 << (8 - p))) == 0) {
                        return (i * 8 + p - 1);
                    }
                }
            }
            // every bit of the mask is set
            return items.length * 8;
        } catch (Exception e) {
            // A non-numeric octet or a null mask ends up here, and the method then returns 0.
            Loge("netMaskToPrefix failed, " + e);
        }

        return result;
    }

    /**
     * Thin wrapper that reports false on an exception instead of throwing.
     */
    public boolean setWifiEnable(boolean enable) {
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.setWifiEnabled(enable);
        } catch (Exception e) {
            Loge("fail to set wifi enable, " + e);
        }

        return false;
    }

    /**
     * Writes the pending settings to the system as a new saved network and reports whether that
     * worked. Missing SSID and Auth are taken from the current network, and the Wi-Fi on/off state
     * is restored or set as requested afterwards.
     */
    private boolean setWifi() {
        try {
            WifiConfiguration wifiNetConfig = new WifiConfiguration();
            int netid = -1;

            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // An explicit disable request only turns Wi-Fi off; no network is built or added, and
            // that counts as success.
            if ("false".equals(mNetworkSet.Enable)) {
                wifiManager.setWifiEnabled(false);
                return true;
            }

            //if some setttings are null, get them from current settings
            if (mNetworkSet.SSID == null) {
                // With no pending SSID, the currently connected network's SSID and Auth are
                // reused. This lets a caller change only the addressing of the present network.
                networkStatus curStatus = getWifiStatus();
                mNetworkSet.SSID = curStatus.SSID;
                mNetworkSet.Auth = curStatus.Auth;
                if (mNetworkSet.SSID == null || mNetworkSet.Auth == null) {
                    Loge("no SSID or Auth info, NetworkSet: " + mNetworkSet);
                    return false;
                }
            }
            // The SSID is already in quoted form, either from importSSID or copied from a saved
            // configuration.
            wifiNetConfig.SSID = mNetworkSet.SSID;

            // check authenticat type: WPA/WEP/None
            if (mNetworkSet.Auth.contains("WPA")) {//wpa
                wifiNetConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // The password was wrapped in double quotes by importPassword, the form
                // WifiConfiguration uses for an ASCII passphrase.
                wifiNetConfig.preSharedKey = mNetworkSet.Password;
            } else if (mNetworkSet.Auth.contains("WEP")) {//wep
                // WEP: no key management, both open and shared authentication, key in slot 0.
                // getWifiStatus recognises WEP from exactly this combination of bits.
                wifiNetConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiNetConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiNetConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiNetConfig.wepKeys[0] = mNetworkSet.Password;
                wifiNetConfig.wepTxKeyIndex = 0;
            } else if (mNetworkSet.Auth.contains("None") || mNetworkSet.Auth.contains("OPEN")) {//none
                wifiNetConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                Loge("not support authentication: " + mNetworkSet.Auth);
                return false;
            }

            // For example, if the highest saved priority is 7, the new network gets 8. On levels
            // up to N_MR1, getWifiStatus treats the highest-priority network as the current one.
            wifiNetConfig.priority = getMaxPriority() + 1;
            // Marked hidden so the device probes for the SSID even when it does not broadcast it.
            wifiNetConfig.hiddenSSID = true;

            // Only API 19 and API 25 or later have a reflection path for the IP settings. A failed
            // path, or any other level, is refused here, before Wi-Fi is switched on or a network
            // is added.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {//kitkat
                if (!setWifiConfiguration_Kitkat(wifiNetConfig)) {
                    return false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {//nougat
                if (!setWifiConfiguration_Nougat(wifiNetConfig)) {
                    return false;
                }
            } else {
                Loge("not supported android sdk level: " + Build.VERSION.SDK_INT);
                return false;
            }

            // The earlier state is kept so Wi-Fi can be switched back if the caller never asked
            // for a particular state.
            boolean wasEnabled = wifiManager.isWifiEnabled();
            // Wi-Fi must be on for addNetwork to succeed, so it is turned on regardless of the
            // final wanted state.
            wifiManager.setWifiEnabled(true);
            // Up to three attempts, with a 500 ms pause after each failed one, including the last.
            for (int i = 0; i < 3; i++) {
                netid = wifiManager.addNetwork(wifiNetConfig);
                if (netid >= 0) {
                    break;
                }
                Thread.sleep(500);
            }
            if (netid >= 0) {
                // Passing true disables the other saved networks so the device associates with
                // this one; saveConfiguration then persists the change.
                wifiManager.enableNetwork(netid, true);
                wifiManager.saveConfiguration();
            } else {
                Log.e(TAG, "add wifi failed");
            }

            // Here Enable is "true" or null, because "false" returned early. An explicit value
            // wins; otherwise the earlier state is restored.
            if (mNetworkSet.Enable != null) {
                wifiManager.setWifiEnabled(mNetworkSet.Enable.equals("true"));
            } else {
                wifiManager.setWifiEnabled(wasEnabled);
            }
            // A failed add is reported only after the on/off state has been restored.
            if (netid < 0) {
                return false;
            }

        } catch (Exception e) {
            // Any exception, including an interrupted sleep, turns into false.
            Loge("set wifi failed, exception: " + e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sets static or DHCP addressing on the API 19 WifiConfiguration. It works by reflection on
     * its ipAssignment and linkProperties fields, which are not in the public SDK.
     */
    private boolean setWifiConfiguration_Kitkat(WifiConfiguration wifiConfig) {
        try {
            Class wifiClass = Class.forName("android.net.wifi.WifiConfiguration");
            if ("false".equals(mNetworkSet.DHCPEnable)) {
                // The linkProperties object belongs to wifiConfig, so the addresses, routes and
                // DNS servers added to it below end up in the configuration.
                Object linkProperties = wifiClass.getField("linkProperties").get(wifiConfig);

                //static IP
                Field ipAssignment = wifiClass.getField("ipAssignment");
                Class<? extends Enum> ipAssignClass = ipAssignment.getType().asSubclass(Enum.class);
                // The enum constant is looked up by name from the field's own type.
                ipAssignment.set(wifiConfig, Enum.valueOf(ipAssignClass, "STATIC"));

                //ip and prefix length to LinkAddress
                String ipWithMask = mNetworkSet.IP + "/" + mNetworkSet.PrefixLen;
                Constructor[] linkAddressConstructors = Class.forName("android.net.LinkAddress").getDeclaredConstructors();
                Constructor cstr_LinkAddressString = null;
                // Every constructor with a single String parameter is matched, and the last one
                // found is kept and made accessible.
                for (int i = 0, max = linkAddressConstructors.length; i < max; i++) {
                    Constructor c = linkAddressConstructors[i];
                    Type[] parameterTypes = c.getGenericParameterTypes();
                    if (parameterTypes.length == 1 && (parameterTypes[0].toString().contains("java.lang.String"))) {
                        c.setAccessible(true);
                        cstr_LinkAddressString = c;
                    }
                }
                Object linkAddress = cstr_LinkAddressString.newInstance(ipWithMask);


                //Add LinkAddress
                Class linkPropertiesClass = linkProperties.getClass();
                Method addLinkAddressMethod = null;
                Method addRouteMethod = null;
                Method addDnsMethod = null;
                // Methods are matched by name only; if a name is overloaded, the last one returned
                // wins.
                for (Method m : linkPropertiesClass.getMethods()) {
                    if (m.getName().equals("addLinkAddress")) {
                        Logi("found " + m.getName());
                        addLinkAddressMethod = m;
                    } else if (m.getName().equals("addRoute")) {
                        Logi("found " + m.getName());
                        addRouteMethod = m;
                    } else if (m.getName().equals("addDns")) {
                        Logi("found " + m.getName());
                        addDnsMethod = m;
                    }
                }
                // This check only logs. If any method was not found, the invoke below throws, and
                // the catch turns that into false.
                if (addLinkAddressMethod == null || addRouteMethod == null || addDnsMethod == null) {
                    Loge("get method via reflect failed");
                }
                addLinkAddressMethod.invoke(linkProperties, linkAddress);


                //gateway to RouteInfo
                Constructor cstr_RouteInfoAddress = null;
                // The gateway becomes a default route through the RouteInfo constructor that takes
                // a single InetAddress.
                Constructor[] routeInfoConstructors = Class.forName("android.net.RouteInfo").getDeclaredConstructors();
                for (Constructor c : routeInfoConstructors) {
                    Type[] parameterTypes = c.getGenericParameterTypes();
                    if (parameterTypes.length == 1 && (parameterTypes[0].toString().contains("java.net.InetAddress"))) {
                        c.setAccessible(true);
                        cstr_RouteInfoAddress = c;
                    }
                }
                // The gateway, like the DNS servers, goes through InetAddress.getByName, which
                // parses a numeric address string without a name lookup.
                Object gateway = cstr_RouteInfoAddress.newInstance(InetAddress.getByName(mNetworkSet.Gateway));

                //Add Gateway
                addRouteMethod.invoke(linkProperties, gateway);

                // DNS servers are optional here; each non-null one is added in the order DNS1,
                // then DNS2.
                if (mNetworkSet.DNS1 != null) {
                    //Add DNS
                    addDnsMethod.invoke(linkProperties, InetAddress.getByName(mNetworkSet.DNS1));
                }
                if (mNetworkSet.DNS2 != null) {
                    //Add DNS
                    addDnsMethod.invoke(linkProperties, InetAddress.getByName(mNetworkSet.DNS2));
                }
            } else {//dhcp
                // DHCP only switches the assignment mode; any address data already in
                // linkProperties is left as it is.
                Field ipAssignment = wifiClass.getField("ipAssignment");
                Class<? extends Enum> ipAssignClass = ipAssignment.getType().asSubclass(Enum.class);
                ipAssignment.set(wifiConfig, Enum.valueOf(ipAssignClass, "DHCP"));
            }
        } catch (Exception e) {
            Loge("set wifi failed, exception: " + e);
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Sets addressing on API 25 and later. For static IP it builds an IpConfiguration around a
     * StaticIpConfiguration and installs it with setIpConfiguration. For DHCP it changes the
     * assignment of the configuration's existing IpConfiguration.
     */
    private boolean setWifiConfiguration_Nougat(WifiConfiguration wifiConfig) {
        try {
            Class wifiClass = Class.forName("android.net.wifi.WifiConfiguration");
            if ("false".equals(mNetworkSet.DHCPEnable)) {
                Class ipConfigClass = Class.forName("android.net.IpConfiguration");

                //static IP
                Field ipAssignmentField = ipConfigClass.getField("ipAssignment");
                Class<? extends Enum> ipAssignmentClass = ipAssignmentField.getType().asSubclass(Enum.class);
                // The STATIC and NONE enum values are resolved by name from the field types, so
                // the enum classes never need to be named.
                Enum ipAssignment = Enum.valueOf(ipAssignmentClass, "STATIC");

                Field proxySettingsField = ipConfigClass.getField("proxySettings");
                Class<? extends Enum> proxySettingsClass = proxySettingsField.getType().asSubclass(Enum.class);
                Enum proxySettings = Enum.valueOf(proxySettingsClass, "NONE");

                Class staticIpConfigClass = Class.forName("android.net.StaticIpConfiguration");
                // StaticIpConfiguration is created through its no-argument constructor and then
                // filled field by field.
                Constructor staticIpConstructor = staticIpConfigClass.getDeclaredConstructor();
                staticIpConstructor.setAccessible(true);
                Object staticIpConfig = staticIpConstructor.newInstance();

                String ipWithMask = mNetworkSet.IP + "/" + mNetworkSet.PrefixLen;
                Class linkAddressClass = Class.forName("android.net.LinkAddress");
                Constructor linkAddressConstructor = linkAddressClass.getDeclaredConstructor(String.class);
                linkAddressConstructor.setAccessible(true);
                Object linkAddress = linkAddressConstructor.newInstance(ipWithMask);

                InetAddress gateway = InetAddress.getByName(mNetworkSet.Gateway);

                // One argument array serves both add calls; its single slot is overwritten before
                // each call.
                Object[] dnsArgs = new Object[1];
                Object dnsServers = staticIpConfigClass.getField("dnsServers").get(staticIpConfig);
                // dnsServers is a list owned by the new StaticIpConfiguration; its add(Object) is
                // found on the runtime class and invoked reflectively.
                Method addDns = dnsServers.getClass().getMethod("add", Object.class);
                if (mNetworkSet.DNS1 != null) {
                    dnsArgs[0] = InetAddress.getByName(mNetworkSet.DNS1);
                    addDns.invoke(dnsServers, dnsArgs);
                }
                if (mNetworkSet.DNS2 != null) {
                    dnsArgs[0] = InetAddress.getByName(mNetworkSet.DNS2);
                    addDns.invoke(dnsServers, dnsArgs);
                }

                // Address and gateway are set on the same object whose DNS list was just filled.
                staticIpConfigClass.getField("ipAddress").set(staticIpConfig, linkAddress);
                staticIpConfigClass.getField("gateway").set(staticIpConfig, gateway);


                // The constructor is looked up with the classes of the two enum values, the static
                // config class and ProxyInfo, in that order.
                Constructor ipConfigConstructor = ipConfigClass.getDeclaredConstructor(ipAssignment.getClass(), proxySettings.getClass(), staticIpConfigClass, ProxyInfo.class);
                ipConfigConstructor.setAccessible(true);
                // No ProxyInfo is passed, which matches proxy settings of NONE.
                Object ipConfig = ipConfigConstructor.newInstance(ipAssignment, proxySettings, staticIpConfig, null);

                Method setIpConfiguration = wifiClass.getMethod("setIpConfiguration", ipConfigClass);
                setIpConfiguration.invoke(wifiConfig, ipConfig);

            } else {//dhcp
                // Only the assignment field of the object returned by getIpConfiguration is
                // changed.
                Object ipConfig = wifiClass.getMethod("getIpConfiguration").invoke(wifiConfig);

                Field ipAssignmentField = Class.forName("android.net.IpConfiguration").getField("ipAssignment");
                Class<? extends Enum> ipAssignmentClass = ipAssignmentField.getType().asSubclass(Enum.class);
                Enum ipAssignment = Enum.valueOf(ipAssignmentClass, "DHCP");
                ipAssignmentField.set(ipConfig, ipAssignment);
            }
        } catch (Exception e) {
            Loge("set wifi failed, exception: " + e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * MAC address of the Wi-Fi interface, taken from networkInfo.
     */
    public String getNIFMacAddress() {
        return networkInfo.getNIFMacAddress(ConnectivityManager.TYPE_WIFI);
    }

    //import data from API
    public boolean importSSID(String ssid) {
        // The SSID is stored in double quotes, the form WifiConfiguration uses: "home" becomes
        // "\"home\"".
        mNetworkSet.SSID = "\"" + ssid + "\"";
        return true;
    }

    public boolean importAuth(String auth) {
        // Auth is kept as given; isValid and setWifi match it by substring ("WPA", "WEP", "None",
        // "OPEN").
        mNetworkSet.Auth = auth;
        return true;
    }

    public boolean importPassword(String password) {
        // Quoted like the SSID; setWifi uses the same quoted string as a WPA passphrase or as WEP
        // key 0.
        mNetworkSet.Password = "\"" + password + "\"";
        return true;
    }

    public boolean importEnable(boolean enable) {
        if (enable) {
            // Enable is stored as the strings "true" or "false"; a null value means no change was
            // requested.
            mNetworkSet.Enable = "true";
        } else {
            mNetworkSet.Enable = "false";
        }
        return true;
    }

    public boolean importIP(String ipaddr) {
        mNetworkSet.IP = ipaddr;
        return true;
    }

    public boolean importDHCP(boolean enable) {
        if (enable) {
            // Same string form as Enable; "false" selects static addressing in isValid and
            // setWifi.
            mNetworkSet.DHCPEnable = "true";
        } else {
            mNetworkSet.DHCPEnable = "false";
        }
        return true;
    }

    public boolean importNetMask(String mask) {
        mNetworkSet.NetMask = mask;
        // The mask and the prefix length are kept in step, so either import leaves both fields
        // set.
        mNetworkSet.PrefixLen = networkInfo.netMaskToPrefix(mask);
        return true;
    }

    public boolean importPrefixLength(int prefixLen) {
        mNetworkSet.NetMask = networkInfo.netPrefixToMask(prefixLen);
        mNetworkSet.PrefixLen = prefixLen;
        return true;
    }

    public boolean importGateway(String ipaddr) {
        mNetworkSet.Gateway = ipaddr;
        return true;
    }

    public boolean importDNS1(String ipaddr) {
        mNetworkSet.DNS1 = ipaddr;
        return true;
    }

    public boolean importDNS2(String ipaddr) {
        mNetworkSet.DNS2 = ipaddr;
        return true;
    }

    //export network setting
    private networkStatus getWifiStatus() {
        // Returns live Wi-Fi data: addresses from networkInfo, plus the on/off state, SSID,
        // security label and DHCP mode of the saved network judged current. Returns null when
        // networkInfo has nothing.
        networkStatus networkCurrent = networkInfo.getAllInfo(ConnectivityManager.TYPE_WIFI, mContext);
        if (networkCurrent == null) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> netconfigs = wifiManager.getConfiguredNetworks();
        // Only WIFI_STATE_ENABLED counts as on; transitional states such as enabling report
        // "false".
        networkCurrent.Enable = (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) ? "true" : "false";
        // DHCP is assumed until a saved static assignment is found below.
        networkCurrent.DHCPEnable = "true";
        int connectedNetId = wifiManager.getConnectionInfo().getNetworkId();

        //find current connected wifi endpoint
        WifiConfiguration curConfig = null;
        if (netconfigs != null && netconfigs.size() > 0) {
            // Above N_MR1 the current network is found by its network ID. At N_MR1 and below, the
            // highest-priority saved network is taken instead, the one setWifi last added.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                for (WifiConfiguration netconfig : netconfigs) {
                    if (netconfig.networkId == connectedNetId) {
                        curConfig = netconfig;
                        break;
                    }
                }
            } else {
                // Sorts the list fetched above in place, highest priority first.
                Collections.sort(netconfigs, new WifiConfigComparator());
                curConfig = netconfigs.get(0);
            }
        }

        if (curConfig != null) {
            networkCurrent.SSID = curConfig.SSID;
            int securityType = SECURITY_NONE;
            // The checks run in the order PSK, WEP, EAP. WEP needs key management NONE together
            // with both the OPEN and SHARED algorithms, as setWifi writes them; anything else is
            // "None".
            if (curConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                networkCurrent.Auth = "WPA";
                securityType = SECURITY_PSK;
            } else if (curConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
                    && curConfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN)
                    && curConfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
                networkCurrent.Auth = "WEP";
                securityType = SECURITY_WEP;
            } else if (curConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
                networkCurrent.Auth = "EAP";
                securityType = SECURITY_EAP;
            } else {
                networkCurrent.Auth = "None";
                securityType = SECURITY_NONE;
            }

            //compare "networkCurrent.SSID" and "networkCurrent.Auth" with scanResults
            String newAuth = updateSecurityString(curConfig.SSID, securityType);
            if (newAuth != null) {
                networkCurrent.Auth = newAuth;
            }

            //DHCP
            networkCurrent.DHCPEnable = "true";
            try {//try to get DHCP setting via reflect
                Class wifiClass = Class.forName("android.net.wifi.WifiConfiguration");
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
                    // On API 19 ipAssignment is a public field and is read directly; on later
                    // levels the getter is used. Only a value of STATIC makes DHCP "false".
                    networkCurrent.DHCPEnable = wifiClass.getField("ipAssignment").get(curConfig).toString().equals("STATIC") ? "false" : "true";
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                    networkCurrent.DHCPEnable = wifiClass.getMethod("getIpAssignment").invoke(curConfig).toString().equals("STATIC") ? "false" : "true";
                } else {
                    // On other levels the DHCP flag stays "true".
                    Loge("not supported android sdk level: " + android.os.Build.VERSION.SDK_INT);
                }
            } catch (Exception e) {
                Loge("getWifiStatus exception, " + e);
            }
        }
        // When no saved network was chosen, SSID and Auth keep whatever networkInfo returned.
        return networkCurrent;
    }

    /**
     * Turns a scan result into a display label. For PSK networks it goes on to tell WPA, WPA2 and
     * mixed apart.
     */
    public String getSecurityString(ScanResult result){
        int security = getSecurity(result);
        switch (security) {
            case SECURITY_NONE:
                return WIFI_SECURITY_NONE;
            case SECURITY_WEP:
                return WIFI_SECURITY_WEP;
            case SECURITY_EAP:
                return WIFI_SECURITY_EAP;
            case SECURITY_PSK:
                PskType pskType = getPskType(result);
                switch (pskType) {
                    case WPA:
                        return WIFI_SECURITY_WPA;
                    case WPA2:
                        return WIFI_SECURITY_WPA2;
                    case WPA_WPA2:
                    // An unrecognised PSK variant is shown as the mixed WPA/WPA2 label.
                    case UNKNOWN:
                    default:
                        return WIFI_SECURITY_WPA_WPA2;
                }
        }
        // Reached only for a class value none of the four cases cover.
        return WIFI_SECURITY_NONE;
    }

    /**
     * The order decides mixed capability strings: one with both "WEP" and "PSK" counts as WEP, and
     * one with both "PSK" and "EAP" counts as PSK.
     */
    private static int getSecurity(ScanResult result) {
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    enum PskType {
        UNKNOWN,
        WPA,
        WPA2,
        WPA_WPA2
    }

    private static PskType getPskType(ScanResult result) {
        // "WPA2-PSK" does not contain "WPA-PSK", so the flags are independent.
        // "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" sets both and gives WPA_WPA2.
        boolean wpa = result.capabilities.contains("WPA-PSK");
        boolean wpa2 = result.capabilities.contains("WPA2-PSK");
        if (wpa2 && wpa) {
            return PskType.WPA_WPA2;
        } else if (wpa2) {
            return PskType.WPA2;
        } else if (wpa) {
            return PskType.WPA;
        } else {
            Log.e("", "Received abnormal flag string: " + result.capabilities);
            return PskType.UNKNOWN;
        }
    }

    /**
     * Looks for a visible network with the same name and security class and returns its label.
     * Returns null when nothing matches or there is no scan list.
     */
    private String updateSecurityString(String SSID, int type){
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // With no scan list from the platform, the label is left as it is.
        if (scanResults == null) {
            return null;
        }
        for(ScanResult result: scanResults){
            // The saved SSID carries quotes and scan SSIDs do not, so "\"Office\"" is compared as
            // Office. A network of the same name but a different class is skipped, and the first
            // match wins.
            if(SSID.replace("\"","").equals(result.SSID) && type == getSecurity(result)){
                return getSecurityString(result);
            }
        }
        return null;
    }

    /**
     * Lists visible networks as "name,label" strings, for example "Office,WPA2 PSK". Returns null
     * when the platform gives no scan list and an empty array when no result passes the filter.
     */
    public String[] getAvailableSSIDs() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        List<String> ssids = new ArrayList<String>();

        if (scanResults == null) {
            return null;
        }
        for (ScanResult res : scanResults) {
            // Results with a hidden or empty SSID, and ad-hoc (IBSS) networks, are left out.
            if (res.SSID != null && res.SSID.length() != 0 && !res.capabilities.contains("[IBSS]")) {
                String ssidString = res.SSID;
                String securityString = getSecurityString(res);
                ssids.add(ssidString + "," + securityString);
            }
        }
        return ssids.toArray(new String[ssids.size()]);
    }

    /**
     * Starts a scan and returns what WifiManager.startScan reports. If Wi-Fi is off, it first
     * turns it on and waits for it, and remembers to turn it off again in finishScan.
     */
    public boolean startScan() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean enabled = wifiManager.isWifiEnabled();
        if (!enabled) {
            wifiManager.setWifiEnabled(true);
            mRestoreWifiStateToOff = true;
            // Polls every 100 ms for at most 100 rounds, about ten seconds.
            for (int i = 0; i < 100; i++) {
                try {
                    Thread.sleep(100);
                    enabled = wifiManager.isWifiEnabled();
                    if (enabled) {
                        break;
                    }
                } catch (Exception e) {
                    // An exception from the sleep ends the wait early; the enabled check below
                    // then decides.
                    break;
                }
            }
            if (!enabled) {
                Loge("wifi is not ready");
                return false;
            }
        }

        Logi("wifi startScan");
        // Set before the scan request, so it stays true even when startScan returns false, until
        // finishScan.
        mWaitForScanResult = true;
        return wifiManager.startScan();
    }

    /**
     * Ends a scan started by startScan and switches Wi-Fi back off only if startScan had switched
     * it on.
     */
    public void finishScan() {
        mWaitForScanResult = false;
        if (mRestoreWifiStateToOff) {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
            mRestoreWifiStateToOff = false;
        }
    }

    public boolean waitForScanResult() {
        return mWaitForScanResult;
    }

    /**
     * Current Wi-Fi state as one JSON object. Returns null if building it throws, which includes
     * getWifiStatus returning null.
     */
    public JSONObject getAllInfo() {
        networkStatus net = getWifiStatus();
        try {
            JSONObject settings = new JSONObject();
            settings.put("connected", net.Connected);
            settings.put("ip", net.IP);
            settings.put("gateway", net.Gateway);
            // The mask is rebuilt from the prefix length rather than read directly, for example 24
            // gives 255.255.255.0.
            settings.put("mask", networkInfo.netPrefixToMask(net.PrefixLen));
            settings.put("dns1", net.DNS1);
            settings.put("dns2", net.DNS2);
            settings.put("mac", net.Mac);
            settings.put("dhcp.enabled", net.DHCPEnable.equals("true"));
            settings.put("enabled", net.Enable.equals("true"));
            // The stored quotes are stripped, and a missing SSID is reported as an empty string.
            settings.put("SSID",net.SSID!=null?net.SSID.replace("\"",""):"");
            settings.put("authentication", net.Auth);
            return settings;
        } catch (Exception e) {
            e.printStackTrace();
            Loge("build JSON failed when getNeworkInfo, " + e);
            return null;
        }
    }

    /**
     * The same live state as a list of name/value objects with names such as "net.wifi.ip".
     * Returns null if building it throws.
     */
    @Override
    public JSONArray exportStatus() {
        networkStatus net = getWifiStatus();
        try {
            JSONArray list = new JSONArray();
            JSONObject settings;
            String type = "wifi";
            settings = new JSONObject().put("name", "net." + type + "." + "connected").put("value", net.Connected);
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "ip").put("value", net.IP);
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "gateway").put("value", net.Gateway);
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "netmask").put("value", networkInfo.netPrefixToMask(net.PrefixLen));
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "prefixLength").put("value", net.PrefixLen);
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "dns1").put("value", net.DNS1);
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "dns2").put("value", net.DNS2);
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "mac").put("value", net.Mac);
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "dhcp.enabled").put("value", "true".equals(net.DHCPEnable));
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "enabled").put("value", "true".equals(net.Enable));
            list.put(settings);
            // Unlike getAllInfo, a missing SSID stays null here.
            settings = new JSONObject().put("name", "net." + type + "." + "SSID").put("value", net.SSID!=null?net.SSID.replace("\"",""):net.SSID);
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "authentication").put("value", net.Auth);
            list.put(settings);
            return list;
        }catch(Exception e){
            Loge("build JSON failed when getNeworkInfo, " + e);
            return null;
        }
    }

    /**
     * Only settings a caller could import back. The static address entries are listed only when
     * DHCP is off; the DHCP, enabled, SSID and authentication entries are always included.
     */
    @Override
    public JSONArray exportSettings() {
        networkStatus net = getWifiStatus();
        try {
            JSONArray list = new JSONArray();
            JSONObject settings;
            String type = "wifi";
            if ("false".equals(net.DHCPEnable)) {
                settings = new JSONObject().put("name", "net." + type + "." + "ip").put("value", net.IP);
                list.put(settings);
                settings = new JSONObject().put("name", "net." + type + "." + "gateway").put("value", net.Gateway);
                list.put(settings);
                settings = new JSONObject().put("name", "net." + type + "." + "netmask").put("value", networkInfo.netPrefixToMask(net.PrefixLen));
                list.put(settings);
                settings = new JSONObject().put("name", "net." + type + "." + "prefixLength").put("value", net.PrefixLen);
                list.put(settings);
                settings = new JSONObject().put("name", "net." + type + "." + "dns1").put("value", net.DNS1);
                list.put(settings);
                settings = new JSONObject().put("name", "net." + type + "." + "dns2").put("value", net.DNS2);
                list.put(settings);
            }
            settings = new JSONObject().put("name", "net." + type + "." + "dhcp.enabled").put("value", "true".equals(net.DHCPEnable));
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "enabled").put("value", "true".equals(net.Enable));
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "SSID").put("value", net.SSID!=null?net.SSID.replace("\"",""):net.SSID);
            list.put(settings);
            settings = new JSONObject().put("name", "net." + type + "." + "authentication").put("value", net.Auth);
            list.put(settings);
            return list;
        }catch(Exception e){
            Loge("build JSON failed when getNeworkInfo, " + e);
            return null;
        }
    }

    /**
     * Pending values are cleared before the base class resets its own state.
     */
    @Override
    public void reset() {
        mNetworkSet.clean();
        super.reset();
    }

    /**
     * Applies the pending settings if they differ from the live state and pass isValid, and
     * returns whether the result is acceptable.
     */
    @Override
    public boolean apply() {
        boolean success;
        // A do-while(false) block that is used only so break can leave at the first decided
        // outcome.
        do {
            //check if network setting is changed
            if (!isDifferent()) {
                // Nothing differs, so this counts as success and Wi-Fi is not touched.
                success = true;
                break;
            }

            //check if network setting meets required Settings
            if (!isValid()) {
                success = false;
                break;
            }

            success = setWifi();

        } while (false);

        Logi("apply: " + success);
        return success;
    }

    /**
     * Validates the pending settings. With no SSID set, nothing is checked and the result is true.
     */
    private boolean isValid() {
        boolean valid = true;
        //If an SSID is set, the input values must be checked
        if (mNetworkSet.SSID != null) {
            // Static addressing needs valid IP, mask, gateway and DNS1 values; DNS2 is checked
            // only when given.
            if ("false".equals(mNetworkSet.DHCPEnable)) {
                if (networkInfo.isValidIPV4(mNetworkSet.IP) == false
                        || networkInfo.isValidIPV4(mNetworkSet.NetMask) == false
                        || networkInfo.isValidIPV4(mNetworkSet.Gateway) == false
                        || networkInfo.isValidIPV4(mNetworkSet.DNS1) == false
                        || (mNetworkSet.DNS2 != null && networkInfo.isValidIPV4(mNetworkSet.DNS2) == false)) {
                    valid = false;
                }
            }

            //check authentication
            if (mNetworkSet.Auth != null &&
                    (mNetworkSet.Auth.contains("None") || mNetworkSet.Auth.contains("OPEN") || mNetworkSet.Auth.contains("WEP") || mNetworkSet.Auth.contains("WPA"))) {
                // A password is required unless Auth is None or OPEN; for example "WPA2 PSK" with
                // no password is invalid. A null Auth, or one matching no known keyword, is also
                // invalid.
                valid = valid && (mNetworkSet.Auth.contains("None") || mNetworkSet.Auth.contains("OPEN") || mNetworkSet.Password != null);
            } else valid = false;
        }
        Logi("isValid: " + valid);
        return valid;
    }

    /**
     * Dirty means some value has been imported. Only when all ten pending fields are null is it
     * false.
     */
    @Override
    public boolean isDirty() {
        boolean dirty = true;
        if (mNetworkSet.DHCPEnable == null
                && mNetworkSet.IP == null
                && mNetworkSet.NetMask == null
                && mNetworkSet.Gateway == null
                && mNetworkSet.DNS1 == null
                && mNetworkSet.DNS2 == null
                && mNetworkSet.SSID == null
                && mNetworkSet.Enable == null
                && mNetworkSet.Auth == null
                && mNetworkSet.Password == null) {
            dirty = false;
        }

        Logi("isDirty: " + dirty);
        return dirty;
    }

    /**
     * Compares the live state with the pending settings through networkStatus.equalsIgnoreNull.
     * When no live state can be read, the settings count as different.
     */
    @Override
    public boolean isDifferent() {
        boolean diff = true;
        networkStatus currentSet = getWifiStatus();
        if (currentSet != null) {
            diff = !currentSet.equalsIgnoreNull(mNetworkSet);
        }
        Logi("isDifferent: " + diff);
        return diff;
    }

}
