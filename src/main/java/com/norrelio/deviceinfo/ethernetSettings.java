/*
 * Reads, stages, validates and writes the wired network configuration of an Android device, and
 * reports it as name/value JSON. Callers stage values with the import methods into the
 * networkStatus held in mNetworkSet, where a null field means "not given". apply() then compares
 * the staged set with the live state (isDifferent), checks it (isValid), and writes it by SDK
 * level: on N_MR1 and later through EthernetManagerCompat, on KitKat through Settings keys and a
 * reflected setEthernetEnabled. Reads combine the runtime link status from networkInfo with the
 * stored configuration from getEthernetSettings, and reset() clears the staged values.
 */
package com.norrelio.deviceinfo;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.provider.Settings;

import com.norrelio.compat.net.EthernetConfigCompat;
import com.norrelio.compat.net.EthernetManagerCompat;
import com.norrelio.compat.net.IpConfigurationCompat;
import com.norrelio.compat.net.LinkAddressCompat;
import com.norrelio.compat.net.NetworkUtilsCompat;
import com.norrelio.compat.net.StaticIpConfigurationCompat;
import com.norrelio.compat.net.WifiEnterpriseConfigCompat;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugs into baseSettings through reset, apply, isDirty, isDifferent, exportStatus and
 * exportSettings; TAG is set in the constructor for the log helpers.
 */
public class ethernetSettings extends baseSettings {
	/**
	 * Keys used only on KitKat: ETHERNET_ON is read from Settings.Secure, while the static-IP keys
	 * below are written to and read from Settings.System.
	 */
	private final static String ETHERNET_ON						= "ethernet_on";
	private final static String ETHERNET_USE_STATIC_IP			= "ethernet_use_static_ip";
	private final static String ETHERNET_STATIC_IP				= "ethernet_static_ip";
	private final static String ETHERNET_STATIC_GATEWAY			= "ethernet_static_gateway";
	private final static String ETHERNET_STATIC_NETMASK			= "ethernet_static_netmask";
	private final static String ETHERNET_STATIC_DNS1			= "ethernet_static_dns1";
	private final static String ETHERNET_STATIC_DNS2			= "ethernet_static_dns2";
	/**
	 * The only CA path ever written to the configuration; the input "system" (any case) or this
	 * exact path selects it, and reading maps it back to "system".
	 */
	private static final String SYSTEM_CERTS_PATH = "/system/etc/security/cacerts";

	private ContentResolver mContentResolver;
	/**
	 * Held as a plain Object because its class is reached only by reflection; getSystemService
	 * returns null when no service of that name exists.
	 */
	private Object mEthernetManager;
	/**
	 * Resolved only on KitKat; on every other level it stays null, so setEthernetEnabled catches
	 * the failed invoke and returns false.
	 */
	private Method gMethod_setEthernetEnabled;
	private Object[] NO_ARGS = new Object[] {};
	/**
	 * Staged values from the import methods; setEthernetCompat replaces it with the merged set, so
	 * after a write it holds the merged values until reset().
	 */
	private networkStatus mNetworkSet;
	private Context mContext;
	
	/**
	 * mContext must be assigned before ethernetReflectionInit, which reads it to get the content
	 * resolver and the ethernet service.
	 */
	public ethernetSettings(Context context) {
		mContext = context;
		ethernetReflectionInit();
		mNetworkSet = new networkStatus();
		
		TAG = "ethernetSettings";
	}
	
	/**
	 * Returns null and logs when the class cannot be loaded; passing that null to getMethod makes
	 * its call throw, which is caught there, so the method field also ends up null.
	 */
	private Class getClass(String className) {
		Class aClass = null;
		try {
			aClass = Class.forName(className);
		} catch (Exception ex) {
			Loge("getClass:" + className + ":  ex = " + ex.toString());
		}
		return aClass;
	}
	
	/**
	 * Returns null and logs on any failure, including a null class or a missing public method with
	 * those parameter types.
	 */
	private Method getMethod(Class aClass, String methodName,  Class[] params) {
		Method aMethod = null;
		try {
			aMethod = aClass.getMethod(methodName, params);
		} catch(Exception ex) {
			Loge("getMethod: " + methodName + ": ex = " + ex.toString());
		}
		return aMethod;
	}
	
	/**
	 * Failure to get the resolver or service is rethrown unchecked, so construction fails rather
	 * than leaving mContentResolver unset.
	 */
	private void ethernetReflectionInit() {
		try {
			mContentResolver = mContext.getContentResolver();
			mEthernetManager = mContext.getSystemService("ethernet");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			gMethod_setEthernetEnabled = getMethod(
					getClass("android.net.ethernet.EthernetManager"), "setEthernetEnabled",
					new Class[] {boolean.class});
		}
	}
	
	/**
	 * Returns the boolean result of the reflected call; any failure, including a null method on
	 * non-KitKat levels, is printed and reported as false.
	 */
	public boolean setEthernetEnabled(boolean enabled) {
		try {
			return (boolean) gMethod_setEthernetEnabled.invoke(mEthernetManager, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * On KitKat a missing ETHERNET_ON key defaults to 1, so an unset device counts as enabled;
	 * every other level reports true without checking.
	 */
	public boolean getEhernetEnable() {
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			return (1 == Settings.Secure.getInt(mContentResolver, ETHERNET_ON, 1)
					? true : false);
		}
		return true;
	}
	
	/**
	 * On KitKat a missing or zero use-static flag means DHCP; on N_MR1 and later the stored
	 * ipAssignment decides; levels in between and any exception give false.
	 */
	private boolean getDHCPEnabled() {
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			return (0 == Settings.System.getInt(mContentResolver, ETHERNET_USE_STATIC_IP, 0)
					? true : false);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			try {
				EthernetConfigCompat ethernetConfig = EthernetManagerCompat.getInstance(mContext).getConfiguration();
				return ethernetConfig.ipConfiguration.ipAssignment == IpConfigurationCompat.IpAssignment.DHCP;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Loge("not supported android sdk level: " + Build.VERSION.SDK_INT);
		}
		
		return false;
	}

	/**
	 * Case-sensitive: "peap" falls to default. Null, "NONE" and unknown names all give -1, which
	 * toEapMethodString later reports as "NONE".
	 */
	private static int parseEapMethodString(String methodString) {
		if(null == methodString) return -1;
		switch(methodString) {
			case "PEAP":
				return WifiEnterpriseConfig.Eap.PEAP;
			case "TLS":
				return WifiEnterpriseConfig.Eap.TLS;
			case "TTLS":
				return WifiEnterpriseConfig.Eap.TTLS;
			case "PWD":
				return WifiEnterpriseConfig.Eap.PWD;
			case "SIM":
				return WifiEnterpriseConfig.Eap.SIM;
			case "AKA":
				return WifiEnterpriseConfig.Eap.AKA;
			case "AKA_PRIME":
				return WifiEnterpriseConfig.Eap.AKA_PRIME;
			case "UNAUTH_TLS":
				return WifiEnterpriseConfig.Eap.UNAUTH_TLS;
			case "NONE":
			default:
				return -1;
		}
	}

	/**
	 * Null, "NONE" and unknown names all map to Phase2.NONE, so a missing phase-2 value turns
	 * phase 2 off instead of failing.
	 */
	private static int parseEapPhase2MethodString(String methodString) {
		if(null == methodString) return WifiEnterpriseConfig.Phase2.NONE;
		switch(methodString) {
			case "GTC":
				return WifiEnterpriseConfig.Phase2.GTC;
			case "MSCHAP":
				return WifiEnterpriseConfig.Phase2.MSCHAP;
			case "MSCHAPV2":
				return WifiEnterpriseConfig.Phase2.MSCHAPV2;
			case "PAP":
				return WifiEnterpriseConfig.Phase2.PAP;
			case "NONE":
			default:
				return WifiEnterpriseConfig.Phase2.NONE;
		}
	}

	/**
	 * Gives the enterprise setters "" instead of null for identity, anonymous identity and client
	 * certificate alias.
	 */
	private static String nullable(String input) {
		return nullable(input, "");
	}

	@TargetApi(Build.VERSION_CODES.N_MR1)
	private IpConfigurationCompat createIpConfiguration(networkStatus networkSet) {
		try {
			StaticIpConfigurationCompat staticConfig = new StaticIpConfigurationCompat();
			IpConfigurationCompat.IpAssignment ipAssignment;
			if("false".equals(networkSet.DHCPEnable)) {
				ipAssignment = IpConfigurationCompat.IpAssignment.STATIC;

				// PrefixLen comes from importNetMask, importPrefixLength or the merged stored
				// settings; NetMask itself is not used on this path.
				InetAddress ipAddr = NetworkUtilsCompat.numericToInetAddress(networkSet.IP);
				InetAddress gateway = NetworkUtilsCompat.numericToInetAddress(networkSet.Gateway);

				staticConfig.ipAddress = new LinkAddressCompat(ipAddr, networkSet.PrefixLen);
				staticConfig.gateway = gateway;

				if(null != networkSet.DNS1 && !networkSet.DNS1.isEmpty()) {
					staticConfig.dnsServers.add(NetworkUtilsCompat.numericToInetAddress(networkSet.DNS1));
				} else {
					staticConfig.dnsServers.add(NetworkUtilsCompat.numericToInetAddress("0.0.0.0"));
				}
				if(null != networkSet.DNS2 && !networkSet.DNS2.isEmpty()) {
					staticConfig.dnsServers.add(NetworkUtilsCompat.numericToInetAddress(networkSet.DNS2));
				} else {
					staticConfig.dnsServers.add(NetworkUtilsCompat.numericToInetAddress("0.0.0.0"));
				}
			} else {
				ipAssignment = IpConfigurationCompat.IpAssignment.DHCP;
			}

			return new IpConfigurationCompat(ipAssignment, IpConfigurationCompat.ProxySettings.NONE,
					staticConfig, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@TargetApi(Build.VERSION_CODES.N_MR1)
	private WifiEnterpriseConfigCompat getWifiEnterpriseConfigCompat() {
		try {
			WifiEnterpriseConfigCompat wifiEnterpriseConfigCompat = new WifiEnterpriseConfigCompat();

			WifiEnterpriseConfig wifiEnterpriseConfig = wifiEnterpriseConfigCompat.getWifiEnterpriseConfig();
			wifiEnterpriseConfig.setEapMethod(parseEapMethodString(mNetworkSet.EAPMethod));
			wifiEnterpriseConfig.setPhase2Method(parseEapPhase2MethodString(mNetworkSet.EAPPhase2Method));
			wifiEnterpriseConfig.setIdentity(nullable(mNetworkSet.EAPIdentity));
			wifiEnterpriseConfig.setAnonymousIdentity(nullable(mNetworkSet.EAPAnonymousIdentity));

			// Passed as is, unlike the neighbouring values, so a null suffix is not turned into
			// "".
			wifiEnterpriseConfigCompat.setDomainSuffixMatch(mNetworkSet.EAPDomainSuffixMatch);
			wifiEnterpriseConfigCompat.setClientCertificateAlias(nullable(mNetworkSet.EAPClientCertificate));
			// Aliases are cleared first and set again only for a non-empty alias, so an empty or
			// null alias leaves the config with none.
			wifiEnterpriseConfigCompat.setCaCertificateAliases(null);

			// Only set when given, so a null password leaves whatever the new
			// WifiEnterpriseConfigCompat already holds.
			if(null != mNetworkSet.Password) {
				wifiEnterpriseConfig.setPassword(mNetworkSet.Password);
			}

			// Any other value, including a custom path, clears the CA path; getEthernetSettings
			// mirrors this by reporting a custom path as "".
			if("system".equalsIgnoreCase(mNetworkSet.EAPCAPath)
					|| SYSTEM_CERTS_PATH.equalsIgnoreCase(mNetworkSet.EAPCAPath)) {
				wifiEnterpriseConfigCompat.setCaPath(SYSTEM_CERTS_PATH);
			} else {
				wifiEnterpriseConfigCompat.setCaPath(null);
			}

			if(null != mNetworkSet.EAPCaCertificateAliases && !mNetworkSet.EAPCaCertificateAliases.isEmpty()) {
				// Only one alias is supported: the single string becomes a one-element array, and
				// reading returns just the first element.
				wifiEnterpriseConfigCompat.setCaCertificateAliases(new String[] { mNetworkSet.EAPCaCertificateAliases });
			}

			return wifiEnterpriseConfigCompat;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/*
	 * @description
	 * Merge the new settings into the current ones and apply the IP and
	 * authentication settings through EthernetManagerCompat
	 */
	@TargetApi(Build.VERSION_CODES.N_MR1)
	private boolean setEthernetCompat() {
		// Reads the stored configuration first so that fields the caller did not import keep their
		// current values after the merge.
		try {
			networkStatus currentSet = getEthernetSettings();

			Logd("setEthernetCompat\n=== current settings ===\n" + currentSet);
			Logd("=== new settings ===\n" + mNetworkSet);

			// Assigned back to mNetworkSet because createIpConfiguration is given it and
			// getWifiEnterpriseConfigCompat reads the field directly.
			mNetworkSet = currentSet.mergeNonEmpty(mNetworkSet);

			Logd("=== merged settings ===\n" + mNetworkSet);

			EthernetManagerCompat ethernetManager = EthernetManagerCompat.getInstance(mContext);

			EthernetConfigCompat config = new EthernetConfigCompat();
			config.ipConfiguration = createIpConfiguration(mNetworkSet);

			// Only Auth exactly "EAP" enables 802.1X; "NONE", "OPEN", null or anything else writes
			// KeyMgmt.NONE and no enterpriseConfig.
			if("EAP".equals(mNetworkSet.Auth)) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
				// On failure this is null, and nothing is written.
				config.enterpriseConfig = getWifiEnterpriseConfigCompat();
				if (null == config.enterpriseConfig) return false;
			} else {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}

			// The only write to the system; an exception from it or from the steps above is logged
			// and returns false.
			ethernetManager.setConfiguration(config);
		} catch (Exception e) {
			Loge("failed to set ethernet, " + e);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/*
	 * Disable ethernet, write the IP settings, then restore or apply the
	 * requested enabled state
	 */
	private boolean setEthernetKitKat() {
		// Captured before disabling, so the earlier state can be restored when the caller did not
		// import an enabled value.
		boolean currentEnable = getEhernetEnable();
		setEthernetEnabled(false);
		
		// Values are written as given, so a null DNS2 clears that key; the DHCP branch clears the
		// address keys with null and the DNS keys with "".
		if ("false".equals(mNetworkSet.DHCPEnable)) {
			// static IP
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_IP, mNetworkSet.IP);
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_NETMASK, mNetworkSet.NetMask);
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_GATEWAY, mNetworkSet.Gateway);
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS1, mNetworkSet.DNS1);
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS2, mNetworkSet.DNS2);
			Settings.System.putInt(mContentResolver, ETHERNET_USE_STATIC_IP, 1);
		}
		else {
			// DHCP
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_IP, null);
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_NETMASK, null);
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_GATEWAY, null);
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS1, "");
			Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS2, "");
			Settings.System.putInt(mContentResolver, ETHERNET_USE_STATIC_IP, 0);
		}
		
		// Enable "true" waits 3 s then enables; any other non-null value disables; null restores
		// the captured state, waiting only when re-enabling. The sleep blocks the caller and
		// interruption is swallowed, and the method returns true whatever setEthernetEnabled
		// reports.
		if (null != mNetworkSet.Enable) {
			if (mNetworkSet.Enable.equals("true")) {
				try {
					Thread.sleep(3000);
				} catch (Exception ex) { }
				
				setEthernetEnabled(true);
			}
			else
				setEthernetEnabled(false);
		}
		else {
			if (currentEnable) {
				try {
					Thread.sleep(3000);
				} catch (Exception ex) { }
			}
			setEthernetEnabled(currentEnable);
		}
		
		return true;
	}
	
	/**
	 * Levels below KitKat and those between KitKat and N_MR1 are logged as unsupported and return
	 * false.
	 */
	private boolean setEthernet() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			return setEthernetCompat();
		} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			return setEthernetKitKat();
		} else {
			Loge("not supported android sdk level: " + Build.VERSION.SDK_INT);
			return false;
		}
	}
	
	/**
	 * Get MAC address of the ethernet interface
	 * @return MAC address
	 */
	public String getNIFMacAddress() {
		// Delegates to networkInfo with the ethernet connection type.
		return networkInfo.getNIFMacAddress(ConnectivityManager.TYPE_ETHERNET);
	}

	/**
	 * @param enableAdapter
	 * enable or disable the network interface card
	 */
	public boolean importEnable(boolean enableAdapter) {
		if (enableAdapter)
			mNetworkSet.Enable = "true";
		else
			mNetworkSet.Enable = "false";
		
		return true;
	}
	
	public boolean importIP(String ip) {
		mNetworkSet.IP = ip;
		return true;
	}
	
	public boolean importDHCP(boolean enableDHCP) {
		if (enableDHCP)
			mNetworkSet.DHCPEnable = "true";
		else
			mNetworkSet.DHCPEnable = "false";
		
		return true;
	}
	
	/**
	 * Stages both forms from one input: createIpConfiguration uses PrefixLen, while the KitKat
	 * path and isValid use NetMask.
	 */
	public boolean importNetMask(String mask) {
		mNetworkSet.NetMask = mask;
		mNetworkSet.PrefixLen = networkInfo.netMaskToPrefix(
				mNetworkSet.NetMask);
		return true;
	}

	/**
	 * The reverse of importNetMask, deriving NetMask so both forms are staged.
	 */
	public boolean importPrefixLength(int prefixLen) {
		mNetworkSet.NetMask = networkInfo.netPrefixToMask(prefixLen);
		mNetworkSet.PrefixLen = prefixLen;
		return true;
	}
	
	public boolean importGateway(String gateway) {
		mNetworkSet.Gateway = gateway;
		return true;
	}
	
	public boolean importDNS1(String dns) {
		mNetworkSet.DNS1 = dns;
		return true;
	}
	
	public boolean importDNS2(String dns) {
		mNetworkSet.DNS2 = dns;
		return true;
	}

	/**
	 * An empty string becomes "NONE" and null stays unset; only "EAP" later switches on 802.1X.
	 */
	public boolean importAuth(String auth) {
		if(null != auth && auth.isEmpty()) auth = "NONE";
		mNetworkSet.Auth = auth;
		return true;
	}

	public boolean importEAPMethod(String method) {
		mNetworkSet.EAPMethod = method;
		return true;
	}

	public boolean importEAPPhase2Method(String phase2Method) {
		mNetworkSet.EAPPhase2Method = phase2Method;
		return true;
	}
	public boolean importEAPIdentity(String identity) {
		mNetworkSet.EAPIdentity = identity;
		return true;
	}

	public boolean importEAPAnonymousIdentity(String anonymousIdentity) {
		mNetworkSet.EAPAnonymousIdentity = anonymousIdentity;
		return true;
	}

	public boolean importEAPClientCertificate(String clientCertificate) {
		mNetworkSet.EAPClientCertificate = clientCertificate;
		return true;
	}

	public boolean importEAPDomainSuffixMatch(String domainSuffixMatch) {
		mNetworkSet.EAPDomainSuffixMatch = domainSuffixMatch;
		return true;
	}

	public boolean importEAPCAPath(String caPath) {
		mNetworkSet.EAPCAPath = caPath;
		return true;
	}

	public boolean importEAPCaCertificateAliases(String caCertificateAliases) {
		mNetworkSet.EAPCaCertificateAliases = caCertificateAliases;
		return true;
	}

	public boolean importPassword(String password) {
		mNetworkSet.Password = password;
		return true;
	}

	@TargetApi(Build.VERSION_CODES.N_MR1)
	private networkStatus getEthernetSettings() {
		networkStatus ethernetStatus = new networkStatus();

		ethernetStatus.clean();

		// A player without an ethernet service has no stored configuration to add.
		EthernetManagerCompat ethernetManager = EthernetManagerCompat.getInstance(mContext);
		if (null == ethernetManager) return ethernetStatus;
		EthernetConfigCompat ethernetConfig = ethernetManager.getConfiguration();

		// Only a STATIC assignment fills address fields; DHCP sets DHCPEnable "true" and leaves
		// them empty.
		if(ethernetConfig.ipConfiguration.ipAssignment == IpConfigurationCompat.IpAssignment.STATIC) {
			StaticIpConfigurationCompat staticConfig = ethernetConfig.ipConfiguration.staticIpConfiguration;
			ethernetStatus.DHCPEnable = "false";

			LinkAddressCompat ipAddress = staticConfig.ipAddress;
			if(null != ipAddress) {
				try {
					InetAddress addr = ipAddress.getAddress();
					ethernetStatus.PrefixLen = ipAddress.getPrefixLength();
					// IPv4 netmask is rebuilt from the prefix length, so a stored /24 reads back
					// as the matching dotted mask; for IPv6 NetMask holds the prefix as text, e.g.
					// "64".
					if (addr instanceof Inet4Address) {
						InetAddress netmask = NetworkUtilsCompat.intToInetAddress(
								NetworkUtilsCompat.prefixLengthToNetmaskInt(ethernetStatus.PrefixLen));
						ethernetStatus.IP = addr.getHostAddress();
						ethernetStatus.NetMask = netmask.getHostAddress();
					} else {
						// IPv6
						ethernetStatus.IP = addr.getHostAddress();
						ethernetStatus.NetMask = String.valueOf(ethernetStatus.PrefixLen);
					}
				} catch(Exception e) {
					// ignore exception here for robust of reading status
				}
			}

			InetAddress gateway = staticConfig.gateway;
			if(null != gateway) {
				try {
					ethernetStatus.Gateway = gateway.getHostAddress();
				} catch (Exception e) {
					// ignore exception here for robust of reading status
				}
			}

			List<InetAddress> dnsList = staticConfig.dnsServers;
			try {
				// Takes at most the first two servers; extra entries are ignored and a missing one
				// leaves that field unset.
				if (dnsList.size() > 0)
					ethernetStatus.DNS1 = dnsList.get(0).getHostAddress();
				if (dnsList.size() > 1)
					ethernetStatus.DNS2 = dnsList.get(1).getHostAddress();
			} catch (Exception e) {
				// ignore exception here for robust of reading status
			}
		} else {
			ethernetStatus.DHCPEnable = "true";
		}

		// The 802.1X bit decides: set gives "EAP" with the enterprise fields, clear gives "OPEN".
		if(ethernetConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			WifiEnterpriseConfigCompat wifiEnterpriseConfig = ethernetConfig.enterpriseConfig;
			WifiEnterpriseConfig enterpriseConfigCore = wifiEnterpriseConfig.getWifiEnterpriseConfig();
			ethernetStatus.Auth = "EAP";
			ethernetStatus.EAPMethod = toEapMethodString(enterpriseConfigCore.getEapMethod());
			ethernetStatus.EAPPhase2Method = toEapPhase2MethodString(enterpriseConfigCore.getPhase2Method());
			ethernetStatus.EAPIdentity = enterpriseConfigCore.getIdentity();
			ethernetStatus.EAPAnonymousIdentity = enterpriseConfigCore.getAnonymousIdentity();
			ethernetStatus.EAPClientCertificate = wifiEnterpriseConfig.getClientCertificateAlias();
			ethernetStatus.EAPDomainSuffixMatch = enterpriseConfigCore.getDomainSuffixMatch();
			// Custom CA paths are reported as "", so exports and comparisons only see "system" or
			// "".
			ethernetStatus.EAPCAPath = SYSTEM_CERTS_PATH.equalsIgnoreCase(wifiEnterpriseConfig.getCaPath()) ?
					"system" : ""; // ignore custom ca path
			String[] caCertificateAliases = wifiEnterpriseConfig.getCaCertificateAliases();
			if(null != caCertificateAliases && caCertificateAliases.length >= 1) {
				ethernetStatus.EAPCaCertificateAliases = caCertificateAliases[0];
			} else {
				ethernetStatus.EAPCaCertificateAliases = null;
			}
		} else {
			ethernetStatus.Auth = "OPEN";
		}

		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			ethernetStatus.Enable = (1 == Settings.Secure.getInt(mContentResolver, ETHERNET_ON, 1)
					? "true" : "false");
		} else {
			ethernetStatus.Enable = "true";
		}

		return ethernetStatus;
	}

	/**
	 * Live link data from networkInfo may be null; when present, DHCPEnable and Enable are
	 * replaced with the stored-setting readings.
	 */
	private networkStatus getEthernetStatus() {
		networkStatus networkStatus = networkInfo.getAllInfo(
				ConnectivityManager.TYPE_ETHERNET, mContext);
		
		if (null != networkStatus) {
			networkStatus.DHCPEnable = (getDHCPEnabled() ? "true" : "false");
			networkStatus.Enable = (getEhernetEnable()? "true" : "false");
		}
		
		return networkStatus;
	}

	/**
	 * A null status throws on the first put inside the try, so the catch logs it and the method
	 * returns null.
	 */
	public JSONObject getAllInfo() {
		networkStatus status = getEthernetStatus();

		try {
			JSONObject object = new JSONObject();
			object.put("connected", status.Connected);
			object.put("ip", status.IP);
			object.put("gateway", status.Gateway);
			object.put("mask", status.NetMask);
			object.put("dns1", status.DNS1);
			object.put("dns2", status.DNS2);
			object.put("mac", status.Mac);
			object.put("dhcp.enabled", status.DHCPEnable);
			object.put("enabled", status.Enable);
			return object;
		} catch (Exception e) {
			Loge("build JSON failed when getNeworkInfo, " + e);
			return null;
		}
	}

	@Override
	public JSONArray exportStatus() {
		// On N_MR1 and later a null live status is replaced by an empty one before merging with
		// the stored settings. Flags are exported as booleans, with null counting as false; for
		// other fields, JSONObject.put with a null value removes the key, so such entries carry
		// only "name".
		String prefix = "net.ethernet.";
		networkStatus status = getEthernetStatus();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			status = (null == status ? new networkStatus() : status).mergeNonEmpty(getEthernetSettings());
		}

		try {
			JSONArray array = new JSONArray();

			array.put(new JSONObject().put("name", prefix + "connected").
					put("value", status.Connected));
			array.put(new JSONObject().put("name", prefix + "ip").
					put("value", status.IP));
			array.put(new JSONObject().put("name", prefix + "gateway").
					put("value", status.Gateway));
			array.put(new JSONObject().put("name", prefix + "netmask").
					put("value", status.NetMask));
			array.put(new JSONObject().put("name", prefix + "prefixLength").
					put("value", status.PrefixLen));
			array.put(new JSONObject().put("name", prefix + "dns1").
					put("value", status.DNS1));
			array.put(new JSONObject().put("name", prefix + "dns2").
					put("value", status.DNS2));
			array.put(new JSONObject().put("name", prefix + "mac").
					put("value", status.Mac));
			array.put(new JSONObject().put("name", prefix + "dhcp.enabled").
					put("value", "true".equals(status.DHCPEnable)));
			array.put(new JSONObject().put("name", prefix + "enabled").
					put("value", "true".equals(status.Enable)));
			array.put(new JSONObject().put("name", prefix + "authentication").
					put("value", status.Auth));
			array.put(new JSONObject().put("name", prefix + "eap.method").
					put("value", status.EAPMethod));
			array.put(new JSONObject().put("name", prefix + "eap.phase2Method").
					put("value", status.EAPPhase2Method));
			array.put(new JSONObject().put("name", prefix + "eap.identity").
					put("value", status.EAPIdentity));
			array.put(new JSONObject().put("name", prefix + "eap.anonymousIdentity").
					put("value", status.EAPAnonymousIdentity));
			array.put(new JSONObject().put("name", prefix + "eap.client_cert").
					put("value", status.EAPClientCertificate));
			array.put(new JSONObject().put("name", prefix + "eap.domain_suffix_match").
					put("value", status.EAPDomainSuffixMatch));
			array.put(new JSONObject().put("name", prefix + "eap.ca_path").
					put("value", status.EAPCAPath));
			array.put(new JSONObject().put("name", prefix + "eap.caCertificateAliases").
					put("value", status.EAPCaCertificateAliases));

			return array;
		} catch (Exception e) {
			Loge("build JSON failed when getNeworkInfo, " + e);
			return null;
		}
	}

	@Override
	public JSONArray exportSettings() {
		String prefix = "net.ethernet.";
		// Addresses are exported only when DHCP is "false", so a DHCP export carries just the
		// flags and authentication entries.
		networkStatus status = getEthernetStatus();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			status = (null == status ? new networkStatus() : status).mergeNonEmpty(getEthernetSettings());
		}

		try {
			JSONArray array = new JSONArray();

			if("false".equals(status.DHCPEnable)) {
				array.put(new JSONObject().put("name", prefix + "ip").
						put("value", status.IP));
				array.put(new JSONObject().put("name", prefix + "gateway").
						put("value", status.Gateway));
				array.put(new JSONObject().put("name", prefix + "netmask").
						put("value", status.NetMask));
				array.put(new JSONObject().put("name", prefix + "prefixLength").
						put("value", status.PrefixLen));
				array.put(new JSONObject().put("name", prefix + "dns1").
						put("value", status.DNS1));
				array.put(new JSONObject().put("name", prefix + "dns2").
						put("value", status.DNS2));
			}

			array.put(new JSONObject().put("name", prefix + "dhcp.enabled").
					put("value", "true".equals(status.DHCPEnable)));
			array.put(new JSONObject().put("name", prefix + "enabled").
					put("value", "true".equals(status.Enable)));
			array.put(new JSONObject().put("name", prefix + "authentication").
					put("value", status.Auth));
			array.put(new JSONObject().put("name", prefix + "eap.method").
					put("value", status.EAPMethod));
			array.put(new JSONObject().put("name", prefix + "eap.phase2Method").
					put("value", status.EAPPhase2Method));
			array.put(new JSONObject().put("name", prefix + "eap.identity").
					put("value", status.EAPIdentity));
			array.put(new JSONObject().put("name", prefix + "eap.anonymousIdentity").
					put("value", status.EAPAnonymousIdentity));
			array.put(new JSONObject().put("name", prefix + "eap.client_cert").
					put("value", status.EAPClientCertificate));
			array.put(new JSONObject().put("name", prefix + "eap.domain_suffix_match").
					put("value", status.EAPDomainSuffixMatch));
			array.put(new JSONObject().put("name", prefix + "eap.ca_path").
					put("value", status.EAPCAPath));
			array.put(new JSONObject().put("name", prefix + "eap.caCertificateAliases").
					put("value", status.EAPCaCertificateAliases));

			return array;
		} catch (Exception e) {
			Loge("build JSON failed when getNeworkInfo, " + e);
			return null;
		}
	}

	@Override
	public void reset() {
		// Clears the staged values before the base class resets its own state.
		mNetworkSet.clean();
		super.reset();
	}
	
	@Override
	public boolean apply() {
		boolean ret = true;
		do {
			if (false == isDifferent())
				break;
			
			if (false == isValid()) {
				ret = false;
				break;
			}
			
			ret = setEthernet();
		} while (false);
		
		Logi("apply: " + ret);
		
		return ret;
	}

	/**
	 * DHCPEnable must be "true", "false" or null. For static IP, IP, NetMask, Gateway and DNS1
	 * must be valid IPv4 and DNS2 may be null. Only the staged values are checked, before any
	 * merge, so switching to static needs every required address in the same batch.
	 */
	private boolean isValid() {
		boolean valid = true;
		
		do {
			if ("false".equals(mNetworkSet.DHCPEnable) ||
					"true".equals(mNetworkSet.DHCPEnable) ||
					mNetworkSet.DHCPEnable == null) {
				// DHCP parameter is valid
			} else {
				valid = false;
				break;
			}
			
			if ("false".equals(mNetworkSet.DHCPEnable))
			{
				if (networkInfo.isValidIPV4(mNetworkSet.IP) &&
						networkInfo.isValidIPV4(mNetworkSet.NetMask) &&
						networkInfo.isValidIPV4(mNetworkSet.Gateway) &&
						networkInfo.isValidIPV4(mNetworkSet.DNS1) &&
						(mNetworkSet.DNS2 == null || networkInfo.isValidIPV4(mNetworkSet.DNS2))) {
					// IP parameter is valid
				} else {
					valid = false;
					break;
				}
			}
		} while (false);
		
		Logi("isValid: " + valid);
		
		return valid;
	}
	
	@Override
	public boolean isDirty() {
		boolean dirty = true;
		
		do {
			if (mNetworkSet.DHCPEnable != null)
				break;
			
			if (mNetworkSet.IP != null)
				break;
			
			if (mNetworkSet.NetMask != null)
				break;
			
			if (mNetworkSet.Gateway != null)
				break;
			
			if (mNetworkSet.DNS1 != null)
				break;
			
			if (mNetworkSet.DNS2 != null)
				break;
			
			if (mNetworkSet.Enable != null)
				break;

			if (mNetworkSet.Auth != null)
				break;

			if (mNetworkSet.EAPMethod != null)
				break;

			if (mNetworkSet.EAPPhase2Method != null)
				break;

			if (mNetworkSet.EAPIdentity != null)
				break;

			if (mNetworkSet.EAPAnonymousIdentity != null)
				break;

			if (mNetworkSet.EAPClientCertificate != null)
				break;

			if (mNetworkSet.EAPDomainSuffixMatch != null)
				break;

			if (mNetworkSet.EAPCAPath != null)
				break;

			if (mNetworkSet.EAPCaCertificateAliases != null)
				break;
			
			dirty = false;
		} while (false);
		
		Logi("isDirty: " + dirty);

		return dirty;
	}
	
	@Override
	public boolean isDifferent() {
		networkStatus currentSet = getEthernetStatus();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			currentSet = (null == currentSet ? new networkStatus() : currentSet).mergeNonEmpty(getEthernetSettings());
		}

		boolean different = !currentSet.equalsIgnoreNull(mNetworkSet);

		Logi("isDifferent: " + different);
		
		return different;
	}

	/**
	 * Returns defaultValue only for null; an empty string is kept.
	 */
	private static String nullable(String str, String defaultValue) {
		return null == str ? defaultValue : str;
	}

	/**
	 * Inverse of parseEapMethodString; unknown codes and -1 both give "NONE", which parses back to
	 * -1.
	 */
	private static String toEapMethodString(int method) {
		switch(method) {
			case WifiEnterpriseConfig.Eap.PEAP:
				return "PEAP";
			case WifiEnterpriseConfig.Eap.TLS:
				return "TLS";
			case WifiEnterpriseConfig.Eap.TTLS:
				return "TTLS";
			case WifiEnterpriseConfig.Eap.PWD:
				return "PWD";
			case WifiEnterpriseConfig.Eap.SIM:
				return "SIM";
			case WifiEnterpriseConfig.Eap.AKA:
				return "AKA";
			case WifiEnterpriseConfig.Eap.AKA_PRIME:
				return "AKA_PRIME";
			case WifiEnterpriseConfig.Eap.UNAUTH_TLS:
				return "UNAUTH_TLS";
			case WifiEnterpriseConfig.Eap.NONE:
			default:
				return "NONE";
		}
	}

	/**
	 * Inverse of parseEapPhase2MethodString; unknown codes give "NONE", which parses back to
	 * Phase2.NONE.
	 */
	private static String toEapPhase2MethodString(int phase2Method) {
		switch(phase2Method) {
			case WifiEnterpriseConfig.Phase2.GTC:
				return "GTC";
			case WifiEnterpriseConfig.Phase2.MSCHAP:
				return "MSCHAP";
			case WifiEnterpriseConfig.Phase2.MSCHAPV2:
				return "MSCHAPV2";
			case WifiEnterpriseConfig.Phase2.PAP:
				return "PAP";
			case WifiEnterpriseConfig.Phase2.NONE:
			default:
				return "NONE";
		}
	}
}
