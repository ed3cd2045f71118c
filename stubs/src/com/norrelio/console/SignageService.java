/*
 * Stand-in for the console app's SignageService (package com.norrelio.console), a host these
 * machines lack. It is not the console: it is a plain ISignageService whose managers keep their
 * records in memory, so that NorreLioSignageService and the NorreLio*Service wrappers run.
 * Whatever plays the host (the tests now, a start class later) calls register(Application) under
 * Robolectric, which answers binds to com.norrelio.console/com.norrelio.console.SignageService
 * with it. magicToken() is the token it hands out, for the device REST stand-in to accept.
 */
package com.norrelio.console;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.ICertificateManager;
import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.IPreferenceManager;
import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.ISolutionManager;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.ITaskManager;
import com.norrelio.adapi.IUserManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignageService extends ISignageService.Stub {

    /** The permission a caller names to get the magic token. */
    public static final String CLOUD_SERVICE_PERMISSION = "norrelio.permission.CLOUD_SERVICE";

    private static final String MAGIC_TOKEN = UUID.randomUUID().toString();

    private final Context mContext;
    private final int mVersion;
    private boolean mPersistLogging;
    private final Bundle mPersistLoggingOptions = new Bundle();

    private final Records mCertificates = new Records("id");
    private final Records mCalendars = new Records("name");
    private final Records mSolutions = new Records("id");
    private final Records mUsers = new Records("name");
    private final Map<Integer, Map<String, String>> mPreferences = new HashMap<>();
    private String mUpdatePolicy;
    private String mPendingFirmware;
    private long mLastUpdateCheck;

    public SignageService(Context context, int remoteVersion) {
        mContext = context;
        mVersion = remoteVersion;
    }

    /** Registers a stand-in that passes every version gate; see register(Application, int). */
    public static SignageService register(Application app) {
        return register(app, ISignageService.VERSION);
    }

    /**
     * Host side, under Robolectric: binds to the console's SignageService component get a new
     * stand-in reporting remoteVersion (for it and for its managers), which is returned.
     */
    public static SignageService register(Application app, int remoteVersion) {
        SignageService service = new SignageService(app, remoteVersion);
        Intent intent = new Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        shadowCall(app, "setComponentNameAndServiceForBindServiceForIntent",
                new Class<?>[]{Intent.class, ComponentName.class, IBinder.class},
                intent, intent.getComponent(), service);
        return service;
    }

    /** The token getMagicToken hands out; the device's local REST stand-in accepts it. */
    public static String magicToken() {
        return MAGIC_TOKEN;
    }

    /** Host side: a value the console keeps in a preference scope (scope 1: app metadata). */
    public synchronized void putPreference(int scope, String key, String value) {
        Map<String, String> values = mPreferences.get(scope);
        if (values == null) {
            mPreferences.put(scope, values = new TreeMap<>());
        }
        values.put(key, value);
    }

    // Robolectric is on the host's class path only, so its shadow is reached by name.
    private static void shadowCall(Application app, String method, Class<?>[] types, Object... args) {
        try {
            Object shadow = Class.forName("org.robolectric.Shadows", true, SignageService.class.getClassLoader())
                    .getMethod("shadowOf", Application.class).invoke(null, app);
            shadow.getClass().getMethod(method, types).invoke(shadow, args);
        } catch (Exception e) {
            throw new IllegalStateException("the console stand-in needs Robolectric's ShadowApplication", e);
        }
    }

    @Override
    public int getRemoteVersion() {
        return mVersion;
    }

    @Override
    public String getMagicToken(String permission) {
        return CLOUD_SERVICE_PERMISSION.equals(permission) ? MAGIC_TOKEN : null;
    }

    /** The console asks for the permission on the app's behalf: answer 1 grants it, else denies. */
    @Override
    public void requestPermission(String permission, int answer) {
        shadowCall((Application) mContext.getApplicationContext(), answer == 1 ? "grantPermissions" : "denyPermissions",
                new Class<?>[]{String[].class}, (Object) new String[]{permission});
    }

    @Override
    public void saveBugReport(String desc) {
        File folder = new File(desc);
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "bugreport-" + System.currentTimeMillis() + ".txt"))) {
            out.write("fingerprint: " + Build.FINGERPRINT + "\nmodel: " + Build.MODEL
                    + "\nconsole version: " + mVersion + "\npersist logging: " + mPersistLogging
                    + " " + mPersistLoggingOptions + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean isPersistLoggingEnabled(Bundle extras) {
        if (extras != null) {
            extras.putAll(mPersistLoggingOptions);
        }
        return mPersistLogging;
    }

    @Override
    public synchronized void setPersistLoggingEnabled(boolean enable, Bundle extras) {
        mPersistLogging = enable;
        if (extras != null) {
            mPersistLoggingOptions.putAll(extras);
        }
    }

    @Override
    public boolean isServiceReady() {
        return true;
    }

    @Override
    public synchronized String getServicePolicy() {
        try {
            return new JSONObject().put("version", mVersion).put("persistLogging", mPersistLogging).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public ICertificateManager getCertificateManager() {
        return mCertificateManager;
    }

    @Override
    public ICalendarManager getCalendarManager() {
        return mCalendarManager;
    }

    @Override
    public ISolutionManager getSolutionManager() {
        return mSolutionManager;
    }

    @Override
    public ITaskManager getTaskManager() {
        return mTaskManager;
    }

    @Override
    public IUserManager getUserManager() {
        return mUserManager;
    }

    @Override
    public ISystemUpdateManager getSystemUpdateManager() {
        return mSystemUpdateManager;
    }

    @Override
    public IPreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    /**
     * Records keyed by one field; requests are one JSON object or an array of them. Each call
     * returns the records it touched as a JSON array, or null when it touched none or the request
     * is not JSON.
     */
    private static class Records {
        private final String mKey;
        private final Map<String, JSONObject> mRecords = new LinkedHashMap<>();

        Records(String key) {
            mKey = key;
        }

        private static List<JSONObject> items(String json) throws JSONException {
            List<JSONObject> items = new ArrayList<>();
            if (json == null) {
                return items;
            }
            if (json.trim().startsWith("[")) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    items.add(array.getJSONObject(i));
                }
            } else {
                items.add(new JSONObject(json));
            }
            return items;
        }

        private static String result(JSONArray touched) {
            return touched.length() > 0 ? touched.toString() : null;
        }

        private static boolean matches(JSONObject record, JSONObject selection) {
            for (Iterator<String> keys = selection.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!String.valueOf(selection.opt(key)).equals(String.valueOf(record.opt(key)))) {
                    return false;
                }
            }
            return true;
        }

        /** The records whose fields equal every field of the selection; all for "{}" or null. */
        synchronized List<JSONObject> select(String selection) throws JSONException {
            JSONObject filter = (selection == null || selection.isEmpty()) ? new JSONObject() : new JSONObject(selection);
            List<JSONObject> selected = new ArrayList<>();
            for (JSONObject record : mRecords.values()) {
                if (matches(record, filter)) {
                    selected.add(record);
                }
            }
            return selected;
        }

        synchronized String list(String selection) {
            try {
                return new JSONArray(select(selection)).toString();
            } catch (JSONException e) {
                return null;
            }
        }

        /** condition is the key's value, or an object that holds it. */
        synchronized String query(String condition) {
            if (condition == null) {
                return null;
            }
            String key = condition;
            if (condition.trim().startsWith("{")) {
                try {
                    key = new JSONObject(condition).optString(mKey, null);
                } catch (JSONException e) {
                    return null;
                }
            }
            JSONObject record = mRecords.get(key);
            return record != null ? record.toString() : null;
        }

        /** A record without the key gets a new one. */
        synchronized String insert(String data) {
            try {
                JSONArray touched = new JSONArray();
                for (JSONObject item : items(data)) {
                    if (!item.has(mKey)) {
                        item.put(mKey, UUID.randomUUID().toString());
                    }
                    mRecords.put(item.getString(mKey), item);
                    touched.put(item);
                }
                return result(touched);
            } catch (JSONException e) {
                return null;
            }
        }

        /** Sets the given fields on the existing records. */
        synchronized String update(String data) {
            try {
                JSONArray touched = new JSONArray();
                for (JSONObject item : items(data)) {
                    JSONObject record = mRecords.get(item.optString(mKey));
                    if (record != null) {
                        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            record.put(key, item.get(key));
                        }
                        touched.put(record);
                    }
                }
                return result(touched);
            } catch (JSONException e) {
                return null;
            }
        }

        synchronized String delete(String data) {
            try {
                JSONArray touched = new JSONArray();
                for (JSONObject item : items(data)) {
                    JSONObject record = mRecords.remove(item.optString(mKey));
                    if (record != null) {
                        touched.put(record);
                    }
                }
                return result(touched);
            } catch (JSONException e) {
                return null;
            }
        }

        /** Sets field to value on the selected records whose status is one of fromStatus (any if none). */
        synchronized String mark(List<JSONObject> records, String field, Object value, String... fromStatus) {
            try {
                JSONArray touched = new JSONArray();
                for (JSONObject record : records) {
                    boolean from = fromStatus.length == 0;
                    for (String status : fromStatus) {
                        from |= status.equals(record.optString("status"));
                    }
                    if (from) {
                        touched.put(record.put(field, value));
                    }
                }
                return result(touched);
            } catch (JSONException e) {
                return null;
            }
        }

        /** The records named by the request's keys. */
        synchronized List<JSONObject> named(String data) throws JSONException {
            List<JSONObject> named = new ArrayList<>();
            for (JSONObject item : items(data)) {
                JSONObject record = mRecords.get(item.optString(mKey));
                if (record != null) {
                    named.add(record);
                }
            }
            return named;
        }
    }

    private final ICalendarManager mCalendarManager = new ICalendarManager.Stub() {
        public int getRemoteVersion() { return mVersion; }
        public String list(String selection) { return mCalendars.list(selection); }
        public String query(String condition) { return mCalendars.query(condition); }
        public String insert(String data) { return mCalendars.insert(data); }
        public String update(String data) { return mCalendars.update(data); }
        public String delete(String data) { return mCalendars.delete(data); }
    };

    /**
     * An enrollment waits as "pending" until a sync issues it; renew puts an issued certificate
     * back to pending, and cancel withdraws a pending one. This machine has no CA to ask.
     */
    private final ICertificateManager mCertificateManager = new ICertificateManager.Stub() {
        public int getRemoteVersion() { return mVersion; }
        public String list(String selection) { return mCertificates.list(selection); }
        public String query(String id) { return mCertificates.query(id); }
        public String insert(String data) { return mCertificates.insert(data); }
        public String update(String data) { return mCertificates.update(data); }
        public String delete(String data) { return mCertificates.delete(data); }

        public String enroll(String criteria) {
            try {
                JSONArray items = new JSONArray();
                for (JSONObject item : Records.items(criteria)) {
                    items.put(item.put("status", "pending").put("enrollTime", System.currentTimeMillis()));
                }
                return mCertificates.insert(items.toString());
            } catch (Exception e) {
                return null;
            }
        }

        public String renew(String criteria) {
            try {
                return mCertificates.mark(mCertificates.named(criteria), "status", "pending", "issued");
            } catch (Exception e) {
                return null;
            }
        }

        public String sync(String criteria) {
            try {
                return mCertificates.mark(mCertificates.select(criteria), "status", "issued", "pending");
            } catch (Exception e) {
                return null;
            }
        }

        public String cancel(String criteria) {
            try {
                return mCertificates.mark(mCertificates.named(criteria), "status", "cancelled", "pending");
            } catch (Exception e) {
                return null;
            }
        }
    };

    private final ISolutionManager mSolutionManager = new ISolutionManager.Stub() {
        public int getRemoteVersion() { return mVersion; }
        public String list(String selection) { return mSolutions.list(selection); }
        public String query(String id) { return mSolutions.query(id); }
        public String insert(String data) { return mSolutions.insert(data); }
        public String update(String data) { return mSolutions.update(data); }
        public String delete(String data) { return mSolutions.delete(data); }

        /** Marks the selected solutions synced now. */
        public String sync(String selection) {
            try {
                return mSolutions.mark(mSolutions.select(selection), "syncTime", System.currentTimeMillis());
            } catch (Exception e) {
                return null;
            }
        }
    };

    /** Users by name; the console stamps auth.lastModifyTime on what it stores. */
    private final IUserManager mUserManager = new IUserManager.Stub() {
        public int getRemoteVersion() { return mVersion; }
        public String list(String selection) { return mUsers.list(selection); }
        public String query(String condition) { return mUsers.query(condition); }
        public String insert(String data) { return mUsers.insert(stamp(data)); }
        public String update(String data) { return mUsers.update(stamp(data)); }
        public String delete(String data) { return mUsers.delete(data); }

        public boolean waitForServiceReady(long valueMS) { return true; }

        public boolean verifyPassword(String name, String password) {
            try {
                JSONObject auth = new JSONObject(query(new JSONObject().put("name", name).toString())).optJSONObject("auth");
                return auth != null && password != null && password.equals(auth.optString("secret", null));
            } catch (Exception e) {
                return false;
            }
        }

        private String stamp(String data) {
            try {
                JSONArray items = new JSONArray();
                for (JSONObject item : Records.items(data)) {
                    JSONObject auth = item.optJSONObject("auth");
                    if (auth != null) {
                        auth.put("lastModifyTime", System.currentTimeMillis());
                    }
                    items.put(item);
                }
                return items.toString();
            } catch (Exception e) {
                return data;
            }
        }
    };

    /**
     * The firmware is this machine's build; there is no update server, so a check finds nothing
     * newer, and an install is kept pending until a reboot that never comes.
     */
    private final ISystemUpdateManager mSystemUpdateManager = new ISystemUpdateManager.Stub() {
        public int getRemoteVersion() { return mVersion; }

        public String setSystemUpdatePolicy(String policy) {
            try {
                synchronized (SignageService.this) {
                    return mUpdatePolicy = new JSONObject(policy).toString();
                }
            } catch (Exception e) {
                return null;
            }
        }

        public String getSystemUpdatePolicy() {
            synchronized (SignageService.this) {
                return mUpdatePolicy;
            }
        }

        public String getSystemUpdateInfo() {
            synchronized (SignageService.this) {
                try {
                    JSONObject info = new JSONObject().put("currentVersion", Build.DISPLAY)
                            .put("status", mPendingFirmware != null ? "WAITING_REBOOT" : "WAITING_CHECK")
                            .put("pendingVersion", mPendingFirmware);
                    if (mLastUpdateCheck > 0) {
                        info.put("lastCheckTime", mLastUpdateCheck).put("latestVersion", Build.DISPLAY);
                    }
                    return info.toString();
                } catch (JSONException e) {
                    return null;
                }
            }
        }

        public String checkForSystemUpdate(String option) {
            synchronized (SignageService.this) {
                mLastUpdateCheck = System.currentTimeMillis();
                return getSystemUpdateInfo();
            }
        }

        public String installSystemUpdate(String version) {
            synchronized (SignageService.this) {
                if (version == null || version.isEmpty()) {
                    return null;
                }
                mPendingFirmware = version;
                return getSystemUpdateInfo();
            }
        }
    };

    /** Scoped values put by the host; list answers {key: value}, a selection is a key prefix. */
    private final IPreferenceManager mPreferenceManager = new IPreferenceManager.Stub() {
        public int getRemoteVersion() { return mVersion; }

        public String list(int scope, String selection) {
            List<String> prefixes = new ArrayList<>();
            if (selection != null) {
                prefixes.add(selection);
            }
            ContentValues values = getValues(scope, null, selection != null ? prefixes : null);
            JSONObject json = new JSONObject();
            try {
                for (String key : values.keySet()) {
                    json.put(key, values.getAsString(key));
                }
            } catch (JSONException e) {
                return null;
            }
            return json.toString();
        }

        public ContentValues getValues(int scope, List<String> keys, List<String> selection) {
            ContentValues values = new ContentValues();
            synchronized (SignageService.this) {
                Map<String, String> stored = mPreferences.get(scope);
                if (stored == null) {
                    return values;
                }
                for (Map.Entry<String, String> entry : stored.entrySet()) {
                    boolean selected = selection == null;
                    for (String prefix : selection != null ? selection : new ArrayList<String>()) {
                        selected |= entry.getKey().startsWith(prefix);
                    }
                    if (selected && (keys == null || keys.contains(entry.getKey()))) {
                        values.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return values;
        }
    };

    /**
     * Clears the named package's cache ("cache" and "code_cache" in its data folder) or all its
     * data, then answers through the callback with the same result it returns:
     * {"packageName":..., "success":...}. Only packages with a data folder here can be cleared.
     */
    private final ITaskManager mTaskManager = new ITaskManager.Stub() {
        public int getRemoteVersion() { return mVersion; }

        public String clearCache(String jsonParams, IGeneralCallback callback) {
            return clear(jsonParams, callback, false);
        }

        public String clearData(String jsonParams, IGeneralCallback callback) {
            return clear(jsonParams, callback, true);
        }

        private String clear(String jsonParams, IGeneralCallback callback, boolean data) {
            try {
                String packageName = new JSONObject(jsonParams).getString("packageName");
                boolean success;
                try {
                    ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(packageName, 0);
                    File dataDir = new File(info.dataDir);
                    success = dataDir.isDirectory();
                    if (data) {
                        File[] files = dataDir.listFiles();
                        for (File file : files != null ? files : new File[0]) {
                            success &= deleteContents(file) && (file.delete() || !file.exists());
                        }
                    } else {
                        success &= deleteContents(new File(dataDir, "cache")) && deleteContents(new File(dataDir, "code_cache"));
                    }
                } catch (Exception e) {
                    success = false;
                }
                String result = new JSONObject().put("packageName", packageName).put("success", success).toString();
                if (callback != null) {
                    callback.onResult(result);
                }
                return result;
            } catch (Exception e) {
                return null;
            }
        }

        private boolean deleteContents(File folder) {
            boolean ok = true;
            File[] files = folder.listFiles();
            for (File file : files != null ? files : new File[0]) {
                ok &= (!file.isDirectory() || deleteContents(file)) && file.delete();
            }
            return ok;
        }
    };
}
