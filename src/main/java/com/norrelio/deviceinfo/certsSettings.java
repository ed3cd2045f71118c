/*
 * Holds certificate requests staged as JSON until apply sends each one, converted to text, to the
 * certificate manager service obtained in the constructor. apply calls the service in a fixed
 * order: insert, delete, update, renew, enroll, sync, cancel. For insert, delete and enroll, the
 * single-object form goes before the array form, and an array is sent one element at a time. apply
 * does not clear the staged fields, so calling it twice sends everything twice unless reset runs
 * in between. Both exports return the service's current certificate list.
 */
package com.norrelio.deviceinfo;

import android.content.Context;

import com.norrelio.cloud.NorreLioCertificateManagerService;
import com.norrelio.utility.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stages certificate operations as JSON and passes them to NorreLioCertificateManagerService on
 * apply. Object and array imports of one kind are kept in separate fields, so both can be staged
 * at once. Importing the same overload again replaces the earlier value.
 */
public class certsSettings extends baseSettings {
    /**
     * Each field stays null until its import sets it, and null means no request of that kind.
     */
    private JSONObject mInsert = null;
    private JSONArray mInsertArray = null;
    private JSONObject mUpdate = null;
    private JSONObject mDelete = null;
    private JSONArray mDeleteArray = null;
    private JSONObject mEnroll = null;
    private JSONArray mEnrollArray = null;
    private JSONObject mRenew = null;
    private JSONObject mSync = null;
    private JSONObject mCancel = null;
    private Context mContext;
    /**
     * Obtained once through getInstance with the given context and used by apply and export.
     */
    private NorreLioCertificateManagerService mNorreLioCertificateManagerService;

    public certsSettings(Context context) {
        mContext = context;
        mNorreLioCertificateManagerService = NorreLioCertificateManagerService.getInstance(mContext);
        TAG = certsSettings.class.getSimpleName();
    }

    public boolean importInsert(JSONObject certsJson) {
        // Only the reference is stored, so changes the caller makes to this object before apply
        // are what gets sent.
        mInsert = certsJson;
        return true;
    }

    public boolean importInsert(JSONArray certsJsonArray) {
        mInsertArray = certsJsonArray;
        return true;
    }

    public boolean importUpdate(JSONObject certsJson) {
        mUpdate = certsJson;
        return true;
    }

    public boolean importDelete(JSONObject certsJson) {
        mDelete = certsJson;
        return true;
    }

    public boolean importDelete(JSONArray certsJsonArray) {
        mDeleteArray = certsJsonArray;
        return true;
    }

    public boolean importEnroll(JSONObject certsJson) {
        mEnroll = certsJson;
        return true;
    }

    public boolean importEnroll(JSONArray certsJsonArray) {
        mEnrollArray = certsJsonArray;
        return true;
    }

    public boolean importRenew(JSONObject certsJson) {
        mRenew = certsJson;
        return true;
    }

    public boolean importSync(JSONObject certsJson) {
        mSync = certsJson;
        return true;
    }

    public boolean importCancel(JSONObject certsJson) {
        mCancel = certsJson;
        return true;
    }

    @Override
    public void reset() {
        mInsert = null;
        mInsertArray = null;
        mUpdate = null;
        mDelete = null;
        mDeleteArray = null;
        mEnroll = null;
        mEnrollArray = null;
        mRenew = null;
        mSync = null;
        mCancel = null;
        super.reset();
    }

    @Override
    public boolean apply() {
        // The service calls' results are not checked; ret is true whenever isValid passes, and
        // isValid as written always returns true.
        boolean ret = false;
        if (isValid()) {
            if (mInsert != null) {
                mNorreLioCertificateManagerService.insert(mInsert.toString());
            }
            if (mInsertArray != null) {
                insertArray(mInsertArray);
            }
            if (mDelete != null) {
                mNorreLioCertificateManagerService.delete(mDelete.toString());
            }
            if (mDeleteArray != null) {
                deleteArray(mDeleteArray);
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
            if (mEnrollArray != null) {
                enrollArray(mEnrollArray);
            }
            if (mSync != null) {
                mNorreLioCertificateManagerService.sync(mSync.toString());
            }
            if (mCancel != null) {
                mNorreLioCertificateManagerService.cancel(mCancel.toString());
            }
            ret = true;
        }
        Logi("apply: " + ret);
        return ret;
    }

    private boolean isValid() {
        return true;
    }

    @Override
    public boolean isDirty() {
        boolean dirty = true;
        // Dirty when any one of the ten staged fields is non-null.
        if (mInsert == null && mInsertArray == null && mUpdate == null
                && mDelete == null && mDeleteArray == null
                && mEnroll == null && mEnrollArray == null
                && mRenew == null && mCancel == null && mSync == null) {
            dirty = false;
        } else {
            dirty = true;
        }
        Logi("isDirty: " + dirty);
        return dirty;
    }

    @Override
    public boolean isDifferent() {
        // Always reports a difference, so a caller that checks this before apply will still apply.
        return true;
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
     * Asks the service to list with an empty JSON object as the request and wraps the parsed array
     * under "info.security.certs.list". The result is null if building or parsing throws.
     */
    private JSONArray export() {
        try {
            JSONArray exported = new JSONArray();
            exported.put(new JSONObject().put("name", "info.security.certs.list").put("value",
                    JSONUtil.parseJSONArrayString(mNorreLioCertificateManagerService.list("{}"))));
            return exported;
        } catch (Exception e) {
            Loge("build JSON failed in export basic settngs, " + e);
        }
        return null;
    }

    private void insertArray(JSONArray certsJsonArray) {
        try {
            for (int i = 0; i < certsJsonArray.length(); i ++) {
                // optJSONObject returns null for elements that are not objects, so those are
                // skipped; an exception stops the remaining elements and is only printed.
                JSONObject certsJson = certsJsonArray.optJSONObject(i);
                if (certsJson != null) {
                    mNorreLioCertificateManagerService.insert(certsJson.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteArray(JSONArray certsJsonArray) {
        try {
            for (int i = 0; i < certsJsonArray.length(); i ++) {
                JSONObject certsJson = certsJsonArray.optJSONObject(i);
                if (certsJson != null) {
                    mNorreLioCertificateManagerService.delete(certsJson.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enrollArray(JSONArray certsJsonArray) {
        try {
            for (int i = 0; i < certsJsonArray.length(); i ++) {
                // Works the same way as insertArray and deleteArray, calling enroll for each
                // object element.
                JSONObject certsJson = certsJsonArray.optJSONObject(i);
                if (certsJson != null) {
                    mNorreLioCertificateManagerService.enroll(certsJson.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
