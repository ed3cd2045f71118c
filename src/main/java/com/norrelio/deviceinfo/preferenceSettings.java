/*
 * Reports the values held by NorreLioPreferenceManagerService as name/value pairs under an
 * app.metadata. prefix. The write-side methods change nothing: apply returns true, isDirty returns
 * false and exportSettings returns null.
 */
package com.norrelio.deviceinfo;

import android.content.ContentValues;
import android.content.Context;

import com.norrelio.cloud.NorreLioPreferenceManagerService;

import org.json.JSONArray;
import org.json.JSONObject;

public class preferenceSettings extends baseSettings {
	private NorreLioPreferenceManagerService mNorreLioPreferenceManagerService;
	private Context mContext;

    public preferenceSettings(Context context){
		mContext = context;
		mNorreLioPreferenceManagerService = NorreLioPreferenceManagerService.getInstance(mContext);
		TAG = "preferenceSettings";
	}
	
	public boolean isDifferent(){
		return true;
	}
	
	public boolean isDirty(){
		return false;
	}
	public void reset(){
		super.reset();
	}
	public boolean apply(){
		return true;
	}

    private boolean isValid(){
        boolean result = true;
        return result;
    }
	
	/**
	 * Each key of the returned ContentValues becomes one entry named app.metadata.<key>, with its
	 * value as a string. Any exception, including one from the service call, makes it return null.
	 */
	public JSONArray exportStatus(){
        try {
			JSONArray info = new JSONArray();
			ContentValues values = mNorreLioPreferenceManagerService.getValues(1, null, null);
			for (String key : values.keySet()) {
				String value = values.getAsString(key);
				info.put(new JSONObject().put("name", "app.metadata." + key).put("value", value));
			}
			return info;
		} catch(Exception e) {
            e.printStackTrace();
            return null;
        }
	}
	public JSONArray exportSettings() {

		return null;
	}
}
