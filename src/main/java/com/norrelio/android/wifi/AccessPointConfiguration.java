/*
 * Extends the platform Wi-Fi network record with helpers that fill its SSID, security and IP
 * settings in the forms the framework fields expect. setPassword resets the key-management and
 * auth bit sets, then writes a WEP key or pre-shared key, quoted unless it is raw hex. setIpConfig
 * chooses a reflection path by API level: KitKat edits the record's own link properties, while 7.1
 * and later build an IpConfiguration and install it. Both paths turn the dotted netmask into a
 * prefix via netMaskToPrefix and report any failure as false.
 */
package com.norrelio.android.wifi;

import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.BitSet;

public class AccessPointConfiguration extends WifiConfiguration
{
    private static String TAG = "AccessPointConfiguration";

    /**
     * Unquoted password as passed to setPassword and returned by getPassword; the framework fields
     * hold the quoted or hex form.
     */
    private String  mPassword;
    private boolean mEnableWifi;

    public AccessPointConfiguration()
    {
        super();

        hiddenSSID = true;

        mEnableWifi = true;
    }

    public void setQuotedSSID(String ssid)
    {
        // The framework expects a text SSID wrapped in double quotes, so MyNet is stored as
        // "MyNet"; a null argument gives the text null in quotes.
        SSID = "\"" + ssid + "\"";
    }

    public void setPassword(int securityType, String password)
    {
        // Clear all previously allowed auth algorithms and key management bits
        // before applying the new security type.

        allowedAuthAlgorithms.and(new BitSet());
        allowedKeyManagement.and(new BitSet());

        mPassword = password;

        // A negative securityType sets no key-management bit, which leaves the set empty.
        if (securityType >= 0)
            allowedKeyManagement.set(securityType);

        // Every type other than WPA_PSK, including negative ones, takes the WEP branch, which
        // writes a key only for a non-empty password. WPA_PSK instead checks for exactly 64 hex
        // digits, so on that path the password must be non-null.
        if (securityType != WifiConfiguration.KeyMgmt.WPA_PSK)
        {
            // A null password counts as length 0, so the WEP fields stay untouched and only the
            // key-management bit is set.
            int length = (password != null) ? password.length() : 0;

            if (length > 0)
            {
                // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                if ((length == 10 || length == 26 || length == 58) &&
                    password.matches("[0-9A-Fa-f]*"))
                {
                    // Hex keys of exactly 10, 26 or 58 digits are stored raw; 0123456789 stays as
                    // is, while 012345678Z or a 12-digit hex string is quoted as ASCII.
                    wepKeys[0] = password;
                }
                else
                {
                    wepKeys[0] = '"' + password + '"';
                }

                // Only slot 0 is written, so it becomes the transmit key, and both open and
                // shared-key authentication are allowed.
                wepTxKeyIndex = 0;

                allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }
        else if (password.matches("[0-9A-Fa-f]{64}"))
        {
            // Goes unquoted as hex
            preSharedKey = password;
        }
        else
        {
            // Goes quoted as ASCII
            preSharedKey = '"' + password + '"';
        }
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setEnableWifi(boolean enableWifi)
    {
        mEnableWifi = enableWifi;
    }

    public boolean getEnableWifi()
    {
        return mEnableWifi;
    }


    /**
     * Returns false and changes nothing on any API level other than exactly KitKat (19) or 7.1
     * (25) and above.
     */
    public boolean setIpConfig(boolean dhcp, String ipAddress, String netMask, String gateway, String dns1, String dns2)
    {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
        {
            return setIpConfigKitkat(dhcp, ipAddress, netMask, gateway, dns1, dns2);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            return setIpConfigNougat(dhcp, ipAddress, netMask, gateway, dns1, dns2);
        }

        return false;
    }

    /**
     * set static ip configuration to wifiConf
     */
    private boolean setIpConfigKitkat(boolean dhcp, String ipAddress, String netMask, String gateway, String dns1, String dns2)
    {
        // Reflection errors, bad addresses and missing members all land in the catch and yield
        // false. Fields set before the failure, such as ipAssignment, are not restored.
        try
        {
            Class<?> wifiConfCls = Class.forName("android.net.wifi.WifiConfiguration");

            if (!dhcp)
            {
                // linkProperties
                Object linkProperties = wifiConfCls.getField("linkProperties").get(this);

                // ipAssignment
                Field ipAssignField = wifiConfCls.getField("ipAssignment");
                // The field's enum type is found at run time, and its STATIC constant is looked up
                // by name.
                ipAssignField.set(this,
                    Enum.valueOf(ipAssignField.getType().asSubclass(Enum.class), "STATIC"));

                // LinkAddress linkAddress
                String ipStr = ipAddress + "/" + netMaskToPrefix(netMask);
                Class<?> linkAddressCls = Class.forName("android.net.LinkAddress");

                Constructor constr = null;

                Constructor[] constructors = linkAddressCls.getDeclaredConstructors();
                // Keeps a one-argument constructor whose parameter type mentions String, and the
                // last match wins. If none matches, constr stays null and the newInstance call
                // throws into the catch.
                for (Constructor c : constructors)
                {
                    Type[] type = c.getGenericParameterTypes();
                    if (type.length == 1 && type[0].toString().contains("java.lang.String"))
                    {
                        c.setAccessible(true);
                        constr = c;
                    }
                }

                Object linkAddress = constr.newInstance(new Object[] {ipStr});

                // get method

                Method linkAddr_m = null;
                Method route_m = null;
                Method dns_m = null;

                // Methods are matched by name only among the public methods of the runtime class;
                // with overloads, the last one returned is kept.
                Method[] methods = linkProperties.getClass().getMethods();
                for (Method method : methods)
                {
                    if (method.getName().equals("addLinkAddress"))
                    {
                        Log.i(TAG, "found " + method.getName());
                        linkAddr_m = method;
                    }
                    else if (method.getName().equals("addRoute"))
                    {
                        Log.i(TAG, "found " + method.getName());
                        route_m = method;
                    }
                    else if (method.getName().equals("addDns"))
                    {
                        Log.i(TAG, "found " + method.getName());
                        dns_m = method;
                    }
                }

                // A missing method is only logged here; invoking through the null reference below
                // then throws, and the catch returns false.
                if (linkAddr_m == null || route_m == null || dns_m == null)
                    Log.e(TAG, "get method via reflect failed");

                linkAddr_m.invoke(linkProperties, linkAddress);

                // RouteInfo routeInfo
                Class<?> routeInfoCls = Class.forName("android.net.RouteInfo");
                constr = null;
                constructors = routeInfoCls.getDeclaredConstructors();
                for (Constructor c : constructors)
                {
                    Type[] type = c.getGenericParameterTypes();
                    if (type.length == 1 && type[0].toString().contains("java.net.InetAddress"))
                    {
                        c.setAccessible(true);
                        constr = c;
                    }
                }

                // getByName parses a literal address directly, but resolves a host name, which can
                // block on DNS.
                Object routeInfo = constr.newInstance(InetAddress.getByName(gateway));
                route_m.invoke(linkProperties, routeInfo);

                // Each DNS server is optional: a null one is skipped, so zero, one or two servers
                // are added, dns1 first.
                if (dns1 != null)
                {
                    Object dnsAddress = InetAddress.getByName(dns1);
                    dns_m.invoke(linkProperties, dnsAddress);
                }
                if (dns2 != null)
                {
                    Object dnsAddress = InetAddress.getByName(dns2);
                    dns_m.invoke(linkProperties, dnsAddress);
                }
            }
            else
            {
                // DHCP only switches the assignment mode; addresses and routes added by an earlier
                // static setup stay in linkProperties.
                Field ipAssignField = wifiConfCls.getField("ipAssignment");
                ipAssignField.set(this,
                    Enum.valueOf(ipAssignField.getType().asSubclass(Enum.class), "DHCP"));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * set static ip configuration to wifiConf
     */
    private boolean setIpConfigNougat(boolean dhcp, String ipAddress, String netMask, String gateway, String dns1, String dns2)
    {
        try
        {
            Class<?> wifiConfCls = Class.forName("android.net.wifi.WifiConfiguration");

            if (!dhcp)
            {
                // Static setup builds a fresh IpConfiguration from STATIC assignment, no proxy, a
                // StaticIpConfiguration and a null ProxyInfo. It then installs it with
                // setIpConfiguration in place of the previous one.
                Class<?> ipConfigurationCls = Class.forName("android.net.IpConfiguration");

                Field ipAssignmentField = ipConfigurationCls.getField("ipAssignment");
                @SuppressWarnings({ "rawtypes", "unchecked" })
                Enum ipAssignment = Enum.valueOf(
                    ipAssignmentField.getType().asSubclass(Enum.class), "STATIC");
                Object proxySettings = Enum.valueOf(
                    ipConfigurationCls.getField("proxySettings").getType().asSubclass(Enum.class), "NONE");

                Class<?> staticIpConfigurationCls = Class.forName("android.net.StaticIpConfiguration");
                Constructor staticIpConfigurationConstr = staticIpConfigurationCls.getDeclaredConstructor();
                staticIpConfigurationConstr.setAccessible(true);
                Object staticIpConfiguration =  staticIpConfigurationConstr.newInstance();

                String ipStr = ipAddress + "/" + netMaskToPrefix(netMask);
                Class<?> linkAddressCls = Class.forName("android.net.LinkAddress");

                Constructor linkAddressConstr = linkAddressCls.getDeclaredConstructor(String.class);
                linkAddressConstr.setAccessible(true);
                Object linkAddress = linkAddressConstr.newInstance(ipStr);

                Object gatewayAddress = InetAddress.getByName(gateway);

                Field staticIpField = staticIpConfigurationCls.getField("dnsServers");
                Object staticIpDnsServers = staticIpField.get(staticIpConfiguration);

                // One array is reused for both add calls; invoke spreads it as the argument list,
                // so add receives the InetAddress itself.
                Object[] object = new Object[1];

                Method method = staticIpDnsServers.getClass().getMethod("add", Object.class);

                if (dns1 != null)
                {
                    object[0] = InetAddress.getByName(dns1);
                    method.invoke(staticIpDnsServers,object);
                }
                if (dns2 != null)
                {
                    object[0] = InetAddress.getByName(dns2);
                    method.invoke(staticIpDnsServers, object);
                }

                staticIpConfigurationCls.getField("ipAddress").set(staticIpConfiguration, linkAddress);
                staticIpConfigurationCls.getField("gateway").set(staticIpConfiguration, gatewayAddress);

                // The constructor is looked up by exact parameter types: the runtime classes of
                // the two enum constants, StaticIpConfiguration and ProxyInfo.
                Constructor ipConfigConstr = ipConfigurationCls.getDeclaredConstructor(
                        ipAssignment.getClass(), proxySettings.getClass(),
                        staticIpConfigurationCls, Class.forName("android.net.ProxyInfo"));
                ipConfigConstr.setAccessible(true);

                Object ipConfiguration =
                        ipConfigConstr.newInstance(ipAssignment, proxySettings, staticIpConfiguration, null);

                Method setIpConfigMethod = wifiConfCls.getMethod("setIpConfiguration", ipConfigurationCls);

                setIpConfigMethod.invoke(this, ipConfiguration);
            }
            else
            {
                // DHCP reuses the current IpConfiguration and flips only its ipAssignment, so any
                // proxy and static settings already in it are kept.
                Method getIpConfigMethod = wifiConfCls.getMethod("getIpConfiguration");

                Object ipConfiguration = getIpConfigMethod.invoke(this);

                // the returned IpConfiguration is modified in place
                Field ipAssignField = Class.forName("android.net.IpConfiguration").getField("ipAssignment");
                ipAssignField.set(ipConfiguration,
                        Enum.valueOf(ipAssignField.getType().asSubclass(Enum.class), "DHCP"));
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            return false;
        }

        return true;
    }


    public static int netMaskToPrefix(String netMask)
    {
        try
        {
            String[] ips = netMask.split("\\.");

            for (int i = 0; i < ips.length; i++)
            {
                int ip = Integer.parseInt(ips[i]);
                for (int j = 1; j <= 8; j++)
                {
                    //128 64 32 16 8 4 2 1
                    if (((1 << (8 - j)) & ip) == 0)
                    {
                        return i * 8 + j - 1;
                    }
                }
            }
            // every bit of the mask is set
            return ips.length * 8;
        }
        catch (Exception ex)
        {
            // A null mask, or a part that is reached but is not a number (as in 255.255.x.0 or an
            // empty string), is logged and yields prefix 0.
            Log.e(TAG, "netMaskToPrefix failed, " + ex);
        }

        return 0;
    }
}
