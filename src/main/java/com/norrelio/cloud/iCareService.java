/*
 * Keeps an Android device registered with a cloud management backend through a foreground service.
 * Start intents and broadcasts go through handleIntent, which starts or stops a worker thread. The
 * worker runs a status state machine: wait for a network, check for a self-update, get a token,
 * pair, then sync periodically. The worker posts status codes to a main-thread Handler rather than
 * assigning them, and handleMessage stores each new code and broadcasts a JSON status. Timed jobs
 * run on the worker's single-threaded scheduler, and a binder lets clients read the status and
 * change the enabled flag and host settings.
 */
package com.norrelio.cloud;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.norrelio.deviceinfo.basicSettings;
import com.norrelio.utility.FileUtil;
import com.norrelio.utility.LogFiles;
import com.norrelio.utility.OnPackagedObserver;
import com.norrelio.utility.PackageUtil;
import com.norrelio.utility.ReflectionUtil;
import com.norrelio.utility.TLSSocketFactory;

import java.io.File;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Implements Handler.Callback so every status code posted through mHandler arrives in
 * handleMessage as msg.what.
 */
public class iCareService extends Service implements Handler.Callback {
	//ACTIONS LIST
	public static final String ACTION_START_SERVICE = "norrelio.cloud.intent.action.START_SERVICE";
	public static final String ACTION_STOP_SERVICE = "norrelio.cloud.intent.action.STOP_SERVICE";
	public static final String ACTION_ENABLE_SERVICE = "norrelio.cloud.intent.action.ENABLE_SERVICE";
	public static final String ACTION_DISABLE_SERVICE = "norrelio.cloud.intent.action.DISABLE_SERVICE";
	public static final String ACTION_PAIR = "norrelio.cloud.intent.action.ACTION_PAIR";
	public static final String ACTION_UNPAIR = "norrelio.cloud.intent.action.ACTION_UNPAIR";
	public static final String ACTION_TEST = "norrelio.cloud.intent.action.ACTION_TEST";
	/**
	 * Receiving this action makes handleIntent broadcast the current status and cut short the
	 * pairing wait loop in the worker thread.
	 */
	public static final String ACTION_REQUST_STATUS = "norrelio.cloud.intent.REQUST_STATUS";
	public static final String ACTION_REPORT_STATUS = "norrelio.cloud.intent.action.REPORT_STATUS";
	public static final String ACTION_REQUEST_TOKEN = "norrelio.intent.action.REQUEST_TOKEN";
	public static final String ACTION_REPORT_TOKEN = "norrelio.intent.action.REPORT_TOKEN";
	/**
	 * When this broadcast arrives, the helper services are bound again through
	 * BindNorreLioServices.
	 */
	public static final String ACTION_NORRELIO_SERVICE_READY = "com.norrelio.console.SEVICE_STARTED";

	//INTERNAL MESSAGE LIST
	public static final int MSG_START_SERVICE = 1001;
	public static final int MSG_STOP_SERVICE = 1002;
	public static final int MSG_PAIR = 1003;
	public static final int MSG_UNPAIR = 1004;

	//SERVICE STATUSs
	public static final String REPORT_KEY_STATUS = "iCareStatus";
	/**
	 * These codes are also used as Handler message "what" values; handleMessage stores them in
	 * mICareStatus, and the worker loop branches on them.
	 */
	public static final int STATUS_WAIT_FOR_CONNECTION = 1999;
	public static final int STATUS_CHECK_UPDATE = 2000;
	public static final int STATUS_INIT = 2001;
	public static final int STATUS_STOPPED = 2004;
	public static final int STATUS_DISABLED = 2003;
	public static final int STATUS_PAIRING_CODE = 2007;
	public static final int STATUS_PAIRING = 2008;
	public static final int STATUS_PAIRING_ERR = 2009;
	public static final int STATUS_PAIRING_SYNCING = 2010;
	public static final int STATUS_PAIRING_SYNCED = 2011;
	public static final int STATUS_ERR = 3000;

	//Foreground id
	public static int FOREGROUND_SERVICE_ID = 101;

	//iCare Service magic
	public final static String PROP_ICARE_SERVICE_ENABLED = "persist.sys.icare.enabled";
	/**
	 * When this property reads "true", runSelfUpdate returns after fetching the update info and
	 * installs nothing.
	 */
	public static final String PROP_ICARE_STOP_AUTO_UPDATE_DISABLE = "persist.sys.icareUpdate.disable";
	/**
	 * When this property reads "1", runSelfUpdate adds testMode=1 to the update query.
	 */
	public static final String PROP_ICARE_TEST_UPGRADE_FUNC = "persist.sys.icareUpdate.test";
	public static final String PROP_ICARE_CLOUDAPI_PREFER_VER = "persist.sys.iCareApiVerPrefer";

	private static final String TAG = "iCareService";
	private static final boolean DEBUG = false;

	private iCareServiceThread mICareServiceThread = null;
	private BroadcastReceiver mReceiver = null;
	private Handler mHandler;
	/**
	 * Current state machine status; handleMessage, StartService and getCurrentStatus write it, and
	 * the worker thread, scheduled jobs and helper threads read it.
	 */
	private int mICareStatus;
	private String mPairingCode;
	private String mLastSyncTime;
	/**
	 * Set by status requests from broadcasts or the binder; the STATUS_PAIRING wait loop clears it
	 * and stops waiting early.
	 */
	private boolean QueryPairedStatusFasterMode = false;

	/**
	 * Last Wi-Fi connected state seen, so that updateCurrentSettings runs only when the state
	 * flips.
	 */
	private boolean mWifiConnected  =false;
	/**
	 * Time in ms of the last settings upload that was let through, used to allow at most one
	 * upload per 5 seconds.
	 */
	private long mLastUpdateCurrentSettingsTime = 0;
	private static boolean mIsServiceCreated = false;

	@Override
	public void onCreate() {
		Logi("Service onCreate");
		super.onCreate();
		// The Handler and the receivers are created here, before any onStartCommand, because
		// handleIntent and the worker thread post through mHandler.
		startForegroundService();
	}

	@Override
	public void onDestroy() {
		Logi("Service onDestroy");
		// The worker is stopped while mHandler is still set, because StopService posts
		// STATUS_DISABLED through it; stopForegroundService then sets it to null.
		StopService();
		stopForegroundService();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logi("Service onStartCommand, action = " + (intent != null ? intent.getAction() : null));
		// After a sticky restart the system can pass a null intent, and handleIntent treats that
		// as a start request.
		handleIntent(intent);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logi("Service onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logi("Service onUnbind");
		// Returning true asks Android to call onRebind instead of onBind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Logi("Service onTaskRemoved");
	}

	private void startForegroundService()
	{
		Logi("startForegroundService");
		// Create the Foreground Service
		final IntentFilter filter = new IntentFilter();
		// The Handler is bound to the looper of the thread running onCreate, the main thread, so
		// handleMessage always runs there.
		mHandler = new Handler(this);
		mIsServiceCreated = true;

		// One receiver serves all these actions and passes each intent on to handleIntent, the
		// same path that onStartCommand uses.
		filter.addAction(ACTION_PAIR);
		filter.addAction(ACTION_UNPAIR);
		filter.addAction(ACTION_REQUST_STATUS);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ACTION_NORRELIO_SERVICE_READY);
		filter.addAction(Intent.ACTION_REBOOT);
		filter.addAction(Intent.ACTION_SHUTDOWN);

		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				handleIntent(intent);
			}
		};
		// The same receiver object is registered twice with different filters; the single
		// unregisterReceiver call in stopForegroundService removes both registrations.
		registerReceiver(mReceiver, filter);
		// the token is taken only from senders holding the cloud-service permission (the console)
		registerReceiver(mReceiver, new IntentFilter(ACTION_REPORT_TOKEN), "norrelio.permission.CLOUD_SERVICE", null);

		Notification notification = new Notification.Builder(this)
				.setContentTitle("NorreLioCare")
				.setContentText("NorreLioCare Serivce")
				.build();
		startForeground(FOREGROUND_SERVICE_ID, notification);

	}

	private void stopForegroundService()
	{
		Logi("stopForegroundService");
		// Stop the foreground service
		try{
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is logged and ignored.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			Logi("receiver not exist");
		}
		mHandler = null;
		mIsServiceCreated = false;
		stopForeground(true);

	}

	/**
	 * Writes the flag to the preference store and to the legacy system property, so that both stay
	 * in agreement.
	 */
	static public void setServiceEnable(Context context, boolean enabled) {
		iCareCloudApiBase.setICareEnabled(context, enabled);
		setServiceEnableOld(enabled);
	}

	/**
	 * Migrates on first read: if the preference is missing, the system property decides, and that
	 * value is copied into the preference. For example, property "true" with no preference returns
	 * true and stores true, so later calls read only the preference.
	 */
	static public boolean getServiceEnable(Context context) {
		boolean enabled;

		if ( iCareCloudApiBase.isPrefExists(context, "iCareServiceConfig", "iCareServiceEnabled") ) {
			enabled = iCareCloudApiBase.getICareEnabled(context);
		} else {
			enabled = getServiceEnableOld();
			iCareCloudApiBase.setICareEnabled(context, enabled);
		}

		return enabled;
	}

	static private void setServiceEnableOld(boolean enabled) {
		ReflectionUtil.setSystemProperty(PROP_ICARE_SERVICE_ENABLED, Boolean.toString(enabled));
	}

	/**
	 * The default is "false" when the property is unset; parseBoolean returns true only for "true"
	 * in any letter case, so other text gives false.
	 */
	static private boolean getServiceEnableOld() {
		String strEnabled = ReflectionUtil.getSystemProperty(PROP_ICARE_SERVICE_ENABLED, "false");
		try {
			return Boolean.parseBoolean(strEnabled);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Single dispatcher for start intents and broadcasts. It runs on the main thread for receiver
	 * and start-command calls, and on a binder thread when reached through setEnabled.
	 */
	private void handleIntent(Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		Logd("handleIntent : " + action);
		// A null action covers sticky restarts and bare start intents. StartService creates a
		// worker only when none exists, but the helper services are bound on every such call.
		if(action == null || action.equals(ACTION_START_SERVICE)){
			StartService();
			BindNorreLioServices();
		}
		else if(action.equals(ACTION_STOP_SERVICE)) {
			StopService();
		}
		else if(action.equals(ACTION_REQUST_STATUS)) {
			reportStatus();
			// The fast-mode flag is set after the report, so the pairing loop checks the pairing
			// status soon after someone asks for the status.
			QueryPairedStatusFasterMode = true;
		}
		else if(action.equals(ACTION_REPORT_TOKEN)) {
			String token = intent.getStringExtra("token");
			Log.i(TAG, "recv magic token");
			// The token is dropped when no worker thread or API instance exists yet.
			if (mICareServiceThread != null && mICareServiceThread.getICareCloudApiInstance() != null) {
				mICareServiceThread.getICareCloudApiInstance().setLocalhostMagicToken(token);
			}
		}
		else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Logi(true, "network changed: connected = " + isOnline());
			// updateCurrentSettings decides for itself whether an upload happens, based on being
			// online, the 5-second throttle and the synced status.
			updateCurrentSettings();
		}
		else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
			Logd("wifi scan result available");
			updateWifiInfo();
		}
		else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
			// The Wi-Fi on/off state is only logged; no action depends on it.
			int statusCode = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
			Logd("wifi state changed, status = " + statusCode);
		}
		else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			Logd("network info: " + networkInfo.isConnected());
			// Only a change in the connected state triggers a settings upload, so repeated
			// network-state broadcasts are ignored.
			if(mWifiConnected != networkInfo.isConnected()) {
				mWifiConnected = networkInfo.isConnected();
				updateCurrentSettings();
			}
		}
		else if(action.equals(ACTION_PAIR) || action.equals(ACTION_UNPAIR)) {
			// Pairing and unpairing run on a separate thread through the worker's API instance.
			updatePairing(action.equals(ACTION_PAIR));
		}
		else if(action.equals(ACTION_NORRELIO_SERVICE_READY)) {
			BindNorreLioServices();
		}
		else if(action.equals(Intent.ACTION_SHUTDOWN) || action.equals(Intent.ACTION_REBOOT)) {
			Logi(true, "reboot intent received: " + action);
			// Log files are released before the device goes down.
			LogFiles.release();
		}
		else {
			Loge("unknown intent");
		}
	}

	/**
	 * Runs on a new thread so the main thread never waits for the scan. Once the API reports a
	 * scan result, it pauses 1 second and uploads the available options. Any exception, including
	 * a missing worker thread, is only logged.
	 */
	private void updateWifiInfo()
	{
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					if(mICareServiceThread.getICareCloudApiInstance().waitForScanResult()) {
						Logi("updateWifiInfo");
						Thread.sleep(1000);
						mICareServiceThread.getICareCloudApiInstance().updateAvailableOptions(null);
					}
				} catch (Exception e) {
					Loge("exception when updateWifiInfo, " + e.toString());
				}
			}
		};
		thread.start();
	}

	/**
	 * A missing worker thread raises an exception inside the thread, which is caught and logged,
	 * so the request is lost.
	 */
	private void updatePairing(final boolean pair)
	{
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					if (pair) {
						mICareServiceThread.getICareCloudApiInstance().syncPairInfo();
					} else {
						mICareServiceThread.getICareCloudApiInstance().unPair();
					}
				} catch (Exception e) {
					Loge("exception when update pairing, " + e.toString());
				}
			}
		};
		thread.start();
	}

	/**
	 * An upload needs all three: online, at least 5000 ms since the last upload that was let
	 * through, and status STATUS_PAIRING_SYNCED. For example, events at t=0 and t=3000 ms while
	 * synced lead to one upload only.
	 */
	private void updateCurrentSettings()
	{
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					if(isOnline()) {
						if( Calendar.getInstance().getTimeInMillis() >= mLastUpdateCurrentSettingsTime + 5000) {
							// Returning here leaves the timestamp untouched, so an unsynced device
							// does not hold back the next attempt.
							if (mICareStatus != STATUS_PAIRING_SYNCED) {
								return;
							}
							Logi("updateCurrentSettings");
							mLastUpdateCurrentSettingsTime = Calendar.getInstance().getTimeInMillis();
							Thread.sleep(1000);
							mICareServiceThread.getICareCloudApiInstance().updateCurrentSettings();
						}
					}
				} catch (Exception e) {
					Loge("exception when update CurrentSettings, " + e.toString());
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Logi("msg = " + Status(msg.what));
		if(mICareStatus != msg.what) {
			mICareStatus = msg.what;
			Logi(true, "status changed: " + Status(msg.what));
			if(mICareStatus == STATUS_PAIRING) {
				// A STATUS_PAIRING message must carry the pairing code in msg.obj; the worker
				// posts it together with getParingCode().
				mPairingCode = msg.obj.toString();
				Logi(true, "paring code: " + mPairingCode);
			}
			reportStatus();

			if(STATUS_DISABLED == mICareStatus) {
				// Entering STATUS_DISABLED releases the message log file.
				LogFiles.release(LogFiles.LogType.TYPE_MSG);
			}
		}

		return true;
	}

	/**
	 * Binder methods run on binder threads and share the service fields with the main thread and
	 * the worker.
	 */
	private final NorreLioCareAidlInterface.Stub mBinder = new NorreLioCareAidlInterface.Stub() {
		@Override
		public String getStatus() throws RemoteException {
			try {
				QueryPairedStatusFasterMode = true;
				// If getCurrentStatus fails it returns null, and toString then throws; the catch
				// turns that into an empty string.
				return getCurrentStatus().toString();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		@Override
		public boolean getEnabled() throws RemoteException {
			return getEnabledInternal();
		}

		@Override
		public void setEnabled(boolean enable) throws RemoteException {
			// handleIntent starts or stops the worker, and that path already writes the enabled
			// preference; setServiceEnable then writes both the preference and the legacy
			// property.
			handleIntent(new Intent(enable ? ACTION_START_SERVICE : ACTION_STOP_SERVICE));
			setServiceEnable(iCareService.this, enable);
		}

		@Override
		public void saveCustomHostSettings(String hostName, int hostPort, String hostProtocol) throws RemoteException {
			saveCustomHostSettingsInternal(hostName, hostPort, hostProtocol);
		}

		@Override
		public String loadCustomHostSettings() throws RemoteException {
			return loadCustomHostSettingsInternal();
		}

		@Override
		public void clearCustomHostSettings() throws RemoteException {
			clearCustomHostSettingsInternal();
		}

		@Override
		public String getActivateHostSettings() throws RemoteException {
			return getActivateHostSettingsInternal();
		}

		@Override
		public int getRemoteVersion() throws RemoteException {
			// Reports the interface version compiled into this service, so a client can compare it
			// with its own.
			return NorreLioCareAidlInterface.VERSION;
		}
	};

	private void saveCustomHostSettingsInternal(String hostName, int hostPort, String hostProtocol) {
		iCareCloudApiBase.saveCustomHostSettings(this, hostName,hostPort,hostProtocol, null);
	}

	private String loadCustomHostSettingsInternal() {
		try {
			// Returns "{}" when loading or converting the settings throws.
			return iCareCloudApiBase.loadCustomHostSettings(this).toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	private void clearCustomHostSettingsInternal() {
		iCareCloudApiBase.clearAPIHostSettings(this);
	}

	private String getActivateHostSettingsInternal() {
		try {
			// Also returns "{}" when no worker thread exists, because the call then throws.
			return mICareServiceThread.getICareCloudApiInstance().getActivateHostSettings().toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	private boolean getEnabledInternal() {
		try {
			return iCareCloudApiBase.getICareEnabled(this);
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * The broadcast is limited to this app's own package; nothing is sent if the status JSON could
	 * not be built.
	 */
	private void reportStatus() {
		JSONObject jsonObject = getCurrentStatus();
		if(jsonObject != null) {
			Intent i = new Intent(ACTION_REPORT_STATUS);
			i.putExtra(REPORT_KEY_STATUS, jsonObject.toString());
			sendIntent(i, getPackageName());
			Logd("report status(sendBroadcastAsCurrentUser) : " + jsonObject.toString());
		}
	}

	private void sendIntent(Intent intent, String packageName) {
		if (packageName != null) {
			intent.setPackage(packageName);
		}
		// An app under the system shared user id sends the broadcast to the current user through
		// the helper; other apps use a normal broadcast.
		if( PackageUtil.isSystemSharedUserId(this) ) {
			CurrentUserContext.sendBroadcastAsCurrentUser(this, intent);
		} else {
			sendBroadcast(intent);
		}
	}

	/**
	 * Builds JSON like {"status":2011,"description":"service
	 * connected","extra":{"last_synced_time":...},"flow":...}. The extra object holds
	 * pairing_code, last_synced_time or http_error_code, depending on the status. Returns null if
	 * anything throws.
	 */
	private JSONObject getCurrentStatus()
	{
		JSONObject jsonStatus = null;

		try {
			jsonStatus = new JSONObject();
			JSONObject jsonExtra = new JSONObject();

			// This has a side effect: when the service is disabled, the stored status itself
			// becomes STATUS_DISABLED, not just the report.
			if (getServiceEnable(this) == false) {
				mICareStatus = STATUS_DISABLED;
			}
			jsonStatus.put("status", mICareStatus);
			jsonStatus.put("description",  Status(mICareStatus));
			if(mICareStatus == STATUS_PAIRING) {
				jsonExtra.put("pairing_code", mPairingCode);
			}
			else if(mICareStatus == STATUS_PAIRING_SYNCED) {
				jsonExtra.put("last_synced_time", mLastSyncTime);
			} else if (mICareStatus == STATUS_ERR) {
				if (mICareServiceThread != null && mICareServiceThread.getICareCloudApiInstance() != null) {
					jsonExtra.put("http_error_code", mICareServiceThread.getICareCloudApiInstance().getLastHttpRetCode());
				}
			}
			jsonStatus.put("extra", jsonExtra);
			if (mICareServiceThread != null && mICareServiceThread.getICareCloudApiInstance() != null) {
				jsonStatus.put("flow", mICareServiceThread.getICareCloudApiInstance().getFlowInfo());
			}
		}
		catch (Exception e) {
			Loge("generate current status failed, " + e);
			e.printStackTrace();
			jsonStatus = null;
		}
		return jsonStatus;
	}

	/**
	 * Calling this again while a worker exists does nothing. The status is set before start() so
	 * the worker's first loop pass sees STATUS_WAIT_FOR_CONNECTION.
	 */
	public void StartService() {

		if(mICareServiceThread == null) {
			mICareStatus = STATUS_WAIT_FOR_CONNECTION;
			mICareServiceThread = new iCareServiceThread(this);
			mICareServiceThread.start();
			iCareCloudApiBase.setICareEnabled(this, true);
			setServiceEnableOld(true);
		}
	}

	/**
	 * Clears the run flag and interrupts the thread so that a sleeping worker wakes with
	 * InterruptedException. join then blocks the caller until the worker's finally block has
	 * cancelled every scheduled job. STATUS_DISABLED is posted after the worker's STATUS_STOPPED,
	 * so it is handled last.
	 */
	public void StopService() {
		Handler handler = mHandler;
		Logi("stop service");
		try {
			if(mICareServiceThread != null) {
				mICareServiceThread.stopThread();
				mICareServiceThread.interrupt();
				mICareServiceThread.join();
				mICareServiceThread=null;
			}
			// If mHandler is null here, the exception is caught and logged, and the enabled
			// preference below is still cleared.
			handler.obtainMessage(STATUS_DISABLED).sendToTarget();
		} catch (Exception e) {
			Loge("exception when stopping service, " + e.toString());
		}
		iCareCloudApiBase.setICareEnabled(this, false);
	}

	/**
	 * Worker that drives the state machine. Each loop pass acts on the current mICareStatus, then
	 * sleeps with a backoff based on the HTTP retry count. It owns the scheduler for every
	 * periodic job.
	 */
	private class iCareServiceThread extends Thread {

		private iCareCloudApiBase mICareCloudApi;
		private Context mContext;
		/**
		 * With a single thread, all periodic jobs run one after another, so a slow job delays the
		 * others. It is shut down in run's finally block.
		 */
		private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
		/**
		 * Currently scheduled heartbeat and screenshot periods in seconds. stopPeriodicallyTask
		 * sets them to 0, so the next reset call schedules again.
		 */
		private int mHeartbeatInterval = 0;
		private int mScreenshotInterval = 0;
		/**
		 * Current task-poll period; it switches between ACT_TASK_PERIOD in active mode and the
		 * normal period.
		 */
		private int mTaskHandleInterval = 30;
		/**
		 * Periods in seconds from the server's environment parameters, overridden by positive
		 * local settings. 0 means unset, and because callers use Math.max these values can only
		 * make the defaults longer.
		 */
		private int mHeartbeatIntervalFromConfig = 0;
		private int mScreenshotIntervalFromConfig = 0;
		private int mTaskHandleIntervalFromConfig = 0;
		private int mWarrantyHandleIntervalFromConfig = 0;
		private int mSelfUpdateHandleIntervalFromConfig = 0;
		private int mCurrentSettingsHandleIntervalFromConfig = 0;
		private int mAvailableOptionsHandleIntervalFromConfig = 0;
		private int mShadowSyncIntervalFromConfig = 0;
		/**
		 * All periods are in seconds; for example, 5 * 60 gives a 300 s heartbeat.
		 */
		static private final int DEF_HEARTBEAT_PERIOD = 5 * 60;
		/**
		 * Used as 30 * 60 = 1800 one-second sleeps, so the pairing wait lasts up to about 30
		 * minutes per check.
		 */
		static private final int DEF_QUERY_PAIRED_PERIOD = 30;
		static private final int ACT_TASK_PERIOD = 10;
		static private final int DEF_TASK_PERIOD = 30;
		static private final int DEF_WARRANTY_PERIOD = 60 * 60;
		static private final int DEF_SCREENSHOT_PERIOD = 10 * 60;
		static private final int DEF_UPDATE_AVB_OPTIONS_PERIOD = 2 * 60 * 60;
		static private final int DEF_UPDATE_CUR_SETTINGS_PERIOD = 30 * 60;
		static private final int DEF_SHADOW_SYNC_PERIOD = 30 * 60;
		static private final int DEF_SELF_UPDATE_PERIOD = 1 * 60 * 60;
		static private final int FAST_HEARTBEAT_PERIOD = 30; //seconds
		static private final int FAST_SCREENSHOT_PERIOD = 5 * 60; //seconds
		static private final int MAX_DELAY_TIME_IN_SEC = 10 * 60; //seconds
		/**
		 * Cleared by stopThread; the loop condition reads it together with the interrupt flag.
		 */
		private boolean threadRunning = true;

		/**
		 * Handles are kept so that jobs can be cancelled and rescheduled; a null or cancelled
		 * handle means the job is not scheduled.
		 */
		ScheduledFuture<?> mHeartbeatHandle;
		ScheduledFuture<?> mScreenshotHandle;
		ScheduledFuture<?> mTaskHandle;
		ScheduledFuture<?> mWarrantyHandle;
		ScheduledFuture<?> mSelfUpdateHandle;
		ScheduledFuture<?> mCurrentSettingsHandle;
		ScheduledFuture<?> mAvailableOptionsHandle;
		ScheduledFuture<?> mHourlyScheduleHandle;
		ScheduledFuture<?> mSyncShadowDeviceHandle;

		final Runnable runScreenshot = new Runnable() {
			public void run() {
				try {
					mICareCloudApi.Screenshot();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		/**
		 * On success, the sync time is stored before SYNCED is posted, so a status report built
		 * afterwards includes it. A failure or an exception posts SYNCING.
		 */
		final Runnable runHeartbeat = new Runnable() {
			public void run() {
				try {
					if (mICareCloudApi.HeartBeat()) {
						mLastSyncTime = mICareCloudApi.getLastSyncTime();
						mHandler.obtainMessage(STATUS_PAIRING_SYNCED).sendToTarget();
					} else
						mHandler.obtainMessage( STATUS_PAIRING_SYNCING ).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.obtainMessage( STATUS_PAIRING_SYNCING ).sendToTarget();
				}
			}
		};

		/**
		 * doTaskList runs only when getTaskList reports true.
		 */
		final Runnable runHandleTaskRequest = new Runnable() {
			public void run() {
				try {
					if (mICareCloudApi.getTaskList())
						mICareCloudApi.doTaskList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		/**
		 * Fetches warranty and license data again without the cache, which also resets the
		 * heartbeat and screenshot schedules to match current capabilities.
		 */
		final Runnable runHandleQuerryWarranty = new Runnable() {
			public void run() {
				try {
					checkLicense(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		final Runnable runUpdateAvailableOptions = new Runnable() {
			public void run() {
				try {
					mICareCloudApi.updateAvailableOptions(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		final Runnable runUpdateCurrentSettings = new Runnable() {
			public void run() {
				try {
					mICareCloudApi.updateCurrentSettings();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		/**
		 * Checks the download host for a newer build and installs it. Every path that finds no
		 * update, or fails, posts STATUS_INIT while the status is still CHECK_UPDATE, so the state
		 * machine moves on; a started install waits for its callback.
		 */
		final Runnable runSelfUpdate = new Runnable() {
			public void run() {
				try {
					String projectName;
					if( PackageUtil.isSystemSharedUserId(mContext) ) {
						projectName = "platform";
					} else {
						projectName = "bundle";
					}
					final String downloadHost= iCareCloudApiBase.getDownloadHost(iCareService.this);
					String upgradePath = downloadHost + "downloads/NorreLioCare/android/apkDownload.json?apkVersion=v1&category="+projectName;
					String testMode = ReflectionUtil.getSystemProperty(PROP_ICARE_TEST_UPGRADE_FUNC, "");
					if("1".equals(testMode)) {
						Logi("enable update test mode");
						upgradePath = upgradePath + "&testMode=" + 1;
					}
					String ret = mICareCloudApi.getHttpText(upgradePath);
					String autoUpdateDisabled = ReflectionUtil.getSystemProperty(PROP_ICARE_STOP_AUTO_UPDATE_DISABLE, "false");
					// The property is checked after the update info has already been fetched.
					if ("true".equals(autoUpdateDisabled)) {
						Logi(true, "auto update disabled");
						if (STATUS_CHECK_UPDATE == mICareStatus) {
							mHandler.obtainMessage(STATUS_INIT).sendToTarget();
						}
						return;
					}
					JSONObject jsonObject = new JSONObject(ret);
					String latestVersion = jsonObject.getString("version");
					String link = jsonObject.getString("link");
					String installedVersion = mICareCloudApi.getICareVersionName();
					// A missing md5 becomes empty, and an empty md5 skips the checksum comparison
					// below.
					String md5 = jsonObject.has("md5") ? jsonObject.getString("md5") : "";
					Logi("iCare installed ver is = " + installedVersion + ", latest ver is " + latestVersion + ", link: " + link);

					// Only the third version component is compared; see checkIfNeedUpdate.
					boolean needUpdate = checkIfNeedUpdate(installedVersion, latestVersion);
					if (needUpdate) {
						Logi(true, "try to update to latest ver " + latestVersion);

						String apk = mICareCloudApi.DownloadFile(link);
						String actualMd5 = FileUtil.calculateMD5(new File(apk));
						Logd("actual MD5: " + actualMd5);
						Logd("expected MD5: " + md5);
						if (apk != null) {
							// The checksum comparison ignores letter case; a mismatch abandons the
							// install and lets the state machine continue.
							if(md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(actualMd5)) {
								Loge(true, "auto update apk failed, md5 mismatched");
								if (STATUS_CHECK_UPDATE == mICareStatus) {
									mHandler.obtainMessage(STATUS_INIT).sendToTarget();
								}
							} else {
								Logi(true, "start to updating NorreLioCare app...");
								boolean ok;
								// API 28 and above install through a PackageInstaller session with
								// a callback; older levels use the package observer.
								if (Build.VERSION.SDK_INT >= 28) {
									PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
										@Override public void onCreated(int sessionId) {}
										@Override public void onBadgingChanged(int sessionId) {}
										@Override public void onActiveChanged(int sessionId, boolean active) {}
										@Override public void onProgressChanged(int sessionId, float progress) {}
										@Override
										public void onFinished(int sessionId, boolean success) {
											Log.i(TAG, "install sessionId: " + sessionId + ", success = " + success);
											if(!success && STATUS_CHECK_UPDATE == mICareStatus) {
												mHandler.obtainMessage(STATUS_INIT).sendToTarget();
											}
										}
									};
									ok = mICareCloudApi.installApkFile(apk, null, sessionCallback, mHandler);
								} else {
									OnPackagedObserver observer = new OnPackagedObserver(){

										@Override
										public void packageInstalled(String packageName, int returnCode) {
											Log.i(TAG, "install package: " + packageName + ", ret = " + returnCode);
											// A return code of 1 counts as success; any other code
											// on a failed install moves the status to INIT.
											if( returnCode != 1 && STATUS_CHECK_UPDATE == mICareStatus ) {
												mHandler.obtainMessage(STATUS_INIT).sendToTarget();
											}
										}

										@Override
										public void packageDeleted(String packageName, int returnCode){
											Log.i(TAG, "del package: " + packageName + ", ret = " + returnCode);
										}
									};
									ok = mICareCloudApi.installApkFile(apk, observer);
								}
								// Covers an install that could not even start; failures reported
								// later go through the callbacks above.
								if (!ok && STATUS_CHECK_UPDATE == mICareStatus) {
									Loge(true, "auto update apk failed, install failed");
									mHandler.obtainMessage(STATUS_INIT).sendToTarget();
								}
							}
						}
					} else {
						Logi("icare is latest version");
						if (STATUS_CHECK_UPDATE == mICareStatus) {
							mHandler.obtainMessage(STATUS_INIT).sendToTarget();
						}
					}
				} catch (Exception e) {
					Loge(true, "try to update iCare failed, " + e.toString());
					e.printStackTrace();
					if (STATUS_CHECK_UPDATE == mICareStatus) {
						mHandler.obtainMessage(STATUS_INIT).sendToTarget();
					}
				}
			}
		};

		/**
		 * A one-shot job that schedules itself again through scheduleHourlyCheck, forming a chain
		 * that runs once each hour.
		 */
		final Runnable runHourlyCheck = new Runnable() {
			public void run() {
				try {
					Logi("check point!!!");
					scheduleHourlyCheck();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		/**
		 * Runs only when the license grants the device-policy capability.
		 */
		final Runnable runSyncShadowDevice = new Runnable() {
			public void run() {
				try {
					if( mICareCloudApi.haveCapability("NorreLioCare.devicePolicy") ) {
						mICareCloudApi.syncShadowDevice();
					} else {
						Logd("shadow not sync, no required license");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		/**
		 * Runs on the thread calling StartService and creates the API instance with cleared flow
		 * info before the thread starts.
		 */
		public iCareServiceThread(Context context) {
			mICareCloudApi = new iCareCloudApiV1(context);
			mICareCloudApi.resetFlowInfo();
			mContext = context;
		}

		public iCareCloudApiBase getICareCloudApiInstance() {
			return mICareCloudApi;
		}

		/**
		 * Posts SYNCING first so the loop leaves the pairing and init branches. License and CA
		 * exceptions are only logged, so the periodic jobs are scheduled anyway.
		 */
		private void startICare() {
			mHandler.obtainMessage( STATUS_PAIRING_SYNCING ).sendToTarget();
			try {
				checkLicense(true);

				if(!mICareCloudApi.CAExchanged() )
					mICareCloudApi.rotateCA();

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each period is the larger of the default and the configured value; for example,
			// config task 0 gives max(30, 0) = 30 s, and config 120 gives 120 s.
			startPeriodicallyTask(
					Math.max(mTaskHandleInterval, mTaskHandleIntervalFromConfig),
					Math.max(DEF_WARRANTY_PERIOD, mWarrantyHandleIntervalFromConfig),
					Math.max(DEF_UPDATE_CUR_SETTINGS_PERIOD, mCurrentSettingsHandleIntervalFromConfig),
					Math.max(DEF_UPDATE_AVB_OPTIONS_PERIOD, mAvailableOptionsHandleIntervalFromConfig),
					Math.max(DEF_SHADOW_SYNC_PERIOD, mShadowSyncIntervalFromConfig)
			);
		}

		/**
		 * With needCache, each item is fetched from the server only when the cache read fails;
		 * without it, all three are fetched. Capabilities then set the periods: "normal" allows
		 * faster heartbeats and screenshots, and every other case uses the defaults.
		 */
		private void checkLicense(boolean needCache) {
			if (needCache) {
				if(!mICareCloudApi.getWarrantyFromCache())
					mICareCloudApi.getWarranty();
				if(!mICareCloudApi.getLicenseScopeFromCache())
					mICareCloudApi.getLicenseScope();
				if(!mICareCloudApi.getLicenseFromCache())
					mICareCloudApi.getLicenses();
			} else {
				mICareCloudApi.getWarranty();
				mICareCloudApi.getLicenseScope();
				mICareCloudApi.getLicenses();
			}

			// For example, with the heartbeat.normal capability and config 0 the heartbeat runs
			// every max(30, 0) = 30 s; without it, every 300 s.
			if(mICareCloudApi.haveCapability("NorreLioCare.heartbeat.normal"))
				resetPeriodicallyTaskHeartbeat( Math.max(FAST_HEARTBEAT_PERIOD, mHeartbeatIntervalFromConfig) );
			else {
				if(mICareCloudApi.haveCapability("NorreLioCare.heartbeat.long"))
					resetPeriodicallyTaskHeartbeat( Math.max(DEF_HEARTBEAT_PERIOD, mHeartbeatIntervalFromConfig) );
				else
					resetPeriodicallyTaskHeartbeat( Math.max(DEF_HEARTBEAT_PERIOD, mHeartbeatIntervalFromConfig) );
			}

			if(mICareCloudApi.haveCapability("NorreLioCare.screenshot.normal"))
				resetPeriodicallyTaskScreenShot( Math.max(FAST_SCREENSHOT_PERIOD, mScreenshotIntervalFromConfig) );
			else {
				if(mICareCloudApi.haveCapability("NorreLioCare.screenshot.long"))
					resetPeriodicallyTaskScreenShot( Math.max(DEF_SCREENSHOT_PERIOD, mScreenshotIntervalFromConfig) );
				else
					resetPeriodicallyTaskScreenShot( Math.max(DEF_SCREENSHOT_PERIOD, mScreenshotIntervalFromConfig) );
			}
		}

		/**
		 * Server parameters are applied first, then positive local values replace them. For
		 * example, server heartbeat 120 with local 0 stays 120, and local 45 gives 45. Errors in
		 * the server step are ignored without logging.
		 */
		private void getPeriodsConfig() {
			try {
				if( mICareCloudApi.mEnvironmentParameters==null ) {
					mICareCloudApi.syncEnvironmentParameters();
				}

				if( mICareCloudApi.mEnvironmentParameters!=null ) {
					iCareCloudApiBase.environmentParameters.ConfigPeriods configPeriods;
					configPeriods = mICareCloudApi.mEnvironmentParameters.configPeriods;
					mHeartbeatIntervalFromConfig = configPeriods.heartbeat;
					mScreenshotIntervalFromConfig = configPeriods.screenshot;
					mTaskHandleIntervalFromConfig = configPeriods.task;
					mWarrantyHandleIntervalFromConfig = configPeriods.license;
					mSelfUpdateHandleIntervalFromConfig = configPeriods.checkUpdate;
					mCurrentSettingsHandleIntervalFromConfig = configPeriods.currentSettings;
					mAvailableOptionsHandleIntervalFromConfig = configPeriods.availableOptions;
					mShadowSyncIntervalFromConfig = configPeriods.shadowDevice;
				}
			} catch (Exception e) {}

			try {
				//locally saved period settings override the server config
				JSONObject config =  mICareCloudApi.loadPeriodsSettings();
				if( config!=null ) {
					if(config.optInt("heartbeat") > 0) {
						mHeartbeatIntervalFromConfig = config.optInt("heartbeat");
					}
					if(config.optInt("screenshot") > 0) {
						mScreenshotIntervalFromConfig = config.optInt("screenshot");
					}
					if(config.optInt("task") > 0) {
						mTaskHandleIntervalFromConfig = config.optInt("task");
					}
					if(config.optInt("license") > 0) {
						mWarrantyHandleIntervalFromConfig = config.optInt("license");
					}
					if(config.optInt("checkUpdate") > 0) {
						mSelfUpdateHandleIntervalFromConfig = config.optInt("checkUpdate");
					}
					if(config.optInt("currentSettings") > 0) {
						mCurrentSettingsHandleIntervalFromConfig = config.optInt("currentSettings");
					}
					if(config.optInt("availableOptions") > 0) {
						mAvailableOptionsHandleIntervalFromConfig = config.optInt("availableOptions");
					}
					if(config.optInt("shadowDevice") > 0) {
						mShadowSyncIntervalFromConfig = config.optInt("shadowDevice");
					}
				}
			} catch (Exception e) {e.printStackTrace();}

			Logi("HeartbeatIntervalFromConfig: " + mHeartbeatIntervalFromConfig);
			Logi("ScreenshotIntervalFromConfig: " +  mScreenshotIntervalFromConfig);
			Logi("TaskHandleIntervalFromConfig: " + mTaskHandleIntervalFromConfig);
			Logi("WarrantyHandleIntervalFromConfig: " + mWarrantyHandleIntervalFromConfig);
			Logi("SelfUpdateHandleIntervalFromConfig: " + mSelfUpdateHandleIntervalFromConfig);
			Logi("CurrentSettingsHandleIntervalFromConfig: " + mCurrentSettingsHandleIntervalFromConfig);
			Logi("AvailableOptionsHandleIntervalFromConfig: " + mAvailableOptionsHandleIntervalFromConfig);
			Logi("ShadowSyncIntervalFromConfig: " + mShadowSyncIntervalFromConfig);
		}

		/**
		 * Returns false when there is no API instance or the check throws, so errors leave the
		 * device treated as paired.
		 */
		private boolean IsDeviceUnpaired() {
			try {
				if ( mICareCloudApi != null )
					return mICareCloudApi.IsDeviceUnpaired();
				return false;
			} catch (Exception e) {
				return false;
			}
		}

		public void stopThread() {
			threadRunning = false;
		}

		@Override
		public void run() {
			Logi(true, "icare version: " + mICareCloudApi.getICareVersionName() + ", version code: " + mICareCloudApi.getICareVersionCode()
					+ ", debug mode: " + mICareCloudApi.isDebugBuild() + ", build time: " + mICareCloudApi.getBuildTime());
			try {
				// Sets the process-wide default socket factory for every HttpsURLConnection
				// created afterwards, before any cloud request is made.
				HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
				mICareCloudApi.checkToken();

				Thread.sleep(3000);
				//update host settings
				mICareCloudApi.getHostSettingsFromNorreLioConfig();
				mICareCloudApi.getPrePairSettingsFromNorreLioConfig();

				// Within the first 300 s of uptime, startup waits a random 0 to 59,999 ms.
				if (basicSettings.getSystemUpTimeInt() < 5*60) {
					int initDelay = new Random().nextInt(60000);
					Logi("init delay " + initDelay + " ms");
					Thread.sleep(initDelay);
				}

				// Thread.interrupted() also clears the flag. An interrupt during a sleep throws
				// instead and ends in the catch block below.
				while (!Thread.interrupted() && threadRunning) {
					if (mICareStatus == STATUS_WAIT_FOR_CONNECTION) {
						// While offline, nothing happens in this branch; the loop sleeps and
						// checks again.
						if (isOnline()) {
							mICareCloudApi.syncEnvironmentParameters();
							getPeriodsConfig();
							mHandler.obtainMessage( STATUS_CHECK_UPDATE ).sendToTarget();
						}
					}
					else if (mICareStatus == STATUS_CHECK_UPDATE) {
						//start the iCare auto update schedule while entered into CHECK_UPDATE status
						if (mSelfUpdateHandle == null || (mSelfUpdateHandle!=null && mSelfUpdateHandle.isCancelled())) {
							// Schedules the update check to run at once, then every max(3600,
							// config) seconds. The null-or-cancelled test stops the job being
							// scheduled again while the status stays CHECK_UPDATE.
							mSelfUpdateHandle = mScheduler.scheduleAtFixedRate(runSelfUpdate, 0, Math.max(DEF_SELF_UPDATE_PERIOD, mSelfUpdateHandleIntervalFromConfig), TimeUnit.SECONDS);
						}
					}
					else if (mICareStatus == STATUS_INIT) {
						// If no token is obtained, the status stays INIT and the next pass tries
						// again after the backoff delay.
						if (mICareCloudApi.getToken()) {
							//if not paired, request a pairing code
							if (!mICareCloudApi.isPairInfoExist()) {
								mHandler.obtainMessage(STATUS_PAIRING_CODE).sendToTarget();
							} else {
								//Paired so direct update information to Cloud
								Logi(true, "device paired, use saved pair info, starting NorreLioCare...");
								startICare();
							}
						}
					}
					else if (mICareStatus == STATUS_PAIRING_CODE) {
						// On failure the status stays PAIRING_CODE, and the next pass tries again.
						if (mICareCloudApi.acquireParingCode()) {
							mHandler.obtainMessage(STATUS_PAIRING, mICareCloudApi.getParingCode()).sendToTarget();
						} else {
							Loge(true, "failed to acquire ParingCode, http return code = " + mICareCloudApi.getLastHttpRetCode());
						}
					}
					else if (mICareStatus == STATUS_PAIRING) {
						// Waits up to 1800 one-second steps, stopping early if fast mode is set,
						// then another 17 s. For example, a status request 5 s in gives the next
						// check about 17 + 3 s later when there are no retries.
						if (!mICareCloudApi.IsPairFinished()) {
							//wait before querying the paired status again
							for (int i=0; i < DEF_QUERY_PAIRED_PERIOD*60; ++i) {
								if (QueryPairedStatusFasterMode) {
									QueryPairedStatusFasterMode = false;
									break;
								}
								Thread.sleep(1000);
							}
							Thread.sleep(17000);
						} else {
							//accomplish pair here
							if (mICareCloudApi.confirmPaired()) {
								mICareCloudApi.confirmPrePairSettings(); //on SUCCESS ;
								startICare();
								Logi(true, "device accomplish pair process, starting NorreLioCare");
							} else {
								mHandler.obtainMessage(STATUS_INIT).sendToTarget();
								Loge(true, "confirmPaired step failed, retry...");
							}
						}
					} else if (mICareStatus == STATUS_PAIRING_SYNCING || mICareStatus == STATUS_PAIRING_SYNCED) {
						// An unpair clears the stored pairing, stops all jobs, releases logs and
						// unbinds the helpers. continue skips the backoff sleep.
						if (IsDeviceUnpaired()) {
							Logi(true, "unpaired: clear paired info");
							mICareCloudApi.clearPairInfo();
							mICareCloudApi.cleanLastHeartbeatStatus();
							mHandler.obtainMessage( STATUS_INIT ).sendToTarget();
							stopPeriodicallyTask(true);
							continue;
						} else if (mICareCloudApi.getActiveModeTime() > Calendar.getInstance().getTimeInMillis() && mTaskHandleInterval != ACT_TASK_PERIOD) {
							Logi("start active mode");
							resetPeriodicallyTask(ACT_TASK_PERIOD);
						} else if (mICareCloudApi.getActiveModeTime() < Calendar.getInstance().getTimeInMillis() && mTaskHandleInterval == ACT_TASK_PERIOD) {
							Logi("back to normal mode");
							resetPeriodicallyTask(Math.max(DEF_TASK_PERIOD, mTaskHandleIntervalFromConfig));
						}
					} else {
						Logi("other status: " + mICareStatus);
					}

					// Backoff: 0 retries gives 3 s, 5 retries give 103 s, and 30 retries give 603
					// s, which is capped at 600 s.
					int delaySeconds = 3 + mICareCloudApi.getHttpRetryCount() * 20;
					if( delaySeconds >  MAX_DELAY_TIME_IN_SEC) {
						delaySeconds = MAX_DELAY_TIME_IN_SEC;
					}
					Thread.sleep(delaySeconds * 1000);

					if(mICareCloudApi.isUpTimeNeedUpdate()) {
						mICareCloudApi.updateUpTime();
					}

					LogFiles.flush(mContext);
				}   // while
				// A normal exit or an exception both post STOPPED, and finally cancels the jobs
				// and shuts down the scheduler.
				mHandler.obtainMessage(STATUS_STOPPED).sendToTarget();
			} catch (Exception e) {
				mHandler.obtainMessage(STATUS_STOPPED).sendToTarget();
				Loge("iCareServiceThread stopped, " + e);
				e.printStackTrace();
			} finally {
				stopPeriodicallyTask(true);
				mScheduler.shutdown();
			}

		}

		/**
		 * Records connected time (true only while synced) and uptime, flushes logs, then plans the
		 * next run one second before the next full hour. For example, at 10:15:30.2 the target is
		 * 10:59:59, a delay of about 44 min 28.8 s.
		 */
		private void scheduleHourlyCheck() {
			mICareCloudApi.updateConnectedTime(mICareStatus == STATUS_PAIRING_SYNCED, 0);
			mICareCloudApi.updateUpTime();

			LogFiles.flush(mContext);

			Calendar pendingCal = Calendar.getInstance();
			pendingCal.set(Calendar.MINUTE, pendingCal.getActualMinimum(Calendar.MINUTE));
			pendingCal.set(Calendar.SECOND, pendingCal.getActualMinimum(Calendar.SECOND));
			pendingCal.set(Calendar.MILLISECOND, pendingCal.getActualMinimum(Calendar.MILLISECOND));
			pendingCal.add(Calendar.HOUR_OF_DAY, 1);//schedule to execute in next hour
			pendingCal.add(Calendar.SECOND, -1);//one second before the next hour

			long delay = pendingCal.getTimeInMillis() - System.currentTimeMillis();
			// A run at or after hh:59:59 gets a target that is already past, so an hour is added;
			// for example, 10:59:59.0 gives 11:59:59.
			if (delay <= 0) {
				pendingCal.add(Calendar.HOUR_OF_DAY, 1);
				delay = pendingCal.getTimeInMillis() - System.currentTimeMillis();
			}

			mHourlyScheduleHandle = mScheduler.schedule(runHourlyCheck, delay, TimeUnit.MILLISECONDS);
			Logi("scheduleHourlyCheck on at " + pendingCal.getTime() + ", delay: " + delay + " ms");
			LogFiles.checkLogsSize(mContext, 0);
		}

		/**
		 * Treats '+' like '.', then compares only the third component. For example, installed
		 * 1.4.27+5 and latest 1.5.30 compare 27 with 30 and return true, while 1.9.27 against
		 * 2.0.10 returns false. Fewer than three parts, or text that is not a number, returns
		 * false.
		 */
		private boolean checkIfNeedUpdate(String installedVersion, String latestVersion) {
			try {
				installedVersion = installedVersion.replace("+", ".");
				latestVersion = latestVersion.replace("+", ".");

				String[] installedValue = installedVersion.split(Pattern.quote("."));
				String[] latestValue = latestVersion.split(Pattern.quote("."));

				int installedStageVer =  Integer.parseInt(installedValue[2]);
				int latestStageVer = Integer.parseInt(latestValue[2]);
				return latestStageVer > installedStageVer;

			} catch (Exception e) {
				Loge("compare icare version exeception : " + e);
				return false;
			}
		}

		/**
		 * Reschedules only when the period changes. A running poll is not interrupted, and the new
		 * schedule starts after 1 s.
		 */
		private void resetPeriodicallyTask(int period) {
			if (mTaskHandleInterval != period) {
				Logi("set new task interval = " + period + " sec" );
				if (mTaskHandle!=null && !mTaskHandle.isCancelled()) {
					mTaskHandle.cancel(false);
					Logi("cancel task schedule");
				}
				else {
					Logi("not cancel task schedule, task schedule is canceling");
				}
				Logi("new a task schedule");
				mTaskHandle = mScheduler.scheduleAtFixedRate(runHandleTaskRequest, 1, period, TimeUnit.SECONDS);
				mTaskHandleInterval = period;
			} else {
				Logi("task interval not changed: " + period + " sec" );
			}
		}

		private void resetPeriodicallyTaskScreenShot(int period) {
			// Also reschedules when there is no handle or it was cancelled, so after
			// stopPeriodicallyTask the next license check brings screenshots back; the first run
			// is after 10 s.
			if (mScreenshotInterval != period || mScreenshotHandle == null || (mScreenshotHandle!=null && mScreenshotHandle.isCancelled())) {
				Logi("set new screenshot task interval = " + period + " sec" );
				if (mScreenshotHandle!=null && !mScreenshotHandle.isCancelled()) {
					mScreenshotHandle.cancel(false);
					Logi("cancel screenshot task schedule");
				}
				Logi("new a screenshot task schedule");
				mScreenshotHandle = mScheduler.scheduleAtFixedRate(runScreenshot, 10, period, TimeUnit.SECONDS);
				mScreenshotInterval = period;
			} else {
				Logi("screenshot task interval not changed: " + period + " sec" );
			}
		}

		private void resetPeriodicallyTaskHeartbeat(int period) {
			// Same rule as for screenshots; the first heartbeat runs 5 s after scheduling.
			if (mHeartbeatInterval != period || mHeartbeatHandle == null || (mHeartbeatHandle!=null && mHeartbeatHandle.isCancelled())) {
				Logi("set new heartbeat task interval = " + period + " sec" );
				if (mHeartbeatHandle!=null && !mHeartbeatHandle.isCancelled()) {
					mHeartbeatHandle.cancel(false);
					Logi("cancel heartbeat task schedule");
				}
				Logi("new a heartbeat task schedule");
				mHeartbeatHandle = mScheduler.scheduleAtFixedRate(runHeartbeat, 5, period, TimeUnit.SECONDS);
				mHeartbeatInterval = period;
			} else {
				Logi("heartbeat task interval not changed: " + period + " sec" );
			}
		}

		/**
		 * Starts are spread out at 3, 6, 9 and 12 s. The license check starts after a random 0 to
		 * 59 minutes; for example, 17 gives 1020 s. The hourly chain starts here too.
		 */
		private void startPeriodicallyTask( int taskPeriod, int warrantyPeriod,
											int currentSettingsPeriod,
											int availableOptionsPeriod,
											int shadowSyncPeriod) {

			int randomDly = new Random().nextInt(60); //minutes
			Logi("start periodical task, check license delay " + randomDly +" min");

			mWarrantyHandle = mScheduler.scheduleAtFixedRate(runHandleQuerryWarranty, randomDly*60, warrantyPeriod, TimeUnit.SECONDS);
			mTaskHandle = mScheduler.scheduleAtFixedRate(runHandleTaskRequest, 3, taskPeriod, TimeUnit.SECONDS);
			mCurrentSettingsHandle = mScheduler.scheduleAtFixedRate(runUpdateCurrentSettings, 6, currentSettingsPeriod, TimeUnit.SECONDS);
			mAvailableOptionsHandle = mScheduler.scheduleAtFixedRate(runUpdateAvailableOptions, 9, availableOptionsPeriod, TimeUnit.SECONDS);
			mSyncShadowDeviceHandle = mScheduler.scheduleAtFixedRate(runSyncShadowDevice, 12, shadowSyncPeriod, TimeUnit.SECONDS);
			scheduleHourlyCheck();
		}

		/**
		 * Setting the intervals to 0 makes the next heartbeat and screenshot reset calls schedule
		 * again. The scheduler stays alive here; only run's finally block shuts it down.
		 */
		private void stopPeriodicallyTask( boolean mayInterruptIfRunning ) {
			Logi("stop periodical task");
			mHeartbeatInterval = 0;
			mScreenshotInterval = 0;
			try {
				if(mHeartbeatHandle != null && !mHeartbeatHandle.isCancelled())
					mHeartbeatHandle.cancel(mayInterruptIfRunning);
				if(mScreenshotHandle != null && !mScreenshotHandle.isCancelled())
					mScreenshotHandle.cancel(mayInterruptIfRunning);
				if(mTaskHandle != null && !mTaskHandle.isCancelled())
					mTaskHandle.cancel(mayInterruptIfRunning);
				if(mWarrantyHandle != null && !mWarrantyHandle.isCancelled())
					mWarrantyHandle.cancel(mayInterruptIfRunning);
				if(mSelfUpdateHandle != null && !mSelfUpdateHandle.isCancelled())
					mSelfUpdateHandle.cancel(mayInterruptIfRunning);
				if(mCurrentSettingsHandle != null && !mCurrentSettingsHandle.isCancelled())
					mCurrentSettingsHandle.cancel(mayInterruptIfRunning);
				if(mAvailableOptionsHandle != null && !mAvailableOptionsHandle.isCancelled())
					mAvailableOptionsHandle.cancel(mayInterruptIfRunning);
				if(mHourlyScheduleHandle != null && !mHourlyScheduleHandle.isCancelled())
					mHourlyScheduleHandle.cancel(mayInterruptIfRunning);
				if (mSyncShadowDeviceHandle != null && ! mSyncShadowDeviceHandle.isCancelled())
					mSyncShadowDeviceHandle.cancel(mayInterruptIfRunning);
				// Along with the jobs, log files are released and the helper services unbound.
				if (mICareCloudApi != null) {
					LogFiles.release();
					UnbindNorreLioServices();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs on a new thread: it gets each helper singleton, waits 2 s, and logs their versions. On
	 * API 23 and above, an app outside the system shared user id that lacks coarse location asks
	 * for it through the signage helper. Exceptions are logged at debug level only.
	 */
	private void BindNorreLioServices()
	{
		Logd("BindNorreLioServices");
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					NorreLioSignageService norreLioService = NorreLioSignageService.getInstance(iCareService.this);
					NorreLioCertificateManagerService norreLioCertificateService = NorreLioCertificateManagerService.getInstance(iCareService.this);
					NorreLioCalendarManagerService norreLioCalendarService = NorreLioCalendarManagerService.getInstance(iCareService.this);
					NorreLioTaskManagerService norreLioTaskService = NorreLioTaskManagerService.getInstance(iCareService.this);
					NorreLioSolutionManagerService norreLioSolutionService = NorreLioSolutionManagerService.getInstance(iCareService.this);
					NorreLioUserManagerService norreLioUserService = NorreLioUserManagerService.getInstance(iCareService.this);

					Thread.sleep(2000);
					Logi(true, "NorreLioSignageService ver: " + norreLioService.getVersion());
					Logi(true, "NorreLioCertificateManagerService ver: " + norreLioCertificateService.getVersion());
					Logi(true, "NorreLioCalendarManagerService ver: " + norreLioCalendarService.getVersion());
					Logi(true, "NorreLioTaskManagerService ver: " + norreLioTaskService.getVersion());
					Logi(true, "NorreLioSolutionManagerService ver: " + norreLioSolutionService.getVersion());
					Logi(true, "NorreLioUserManagerService ver: " + norreLioUserService.getVersion());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							!PackageUtil.isSystemSharedUserId(iCareService.this) &&
							checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						Logi("requestPermission: " + Manifest.permission.ACCESS_COARSE_LOCATION);
						norreLioService.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 1);
					}
				} catch (Exception e) {
					Logd("exception BindNorreLioServices, " + e.toString());
				}
			}
		};
		thread.start();
	}

	/**
	 * One try block covers all six releases, so an exception stops the remaining ones.
	 */
	private void UnbindNorreLioServices()
	{
		try {
			NorreLioCertificateManagerService.release();
			NorreLioCalendarManagerService.release();
			NorreLioTaskManagerService.release();
			NorreLioSolutionManagerService.release();
			NorreLioUserManagerService.release();
			NorreLioSignageService.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when there is no active network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}

	private void Logi(String msg) {
		Logi(false, msg);
	}

	private void Logd(String msg) {
		Logd(false, msg);
	}

	private void Loge(String msg) {
		Loge(false, msg);
	}

	/**
	 * With save true, the message is also written to the message log file.
	 */
	private void Logi(boolean save, String msg) {
		if (DEBUG || true) {
			Log.i(TAG, msg);
			if (save) {
				LogFiles.log(this, msg, LogFiles.LogType.TYPE_MSG);
			}
		}
	}

	/**
	 * Writes only to the message log file, and only when save is true.
	 */
	private void Logd(boolean save, String msg) {
		if (DEBUG || true) {
			if (save) {
				LogFiles.log(this, msg, LogFiles.LogType.TYPE_MSG);
			}
		}
	}

	private void Loge(boolean save, String msg) {
		if (DEBUG || true) {
			Log.e(TAG, msg);
			if (save) {
				LogFiles.log(this, msg, LogFiles.LogType.TYPE_MSG);
			}
		}
	}

	/**
	 * Maps a status code to display text; codes without a case give "unknown status".
	 */
	private String Status(int status) {
		switch (status) {

			case STATUS_ERR:
				return "error";
			case STATUS_WAIT_FOR_CONNECTION:
				return "waiting for connection";
			case STATUS_INIT:
				return "initializing…";
			case STATUS_STOPPED:
				return "stopped";
			case STATUS_DISABLED:
				return "service disabled";
			case STATUS_PAIRING_CODE:
				return "pairing code";
			case STATUS_PAIRING:
				return "pairing…";
			case STATUS_PAIRING_ERR:
				return "failed to pair, please try again later";
			case STATUS_PAIRING_SYNCING:
				return "connecting to service";
			case STATUS_PAIRING_SYNCED:
				return "service connected";
			case STATUS_CHECK_UPDATE:
				return "checking updates";
		}
		return "unknown status";
	}

}
