/*
 * Collects device identity and the network, time, video, audio, debug, certificate, calendar,
 * solution, user and preference settings behind one facade. The constructor builds twelve
 * baseSettings objects that share one Context and queues them in mSettings. importSettings sends
 * each named JSON setting to the matching object, and applyConfig then calls apply() on every
 * object that reports itself dirty. Reset, export and error reporting walk the same list in its
 * fixed order. A static FAMILY, read once from a system property when the class loads, decides
 * whether OEM-only properties and settings are used or whether standard Android values and fixed
 * placeholders are returned instead.
 */
package com.norrelio.deviceinfo;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.norrelio.cloud.NorreLioSignageService;
import com.norrelio.cloud.NorreLioTaskManagerService;
import com.norrelio.utility.JSONUtil;
import com.norrelio.utility.PackageUtil;
import com.norrelio.utility.ReflectionUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class provides an interface to NorreLio settings (OEM settings)
 */
public class devInfoNorreLio {
    //objects
    private Context mContext = null;
    /**
     * Each settings field is assigned once in the constructor and also held in mSettings, so a
     * call through a field and a call through the list reach the same instance.
     */
    private timeSettings mTimeSettings = null;
    /**
     * The only public settings field, so code outside the class can reach the Wi-Fi object
     * directly as well as through getWIFIMacAddr, getWifiSSIDs and the import branches.
     */
    public wifiSettings mNiWifi = null;
    private ethernetSettings mNiEthernet = null;
    private videoOutSettings mVideoOutSettings;
    private basicSettings mBasicSettings;
    private debugSettings mDebugSettings;
    private audioSettings mAudioSettings;
    private certsSettings mCertsSettings;
    private icalSettings mIcalSettings;
    private solutionsSettings mSolutionsSettings;
    private usersSettings mUsersSettings;
    private preferenceSettings mPreferenceSettings;

    //objects
    private final ArrayList<baseSettings> mSettings = new ArrayList<baseSettings>();

    //constants
    private static final String TAG = "devInfoNorreLio";
    /**
     * While false, Logd writes nothing, so the full input JSON that importSettings passes to it
     * stays out of the log.
     */
    private static final boolean DEBUG = false;

    /**
     * Each string maps to the Family constant with the same prefix in the static block below.
     */
    public static final String RK3188_FAMILY = "RK3188-ADAPI";
    public static final String RK3288_FAMILY = "RK3288-ADAPI";
    public static final String RK3368_FAMILY = "RK3368-ADAPI";
    public static final String RK3566_FAMILY = "RK3566-ADAPI";

    /**
     * UNKNOWN_FAMILY covers both a missing property and any unmatched value, and it is the only
     * value for which isNorreLioPlayer() returns false.
     */
    public enum Family {
        RK3188,
        RK3288,
        RK3368,
        RK3566,
        UNKNOWN_FAMILY
    }

    //variables
    public static Family FAMILY; //player platform

    /**
     * Returns true for any of the four recognised families, and every OEM-only branch below
     * depends on it. FAMILY is set in the static block, so the same answer comes back on every
     * call unless other code reassigns that public field.
     */
    public static boolean isNorreLioPlayer(){
        return FAMILY != Family.UNKNOWN_FAMILY;
    }

    //static constructor
    static {
        // FAMILY is resolved once, when the class loads, and every isNorreLioPlayer() gate in this
        // class depends on it. Matching is exact and case-sensitive against the four family
        // constants, and any other value leaves the device as UNKNOWN_FAMILY.
        String device = ReflectionUtil.getSystemProperty("ro.adapi.family");
        // A null property is handled first so that equals is never called on null.
        if (device == null) { // property was not defined
            FAMILY = Family.UNKNOWN_FAMILY;
        } else if (device.equals(RK3188_FAMILY)){
            FAMILY = Family.RK3188;
        } else if (device.equals(RK3288_FAMILY)){
            FAMILY = Family.RK3288;
        } else if (device.equals(RK3368_FAMILY)){
            FAMILY = Family.RK3368;
        } else if (device.equals(RK3566_FAMILY)){
            FAMILY = Family.RK3566;
        } else {
            FAMILY = Family.UNKNOWN_FAMILY;
        }
    }

    /**
     * Falls back to the literal "unknown" when the property is unset. Only GetUUID calls this, and
     * only on recognised players.
     */
    private static String getNorreLioPlayerId(){
        return ReflectionUtil.getSystemProperty("ro.adapi.playerId", "unknown");
    }

    /////////////////////////////////////////////////////////////////
    //Constructors
    /////////////////////////////////////////////////////////////////
    public devInfoNorreLio(Context owner) {
        // The Context is kept and handed to every settings object. A null owner is stored as it
        // is, and GetAndroidUUID and reboot then log and return early instead of using it.
        this.mContext = owner;

        // buld objects
        mNiEthernet = new ethernetSettings(this.mContext);
        mNiWifi = new wifiSettings(this.mContext);
        mTimeSettings = new timeSettings(this.mContext);
        mBasicSettings = new basicSettings(this.mContext);
        mVideoOutSettings = new videoOutSettings(this.mContext);
        mDebugSettings = new debugSettings(this.mContext);
        mAudioSettings = new audioSettings(this.mContext);
        mCertsSettings = new certsSettings(this.mContext);
        mIcalSettings= new icalSettings(this.mContext);
        mSolutionsSettings= new solutionsSettings(this.mContext);
        mUsersSettings= new usersSettings(this.mContext);
        mPreferenceSettings= new preferenceSettings(this.mContext);

        // append settings objects queue
        mSettings.add(mNiEthernet);
        // Ethernet is added just above Wi-Fi, and this list order is the order used by
        // applyConfig, resetConfig, both exports and getLastErrorMsg. Exported items and error
        // fragments therefore appear in this sequence.
        mSettings.add(mNiWifi);
        mSettings.add(mTimeSettings);
        mSettings.add(mBasicSettings);
        mSettings.add(mVideoOutSettings);
        mSettings.add(mDebugSettings);
        mSettings.add(mAudioSettings);
        mSettings.add(mCertsSettings);
        mSettings.add(mIcalSettings);
        mSettings.add(mSolutionsSettings);
        mSettings.add(mUsersSettings);
        mSettings.add(mPreferenceSettings);
    }

    /////////////////////////////////////////////////////////////////
    //public methods => setup
    /////////////////////////////////////////////////////////////////
    private String GetAndroidUUID() {
        // Returns null rather than throwing when there is no Context, so GetUUID can yield null on
        // non-player devices.
        if(mContext == null){
            Loge("cannot get UUID, context is null");
            return null;
        }

        // Reads Settings.Secure.ANDROID_ID. Any exception from the resolver is printed, logged and
        // turned into a null result.
        try {
            return android.provider.Settings.Secure.getString(mContext.
                    getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            Loge("GetUUID: " + e.toString());

        }

        return null;
    }

    /**
     * On recognised players the ID comes from ro.adapi.playerId, or "unknown" if that property is
     * unset. Elsewhere it is the ANDROID_ID, which may be null. exportStatus publishes this value
     * as info.playerId.
     */
    public String GetUUID() {
        if(isNorreLioPlayer()) {
            return getNorreLioPlayerId();
        }

        return GetAndroidUUID();
    }

    /**
     * Static, so it works without an instance. Off-platform it returns Build.DISPLAY, and
     * exportStatus adds this value as an item only on those devices.
     */
    public static String getFirmwareVersion(){
        if(isNorreLioPlayer()) {
            return ReflectionUtil.getSystemProperty("ro.adapi.firmwareVersion", "unknown");
        }

        return Build.DISPLAY;
    }

    /**
     * Non-player devices get the literal "N/A" here and in getPCBVersion. exportStatus still
     * exports that placeholder under info.PCBName and info.PCBRevision.
     */
    public String getPCBName(){
        if(isNorreLioPlayer()) {
            return ReflectionUtil.getSystemProperty("ro.adapi.PCB", "unknown");
        }

        return "N/A";
    }

    public String getPCBVersion(){
        if(isNorreLioPlayer()) {
            return ReflectionUtil.getSystemProperty("ro.adapi.PCBRevision", "unknown");
        }

        return "N/A";
    }

    public static String getModelName(){
        if(isNorreLioPlayer()) {
            return ReflectionUtil.getSystemProperty("ro.adapi.modelName", "unknown");
        }

        return Build.MODEL;
    }

    /**
     * First tries ro.adapi.modelDescription with an empty default, then falls back to getModelName
     * when the result is null or empty. Example: on a player with no description property and
     * ro.adapi.modelName unset, the empty result falls through to getModelName, which returns
     * "unknown". Off-platform the result is "N/A".
     */
    public String getModelDescription(){
        if(isNorreLioPlayer()) {
            String model = ReflectionUtil.getSystemProperty("ro.adapi.modelDescription", "");
            if(model == null || model.isEmpty()){
                model = getModelName();
            }

            return model;
        }

        return "N/A";
    }

    /**
     * Returns the raw property text, not the Family enum name. On a player it is exactly one of
     * the four family constants, because only those values make isNorreLioPlayer() true.
     */
    public String getFamily(){
        if(isNorreLioPlayer()) {
            return ReflectionUtil.getSystemProperty("ro.adapi.family", "unknown");
        }

        return "N/A";
    }

    /**
     * This getter and the Build getters that follow return Build fields directly, with no platform
     * check, so their behaviour is the same on every device.
     */
    public static String getManufacturerName(){
        return Build.MANUFACTURER;
    }

    public static String getID(){
        return Build.ID;
    }

    public static String getDevice(){
        return Build.DEVICE;
    }

    public static String getProduct(){
        return Build.PRODUCT;
    }

    public static String getBrand(){
        return Build.BRAND;
    }

    public static String getHardware(){
        return Build.HARDWARE;
    }

    public static String getSerialNumber(){
        return Build.SERIAL;
    }

    public static String getOS(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Ignored on non-player devices. There is no return value, so the caller cannot tell that
     * nothing was stored.
     */
    public void setMagicToken(String token){
        if(isNorreLioPlayer()) {
            mBasicSettings.setMagicToken(token);
        }
    }

    /**
     * Function gets daily reboot time config
     * @return JSON object, empty on non-NorreLio players
     */
    public JSONObject getDailyReboot(){
        if(isNorreLioPlayer()) {
            return mBasicSettings.getDailyRebootTime();
        }

        return new JSONObject();
    }

    /**
     * Needs a Context, and otherwise logs and returns. PowerManager.reboot requires the REBOOT
     * permission and does not return when the reboot succeeds, so any code after this call runs
     * only if the reboot did not happen.
     */
    public void reboot() {
        if(mContext == null){
            Loge("context is not initialized");
            return;
        }

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        powerManager.reboot("reboot by iCare");

    }

    /**
     * This method and the time and time-zone methods below forward to timeSettings on every
     * device, with no isNorreLioPlayer() gate.
     */
    public long getTimeStamp() {
        return mTimeSettings.getTimeStamp();
    }

    public String getTimeZone() {
        return mTimeSettings.getTimeZone();
    }

    public String[] getAvailableTimeZones() {
        return mTimeSettings.getAvailableTimeZones();
    }

    public String[] getAvailableLangs() {
        return mTimeSettings.getAvailableLangs();
    }

    /**
     * A null language falls back to the unlocalized list. Otherwise the string is wrapped as a
     * language code, so "de" becomes new Locale("de") and is passed on.
     */
    public String[] getAvailableTimeZones(String language){
        if(language == null) {
            return mTimeSettings.getAvailableTimeZones();
        }else {
            return mTimeSettings.getAvailableTimeZones(new Locale(language));
        }
    }

    public void setTimeZone(String timeZone) {
        mTimeSettings.setTimeZone(timeZone);
    }

    /**
     * Logs and returns null when the field is null. mNiWifi is public, so code other than the
     * constructor can change it.
     */
    public String getWIFIMacAddr() {
        if(mNiWifi == null){
            Loge("wifi NI is not initialized");
            return null;
        }
        return mNiWifi.getNIFMacAddress();
    }

    public String getEthernetMacAddr() {
        if(mNiEthernet == null){
            Loge("ethernet NI is not initialized");
            return null;
        }

        return mNiEthernet.getNIFMacAddress();
    }

    /**
     * Builds {"ethernet": ..., "wifi": ...} from each interface's getAllInfo. Any exception,
     * including one thrown by either getAllInfo, is logged and yields null rather than a partial
     * object.
     */
    public JSONObject getNetworInfo(){
        try {
            JSONObject ethernetSettings = mNiEthernet.getAllInfo();
            JSONObject wifiSettings = mNiWifi.getAllInfo();
            JSONObject networkInfo = new JSONObject();
            networkInfo.put("ethernet", ethernetSettings);
            networkInfo.put("wifi", wifiSettings);
            return networkInfo;
        } catch (Exception e){
            Loge("failed to build network info JSON, " + e);
        }

        return null;
    }

    /**
     * No platform gate; the list comes straight from the Wi-Fi settings object.
     */
    public String[] getWifiSSIDs(){
        return mNiWifi.getAvailableSSIDs();
    }

    /**
     * Uses the "small" quality string. Other callers pass their own string through unchecked to
     * videoOutSettings.
     */
    public byte[] getScreenshot(){
        return getScreenshot("small");
    }

    public byte[] getScreenshot(String quality){
        return mVideoOutSettings.getScreenshot(quality);
    }

    public boolean importSettings(JSONObject input) {
        // Each branch reads "value" with the accessor for the type that branch expects (string,
        // boolean, int, object or object-or-array) and returns the boolean result of the chosen
        // import method. Only the first matching branch runs.
        String settingName = JSONUtil.getJSONValue(input, "name");

        // With DEBUG false this writes nothing. When DEBUG is enabled it logs the whole input,
        // including any password value it carries.
        Logd("importSettings: " + input);

        // Keys are matched case-insensitively, so "NET.WIFI.SSID" and "net.wifi.ssid" reach the
        // same branch. A missing name never matches any key, and the call falls through to the
        // final log and returns false. Keys gated by isNorreLioPlayer() also fall through to false on
        // other devices.
        if("info.playerName".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            String playerName = JSONUtil.getJSONValue(input, "value");
            return mBasicSettings.importPlayerName(playerName);
        } else if ("schedule.reboot.time".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            String rebootTime = JSONUtil.getJSONValue(input, "value");
            return mBasicSettings.importDailyRebootTime(rebootTime);
        } else if ("schedule.reboot".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            JSONObject rebootSettings = JSONUtil.getJSONObject(input, "value");
            return mBasicSettings.importDailyReboot(rebootSettings);
        } else if ("content.bootFromServer".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            boolean bootFromHttp = JSONUtil.getJSONValueBool(input, "value");
            return mBasicSettings.importBootFromServer(bootFromHttp);
        } else if ("content.serverUrl".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            String bootServerUrl = JSONUtil.getJSONValue(input, "value");
            return mBasicSettings.importServerUrl(bootServerUrl);
        } else if ("app.start".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            JSONObject jsonApp = JSONUtil.getJSONObject(input, "value");
            return mBasicSettings.importAppStart(jsonApp);
        } else if ("app.switch".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String mode = JSONUtil.getJSONValue(input, "value");
            return mBasicSettings.importAppSwitch(mode);
        } else if ("content.forceRefresh".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            boolean forceRefresh = JSONUtil.getJSONValueBool(input, "value");
            return mBasicSettings.importForceRefreshContent(forceRefresh);
        } else if ("schedule.reboot.enabled".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            boolean enabled = JSONUtil.getJSONValueBool(input, "value");
            return mBasicSettings.importDailyRebootEnabled(enabled);
        } else if ("time.autoTime.enabled".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            boolean enabled = JSONUtil.getJSONValueBool(input, "value");
            return mBasicSettings.importAutoTimeEnabled(enabled);
        } else if ("time.autoTime.server".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            String server = JSONUtil.getJSONValue(input, "value");
            return mBasicSettings.importAutoTimeServer(server);
        } else if("system.update.policy".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            JSONObject value = JSONUtil.getJSONObject(input, "value");
            return mBasicSettings.importSystemUpdatePolicy(value);
        } else if("hardware.videoOut.0.format".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            String mode = JSONUtil.getJSONValue(input, "value");
            return mVideoOutSettings.importHDMImode(mode);
        } else if("hardware.videoOut.0.rotation".equalsIgnoreCase(settingName)) {
            String rotation = JSONUtil.getJSONValue(input, "value");
            return mVideoOutSettings.importRotation(rotation);
        } else if("hardware.videoOut.0.hdcp.enabled".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            String enable = JSONUtil.getJSONValue(input, "value");
            return mVideoOutSettings.importHDCPEnable(enable);
        } else if("hardware.videoOut.0.power".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            String state = JSONUtil.getJSONValue(input, "value");
            return mBasicSettings.importScreenStatus(state);
        } else if("sys.secure.password".equalsIgnoreCase(settingName)){
            String password = JSONUtil.getJSONValue(input, "value");
            return mBasicSettings.importPassword(password);
        } else if ("sys.secure.password.encrypted".equalsIgnoreCase(settingName)){
            String password = JSONUtil.getJSONValue(input, "value");
            return mBasicSettings.importPasswordEncrypted(password);
        }else if("net.ethernet.enabled".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            boolean enabled = JSONUtil.getJSONValueBool(input, "value");
            return mNiEthernet.importEnable(enabled);
        } else if ("net.ethernet.dhcp.enabled".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            boolean dhcp = JSONUtil.getJSONValueBool(input, "value");
            return mNiEthernet.importDHCP(dhcp);
        } else if ("net.ethernet.ip".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String ip = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importIP(ip);
        } else if ("net.ethernet.netmask".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String mask = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importNetMask(mask);
        } else if ("net.ethernet.prefixLength".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            int prefixLength = JSONUtil.getJSONValueInt(input, "value");
            return mNiEthernet.importPrefixLength(prefixLength);
        } else if ("net.ethernet.gateway".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String gateway = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importGateway(gateway);
        } else if ("net.ethernet.dns1".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String dns1 = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importDNS1(dns1);
        } else if ("net.ethernet.dns2".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String dns2 = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importDNS2(dns2);
        } else if ("net.ethernet.authentication".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String auth = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importAuth(auth);
        } else if ("net.ethernet.eap.method".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String eapMethod = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importEAPMethod(eapMethod);
        } else if ("net.ethernet.eap.phase2Method".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String phase2method = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importEAPPhase2Method(phase2method);
        } else if ("net.ethernet.eap.identity".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String identity = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importEAPIdentity(identity);
        }  else if ("net.ethernet.eap.anonymousIdentity".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String anonymousIdentity = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importEAPAnonymousIdentity(anonymousIdentity);
        }  else if ("net.ethernet.eap.client_cert".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String clientCert = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importEAPClientCertificate(clientCert);
        }  else if ("net.ethernet.eap.domain_suffix_match".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String domainSuffixMatch = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importEAPDomainSuffixMatch(domainSuffixMatch);
        }  else if ("net.ethernet.eap.ca_path".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String path = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importEAPCAPath(path);
        }  else if ("net.ethernet.eap.caCertificateAliases".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String alias = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importEAPCaCertificateAliases(alias);
        }  else if ("net.ethernet.password".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String password = JSONUtil.getJSONValue(input, "value");
            return mNiEthernet.importPassword(password);
        }  else if ("net.wifi.enabled".equalsIgnoreCase(settingName)){
            boolean enabled = JSONUtil.getJSONValueBool(input, "value");
            return mNiWifi.importEnable(enabled);
        } else if ("net.wifi.ssid".equalsIgnoreCase(settingName)){
            String ssid = JSONUtil.getJSONValue(input, "value");
            return mNiWifi.importSSID(ssid);
        } else if ("net.wifi.authentication".equalsIgnoreCase(settingName)) {
            String auth = JSONUtil.getJSONValue(input, "value");
            return mNiWifi.importAuth(auth);
        } else if ("net.wifi.password".equalsIgnoreCase(settingName)){
            String password = JSONUtil.getJSONValue(input, "value");
            return mNiWifi.importPassword(password);
        } else if ("net.wifi.dhcp.enabled".equalsIgnoreCase(settingName)){
            boolean dhcp = JSONUtil.getJSONValueBool(input, "value");
            return mNiWifi.importDHCP(dhcp);
        } else if ("net.wifi.ip".equalsIgnoreCase(settingName)) {
            String ip = JSONUtil.getJSONValue(input, "value");
            return mNiWifi.importIP(ip);
        } else if ("net.wifi.netmask".equalsIgnoreCase(settingName)) {
            String mask = JSONUtil.getJSONValue(input, "value");
            return mNiWifi.importNetMask(mask);
        } else if ("net.wifi.prefixLength".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            int prefixLength = JSONUtil.getJSONValueInt(input, "value");
            return mNiWifi.importPrefixLength(prefixLength);
        } else if ("net.wifi.gateway".equalsIgnoreCase(settingName)) {
            String gateway = JSONUtil.getJSONValue(input, "value");
            return mNiWifi.importGateway(gateway);
        } else if ("net.wifi.dns1".equalsIgnoreCase(settingName)) {
            String dns1 = JSONUtil.getJSONValue(input, "value");
            return mNiWifi.importDNS1(dns1);
        } else if ("net.wifi.dns2".equalsIgnoreCase(settingName)) {
            String dns2 = JSONUtil.getJSONValue(input, "value");
            return mNiWifi.importDNS2(dns2);
        } else if ("time.timeZone".equalsIgnoreCase(settingName)){
            String tz = JSONUtil.getJSONValue(input, "value");
            return mTimeSettings.importTimezone(tz);
        } else if ("debug.adb.enabled".equalsIgnoreCase(settingName)){
            boolean adbEN = JSONUtil.getJSONValueBool(input, "value");
            return mDebugSettings.importAdbEnable(adbEN);
        } else if("debug.adb.tcp.enabled".equalsIgnoreCase(settingName)) {
            boolean adbTCPEN = JSONUtil.getJSONValueBool(input, "value");
            return mDebugSettings.importAdbTCPEnable(adbTCPEN);
        } else if("debug.adb.tcp.port".equalsIgnoreCase(settingName)) {
            int port = JSONUtil.getJSONValueInt(input, "value");
            return mDebugSettings.importAdbTCPPort(port);
        } else if ("debug.persist.log.enabled".equalsIgnoreCase(settingName)) {
            boolean logState = JSONUtil.getJSONValueBool(input, "value");
            return mDebugSettings.importPersistLogEnable(logState);
        } else if ("debug.persist.log.buffer".equalsIgnoreCase(settingName)) {
            String logBuffer = JSONUtil.getJSONValue(input, "value");
            return mDebugSettings.importPersistLogBuffer(logBuffer);
        } else if ("debug.persist.log.size".equalsIgnoreCase(settingName)) {
            int size = JSONUtil.getJSONValueInt(input, "value");
            return mDebugSettings.importPersistLogSize(size);
        } else if ("debug.persist.log.clear".equalsIgnoreCase(settingName)) {
            boolean clear = JSONUtil.getJSONValueBool(input, "value");
            return mDebugSettings.importPersistLogClear(clear);
        } else if ("hardware.audioOut.0.masterSoundLevel".equalsIgnoreCase(settingName)){
            int vol = JSONUtil.getJSONValueInt(input, "value");
            return mAudioSettings.importAudioVol(vol);
        } else if ("hardware.audioOut.0.masterSoundIndex".equalsIgnoreCase(settingName)){
            int vol = JSONUtil.getJSONValueInt(input, "value");
            return mAudioSettings.importAudioVolIndex(vol);
        } else if ("hardware.hdmi.audio.samplingrate".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            int samplingRate = JSONUtil.getJSONValueInt(input, "value");
            return mAudioSettings.importAudioFs(samplingRate);
        } else if ("security.certs.insert".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            // getObject returns the raw value, so both a single certificate object and an array of
            // them are accepted. A value that is neither, such as null or a plain string, fails
            // every instanceof test, so the call logs and returns false.
            Object jsonObject = JSONUtil.getObject(input, "value");
            if(jsonObject instanceof  JSONObject) {
                return mCertsSettings.importInsert((JSONObject) jsonObject);
            } else if(jsonObject instanceof JSONArray) {
                return mCertsSettings.importInsert((JSONArray) jsonObject);
            } else {
                Loge("import certs failed: " + jsonObject);
                return false;
            }
        } else if ("security.certs.update".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mCertsSettings.importUpdate(jsonObject);
        } else if ("security.certs.delete".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            // Uses the same object-or-array dispatch as insert, but with its own log text on
            // failure.
            Object jsonObject = JSONUtil.getObject(input, "value");
            if(jsonObject instanceof JSONObject) {
                return mCertsSettings.importDelete((JSONObject) jsonObject);
            } else if(jsonObject instanceof JSONArray) {
                return mCertsSettings.importDelete((JSONArray) jsonObject);
            } else {
                Loge("delete certs failed: " + jsonObject);
                return false;
            }
        } else if ("security.certs.enroll".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            // Enrollment follows the same pattern, while renew, sync, cancel and update below
            // accept only a single object.
            Object jsonObject = JSONUtil.getObject(input, "value");
            if(jsonObject instanceof JSONObject) {
                return mCertsSettings.importEnroll((JSONObject) jsonObject);
            } else if(jsonObject instanceof JSONArray) {
                return mCertsSettings.importEnroll((JSONArray) jsonObject);
            } else {
                Loge("enroll certs failed: " + jsonObject);
                return false;
            }
        } else if ("security.certs.renew".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mCertsSettings.importRenew(jsonObject);
        } else if ("security.certs.sync".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mCertsSettings.importSync(jsonObject);
        } else if ("security.certs.cancel".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mCertsSettings.importCancel(jsonObject);
        } else if ("schedule.calendars.insert".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mIcalSettings.importInsert(jsonObject);
        } else if ("schedule.calendars.update".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mIcalSettings.importUpdate(jsonObject);
        } else if ("schedule.calendars.delete".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mIcalSettings.importDelete(jsonObject);
        } else if ("app.solutions.insert".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            // Only solution insert accepts an array. Update, delete and sync read a single object.
            Object jsonObject = JSONUtil.getObject(input, "value");
            if (jsonObject instanceof JSONObject) {
                return mSolutionsSettings.importInsert((JSONObject) jsonObject);
            } else if(jsonObject instanceof JSONArray) {
                return mSolutionsSettings.importInsert((JSONArray) jsonObject);
            } else {
                Loge("import solution failed: " + jsonObject);
                return false;
            }
        } else if ("app.solutions.update".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mSolutionsSettings.importUpdate(jsonObject);
        } else if ("app.solutions.delete".equalsIgnoreCase(settingName) && isNorreLioPlayer()){
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mSolutionsSettings.importDelete(jsonObject);
        } else if ("app.solutions.sync".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            JSONObject jsonObject = JSONUtil.getJSONObject(input, "value");
            return mSolutionsSettings.importSync(jsonObject);
        } else if ("app.settings.console.disableUsbSmilUpdate".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            boolean disableUsbUpdate = JSONUtil.getJSONValueBool(input, "value");
            return mBasicSettings.importUSBSmilUpdateDisable(disableUsbUpdate);
        } else if ("app.settings.console.disableNetworkAccess".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            boolean disableNetwork = JSONUtil.getJSONValueBool(input, "value");
            return mBasicSettings.importNetworkAccessDisable(disableNetwork);
        } else if ("app.settings.console.disableUsbConfig".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            boolean disableUsbConfig = JSONUtil.getJSONValueBool(input, "value");
            return mBasicSettings.importUsbConfigDisable(disableUsbConfig);
        } else if ("app.settings.console.disableUsbDebug".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            boolean disableUsbDebug = JSONUtil.getJSONValueBool(input, "value");
            return mBasicSettings.importUsbDebugDisable(disableUsbDebug);
        } else if ("app.settings.console.disablePowerSaveTimer".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            boolean disableTimer = JSONUtil.getJSONValueBool(input, "value");
            return mBasicSettings.importDisablePowerSaveTime(disableTimer);
        } else if ("app.settings.console.powerSaveTimerTimeoutMinutes".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            int minutes = JSONUtil.getJSONValueInt(input, "value");
            return mBasicSettings.importPowerSaveTimerTimeoutMinutes(minutes);
        } else if ("app.settings.console.powerSaveTimerTimeoutAction".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            String value = JSONUtil.getJSONValue(input, "value");
            return mBasicSettings.importPowerSaveTimerTimeoutAction(value);
        } else if ("security.users.admin".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            JSONObject admin = JSONUtil.getJSONObject(input, "value");
            return mUsersSettings.importInsertAdmin(admin);
        }
        else if ("security.users.insert".equalsIgnoreCase(settingName) && isNorreLioPlayer()) {
            JSONObject newUser = JSONUtil.getJSONObject(input, "value");
            return mUsersSettings.importInsert(newUser);
        }

        // Reached for unknown names, for a null name, and for gated keys on non-player devices.
        // The log line does not tell these cases apart.
        Loge("not support setting: " + settingName);
        return false;
    }

    /**
     * Returns null, not an empty array, on non-player devices, so callers must check before
     * iterating.
     */
    public String[] getHDMIModes() {
        if(isNorreLioPlayer()) {
            return mVideoOutSettings.getHDMIModes();
        }
        return null;
    }

    /**
     * Off-platform the literal "not supported" comes back in place of a mode string, here and in
     * getHDMISetting.
     */
    public String getHDMIActiveMode(){
        if(isNorreLioPlayer()) {
            return mVideoOutSettings.getHDMIActiveMode();
        }
        return "not supported";
    }

    public String getHDMISetting(){
        if(isNorreLioPlayer()) {
            return mVideoOutSettings.getHDMISetting();
        }
        return "not supported";
    }

    public boolean setAppSwitch(String mode) {
        if(isNorreLioPlayer()) {
            return mBasicSettings.setAppSwitch(mode);
        }
        return false;
    }

    /**
     * No platform gate, unlike the other video-out queries.
     */
    public String[] getAvailableRotations(){
        return mVideoOutSettings.getAvailableRotations();
    }

    public boolean isHDCPAvailable(){
        if(isNorreLioPlayer()) {
            return mVideoOutSettings.isHDCPAvailable();
        }
        return false;
    }

    /**
     * The sub-folder is read once and used for both steps, so the prepared file and the collected
     * files share one folder. Only apps with the system shared user ID prepare the configuration:
     * Android 7.1 builds get a path of the debug folder plus the sub-folder plus "/ADAPI.txt",
     * KitKat builds get the no-argument form, and other versions skip this step. Collection then
     * runs on every recognised player.
     */
    public String getDebugLogs(String terminalId) {
        if(!isNorreLioPlayer()) return null;

        String subFolder = mDebugSettings.getDebugSubFolder();

        if(PackageUtil.isSystemSharedUserId(mContext)){
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                mBasicSettings.prepareXmpConf(mDebugSettings.getDebugFolder() + subFolder + "/ADAPI.txt");
            } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                mBasicSettings.prepareXmpConf();
            }
        }

        return mDebugSettings.collectDebugFiles(terminalId, subFolder);
    }

    public boolean isNetworkConfigApplied(){
        // Example: with Ethernet dirty and different and Wi-Fi clean, the result is false. With
        // both dirty but neither different, the result is true.
        if(!mNiEthernet.isDirty() && !mNiWifi.isDirty()){
            return true;
        }

        // once any interface is dirty, both must match the applied configuration
        return !(mNiEthernet.isDifferent() || mNiWifi.isDifferent());
    }

    /**
     * Off-platform this returns false, and devRESTGet below returns null, without consulting
     * basicSettings.
     */
    public boolean devRESTSet(String method, JSONObject jsonObject) {
        if(isNorreLioPlayer()) {
            return mBasicSettings.devRESTSet(method, jsonObject);
        }

        return false;
    }

    public JSONObject devRESTGet(String method) {
        if(isNorreLioPlayer()) {
            return mBasicSettings.devRESTGet(method);
        }

        return null;
    }

    /**
     * No platform gate, unlike the other basicSettings calls.
     */
    public void checkToken() {
        mBasicSettings.checkToken();
    }

    /**
     * This function apply configuration
     * @return true if all modified settings were applied
     */
    public boolean applyConfig() {
        // Uses non-short-circuit & so that every dirty object still gets apply() after an earlier
        // one fails. With && a failure would skip the rest. Example: Wi-Fi apply returns false and
        // time apply returns true, so both run and the result is false. When nothing is dirty the
        // result stays true.
        boolean iRet = true;

        for (baseSettings element : mSettings) {
            if (element.isDirty()) {
                iRet = iRet & element.apply();
            }
        }

        Logi("applyConfig,  ret = " + iRet);
        return iRet;
    }

    /**
     * this function resets configuration to default state
     */
    public void resetConfig() {
        // Calls reset on every object in list order, dirty or not, and returns nothing to report
        // failures.
        for (baseSettings element : mSettings) {
            element.reset();
        }
    }

    /**
     * this function export status to JSON array
     */
    public JSONArray exportStatus() {
        // Concatenates each object's status array in list order, skipping null arrays, then
        // appends the device identity items. An exception from a settings object, a JSON put or
        // either service lookup discards the whole array and returns null.
        try {
            JSONArray jaItems = new JSONArray();
            for (baseSettings element : mSettings) {
                JSONArray settings;
                settings = element.exportStatus();
                if (settings != null) {
                    for (int i = 0; i < settings.length(); i++) {
                        jaItems.put(settings.get(i));
                    }
                }
            }

            // Added only on non-player devices. On players, no item with this name is produced by
            // this block.
            if (!isNorreLioPlayer()) {
                jaItems.put(new JSONObject().put("name", "info.firmwareInfo.firmwareVersion").put("value",
                        getFirmwareVersion()));
            }

            jaItems.put(new JSONObject().put("name", "info.playerId").put("value", GetUUID()));
            jaItems.put(new JSONObject().put("name", "info.PCBRevision").put("value", getPCBVersion()));
            jaItems.put(new JSONObject().put("name", "info.PCBName").put("value", getPCBName()));
            jaItems.put(new JSONObject().put("name", "info.model").put("value", getModelName()));

            // An empty description is replaced by the model name. Off-platform,
            // getModelDescription returns "N/A", so that text is exported.
            String modelDescription = getModelDescription();
            if (!modelDescription.equals("")) {
                jaItems.put(new JSONObject().put("name", "info.modelDescription").put("value", modelDescription));
            } else {
                jaItems.put(new JSONObject().put("name", "info.modelDescription").put("value", getModelName()));
            }

            // System up-time comes from a static method of basicSettings, so it does not depend on
            // the instance's state.
            jaItems.put(new JSONObject().put("name", "info.system.upTime").put("value",  basicSettings.getSystemUpTime()));

            // Support is derived from the task manager service version. A version at or above the
            // numeric threshold reports true, and anything lower reports false.
            boolean have_clearCache = NorreLioTaskManagerService.getInstance(mContext).getVersion() >= 20200528;
            jaItems.put(new JSONObject().put("name", "features.clearCache.isSupported").put("value", have_clearCache));
            // The policy string is passed through JSONUtil.parseJSONString before being stored as
            // this item's value.
            jaItems.put(new JSONObject().put("name", "info.servicePolicy").put("value",
                    JSONUtil.parseJSONString(NorreLioSignageService.getInstance(mContext).getServicePolicy())));

            return jaItems;
        } catch (Exception e) {
            Loge("error in export, " + e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * this function export settings to JSON array
     */
    public JSONArray exportSettings() {
        // Same concatenation as exportStatus, in list order and skipping null arrays, but with no
        // extra identity items appended.
        try {
            JSONArray jaItems = new JSONArray();

            for (baseSettings element : mSettings) {
                JSONArray settings;
                settings = element.exportSettings();
                if (settings != null) {
                    for (int i = 0; i < settings.length(); i++) {
                        jaItems.put(settings.get(i));
                    }
                }
            }

            return jaItems;
        } catch (Exception e) {
            Loge("error in export, " + e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * this function returns a string containing the errors of all settings that report one
     *
     * @return concatenated getLastErrorMsg of all settings
     */
    public String getLastErrorMsg() {
        // Example: if only the object with tag "wifi" reports "timeout", the result is "[wifi:
        // timeout] " with a trailing space. With no errors it is the empty string, never null.
        String msg = "";

        for (baseSettings element : mSettings) {
            String err;
            err = element.getLastErrorMsg();
            if (err != null)
                msg += "[" + element.getTag() + ": " + err + "] ";
        }

        return msg;
    }

    /**
     * Function applies configuration from XML. used in NorreLio family devices
     * @input xml string encoded in JSON config
     * @result true if applied
     */
    public boolean applyConfigXML(JSONObject newConfig) {
        // Off-platform this returns false without passing the configuration on.
        if(isNorreLioPlayer()) {
            return mBasicSettings.applyConfiguration(newConfig);
        }
        return false;
    }

    /**
     * Off-platform this returns false without changing any password.
     */
    public boolean setAndroidPassword(String password) {
        if(isNorreLioPlayer()){
            return mBasicSettings.setPassword(password);
        }

        return false;
    }

    /**
     * On API 23 and later this uses isDeviceSecure, otherwise isKeyguardSecure. It has no platform
     * gate.
     */
    public boolean isAndroidPasswordProtected() {
        KeyguardManager km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return km.isDeviceSecure();
        else
            return km.isKeyguardSecure();
    }

    /**
     * True when basicSettings reports that a non-empty password is in use. Off-platform it is
     * always false.
     */
    public boolean isOEMPasswordProtected() {
        if (isNorreLioPlayer()) {
            return !mBasicSettings.isEmptyPasswordUsed();
        }
        return false;
    }


    /**
     * Error messages are logged unconditionally, unlike Logd, which depends on DEBUG.
     */
    private void Loge(final String msg) {
        Log.e(TAG, msg);
    }

    private void Logi(final String msg) {
    }

    private void Logd(final String msg) {
        if(DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
