/*
 * Holds an address and its prefix length unchanged for IpConfigurationCompat; neither value is
 * checked, so a null address or any prefix is kept.
 */
package com.norrelio.compat.net;

import java.net.InetAddress;

/**
 * Mirror of android.net.LinkAddress: an address with its prefix length.
 */
public class LinkAddressCompat {

    private final InetAddress mAddress;
    private final int mPrefixLength;

    public LinkAddressCompat(InetAddress address, int prefixLength) {
        mAddress = address;
        mPrefixLength = prefixLength;
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    public int getPrefixLength() {
        return mPrefixLength;
    }
}
