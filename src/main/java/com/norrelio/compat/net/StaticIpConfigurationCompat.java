/*
 * Mutable holder that IpConfigurationCompat fills from, and copies into, the platform static
 * configuration.
 */
package com.norrelio.compat.net;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Mirror of android.net.StaticIpConfiguration.
 */
public class StaticIpConfigurationCompat {
    public LinkAddressCompat ipAddress;
    public InetAddress gateway;
    /**
     * Final list: callers add servers to it rather than replacing it.
     */
    public final List<InetAddress> dnsServers = new ArrayList<>();
}
