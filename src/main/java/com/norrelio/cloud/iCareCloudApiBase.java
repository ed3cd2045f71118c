/*
 * Abstract base for a device cloud client. It defines the status, license scope, preference key,
 * task action and update status strings that subclasses and callers compare against, and it
 * declares the abstract API for licensing, pairing, tasks, heartbeats and downloads. Static
 * helpers keep host, pre-pair and feature settings in two private SharedPreferences files, and
 * getDownloadHost picks a download host from those settings, a built-in SKU table or a fixed
 * default. Instance helpers pass APK installs to AppUpdateUtil and log uptime and connected time
 * through LogFiles, using two Calendar fields as the last-record state. The nested
 * environmentParameters turns a configuration JSON into polling periods and server URLs.
 */
package com.norrelio.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.norrelio.compat.os.BuildCompat;
import com.norrelio.utility.AppUpdateUtil;
import com.norrelio.utility.JSONUtil;
import com.norrelio.utility.LogFiles;
import com.norrelio.utility.OnPackagedObserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance helpers here read mContext, but nothing in this class assigns it. A subclass must
 * set it before calling savePeriodsSettings, loadPeriodsSettings, the installApkFile overloads or
 * the logging methods.
 */
public abstract class iCareCloudApiBase {
    private static final String TAG = "iCareCloudApiBase";
    /**
     * Response status definition
     */
    public final static String ICARE_STATUS_SUCCESS = "OK";
    /**
     * This is the numeric-string counterpart of ICARE_STATUS_SUCCESS. A status check that tests
     * only one of the two strings would not match responses that use the other form.
     */
    public final static String ICARE_STATUS_SUCCESS_LEGANCY = "0";

    public final static String ICARE_STATUS_PERMISSION_DENIED = "PERMISSION.DENIED";
    public final static String ICARE_STATUS_SYS_INTERNAL_ERR = "SYSTEM.INTERNAL.ERROR";
    public final static String ICARE_STATUS_SYS_INTERNAL_FATAL_ERR = "SYSTEM.INTERNAL.FATAL_ERROR";
    public final static String ICARE_STATUS_DATA_INVALID_INPUT = "DATA.INVALID_INPUT";

    public final static String ICARE_STATUS_INVALID_INPUT_LEGANCY = "101";

    public final static String ICARE_STATUS_AUTH_FAIL = "AUTHORIZATION.FAIL";
    public final static String ICARE_STATUS_ACCOUNT_ID_NOT_EXISTS = "ACCOUNT.ID_NOT_EXISTS";
    public final static String ICARE_STATUS_OEM_ID_NOT_EXISTS = "OEM.ID_NOT_EXISTS";
    public final static String ICARE_STATUS_APP_ID_NOT_EXISTS = "APPLICATION.ID_NOT_EXISTS";
    public final static String ICARE_STATUS_OEM_ID_EXISTS = "OEM.ID_ALREADY_EXISTS";
    public final static String ICARE_STATUS_VIRTUAL_DEV_NOT_EXISTS = "VIRTUAL_DEVICE.ID_NOT_EXISTS";
    public final static String ICARE_STATUS_VIRTUAL_DEV_PARIRING_ID_NOT_EXISTS = "VIRTUAL_DEVICE.PAIRING_ID_NOT_EXISTS";
    public final static String ICARE_STATUS_HEARTBEAT_FAIL = "VIRTUALDEVICE.SET_VIRTUAL_DEVICE_HEARTBEAT.FAIL";
    public final static String ICARE_STATUS_PARING_CODE_INVALID = "PAIRING_CODE.INVALID";
    public final static String ICARE_STATUS_PAIRING_CODE_EXPIRED = "PAIRING_CODE.EXPIRED";
    public final static String ICARE_STATUS_USER_VALIDATION_FAIL = "USER.VALIDATION_FAIL";
    public final static String ICARE_STATUS_USER_ID_EXISTS = "USER.ID_ALREADY_EXISTS";
    public final static String ICARE_STATUS_USER_ID_NOT_EXISTS = "USER.ID_NOT_EXISTS";
    public final static String ICARE_STATUS_USER_NAME_NOT_EXISTS = "USER.NAME_NOT_EXISTS";
    public final static String ICARE_STATUS_GROUP_ID_EXISTS = "GROUP.ID_ALREADY_EXISTS";
    public final static String ICARE_STATUS_GROUP_ID_NOT_EXISTS = "GROUP.ID_NOT_EXISTS";
    public final static int DOWNLOAD_FILE_TIMEOUT = 60000;


    /**
     * This is the last fallback in getDownloadHost. It is used only when no non-empty custom host
     * is stored and no SKU entry matches the factory defaults.
     */
    private final static String DOWNLOAD_HOST = "https://files.vendor.example/";

    /***
     * License Scope definition
     */
    public final static String LICENSE_SCOPE_PAIRING = "NorreLioCare.pairing";
    public final static String LICENSE_SCOPE_HEARTBEAT_NORMAL = "NorreLioCare.heartbeat.normal";
    public final static String LICENSE_SCOPE_HEARTBEAT_LONG = "NorreLioCare.heartbeat.long";

    public final static String LICENSE_SCOPE_REMOTE_ASSISTANCE = "NorreLioCare.remoteAssistance";
    public final static String LICENSE_SCOPE_SCREENSHOT_NORMAL = "NorreLioCare.screenshot.normal";
    public final static String LICENSE_SCOPE_SCREENSHOT_LONG = "NorreLioCare.screenshot.long";

    public final static String LICENSE_SCOPE_POLICY = "NorreLioCare.devicePolicy";

    public final static String LICENSE_SCOPE_ALERT_EMAIL = "NorreLioCare.monitor.alertEmail";
    public final static String LICENSE_SCOPE_CLEAR_CACHE = "NorreLioCare.task.clearCache";
    public final static String LICENSE_SCOPE_CLEAR_DATA = "NorreLioCare.task.clearAppData";

    public final static String LICENSE_SCOPE_REPORT_HEALTH = "NorreLioCare.report.health";
    public final static String LICENSE_SCOPE_REPORT_DIAGNOSTIC = "NorreLioCare.report.diagnostic";

    public final static String LICENSE_SCOPE_TASK_CONFIGURATION = "NorreLioCare.task.setConfiguration";
    public final static String LICENSE_SCOPE_TASK_FIRMWARE_UPDATE = "NorreLioCare.task.remoteFirmwareUpdate";
    public final static String LICENSE_SCOPE_CONFIG_XML = "NorreLioCare.Task_System.Config.SystemSetting.Set";

    public final static String LICENSE_SCOPE_TASK_SCREENSHOT = "NorreLioCare.task.takeScreenshot";
    public final static String LICENSE_SCOPE_ACTIVITIES_LIST_HISTORY = "NorreLioCare.activities.list.history";
    public final static String LICENSE_SCOPE_REPORT_PLAY_PROOF = "NorreLioCare.report.play.proof";

    /***
     * shared preference definition
     */
    public final static String PREFS_LAST_LINCENSE = "lastLicense";
    public final static String PREFS_LAST_LINCENSE_SCOPE = "lastLicenseScope";
    public final static String PREFS_LAST_WARRANTY = "lastWarranty";
    public final static String PREFS_VID = "virtualID";
    public final static String PREFS_RETRY_COUNT = "taskRetryTimes";
    public final static String PREFS_LAST_PROGRESS_TASK_ID = "progressTaskId";
    public final static String PREFS_LAST_PROGRESS_TASK_STATUS = "progressTaskStatus";
    public final static String PREFS_LAST_COMPLETE_TASK_ID = "lastCompleteTaskId";
    public final static String PREFS_LAST_START_DATETIME = "lastStartDateTimeUTC";
    public final static String PREFS_VPID = "virtualPairedID";
    /**
     * PREFS_CLOUDAPI and PREFS_CLOUD_HOST name preference files, not keys. The enabled flag,
     * periods, key alias and password-policy timestamp are stored in the first. Host and pre-pair
     * values are stored in the second, which clearAPIHostSettings wipes in full.
     */
    public final static String PREFS_CLOUDAPI = "iCareServiceConfig";
    public final static String PREFS_ICARE_ENABLE = "iCareServiceEnabled";
    public final static String PREFS_PERIODS_CONFIG = "periodsConfig";
    public final static String PREFS_SECURITY_KEY_ALIAS = "keyAlias";
    public final static String PREFS_BACKUP = "BackUpData";
    public final static String PREFS_BACKUP_V1 = "BackUpDataV1a";
    /**
     * These host keys also serve as the field names of the JSON that loadCustomHostSettings
     * returns. That is why getDownloadHost can read PREFS_API_APP_UPDATE_HOST_NAME straight from
     * that object.
     */
    public final static String PREFS_API_HOST_NAME = "hostName";
    public final static String PREFS_API_HOST_PORT = "hostPort";
    public final static String PREFS_API_HOST_PROTOCOL = "hostProtocol";
    public final static String PREFS_API_APP_UPDATE_HOST_NAME = "hostNameAppUpdate";
    /**
     * The pre-pair token and device name share the PREFS_CLOUD_HOST file with the host settings,
     * so clearAPIHostSettings erases them as well.
     */
    public final static String PREFS_API_PREPAIR_TOKEN = "prepaireToken";
    public final static String PREFS_API_PREPAIR_DEV_NAME = "prepaireDevName";
    public final static String PREFS_CLOUD_HOST = "iCareServiceConfigHost";
    public final static String PREFS_DOWNLOAD_ID = "downloadId";
    public final static String PREFS_LAST_PASSWORD_POLICY_APPLY_TIMESTAMP = "lastPasswordPolicyApplyTimestamp";
    public final static String PREFS_LAST_SHADOW_SYNC_SUCCESS_TIMESTAMP = "lastShadowSyncSuccessTimestamp";
    /***
     * task action definition
     */
    //System task
    public static final String TASK_ACTION_REBOOT = "System.Reboot";
    public static final String TASK_ACTION_CHECK_FIRMWARE = "System.Firmware.Check";
    public static final String TASK_ACTION_INSTALL_FIRMWARE = "System.Firmware.Install";
    public static final String TASK_ACTION_INSTALL_SOFTWARE = "System.Software.Install";
    public static final String TASK_ACTION_APP_SWITCH = "System.App.Switch";
    public static final String TASK_ACTION_CONFIG_NEWTWORK_SETTINGS = "System.Config.NetworkSetting.Set";
    public static final String TASK_ACTION_CONFIG_BASIC_SETTINGS = "System.Config.BasicSetting.Set";
    public static final String TASK_ACTION_CONFIG_IADEACARE_SETTINGS = "System.Config.NorreLioCareSetting.Set";
    public static final String TASK_ACTION_CONFIG_XML = "System.Config.SystemSetting.Set";
    public static final String TASK_ACTION_REPORT_LOGS = "System.Debug.CollectLog";
    public static final String TASK_ACTION_REMOTECONTROL_START = "System.RemoteControl.Start";
    public static final String TASK_ACTION_REMOTECONTROL_STOP = "System.RemoteControl.Stop";
    public static final String TASK_ACTION_REMOTECONTROL_KEEPALIVE = "System.RemoteControl.KeepAlive";
    public static final String TASK_ACTION_REQ_SCREENSHOT = "System.TakeScreenshot";
    public static final String TASK_ACTION_RELOAD_LICENSE = "System.App.ReloadLicense";
    public static final String TASK_ACTION_SYNC_DEVICE = "NorreLioCare.Device.Sync";

    public static final String TASK_ACTION_CONFIG_REFRESH_CURRENT_SETTINGS = "System.Config.CurrentSettings.Refresh";
    public static final String TASK_ACTION_CONFIG_REFRESH_CALENDARS = "System.Config.Calendar.Refresh";
    public static final String TASK_ACTION_CONFIG_REFRESH_AVAILABLE_OPTIONS = "System.Config.AvailableOptions.Refresh";
    public static final String TASK_ACTION_CONFIG_LOCAL_PASSWORD = "System.Local.Password.Set";
    public static final String TASK_ACTION_ACTIVE_MODE = "System.ActiveMode";
    public static final String TASK_ACTION_CLEAR_DATA = "System.ClearAppData";
    public static final String TASK_ACTION_CLEAR_CACHE = "System.ClearCache";
    /*----------------------------------- task status -------------------------------*/
    public static final String TASK_STATUS_PROGRESS = "progress";
    public static final String TASK_PROGRESS_DOWNLOADING = "downloading";
    public static final String TASK_PROGRESS_INSTALLING = "installing";

    public static final String TASK_STATUS_FINISH = "finish";
    public static final String TASK_STATUS_TERMINATED = "terminated";
    public static final String UPDATE_STATUS_UNKNOWN = "UPDATE_STATUS_UNKNOWN";
    public static final String UPDATE_STATUS_WAITING_CHECK = "WAITING_CHECK";
    public static final String UPDATE_STATUS_WAITING_REBOOT = "WAITING_REBOOT";
    public static final String UPDATE_STATUS_CHECKING = "CHECKING";
    public static final String UPDATE_STATUS_DOWNLOADING = "DOWNLOADING";
    public static final String UPDATE_STATUS_WAITING_INSTALL = "WAITING_INSTALL";
    public static final String UPDATE_STATUS_INSTALLING = "INSTALLING";
    public static final String UPDATE_STATUS_CHECK_FAILED = "CHECK_FAILED";
    public static final String UPDATE_STATUS_DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    public static final String UPDATE_STATUS_INSTALL_FAILED = "INSTALL_FAILED";

    public static final int MSG_DOWNLOADING = 100;
    public static final int MSG_PACKAGE_INSTALLED = 101;
    public static final int MSG_PACKAGE_DELETED = 102;
    public static final int MSG_CLEAR_CACHE = 103;
    public static final int MSG_CLEAR_DATA = 104;

    public enum PRECONDITION_STATUS{
        PROGRESS,
        FINSIAH_FAIL,
        FINSIH_SUCCESS,
        UNKNOWN_FAIL,
        PENDIING
    }

    protected Context mContext;
    protected environmentParameters mEnvironmentParameters;
    protected Handler mHandler;
    /**
     * updateConnectedTime reads this flag to decide whether the time since the previous record
     * counts as connected time. Nothing in this class changes it from false, so that decision
     * depends on a subclass setting it.
     */
    protected boolean mLastConnectedStatus = false;

    public static final int API_VER = 1;
    /**
     * This stays null until the first updateUpTime call. While it is null, isUpTimeNeedUpdate
     * returns true and logNewDevice logs a null time.
     */
    private Calendar mLastUpTimeRecord = null;
    /**
     * This stays null until the first updateConnectedTime call. While it is null,
     * isConnectedTimeNeedUpdate returns true and isNewDayArrival returns false.
     */
    private Calendar mLastConnectedTimeRecord = null;


    /**
     * This static table is shared by every instance. Each entry carries sku, host, port, protocol
     * and downloadHost fields, and getDownloadHost matches the sku field against the device's
     * factory default SKUs.
     */
    protected static List<JSONObject> mSKUSettings = new ArrayList<JSONObject>();
    static {
        // JSONObject.put declares a checked JSONException, which is swallowed here. If it were
        // thrown, the table would stay empty and getDownloadHost would skip straight to
        // DOWNLOAD_HOST.
        try {
            mSKUSettings.add(new JSONObject()
                    .put("sku", "EMS-Accenture")
                    .put("host", "api.customer-sku.example")
                    .put("port", 443)
                    .put("protocol", "https")
                    .put("downloadHost", "https://files.customer-sku.example/")
            );
        } catch (Exception e) {
        }
    }

    public static String getDownloadHost(Context context) {
        // Custom host from preferences first, then the host of a matching factory default SKU,
        // then the built-in download host.
        String tmpDownloadHost = null;

        // loadCustomHostSettings always fills this key, with "" when nothing is stored. An unset
        // custom host therefore fails the isEmpty test and moves on to the SKU search, and any
        // exception here does the same.
        try{
            JSONObject setting = loadCustomHostSettings(context);
            tmpDownloadHost = setting.getString(iCareCloudApiBase.PREFS_API_APP_UPDATE_HOST_NAME);

            if (!tmpDownloadHost.isEmpty()) {
                Log.i(TAG, "getDownloadHost from pref: " + tmpDownloadHost );
                return tmpDownloadHost;
            }
        }catch (Exception e){
        }

        try{
            // Entries are checked in list order, and the first one whose sku is in the factory
            // default set wins.
            Set<String> sDefaultSKUs = BuildCompat.ADAPI.FACTORY_DEFAULTS;
            for (int i=0; i<mSKUSettings.size(); i++) {
                String sku = mSKUSettings.get(i).getString("sku");
                if (sDefaultSKUs.contains(sku)){
                    tmpDownloadHost = mSKUSettings.get(i).getString("downloadHost");
                    Log.i(TAG, "getDownloadHost from default SKU: " + tmpDownloadHost + ", sku: " + sku );
                    return tmpDownloadHost;
                }
            }
        }catch (Exception e){
            // A failure such as a missing "sku" or "downloadHost" field ends the SKU search early,
            // and the method then returns DOWNLOAD_HOST.
            Log.e(TAG, "getDownloadHost failed: " + e);
        }

        Log.i(TAG, "getDownloadHost from default: " + DOWNLOAD_HOST);
        return DOWNLOAD_HOST;
    }

    /**
     * Install APK file
     */
    public boolean installApkFile(String apkFileName){
        // Both shorter overloads pass userId 2 to the three-argument form, and this one also
        // passes a null observer.
        return installApkFile(apkFileName, null,2);
    }

    public boolean installApkFile(String apkFileName, OnPackagedObserver onPackagedObserver){
        return installApkFile(apkFileName, onPackagedObserver,2);
    }

    /**
     * A fresh AppUpdateUtil is built for each call. The boolean returned is whatever its
     * installApk reports.
     */
    public boolean installApkFile(String apkFileName, OnPackagedObserver onPackagedObserver, int userId){
        AppUpdateUtil appUpdate = new AppUpdateUtil(mContext);
        return appUpdate.installApk(apkFileName, onPackagedObserver, userId);
    }

    /**
     * This is the package-installer session variant. The package name, session callback and
     * handler go unchanged to AppUpdateUtil, and a new utility object is built for each call as in
     * the other overloads.
     */
    public boolean installApkFile(String apkFileName, String packageName, PackageInstaller.SessionCallback callback, Handler handler){
        AppUpdateUtil appUpdate = new AppUpdateUtil(mContext);
        return appUpdate.installApk(apkFileName, packageName, callback, handler);
    }

    /**
     * Save iCare API provision server settings
     */
    public static void saveCustomHostSettings(
            Context context,
            String hostName,
            int hostPort,
            String hostProtocol,
            String hostNameAppUpdate
    ){
        // Only supplied values are written. A null string or a port of 0 or less leaves the stored
        // value untouched, so saveCustomHostSettings(ctx, "h", 0, null, null) changes only the
        // host name. apply() updates the in-memory preferences at once and writes to disk
        // asynchronously.
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUD_HOST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (hostName != null)editor.putString(PREFS_API_HOST_NAME, hostName);
        if (hostPort > 0)editor.putInt(PREFS_API_HOST_PORT, hostPort);
        if (hostProtocol != null)editor.putString(PREFS_API_HOST_PROTOCOL, hostProtocol);
        if (hostNameAppUpdate != null)editor.putString(PREFS_API_APP_UPDATE_HOST_NAME, hostNameAppUpdate);

        editor.apply();
    }


    /**
     * Load iCare API provision server custom settings
     */
    public static JSONObject loadCustomHostSettings(Context context){
        // The result always holds all four keys, with "" for missing strings and 0 for a missing
        // port. An empty host name therefore means "not configured". The JSONException that put
        // declares is ignored, and the method never returns null.
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUD_HOST, Context.MODE_PRIVATE);
        JSONObject settings = new JSONObject();

        if (pref == null) return settings;

        String hostName = pref.getString(PREFS_API_HOST_NAME, "");
        int hostPort  = pref.getInt(PREFS_API_HOST_PORT, 0);
        String hostProtocol = pref.getString(PREFS_API_HOST_PROTOCOL, "");
        String hostNameAppUpdate = pref.getString(PREFS_API_APP_UPDATE_HOST_NAME, "");

        try {
            settings.put(PREFS_API_HOST_NAME, hostName);
            settings.put(PREFS_API_HOST_PORT, hostPort);
            settings.put(PREFS_API_HOST_PROTOCOL, hostProtocol);
            settings.put(PREFS_API_APP_UPDATE_HOST_NAME, hostNameAppUpdate);
        } catch (Exception e) {
        }

        return settings;
    }

    /**
     * The default reports that no host settings were obtained. Subclasses may override it to load
     * them from another source.
     */
    public boolean getHostSettingsFromNorreLioConfig(){ return false;}

    public static void savePrepairSettings(
            Context context,
            String prepaireToken,
            String prepaireDevName
    ){
        // Null arguments are skipped, so a call can update the token without clearing a stored
        // device name, or the other way round.
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUD_HOST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (prepaireToken != null)editor.putString(PREFS_API_PREPAIR_TOKEN, prepaireToken);
        if (prepaireDevName != null)editor.putString(PREFS_API_PREPAIR_DEV_NAME, prepaireDevName);

        editor.apply();
    }

    /**
     * Both keys are always present in the result, with "" when nothing has been saved or after
     * clearAPIHostSettings.
     */
    public static JSONObject loadPrepairSettings(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUD_HOST, Context.MODE_PRIVATE);
        JSONObject settings = new JSONObject();

        if (pref == null) return settings;

        String prepairToken = pref.getString(PREFS_API_PREPAIR_TOKEN, "");
        String prepairDevName = pref.getString(PREFS_API_PREPAIR_DEV_NAME, "");

        try {
            settings.put(PREFS_API_PREPAIR_TOKEN, prepairToken);
            settings.put(PREFS_API_PREPAIR_DEV_NAME, prepairDevName);
        } catch (Exception e) {
        }

        return settings;
    }

    /**
     * Both pre-pair hooks do nothing here: the getter reports false and the confirm step is a
     * no-op unless a subclass overrides them.
     */
    public boolean getPrePairSettingsFromNorreLioConfig() { return false; }
    public void confirmPrePairSettings() { }

    /**
     * The periods are stored as JSON text in the PREFS_CLOUDAPI file. A null argument writes
     * nothing, so the previously saved periods stay in place.
     */
    public void savePeriodsSettings(JSONObject periods){
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_CLOUDAPI, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (periods != null)editor.putString(PREFS_PERIODS_CONFIG, periods.toString());

        editor.apply();
    }

    /**
     * If nothing has been saved, "" is passed to JSONUtil.parseJSONString, and its result on that
     * input is returned unchanged.
     */
    public JSONObject loadPeriodsSettings(){
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_CLOUDAPI, Context.MODE_PRIVATE);

        String val = pref.getString(PREFS_PERIODS_CONFIG, "");

        return JSONUtil.parseJSONString(val);
    }

    /**
     * clear() removes every entry in PREFS_CLOUD_HOST, which covers host name, port, protocol,
     * update host and the pre-pair values. getDownloadHost then falls back to the SKU table or the
     * default.
     */
    public static void clearAPIHostSettings(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUD_HOST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Set iCare Cloud Api enabled
     */
    public static void setICareEnabled(Context context, boolean enabled){
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUDAPI, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFS_ICARE_ENABLE, enabled);
        editor.apply();
    }

    /**
     * check iCare cloud Api enabled
     */
    public static boolean getICareEnabled(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUDAPI, Context.MODE_PRIVATE);

        if (pref != null)
            return pref.getBoolean(PREFS_ICARE_ENABLE, false);
        return false;
    }

    /**
     * Checked if the pref exists
     */
    public static boolean isPrefExists(Context context, String fileName, String libKey){
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        if (pref != null)
            return pref.contains(libKey);
        return false;
    }

    /**
     * This returns "" when no alias has been stored, so callers should treat an empty string as
     * "no alias".
     */
    public static String getSecurityKeyAlias(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUDAPI, Context.MODE_PRIVATE);

        if (pref != null)
            return pref.getString(PREFS_SECURITY_KEY_ALIAS, "");
        return null;
    }
    public static void setSecurityKeyAlias(String alias, Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUDAPI, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFS_SECURITY_KEY_ALIAS, alias);
        editor.apply();
    }

    /**
     * This returns 0 when no timestamp has been stored. The value is returned exactly as
     * setLastPasswordPolicyApplyTimestamp stored it, with no unit conversion.
     */
    public static long getLastPasswordPolicyApplyTimestamp(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUDAPI, Context.MODE_PRIVATE);

        if (pref != null)
            return pref.getLong(PREFS_LAST_PASSWORD_POLICY_APPLY_TIMESTAMP, 0);

        return 0;
    }

    public static void setLastPasswordPolicyApplyTimestamp(long timestamp, Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFS_CLOUDAPI, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREFS_LAST_PASSWORD_POLICY_APPLY_TIMESTAMP, timestamp);
        editor.apply();
    }

    /**
     * License Capability
     */
    abstract public boolean haveCapability(String capability);

    abstract public boolean getLicenseScope();
    abstract public boolean getLicenseScopeFromCache();
    abstract public boolean getWarranty();
    abstract public boolean getWarrantyFromCache();
    abstract public boolean getLicenses();
    abstract public boolean getLicenseFromCache();
    abstract public boolean getToken();
    /**
     * The default token check does nothing. Subclasses that need a check must override it.
     */
    public void checkToken() { }
    abstract public boolean isDebugBuild();

    /**
     * API for update available options data to cloud
     */
    abstract public boolean updateAvailableOptions(JSONArray availableOptions);
    /**
     * API for update current settings  data to cloud
     */
    abstract public boolean updateCurrentSettings();

    /**
     * API for update to sync device data to cloud
     */
    abstract public boolean syncShadowDevice();


    /**
     * API for configuration sync (version 1)
     */
    abstract public boolean syncEnvironmentParameters();
    /**
     * API to get task list
     */
    abstract public boolean getTaskList();
    abstract public JSONObject getFlowInfo();
    abstract public void resetFlowInfo();

    abstract public int getHttpRetryCount();
    abstract public void resetHttpRetryCount();

    abstract public String getHttpText(String url);

    /**
     * API to process task list
     */
    abstract public boolean doTaskList();
    /**
     * API to send hearb beat
     */
    abstract public boolean HeartBeat();

    /**
     * Status code of the last heartbeat
     */
    abstract public String getLastHeartbeatStatusCode();

    abstract public void cleanLastHeartbeatStatus();

    abstract public long getActiveModeTime();

    abstract public String getLastSyncTime();

    /**
     * API to take screenshot
     */
    abstract public boolean Screenshot();

    abstract public  boolean Screenshot(String interval);

    abstract public boolean acquireParingCode();

    abstract public String getParingCode();

    abstract public boolean waitForScanResult();

    abstract public void syncPairInfo();

    abstract public boolean confirmPaired();

    abstract public boolean IsPairFinished();

    abstract public boolean IsDeviceUnpaired();

    abstract public boolean isPairInfoExist();

    abstract public void clearPairInfo();

    abstract public boolean unPair();

    /**
     * Both CA hooks report success by default, so a subclass without CA handling never blocks a
     * caller on them.
     */
    public boolean rotateCA() { return true;};
    public boolean CAExchanged() { return true;};

    /**
     * API to download file
     */
    abstract public String DownloadFile(String fileName);

    /**
     * iCare version
     */
    abstract public String getICareVersionName();

    /**
     * iCare build time
     */
    abstract public String getBuildTime();

    /**
     * iCare version
     */
    abstract public String getICareVersionNameShort();

    /**
     * iCare version
     */
    abstract public int getICareVersionCode();

    /**
     * return activate host domain settings
     */
    abstract public JSONObject getActivateHostSettings();

    /**
     * Both key and token requests return null unless overridden, so callers have to handle a null
     * result.
     */
    public  JSONObject getKeysAsync (JSONObject keySet, JSONObject keyMap){
        return null;
    }
    public  JSONObject getIdTokenAsync (JSONObject subject, JSONObject payload){ return null; }

    abstract public int getLastHttpRetCode();
    abstract public void setLocalhostMagicToken(String magicToken);


    abstract public void release();

    /**
     * Normal logging
     */
    public JSONObject getSatisticsData(boolean bEmptyStatisticsData){
        return LogFiles.getSatisticsData(mContext, bEmptyStatisticsData);
    }

    /**
     * This passes false to LogFiles.clearSatisticsData, while logNewDevice passes true. The two
     * differ only by that flag, whose effect LogFiles defines.
     */
    public void clearSatisticsData(){
        LogFiles.clearSatisticsData(mContext, false);
    }
    /**
     * New device log settings
     */
    public void logNewDevice(){
        // The statistics are reset first, so the "-1" marker records written next begin the new
        // device's data.
        LogFiles.clearSatisticsData(mContext, true);//reset satistics data
        // The current record times are passed as they stand. They are null if no connected-time or
        // uptime update has happened yet on this instance.
        LogFiles.log(mContext, mLastConnectedTimeRecord, "-1", LogFiles.LogType.TYPE_CONNTIME);
        LogFiles.log(mContext, mLastUpTimeRecord, "-1", LogFiles.LogType.TYPE_UPTIME);
    }
    /**
     * Updates uptime procedure
     */
    public void updateUpTime()
    {
        // The logged value is the number of milliseconds since the previous call, or 0 on the
        // first call. For example, a previous record at 10:00:00 and a call at 10:00:50 log
        // "50000". The record is then replaced, so the next interval starts from now.
        Calendar timer = Calendar.getInstance();
        long diffMilliSeconds = 0;

        if(mLastUpTimeRecord != null)
            diffMilliSeconds = (timer.getTimeInMillis() - mLastUpTimeRecord.getTimeInMillis());

        mLastUpTimeRecord = timer;

        LogFiles.log(mContext, timer, "" + diffMilliSeconds, LogFiles.LogType.TYPE_UPTIME);
    }

    /**
     * The source code defaults to 1 when connected and -1 when not, and it is appended to the
     * logged interval.
     */
    public void updateConnectedTime(boolean isConnected) { updateConnectedTime(isConnected, isConnected? 1:-1);}

    /**
     * Time is counted only when the device is connected now, mLastConnectedStatus is also true and
     * a previous record exists. Otherwise 0 is logged. For example, connected with the last record
     * 59 seconds old logs "59000 1", while a disconnected call logs "0 -1".
     */
    public void updateConnectedTime (boolean isConnected, int connectedSrc){
        Calendar timer = Calendar.getInstance();
        long diffMilliSeconds = 0;

        if (isConnected) {
            if (mLastConnectedStatus) {
                if (mLastConnectedTimeRecord != null) {
                    diffMilliSeconds = (timer.getTimeInMillis() - mLastConnectedTimeRecord.getTimeInMillis());
                }
            }
        }

        // The record is replaced even when disconnected, so the next connected interval is
        // measured from this call and the offline gap is not counted.
        mLastConnectedTimeRecord = timer;

        LogFiles.log(mContext, timer, "" + diffMilliSeconds + " " + connectedSrc, LogFiles.LogType.TYPE_CONNTIME);
    }

    private static final long DEF_UPTIME_UPDATE_PERIOD = 50000; //50 seconds
    private static final long DEF_CONNECTEDTIME_UPDATE_PERIOD = 59000; //59 seconds

    /**
     * This returns true when no uptime has been recorded yet, or when more than 50000 ms have
     * passed. An elapsed time of exactly 50000 ms still returns false.
     */
    public boolean isUpTimeNeedUpdate() {
        boolean bRet = false;
        try{
            if(mLastUpTimeRecord == null) {
                Log.i(TAG, "mLastUpTimeRecord is null, return true");
                return true;
            }
            Calendar timer = Calendar.getInstance();
            if ((timer.getTimeInMillis() - mLastUpTimeRecord.getTimeInMillis()) > DEF_UPTIME_UPDATE_PERIOD)
                bRet = true;
        }catch (Exception e){
        }

        return bRet;
    }

    /**
     * This uses the same rule as isUpTimeNeedUpdate but with the 59000 ms period: true if there is
     * no record, or if more than 59 seconds have strictly passed.
     */
    public boolean isConnectedTimeNeedUpdate()
    {
        boolean bRet = false;
        try{
            if(mLastConnectedTimeRecord == null){
                Log.d(TAG, "mLastConnectedTimeRecord is null, return true");
                return true;
            }
            Calendar timer = Calendar.getInstance();
            if ((timer.getTimeInMillis() - mLastConnectedTimeRecord.getTimeInMillis()) > DEF_CONNECTEDTIME_UPDATE_PERIOD)
                bRet = true;

        }catch (Exception e){
        }

        return bRet;
    }

    /**
     * Only the DAY_OF_YEAR field of the current time is compared with that of the last
     * connected-time record. The method returns false until updateConnectedTime has created a
     * record.
     */
    public boolean isNewDayArrival()
    {
        boolean bRet = false;
        try{
            if(mLastConnectedTimeRecord == null){
                Log.d(TAG, "mLastConnectedTimeRecord is null, return true");
                return false;
            }
            Calendar timer = Calendar.getInstance();

            if (timer.get(Calendar.DAY_OF_YEAR) != mLastConnectedTimeRecord.get(Calendar.DAY_OF_YEAR) )
                bRet = true;

        }catch (Exception e){
        }

        return bRet;
    }

    /**
     * Utility functions
     */

    /***
     * convert string data to JSONObject
     */
    public static JSONObject convert2JSON(String data){
        JSONObject info;
        try {
            info = new JSONObject(data);
            return info;
        } catch (Exception e) {

        }
        /* decode data */
        try {

            // new String(byte[]) decodes the bytes using the platform default charset.
            String decoded = new String(Base64.decode(data, Base64.DEFAULT));
            info = new JSONObject(decoded);
            return info;
        } catch (Exception e) {

        }

        return null;
    }

    /***
     * Get short name of the input file name
     */
    public static String getShortName(String interval){
        if (interval.length() < 10)
            return interval;
        String szDate = interval.substring(interval.length() - 10);
        return szDate;
    }

    /**
     * The environment parameter for init stage
     */
    public class environmentParameters{
        /**
         * optInt returns 0 for a missing or non-numeric field, so any period the configuration
         * omits becomes 0.
         */
        class ConfigPeriods {
            public final int currentSettings;
            public final int availableOptions;
            public final int screenshot;
            public final int checkUpdate;
            public final int heartbeat;
            public final int task;
            public final int license;
            public final int shadowDevice;

            public ConfigPeriods(JSONObject jsonObject){
                if (jsonObject == null)
                    jsonObject = new JSONObject();

                currentSettings =   jsonObject.optInt("currentSettings");
                availableOptions =  jsonObject.optInt("availableOptions");
                screenshot =        jsonObject.optInt("screenshot");
                checkUpdate=        jsonObject.optInt("checkUpdate");
                heartbeat =         jsonObject.optInt("heartbeat");
                task =              jsonObject.optInt("task");
                license =           jsonObject.optInt("license");
                shadowDevice=       jsonObject.optInt("shadowDevice");
            }
        }

        /**
         * The argument is null when "servers" is missing. In that case each lookup below throws,
         * the exception is caught, and the field is set to null.
         */
        class Servers {
            public final String uiUrl;
            public final String apiUrl;
            public final String fileUrl;
            public final String firmwareListPath;
            public final String apkListPath;

            public Servers(JSONObject jsonObject){
                String tempString;

                // A URL is null when its section object ("ui", "api" or "file") is missing, but ""
                // when the section exists without a "url" field, because optString defaults to "".
                try {
                    tempString = jsonObject.optJSONObject("ui").optString("url");
                } catch (Exception e) {
                    tempString = null;
                }
                uiUrl= tempString;

                try {
                    tempString = jsonObject.optJSONObject("api").optString("url");
                } catch (Exception e) {
                    tempString = null;
                }
                apiUrl= tempString;

                try {
                    tempString = jsonObject.optJSONObject("file").optString("url");
                } catch (Exception e) {
                    tempString = null;
                }
                fileUrl =tempString;

                try {
                    // A missing level anywhere in file, metadata, firmware makes the chained
                    // optJSONObject call return null. The next call then throws, and the path is
                    // set to null.
                    tempString = jsonObject.optJSONObject("file").optJSONObject("metadata").optJSONObject("firmware").optString("firmwareListPath");
                } catch (Exception e) {
                    tempString = null;
                }
                firmwareListPath= tempString;

                try {
                    tempString = jsonObject.optJSONObject("file").optJSONObject("metadata").optJSONObject("apk").optString("apkListPath");
                } catch (Exception e) {
                    tempString = null;
                }
                apkListPath=tempString;
            }
        }

        public final ConfigPeriods configPeriods;
        public final Servers servers;

        public environmentParameters(JSONObject jsonObject){
            if (jsonObject == null)
                jsonObject = new JSONObject();

            configPeriods= new ConfigPeriods(jsonObject.optJSONObject("configPeriods"));
            servers= new Servers(jsonObject.optJSONObject("servers"));
        }

        /**
         * The output is a debug dump with one "name: value" line per parsed field. Null URLs print
         * as "null".
         */
        @Override
        public  String  toString () {
            String str = "";
            str += "configPeriods.currentSettings: " + configPeriods.currentSettings + "\n";
            str += "configPeriods.availableOptions: " + configPeriods.availableOptions + "\n";
            str += "configPeriods.screenshot: " + configPeriods.screenshot + "\n";
            str += "configPeriods.checkUpdate: " + configPeriods.checkUpdate + "\n";
            str += "configPeriods.heartbeat: " + configPeriods.heartbeat + "\n";
            str += "configPeriods.task: " + configPeriods.task + "\n";
            str += "configPeriods.license: " + configPeriods.license + "\n";
            str += "configPeriods.shadowDevice: " + configPeriods.shadowDevice + "\n";

            str += "servers.uiUrl: " + servers.uiUrl + "\n";
            str += "servers.apiUrl: " + servers.apiUrl + "\n";
            str += "servers.fileUrl: " + servers.fileUrl + "\n";
            str += "servers.firmwareListPath: " + servers.firmwareListPath+ "\n";
            str += "servers.apkListPath: " + servers.apkListPath + "\n";

            return str;
        }
    }

}
