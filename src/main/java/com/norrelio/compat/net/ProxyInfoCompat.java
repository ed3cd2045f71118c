package com.norrelio.compat.net;

import android.net.ProxyInfo;
import android.net.Uri;

/**
 * Holds a platform ProxyInfo, as the PROXY_CHANGE broadcast carries it.
 */
public class ProxyInfoCompat {

    public static final String EXTRA_PROXY_INFO = "android.intent.extra.PROXY_INFO";

    private final ProxyInfo mProxyInfo;

    /**
     * No proxy: an empty host and no PAC file.
     */
    public ProxyInfoCompat() {
        this(ProxyInfo.buildDirectProxy("", 0));
    }

    /**
     * proxyInfo is a platform ProxyInfo.
     */
    public ProxyInfoCompat(Object proxyInfo) {
        mProxyInfo = (ProxyInfo) proxyInfo;
    }

    public Object getProxyInfo() {
        return mProxyInfo;
    }

    public boolean isPacFileUrlEmpty() {
        Uri pacFileUrl = mProxyInfo.getPacFileUrl();
        return pacFileUrl == null || Uri.EMPTY.equals(pacFileUrl);
    }
}
