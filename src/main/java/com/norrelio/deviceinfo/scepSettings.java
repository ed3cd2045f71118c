/*
 * Holds up to eight JSON certificate requests set by the import methods and forwards the non-null
 * ones to the certificate manager service when apply runs; reset clears them. isDirty reports
 * whether any request is held. Both export methods ask the service for the current certificate
 * list rather than returning the held data.
 */
package com.norrelio.deviceinfo;

import android.content.Context;

import com.norrelio.cloud.NorreLioCertificateManagerService;
import com.norrelio.utility.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds certificate operations received as JSON and passes them to NorreLioCertificateManagerService
 * when apply runs.
 */
public class scepSettings extends baseSettings {
    private Context mContext = null;
    private NorreLioCertificateManagerService mNorreLioCertificateManagerService = null;

    public scepSettings(Context context) {
        mContext = context;
        mNorreLioCertificateManagerService = NorreLioCertificateManagerService.getInstance(mContext);
        // TAG is inherited from baseSettings and set here to this class's name.
        TAG = "scepSettings";
    }

    private JSONObject mList = null;
    private JSONObject mQuery = null;
    private JSONObject mInsert = null;
    private JSONObject mUpdate = null;
    private JSONObject mDelete = null;
    private JSONObject mEnroll = null;
    private JSONObject mRenew = null;
    private JSONObject mSync = null;

    /**
     * Stores the reference as given, with no check of its content, and always reports success;
     * each other import method does the same for its own slot.
     */
    public boolean importList(JSONObject json) {
        mList = json;
        return true;
    }

    public boolean importQuery(JSONObject json) {
        mQuery = json;
        return true;
    }

    public boolean importInsert(JSONObject json) {
        mInsert = json;
        return true;
    }

    public boolean importUpdate(JSONObject json) {
        mUpdate = json;
        return true;
    }

    public boolean importDelete(JSONObject json) {
        mDelete = json;
        return true;
    }

    public boolean importEnroll(JSONObject json) {
        mEnroll = json;
        return true;
    }

    public boolean importRenew(JSONObject json) {
        mRenew = json;
        return true;
    }

    public boolean importSync(JSONObject json) {
        mSync = json;
        return true;
    }

    public void reset() {
        mList = null;
        mQuery = null;
        mInsert = null;
        mUpdate = null;
        mDelete = null;
        mEnroll = null;
        mRenew = null;
        mSync = null;
        // The local slots are cleared before baseSettings.reset runs.
        super.reset();
    }

    /**
     * Forwards each non-null payload as a JSON string in the fixed order insert, delete, update,
     * renew, enroll, sync; mList and mQuery are never sent. Payloads stay set after apply, so a
     * second call resends them unless reset runs in between. isValid always passes, so the result
     * is true.
     */
    public boolean apply() {
        boolean result = false;
        if (isValid()) {
            if (mInsert != null) {
                mNorreLioCertificateManagerService.insert(mInsert.toString());
            }
            if (mDelete != null) {
                mNorreLioCertificateManagerService.delete(mDelete.toString());
            }
            if (mUpdate != null) {
                mNorreLioCertificateManagerService.update(mUpdate.toString());
            }
            if (mRenew != null) {
                mNorreLioCertificateManagerService.renew(mRenew.toString());
            }
            if (mEnroll != null) {
                mNorreLioCertificateManagerService.enroll(mEnroll.toString());
            }
            if (mSync != null) {
                mNorreLioCertificateManagerService.sync(mSync.toString());
            }
            result = true;
        } else {
            result = false;
        }

        Logi("apply: " + result);
        return result;
    }

    private boolean isValid() {
        boolean result = true;
        return result;
    }

    /**
     * True when any of the eight slots is set, including list and query, which apply does not
     * send.
     */
    public boolean isDirty() {
        boolean result = false;
        if (mList != null || mQuery != null || mInsert != null || mUpdate != null
                || mDelete != null || mEnroll != null || mRenew != null || mSync != null) {
            result = true;
        }
        Logi("isDirty: " + result);
        return result;
    }

    /**
     * Always reports a change.
     */
    public boolean isDifferent() {
        boolean result = true;
        return result;
    }

    public JSONArray exportStatus() {
        return export();
    }

    public JSONArray exportSettings() {
        return export();
    }

    /**
     * Builds one entry named "info.security.certs.list" whose value is the array parsed from the
     * service's list("{}") reply. Any exception while listing or building is logged and null is
     * returned.
     */
    private JSONArray export() {
        JSONArray array = null;
        try {
            array = new JSONArray();

            JSONObject json = new JSONObject();
            json.put("name", "info.security.certs.list")
                    .put("value", JSONUtil.parseJSONArrayString(
                            mNorreLioCertificateManagerService.list("{}")));
            array.put(json);

            return array;
        } catch (Exception e) {
            Loge("build JSON failed in export basic settngs, " + e);
        }

        return null;
    }

}
