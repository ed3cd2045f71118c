/*
 * Wraps the platform WifiManager in one shared instance that saves access point settings and reads
 * the current connection's addresses. apply first calls isDifferent, which reloads the saved
 * networks sorted by descending priority and compares SSID, key management, the password read from
 * wpa_supplicant.conf and priority. If anything differs, apply adds the network with a priority
 * above all saved ones, enables it and saves the configuration. The getters turn integer addresses
 * from connection and DHCP info into dotted strings, returning an empty string on error. Static
 * helpers convert between prefix lengths and dotted netmasks.
 */
package com.norrelio.android.wifi;

import android.content.Context;
import android.net.LinkProperties;
import android.net.NetworkUtils;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.norrelio.util.Shell;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * Wrapper class for {@link WifiManager}.
 */
public class WifiManagerHelper {

	private WifiManager mWifiManager;
	/**
	 * Saved networks as last loaded by fetchSystem, highest priority first; getMaxPriority reads
	 * index 0 of this list.
	 */
	private List<WifiConfiguration> mAccessPoints;
	private LinkProperties curlinkProperties;
	/**
	 * Set by getDHCPEnabled on API 19 and 25 before it reflects on the configuration.
	 */
	private Class wificonfigclass;
	private static String TAG = "WifiManagerHelper";

	protected static WifiManagerHelper gWifiManagerHelper;
	protected static boolean DEBUG = false;

	/**
	 * getHelper
	 * */
	public static WifiManagerHelper getHelper(Context context){
		// Created on the first call only; later calls return the same instance and ignore their
		// context.
		if(gWifiManagerHelper == null){
			WifiManager wifiManager = (WifiManager) context.getSystemService(
					Context.WIFI_SERVICE);
			gWifiManagerHelper= new WifiManagerHelper(wifiManager);
		}
		return gWifiManagerHelper;
	}
	/**
	 * WifiHelper cannot be constructed elsewhere
	 * @param manager
	 */
	private WifiManagerHelper(WifiManager manager) {
		mWifiManager = manager;
	}

	/**
	 * check if the AccessPointConfiguration make some change system configuration
	 * */
	public boolean isDifferent(AccessPointConfiguration config) {
		// Reloads mAccessPoints so the search below and getMaxPriority see the current saved
		// networks.
		fetchSystem();
		logd("isDifferent()");

		// With no saved networks, or no saved network whose SSID equals config.SSID exactly, the
		// config counts as new.
		if (mAccessPoints == null || mAccessPoints.size() == 0) {
			return true;
		}

		WifiConfiguration updateAp = null;
		for (WifiConfiguration ap : mAccessPoints) {
			if (ap.SSID.equals(config.SSID)) {
				updateAp = ap;
				break;
			}
		}


		if (updateAp == null) {
			return true;
		}

		// check the security, if no key management is shared with the saved network, then it is different
		BitSet protocols = (BitSet) config.allowedKeyManagement.clone();
		// Intersects the two key-management sets; an empty result means the networks share no
		// scheme, e.g. WPA_PSK against NONE.
		protocols.and(updateAp.allowedKeyManagement);
		if (protocols.equals(new BitSet())) {
			return true;
		}

		// check if the password
		if (config.getPassword() == null && getSavedPassword(updateAp.SSID) != null) {
			return true;
		}

		if (config.getPassword() != null && !compareQuotedStrings(config.getPassword(), getSavedPassword(updateAp.SSID))){
			return true;
		}
		// check if the priority(main Ap)
		if (updateAp.priority < getMaxPriority()) {
			return true;
		}
		return false;
	}
	/**
	 * apply the AccessPointConfiguration
	 * */
	public synchronized void apply(AccessPointConfiguration config){
		int netId=0;
		if(!isDifferent(config)) return;

		// One above the highest saved priority, so the new network outranks every saved one;
		// isDifferent has just refreshed the list this reads.
		config.priority = getMaxPriority() + 1;

		// To make sure the network is enabled and saved
		boolean isWifiEnabled = this.mWifiManager.isWifiEnabled();
		this.mWifiManager.setWifiEnabled(true);

		//the hook becouse in somecondition enableNetwork is always fail, in the 
		//failed condition every sleep 1 second then try again ,
		//if more than 3 times try will not continue try again.
		for (int i = 0; i < 3; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			netId = mWifiManager.addNetwork(config);
			if (netId >= 0) {
				this.mWifiManager.enableNetwork(netId, true);
				this.mWifiManager.saveConfiguration();
				logd("apply(): ok");
				break;
			} else {
				loge("apply failed");
			}
		}
		// Wi-Fi is left on if it was on before or the config asks for it; otherwise the earlier
		// state is restored.
		this.mWifiManager.setWifiEnabled(isWifiEnabled || config.getEnableWifi());
	}

	/*
	 * getIP
	 * */
	public String getIP() {
		try {
			return NetworkUtils.intToInetAddress(mWifiManager.getConnectionInfo()
					.getIpAddress()).getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} 
	}

	/*
	 * getNetmask
	 * */
	public String getNetmask() {
		String maskString;
		try {
			String ipaddrString = NetworkUtils.intToInetAddress(mWifiManager
					.getConnectionInfo().getIpAddress()).getHostAddress();

			short netMaskBit = 0;
			// The last interface address with a prefix length of 32 or less sets the mask; with
			// none found the prefix stays 0.
			for (InterfaceAddress addr : NetworkInterface.getByInetAddress(
					InetAddress.getByName(ipaddrString)).getInterfaceAddresses()) {
				if (addr.getNetworkPrefixLength() <= 32)
					netMaskBit = addr.getNetworkPrefixLength();
			}

			maskString = netPrefixToMask(netMaskBit);

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return maskString;
	}

	/*
	 * getGateway
	 * */
	public String getGateway(){
		try {
			return NetworkUtils.intToInetAddress(mWifiManager.getDhcpInfo().gateway).getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} 
	}

	/*
	 * getDnses
	 * */
	public String getDnses(){
		String dns = "";
		try {
			// A zero DNS field is treated as unset; when both are set they are joined with a
			// comma.
			if (mWifiManager.getDhcpInfo().dns1 != 0) {
				dns = NetworkUtils.intToInetAddress(mWifiManager.getDhcpInfo().dns1).getHostAddress();
			}
			if (mWifiManager.getDhcpInfo().dns2 != 0) {
				dns = dns + "," + NetworkUtils.intToInetAddress(mWifiManager.getDhcpInfo().dns2).getHostAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} 
		return dns;
	}

	/*
	 * Get the DHCP status
	 * */
	public boolean getDHCPEnabled(WifiConfiguration config){

		// API 19 exposes ipAssignment as a field and API 25 through getIpAssignment(); both
		// compare the enum's text with "DHCP". Other versions and any reflection failure report
		// DHCP as enabled.
		if (Build.VERSION.SDK_INT == 19) {
			try {
				wificonfigclass = Class.forName("android.net.wifi.WifiConfiguration");
				return (wificonfigclass.getField("ipAssignment").get(config).toString()
					.equals("DHCP")) ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		} else if (Build.VERSION.SDK_INT == 25) {
			try {
				wificonfigclass = Class.forName("android.net.wifi.WifiConfiguration");
				return (wificonfigclass.getMethod("getIpAssignment").
						invoke(config).toString().equals("DHCP")) ? true : false;
				
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			} 
			  
		} 
		
		return true;
	}
	/*
	 * setWifiEnabled
	 * */
	public void setWifiEnabled(boolean bEnable) {
		this.mWifiManager.setWifiEnabled(bEnable);
	}

	/*
	 * isWifiEnabled
	 * */
	public boolean isWifiEnabled() {
		return this.mWifiManager.isWifiEnabled();
	}

	/*
	 * fetchSystem, get configured networks
	 * */
	private void fetchSystem() {
		this.logd("fetchSystem()");
		mAccessPoints = mWifiManager.getConfiguredNetworks();
		if (mAccessPoints != null && mAccessPoints.size() > 0) {
			// Sorting descending by priority puts the top-priority network first, which
			// getMaxPriority depends on.
			Collections.sort(mAccessPoints, new Comparator<WifiConfiguration>() {
				@Override
				public int compare(WifiConfiguration o1, WifiConfiguration o2) {
					return o2.priority - o1.priority;
				}
			});
		}
	}

	/**
	 * Returns 0 when no networks are loaded, so apply then assigns priority 1.
	 */
	private int getMaxPriority() {
		if (mAccessPoints != null && mAccessPoints.size() > 0) {
			return mAccessPoints.get(0).priority;
		}
		return 0;
	}

	/**
	 * read the saved password from wpa_supplicant.conf
	 */
	private static String getSavedPassword(String ssid) {
		Shell.ShellExecuteResult ret = null;
		try {
			// Any failure to run the command yields null, which isDifferent treats as no saved
			// password.
			ret = Shell.execute("cat /data/misc/wifi/wpa_supplicant.conf");
		} catch (Exception ex) {
			loge("Cannot read wpa_supplicant.conf", ex);
			return null;
		}

		// Each network={ line starts a new block and clears the SSID and password found so far. An
		// ssid= line gives the block's SSID; a psk= or wep_key0= line gives the rest of the line
		// after the first '=', quotes included, which compareQuotedStrings ignores.
		String[] lines = ret.stdout.split("\n");
		String matchedPassword = null;
		String matchedSsid = null;
		for (String line : lines) {
			if (line == null) {
				break;
			}

			if (line.trim().toLowerCase().contains("network={")) {
				// A block's password is returned only when the next block starts, or the file
				// ends, and its SSID matches ignoring quotes; for example, a requested SSID "Home"
				// matches a line ssid="Home".
				if (matchedPassword != null && compareQuotedStrings(ssid, matchedSsid)) {
					return matchedPassword;
				} else {
					matchedPassword = null;
					matchedSsid = null;
				}
			} else if (line.trim().startsWith("ssid=")) {
				matchedSsid = line.trim().substring("ssid=".length());
			} else if (line.trim().toLowerCase().contains("psk=") ||
					line.trim().toLowerCase().contains("wep_key0=")) {
				matchedPassword = line.substring(line.indexOf('=') + 1).trim();
			}
		}

		if (matchedPassword != null && compareQuotedStrings(ssid, matchedSsid)) {
			return matchedPassword;
		}

		return null;
	}

	/**
	 * compare two strings, ignoring surrounding quotes
	 */
	private static boolean compareQuotedStrings(String s1, String s2) {
		// Two nulls match and a single null never does. Strings under two characters are compared
		// exactly, since they cannot be wrapped in quotes.
		if (s1 == null) {
			return ((s2 == null) ? true : false);
		}
		if (s2 == null) {
			return false;
		}
		if (s1.equals(s2)) {
			return true;
		}
		if (s1.length() < 2 || s2.length() < 2) {
			return s1.equals(s2);
		}

		String unquotedS1 = s1;
		String unquotedS2 = s2;
		// A quote is stripped only when it is both the first and the last character, so "\"abc\""
		// equals "abc" but "\"abc" does not.
		if (s1.charAt(0) == '"' && s1.charAt(s1.length() - 1) == '"') {
			unquotedS1 = s1.substring(1, s1.length() - 1);
		}
		if (s2.charAt(0) == '"' && s2.charAt(s2.length() - 1) == '"') {
			unquotedS2 = s2.substring(1, s2.length() - 1);
		}

		final boolean ret = unquotedS1.equals(unquotedS2);

		return ret;
	}

	/**
	 * get netmask via prefix
	 */
	private static String generateipv4netmask(int netPrefix) {
		int netmask = 0xffffffff;
		// Shifting in zeros clears the host bits; for prefix 24, 0xffffffff << 8 gives 0xffffff00,
		// printed as 255.255.255.0.
		netmask = netmask << (32 - netPrefix);
		StringBuffer ipnetmask = new StringBuffer();
		ipnetmask.append(Integer.toString((netmask & 0xff000000) >>> 24))
		.append(".")
		.append(Integer.toString((netmask & 0x00ff0000) >>> 16))
		.append(".")
		.append(Integer.toString((netmask & 0x0000ff00) >>> 8))
		.append(".")
		.append(Integer.toString((netmask & 0x000000ff)));
		return ipnetmask.toString();
	}

	/**
	 * get netmask via prefix
	 */
	public static String netPrefixToMask(int prefix) {
		long mask = 0xffffffffffffffffL;
		// Clears the low 32 - prefix bits; for prefix 20 bits 0 to 11 are cleared, giving
		// 255.255.240.0.
		for(int i = 0; i < 32 - prefix; i = i + 1)
			mask = mask & ~(1 << i);
		return (mask >> 24 & 0xFF) + "." + (mask >> 16 & 0xFF) + "." + (mask >> 8 & 0xFF) + "." + (mask >> 0 & 0xFF);
	}

	/**
	 * get prefix length via netmask
	 */
	public static int netMaskToPrefix(String ipmask){
		try{
			String[] ipdigitals=ipmask.split("\\.");
			for(int i=0;i<ipdigitals.length;i++){
				int ipdigital=Integer.parseInt(ipdigitals[i]);
				for(int j=1;j<=8;j++){
					if((ipdigital & 1<<(8-j)) == 0) return i*8+j-1;
				}
			}
			// every bit of the mask is set
			return ipdigitals.length*8;
		}catch(Exception e){
			// A value that does not parse as numbers, or a null mask, is logged and reported as
			// prefix 0.
			Log.e(TAG, "netMaskToPrefix failed, "+ e);
		}
		return 0;
	}

	/**
	 * translate int format ip address to string
	 */
	private String numericToAddressString(int ipInt){
		String ret=null;
		try {
			// Same conversion as getIP, with an empty string on any failure.
			ret = NetworkUtils.intToInetAddress(ipInt).getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} 
		return ret;
	}
	protected static final void logd(String s){
		// Debug output is written only when DEBUG is set; errors are always logged.
		if(DEBUG){
			Log.d(TAG, s);
		}
	}

	protected static final void loge(String s){
		Log.e(TAG, s);
	}

	protected static final void loge(String s, Throwable t){
		Log.e(TAG, s, t);
	}
}
