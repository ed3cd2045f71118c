/*
 * Mirrors a platform IP configuration as plain fields and converts it both ways by reflection. The
 * Object constructor reads the platform object's public fields and builds
 * StaticIpConfigurationCompat, LinkAddressCompat and ProxyInfoCompat from them. getIpConfiguration
 * loads the platform classes by name and builds a fresh platform object from the same fields. Enum
 * values cross by constant name, so each compat constant must share its name with the platform
 * one, or Enum.valueOf throws IllegalArgumentException. ipAssignment and staticIpConfiguration are
 * public and can change between calls; the proxy settings and proxy are fixed once the object is
 * built.
 */
package com.norrelio.compat.net;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;

/**
 * Mirror of the hidden android.net.IpConfiguration, converted to and from the platform object by
 * reflection.
 */
public class IpConfigurationCompat {

    /**
     * Converted to and from the platform enum by name(), so the constant names must match the
     * platform's exactly.
     */
    public enum IpAssignment {
        STATIC, DHCP, UNASSIGNED
    }

    /**
     * Matched to the platform enum by name in both directions, like IpAssignment.
     */
    public enum ProxySettings {
        NONE, STATIC, UNASSIGNED, PAC
    }

    /**
     * Read by getIpConfiguration and toString at the time of the call, so later assignments take
     * effect there.
     */
    public IpAssignment ipAssignment;
    public StaticIpConfigurationCompat staticIpConfiguration;
    /**
     * Has no setter; only the constructors set it.
     */
    private final ProxySettings mProxySettings;
    /**
     * Null stands for no proxy object, and getIpConfiguration then passes null to the platform
     * constructor.
     */
    private final ProxyInfoCompat mHttpProxy;

    /**
     * Nothing assigned, as the platform's empty IpConfiguration.
     */
    public IpConfigurationCompat() {
        // Both the static configuration and the proxy are null, so getIpConfiguration passes null
        // for both.
        this(IpAssignment.UNASSIGNED, ProxySettings.UNASSIGNED, null, null);
    }

    public IpConfigurationCompat(IpAssignment ipAssignment, ProxySettings proxySettings,
                                 StaticIpConfigurationCompat staticIpConfiguration, ProxyInfoCompat httpProxy) {
        // Keeps the references as given, so a caller's StaticIpConfigurationCompat stays shared
        // with this object.
        this.ipAssignment = ipAssignment;
        this.staticIpConfiguration = staticIpConfiguration;
        mProxySettings = proxySettings;
        mHttpProxy = httpProxy;
    }

    /**
     * Copies a platform IpConfiguration; anything else throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public IpConfigurationCompat(Object ipConfiguration) {
        // Reflection failures and wrongly typed fields both become IllegalArgumentException. A
        // null argument fails with NullPointerException in field's getClass call, which this catch
        // does not handle.
        try {
            // A null platform enum gives null here rather than failing.
            ipAssignment = toEnum(IpAssignment.class, field(ipConfiguration, "ipAssignment"));
            mProxySettings = toEnum(ProxySettings.class, field(ipConfiguration, "proxySettings"));
            Object httpProxy = field(ipConfiguration, "httpProxy");
            // ProxyInfoCompat casts to ProxyInfo, so a value of another type throws
            // ClassCastException, which the catch turns into IllegalArgumentException.
            mHttpProxy = httpProxy != null ? new ProxyInfoCompat(httpProxy) : null;
            // When this is null, staticIpConfiguration keeps its default null and toString skips
            // the static line.
            Object staticConfig = field(ipConfiguration, "staticIpConfiguration");
            if (staticConfig != null) {
                staticIpConfiguration = new StaticIpConfigurationCompat();
                Object linkAddress = field(staticConfig, "ipAddress");
                if (linkAddress != null) {
                    // The address and prefix are read through the public getAddress and
                    // getPrefixLength methods; if either is absent, NoSuchMethodException is
                    // rethrown as IllegalArgumentException.
                    staticIpConfiguration.ipAddress = new LinkAddressCompat(
                            (InetAddress) linkAddress.getClass().getMethod("getAddress").invoke(linkAddress),
                            (Integer) linkAddress.getClass().getMethod("getPrefixLength").invoke(linkAddress));
                }
                // A null gateway is copied as null.
                staticIpConfiguration.gateway = (InetAddress) field(staticConfig, "gateway");
                // Copies the elements into the compat object's own list; a null platform list
                // makes addAll throw NullPointerException, which is not caught.
                staticIpConfiguration.dnsServers.addAll((List<InetAddress>) field(staticConfig, "dnsServers"));
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Not an IpConfiguration: " + ipConfiguration, e);
        }
    }

    /**
     * Builds the platform IpConfiguration; throws IllegalStateException where the platform has
     * none.
     */
    @SuppressWarnings("unchecked")
    public Object getIpConfiguration() {
        // Only ReflectiveOperationException becomes IllegalStateException; an enum name the
        // platform lacks surfaces from toPlatformEnum as IllegalArgumentException.
        try {
            // Class.forName throws ClassNotFoundException when the platform lacks the class, and
            // the catch reports that as IllegalStateException.
            Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
            Class<?> ipAssignmentClass = Class.forName("android.net.IpConfiguration$IpAssignment");
            Class<?> proxySettingsClass = Class.forName("android.net.IpConfiguration$ProxySettings");
            Class<?> staticConfigClass = Class.forName("android.net.StaticIpConfiguration");
            // Stays null when there is no static configuration, and the platform constructor then
            // receives null.
            Object staticConfig = null;
            if (staticIpConfiguration != null) {
                // Requires a public no-argument constructor on the platform class.
                staticConfig = staticConfigClass.getConstructor().newInstance();
                LinkAddressCompat ipAddress = staticIpConfiguration.ipAddress;
                if (ipAddress != null) {
                    // Builds the platform LinkAddress through its (InetAddress, int) constructor;
                    // a null ipAddress leaves the platform field at its default.
                    staticConfigClass.getField("ipAddress").set(staticConfig,
                            Class.forName("android.net.LinkAddress").getConstructor(InetAddress.class, int.class)
                                    .newInstance(ipAddress.getAddress(), ipAddress.getPrefixLength()));
                }
                // Through getField, only a public field can be set.
                staticConfigClass.getField("gateway").set(staticConfig, staticIpConfiguration.gateway);
                ((List<Object>) staticConfigClass.getField("dnsServers").get(staticConfig))
                        .addAll(staticIpConfiguration.dnsServers);
            }
            // The constructor is chosen by its exact parameter types. The arguments must follow
            // the same order: assignment, proxy settings, static configuration, proxy.
            return ipConfigurationClass.getConstructor(ipAssignmentClass, proxySettingsClass, staticConfigClass,
                    Class.forName("android.net.ProxyInfo")).newInstance(
                    toPlatformEnum(ipAssignmentClass, ipAssignment), toPlatformEnum(proxySettingsClass, mProxySettings),
                    staticConfig, mHttpProxy != null ? mHttpProxy.getProxyInfo() : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No platform IpConfiguration", e);
        }
    }

    /**
     * getField reaches only public fields, inherited ones included, and throws
     * NoSuchFieldException when the name is absent.
     */
    private static Object field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getField(name);
        return field.get(object);
    }

    /**
     * Maps by constant name, so a platform DHCP gives IpAssignment.DHCP. A non-enum value throws
     * ClassCastException, and a name missing from type throws IllegalArgumentException.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, Object platformValue) {
        return platformValue != null ? Enum.valueOf(type, ((Enum<?>) platformValue).name()) : null;
    }

    /**
     * The raw Class lets Enum.valueOf accept an enum class known only at run time.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toPlatformEnum(Class<?> platformType, Enum<?> value) {
        return value != null ? Enum.valueOf((Class) platformType, value.name()) : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IP assignment: ").append(ipAssignment).append("\n");
        if (staticIpConfiguration != null) {
            LinkAddressCompat ipAddress = staticIpConfiguration.ipAddress;
            // A missing address or gateway prints as empty text rather than null.
            sb.append("Static configuration: IP address ")
                    .append(ipAddress != null ? ipAddress.getAddress().getHostAddress() + "/" + ipAddress.getPrefixLength() : "")
                    .append(" Gateway ").append(staticIpConfiguration.gateway != null ? staticIpConfiguration.gateway.getHostAddress() : "")
                    .append(" DNS servers: [");
            for (InetAddress dns : staticIpConfiguration.dnsServers) {
                sb.append(" ").append(dns.getHostAddress());
            }
            sb.append(" ]\n");
        }
        // The proxy line uses ProxyInfo's own toString and is left out when there is no proxy.
        sb.append("Proxy settings: ").append(mProxySettings).append("\n");
        if (mHttpProxy != null) {
            sb.append("HTTP proxy: ").append(mHttpProxy.getProxyInfo()).append("\n");
        }
        return sb.toString();
    }
}
