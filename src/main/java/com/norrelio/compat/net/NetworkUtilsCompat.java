package com.norrelio.compat.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The address helpers of the hidden android.net.NetworkUtils. Integer addresses and netmasks keep
 * its byte order: the first byte of the address in the lowest byte of the int.
 */
public class NetworkUtilsCompat {

    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)";

    /**
     * Parses a numeric IPv4 or IPv6 address without any name lookup. Anything else throws
     * IllegalArgumentException.
     */
    public static InetAddress numericToInetAddress(String addrString) {
        try {
            if (addrString.matches("[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) {
                return InetAddress.getByName(addrString);
            }
            if (addrString.matches("(" + OCTET + "\\.){3}" + OCTET)) {
                String[] parts = addrString.split("\\.");
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    bytes[i] = (byte) Integer.parseInt(parts[i]);
                }
                return InetAddress.getByAddress(bytes);
            }
        } catch (UnknownHostException e) {
            // not numeric
        }
        throw new IllegalArgumentException("Not a numeric address: " + addrString);
    }

    public static InetAddress intToInetAddress(int hostAddress) {
        byte[] bytes = {(byte) hostAddress, (byte) (hostAddress >> 8), (byte) (hostAddress >> 16), (byte) (hostAddress >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * For example 24 gives 0x00ffffff, which intToInetAddress prints as 255.255.255.0.
     */
    public static int prefixLengthToNetmaskInt(int prefixLength) {
        if (prefixLength < 0 || prefixLength > 32) {
            throw new IllegalArgumentException("Invalid prefix length (0 <= prefix <= 32)");
        }
        return Integer.reverseBytes(prefixLength == 0 ? 0 : -1 << (32 - prefixLength));
    }
}
