/*
 * Reports the device's current time zone and clock time, lists the zones a user can pick, and
 * stages a zone to apply later. Each zone is a "short name,long name,ID" string built by
 * TimezoneAppendDisplayName, and getTimeZone returns that same form. For three platform families
 * the list comes from a JSON array in an app asset chosen by family and SDK level; for any other
 * family it lists every JVM zone ID. importTimezone only stores the value; apply pushes it through
 * AlarmManager when it differs from the current zone, and reset clears it.
 */
package com.norrelio.deviceinfo;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

import com.norrelio.utility.JSONUtil;
import com.norrelio.utility.ReflectionUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class timeSettings extends baseSettings {
	private Context mContext = null;
	/**
	 * Staged zone from importTimezone; null means there is nothing to apply, and isDirty is false.
	 */
	private String mTimezone = null;

	public timeSettings(Context context) {
		mContext = context;
		TAG = "timezoneSettings";
	}

	public String getFamily(){
		return ReflectionUtil.getSystemProperty("ro.adapi.family", "");
	}

	public long getTimeStamp(){
        try {
            Calendar c = Calendar.getInstance();
            return c.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
            Loge("getTimeSamp fail: " + e.toString());
        }
        return 0;
	}

	public String getTimeZone(){
        try {
			// Formatted with the default locale, so the string changes with the device language.
			return TimezoneAppendDisplayName(TimeZone.getDefault().getID(), Locale.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
			Loge("getTimeZone fail: " + e.toString());
        }
        return "";
	}

	public String[] getAvailableTimeZones(){
		return getAvailableTimeZones(Locale.getDefault());
	}

    public String[] getAvailableLangs(){
        Locale[] locales= Locale.getAvailableLocales();
        List<String> langs = new ArrayList<>();
        for(int i =0;i<locales.length;i++){
            langs.add(locales[i].getLanguage());
        }
        return langs.toArray(new String[langs.size()]);
    }

	public String[] getAvailableTimeZones(Locale locale){
		String family = getFamily();
		// Only these three family values read the asset list; an empty or unknown family uses the
		// JVM list.
		if("RK3188-ADAPI".equals(family)||"RK3288-ADAPI".equals(family)||"RK3368-ADAPI".equals(family)){
			return getNorreLioAvailableTimeZones(locale, family);
		}else{
            try {
				return TimezoneAppendDisplayName(TimeZone.getAvailableIDs(), locale);
            } catch (Exception e) {
                e.printStackTrace();
				Loge("getAvailableTimeZones fail: " + e.toString());
            }
			// Null signals a failure, not an empty list.
			return null;
		}
	}

	/**
	 * Keeps the input order and count, one formatted entry per ID.
	 */
	private String[] TimezoneAppendDisplayName(String[] timeZones, Locale locale){
		List<String> timeZoneList = new ArrayList<>();
		for(int i= 0;i<timeZones.length;i++){
			timeZoneList.add(TimezoneAppendDisplayName(timeZones[i], locale));
		}
		return timeZoneList.toArray(new String[timeZoneList.size()]);
	}

	private String TimezoneAppendDisplayName(String timeZone, Locale locale){
		// An unknown ID yields the GMT zone, so its entry shows GMT names and the ID "GMT".
		TimeZone timezone = java.util.TimeZone.getTimeZone(timeZone);
		return timezone.getDisplayName(true, TimeZone.SHORT,locale)+","
				+timezone.getDisplayName(false, TimeZone.LONG,locale)+","
				+timezone.getID();
	}

	public String[] getNorreLioAvailableTimeZones(String platformName){
		// The public variant always formats names in English, unlike the default-locale list.
		return getNorreLioAvailableTimeZones(Locale.ENGLISH, platformName);
	}

	private String[] getNorreLioAvailableTimeZones(Locale locale, String platformName){
		try {
			String filename;
			switch (platformName) {
				case "RK3188-ADAPI":
					// The 44 asset is chosen only on KitKat; every other SDK level gets the 7
					// asset.
					filename = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ? "TimeZoneListHawkAndroid44.txt" : "TimeZoneListHawkAndroid7.txt";
					break;
				case "RK3288-ADAPI":
					filename = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ? "TimeZoneListLKAndroid44.txt" : "TimeZoneListLKAndroid7.txt";
					break;
				case "RK3368-ADAPI":
					filename = "TimeZoneListAndroid9.txt";
					break;
				// Reached only through the public method, since the other caller passes one of the
				// three families.
				default:
					filename = "TimeZoneListHawkAndroid44.txt";
			}

			InputStream open = mContext.getAssets().open(filename);
			BufferedReader bf = new BufferedReader(new InputStreamReader(open));
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = bf.readLine()) != null) {
				builder.append(line);
				// readLine strips line endings, so one is added back to keep the JSON text intact.
				builder.append("\n");
			}
			bf.close();
			JSONArray timeZoneList = JSONUtil.parseJSONArrayString(builder.toString());
			String[] timeZones = new String[timeZoneList.length()];
			for (int i = 0; i < timeZoneList.length(); i++) {
				// A non-string element throws ClassCastException, which the catch below turns into
				// a null result.
				timeZones[i] = (String) timeZoneList.get(i);
			}
			return TimezoneAppendDisplayName(timeZones, locale);
		}catch (Exception e){
			// A missing asset, bad JSON or bad element gives null with only a stack trace, no
			// Loge.
			e.printStackTrace();
		}
		return null;
	}

	public boolean setTimeZone(String timeZone){
		if (mContext == null) {
			Loge("context is not initialized");
			return false;
		}
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// Not wrapped in a try, so an exception from the system call reaches apply's caller. The ID
		// is the last comma field of the "short name,long name,ID" form; a bare ID passes as is.
		am.setTimeZone(timeZone.substring(timeZone.lastIndexOf(',') + 1));
		return true;
	}

	public boolean importTimezone(String tz){
		// No check here; a bad ID only shows up when apply calls setTimeZone.
		mTimezone = tz;
		return true;
	}

	@Override
	public void reset() {
		mTimezone = null;
		super.reset();
	}

	@Override
	public boolean apply() {
		boolean ret = true;

		if(isDifferent()) {
			if (isValid()) {
				// If the zone is unchanged, nothing is set and apply still returns true; isValid
				// never fails.
				if (mTimezone != null) {
					ret &= setTimeZone(mTimezone);
				}
			} else
				ret = false;
		}
		Logi("apply: " + ret);
		return ret;
	}

	private boolean isValid(){
		boolean ret = true;
		Logi("isValid: " + ret);
		return ret;
	}

	@Override
	public boolean isDirty() {
		boolean ret = (mTimezone != null);
		Logi("isDirty: " + ret);
		return ret;
	}

	@Override
	public boolean isDifferent() {
		// Compares against the full composite string, so a bare ID never matches and is always
		// applied.
		boolean ret = (mTimezone != null && !mTimezone.equals(getTimeZone()));
		Logi("isDifferent: " + ret);
		return ret;
	}

	@Override
	public JSONArray exportStatus() {
		try {
			JSONArray retVal = new JSONArray();
			retVal.put(new JSONObject()
					.put("name", "time.timeZone")
					.put("value", getTimeZone()));
			retVal.put(new JSONObject()
					.put("name", "time.localTime")
					.put("value", getTimeStamp()));
			return retVal;
		} catch (Exception e) {
			Loge("build JSON failed in export timezone settngs, " + e);
			return null;
		}
	}

	@Override
	public JSONArray exportSettings() {
		try {
			JSONArray retVal = new JSONArray();
			retVal.put(new JSONObject()
					.put("name", "time.timeZone")
					.put("value", getTimeZone()));
			return retVal;
		} catch (Exception e) {
			Loge("build JSON failed in export timezone settngs, " + e);
			return null;
		}
	}
}
