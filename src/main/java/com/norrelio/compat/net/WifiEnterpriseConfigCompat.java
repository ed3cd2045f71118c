/*
 * Wraps an Android WifiEnterpriseConfig and exposes its certificate-alias and CA-path accessors,
 * which the static block looks up once by reflection, gated on API 19 and API 24. Domain-suffix
 * matching is called directly from API 23. Each reflective accessor checks its cached Method for
 * null and calls it on the wrapped config. When the method was not found or could not be called,
 * the accessor falls back to an empty or false result. An exception thrown by the platform method
 * itself is unwrapped and rethrown inside a RuntimeException, and the CA-alias methods fall back
 * from the plural API 24 form to the single-alias form.
 */
package com.norrelio.compat.net;

import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiEnterpriseConfigCompat
{
	/**
	 * Each Method stays null when the running API level is below its gate or the lookup failed, so
	 * every caller null-checks before invoking.
	 */
	public static final Method WIFI_ENTERPRISE_CONFIG_GET_CLIENT_CERTIFICATE_ALIAS;
	public static final Method WIFI_ENTERPRISE_CONFIG_SET_CLIENT_CERTIFICATE_ALIAS;
	public static final Method WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIAS;
	public static final Method WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS;
	public static final Method WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIASES;
	public static final Method WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIASES;
	public static final Method WIFI_ENTERPRISE_CONFIG_GET_CA_PATH;
	public static final Method WIFI_ENTERPRISE_CONFIG_SET_CA_PATH;
	static
	{
		Method
				getClientCertificateAlias = null,
				setClientCertificateAlias = null,
				getCaCertificateAlias = null,
				setCaCertificateAlias = null,
				getCaCertificateAliases = null,
				setCaCertificateAliases = null,
				getCaPath = null,
				setCaPath = null;

		// A failed getMethod skips the remaining lookups in the same try, so within one group the
		// lookups that ran before it stay set while the later ones stay null.
		try
		{
			if (Build.VERSION.SDK_INT >= 19)
			{
				//public String getClientCertificateAlias()
				getClientCertificateAlias = WifiEnterpriseConfig.class.getMethod("getClientCertificateAlias");

				//public void setClientCertificateAlias(String alias)
				setClientCertificateAlias = WifiEnterpriseConfig.class.getMethod("setClientCertificateAlias", String.class);

				//public String getCaCertificateAlias()
				getCaCertificateAlias = WifiEnterpriseConfig.class.getMethod("getCaCertificateAlias");

				//public void setCaCertificateAlias(String alias)
				setCaCertificateAlias = WifiEnterpriseConfig.class.getMethod("setCaCertificateAlias", String.class);
			}
		}
		catch (Exception ignored)
		{
		}

		try
		{
			if (Build.VERSION.SDK_INT >= 24)
			{
				//public String[] getCaCertificateAliases()
				getCaCertificateAliases = WifiEnterpriseConfig.class.getMethod("getCaCertificateAliases");

				//public void setCaCertificateAliases(String[] aliases)
				setCaCertificateAliases = WifiEnterpriseConfig.class.getMethod("setCaCertificateAliases", String[].class);

				//public String getCaPath()
				getCaPath = WifiEnterpriseConfig.class.getMethod("getCaPath");

				//public void setCaPath(String path)
				setCaPath = WifiEnterpriseConfig.class.getMethod("setCaPath", String.class);
			}
		}
		catch (Exception ignored)
		{
		}

		WIFI_ENTERPRISE_CONFIG_GET_CLIENT_CERTIFICATE_ALIAS = getClientCertificateAlias;
		WIFI_ENTERPRISE_CONFIG_SET_CLIENT_CERTIFICATE_ALIAS = setClientCertificateAlias;
		WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIAS = getCaCertificateAlias;
		WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS = setCaCertificateAlias;
		WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIASES = getCaCertificateAliases;
		WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIASES = setCaCertificateAliases;
		WIFI_ENTERPRISE_CONFIG_GET_CA_PATH = getCaPath;
		WIFI_ENTERPRISE_CONFIG_SET_CA_PATH = setCaPath;
	}

	/**
	 * getWifiEnterpriseConfig returns this same instance, so changes made through it are seen by
	 * every accessor here.
	 */
	public final WifiEnterpriseConfig mWifiEnterpriseConfig;


	public WifiEnterpriseConfigCompat()
	{
		mWifiEnterpriseConfig = new WifiEnterpriseConfig();
	}

	public WifiEnterpriseConfigCompat(WifiEnterpriseConfig config)
	{
		// Both copy constructors build a new WifiEnterpriseConfig from the source through the
		// platform copy constructor, so this wrapper holds its own instance rather than the one
		// passed in.
		mWifiEnterpriseConfig = new WifiEnterpriseConfig(config);
	}

	public WifiEnterpriseConfigCompat(WifiEnterpriseConfigCompat conf)
	{
		mWifiEnterpriseConfig = new WifiEnterpriseConfig(conf.mWifiEnterpriseConfig);
	}

	public WifiEnterpriseConfig getWifiEnterpriseConfig()
	{
		return mWifiEnterpriseConfig;
	}

	public String getClientCertificateAlias()
	{
		try
		{
			if (WIFI_ENTERPRISE_CONFIG_GET_CLIENT_CERTIFICATE_ALIAS != null)
			{
				return (String)WIFI_ENTERPRISE_CONFIG_GET_CLIENT_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig);
			}
		}
		catch (InvocationTargetException e)
		{
			// Errors raised by the platform method itself propagate as a RuntimeException holding
			// the original cause; only reflective access failures fall through to the default
			// result.
			throw new RuntimeException(e.getTargetException());
		}
		catch (Exception ignored)
		{
		}
		// Returned when the method is unavailable below API 19 or could not be called
		// reflectively.
		return "";
	}

	public boolean setClientCertificateAlias(String alias)
	{
		try
		{
			if (WIFI_ENTERPRISE_CONFIG_SET_CLIENT_CERTIFICATE_ALIAS != null)
			{
				WIFI_ENTERPRISE_CONFIG_SET_CLIENT_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig, alias);
				return true;
			}
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e.getTargetException());
		}
		catch (Exception ignored)
		{
		}
		// false tells the caller the alias was not applied.
		return false;
	}

	public String[] getCaCertificateAliases()
	{
		try
		{
			if (WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIASES != null)
			{
				return (String[])WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIASES.invoke(mWifiEnterpriseConfig);
			}
			else if (WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIAS != null)
			{
				// Before API 24 only one CA alias exists, so it is returned as a one-element array
				// holding whatever the single getter returned, null included.
				String alias = (String)WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig);
				return new String[] {alias};
			}
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e.getTargetException());
		}
		catch (Exception ignored)
		{
		}
		return new String[0];
	}

	public boolean setCaCertificateAliases(String[] aliases)
	{
		try
		{
			if (WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIASES != null)
			{
				// Wrapping in Object[] passes the whole String[] as one argument; passed bare,
				// varargs would spread its elements as separate arguments.
				WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIASES.invoke(mWifiEnterpriseConfig, new Object[] {aliases});
				return true;
			}
			else if (WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS != null)
			{
				if (aliases == null || aliases.length == 0)
				{
					// Null or empty input clears the single alias by passing one null argument;
					// new Object[] {null} is needed because a bare null would be taken as the
					// argument array itself.
					WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig, new Object[] {null});
					return true;
				}
				else if (aliases.length == 1)
				{
					// Example: {"a"} sets alias "a", while {"a", "b"} matches no branch and
					// returns false because the older API holds only one alias.
					WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig, aliases[0]);
					return true;
				}
			}
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e.getTargetException());
		}
		catch (Exception ignored)
		{
		}
		return false;
	}

	public String getDomainSuffixMatch()
	{
		// Called directly rather than by reflection, gated on API 23; below it the getter reports
		// an empty string and the setter returns false.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return mWifiEnterpriseConfig.getDomainSuffixMatch();
		}
		return "";
	}

	public boolean setDomainSuffixMatch(String match)
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			mWifiEnterpriseConfig.setDomainSuffixMatch(match);
			return true;
		}
		return false;
	}

	public String getCaPath()
	{
		try
		{
			if (WIFI_ENTERPRISE_CONFIG_GET_CA_PATH != null)
			{
				// The CA path exists only from API 24; on older releases or on a reflective
				// failure the empty string below is returned.
				return (String)WIFI_ENTERPRISE_CONFIG_GET_CA_PATH.invoke(mWifiEnterpriseConfig);
			}
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e.getTargetException());
		}
		catch (Exception ignored)
		{
		}
		return "";
	}

	public boolean setCaPath(String path)
	{
		try
		{
			if (WIFI_ENTERPRISE_CONFIG_SET_CA_PATH != null)
			{
				WIFI_ENTERPRISE_CONFIG_SET_CA_PATH.invoke(mWifiEnterpriseConfig, path);
				return true;
			}
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e.getTargetException());
		}
		catch (Exception ignored)
		{
		}
		return false;
	}

	@Override
	public String toString()
	{
		return mWifiEnterpriseConfig.toString();
	}
}
