/*
 * Holds debug settings imported as strings, compares them with the device, and writes them back:
 * ADB over USB and TCP through a global setting and system properties, and persistent logging
 * through the signage service. A caller imports values, then apply checks isDifferent and isValid
 * before running configADB and configPersistLog for each group that has an imported value; reset
 * clears every imported value. Null in any field means the value was not imported, and the device
 * value is kept. The export methods read live device state, not imported values. Debug logs are
 * collected into a zip in the download folder, either through a bug report or, when the app shares
 * the system user id, through a usb-debug init service that is polled.
 */
package com.norrelio.deviceinfo;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.norrelio.cloud.NorreLioSignageService;
import com.norrelio.utility.FileUtil;
import com.norrelio.utility.LogFiles;
import com.norrelio.utility.PackageUtil;
import com.norrelio.utility.ReflectionUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

//
// Object class for device debug settings
//
// 1. import functions: store values imported from a JSON.
// 2. reset function: clear the internal data.
// 3. apply function: change device's setting with internal data.
// 4. get functions: return the real device setting.
//
public class debugSettings extends baseSettings {

    /**
     * Used for the content resolver and for the service, package and log-folder helpers; every
     * device read and write here goes through it.
     */
    private Context mContext;

    // internal variables
    private String mAdbEnable = null;
    /**
     * Imported values are kept as strings, like mAdbEnable above. Null means not imported, and
     * that setting is then left as it is on the device.
     */
    private String mAdbTCPEnable = null;
    /**
     * Port as a decimal string. It is read only by setAdbTCPEnable when TCP is turned on, and by
     * isDifferent when TCP is imported as true.
     */
    private String mAdbTCPPort = null;
    private String mPersistLogEnable = null;
    private String mPersistLogBuffer = null;
    private String mPersistLogSize = null;
    /**
     * Clear is not a device state. It is only passed in the options Bundle, and a "true" value
     * makes isDifferent report a difference on every call.
     */
    private String mPersistLogClear = null;

    public debugSettings(Context context) {
        mContext = context;
        TAG = "debugSettings";
    }

    /**
     * Only the value 1 counts as on, and any failure to read the setting gives false.
     */
    private boolean getAdbEnabled() {
        boolean enabled = false;
        try {
            enabled = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED) == 1;
        } catch (Exception e) {
        }
        return enabled;
    }

    /**
     * TCP counts as on whenever the port property holds a positive number, so a written port of 0
     * reads as off.
     */
    private boolean getAdbTCPEnabled() {
        return (getAdbTCPPort() > 0);
    }

    private int getAdbTCPPort() {
        // KitKat and older keep the port in persist.sys.adb.tcp, and newer releases keep it in
        // service.adb.tcp.port. setAdbTCPEnable picks the same name, so reads and writes stay in
        // step. A missing or non-numeric value gives port 0.
        String prop = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) ? "persist.sys.adb.tcp" : "service.adb.tcp.port";
        int port = 0;
        try {
            port = Integer.parseInt(ReflectionUtil.getSystemProperty(prop, "0"));
        } catch (Exception e) {
        }
        return port;
    }

    private boolean setAdbEnable(boolean enable) {
        // An exception from putInt is not caught here and passes up to configADB and apply; the
        // return value is always true.
        Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, enable ? 1 : 0);
        return true;
    }

    private boolean setAdbTCPEnable(boolean enable) {
        String prop = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) ? "persist.sys.adb.tcp" : "service.adb.tcp.port";
        int port;
        // Enabled with an imported port 5556 writes "5556". Enabled with no port imported writes
        // the default 5555. Disabled writes "0", which getAdbTCPEnabled reads as off.
        if (enable) {
            if (null != mAdbTCPPort) {
                try {
                    port = Integer.parseInt(mAdbTCPPort);
                } catch (Exception e) {
                    port = 5555;
                }
            } else {
                port = 5555;
            }
        } else {
            port = 0;
        }
        ReflectionUtil.setSystemProperty(prop, Integer.toString(port));
        return true;
    }

    /**
     * ADB is switched off first and turned back on only after the TCP property is written, so the
     * TCP change is made while ADB is off. The saved orgADBEnable lets a run with only a TCP value
     * end in the device's earlier ADB state.
     */
    private boolean configADB() {
        boolean orgADBEnable = getAdbEnabled();

        setAdbEnable(false); // temporarily disable ADB
        // An explicit ADB "false" always writes TCP off. A null mAdbTCPEnable leaves the TCP
        // property as it is.
        if ("false".equals(mAdbEnable))
            setAdbTCPEnable(false); // force disable AdbTCP
        else if (null != mAdbTCPEnable)
            setAdbTCPEnable("true".equals(mAdbTCPEnable));

        // Example: ADB was on and only TCP true was imported. ADB goes off, the port is written,
        // and then ADB is restored to on.
        if (null == mAdbEnable)
            setAdbEnable(orgADBEnable); // restore ADB enable status
        else
            setAdbEnable(mAdbEnable.equals("true"));

        return true;
    }

    /**
     * Unimported values are filled from the device before the Bundle is built, so the service
     * always gets a full set of enable, buffer and size. The fields keep these filled values, so
     * isDirty stays true until reset.
     */
    private boolean configPersistLog() {
        Bundle logOptions = new Bundle();

        if (null == mPersistLogEnable)
            mPersistLogEnable = Boolean.toString(getPersistLoggingEnable());

        if (null == mPersistLogBuffer)
            mPersistLogBuffer = getPersistLoggingBuffer();

        if (null == mPersistLogSize)
            mPersistLogSize = Integer.toString(getPersistLoggingSize());

        boolean enable = Boolean.parseBoolean(mPersistLogEnable);
        String buffer = mPersistLogBuffer;
        // The size comes from importPersistLogSize or getPersistLoggingSize, both written with
        // Integer.toString, so it parses back to the same int.
        int size = Integer.parseInt(mPersistLogSize);

        logOptions.putString("persist-logging-buffer", buffer);
        logOptions.putInt("persist-logging-size", size);

        // Clear is added only when it was imported; otherwise the service gets no clear key.
        if (null != mPersistLogClear)
            logOptions.putBoolean("persist-logging-clear", Boolean.parseBoolean(mPersistLogClear));

        return setPersistLogEnable(enable, logOptions);
    }

    /**
     * Returns the full path of the zip, or null on failure. getDebugSubFolder builds a
     * subFoldername that begins and ends with a slash, so it can be appended to the debug folder.
     */
    public String collectDebugFiles(String zipFilename, String subFoldername) {
        if (PackageUtil.isSystemSharedUserId(mContext))
            return collectDebugFilesOld(zipFilename, subFoldername);
        else {
            return collectDebugFilesUseBugReport(zipFilename, subFoldername);
        }
    }

    /**
     * The bug report is written into a sub folder of the debug folder, then the whole debug folder
     * is zipped and removed, so only the zip in the download folder remains. Any exception gives
     * null and may leave the debug folder in place.
     */
    private String collectDebugFilesUseBugReport(String zipFilename, String subFoldername) {
        // output file/folder
        String dbFolder = getDebugFolder();
        String dbLogZip = getDownloadFolder() + "/" + zipFilename;

        try {
            // generate bug report
            NorreLioSignageService.getInstance(mContext).saveBugReport(dbFolder + subFoldername);

            // pack files to zip
            FileUtil.zipDir(dbLogZip, dbFolder);

            // delete debug folder
            FileUtil.deleteRecursive(new File(dbFolder));

            // return zip full filename
            return dbLogZip;
        } catch (Exception e) {
            Loge("failed to collect debug files, " + e);
            e.printStackTrace();
            return null;
        }
    }

    private String collectDebugFilesOld(String zipFilename, String subFoldername) {
        // output file/folder
        String dbFolder = getDebugFolder();
        String dbLogZip = getDownloadFolder() + "/" + zipFilename;

        try {
            // copy log folder to destination folder
            File dbSubFolder = null;
            // From Android 7.1 the logs go into the sub folder; on older releases they go straight
            // into the debug folder. This matches the folder set for the service below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                dbSubFolder = new File(dbFolder + subFoldername);
            else
                dbSubFolder = new File(dbFolder);

            // A failed mkdirs is only logged and the copy is still tried. A failure anywhere in
            // this first block is printed and does not stop the service step.
            if (!dbSubFolder.exists() && !dbSubFolder.mkdirs()) {
                Loge("create debug log folder failed, " + dbSubFolder.getCanonicalPath());
            }
            FileUtil.copyFilesToDir(LogFiles.getLogFolder(mContext, LogFiles.LogType.TYPE_MSG), dbSubFolder.getCanonicalPath(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // set output folder for service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                ReflectionUtil.setSystemProperty("service.usbdebug.dir", dbFolder + subFoldername);
            else
                ReflectionUtil.setSystemProperty("service.usbdebug.dir", dbFolder);

            boolean completed = false;
            // start service
            ReflectionUtil.setSystemProperty("ctl.start", "usb-debug");
            // wait complete
            for (int i = 0; i < 300; i++) {
                Thread.sleep(1000);
                if ("completed".equals(ReflectionUtil.getSystemProperty("service.usbdebug.state", "unknown"))) {
                    completed = true;
                    break;
                }
            }

            // On timeout the debug folder is left in place and null is returned.
            if (completed) {
                Logi("ZipLogFullFilename: " + dbLogZip);
                Logi("DebugLogFolder: " + dbFolder);
                // pack files to zip
                FileUtil.zipDir(dbLogZip, dbFolder);

                // delete debug folder
                FileUtil.deleteRecursive(new File(dbFolder));

                return dbLogZip;
            } else {
                Loge("collect debug log timeout: 300 sec");
                return null;
            }
        } catch (Exception e) {
            Loge("failed to collect debug files, " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds "/<playerId>/<stamp>/". The stamp is a four-digit year, then a two-digit month and
     * day, a dash, and the hour, minute and second from a default-zone Calendar. The trailing Z is
     * a literal character.
     */
    public String getDebugSubFolder() {
        String playerId = ReflectionUtil.getSystemProperty("ro.adapi.playerId");
        return "/" + playerId + "/" + String.format(Locale.getDefault(), "%1$tY%1$tm%1$td-%1$tH%1$tM%1$tSZ", Calendar.getInstance()) + "/";
    }

    /**
     * From Android 11 the public Downloads directory is used, and a failure to get its canonical
     * path returns null. Older releases ask FileUtil with the context.
     */
    private String getDownloadFolder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else
            return FileUtil.getDownloadFolder(mContext);
    }

    public String getDebugFolder() {
        String path = getDownloadFolder() + "/debug/";
        // On KitKat every "0" character in the path is replaced with "legacy". For example,
        // /storage/emulated/0/Download/debug/ becomes /storage/emulated/legacy/Download/debug/.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ? path.replace("0", "legacy") : path);
    }

    /**
     * Returns false only when the service call throws.
     */
    private boolean setPersistLogEnable(boolean enable, Bundle options) {
        try {
            NorreLioSignageService.getInstance(mContext).setPersistLoggingEnabled(enable, options);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The service call returns the enabled flag and also fills the passed Bundle with the current
     * options; the getters below depend on this. Any exception gives false and leaves the Bundle
     * as it was passed.
     */
    private boolean isPersistLoggingEnabled(Bundle options) {
        try {
            return NorreLioSignageService.getInstance(mContext).isPersistLoggingEnabled(options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each call makes a fresh service query, so the buffer and size getters each query the service
     * separately.
     */
    private Bundle getPersistLoggingOptions() {
        Bundle options = new Bundle();
        isPersistLoggingEnabled(options); // get options only, not used return value
        return options;
    }

    private boolean getPersistLoggingEnable() {
        return isPersistLoggingEnabled(new Bundle());
    }

    /**
     * getString gives null when the service filled no buffer key, as after a failed query.
     */
    private String getPersistLoggingBuffer() {
        return getPersistLoggingOptions().getString("persist-logging-buffer");
    }

    /**
     * getInt gives 0 when the size key is absent.
     */
    private int getPersistLoggingSize() {
        return getPersistLoggingOptions().getInt("persist-logging-size");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Import functions
    public boolean importAdbEnable(boolean enable) {
        // Import methods only store the value as a string and always return true. Nothing reaches
        // the device until apply.
        mAdbEnable = enable ? "true" : "false";
        return true;
    }

    public boolean importAdbTCPEnable(boolean enable) {
        mAdbTCPEnable = enable ? "true" : "false";
        return true;
    }

    public boolean importAdbTCPPort(int port) {
        mAdbTCPPort = Integer.toString(port);
        return true;
    }

    public boolean importPersistLogEnable(boolean enable) {
        mPersistLogEnable = enable ? "true" : "false";
        return true;
    }

    public boolean importPersistLogBuffer(String buffer) {
        mPersistLogBuffer = buffer;
        return true;
    }

    public boolean importPersistLogSize(int size) {
        mPersistLogSize = Integer.toString(size);
        return true;
    }

    public boolean importPersistLogClear(boolean clear) {
        mPersistLogClear = clear ? "true" : "false";
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Override functions
    @Override
    public void reset() {
        mAdbEnable = null;
        mAdbTCPEnable = null;
        mAdbTCPPort = null;
        mPersistLogEnable = null;
        mPersistLogBuffer = null;
        mPersistLogSize = null;
        mPersistLogClear = null;
        // With every field null, isDirty reports false, isDifferent reports false, and apply
        // changes nothing.
        super.reset();
    }

    @Override
    public boolean apply() {
        boolean success = true;

        // When nothing differs from the device, apply does nothing and still returns true. An
        // invalid mix returns false without touching the device. The non-short-circuit & keeps the
        // log group running even when the ADB group returns false.
        if (isDifferent()) {
            if (isValid()) {
                // An imported port alone does not trigger configADB; it is applied only together
                // with a TCP enable value.
                if (null != mAdbEnable || null != mAdbTCPEnable)
                    success = success & configADB();
                // Any one imported log value runs configPersistLog, which fills in the others from
                // the device.
                if (null != mPersistLogEnable || null != mPersistLogBuffer || null != mPersistLogSize || null != mPersistLogClear)
                    success = success & configPersistLog();
            } else {
                success = false;
            }
        }
        Logi("apply: " + success);
        return success;
    }

    private boolean isValid() {
        boolean valid = true;

        // ADB off with TCP on is the only rejected combination. configADB forces TCP off whenever
        // ADB is imported as false.
        if ("false".equals(mAdbEnable) && "true".equals(mAdbTCPEnable))
            valid = false;

        Logi("isValid: " + valid);
        return valid;
    }

    /**
     * True when any value was imported.
     */
    @Override
    public boolean isDirty() {
        boolean changed = true;

        if (null != mAdbEnable)
            changed = true;
        else if (null != mAdbTCPEnable)
            changed = true;
        else if (null != mAdbTCPPort)
            changed = true;
        else if (null != mPersistLogEnable)
            changed = true;
        else if (null != mPersistLogBuffer)
            changed = true;
        else if (null != mPersistLogSize)
            changed = true;
        else if (null != mPersistLogClear)
            changed = true;
        else
            changed = false;

        Logi("isDirty: " + changed);
        return changed;
    }

    @Override
    public boolean isDifferent() {
        // The ADB part sets the result, and the persist-log part below can only raise it to true,
        // so the two are combined as a logical OR.
        boolean different = true;

        // ADB settings
        if (null != mAdbEnable && !mAdbEnable.equals(Boolean.toString(getAdbEnabled())))
            different = true;
        else if (null != mAdbTCPEnable) {
            // Example: with TCP imported as true, a device port of 5555 and an imported port of
            // 5556 gives a difference. With no port imported, any positive device port counts as
            // equal. TCP imported as false matches when the device port is 0.
            if (!mAdbTCPEnable.equals(Boolean.toString(getAdbTCPEnabled())))
                different = true;
            else if (mAdbTCPEnable.equals("true")) {
                if (null != mAdbTCPPort && !mAdbTCPPort.equals(Integer.toString(getAdbTCPPort())))
                    different = true;
                else
                    different = false;
            } else
                different = false;
        } else
            different = false;

        // persist log settings
        if (null != mPersistLogEnable && !mPersistLogEnable.equals(Boolean.toString(getPersistLoggingEnable())))
            different = true;
        else if (null != mPersistLogBuffer && !mPersistLogBuffer.equals(getPersistLoggingBuffer()))
            different = true;
        else if (null != mPersistLogSize && !mPersistLogSize.equals(Integer.toString(getPersistLoggingSize())))
            different = true;
        else if ("true".equals(mPersistLogClear))
            different = true;

        Logi("isDifferent: " + different);
        return different;
    }

    @Override
    public JSONArray exportStatus() {
        return export();
    }

    @Override
    public JSONArray exportSettings() {
        return export();
    }

    /**
     * Reads live device and service state for six named entries, and a JSON error gives null. A
     * null buffer makes JSONObject.put remove the "value" key, so that entry then has only a name.
     */
    private JSONArray export() {
        try {
            JSONArray list = new JSONArray();
            list.put(new JSONObject().put("name", "debug.adb.enabled").put("value", getAdbEnabled()));
            list.put(new JSONObject().put("name", "debug.adb.tcp.enabled").put("value", getAdbTCPEnabled()));
            list.put(new JSONObject().put("name", "debug.adb.tcp.port").put("value", getAdbTCPPort()));
            list.put(new JSONObject().put("name", "debug.persist.log.enabled").put("value", getPersistLoggingEnable()));
            list.put(new JSONObject().put("name", "debug.persist.log.buffer").put("value", getPersistLoggingBuffer()));
            list.put(new JSONObject().put("name", "debug.persist.log.size").put("value", getPersistLoggingSize()));

            return list;
        } catch (Exception e) {
            Loge("build JSON failed in export basic settngs, " + e);
            return null;
        }
    }
}
