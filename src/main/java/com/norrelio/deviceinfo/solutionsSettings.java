/*
 * Queues solution requests given as JSON through the import methods. On apply, it sends the
 * insert, delete, update and sync requests to NorreLioSolutionManagerService when the service
 * version is high enough. isDirty reports whether any request is pending and reset drops them all;
 * apply does not clear them itself. The export methods read the current solution list from the
 * service, and exportStatus adds feature flags derived from the service version.
 */
package com.norrelio.deviceinfo;

import android.content.Context;

import com.norrelio.cloud.NorreLioSolutionManagerService;
import com.norrelio.utility.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class solutionsSettings extends baseSettings {
	private NorreLioSolutionManagerService mNorreLioSolutionManagerService;
	/**
	 * List and query requests are stored and counted by isDirty, but apply sends neither of them.
	 */
	private JSONObject mList = null;
    private JSONObject mQuery = null;
    private JSONObject mInsert = null;
    private JSONArray mInsertArray = null;
    private JSONObject mUpdate = null;
    private JSONObject mDelete = null;
    private JSONObject mSync = null;
    private Context mContext;

    public solutionsSettings(Context context){
		mContext = context;
		mNorreLioSolutionManagerService = NorreLioSolutionManagerService.getInstance(mContext);
		TAG = "solutionsSettings";
	}

    public boolean importList(JSONObject list) {
        mList = list;
        return true;
    }

    public boolean importQuery(JSONObject query) {
        mQuery = query;
        return true;
    }

    /**
     * The object and array overloads fill separate fields, so both can be pending at once and
     * apply sends both.
     */
    public boolean importInsert(JSONObject insert){
		   mInsert = insert;
		   return true;
	  }

    public boolean importInsert(JSONArray insert){
       mInsertArray = insert;
       return true;
    }

    public boolean importUpdate(JSONObject update){
        mUpdate = update;
        return true;
     }

    public boolean importDelete(JSONObject delete){
         mDelete = delete;
         return true;
    }

    public boolean importSync(JSONObject sync){
         mSync = sync;
         return true;
    }
	
	public boolean isDifferent(){
		return true;
	}

	public boolean isDirty(){
		boolean result = false;
		
		if (mList!=null || mQuery!=null || mInsert!=null || mInsertArray!=null || mUpdate!=null || mDelete!=null || mSync!=null)  result = true;

		Logi("isDirty: " + result);
		return result;
	}
	public void reset(){
        mList = null;
        mQuery = null;
        mInsert = null;
        mInsertArray = null;
        mUpdate = null;
        mDelete = null;
        mSync = null;
		super.reset();
	}
	/**
	 * Sends pending requests in a fixed order: the single insert, the array inserts, delete,
	 * update, then sync. It returns false only when isValid fails, after logging errorMsg; the
	 * results of the service calls are not checked.
	 */
	public boolean apply(){
		boolean result = true;

		if (isValid()) {
		    if (mInsert != null) mNorreLioSolutionManagerService.insert(mInsert.toString());
            if (mInsertArray != null) insertArray(mInsertArray);
            if (mDelete != null) mNorreLioSolutionManagerService.delete(mDelete.toString());
            if (mUpdate != null) mNorreLioSolutionManagerService.update(mUpdate.toString());
            if (mSync != null) mNorreLioSolutionManagerService.sync(mSync.toString());
		} else {
			Loge(errorMsg + "");
			result = false;
		}
		
		Logi("apply: " + result);
		return result;
	}

    /**
     * Both schedule features need a service version of at least 20200903; otherwise errorMsg
     * records the version the service reports. For example, version 20200311 passes
     * isSupportSolution but fails here, so apply sends nothing.
     */
    private boolean isValid(){
        boolean result = isSupportScheduleMaintenance() && isSupportScheduleScreenoff();
        if (!result) errorMsg = "SolutionManagerService is not supported, remote version: " + mNorreLioSolutionManagerService.getVersion();
        return result;
    }
	
	/**
	 * When export fails and returns null, a fresh array still receives the three feature flags, so
	 * only the solution list is missing. An exception while adding the flags keeps whatever
	 * entries were already added.
	 */
	public JSONArray exportStatus(){
        JSONArray info = export();
        try {
            if (info == null) info = new JSONArray();

            info.put(new JSONObject().put("name", "features.maintenance.isSupported").put("value", isSupportScheduleMaintenance()));
            info.put(new JSONObject().put("name", "features.scheduleScreenoff.isSupported").put("value", isSupportScheduleScreenoff()));
            info.put(new JSONObject().put("name", "features.solution.isSupported").put("value", isSupportSolution()));
        } catch(Exception e) {
            e.printStackTrace();
        }
        return info;
	}
	public JSONArray exportSettings() {
		return export();
	}

	private JSONArray export() {
        try {
            JSONArray info = new JSONArray();
            // The service is asked for its list with an empty JSON object, and the returned string
            // is parsed into an array that becomes the entry's value.
            info.put(new JSONObject().put("name", "app.solutions.list").put("value", JSONUtil.parseJSONArrayString(mNorreLioSolutionManagerService.list("{}"))));
            return info;
		} catch(Exception e) {
            Loge("build JSON failed in export basic settngs, " + e);
            return null;
        }
	}

    /**
     * Each element that is a JSON object is inserted as a separate request. Other elements are
     * skipped because optJSONObject returns null for them, and an exception stops the remaining
     * inserts.
     */
    private void insertArray(JSONArray data) {
        try {
            for (int i=0; i<data.length(); i++) {
                JSONObject json = data.optJSONObject(i);
                if (json != null) {
                    mNorreLioSolutionManagerService.insert(json.toString());
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Uses the same threshold as isSupportScheduleMaintenance; isSupportSolution uses the lower
	 * 20200311.
	 */
	private boolean isSupportScheduleScreenoff() {
        return mNorreLioSolutionManagerService.getVersion() >= 20200903;
	}
	private boolean isSupportScheduleMaintenance() {
        return mNorreLioSolutionManagerService.getVersion() >= 20200903;
	}
	private boolean isSupportSolution() {
        return mNorreLioSolutionManagerService.getVersion() >= 20200311;
    }

}
