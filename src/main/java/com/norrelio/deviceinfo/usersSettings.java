/*
 * Stages one user record and, on apply, turns its encrypted secret into plain text before
 * inserting it into the user manager service. importInsert and importInsertAdmin both write
 * mInsert, so the later call replaces the earlier one. Export reads the admin record back from the
 * service by name, and isSupportOTP compares the service version with a fixed minimum to decide
 * whether apply may run.
 */
package com.norrelio.deviceinfo;

import android.content.Context;
import android.util.Base64;

import com.norrelio.cloud.NorreLioUserManagerService;
import com.norrelio.cloud.iCareCloudApiBase;
import com.norrelio.utility.JSONUtil;
import com.norrelio.utility.SecurityLib;

import org.json.JSONArray;
import org.json.JSONObject;

public class usersSettings extends baseSettings {
	private Context mContext = null;
	private NorreLioUserManagerService mNorreLioUserManagerService = null;
	private JSONObject mInsert = null;
	private JSONObject mInsertAdmin = null;

	public usersSettings(Context context) {
		mContext = context;
		mNorreLioUserManagerService = NorreLioUserManagerService.getInstance(context);
		TAG = "usersSettings";
	}

	/**
	 * user must be non-null; apply only calls it when mInsert is set.
	 */
	private boolean applyUserSettings(JSONObject user) {
		try {
			// decrypt the PEM-wrapped PKCS#7 secret with the device key
			if(user!=null&&user.optJSONObject("auth")!=null&&user.optJSONObject("auth").optString("encrypted_secret", null) !=null) {
				String insertEncryptedSecret = user.optJSONObject("auth").optString("encrypted_secret");
				String pem = new String(Base64.decode(insertEncryptedSecret, Base64.DEFAULT));
				// The decoded PEM lines are split so the first and last (header and footer) can be
				// dropped. For "-----BEGIN X-----\nAAA\nBBB\n-----END X-----\n" split gives four
				// lines, and the loop builds "AAA\nBBB\n".
				String[] pemArray = pem.split("\n");
				String pkcs7Content = "";
				for (int i = 1; i < pemArray.length - 1; i++) {
					pkcs7Content += pemArray[i] + "\n";
				}
				Logd("pkcs7Content: \n"+pkcs7Content);
				String keyAlias = iCareCloudApiBase.getSecurityKeyAlias(mContext);
				Logd("key alias: "+keyAlias);
				// The inner base64 is decoded to DER bytes and decrypted with the private key
				// stored under the device alias.
				byte[] decrypted = SecurityLib.pkcs7Decrypt(Base64.decode(pkcs7Content, Base64.DEFAULT), SecurityLib.getPrivateKey(keyAlias));
				if (decrypted == null) {
					Loge("decrypt secret failed");
					errorMsg = "decrypt secret failed";
					return false;
				} else {
					String secret = new String(decrypted);
					// Mutates the staged object in place, so a second apply finds no
					// encrypted_secret and inserts directly.
					user.optJSONObject("auth").put("secret", secret);
					user.optJSONObject("auth").remove("encrypted_secret");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "decrypt secret failed, " + e;
			return false;
		}

		// log only the user name, the object now holds the plain secret
		Logd("insert: " + (user != null ? user.optString("name") : null));
		mNorreLioUserManagerService.insert(user.toString());
		return true;
	}

	public boolean importInsert(JSONObject insert){
		mInsert = insert;
		return true;
	}

	public boolean importInsertAdmin(JSONObject insertAdmin){
		try {
			// Overwrites any name in the caller's object with "admin"; a failed put is ignored and
			// the object is still staged.
			insertAdmin.put("name","admin");
		} catch (Exception ignored) {

		}
		mInsert = insertAdmin;
		return true;
	}

	@Override
	public void reset() {
		mInsert = null;
		super.reset();
	}

	@Override
	public boolean apply() {
		boolean ret = true;

		// Only the service version gates apply; isDifferent is always true. A secret that does
		// not decrypt fails apply, and the record is not stored.
		if (isValid()) {
			if (mInsert != null)
				ret = applyUserSettings(mInsert);
		} else {
			Loge("" + errorMsg);
			ret = false;
		}
		Logi("apply: " + ret);
		return ret;
	}

	@Override
	public boolean isDifferent() {
		return true;
	}


	private boolean isValid(){
		// Sets errorMsg on failure so apply can log why.
		if(isSupportOTP()) {
			return true;
		}else{
			errorMsg = "UserManagerService is not supported, remote version: " + mNorreLioUserManagerService.getVersion();
			return false;
		}
	}

	@Override
	public boolean isDirty() {
		boolean ret = (mInsert != null);
		Logi("isDirty: " + ret);
		return ret;
	}

	@Override
	public JSONArray exportStatus() {
		try {
			JSONArray retVal = new JSONArray();
			// Asks the service for the record whose name is "admin"; the reply is JSON text.
			String adminReply = mNorreLioUserManagerService.query(new JSONObject()
					.put("name", "admin").toString());
			JSONObject admin = JSONUtil.parseJSONString(adminReply);
			retVal.put(new JSONObject()
					.put("name", "security.users.admin")
					.put("value", admin));
			retVal.put(new JSONObject()
					.put("name", "features.otp.isSupported")
					.put("value", isSupportOTP()));
			return retVal;
		}catch (Exception e){
			e.printStackTrace();
		}

		return null;

	}

	@Override
	public JSONArray exportSettings() {
		try {
			JSONArray retVal = new JSONArray();
			String adminReply = mNorreLioUserManagerService.query(new JSONObject()
					.put("name", "admin").toString());
			JSONObject admin = JSONUtil.parseJSONString(adminReply);
			if(admin.optJSONObject("auth")!=null)
				admin.optJSONObject("auth").remove("lastModifyTime");
			retVal.put(new JSONObject()
					.put("name", "security.users.admin")
					.put("value", admin));
			return retVal;
		} catch (Exception e) {
			Loge("build JSON failed in export basic settngs, " + e);
			return null;
		}
	}

	private boolean isSupportOTP(){
		// Queries the service version on each call, so results follow the live service.
		return mNorreLioUserManagerService.getVersion() >= 20201022;
	}
}
