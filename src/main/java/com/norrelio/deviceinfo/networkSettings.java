/*
 * Reads the IP address, prefix length, default gateway and first two DNS servers of one
 * connectivity network type and hands them out as JSON. Both public readers first call clearInfo.
 * They then call getAllInfo, which fills the fields through reflective calls on
 * ConnectivityManager and on the link properties object it returns. Last, they serialize those
 * fields, turning the prefix length into a dotted mask with netPrefixToMask. The fields are the
 * only link between these steps, so a read that finds the network disconnected or throws part-way
 * reports the cleared defaults for whatever it did not reach.
 */
package com.norrelio.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class networkSettings {
    private Context mContext;
    /**
     * Network type constant passed to getNetworkInfo and getLinkProperties, and matched against
     * ConnectivityManager.TYPE_ETHERNET and TYPE_WIFI to choose the export name prefix.
     */
    private int mNetworkType;
    private String mIP = "";
    private String mNetMask = "";
    /**
     * Zero means no address was read, and netPrefixToMask turns it into 0.0.0.0.
     */
    private int mPrefixLen = 0;
    private String mGateway = "";
    private String mDNS1 = "";
    private String mDNS2 = "";
    private boolean mIsConnected = false;

    /**
     * Because this is a compile-time false, Logd and Logi stay silent, while Loge ignores it.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "networkInfo";

    public networkSettings(Context context, int networkType) {
        mContext = context;
        mNetworkType = networkType;
    }

    /**
     * Resets every value read, so a failed or disconnected read reports none of the last values.
     */
    private void clearInfo() {
        mIsConnected = false;
        mIP = "";
        mNetMask = "";
        mPrefixLen = 0;
        mGateway = "";
        mDNS1 = "";
        mDNS2 = "";
    }

    /**
     * Any step can throw, for example on a missing method, a null result or a failed cast, and
     * every exception is caught and logged here. Fields assigned before the failure keep their new
     * values, and later ones stay as clearInfo left them. When the network is not connected it
     * returns right after recording that, leaving the address fields empty.
     */
    private void getAllInfo() {
        try {
            ConnectivityManager conn = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // link properties are read through reflection
            Method getLinkProperties = conn.getClass().getMethod("getLinkProperties", int.class);
            Object[] args = new Object[1];
            args[0] = mNetworkType;
            Method getNetworkInfo = conn.getClass().getMethod("getNetworkInfo", int.class);
            NetworkInfo networkInfo = (NetworkInfo)getNetworkInfo.invoke(conn, args);
            mIsConnected = networkInfo.isConnected();
            if (!mIsConnected) {
                Logd("network interface disconnected, " + mNetworkType);
                return;
            }
            Object linkProperties = getLinkProperties.invoke(conn, args);
            Collection<?> linkAddresses = (Collection<?>)linkProperties.getClass().getMethod("getLinkAddresses").invoke(linkProperties);
            Iterator<?> iterator = linkAddresses.iterator();
            // Only the first link address is used; when several are present, the collection's
            // iteration order decides which one.
            if (iterator.hasNext()) {
                Object object = iterator.next();
                InetAddress address = (InetAddress)object.getClass().getMethod("getAddress").invoke(object);
                Method prefix = object.getClass().getMethod("getNetworkPrefixLength");
                mIP = address.getHostAddress();
                mPrefixLen = (Integer)prefix.invoke(object);
            }
            Collection<?> routes = (Collection<?>)linkProperties.getClass().getMethod("getRoutes").invoke(linkProperties);
            // Every default route overwrites mGateway, so with several default routes the last one
            // in iteration order is reported.
            for (Object route : routes) {
                Method isDefaultRoute = route.getClass().getMethod("isDefaultRoute");
                Boolean isDefault = (Boolean)isDefaultRoute.invoke(route);
                if (isDefault) {
                    mGateway = ((InetAddress)route.getClass().getMethod("getGateway").invoke(route)).getHostAddress();
                }
            }
            Collection<?> dnses = (Collection<?>)linkProperties.getClass().getMethod("getDnses").invoke(linkProperties);
            iterator = dnses.iterator();
            // The first two DNS entries fill mDNS1 and mDNS2; any further entries are ignored, and
            // a missing entry leaves its field empty.
            if (iterator.hasNext()) {
                mDNS1 = ((InetAddress)iterator.next()).getHostAddress();
            }
            if (iterator.hasNext()) {
                mDNS2 = ((InetAddress)iterator.next()).getHostAddress();
            }
        } catch (Exception e) {
            Loge("failed to get network info, " + e);
        }
    }

    /**
     * Starts from all ones, clears the low (32 - prefix) bits, then prints the low four bytes,
     * most significant first. For prefix 24, bits 0 to 7 are cleared, giving 255.255.255.0. For
     * prefix 0, all 32 low bits are cleared, giving 0.0.0.0. A prefix of 32 or more runs no loop
     * and gives 255.255.255.255.
     */
    private String netPrefixToMask(int prefix) {
        long mask = -1L;
        for (int i = 0; i < (32 - prefix); i++) {
            mask &= ~(1 << i);
        }
        int m0 = (int)((mask >> 24) & 0xff);
        int m1 = (int)((mask >> 16) & 0xff);
        int m2 = (int)((mask >> 8) & 0xff);
        int m3 = (int)((mask >> 0) & 0xff);
        return m0 + "." + m1 + "." + m2 + "." + m3;
    }

    /**
     * Returns one object with the keys connected, ip, gateway, mask, dns1 and dns2, or null when
     * building the JSON throws.
     */
    public JSONObject getNeworkInfo() {
        // Clearing first keeps a disconnected or failed read from reporting values left over from
        // an earlier call.
        clearInfo();
        getAllInfo();
        try {
            JSONObject jsonNetworkInfo = new JSONObject();
            jsonNetworkInfo.put("connected", mIsConnected);
            jsonNetworkInfo.put("ip", mIP);
            jsonNetworkInfo.put("gateway", mGateway);
            jsonNetworkInfo.put("mask", netPrefixToMask(mPrefixLen));
            jsonNetworkInfo.put("dns1", mDNS1);
            jsonNetworkInfo.put("dns2", mDNS2);
            return jsonNetworkInfo;
        } catch (Exception e) {
            Loge("build JSON failed when getNeworkInfo, " + e);
        }
        return null;
    }

    /**
     * Returns the same values as name/value objects whose names carry a prefix chosen by network
     * type, for example net.wifi.ip for TYPE_WIFI. The mask entry is named netmask here rather
     * than mask. Returns null when building the JSON throws.
     */
    public JSONArray export() {
        clearInfo();
        getAllInfo();
        try {
            String baseName = "net.";
            if (mNetworkType == ConnectivityManager.TYPE_ETHERNET) {
                baseName = "net.ethernet.";
            } else if (mNetworkType == ConnectivityManager.TYPE_WIFI) {
                baseName = "net.wifi.";
            } else {
                // Other types are still exported, under the bare net. prefix.
                Loge("not support network type");
            }
            JSONArray info = new JSONArray();
            info.put(new JSONObject().put("name", baseName + "connected").put("value", mIsConnected));
            info.put(new JSONObject().put("name", baseName + "ip").put("value", mIP));
            info.put(new JSONObject().put("name", baseName + "gateway").put("value", mGateway));
            info.put(new JSONObject().put("name", baseName + "netmask").put("value", netPrefixToMask(mPrefixLen)));
            info.put(new JSONObject().put("name", baseName + "dns1").put("value", mDNS1));
            info.put(new JSONObject().put("name", baseName + "dns2").put("value", mDNS2));
            return info;
        } catch (Exception e) {
            Loge("build JSON failed when getNeworkInfo, " + e);
        }
        return null;
    }

    private void Loge(String log) {
        Log.e(TAG, log);
    }

    private void Logd(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }

    private void Logi(String log) {
        if (DEBUG) {
            Log.i(TAG, log);
        }
    }
}
