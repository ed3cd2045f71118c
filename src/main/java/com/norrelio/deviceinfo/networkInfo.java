/*
 * Collects the settings of one network type (Ethernet or Wi-Fi) into a networkStatus and offers
 * IPv4 string helpers. getAllInfo picks a reader by SDK level. getAllInfo_n uses the public
 * ConnectivityManager and LinkProperties API, and getAllInfo_kitkat reaches the same data through
 * reflection. Both readers get the MAC from getNIFMacAddress, which looks up a fixed interface
 * name, and turn the prefix length into a dotted mask with netPrefixToMask. netMaskToPrefix and
 * isValidIPV4 are standalone conversions and checks on dotted-quad strings.
 */
package com.norrelio.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class networkInfo {

    private static final String TAG = "networkInfo";
    /**
     * Matches four dot-separated decimal octets in 0–255; the lookarounds stop an octet from being
     * cut out of a longer digit run, so "256" is not read as "25" followed by "6".
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile("(?<![.0-9])(?:(?:0|1[0-9]?[0-9]?|2[0-4]?[0-9]?|25[0-5]?|[3-9][0-9]?)(?:[.](?=[0-9])|(?![0-9]))){4}(?![.0-9])");
    /**
     * While false, Logi and Logd print nothing and only Loge reaches the log.
     */
    private static final boolean DEBUG = false;

    /**
     * Maps the ConnectivityManager type to a fixed interface name and formats that interface's
     * hardware address as colon-separated uppercase hex. Returns "" for an unsupported type or an
     * interface without a hardware address, and "00:00:00:00:00:00" when no interface has the name
     * or enumeration throws.
     */
    public static String getNIFMacAddress(int networkType) {
        String Name = "";
        if (networkType == ConnectivityManager.TYPE_ETHERNET) {
            Name = "eth0";
        } else if (networkType == ConnectivityManager.TYPE_WIFI) {
            Name = "wlan0";
        } else {
            Loge("getNIFMacAddress failed,  NetworkType: " + networkType);
            return "";
        }
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Names are compared ignoring case, and the first interface with that name decides
                // the result because both branches below return.
                if (!intf.getName().equalsIgnoreCase(Name))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac != null) {
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        // Masking with 0xFF turns the signed byte into 0–255, so a byte of -1
                        // prints as "FF".
                        buf.append(String.format("%02X", aMac & 0xFF) + ":");
                    }
                    // Drops the trailing colon; an empty address leaves the builder empty, so ""
                    // is returned.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                } else {
                    return "";
                }
            }
        } catch (Exception ex) {
        }
        return "00:00:00:00:00:00";
    }

    /**
     * API 25 (N_MR1) and later use the public API, exactly API 19 uses reflection, and every other
     * level gets a networkStatus on which init() was never called. Both readers return null on an
     * exception, so callers must expect null.
     */
    public static networkStatus getAllInfo(int networkType, Context context) {
        networkStatus status = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            status = getAllInfo_n(networkType, context);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            status = getAllInfo_kitkat(networkType, context);
        } else {
            Loge("not supported android sdk level: " + Build.VERSION.SDK_INT);
            status = new networkStatus();
        }
        return status;
    }

    /**
     * Any network whose type equals networkType is taken, and with no break the last match wins.
     * The MAC is set before the found and connected checks, so a status returned early still
     * carries it. Any exception is logged and gives null.
     */
    public static networkStatus getAllInfo_n(int networkType, Context context) {
        networkStatus status = new networkStatus();
        status.init();
        try {
            ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectionManager.getAllNetworks();
            Network theNetwork = null;
            android.net.NetworkInfo theNetworkInfo = null;
            for (Network oneNetwork : networks) {
                android.net.NetworkInfo oneNetworkInfo = connectionManager.getNetworkInfo(oneNetwork);
                if (oneNetworkInfo.getType() == networkType) {
                    theNetwork = oneNetwork;
                    theNetworkInfo = oneNetworkInfo;
                }
            }
            status.Mac = getNIFMacAddress(networkType);
            if (theNetworkInfo == null) {
                Logd("cannot find network, type = " + networkType);
                return status;
            }
            status.Connected = theNetworkInfo.isConnected();
            if (!status.Connected) {
                Logd("network interface disconnected, " + networkType);
                return status;
            }
            // get the link properties
            LinkProperties linkProperties = connectionManager.getLinkProperties(theNetwork);
            // keep the IPv4 address of the interface
            for (LinkAddress ipAddress : linkProperties.getLinkAddresses()) {
                InetAddress address = ipAddress.getAddress();
                if (address instanceof Inet4Address) {
                    status.IP = address.getHostAddress();
                    status.PrefixLen = ipAddress.getPrefixLength();
                    status.NetMask = netPrefixToMask(status.PrefixLen);
                }
            }
            // get the link's gatway
            List<RouteInfo> routes = linkProperties.getRoutes();
            for (int j = 0; j < routes.size(); j++) {
                RouteInfo item = routes.get(j);
                // If several default routes exist, the gateway of the last one is kept.
                if (item.isDefaultRoute() == true) {
                    status.Gateway = item.getGateway().getHostAddress();
                }
            }
            // get the link's dns
            List<InetAddress> dnsServers = linkProperties.getDnsServers();
            // Only the first two DNS servers are reported; a missing server leaves its field as
            // init() set it.
            if (dnsServers.size() > 0) {
                InetAddress dns1 = dnsServers.get(0);
                status.DNS1 = dns1.getHostAddress();
            }
            if (dnsServers.size() > 1) {
                InetAddress dns2 = dnsServers.get(1);
                status.DNS2 = dns2.getHostAddress();
            }
            return status;
        } catch (Exception e) {
            Loge("failed to get network info, " + e);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static networkStatus getAllInfo_kitkat(int networkType, Context context) {
        networkStatus status = new networkStatus();
        status.init();
        try {
            ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method getLinkProperties = connectionManager.getClass().getMethod("getLinkProperties", int.class);
            Method getNetworkInfo = connectionManager.getClass().getMethod("getNetworkInfo", int.class);
            // Connection state is read first, so a disconnected network returns early with only
            // Connected and Mac filled.
            status.Connected = ((android.net.NetworkInfo) getNetworkInfo.invoke(connectionManager, networkType)).isConnected();
            status.Mac = getNIFMacAddress(networkType);
            if (!status.Connected) {
                Logd("network interface disconnected, " + networkType);
                return status;
            }
            Object linkProperties = getLinkProperties.invoke(connectionManager, networkType);
            Class linkPropertiesClass = linkProperties.getClass();
            Collection<Object> linkAddresses = (Collection<Object>) linkPropertiesClass
                    .getMethod("getLinkAddresses").invoke(linkProperties);
            // only the first link address is used
            for (Object o : linkAddresses) {
                InetAddress realAddr = (InetAddress) o.getClass().getMethod("getAddress").invoke(o);
                Method getNetworkPrefixLength = o.getClass().getMethod("getNetworkPrefixLength");
                status.IP = realAddr.getHostAddress();
                // invoke returns a boxed Integer, which the cast unboxes.
                status.PrefixLen = (int) getNetworkPrefixLength.invoke(o);
                status.NetMask = netPrefixToMask(status.PrefixLen);
                break;
            }
            // get the link's route
            Collection<Object> routes = (Collection<Object>) linkPropertiesClass.getMethod("getRoutes").invoke(
                    linkProperties);
            for (Object item : routes) {
                boolean isDefault = (boolean) item.getClass().getMethod("isDefaultRoute").invoke(item);
                if (isDefault) {
                    InetAddress gateway = (InetAddress) item.getClass().getMethod("getGateway").invoke(item);
                    status.Gateway = gateway.getHostAddress();
                }
            }
            // get the link's dns
            Collection<InetAddress> dnses = (Collection<InetAddress>) linkPropertiesClass
                    .getMethod("getDnses").invoke(linkProperties);
            Iterator iter = dnses.iterator();
            int idx = 0;
            // idx counts the servers copied so far, and the loop stops once two have been taken.
            while (iter.hasNext()) {
                InetAddress addr = (InetAddress) iter.next();
                if (idx == 0)
                    status.DNS1 = addr.getHostAddress();
                else if (idx == 1)
                    status.DNS2 = addr.getHostAddress();
                else
                    break;
                idx++;
            }
            return status;
        } catch (Exception e) {
            Loge("failed to get network info, " + e);
        }
        return null;
    }

    public static String netPrefixToMask(int prefixLen) {
        if (prefixLen >= 0 && prefixLen <= 32) {
            long mask = 0xFFFFFFFF;
            for (int i = 0; i < (32 - prefixLen); i++) {
                mask = (mask & ~(1 << i));
            }
            return ((mask >> 24) & 255) + "." + ((mask >> 16) & 255) + "." +
                    ((mask >> 8) & 255) + "." + ((mask >> 0) & 255);
        } else {
            return "";
        }
    }

    public static int netMaskToPrefix(String mask) {
        try {
            String[] bits = mask.split("\\.");
            for (int i = 0; i < bits.length; i++) {
                for (int j = 1; j <= 8; j++) {
                    if (((1 << (8 - j)) & Integer.parseInt(bits[i])) == 0) {
                        return i * 8 + j - 1;
                    }
                }
            }
            // every bit of the mask is set
            return bits.length * 8;
        } catch (Exception e) {
            Loge("netMaskToPrefix failed, " + e);
        }
        return 0;
    }

    public static boolean isValidIPV4(String ip) {
        if (ip == null)
            return false;
        else {
            Matcher m = IPV4_PATTERN.matcher(ip);

            return m.matches();
        }
    }

    /**
     * Errors are logged whatever DEBUG holds.
     */
    private static void Loge(String msg) {
        Log.e(TAG, msg);
    }

    private static void Logi(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    private static void Logd(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

}
