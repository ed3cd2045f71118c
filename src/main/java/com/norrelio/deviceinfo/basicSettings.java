/*
 * Stages device settings in memory, pushes them to the device through a local REST client, and
 * reads them back as name/value lists. Callers first record values with the import methods, which
 * only fill nullable fields, then call apply(), which checks isValid() and sends each staged value
 * through the private setters; reset() clears every field. Almost every device-facing read or
 * write starts with checkToken() and, when that fails, returns its own failure value without
 * making a request. exportSettings() and exportStatus() build a JSON array of current values from
 * the matching getters, turning stored forms back into the shape import callers supply. Separate
 * helpers write export and system-info dumps to text files, and system update policy goes through
 * a separate update service instead of the REST client.
 */
package com.norrelio.deviceinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import com.norrelio.cloud.NorreLioSystemUpdateService;
import com.norrelio.cloud.iCareCloudApiBase;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.utility.JSONUtil;
import com.norrelio.utility.PackageUtil;
import com.norrelio.utility.SecurityLib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A class for reading/writing device basic settings
 */
public class basicSettings extends baseSettings {
    /**
     * Client for every REST read and write in this class, built from the context in the
     * constructor; responses carry the body as a string under "httpRead", which each getter parses
     * a second time.
     */
    private localRESTApi devRestCall;
    /**
     * Used for the software version lookup, the activity manager, the key alias lookup and the
     * password policy timestamp.
     */
    private Context mContext;

    /**
     * Default output path used by the no-argument prepareXmpConf().
     */
    private static final String XMPCONF_FILENAME = "/norrelio_hack/xmp.conf";

    /**
     * Guard called at the top of most device-facing methods: if the client holds no token it asks
     * for one once, and false tells the caller to return its failure value (false, null, "" or an
     * empty object) without sending the request.
     */
    public boolean checkToken() {
        if (!devRestCall.hasToken()) {
            /* try to request token with default password */
            if (!devRestCall.getToken()) {
                Logd("can not get token via default password, try to request token");
                return false;
            }
        }
        return true;
    }

    public void setMagicToken(String token) {
        devRestCall.setMagicToken(token);
    }

    public boolean isEmptyPasswordUsed() {
        return devRestCall.isEmptyPasswordUsed();
    }

    /**
     * Get current player name
     *
     * @return player name, or "" if it can not be read
     */
    public String getPlayerName() {
        // Two parse steps: the "httpRead" string becomes an object whose "value" holds the name; a
        // failed token, a null response or any parse error all give "".
        if (!checkToken()) return "";
        JSONObject response = devRestCall.RESTGet("v2/app/settings/public/info.playerName");
        String nameString = "";
        if (response != null) {
            try {
                String name = JSONUtil.getJSONValue(response, "httpRead");
                JSONObject setting = new JSONObject(name);
                nameString = JSONUtil.getJSONValue(setting, "value");
                Logd("getPlayerName = " + nameString);
            } catch (Exception e) {
            }
        }
        return nameString;
    }

    /**
     * Set player name
     * @param name the name value
     *
     * @return true if successfully set the name and vise versa
     */
    private boolean setPlayerName(String name) {
        if (!checkToken()) return false;
        // Payload has the form {"settings":[{"name":"info.playerName","default":name}]}, posted to
        // the ".../new" path, the same shape setAppSettings builds for other keys.
        JSONObject setting = new JSONObject();
        JSONArray list = new JSONArray();

        try {
            JSONObject item = new JSONObject();
            item.put("name", "info.playerName");
            item.put("default", name);
            list.put(item);
            setting.put("settings", list);
        } catch (Exception e) {
            Loge("create setPlayerName failed");
            return false;
        }

        return devRestCall.RESTSet("v2/app/settings/public/new", setting);
    }

    /**
     * Get reboot time
     *
     * @return reboot time & day JSON object
     */
    public JSONObject getDailyRebootTime() {
        // Returns the parsed body, for example {"time":"17:46:00","days":["Mon"]}; null covers a
        // failed token, a null response and an unparsable body alike, and export() stores it as
        // the schedule.reboot value.
        if (!checkToken()) return null;
        JSONObject dailyRebootJson = devRestCall.RESTGet("v2/schedule/reboot");
        JSONObject rebootTime;
        if (dailyRebootJson == null) return null;

        try {
            String dailyReboot = JSONUtil.getJSONValue(dailyRebootJson, "httpRead");

            rebootTime = new JSONObject(dailyReboot);
        } catch (Exception e) {
            Loge("get daily reboot time failed: " + e);
            return null;
        }
        return rebootTime;
    }

    /**
     * Set daily reboot time
     *
     * @param time daily reboot time
     * @param enable true to reboot on every day of the week, false for no day
     * @return true if successfully set daily reboot time and vise versa
     */
    private boolean setDailyReboot(String time, boolean enable) {
        // With enable true all seven day names are sent, with false an empty days array, so this
        // can only express every day or no day; the time string is sent without checking its
        // format.
        if (!checkToken()) return false;

        JSONObject rTime = new JSONObject();
        JSONArray days = new JSONArray();

        try {
            if (enable) {
                days.put("Sun");
                days.put("Mon");
                days.put("Tue");
                days.put("Wed");
                days.put("Thu");
                days.put("Fri");
                days.put("Sat");
            }

            rTime.put("days", days);
            rTime.put("time", time);
        } catch (Exception e) {
            Loge("create daily reboot time JSON failed"+e);
            return false;
        }

        return devRestCall.RESTSet("v2/schedule/reboot", rTime);
    }


    /**
     * Set daily reboot time
     *
     * @param timeJson a JSONObject equivalent to output of getDailyRebootTime, e.g.
     * {
     *    "time":"17:46:00",
     *    "days":[]
     * }
     * @return true if successfully set daily reboot time and vise versa
     */
    private boolean setDailyReboot(JSONObject timeJson) {
        // Sends the caller's object unchanged, so any days subset or time it holds reaches the
        // device as given.
        if(!checkToken()) return false;
        return devRestCall.RESTSet("v2/schedule/reboot", timeJson);
    }

    /**
     * Set daily reboot time
     *
     * @param time daily reboot time
     * @return true if successfully set daily reboot time and vise versa
     */
    private boolean setDailyReboot(String time) {
        // Keeps the current on/off state while changing only the time: a non-empty days array on
        // the device counts as enabled; a missing or empty array counts as disabled, so the new
        // time is written with no days.
        if (!checkToken()) return false;

        JSONObject rtime = getDailyRebootTime();
        JSONArray days = JSONUtil.getJSONArray(rtime, "days");
        boolean enabled = days != null && (days.length() > 0);

        return setDailyReboot(time, enabled);
    }

    /**
     * Keeps the current time while changing only the on/off state; when the current time cannot be
     * read, nothing is sent and the result is false.
     */
    private boolean setDailyReboot(boolean enable) {
        if (!checkToken()) return false;

        String timeString = JSONUtil.getJSONValue(getDailyRebootTime(),"time");
        if (timeString != null)
            return setDailyReboot(timeString, enable);

        return false;
    }

    /**
     * application switch
     * @param opt options (can be start, fallback, home)
     *
     * @return true/false (if operation successful or not)
     */
    public boolean setAppSwitch(String opt) {
        // Posts {"mode":opt}; apply() only reaches this after isValid() limits staged values to
        // start, fallback or home, but direct public callers are not checked.
        if (!checkToken()) return false;

        JSONObject options = new JSONObject();
        try {
            options.put("mode", opt);
        } catch (Exception e) {
            Loge("create daily reboot time JSON failed"+e);
            return false;
        }

        return devRestCall.RESTSet("v2/app/switch", options);
    }

    /*
     * Turn on backlight or turn on standby
     * @param power expected state (can be on, standby)
     *
     * @return boolean if operation successful or not
     */
    private boolean setScreenStatus(String power) {
        // Always targets display id 0 with the given power value; isValid() limits staged values
        // to "on" or "standby".
        if (!checkToken()) return false;

        JSONObject screenInfo;
        screenInfo = new JSONObject();
        try {
            screenInfo.put("id", 0);
            screenInfo.put("power", power);
        } catch (Exception e) {
            return false;
        }

        return devRestCall.RESTSet("v2/hardware/display", screenInfo);
    }

    /**
     * get screen status
     *
     * @return String "on" or "standby", or null if operation failed
     */
    private String getScreenStatus() {
        if (!checkToken()) return null;

        // The body is a JSON array of displays and only element 0 is read; an empty array, a
        // missing "power" key or any other error gives null, and export() then leaves the screen
        // entry out.
        JSONObject screenStatus = devRestCall.RESTGet("v2/hardware/display");

        if (screenStatus != null) {
            String Status;
            try {
                Status = JSONUtil.getJSONValue(screenStatus, "httpRead");
                JSONArray screenArray = new JSONArray(Status);
                JSONObject screenObj = screenArray.getJSONObject(0);
                return screenObj.getString("power");
            } catch (Exception e) {
                 return null;
            }
        }
        return null;
    }


    /**
     * set admin password
     * @param password Which password to use
     *
     * @return boolean if operation successful or not
     */
    public boolean setPassword(String password) {
        // Sends {"password":password} to the admin user path.
        if(!checkToken()) return false;

        JSONObject pwd = new JSONObject();
        try {
            pwd.put("password", password);
        } catch (Exception e) {
            return false;
        }
        boolean ok = devRestCall.RESTSet("v2/security/users/admin", pwd);
        // Requests a fresh token right after the change so later requests in the same apply() run
        // use the new credential; the refresh result is not checked and the return value reflects
        // only the password write.
        devRestCall.getToken();//update local token

        return ok;
    }

    
    /**
     * For external caller to send ADAPIs directly
     * @param action ADAPI directly
     * @return true if command successfully executed, false otherwise
     */
    public boolean devRESTSet(String action, JSONObject cmd){
        // Pass-through for callers that build their own request; no token check happens here.
        return devRestCall.RESTSet(action, cmd);
    }

    /**
     * For external caller to query device infomation
     * @param action ADAPI to be queried directly
     * @return JSONObject infomation collected
     */
    public JSONObject devRESTGet(String action) {
    	// Pass-through read with no token check; the result is the client's raw response, with the
    	// body still a string under "httpRead".
    	return devRestCall.RESTGet(action);
    }

    /**
     * Device configuration export
     * @return JSONArray
     */
    private JSONArray deviceConfigExport() {
        // Reads the exported configuration and returns its "userPref" array; a null response, a
        // missing key or a parse error are all caught and give null.
        if (!checkToken()) return null;
        JSONArray UserPrefs = null;
        String Prefs;
        JSONObject response;
        try {
            response = devRestCall.RESTGet("v2/task/exportConfiguration");
            Prefs = response.getString("httpRead");
            JSONObject preferences = new JSONObject(Prefs);
            UserPrefs = preferences.getJSONArray("userPref");
            Logd("deviceConfigExport: "+UserPrefs);
        } catch (Exception e) {
            Loge("generate JSON failed in deviceConfigExport, "+e);
        }
        return UserPrefs;
    }

    /**
     * Writting device configuration file xmp.conf
     * @param path filepath
     * @param append append or rewrite
     *
     * @return true if successfully write Configuration file
     */
    public boolean writeUserPrefs(String path, boolean append) {
        // Creates missing parent folders and the file, then writes one line per preference in the
        // form name: 'value'; append false truncates the file first.
        FileWriter fw;
        try {
            File xmpFile = new File(path);
            if (!xmpFile.exists()) {
                xmpFile.getParentFile().mkdirs();
                xmpFile.createNewFile();
            }
            fw = new FileWriter(xmpFile.getAbsoluteFile(), append);
            BufferedWriter bw = new BufferedWriter(fw);
            JSONArray UserPrefs = deviceConfigExport();
            // A failed export is only logged; the method still returns true, because the result
            // reports only whether the file steps succeeded.
            if (UserPrefs != null) {
                String Name = "";
                String Value = "";
                for (int i = 0; i < UserPrefs.length(); i++) {
                    JSONObject item = (JSONObject)UserPrefs.get(i);
                    if (item.has("name")) {
                        Name = item.getString("name");
                    }
                    if (item.has("value")) {
                        Value = item.getString("value");
                    }
                    bw.write(Name + ": '" + Value + "'\n");
                }
            } else {
                Loge("UserPrefs is null");
            }
            bw.close();
        } catch (Exception e) {
            Loge("prepare xmp.conf failed, " + e);
            return false;
        }
        return true;
    }

    /**
     * The argument is appended to "/v2/system/", so "modelInfo" reads "/v2/system/modelInfo"; a
     * null response throws inside the try and gives null.
     */
    private JSONObject getSysInfo(String adapi) {
        if (!checkToken()) return null;
        JSONObject response = null;

        try {
            response = devRestCall.RESTGet("/v2/system/" + adapi);
            JSONObject sysInfo = new JSONObject(response.getString("httpRead"));
            Logd("sysInfo[" + adapi + "]: " + sysInfo);
            return sysInfo;
        } catch (Exception e) {
            Loge("getSysInfo failed, " + e);
            return null;
        }
    }

    /**
     * Same file handling as writeUserPrefs, but writes each top-level key of the system info
     * object as key: 'value'; a failed read is only logged and still returns true.
     */
    private boolean writeSysInfo(String adapi, String path, boolean append) {
        FileWriter fw;
        try {
            File xmpFile = new File(path);
            if (!xmpFile.exists()) {
                xmpFile.getParentFile().mkdirs();
                xmpFile.createNewFile();
            }
            fw = new FileWriter(xmpFile.getAbsoluteFile(), append);
            BufferedWriter bw = new BufferedWriter(fw);
            JSONObject sysInfo = getSysInfo(adapi);
            if (sysInfo != null) {
                Iterator<String> keys = sysInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    bw.write(key + ": '" + sysInfo.getString(key) + "'\n");
                }
            } else {
                Loge("sysInfo is null");
            }
            bw.close();
        } catch (Exception e) {
            Loge("prepare sysInfo failed, " + e);
            return false;
        }
        return true;
    }

    /**
     * Re-serialises with a four-space indent; a scalar, unparsable or null input returns null,
     * which the dump then prints as the text "null".
     */
    private static String toPrettyJsonString(String jsonString) {
    	try {
            Object json = new JSONTokener(jsonString).nextValue();
            if (json instanceof JSONObject)
                return ((JSONObject)json).toString(4);
            else if (json instanceof JSONArray)
                return ((JSONArray)json).toString(4);
    	} catch (Exception e) {
    	}
    	return null;
    }

    /**
     * Writes one section per request: a "# ADAPI: path" header, a blank line, the pretty body and
     * another blank line. GET reads directly; POST parses json as the body and takes the reply
     * from the "read" object the client fills into outResp. There is no token check here, and any
     * other method or any exception gives false.
     */
    private boolean dumpAdapi(String path, String json, String method, Writer writer) {
    	try {
    		JSONObject resp;
    		if ("GET".equals(method)) {
    			resp = devRestCall.RESTGet(path);
    			writer.write(String.format("# ADAPI: %s\n\n%s\n\n", path,
    					toPrettyJsonString(resp.getString("httpRead"))));	
    		} else if ("POST".equals(method)) {
    			JSONObject outResp = new JSONObject();
    			boolean ok;
    			ok = devRestCall.RESTSet(path, new JSONObject(json), outResp);
    			if (ok) {
    				resp = outResp.getJSONObject("read");
        			writer.write(String.format("# ADAPI: %s\n\n%s\n\n", path,
            					toPrettyJsonString(resp.getString("httpRead"))));
    			} else
    				return false;
    		} else {
    			Loge("dump " + path + " failed");
    			return false;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}

    	return true;
	}

	/**
	 * Uses the default path from XMPCONF_FILENAME.
	 */
	public boolean prepareXmpConf() {
		return prepareXmpConf(XMPCONF_FILENAME);
	}

    /**
     * Truncates or creates the file, then dumps five system reads followed by five list-style
     * POSTs with an empty body; sections appear in call order.
     */
    public boolean prepareXmpConf(String fileName) {
        File xmpFile;

        try {
            xmpFile = new File(fileName);
            if (!xmpFile.exists()) {
                xmpFile.getParentFile().mkdirs();
                xmpFile.createNewFile();
            }

            FileWriter fw = new FileWriter(xmpFile);
            BufferedWriter writer = new BufferedWriter(fw);

            // Each dumpAdapi result is ignored, so a failed request only leaves its section out;
            // the method returns false only when the file or writer fails.
            dumpAdapi("/v2/system/modelInfo", null, "GET", writer);
            dumpAdapi("/v2/system/playerInfo", null, "GET", writer);
            dumpAdapi("/v2/system/firmwareInfo", null, "GET", writer);
            dumpAdapi("/v2/system/platformInfo", null, "GET", writer);
            dumpAdapi("/v2/system/storageInfo", null, "GET", writer);

            dumpAdapi("/v2/android.net.ConnectivityManager/getAllNetworks", "{}", "POST", writer);
            dumpAdapi("/v2/security/certs/list", "{}", "POST", writer);
            dumpAdapi("/v2/schedule/calendars/list", "{}", "POST", writer);
            dumpAdapi("/v2/app/solutions/list", "{}", "POST", writer);
            dumpAdapi("/v2/task/exportConfiguration", "{}", "POST", writer);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        	return false;
        }
        return true;
    }

    /**
     * 从JSONArray中按照名称查找对应的JSONObject
     *
     * @param name 名称词
     * @param values 将原先的JSON格式解析到JSONArray
     */
    private JSONObject getJSONFromJSONArray(String name, JSONArray values) {
        // Linear search returning the first element whose "name" matches; a null array or no match
        // gives null, and an element without a string "name" throws, which ends the search and
        // also gives null.
        if (values == null) return null;
        try {
            for(int i = 0; i < values.length(); i++) {
                JSONObject item = (JSONObject) values.get(i);
                String n = item.getString("name");
                if (name.equals(n)) {
                    return item;
                }
            }
        } catch (Exception e) {
            Loge("failed to find JSON in array, "+e);
        }

        return null;
    }

    /**
     * Get default player
     *
     * @return default player setting, or null if it can not be read
     */
    private String getDefaultPlayer() {
        // Reads the console's default player setting; optString turns a missing "value" into "",
        // which setAppStart treats the same as no default player through isEmptyOrNull.
        if (!checkToken()) return null;
        JSONObject response = devRestCall.RESTGet("v2/app/settings/com.norrelio.console/defaultPlayer");

        if (response != null) {
            try {
                String sp = response.optString("httpRead");
                JSONObject setting = new JSONObject(sp);
                return setting.optString("value");
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    private boolean isEmptyOrNull(String value) {
        if (value == null || value.isEmpty())
            return true;
        return false;
    }

    /**
     * Set application action start
     *
     * @param appstart app start options
     * @return true if app start is set, false otherwise
     */
    private boolean setAppStart(JSONObject appstart) {
        // Changes the caller's object in place (the staged mAppStart during apply) before posting
        // it to v2/app/start; the three rewrite blocks below each swallow their own errors so the
        // post is still attempted.
        if (!checkToken()) return false;
        if (appstart == null) {
            Loge("set appStart failed, appStart = " + appstart);
            return false;
        }

        String defaultPlayer = getDefaultPlayer();
        boolean defaultPlayerExisted = !isEmptyOrNull(defaultPlayer);

        Logd("setAppStart: defaultPlayerExisted: " + defaultPlayerExisted
                + ", default player: " + defaultPlayer);

        try {
            // If only content is set and no default player exists, play it with the SMIL player
            String data = appstart.optString("data");
            String uri = appstart.optString("uri");
            String packageName = appstart.optString("packageName");
            String action = appstart.optString("action");
            String type = appstart.optString("type");

            // Example: {"data":"show.smil"} with no packageName, action or type and no default
            // player gets packageName, className and action filled in so the content opens in the
            // SMIL player activity; any one of those three set skips the fill.
            boolean isMediaXmlSet = !isEmptyOrNull(data) || !isEmptyOrNull(uri);
            boolean allApkInfoNotSet = isEmptyOrNull(packageName)
                    && isEmptyOrNull(action) && isEmptyOrNull(type);

            if (isMediaXmlSet && allApkInfoNotSet && !defaultPlayerExisted) {
                appstart.put("packageName", "com.norrelio.player");
                appstart.put("className", "com.norrelio.player.SmilActivity");
                appstart.put("action", "android.intent.action.VIEW");
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            // The "::overlay" key works only as a marker: when it has any value, the device's
            // current "overlay" is copied in, and the marker itself is sent along unchanged.
            if (appstart.opt("::overlay") != null) {
                // keep the overlay of the current app start
                Object overlay = getAppStart().opt("overlay");
                if (overlay != null) appstart.put("overlay", overlay);
            }
        } catch (Exception e) {
            // ignore
        }

        // Runs after the SMIL fill, which still needs "data"; from here on "data" is moved to
        // "uri" and extras are sent as a name/value array.
        if (!defaultPlayerExisted) {
            try {
                // move data to uri and send extras as a name/value array
                String data = appstart.optString("data", null);
                if (data != null) {
                    appstart.put("uri", data);
                    appstart.remove("data");
                }

                // An extras object such as {"a":1} becomes [{"name":"a","value":1}]; when extras
                // is missing, the null object throws inside NormalizeToJSONArray, which returns an
                // empty array, so "extras" is always sent.
                JSONArray extras = appstart.optJSONArray("extras");
                if (extras == null) {
                    extras = NormalizeToJSONArray(appstart.optJSONObject("extras"));
                }

                appstart.put("extras", extras);
            } catch (Exception e) {
                // ignore
            }
        }

        boolean ok = false;
        try {
            ok = devRestCall.RESTSet("v2/app/start", appstart);
        } catch (Exception e) {
            Loge("setAppStart failed, " + e);
            ok = false;
        }
        return ok;
    }

    /**
     * Inverse of NormalizeToJSONArray: [{"name":"a","value":1}] becomes {"a":1}; null gives an
     * empty object, and an element without a name stops the loop and returns what was built so
     * far.
     */
    private JSONObject NormalizeToJSONObj(JSONArray array) {
    	JSONObject obj = new JSONObject();
    	if (array == null) return obj;
    	try {
	    	for (int i = 0; i < array.length(); i++) {
	    		JSONObject item = array.getJSONObject(i);
	    		obj.put(item.getString("name"), item.opt("value"));
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	return obj;
    }

    /**
     * Turns each key of the object into a {"name","value"} element; a null object throws on
     * keys(), which is printed and yields an empty array.
     */
    private JSONArray NormalizeToJSONArray(JSONObject obj) {
    	JSONArray array = new JSONArray();
    	try {
    		Iterator<String> it = obj.keys();
    		while (it.hasNext()) {
    			String name = it.next();
    			JSONObject item = new JSONObject()
    					.put("name", name)
    					.put("value", obj.opt(name));
    			array.put(item);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return array;
    }

    /**
     * Get application action start
     *
     * @return AppStart JSONObject
     *         {
     *                action:"---"
     *                className:"---"
     *                packageName:"---"
     *         }
     */
    private JSONObject getAppStart() {
        // Never returns null: every failure gives an empty object, so setAppStart's overlay lookup
        // and export() can call opt methods on the result directly.
        if (!checkToken()) return new JSONObject();
        JSONObject  response = devRestCall.RESTGet("v2/app/start");
        JSONObject appStart;
        if (response == null) return new JSONObject();
        try {
            String httpRead = JSONUtil.getJSONValue(response, "httpRead");

            appStart = new JSONObject(httpRead);
        } catch (Exception e) {
            Loge("getAppStart failed: " + e);
            return new JSONObject();
        }
        return appStart;
    }

    /**
     * Set server url to pull content from
     *
     * @param bootFromServer boot from server or not
     * @param url server url
     *
     * @return true if command successfully executed, false otherwise
     */
    private boolean setContentUrl(boolean bootFromServer, String url, boolean forceRefreshContent) {
        // A null or empty url fails before any request, so in apply() staging only bootFromServer
        // still yields false; forceRefreshContent is not placed in the payload.
        if (url == null || url.isEmpty()) {
            Loge("setContentUrl failed, url = " + url);
            return false;
        }

        JSONObject conf = new JSONObject();
        JSONArray userPrefs = new JSONArray();
        try {
            JSONObject item0 = new JSONObject()
                    .put("name", "content.bootFromServer")
                    .put("value", bootFromServer);
            userPrefs.put(item0);
            JSONObject item1 = new JSONObject()
                    .put("name", "content.serverUrl")
                    .put("value", url);
            userPrefs.put(item1);

            conf.put("userPref",userPrefs);
            // Imports both preferences through applyConfiguration, then switches the app to
            // "start"; because of the short-circuit &&, the switch is sent only when the import
            // succeeds.
            return applyConfiguration(conf) && setAppSwitch("start");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Apply device configurations
     *
     * @param conf JSONObject parsed from device configuration xmp file
     *
     * @return true if successfully write configuration and vise versa
     */
    public boolean applyConfiguration(JSONObject conf) {
        // Two-step write: the import reply's "read.httpRead" body holds a commitId, and the commit
        // request {"commitId":...} makes the imported configuration take effect; when the import
        // fails, no commit is sent.
        boolean ok = false;
        String Prefs;

        if (!checkToken()) return false;

        JSONObject importResult = null;
        try {
            JSONObject cmd = new JSONObject();

            JSONObject response = new JSONObject();
            ok = devRestCall.RESTSet("v2/task/importConfiguration", conf, response);
            if (ok) {
            	Prefs = response.getJSONObject("read").getString("httpRead");
            	importResult = new JSONObject(Prefs);
                Prefs = importResult.getString("commitId");
                Logd("applyConfiguration, http read: " + response);
                cmd.put("commitId",Prefs);
                ok = devRestCall.RESTSet("v2/task/commitConfiguration",cmd);
                if (ok) {
                    Logd("applyConfiguration ok");
                } else {
                    Loge("applyConfiguration failed");
                }
            }


        } catch (Exception e) {
            Loge("applyConfiguration failed, " + e);
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Set auto time configuration
     *
     * @param autoTimeEnable "true" to enable autotime, "false" otherwise
     * @param autoTimeServer ntp servers encoded into string, such as "0.pool.ntp.org 1.pool.ntp.org 2.pool.ntp.org 3.pool.ntp.org"
     *
     * @return true if successfully set autotime and vise versa
     */
    private boolean setAutoTime(String autoTimeEnable, String autoTimeServer) {
        // Either argument may be null and only non-null ones are sent; enabling without a server
        // is refused before any request, while disabling with no server is allowed.
        if (!checkToken()) return false;

        if ("true".equalsIgnoreCase(autoTimeEnable) && autoTimeServer == null) {
            Loge("setAutoTime failed, autoTime enabled but no server specified");
            return false;
        }

        JSONObject settings = new JSONObject();
        JSONArray configs = new JSONArray();

        boolean ok = false;
        try {
            if (autoTimeEnable != null) {
                // Any string other than "true" in any letter case is sent as false, so "TRUE"
                // enables and "yes" disables.
                JSONObject item = new JSONObject()
                        .put("name", "autoTimeEnabled")
                        .put("default", "true".equalsIgnoreCase(autoTimeEnable));
                configs.put(item);
            }
            if (autoTimeServer != null) {
                configs.put(new JSONObject()
                        .put("name", "autoTimeServer")
                        .put("default", autoTimeServer));
            }
            settings.put("settings", configs);

            ok = devRestCall.RESTSet("v2/app/settings/com.norrelio.console/new", settings);
        } catch (Exception e) {
            Loge("setAutoTime failed, " + e);
            ok = false;
        }

        return ok;
    }

    /**
     * Returns false for a failed token, a null response, a missing or non-boolean "value" and a
     * parse error, so a failure cannot be told apart from a disabled setting.
     */
    private boolean getAutoTimeEnabled() {
        if (!checkToken()) return false;
        JSONObject autoTime = devRestCall.RESTGet("v2/app/settings/com.norrelio.console/autoTimeEnabled");
        JSONObject setting;
        if (autoTime == null) return false;
        boolean autoTimeEnabled;
        try {
            String enabled = JSONUtil.getJSONValue(autoTime, "httpRead");

            setting = new JSONObject(enabled);
            autoTimeEnabled = setting.getBoolean("value");
        } catch (Exception e) {
            Loge("getAutoTimeEnabled failed: " + e);
            return false;
        }
        return autoTimeEnabled;
    }

    /**
     * Returns "" on any failure, which export() stores as the server value.
     */
    private String getAutoTimeServer() {
        if (!checkToken()) return "";
        JSONObject autoTime = devRestCall.RESTGet("v2/app/settings/com.norrelio.console/autoTimeServer");
        JSONObject setting;
        if (autoTime == null) return "";
        String autoTimeServer;
        try {
            String server = JSONUtil.getJSONValue(autoTime, "httpRead");

            setting = new JSONObject(server);
            autoTimeServer = setting.getString("value");
        } catch (Exception e) {
            Loge("getAutoTimeServer failed: " + e);
            return "";
        }
        return autoTimeServer;
    }

    /**
     * disable usb smil update; software "2.0.0-68" and later use the key
     * disableUsbSmilUpdate, older ones enableUsbSmilUpdate
     * @param disable disable or not
     *
     * @return true if the setting is applied, false otherwise
     */
    private boolean disableUSBSmilUpdate(boolean disable) {
        // At or above the threshold version the disable key is written directly; below it the
        // older enable key receives the inverted value, so both store the same state.
        if (PackageUtil.versionCompare(BuildCompat.ADAPI.getSoftwareVersion(mContext), "2.0.0-68") >= 0) {
            return setAppSettings("com.norrelio.console", "disableUsbSmilUpdate", disable);
        }
        return setAppSettings("com.norrelio.console", "enableUsbSmilUpdate", !disable);
    }

    /**
     * The getter mirrors the setter's version split; a missing or non-boolean value makes the cast
     * throw, which is caught and reported as false.
     */
    private boolean getDisableUSBSmilUpdate() {
        String softwareVersion = BuildCompat.ADAPI.getSoftwareVersion(mContext);
        try {
            if (PackageUtil.versionCompare(softwareVersion, "2.0.0-68") >= 0) {
                return (boolean)getAppSettings("com.norrelio.console", "disableUsbSmilUpdate");
            }

            return !(boolean)getAppSettings("com.norrelio.console", "enableUsbSmilUpdate");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * disable network access
     * @param disable disable or not
     *
     * @return true if the setting is applied, false otherwise
     */
    private boolean disableNetworkAccess(boolean disable) {
        return setAppSettings("com.norrelio.console", "disableNetworkAccess", disable);
    }

    private boolean getDisableNetworkAccess() {
        try {
            // Casting a null or non-Boolean setting throws, so an unreadable setting reads as
            // false rather than failing the export.
            return (boolean)getAppSettings("com.norrelio.console", "disableNetworkAccess");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean disableUsbConfig(boolean disable) {
        // Same single-key write pattern as the other console flags, sending the boolean as the
        // "default" value.
        return setAppSettings("com.norrelio.console", "disableUsbConfig", disable);
    }

    private boolean getDisableUsbConfig() {
        try {
            // A missing value is reported as false through the caught cast failure.
            return (boolean)getAppSettings("com.norrelio.console", "disableUsbConfig");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean disableUsbDebug(boolean disable) {
        // Writes the console's disableUsbDebug flag through the shared setAppSettings path.
        return setAppSettings("com.norrelio.console", "disableUsbDebug", disable);
    }

    private boolean getDisableUsbDebug() {
        try {
            // Reads as false whenever the value is missing or not a boolean.
            return (boolean)getAppSettings("com.norrelio.console", "disableUsbDebug");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean disablePowerSaveTimer(boolean disable) {
        // Writes the disablePowerSaveTimer flag through setAppSettings.
        return setAppSettings("com.norrelio.console", "disablePowerSaveTimer", disable);
    }

    private boolean getDisablePowerSaveTimer() {
        try {
            // Reads as false whenever the value is missing or not a boolean.
            return (boolean)getAppSettings("com.norrelio.console", "disablePowerSaveTimer");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean setPowerSaveTimerTimeoutMinutes(String timeoutMinutes) {
        try {
            // The staged string is parsed to an int before sending; a non-numeric value such as
            // "ten" throws, which is caught and gives false without a request.
            return setAppSettings("com.norrelio.console", "powerSaveTimerTimeoutMinutes", Integer.parseInt(timeoutMinutes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private int getPowerSaveTimerTimeoutMinutes() {
        try {
            // Reads the stored number as an Integer; a missing or non-integer value falls back to
            // 10.
            return (int)getAppSettings("com.norrelio.console", "powerSaveTimerTimeoutMinutes");
        } catch (Exception e) {
            return 10;
        }
    }

    private boolean setPowerSaveTimerTimeoutAction(String action) {
        // Sends the action string as given; no set of allowed actions is checked here.
        return setAppSettings("com.norrelio.console", "powerSaveTimerTimeoutAction", action);
    }

    private String getPowerSaveTimerTimeoutAction() {
        try {
            // A null value or a failed cast falls back to "sleep".
            String action = (String)getAppSettings("com.norrelio.console", "powerSaveTimerTimeoutAction");
            return (action == null) ? "sleep" : action;
        } catch (Exception e) {
            return "sleep";
        }
    }

    /**
     * Shared writer for single console settings: sends {"settings":[{"name":key,"default":value}]}
     * to v2/app/settings/<app>/new; any build or request exception gives false.
     */
    private boolean setAppSettings(String app, String key, Object value) {
        if (!checkToken()) return false;

        JSONObject cmd = null;
        boolean ok = false;
        try {
            cmd = new JSONObject()
                    .put("settings", new JSONArray().put(new JSONObject()
                            .put("name", key)
                            .put("default", value)));
            ok = devRestCall.RESTSet("v2/app/settings/" + app + "/new", cmd);
        } catch (Exception e) {
            Loge("setAppSettings failed, " + e);
        }

        return ok;
    }

    /**
     * Shared reader: GETs v2/app/settings/<app>/<key> and returns the raw "value" object (Boolean,
     * Integer, String and so on) or null, leaving type conversion to the caller's cast.
     */
    private Object getAppSettings(String app, String key) {
        if (!checkToken()) return null;

        JSONObject response = devRestCall.RESTGet("v2/app/settings/" + app + "/" + key);
        Object ret = null;
        if (response == null) return null;

        try {
            String content = JSONUtil.getJSONValue(response, "httpRead");

            JSONObject curObj = new JSONObject(content);
            ret = curObj.opt("value");
        } catch (Exception e) {
            Loge("getAppSettings failed: " + e);
            return null;
        }

        return ret;
    }

    /**
     * Asks the activity manager for one running task and returns its top activity's class name; an
     * empty task list or any exception gives "".
     */
    public String getCurrentTopActivity(){
        String topName = "";
        try {
            ActivityManager activityManager =(ActivityManager) mContext.getSystemService (Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            if(runningTaskInfos.size()>0){
                topName = runningTaskInfos.get(0).topActivity.getClassName().toString();
            }
        } catch (Exception e) {
            Loge("failed to get CurrentTopActivity, "+e);
        }
        return topName;
    }

    /**
     * Get system working time
     * @return system uptime string
     */
    public static String getSystemUpTime() {
        String msg = null;

        try {
            // Formats milliseconds since boot as seconds with three decimals, so 123456 ms becomes
            // "123.456"; Locale.US keeps the dot as the decimal separator.
            long uptime = SystemClock.elapsedRealtime();
            msg = String.format(Locale.US, "%d.%03d", uptime / 1000, uptime % 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Whole seconds since boot; -1 remains only if the clock call throws.
     */
    public static int getSystemUpTimeInt() {
        int uptime = -1;

        try {
            uptime = (int)(SystemClock.elapsedRealtime() / 1000);
        } catch (Exception e) {
        }

        return uptime;
    }

    public boolean setSystemUpdatePolicy(JSONObject policy) {
        boolean ok = false;

        try {
            // Success means only that the update service returned a non-null reply to the
            // serialised policy; a null policy throws and gives false.
            ok = (mNorreLioSystemUpdateService.setSystemUpdatePolicy(policy.toString()) != null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ok;
    }

    public JSONObject getSystemUpdatePolicy () {
        JSONObject policy = null;

        try {
            // The service returns the policy as a string, parsed here; any error gives null, which
            // export() stores as the policy value.
            policy = JSONUtil.parseJSONString(mNorreLioSystemUpdateService.getSystemUpdatePolicy());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return policy;
    }

    public JSONObject getSystemUpdateInfo() {
        JSONObject info = null;

        try {
            // Same string-to-object parse as the policy getter; null on failure.
            info = JSONUtil.parseJSONString(mNorreLioSystemUpdateService.getSystemUpdateInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Returns the parsed firmware info, or an empty object on any failure, so exportStatus always
     * has an object to place.
     */
    private JSONObject getFirmwareInfo() {
        if (!checkToken()) return new JSONObject();
        JSONObject  response = devRestCall.RESTGet("v2/system/firmwareInfo");
        if (response == null) return new JSONObject();

        JSONObject firmwareInfo;
        try {
            String info = JSONUtil.getJSONValue(response, "httpRead");

            firmwareInfo = new JSONObject(info);
        } catch (Exception e) {
            Loge("getFirmwareInfo failed: " + e);
            return new JSONObject();
        }

        return firmwareInfo;
    }

    /**
     * Staged values: null means "not staged", so apply() skips the field and isDirty() ignores it;
     * boolean imports are kept as the strings "true" and "false".
     */
    private String mPlayerName = null;
    private String mDailyRebootTime = null;
    private String mDailyRebootEnabled = null;
    private JSONObject mDailyReboot = null;
    private String mBootFromServer = null;
    private String mServerUrl = null;
    private String mForceRefreshContent = null;

    private String mAutoTimeEnabled = null;
    private String mAutoTimeServer = null;
    private String mScreenStatus = null;
    private String mPassword = null;
    /**
     * Kept apart from mPassword so that apply() records the password policy timestamp only for
     * passwords that came through the decryption path.
     */
    private String mPasswordFromEncrypted = null;
    private JSONObject mAppStart = null;
    private String mAppSwitch = null;

    private String mUSBSmilUpdateDisable = null;
    private String mNetworkAccessDisable = null;
    private String mUsbConfigDisable = null;
    private String mUsbDebugDisable = null;
    private String mDisablePowerSaveTimer = null;
    private String mPowerSaveTimerTimeoutMinutes = null;
    private String mPowerSaveTimerTimeoutAction = null;

    /**
     * Staged update policy, sent through mNorreLioSystemUpdateService rather than the REST client.
     */
    private JSONObject mSystemUpdatePolicy = null;
    private NorreLioSystemUpdateService mNorreLioSystemUpdateService;

    public basicSettings(Context context) {
        // The REST client and the update service are both obtained from the same context.
        devRestCall = new localRESTApi(context);
        mContext = context;
        // Sets the inherited TAG field to this class's name.
        TAG = "basicSettings";
        mNorreLioSystemUpdateService = NorreLioSystemUpdateService.getInstance(context);
    }

    /**
     * Import methods only store their value and always return true; nothing reaches the device
     * until apply() runs.
     */
    public boolean importDailyRebootTime(String time) {
        mDailyRebootTime = time;
        return true;
    }

    public boolean importDailyRebootEnabled(boolean enabled) {
        // Stored as a string so apply() can tell "not staged" (null) from an explicit false.
        mDailyRebootEnabled = enabled ? "true" : "false";
        return true;
    }

    public boolean importDailyReboot(JSONObject timeJson) {
        mDailyReboot = timeJson;
        return true;
    }
    
    public boolean importPlayerName(String name) {
        mPlayerName = name;
        return true;
    }

    public boolean importBootFromServer(boolean bootFromServer) {
        mBootFromServer = bootFromServer ? "true" : "false";
        return true;
    }

    public boolean importServerUrl(String url) {
        mServerUrl = url;
        return true;
    }

    public boolean importAppStart(JSONObject cmd) {
        // Keeps a reference to the caller's object, which setAppStart later changes in place.
        mAppStart = cmd;
        return true;
    }

    public boolean importAppSwitch(String mode) {
        mAppSwitch = mode;
        return true;
    }

    public boolean importForceRefreshContent(boolean forceRefresh) {
        mForceRefreshContent = forceRefresh ? "true" : "false";
        return true;
    }

    public boolean importAutoTimeEnabled(boolean autoTimeEnabled) {
        mAutoTimeEnabled = autoTimeEnabled ? "true" : "false";
        return true;
    }

    public boolean importAutoTimeServer(String autoTimeServer) {
        mAutoTimeServer = autoTimeServer;
        return true;
    }

    public boolean importScreenStatus(String Status) {
        mScreenStatus = Status;
        return true;
    }

    public boolean importPassword(String password) {
        mPassword = password;
        return true;
    }

    /**
     * set as encrypted passwod
     * @param pass base64 encoded PKCS#7 encrypted password
     * @return true if the password is decrypted and accepted, false otherwise
     */
    public boolean importPasswordEncrypted(String pass) {
        boolean ok = false;
        try {
            String keyAlias = iCareCloudApiBase.getSecurityKeyAlias(mContext);
            String[] lines = new String(android.util.Base64.decode(pass, android.util.Base64.DEFAULT)).split("\n");
            String pkcs7Content = "";
    
            // drop the first and the last line around the PKCS#7 content
            for (int i = 1; i < lines.length - 1; i++) {
                pkcs7Content += lines[i] + "\n";
            }
            Logd("pkcs7Content: \n" + pkcs7Content);
            // Decrypts with the private key stored under the alias obtained from iCareCloudApiBase
            // for this context.
            byte[] decrypted = SecurityLib.pkcs7Decrypt(android.util.Base64.decode(pkcs7Content, android.util.Base64.DEFAULT), SecurityLib.getPrivateKey(keyAlias));
            String strPwd = null;
            if (decrypted != null) strPwd = new String(decrypted);
            if (strPwd == null) {
                Loge("password is null, failed set password!");
            }  else if (strPwd.length() >= 1 && strPwd.length() <= 3) {
                Loge("password length must be equal or greater than 4");
            } else {
                Logi("setAndroidPassword");
                mPasswordFromEncrypted = strPwd;
                ok = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ok;
    }

    
    public boolean importUSBSmilUpdateDisable(boolean disable) {
        mUSBSmilUpdateDisable = disable ? "true" : "false";
        return true;
    }

    public boolean importNetworkAccessDisable(boolean disable) {
        mNetworkAccessDisable = disable ? "true" : "false";
        return true;
    }

    public boolean importUsbConfigDisable(boolean disable) {
        mUsbConfigDisable = disable ? "true" : "false";
        return true;
    }

    public boolean importUsbDebugDisable(boolean disable) {
        mUsbDebugDisable = disable ? "true" : "false";
        return true;
    }

    public boolean importDisablePowerSaveTime(boolean disable) {
        mDisablePowerSaveTimer = disable ? "true" : "false";
        return true;
    }

    public boolean importPowerSaveTimerTimeoutMinutes(int timeoutMinute) {
        mPowerSaveTimerTimeoutMinutes = Integer.toString(timeoutMinute);
        return true;
    }

    public boolean importPowerSaveTimerTimeoutAction(String action) {
        mPowerSaveTimerTimeoutAction = action;
        return true;
    }

    public boolean importSystemUpdatePolicy(JSONObject policy) {
        mSystemUpdatePolicy = policy;
        return true;
    }

    @Override
    public void reset() {
        // Clears every staged field so that isDirty() becomes false and a later apply() sends
        // nothing, then lets the base class reset its own state.
        mDailyRebootTime = null;
        mDailyRebootEnabled = null;
        mDailyReboot = null;
        mPlayerName = null;
        mBootFromServer = null;
        mForceRefreshContent = null;
        mServerUrl = null;
        mAutoTimeEnabled = null;
        mAutoTimeServer = null;
        mScreenStatus = null;
        mPassword = null;
        mPasswordFromEncrypted = null;
        mAppStart = null;
        mAppSwitch = null;

        mUSBSmilUpdateDisable = null;
        mNetworkAccessDisable = null;
        mUsbConfigDisable = null;
        mUsbDebugDisable = null;
        mDisablePowerSaveTimer = null;
        mPowerSaveTimerTimeoutMinutes = null;
        mPowerSaveTimerTimeoutAction = null;
        mSystemUpdatePolicy = null;

        super.reset();
    }

    @Override
    public boolean apply() {
        // Stays false when isValid() fails, so then no request is sent; otherwise it starts true,
        // so an apply() with nothing staged returns true.
        boolean changed = false;
        if (isValid()) {
            changed = true;
            // Compound &= evaluates its right side every time, so each staged step is still
            // attempted after an earlier failure and the result is the AND of all attempted steps.
            if (mPlayerName != null) changed &= setPlayerName(mPlayerName);
            // Enabled with a time sets both; enabled without a time keeps the device's time;
            // disabled keeps the time and clears the days; a time with no flag keeps the device's
            // on/off state.
            if (mDailyRebootEnabled != null) {
                boolean dailyRebootEnabled = mDailyRebootEnabled.equals("true");
                if (dailyRebootEnabled) {
                    if (mDailyRebootTime != null) {
                        changed &= setDailyReboot(mDailyRebootTime, true);
                    } else {
                        changed &= setDailyReboot(true);
                    }
                } else {
                    changed &= setDailyReboot(false);
                }
            } else {
                if (mDailyRebootTime != null) {
                    changed &= setDailyReboot(mDailyRebootTime);
                }
            }

            // A staged full reboot object is sent after the flag and time steps, so its time and
            // days are what the device ends with.
            if (mDailyReboot != null) {
                changed &= setDailyReboot(mDailyReboot);
            }
            // Any of the three content fields triggers the call; a missing bootFromServer or force
            // flag is sent as false, and a missing url makes the step fail.
            if (mBootFromServer != null || mServerUrl != null || mForceRefreshContent != null) {
                changed &= setContentUrl("true".equals(mBootFromServer), mServerUrl, "true".equals(mForceRefreshContent));
            }
            if (mAutoTimeEnabled != null || mAutoTimeServer != null) changed &= setAutoTime(mAutoTimeEnabled, mAutoTimeServer);
            if (mScreenStatus != null) changed &= setScreenStatus(mScreenStatus);
            if (mPassword != null) changed &= setPassword(mPassword);
            // The last-password-policy timestamp is stored only when the device accepts the
            // decrypted password.
            if (mPasswordFromEncrypted != null) {
                /** Update last password policy apply timestamp */
                boolean setPasswordOk = setPassword(mPasswordFromEncrypted);
                if (setPasswordOk) iCareCloudApiBase.setLastPasswordPolicyApplyTimestamp(Calendar.getInstance().getTimeInMillis(), mContext);
                changed &= setPasswordOk;
            }
            // setAppStart rewrites the staged object in place before sending it.
            if (mAppStart != null) changed &= setAppStart(mAppStart);
            if (mAppSwitch != null) changed &= setAppSwitch(mAppSwitch);

            if (mUSBSmilUpdateDisable != null) {
                changed &= disableUSBSmilUpdate("true".equals(mUSBSmilUpdateDisable));
            }

            if (mNetworkAccessDisable != null) {
                changed &= disableNetworkAccess("true".equals(mNetworkAccessDisable));
            }

            if (mUsbConfigDisable != null) {
                changed &= disableUsbConfig("true".equals(mUsbConfigDisable));
            }

            if (mUsbDebugDisable != null) {
                changed &= disableUsbDebug("true".equals(mUsbDebugDisable));
            }

            if (mDisablePowerSaveTimer != null) {
                changed &= disablePowerSaveTimer("true".equals(mDisablePowerSaveTimer));
            }

            if (mPowerSaveTimerTimeoutMinutes != null) {
                changed &= setPowerSaveTimerTimeoutMinutes(mPowerSaveTimerTimeoutMinutes);
            }

            if (mPowerSaveTimerTimeoutAction != null) {
                changed &= setPowerSaveTimerTimeoutAction(mPowerSaveTimerTimeoutAction);
            }

            // Goes through the update service; a null reply from the service counts as a failed
            // step.
            if (mSystemUpdatePolicy != null) {
                changed &= setSystemUpdatePolicy(mSystemUpdatePolicy);
            }
        }

        Logi("apply: " + changed);
        return changed;
    }

    /**
     * Only the screen power and app switch values are checked against fixed lists; every other
     * staged value is passed to its setter unchecked.
     */
    private boolean isValid() {
        boolean valid = true;

        if (mScreenStatus != null) {
            valid = valid && (mScreenStatus.equals("on") || mScreenStatus.equals("standby"));
        }

        if (mAppSwitch != null) {
            valid = valid && (mAppSwitch.equals("start")
                                 || mAppSwitch.equals("fallback")
                                 || mAppSwitch.equals("home")
            );
        }

        Logi("isValid: " + valid);
        return valid;
    }

    @Override
    public boolean isDirty() {
        // True when at least one setting is staged; the list mirrors the fields cleared in
        // reset().
        boolean dirty = (mDailyRebootEnabled != null)
                         || (mDailyRebootTime != null)
                         || (mDailyReboot != null)
                         || (mPlayerName != null)
                         || (mBootFromServer != null)
                         || (mForceRefreshContent != null)
                         || (mServerUrl != null)
                         || (mAutoTimeEnabled != null)
                         || (mAutoTimeServer != null)
                         || (mScreenStatus != null)
                         || (mPassword != null)
                         || (mPasswordFromEncrypted != null)
                         || (mAppStart != null)
                         || (mAppSwitch != null)
                         || (mUSBSmilUpdateDisable != null)
                         || (mNetworkAccessDisable != null)
                         || (mUsbConfigDisable != null)
                         || (mUsbDebugDisable != null)
                         || (mDisablePowerSaveTimer != null)
                         || (mPowerSaveTimerTimeoutMinutes != null)
                         || (mPowerSaveTimerTimeoutAction != null)
                         || (mSystemUpdatePolicy != null);
        Logi("isDirty: " + dirty);
        return dirty;
    }

    @Override
    public JSONArray exportStatus() {
        // Adds the foreground activity class and firmware info to the settings list; any build
        // error gives null instead of a partial array.
        try {
            JSONArray status = export();
            status.put(new JSONObject()
                        .put("name", "info.foregroudActivity")
                        .put("value",getCurrentTopActivity()));
            status.put(new JSONObject()
                        .put("name", "info.firmwareInfo")
                        .put("value",getFirmwareInfo()));
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public JSONArray exportSettings() {
        return export();
    }

    /**
     * Reads each setting from the device in a fixed order; a getter that fails yields its own
     * failure value, and a null value makes JSONObject.put drop the "value" key from that entry.
     */
    private JSONArray export() {
        try {
            JSONArray settings = new JSONArray();
            settings.put(new JSONObject()
                    .put("name","schedule.reboot")
                    .put("value",getDailyRebootTime()));
            settings.put(new JSONObject()
                    .put("name","info.playerName")
                    .put("value",getPlayerName()));
            settings.put(new JSONObject()
                    .put("name","time.autoTime.enabled")
                    .put("value",getAutoTimeEnabled()));
            settings.put(new JSONObject()
                    .put("name","time.autoTime.server")
                    .put("value",getAutoTimeServer()));

            JSONObject jsonAppStart = getAppStart();
            // Undoes setAppStart's rewrite for export: an extras array, or missing extras, becomes
            // an object (missing gives {}), so "extras" is always an object.
            if (jsonAppStart.optJSONObject("extras") == null) {
            	JSONArray extras = jsonAppStart.optJSONArray("extras");
            	JSONObject objExtras = NormalizeToJSONObj(extras);
            	if (objExtras != null)
            		jsonAppStart.put("extras", objExtras);
            }
            // Moves "uri" back to "data"; when neither key exists, "data" is set to "" so the
            // entry always carries it.
            String uri = jsonAppStart.optString("uri", null);
            if (uri != null) {
                jsonAppStart.put("data", uri);
                jsonAppStart.remove("uri");
            } else {
                if (jsonAppStart.optString("data", null) == null)
                    jsonAppStart.put("data", "");
            }

            settings.put(new JSONObject()
                    .put("name","app.start")
                    .put("value", jsonAppStart));
            String screenStatus = getScreenStatus();
            // The screen power entry is added only when the display read succeeds; every other
            // entry is always present.
            if (screenStatus != null) {
                settings.put(new JSONObject()
                        .put("name","hardware.videoOut.0.power")
                        .put("value", screenStatus));
            }
            settings.put(new JSONObject()
                    .put("name", "app.settings.console.disableUsbSmilUpdate")
                    .put("value", getDisableUSBSmilUpdate()));

            settings.put(new JSONObject()
                    .put("name", "app.settings.console.disableNetworkAccess")
                    .put("value", getDisableNetworkAccess()));

            settings.put(new JSONObject()
                    .put("name", "app.settings.console.disableUsbConfig")
                    .put("value", getDisableUsbConfig()));

            settings.put(new JSONObject()
                    .put("name", "app.settings.console.disableUsbDebug")
                    .put("value", getDisableUsbDebug()));

            settings.put(new JSONObject()
                    .put("name", "app.settings.console.disablePowerSaveTimer")
                    .put("value", getDisablePowerSaveTimer()));

            settings.put(new JSONObject()
                    .put("name", "app.settings.console.powerSaveTimerTimeoutMinutes")
                    .put("value", getPowerSaveTimerTimeoutMinutes()));

            settings.put(new JSONObject()
                    .put("name", "app.settings.console.powerSaveTimerTimeoutAction")
                    .put("value", getPowerSaveTimerTimeoutAction()));

            settings.put(new JSONObject()
                    .put("name", "system.update.policy")
                    .put("value", getSystemUpdatePolicy()));

            settings.put(new JSONObject()
                    .put("name", "system.update.info")
                    .put("value", getSystemUpdateInfo()));

            return  settings;
        } catch (Exception e) {
            Loge("build JSON failed in export basic settngs, "+e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isDifferent() {
        // Always reports a difference, regardless of what is staged or stored on the device.
        return true;
    }
}
