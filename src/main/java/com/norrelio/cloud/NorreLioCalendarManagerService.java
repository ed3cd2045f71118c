package com.norrelio.cloud;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.utility.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to get or set the information of the calendar.
 */
public class NorreLioCalendarManagerService {
    private static final String TAG = "NorreLioCalendarManagerService";
    private static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Both are static, so every instance shares one connection and the context from the most
     * recent constructor call.
     */
    private static ICalendarManager mICalendarService = null;
    private static Context mContext = null;

    /**
     * Construct a new instance of NorreLioCalendarManagerService with context.
     *
     * @param context The context to access system service.
     */
    public NorreLioCalendarManagerService(Context context) {
        mContext = context;
        updateConnection();
    }

    /**
     * Update the connection with the service inside the NorreLioSignageService.<br>
     * Only if the mICalendarService is null.
     */
    private void updateConnection() {
        // Lookup failures are ignored and leave the field null. The next call retries, and
        // meanwhile each public method hits the null inside its own try and returns 0 or null.
        if (mICalendarService == null) {
            try {
                mICalendarService = NorreLioSignageService.getInstance(mContext).getCalendarManager();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get the version of the CalendarManagerService.
     *
     * @return Version
     */
    public int getVersion(){
        updateConnection();
        try {
            return mICalendarService.getRemoteVersion();
        } catch (Exception e) {
            e.printStackTrace();
            // 0 means either no connection or a failed call.
            return 0;
        }
    }

    /**
     * List all the calendars which fulfill the condition.
     *
     * @param condition condition.
     * @return listed calendars in JSONArray format, or null on failure.
     */
    public String list(String condition) {
        updateConnection();
        try {
            // Remote versions below 20191014 don't get the call. Each of these methods then logs
            // and returns null, the same as on failure.
            if (mICalendarService.getRemoteVersion() >= 20191014) {
                return mICalendarService.list(condition);
            } else
                Loge("list not supported, remote version: " + mICalendarService.getRemoteVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the data of the specific calendar.
     *
     * @param condition condition.
     * @return the calendar in JSONObject format, or null on failure.
     */
    public String query(String condition) {
        updateConnection();
        try {
            if (mICalendarService.getRemoteVersion() >= 20191014) {
                return mICalendarService.query(condition);
            } else
                Loge("query not supported, remote version: " + mICalendarService.getRemoteVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Insert a new calendar with the given data.
     *
     * @param data The data in JSONObject format.
     * @return the result from the remote service, or null on failure.
     */
    public String insert(String data) {
        updateConnection();
        try {
            if (mICalendarService.getRemoteVersion() >= 20191014) {
                return mICalendarService.insert(data);
            } else
                Loge("insert not supported, remote version: " + mICalendarService.getRemoteVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Update the calendar indicated by the calendar name with the given data.
     *
     * @param data The data in JSONObject format.
     * @return the result from the remote service, or null on failure.
     */
    public String update(String data) {
        updateConnection();
        try {
            if (mICalendarService.getRemoteVersion() >= 20191014) {
                return mICalendarService.update(data);
            } else
                Loge("update not supported, remote version: " + mICalendarService.getRemoteVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delete the calendar indicated by the calendar name.
     *
     * @param calendar The calendar to delete.
     * @return the result from the remote service, or null on failure.
     */
    public String delete(String calendar) {
        updateConnection();
        try {
            if (mICalendarService.getRemoteVersion() >= 20191014) {
                return mICalendarService.delete(calendar);
            } else
                Loge("delete not supported, remote version: " + mICalendarService.getRemoteVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return all calendar data in JSON Array format without "event" data, or null on failure
     */
    public JSONArray listAllLite() {

        JSONArray ja = new JSONArray();
        try {
            // A null from list() makes the constructor throw, so this method returns null rather
            // than an empty array.
            ja = new JSONArray(list("{}"));

            for (int i = 0; i < ja.length(); i++) {
                if (ja.getJSONObject(i).has("event"))
                    ja.getJSONObject(i).remove("event");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return ja;
    }

    /**
     * @return all calendar data in JSON Array format with "event" data
     */
    public JSONArray listAll() {
        // Unlike listAllLite, a failure part way through returns the calendars collected so far,
        // and an empty array if nothing was collected.
        JSONArray retJsonArray = new JSONArray();
        try {
            JSONArray calendars = new JSONArray(list("{}"));
            for (int i = 0; i < calendars.length(); i++) {
                String name = calendars.getJSONObject(i).getString("name");

                // One query per calendar name. Each result is Base64-encoded before it is added.
                JSONObject jo = new JSONObject(query(new JSONObject().put("name", name).toString()));
                retJsonArray.put(encodeAndParseUrl(jo));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retJsonArray;
    }

    /**
     * Encode the "ical" and "defaultContent"; if an iCal URL is set, drop "ical"
     *
     * @param jo the original json
     * @return the encoded json
     */
    public JSONObject encodeAndParseUrl(JSONObject jo) {
        try {
            // Works on a copy made through toString, so the caller's object is never changed. On
            // failure the original is returned instead.
            JSONObject retJo = new JSONObject(jo.toString());
            if (retJo.has("syncData") && retJo.getJSONObject("syncData").has("iCalURL")) {
                // In org.json, putting null removes the key. Calendars with an iCalURL therefore
                // carry no "ical" at all.
                retJo.put("ical", null);
            } else if (retJo.has("ical")) {
                Log.i(TAG, "encode ical");
                String s = retJo.getString("ical");
                // getBytes uses the platform default charset, which is UTF-8 on Android. NO_WRAP
                // keeps the Base64 text on a single line.
                retJo.put("ical", new String(Base64.encode(s.getBytes(), Base64.NO_WRAP)));
            }

            if (retJo.has("event") && retJo.getJSONObject("event").has("defaultContent") &&
                    retJo.getJSONObject("event").getJSONObject("defaultContent").has("data")) {

                Log.i(TAG, "encode defaultContent");
                String s = retJo.getJSONObject("event").getJSONObject("defaultContent").getString("data");
                retJo.getJSONObject("event").getJSONObject("defaultContent").put("data", new String(Base64.encode(s.getBytes(), Base64.NO_WRAP)));
            }
            return retJo;
        } catch (Exception e) {
            e.printStackTrace();
            return jo;
        }
    }

    /**
     * Decode the "ical" and "defaultContent", if needed, parse the url to "ical"
     *
     * @param jo the encoded json
     * @return the decoded json
     */
    public JSONObject decodeAndParseUrl(JSONObject jo) {
        try {
            JSONObject retJo = new JSONObject(jo.toString());

            if (retJo.has("syncData") && retJo.getJSONObject("syncData").has("iCalURL")) {
                // The iCal text is downloaded on every call. If the download fails, the null
                // removes "ical" from the result.
                String ical = getICalFromUrl(retJo.getJSONObject("syncData").getString("iCalURL"));
                retJo.put("ical", ical);
            } else if (retJo.has("ical")) {
                String ical = retJo.getString("ical");
                // DEFAULT decoding also accepts the unwrapped output of NO_WRAP encoding.
                retJo.put("ical", new String(Base64.decode(ical, Base64.DEFAULT)));
            }

            if (retJo.has("event") && retJo.getJSONObject("event").has("defaultContent") &&
                    retJo.getJSONObject("event").getJSONObject("defaultContent").has("data")) {
                String s = retJo.getJSONObject("event").getJSONObject("defaultContent").getString("data");
                retJo.getJSONObject("event").getJSONObject("defaultContent").put("data", new String(Base64.decode(s, Base64.NO_WRAP)));
            }

            return retJo;
        } catch (Exception e) {
            e.printStackTrace();
            return jo;
        }
    }

    /**
     * Get the ical from the indicated url.
     *
     * @param urlStr the calendar url
     * @return the ical data, or null on failure or an error status
     */
    public String getICalFromUrl(String urlStr) {
        Logi("getICalFromUrl url: " + urlStr);

        HttpURLConnection conn = null;
        try {
            // This replaces the process-wide default factory, so it affects every
            // HttpsURLConnection opened afterwards, not only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            conn = (HttpURLConnection) (new URL(urlStr)).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            // Each timeout is 60 s, so one call can block for about two minutes. Don't run it on
            // the main thread.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.connect();

            InputStream in = null;
            String content = "";

            // For status codes 400 and above the error stream is read for the debug log only;
            // the call then returns null.
            boolean ok = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
            if (ok) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }

            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Line endings are normalized to "\n", and even the last line ends with one.
                    content = content + line + "\n";
                }
                reader.close();
                in.close();
            }
            Logd("http return code: " + conn.getResponseCode());
            Logd("content: " + content);

            conn.disconnect();
            return ok ? content : null;
        } catch (Exception e) {
            Loge("getICalFromUrl exception: " + e.toString());
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /* Singleton */
    private static NorreLioCalendarManagerService g_NorreLioCalendarManagerService = null;

    /**
     * The first caller's context is kept. Contexts passed on later calls are ignored until
     * release().
     */
    public static synchronized NorreLioCalendarManagerService getInstance(Context context) {
        if (g_NorreLioCalendarManagerService == null)
            g_NorreLioCalendarManagerService = new NorreLioCalendarManagerService(context);
        return g_NorreLioCalendarManagerService;
    }

    /**
     * Only the singleton is cleared. The static service connection and context survive, so the
     * next instance reuses them.
     */
    public static synchronized void release() {
        g_NorreLioCalendarManagerService = null;
    }

    /**
     * DEBUG is false in this build, so Logi and Logd log nothing. Loge always logs.
     */
    private static void Logi(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    private static void Logd(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    private static void Loge(String msg) {
        Log.e(TAG, msg);
    }
}
