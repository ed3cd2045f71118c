/*
 * Holds one network configuration or observed state as public string fields, where null means a
 * field is unspecified and an empty string is a value that is set but empty. clean resets
 * everything to null and init resets it to empty strings. mergeNonEmpty overlays the non-null
 * fields of another instance onto this one, and equalsIgnoreNull checks whether this instance
 * matches every field that another instance sets. Connected and PrefixLen are primitives, so
 * neither null rule applies to them.
 */
package com.norrelio.deviceinfo;

public class networkStatus {
    public String IP = null;
    public String NetMask = null;
	public String Gateway = null;
    public String DNS1 = null;
    public String DNS2 = null;
    public String Mac = null;
    public String DHCPEnable = null;
    public String Enable = null;
    public String SSID = null;
	public String Auth = null;
	public String Password = null;
	public String EAPMethod = null;
	public String EAPPhase2Method = null;
	public String EAPIdentity = null;
	public String EAPAnonymousIdentity = null;
	public String EAPClientCertificate = null;
	public String EAPDomainSuffixMatch = null;
	public String EAPCAPath = null;
	public String EAPCaCertificateAliases = null;
	public boolean Connected;
	/**
	 * Holds -1 after clean or init; before either is called it is 0 by default.
	 */
	public int PrefixLen;

	/**
	 * Null marks each field as unspecified, which mergeNonEmpty and equalsIgnoreNull both treat as
	 * absent.
	 */
	public void clean(){
        IP = null;
        NetMask = null;
		Gateway = null;
        DNS1 = null;
        DNS2 = null;
        Mac = null;
        DHCPEnable = null;
        Enable = null;
        SSID = null;
		Auth = null;
		Password = null;
		EAPMethod = null;
		EAPPhase2Method = null;
		EAPIdentity = null;
		EAPAnonymousIdentity = null;
		EAPClientCertificate = null;
		EAPDomainSuffixMatch = null;
		EAPCAPath = null;
		EAPCaCertificateAliases = null;
		Connected = false;
		PrefixLen = -1;
	}

	/**
	 * Empty strings count as set, so after init every field overrides in mergeNonEmpty and is
	 * compared in equalsIgnoreNull.
	 */
	public void init(){
        IP = "";
        NetMask = "";
		Gateway = "";
        DNS1 = "";
        DNS2 = "";
        Mac = "";
        DHCPEnable = "";
        Enable = "";
        SSID = "";
		Auth = "";
		Password = "";
		EAPMethod = "";
		EAPPhase2Method = "";
		EAPIdentity = "";
		EAPAnonymousIdentity = "";
		EAPClientCertificate = "";
		EAPDomainSuffixMatch = "";
		EAPCAPath = "";
		EAPCaCertificateAliases = "";
		Connected = false;
		PrefixLen = -1;
	}

	public networkStatus mergeNonEmpty(networkStatus status){
		networkStatus result = new networkStatus();
		result.clean();
        result.IP = status.IP != null ? status.IP : IP;
		result.NetMask = status.NetMask != null ? status.NetMask : NetMask;
		result.Gateway = status.Gateway != null ? status.Gateway : Gateway;
        result.DNS1 = status.DNS1 != null ? status.DNS1 : DNS1;
        result.DNS2 = status.DNS2 != null ? status.DNS2 : DNS2;
        result.Mac = status.Mac != null ? status.Mac : Mac;
        result.DHCPEnable = status.DHCPEnable != null ? status.DHCPEnable : DHCPEnable;
        result.Enable = status.Enable != null ? status.Enable : Enable;
        result.SSID = status.SSID != null ? status.SSID : SSID;
		result.Auth = status.Auth != null ? status.Auth : Auth;
		result.Password = status.Password != null ? status.Password : Password;
		result.EAPMethod = status.EAPMethod != null ? status.EAPMethod : EAPMethod;
		result.EAPPhase2Method = status.EAPPhase2Method != null ? status.EAPPhase2Method : EAPPhase2Method;
		result.EAPIdentity = status.EAPIdentity != null ? status.EAPIdentity : EAPIdentity;
		result.EAPAnonymousIdentity = status.EAPAnonymousIdentity != null ? status.EAPAnonymousIdentity : EAPAnonymousIdentity;
		result.EAPClientCertificate = status.EAPClientCertificate != null ? status.EAPClientCertificate : EAPClientCertificate;
		// PrefixLen is derived from the merged NetMask rather than copied from either object.
		result.PrefixLen = networkInfo.netMaskToPrefix(result.NetMask);

		result.EAPDomainSuffixMatch = status.EAPDomainSuffixMatch != null ? status.EAPDomainSuffixMatch : EAPDomainSuffixMatch;
		result.EAPCAPath = status.EAPCAPath != null ? status.EAPCAPath : EAPCAPath;
		result.EAPCaCertificateAliases = status.EAPCaCertificateAliases != null ? status.EAPCaCertificateAliases : EAPCaCertificateAliases;

		// Connected is taken from this object only; status.Connected is ignored.
		result.Connected = Connected;
		return result;
	}

	/**
	 * Returns true only when both strings have at least n characters and their first n characters
	 * match. A null or shorter string makes substring throw, which yields false. With n of 3,
	 * "WPA2-PSK" and "WPA-PSK" match on "WPA".
	 */
	private boolean strncmp(String a, String b, int n) {
		try {
			String prefixA = a.substring(0, n);
			String prefixB = b.substring(0, n);
			return prefixA.equals(prefixB);
		} catch (Exception e){
		}
		return false;
	}

	/**
	 * Returns false at the first field that status sets and this object holds differently. Auth is
	 * matched on its first three characters through strncmp, so a set status.Auth shorter than
	 * three characters always counts as different. Mac, Password, Connected and PrefixLen are not
	 * compared.
	 */
	public boolean equalsIgnoreNull(networkStatus status){
		// only fields set in status are compared
		if((status.Enable != null && !status.Enable.equals(Enable))
		|| (status.DHCPEnable != null && !status.DHCPEnable.equals(DHCPEnable))
		|| (status.IP != null && !status.IP.equals(IP))
		|| (status.NetMask != null && !status.NetMask.equals(NetMask))
		|| (status.Gateway != null && !status.Gateway.equals(Gateway))
		|| (status.DNS1 != null && !status.DNS1.equals(DNS1))
		|| (status.DNS2 != null && !status.DNS2.equals(DNS2))
		|| (status.SSID != null && !status.SSID.equals(SSID))
		|| (status.Auth != null && !strncmp(status.Auth, Auth, 3))
		|| (status.EAPMethod != null && !status.EAPMethod.equals(EAPMethod))
		|| (status.EAPPhase2Method != null && !status.EAPPhase2Method.equals(EAPPhase2Method))
		|| (status.EAPIdentity != null && !status.EAPIdentity.equals(EAPIdentity))
		|| (status.EAPAnonymousIdentity != null && !status.EAPAnonymousIdentity.equals(EAPAnonymousIdentity))
		|| (status.EAPClientCertificate != null && !status.EAPClientCertificate.equals(EAPClientCertificate))
		|| (status.EAPDomainSuffixMatch != null && !status.EAPDomainSuffixMatch.equals(EAPDomainSuffixMatch))
		|| (status.EAPCAPath != null && !status.EAPCAPath.equals(EAPCAPath))
		|| (status.EAPCaCertificateAliases != null && !status.EAPCaCertificateAliases.equals(EAPCaCertificateAliases))
		) {
			return false;
		}
		return true;
	}

	@Override
	public String toString(){
		// Writes one "Name: value" line per field and prints null fields as null; Password is left
		// out.
		return	"Connected: " + Connected + '\n' +
				"Enable: " + Enable + '\n' +
				"DHCPEnable: " + DHCPEnable + '\n' +
				"IP: " + IP + '\n' +
				"NetMask: " + NetMask + '\n' +
				"PrefixLen: " + PrefixLen + '\n' +
				"Gateway: " + Gateway + '\n' +
				"DNS1: " + DNS1 + '\n' +
				"DNS2: " + DNS2 + '\n' +
				"Mac: " + Mac + '\n' +
				"SSID: " + SSID + '\n' +
				"Auth: " + Auth + '\n' +
				"EAPMethod: " + EAPMethod + '\n' +
				"EAPPhase2Method: " + EAPPhase2Method + '\n' +
				"EAPIdentity: " + EAPIdentity + '\n' +
				"EAPAnonymousIdentity: " + EAPAnonymousIdentity + '\n' +
				"EAPClientCertificate: " + EAPClientCertificate + '\n' +
				"EAPDomainSuffixMatch: " + EAPDomainSuffixMatch + '\n' +
				"EAPCAPath: " + EAPCAPath + '\n' +
				"EAPCaCertificateAliases: " + EAPCaCertificateAliases + '\n';
	}
}
