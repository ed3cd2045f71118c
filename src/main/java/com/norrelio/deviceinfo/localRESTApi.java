/*
 * Client for a REST API on the local host at port 8080 over http. It gets and keeps one access
 * token and sends authorized GET and POST calls through RESTApiUtil. A token is first requested
 * for the admin user with an empty password. If none comes back, the signage service's magic token
 * is used, and if that is also missing, the console app is asked by broadcast to request a login.
 * RESTGet and RESTSet fetch a token when none is held, and drop it after a 403 or ACCESSVIOLATION
 * reply so the next call fetches a new one. Replies are JSON objects whose httpcode and httpRead
 * fields carry the status and body.
 */
package com.norrelio.deviceinfo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrelio.adapi.ISignageService;
import com.norrelio.cloud.CurrentUserContext;
import com.norrelio.cloud.NorreLioSignageService;
import com.norrelio.compat.pm.PackageManagerCompat;
import com.norrelio.utility.JSONUtil;
import com.norrelio.utility.PackageUtil;
import com.norrelio.utility.RESTApiUtil;

import org.json.JSONObject;

public class localRESTApi {

    private static final String TAG = "localRESTApi";
    /**
     * When false, Logi and Logd print nothing, so tokens are never logged; Loge always logs.
     */
    private static final boolean DEBUG = false;

    private Context mContext;
    private RESTApiUtil mApiUtil;
    private String mProtocol = "http";
    private String mHost = "localhost";
    private int mPort = 8080;
    /**
     * Null means no token is held, and RESTGet and RESTSet then call getToken before sending their
     * request.
     */
    private String mToken = null;
    private ISignageService mSignageService;
    /* Set when the current token is the magic token obtained from the binding service */
    private boolean mMagicTokenUsed;
    private boolean mEmptyPasswordUsed;
    private String mConsolePackageName;

    public localRESTApi(Context context) {
        mContext = context;
        mApiUtil = new RESTApiUtil(mProtocol, mHost, mPort);
        mMagicTokenUsed = false;
        try {
            // Resolves the console's current package name for the token-request broadcast. On
            // failure it stays null.
            mConsolePackageName = PackageManagerCompat.getInstance(mContext).canonicalToCurrentPackageName("com.norrelio.console");
            Logd("mConsolePackageName: " + mConsolePackageName);
        } catch (Exception e) {
        }
    }

    /**
     * Only tests the empty-password login and does not store the token. An httpcode of -1 is
     * treated as no connection, and an unparsable reply also gives false.
     */
    public boolean isEmptyPasswordUsed() {
        boolean emptyPasswordUsed = false;
        // try empty password first
        // localhost RESTAPI get token and set it if success.
        JSONObject retObj = JSONUtil.parseJSONString(mApiUtil.RESTCall("v2/oauth2/token", "POST", null, "{ \"grant_type\":\"password\",\"username\":\"admin\", \"password\":\"\"}"));
        int httpRet = JSONUtil.getJSONValueInt(retObj, "httpcode");
        if (httpRet == -1) {
            Loge("disconnect!");
            return false;
        }
        // use console defualt user and password
        if (null != retObj) {
            try {
                String httpRead = JSONUtil.getJSONValue(retObj, "httpRead");
                JSONObject httpReadJSON = new JSONObject(httpRead);
                String token = JSONUtil.getJSONValue(httpReadJSON, "access_token");
                Logd("test localhost token = " + token);
                if (token != null)
                    emptyPasswordUsed = true;

            } catch (Exception e) {
                return false;
            }
        }

        return emptyPasswordUsed;
    }

    private String getMagicToken() {
        // Query binding service for authentication token
        return NorreLioSignageService.getInstance(mContext).getMagicToken();
    }

    public boolean hasToken() {
        if (mToken == null)
            return false;
        else
            return true;
    }

    public boolean getToken() {
        boolean hasGetToken = false;

        // localhost RESTAPI get token and set it if success.
        JSONObject retObj = JSONUtil.parseJSONString(mApiUtil.RESTCall("v2/oauth2/token", "POST", null, "{ \"grant_type\":\"password\",\"username\":\"admin\", \"password\":\"\"}"));
        // Sends the same request as isEmptyPasswordUsed, but a returned token is kept in mToken.
        int httpRet = JSONUtil.getJSONValueInt(retObj, "httpcode");
        if (httpRet == -1) {
            Loge("disconnect!");
            return false;
        }

        // use console defualt user and password
        if (null != retObj) {
            try {
                String httpRead = JSONUtil.getJSONValue(retObj, "httpRead");
                JSONObject httpReadJSON = new JSONObject(httpRead);

                mToken = JSONUtil.getJSONValue(httpReadJSON, "access_token");
                if (DEBUG) Log.d(TAG, "localhost token = " + mToken);
                if (mToken != null) {
                    mMagicTokenUsed = false;
                    hasGetToken = true;
                } else {   // fall back to the magic token

                    // The magic token is tried only when the empty-password reply has no
                    // access_token. setMagicToken stores it again and marks it as the magic token.
                    if ((mToken = getMagicToken()) != null) {
                        if (DEBUG) Log.d(TAG, "get magic token from binding service");
                        setMagicToken(mToken);
                        mMagicTokenUsed = true;
                        hasGetToken = true;
                    } else {
                        Loge("try to request token, use defualt user info get token fail, error : "
                                + JSONUtil.getJSONValue(httpReadJSON, "error"));

                        // request login from the console.
                        Intent intent = new Intent("norrelio.intent.action.REQUEST_TOKEN");
                        intent.setPackage(mConsolePackageName);  // console

                        if (PackageUtil.isSystemSharedUserId(mContext))
                            CurrentUserContext.sendBroadcastAsCurrentUser(mContext, intent, "norrelio.permission.CLOUD_SERVICE");
                        else
                            mContext.sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }

        return hasGetToken;
    }

    public void setMagicToken(String token) {
        mToken = token;
        mMagicTokenUsed = true;
    }

    /**
     * Returns the parsed reply only when httpcode is 200, and null otherwise. A failed token fetch
     * also gives null, and no request is sent.
     */
    public JSONObject RESTGet(String url) {
        if (mToken == null) {
            if (!getToken()) {
                Loge("can not get toke");
                return null;
            }
        }

        JSONObject retObj = JSONUtil.parseJSONString(mApiUtil.RESTCall(url, "GET", mToken, null));

        int httpRet = JSONUtil.getJSONValueInt(retObj, "httpcode");
        // The reply body is parsed again to read its error field. A 403 or an ACCESSVIOLATION
        // error clears mToken so that the next call requests a new token; other failures keep it.
        if (httpRet != 200) {
            // Check if error is due to access authentication
            JSONObject readObj = JSONUtil.parseJSONString(JSONUtil.getJSONValue(retObj, "httpRead"));
            String error = JSONUtil.getJSONValue(readObj, "error");

            if (DEBUG) Log.d(TAG, "RESTCall get json read = " + retObj);

            // Reget token if httpcode is 403 or error is "ACCESSVIOLATION"
            if (httpRet == 403 || "ACCESSVIOLATION".equals(error)) {
                mToken = null;
            }

            return null;
        }

        return retObj;
    }

    /**
     * body must not be null, since its string form is sent. When ret is given, it receives the raw
     * parsed reply under "read" before the status check, so callers also see the reply on failure.
     */
    public boolean RESTSet(String url, JSONObject body, JSONObject ret) {
        if (mToken == null) {
            if (!getToken()) {
                Loge("can not get toke");
                return false;
            }
        }

        JSONObject retObj = JSONUtil.parseJSONString(mApiUtil.RESTCall(url, "POST", mToken, body.toString()));

        if (null != ret) {
            try {
                ret.put("read", retObj);
            } catch (Exception e) {
                Loge("failed to generate ret JSON in RESTSet");
            }
        }

        int httpRet = JSONUtil.getJSONValueInt(retObj, "httpcode");

        if (httpRet != 200) {
            // Check if error is due to access authentication
            JSONObject readObj = JSONUtil.parseJSONString(JSONUtil.getJSONValue(retObj, "httpRead"));
            String error = JSONUtil.getJSONValue(readObj, "error");

            if (DEBUG) Log.d(TAG, "RESTCall set json read = " + retObj);

            // Reget token if httpcode is 403 or error is "ACCESSVIOLATION"
            if (httpRet == 403 || "ACCESSVIOLATION".equals(error)) {
                mToken = null;
            }

            return false;
        }

        return true;
    }

    /**
     * Behaves like the three-argument form but does not hand back the reply.
     */
    public boolean RESTSet(String url, JSONObject body) {
        return RESTSet(url, body, null);
    }

    private void Logi(String message) {
        if (DEBUG) Log.i(TAG, message);
    }

    private void Loge(String message) {
        Log.e(TAG, message);
    }

    private void Logd(String message) {
        if (DEBUG) Log.d(TAG, message);
    }
}
