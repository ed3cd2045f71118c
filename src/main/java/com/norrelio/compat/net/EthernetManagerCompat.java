/*
 * Gives one interface to the hidden Ethernet manager across Android releases by picking one of
 * three paths: the EthernetManagerEx extension view, per-interface reflective methods on P and
 * later, or no-argument reflective methods on Lollipop through O that serve only "eth0". The
 * static block resolves the service name and the Method handles once for the running SDK. Each
 * instance keeps the raw service and an optional extension view. Configuration reads and writes
 * try the extension first and fall back to reflection on IpConfiguration. Lookup and access
 * failures are swallowed into defaults, while an exception thrown inside a hidden method reaches
 * the caller wrapped in a RuntimeException.
 */
package com.norrelio.compat.net;

import android.content.Context;
import android.net.ethernet.EthernetManagerEx;
import android.os.Build;
import android.util.Log;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public class EthernetManagerCompat {

	private static final String TAG = "EthernetManagerCompat";
	private static final boolean DEBUG = false;

	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.net.ethernet.EthernetManagerEx");

	private static final String CONTEXT_ETHERNET_SERVICE;
	private static final Class ETHERNET_MANAGER_CLASS;
	/**
	 * At most one group of Methods is filled for a given SDK: the _IF methods plus
	 * GET_AVAILABLE_INTERFACES on P and later, or the no-argument pair below P. IS_AVAILABLE is
	 * filled in both cases.
	 */
	private static final Method ETHERNET_MANAGER_GET_CONFIGURATION;
	private static final Method ETHERNET_MANAGER_SET_CONFIGURATION;
	private static final Method ETHERNET_MANAGER_IS_AVAILABLE;

	private static final Method ETHERNET_MANAGER_GET_CONFIGURATION_IF;
	private static final Method ETHERNET_MANAGER_SET_CONFIGURATION_IF;
	private static final Method ETHERNET_MANAGER_IS_AVAILABLE_IF;
	private static final Method ETHERNET_MANAGER_GET_AVAILABLE_INTERFACES;

	private static final String LEGACY_DEFAULT_INTERFACE_NAME = "eth0";

	static {
		// Stays "ethernet" below Lollipop or when the Context field cannot be read. Below Lollipop
		// every Method stays null, so each reflective call in this class raises an exception that
		// is swallowed, and the call returns its default.
		String contextEthernetService = "ethernet";
		Class ethernetManagerClass = null;
		Method managerGetConfiguration = null;
		Method managerSetConfiguration = null;
		Method managerIsAvailable = null;
		Method managerGetConfigurationIf = null;
		Method managerSetConfigurationIf = null;
		Method managerIsAvailableIf = null;
		Method managerGetAvailableInterfaces = null;
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				contextEthernetService = (String) Context.class.getField("ETHERNET_SERVICE").get(null);
				ethernetManagerClass = Class.forName("android.net.EthernetManager");
				final Class ipConfigurationClass = Class.forName("android.net.IpConfiguration");
				// Resolved on P as well, because isAvailable() and, below P,
				// getAvailableInterfaces rely on it.
				managerIsAvailable = ethernetManagerClass.getMethod("isAvailable");
				managerGetConfigurationIf = ethernetManagerClass.getMethod("getConfiguration", String.class);
				managerSetConfigurationIf = ethernetManagerClass.getMethod("setConfiguration", String.class, ipConfigurationClass);
				managerIsAvailableIf = ethernetManagerClass.getMethod("isAvailable", String.class);
				managerGetAvailableInterfaces = ethernetManagerClass.getMethod("getAvailableInterfaces");
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				contextEthernetService = (String) Context.class.getField("ETHERNET_SERVICE").get(null);
				ethernetManagerClass = Class.forName("android.net.EthernetManager");
				final Class ipConfigurationClass = Class.forName("android.net.IpConfiguration");
				managerGetConfiguration = ethernetManagerClass.getMethod("getConfiguration");
				managerSetConfiguration = ethernetManagerClass.getMethod("setConfiguration", ipConfigurationClass);
				managerIsAvailable = ethernetManagerClass.getMethod("isAvailable");
			}
		} catch (Exception e) {
			// keep whatever was resolved before the failure
		}
		CONTEXT_ETHERNET_SERVICE = contextEthernetService;
		ETHERNET_MANAGER_CLASS = ethernetManagerClass;
		ETHERNET_MANAGER_GET_CONFIGURATION = managerGetConfiguration;
		ETHERNET_MANAGER_SET_CONFIGURATION = managerSetConfiguration;
		ETHERNET_MANAGER_IS_AVAILABLE = managerIsAvailable;
		ETHERNET_MANAGER_GET_CONFIGURATION_IF = managerGetConfigurationIf;
		ETHERNET_MANAGER_SET_CONFIGURATION_IF = managerSetConfigurationIf;
		ETHERNET_MANAGER_IS_AVAILABLE_IF = managerIsAvailableIf;
		ETHERNET_MANAGER_GET_AVAILABLE_INTERFACES = managerGetAvailableInterfaces;
	}

	private final Object mEthernetManager;

	private final EthernetManagerEx mEthernetManagerEx;

	/**
	 * Returns null when no service is registered under CONTEXT_ETHERNET_SERVICE.
	 */
	public static EthernetManagerCompat getInstance(Context context) {
		final Object service = context.getSystemService(CONTEXT_ETHERNET_SERVICE);
		if(service == null) return null;
		return new EthernetManagerCompat(service);
	}

	private EthernetManagerCompat(Object ethernetManager) {
		EthernetManagerEx ethernetManagerEx = null;
		try {
			if(EX_VERSION > 0)
				ethernetManagerEx = (EthernetManagerEx) ProxyUtil.wrap(ethernetManager, new Class[] { EthernetManagerEx.class });
		} catch (Exception e) {
			onException(e);
		}
		mEthernetManager = ethernetManager;
		mEthernetManagerEx = ethernetManagerEx;
	}

	public Object getEthernetManager() {
		return mEthernetManager;
	}

	/**
	 * On P and later the first reported interface is the default, or null when none is reported.
	 * Below P the answer is "eth0" even when isAvailable() is false.
	 */
	public String getDefaultInterface() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String interfaces[] = getAvailableInterfaces();
			if(interfaces.length > 0)
				return interfaces[0];
			else
				return null;
		} else
			return LEGACY_DEFAULT_INTERFACE_NAME;
	}

	public EthernetConfigCompat getConfiguration() {
		return getConfiguration(getDefaultInterface());
	}

	/**
	 * A null interface gives an empty config. Next comes the extension's getConfigEx, which on P
	 * needs version 20200110 and takes the name, and below P needs 20180720 and serves only
	 * "eth0". Otherwise, or if that call throws, the result is a new config holding just the
	 * reflective IP configuration. Example: below P with "eth1", the extension is skipped and
	 * getIpConfiguration also matches nothing, so the config holds an empty IpConfigurationCompat.
	 */
	public EthernetConfigCompat getConfiguration(String iface) {
		if(iface == null) return new EthernetConfigCompat();

		try {
			if(mEthernetManagerEx != null) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					if(EX_VERSION >= 20200110)
						return new EthernetConfigCompat(mEthernetManagerEx.getConfigEx(iface));
				} else {
					if(EX_VERSION >= 20180720 && Objects.equals(iface, LEGACY_DEFAULT_INTERFACE_NAME))
						return new EthernetConfigCompat(mEthernetManagerEx.getConfigEx());
				}
			}
		} catch (Exception e) {
			onException(e);
		}

		final EthernetConfigCompat config = new EthernetConfigCompat();
		config.ipConfiguration = getIpConfiguration(iface);
		return config;
	}

	public IpConfigurationCompat getIpConfiguration() {
		return getIpConfiguration(getDefaultInterface());
	}

	/**
	 * A null result, whether from an unmatched name below P or from a swallowed lookup failure,
	 * becomes an empty IpConfigurationCompat rather than null.
	 */
	private IpConfigurationCompat getIpConfiguration(String iface) {
		if(iface == null) return new IpConfigurationCompat();

		Object ipConfiguration = null;
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				ipConfiguration = ETHERNET_MANAGER_GET_CONFIGURATION_IF.invoke(mEthernetManager, iface);
			} else if(Objects.equals(iface, LEGACY_DEFAULT_INTERFACE_NAME)) {
				ipConfiguration = ETHERNET_MANAGER_GET_CONFIGURATION.invoke(mEthernetManager);
			}
		} catch (InvocationTargetException e) { // rethrow what the hidden API threw
			throw new RuntimeException(e.getTargetException());
		} catch (Exception e) {
			onException(e);
		}
		if(ipConfiguration != null)
			return new IpConfigurationCompat(ipConfiguration);
		else
			return new IpConfigurationCompat();
	}

	public void setConfiguration(EthernetConfigCompat configCompat) {
		setConfiguration(getDefaultInterface(), configCompat);
	}

	/**
	 * When the extension branch applies, it returns without reaching the reflective fallback.
	 * Below P with version 20180720 or later, a name other than "eth0" therefore writes nothing.
	 * The fallback runs only when the view is missing, its version is too low, or its call threw.
	 */
	public void setConfiguration(String iface, EthernetConfigCompat configCompat) {
		if(iface == null) return;

		try {
			if(mEthernetManagerEx != null) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					if(EX_VERSION >= 20200110) {
						mEthernetManagerEx.setConfigEx(iface, configCompat.getEthernetConfigEx());
						return;
					}
				} else {
					if(EX_VERSION >= 20180720) {
						if(Objects.equals(iface, LEGACY_DEFAULT_INTERFACE_NAME))
							mEthernetManagerEx.setConfigEx(configCompat.getEthernetConfigEx());
						return;
					}
				}
			}
		} catch (Exception e) {
			onException(e);
		}

		setIpConfiguration(iface, configCompat.ipConfiguration);
	}

	public void setIpConfiguration(IpConfigurationCompat ipConfigurationCompat) {
		setIpConfiguration(getDefaultInterface(), ipConfigurationCompat);
	}

	/**
	 * Below P only "eth0" is written, and any other name returns silently.
	 */
	public void setIpConfiguration(String iface, IpConfigurationCompat ipConfigurationCompat) {
		if(iface == null) return;
		try {
			final Object ipConfiguration = ipConfigurationCompat.getIpConfiguration();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				ETHERNET_MANAGER_SET_CONFIGURATION_IF.invoke(mEthernetManager, iface, ipConfiguration);
			} else if(Objects.equals(iface, LEGACY_DEFAULT_INTERFACE_NAME)) {
				ETHERNET_MANAGER_SET_CONFIGURATION.invoke(mEthernetManager, ipConfiguration);
			}
		} catch (InvocationTargetException e) { // rethrow what the hidden API threw
			throw new RuntimeException(e.getTargetException());
		} catch (Exception e) {
			onException(e);
		}
	}

	public boolean isAvailable() {
		boolean available = false;
		try {
			available = (Boolean) ETHERNET_MANAGER_IS_AVAILABLE.invoke(mEthernetManager);
		} catch (InvocationTargetException e) { // rethrow what the hidden API threw
			throw new RuntimeException(e.getTargetException());
		} catch (Exception e) {
			onException(e);
		}
		return available;
	}

	/**
	 * Below P, "eth0" is answered with the global isAvailable() and any other name, null included,
	 * gives false.
	 */
	public boolean isAvailable(String iface) {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				return (Boolean) ETHERNET_MANAGER_IS_AVAILABLE_IF.invoke(mEthernetManager, iface);
			} else if(Objects.equals(iface, LEGACY_DEFAULT_INTERFACE_NAME)) {
				return (Boolean) ETHERNET_MANAGER_IS_AVAILABLE.invoke(mEthernetManager);
			}
		} catch (InvocationTargetException e) { // rethrow what the hidden API threw
			throw new RuntimeException(e.getTargetException());
		} catch (Exception e) {
			onException(e);
		}
		return false;
	}

	/**
	 * Below P, "eth0" is listed only when isAvailable() is true. If that call rethrows, its
	 * RuntimeException lands in the generic handler here, so the caller gets an empty array
	 * instead of an exception.
	 */
	public String[] getAvailableInterfaces() {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				return (String[]) ETHERNET_MANAGER_GET_AVAILABLE_INTERFACES.invoke(mEthernetManager);
			} else {
				if(isAvailable()) // available is precondition for interface existing
					return new String[]{ LEGACY_DEFAULT_INTERFACE_NAME };
			}
		} catch (InvocationTargetException e) { // rethrow what the hidden API threw
			throw new RuntimeException(e.getTargetException());
		} catch (Exception e) {
			onException(e);
		}
		return new String[0];
	}
	
	private static void onException(Throwable e) {
		if(DEBUG) Log.d(TAG, Log.getStackTraceString(e));
	}

}
