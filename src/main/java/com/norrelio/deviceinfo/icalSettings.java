/*
 * Queues calendar insert, update and delete requests imported as JSON, and passes them as strings
 * to the calendar manager service on apply. Insert and update values first go through the
 * service's decodeAndParseUrl; delete values are stored unchanged. apply sends insert, then
 * delete, then update, for each one that was imported, and reset clears all three. isValid and
 * isDifferent always return true. Export lists the service's calendars under one name rather than
 * the imported values.
 */
package com.norrelio.deviceinfo;

import android.content.Context;

import com.norrelio.cloud.NorreLioCalendarManagerService;

import org.json.JSONArray;
import org.json.JSONObject;

public class icalSettings extends baseSettings {
    private Context mContext;

    /**
     * Obtained once in the constructor and shared by the import, apply and export methods.
     */
    private NorreLioCalendarManagerService mNorreLioCalendarManagerService;
    // internal variables
    private JSONObject mInsert = null;
    private JSONObject mUpdate = null;
    private JSONObject mDelete = null;

    public icalSettings(Context context) {
        mContext = context;
        TAG = "icalSettings";
        mNorreLioCalendarManagerService = NorreLioCalendarManagerService.getInstance(context);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Import functions
    public boolean importInsert(JSONObject value) {
        // Stores whatever the service returns, so a null result leaves insert unset, as if it had
        // never been imported.
        mInsert = mNorreLioCalendarManagerService.decodeAndParseUrl(value);
        return true;
    }

    public boolean importUpdate(JSONObject value) {
        mUpdate = mNorreLioCalendarManagerService.decodeAndParseUrl(value);
        return true;
    }

    public boolean importDelete(JSONObject value) {
        // Delete is kept as given, without decodeAndParseUrl.
        mDelete = value;
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Override functions
    @Override
    public void reset() {
        mInsert = null;
        mUpdate = null;
        mDelete = null;
        super.reset();
    }

    @Override
    public boolean apply() {
        boolean success = true;
        // isValid always returns true, so apply always reports success. The fields are not cleared
        // here, so a second apply sends the same requests again unless reset runs first.
        if (isValid()) {
            if (null != mInsert)
                mNorreLioCalendarManagerService.insert(mInsert.toString());
            if (null != mDelete)
                mNorreLioCalendarManagerService.delete(mDelete.toString());
            if (null != mUpdate)
                mNorreLioCalendarManagerService.update(mUpdate.toString());
        } else {
            success = false;
        }
        Logi("apply: " + success);
        return success;
    }

    private boolean isValid() {
        boolean valid = true;

        return valid;
    }

    @Override
    public boolean isDirty() {
        boolean changed = true;

        if (null != mInsert)
            changed = true;
        else if (null != mUpdate)
            changed = true;
        else if (null != mDelete)
            changed = true;
        else
            changed = false;

        Logi("isDirty: " + changed);
        return changed;
    }

    @Override
    public boolean isDifferent() {
        // Always true, so a caller that checks isDifferent always goes on to apply.
        boolean different = true;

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

    private JSONArray export() {
        try {
            JSONArray list = new JSONArray();

            // The result of listAllLite is stored as the value as it is returned. A JSON failure
            // gives null.
            list.put(new JSONObject().put("name", "info.schedule.calendars.list").put("value", mNorreLioCalendarManagerService.listAllLite()));

            return list;
        } catch (Exception e) {
            Loge("build JSON failed in export basic settngs, " + e);
            return null;
        }
    }
}
