/*
 * Tests the network compat classes against the platform android.net types under Robolectric.
 * NetworkUtilsCompat's parsing and mask helpers must agree with NetworkUtils.
 * IpConfigurationCompat must convert to IpConfiguration and back. WifiEnterpriseConfigCompat must
 * store its aliases and copy. Where the ethernet service or libcore methods are missing, the
 * classes must give null or false.
 */
package com.norrelio.compat.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkUtils;
import android.net.ProxyInfo;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetCompatTest {

    /**
     * The helper throws IllegalArgumentException for text that is not a numeric address, as
     * networkUtilsRejects shows.
     */
    private static InetAddress ip(String address) {
        return NetworkUtilsCompat.numericToInetAddress(address);
    }

    @Test
    public void noEthernetService() {
        assertNull(EthernetManagerCompat.getInstance(RuntimeEnvironment.getApplication()));
        EthernetConfigCompat config = new EthernetConfigCompat();
        assertNull(config.getEthernetConfigEx());
        // A new config with nothing set prints its IP assignment as UNASSIGNED.
        assertTrue(config.toString().contains("IP assignment: UNASSIGNED"));
    }

    @Test
    public void wifiEnterpriseAliasesAndCaPath() {
        WifiEnterpriseConfigCompat config = new WifiEnterpriseConfigCompat();
        assertTrue(config.setClientCertificateAlias("client"));
        assertTrue(config.setCaCertificateAliases(new String[]{"ca1", "ca2"}));
        assertTrue(config.setCaPath("/etc/ssl/certs"));
        assertEquals("client", config.getClientCertificateAlias());
        assertArrayEquals(new String[]{"ca1", "ca2"}, config.getCaCertificateAliases());
        assertEquals("/etc/ssl/certs", config.getCaPath());

        // The copy constructor yields an independent copy: changing the copy's CA path leaves the
        // original's path unchanged, while the client alias is carried over.
        WifiEnterpriseConfigCompat copy = new WifiEnterpriseConfigCompat(config);
        copy.setCaPath("/data/ca");
        assertEquals("/etc/ssl/certs", config.getCaPath());
        assertEquals("client", copy.getClientCertificateAlias());
    }

    @Test
    public void inetAddressCompatWithoutLibcoreMethods() {
        // the JVM's InetAddress lacks Android's isNumeric and parseNumericAddress
        assertFalse(InetAddressCompat.isNumeric("10.0.0.1"));
        assertNull(InetAddressCompat.parseNumericAddress("10.0.0.1"));
    }

    @Test
    public void networkUtilsMatchPlatform() {
        for (int prefix : new int[]{8, 20, 24, 32}) {
            int mask = NetworkUtilsCompat.prefixLengthToNetmaskInt(prefix);
            assertEquals(NetworkUtils.prefixLengthToNetmaskInt(prefix), mask);
            assertEquals(NetworkUtils.intToInetAddress(mask), NetworkUtilsCompat.intToInetAddress(mask));
        }
        assertEquals("255.255.255.0", NetworkUtilsCompat.intToInetAddress(NetworkUtilsCompat.prefixLengthToNetmaskInt(24)).getHostAddress());
        assertEquals("0.0.0.0", NetworkUtilsCompat.intToInetAddress(NetworkUtilsCompat.prefixLengthToNetmaskInt(0)).getHostAddress());
        assertEquals(NetworkUtils.numericToInetAddress("192.168.1.254"), ip("192.168.1.254"));
        assertEquals(NetworkUtils.numericToInetAddress("fe80::1"), ip("fe80::1"));
    }

    @Test
    public void networkUtilsRejects() {
        // Three octets, a trailing dot, an octet above 255, a host name, an invalid hex digit and
        // an empty string are all refused, so parsing never falls back to a name lookup.
        for (String bad : new String[]{"1.2.3", "1.2.3.4.", "256.1.1.1", "printer.local", "g::1", ""}) {
            try {
                ip(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            NetworkUtilsCompat.prefixLengthToNetmaskInt(33);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void ipConfigurationRoundTrip() {
        StaticIpConfigurationCompat staticConfig = new StaticIpConfigurationCompat();
        staticConfig.ipAddress = new LinkAddressCompat(ip("192.168.1.10"), 24);
        staticConfig.gateway = ip("192.168.1.1");
        staticConfig.dnsServers.addAll(Arrays.asList(ip("8.8.8.8"), ip("0.0.0.0")));
        IpConfigurationCompat compat = new IpConfigurationCompat(IpConfigurationCompat.IpAssignment.STATIC,
                IpConfigurationCompat.ProxySettings.NONE, staticConfig, null);

        // getIpConfiguration returns Object, so the platform type is reached by a cast.
        IpConfiguration platform = (IpConfiguration) compat.getIpConfiguration();
        assertEquals(IpConfiguration.IpAssignment.STATIC, platform.getIpAssignment());
        assertEquals(IpConfiguration.ProxySettings.NONE, platform.getProxySettings());
        StaticIpConfiguration platformStatic = platform.getStaticIpConfiguration();
        assertEquals(new LinkAddress("192.168.1.10/24"), platformStatic.getIpAddress());
        assertEquals(staticConfig.gateway, platformStatic.getGateway());
        assertEquals(staticConfig.dnsServers, platformStatic.getDnsServers());

        IpConfigurationCompat back = new IpConfigurationCompat(platform);
        assertEquals(IpConfigurationCompat.IpAssignment.STATIC, back.ipAssignment);
        assertEquals(ip("192.168.1.10"), back.staticIpConfiguration.ipAddress.getAddress());
        assertEquals(24, back.staticIpConfiguration.ipAddress.getPrefixLength());
        assertEquals(staticConfig.gateway, back.staticIpConfiguration.gateway);
        assertEquals(staticConfig.dnsServers, back.staticIpConfiguration.dnsServers);
        // Equal toString output shows the round trip kept every field that toString prints.
        assertEquals(compat.toString(), back.toString());
    }

    @Test
    public void ipConfigurationWithoutStaticPartOrWithProxy() {
        // A default compat object converts to a platform object equal to a default
        // IpConfiguration.
        IpConfiguration platform = (IpConfiguration) new IpConfigurationCompat().getIpConfiguration();
        assertEquals(new IpConfiguration(), platform);

        IpConfiguration withProxy = new IpConfiguration(IpConfiguration.IpAssignment.DHCP,
                IpConfiguration.ProxySettings.STATIC, null, ProxyInfo.buildDirectProxy("proxy", 3128));
        IpConfigurationCompat compat = new IpConfigurationCompat(withProxy);
        assertEquals(IpConfigurationCompat.IpAssignment.DHCP, compat.ipAssignment);
        // A DHCP configuration has no static part, so staticIpConfiguration stays null while the
        // static proxy is kept.
        assertNull(compat.staticIpConfiguration);
        assertEquals(withProxy, compat.getIpConfiguration());

        try {
            // The constructor takes any object, and anything other than an IpConfiguration is
            // refused with IllegalArgumentException.
            new IpConfigurationCompat(new WifiEnterpriseConfig());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
