package com.norrelio.compat.net;

import android.net.ProxyInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Hosts reached without a proxy. Each argument is a list in http.nonProxyHosts form: names joined
 * by '|', where '*' stands for any run of characters, e.g. "localhost|*.local". Names match
 * ignoring case.
 */
public class ProxyBypasser {

    private final Set<String> mHosts = new LinkedHashSet<>();
    private final List<Pattern> mPatterns = new ArrayList<>();

    public ProxyBypasser(String... hosts) {
        for (String list : hosts) {
            for (String host : list.split("\\|")) {
                host = host.trim();
                if (!host.isEmpty() && mHosts.add(host)) {
                    StringBuilder regex = new StringBuilder();
                    for (String part : host.split("\\*", -1)) {
                        regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
                    }
                    mPatterns.add(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE));
                }
            }
        }
    }

    public boolean shouldBypass(String host) {
        if (host != null) {
            for (Pattern pattern : mPatterns) {
                if (pattern.matcher(host).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean shouldBypass(URL url) {
        return shouldBypass(url.getHost());
    }

    /**
     * Answers NO_PROXY for these hosts and asks the default selector of the time of this call for
     * the others.
     */
    public ProxySelector toProxySelector() {
        final ProxySelector base = ProxySelector.getDefault();
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (base == null || shouldBypass(uri.getHost())) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return base.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                if (base != null) {
                    base.connectFailed(uri, sa, ioe);
                }
            }
        };
    }

    /**
     * Adds these hosts to the proxy's exclusion list. No proxy is returned as is. A PAC proxy
     * becomes a plain proxy through its local PAC server; without a host and port to keep (a PAC
     * proxy whose local port is not known yet) there is nothing to patch, and the result is null.
     */
    public ProxyInfoCompat applyTo(ProxyInfoCompat proxy) {
        ProxyInfo proxyInfo = (ProxyInfo) proxy.getProxyInfo();
        if (TextUtils.isEmpty(proxyInfo.getHost()) && proxy.isPacFileUrlEmpty()) {
            return proxy;
        }
        if (TextUtils.isEmpty(proxyInfo.getHost()) || proxyInfo.getPort() <= 0) {
            return null;
        }
        Set<String> exclusionList = new LinkedHashSet<>();
        for (String host : proxyInfo.getExclusionList()) {
            if (!host.isEmpty()) {
                exclusionList.add(host);
            }
        }
        exclusionList.addAll(mHosts);
        return new ProxyInfoCompat(ProxyInfo.buildDirectProxy(proxyInfo.getHost(), proxyInfo.getPort(),
                new ArrayList<>(exclusionList)));
    }
}
