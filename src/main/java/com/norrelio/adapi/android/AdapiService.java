package com.norrelio.adapi.android;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.norrelio.adapi.client.AdapiClient;

/**
 * Base service that passes authentication data from each start intent to the shared client before
 * subclasses use it.
 */
public abstract class AdapiService extends Service {
	
	protected boolean DEBUG = false;

	public final String TAG = getClass().getSimpleName();
	
	//A AdapiClient instance
	public final AdapiClient ia;
	
	
	public AdapiService() {
		super();
		
		ia = new AdapiClient();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The superclass result is kept, so the restart behaviour stays the Service default.
		int startMode = super.onStartCommand(intent, flags, startId);
		
		// This runs on every start command, so a later intent can replace credentials or the
		// access token set by an earlier one.
		initAuthInfo(intent);
		
		return startMode;
	}
	
	/*
	 * Reads the client id, client secret, refresh token and access token
	 * from the intent extras and passes them to the client.
	 * Override this method to supply them in another way.
	 */
	protected void initAuthInfo(Intent intent) {
		if (ia == null || intent == null)
			return;
		
		String clientId = intent.getStringExtra("com.norrelio.adapi.android.extra.client_id");
		String clientSecret = intent.getStringExtra("com.norrelio.adapi.android.extra.client_secret");
		String refreshToken = intent.getStringExtra("com.norrelio.adapi.android.extra.refresh_token");
		// update client credentials if they are given
		if (clientId != null && clientSecret != null) {
			ia.setClientCredentials(clientId, clientSecret, refreshToken);
		}
		
		// update access token from payload
		String accessToken = intent.getStringExtra("com.norrelio.adapi.android.extra.access_token");
		// The access token is applied separately, so an intent may carry only a token.
		if (accessToken != null) {
			ia.setAccessToken(accessToken);
		}
	}
	
	protected final void logi(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	protected final void logi(String msg) {
		Log.i(TAG, msg);
	}
	
	protected final void loge(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	protected final void loge(String msg) {
		Log.e(TAG, msg);
	}
	
	protected final void loge(String tag, String msg, Throwable err) {
		Log.e(tag, msg, err);
	}
	
	protected final void loge(String msg, Throwable err) {
		Log.e(TAG, msg, err);
	}
	
	protected final void logd(String tag, String msg) {
		// Debug output depends on DEBUG, while info and error output is always written.
		if (DEBUG)
			Log.d(tag, msg);
	}
	
	protected final void logd(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}
}
