/*
 * Copies an EthernetConfigEx into three public fields (IP configuration, allowed key-management
 * bits and enterprise settings) and builds a new EthernetConfigEx back from them. Both directions
 * run only when EX_VERSION is at least 20180720. The IP configuration getter and setter are found
 * by reflection once, in the static block, because the setter's parameter type is loaded by name.
 * A caller builds an instance from a source config or from scratch, edits the fields, then calls
 * getEthernetConfigEx. An exception thrown inside the framework methods is rethrown as a
 * RuntimeException, while other failures go to onException and leave the defaults in place or
 * return null.
 */
package com.norrelio.compat.net;

import android.net.ethernet.EthernetConfigEx;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.BitSet;

public class EthernetConfigCompat
{
    private static final String TAG = "EthernetConfigCompat";
    private static final boolean DEBUG = false;


    /**
     * Every framework access below is gated on this value being at least 20180720.
     */
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.net.ethernet.EthernetConfigEx");


    private static final Method ETHERNET_CONFIG_EX_GET_IP_CONFIGURATION;
    private static final Method ETHERNET_CONFIG_EX_SET_IP_CONFIGURATION;
    /**
     * Each Method is stored on its own, so if the setter lookup fails after the getter was found,
     * the getter is still kept.
     */
    static
    {
        Method getIpConfiguration = null;
        Method setIpConfiguration = null;

        try
        {
            if (EX_VERSION >= 20180720)
            {
                Class ethernetConfigExClass = android.net.ethernet.EthernetConfigEx.class;
                Class ipConfigurationClass = Class.forName("android.net.IpConfiguration");

                getIpConfiguration = ethernetConfigExClass.getMethod("getIpConfiguration");
                setIpConfiguration = ethernetConfigExClass.getMethod("setIpConfiguration", ipConfigurationClass);
            }
        }
        catch(Exception e)
        {
            onException(e);
        }

        ETHERNET_CONFIG_EX_GET_IP_CONFIGURATION = getIpConfiguration;
        ETHERNET_CONFIG_EX_SET_IP_CONFIGURATION = setIpConfiguration;
    }


    public IpConfigurationCompat ipConfiguration = null;
    public BitSet allowedKeyManagement = null;
    public WifiEnterpriseConfigCompat enterpriseConfig = null;


    /**
     * Starts with empty, non-null values so toString and getEthernetConfigEx have something to
     * read even when no source config is applied.
     */
    public EthernetConfigCompat()
    {
        allowedKeyManagement = new BitSet();
        enterpriseConfig = new WifiEnterpriseConfigCompat();
        ipConfiguration = new IpConfigurationCompat();
    }


    public EthernetConfigCompat(EthernetConfigEx config)
    {
        // Runs first so that any part the source returns as null keeps its empty default.
        this();

        try
        {
            if (EX_VERSION >= 20180720)
            {
                Object ipConfigurationObj = ETHERNET_CONFIG_EX_GET_IP_CONFIGURATION.invoke(config);

                if (ipConfigurationObj != null)
                    ipConfiguration = new IpConfigurationCompat(ipConfigurationObj);

                BitSet allowedKeyManagement = config.getAllowedKeyManagement();

                if (allowedKeyManagement != null)
                    this.allowedKeyManagement = (BitSet) allowedKeyManagement.clone();

                WifiEnterpriseConfig enterpriseConfig = config.getEnterpriseConfig();

                if (enterpriseConfig != null)
                    this.enterpriseConfig = new WifiEnterpriseConfigCompat(enterpriseConfig);
            }
        }
        catch(InvocationTargetException e)
        {
            // Unwraps the reflection wrapper so the framework's own exception becomes the cause.
            throw new RuntimeException(e.getTargetException());
        }
        catch(Exception e)
        {
            onException(e);
        }
    }


    /**
     * Fields that are null are skipped, so the new object keeps its own defaults for them; returns
     * null below the version gate or after a non-invocation failure.
     */
    public EthernetConfigEx getEthernetConfigEx()
    {
        try
        {
            if (EX_VERSION >= 20180720)
            {
                EthernetConfigEx result = new EthernetConfigEx();

                if (ipConfiguration != null)
                    ETHERNET_CONFIG_EX_SET_IP_CONFIGURATION.invoke(result, ipConfiguration.getIpConfiguration());

                if (allowedKeyManagement != null)
                    result.setAllowedKeyManagement(allowedKeyManagement);

                if (enterpriseConfig != null)
                    result.setEnterpriseConfig(enterpriseConfig.getWifiEnterpriseConfig());

                return result;
            }
        }
        catch(InvocationTargetException e)
        {
            throw new RuntimeException(e.getTargetException());
        }
        catch(Exception e)
        {
            onException(e);
        }

        return null;
    }


    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("KeyMgmt:");

        // size() is the BitSet's bit capacity, not the number of set bits. For example, with bits
        // 1 and 2 set, this appends " " plus strings[1], then " " plus strings[2]. A set bit past
        // the end of the strings table prints "??".
        for (int i = 0; i < allowedKeyManagement.size(); i++)
        {
            if (allowedKeyManagement.get(i))
            {
                stringBuilder.append(" ");

                if (i < WifiConfiguration.KeyMgmt.strings.length)
                    stringBuilder.append(WifiConfiguration.KeyMgmt.strings[i]);
                else
                    stringBuilder.append("??");
            }
        }

        stringBuilder.append("\n")
                .append("Enterprise config:\n")
                .append(enterpriseConfig)
                .append("IP config:\n")
                .append(ipConfiguration.toString());

        return stringBuilder.toString();
    }



    @SuppressWarnings("unused")
    private static void onException(Throwable e)
    {
    }
}
