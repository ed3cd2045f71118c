/*
 * Abstract base for a settings group that applies itself and exports its status and settings as
 * JSON arrays; errorMsg and TAG stay null until a subclass assigns them.
 */
package com.norrelio.deviceinfo;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;

public abstract class baseSettings {
    protected Context mContext;

    protected String errorMsg;
	protected String TAG;

    /**
     * While this is false, Logi and Logd print nothing; Loge logs regardless.
     */
    protected static final boolean DEBUG = false;
    
	public void reset() {
		errorMsg = null;		
	}

	abstract public boolean apply();
	abstract public JSONArray exportStatus();
	abstract public JSONArray exportSettings();
    abstract public boolean isDirty();
    abstract public boolean isDifferent();

	public String getLastErrorMsg() {
		return errorMsg;
	}

	public String getTag() {
		return TAG;
	}

	protected void Logi(String s) {
		if (DEBUG)
			Log.i(TAG, s);
	}
	
	protected void Logd(String s) {
		if (DEBUG)
			Log.d(TAG, s);
	}

	protected void Loge(String s) {
		Log.e(TAG, s);
	}
}
