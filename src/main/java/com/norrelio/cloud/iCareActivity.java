/*
 * Screen that lets the user switch the cloud service on or off and shows its reported status.
 * onCreate fills in version info and records this app's package name, which every broadcast is
 * addressed to. onResume registers a receiver for status reports and syncs the checkbox with
 * iCareService's stored setting. It then sends the matching enable or disable broadcast and starts
 * a thread that keeps requesting status. onPause unregisters the receiver and stops the thread.
 * Reports arrive as JSON in the iCareStatus extra and are rendered into the text view.
 */
package com.norrelio.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrelio.utility.PackageUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class iCareActivity extends Activity {
    private final static String TAG = "iCareActivity";
    private final static boolean DEBUG = false;
    private BroadcastReceiver mReceiver = null;
    private Thread mInfoUpdateThread = null;
    /**
     * Set in setVersionInfo during onCreate, so it is filled before onResume first broadcasts. If
     * it were null, sendIntent would leave the intent without a target package.
     */
    private String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logi("onCreate");
        setContentView(R.layout.activity_i_care);
        setVersionInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logi("onPause");
        unregIntentReceiver();
        StopInfoUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logi("onResume");
        regIntentReceiver();
        CheckBox checkBox;
        checkBox = findViewById(R.id.checkBox);
        boolean serviceEnable = getServiceEnable();
        checkBox.setChecked(serviceEnable);
        // Sends enable or disable on every resume, even when nothing changed, so the service hears
        // the stored choice each time the screen appears.
        statusChange(serviceEnable);
        StartInfoUpdate();
    }

    @Override
    protected void onStop() {
        Logi("onStop");
        super.onStop();
    }


    private void StartInfoUpdate() {
        // Sends a request at once and then every 15000 ms. The loop ends on interruption, either
        // through the interrupted check or through sleep throwing InterruptedException, which the
        // empty catch absorbs.
        mInfoUpdateThread = new Thread() {
            public void run() {
                try {
                    while(!Thread.interrupted()) {
                        sendIntent("norrelio.cloud.intent.REQUST_STATUS", mPackageName);
                        Thread.sleep(15000);
                    }
                } catch(Exception e) {}
            }
        };

        mInfoUpdateThread.start();

    }

    private void StopInfoUpdate() {
        // onResume always creates a fresh thread, so this only has to stop the current one and
        // drop the reference.
        mInfoUpdateThread.interrupt();
        mInfoUpdateThread = null;
    }

    private void regIntentReceiver() {
        Logi("regIntentReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("norrelio.cloud.intent.action.REPORT_STATUS");
        // A new receiver object is built on each resume and kept in mReceiver, so
        // unregIntentReceiver removes the one registered most recently.
        mReceiver = new BroadcastReceiver() {
            public void onReceive(android.content.Context context, Intent intent) {
                String action = intent.getAction();
                String iCareStatus = intent.getStringExtra("iCareStatus");
                Logd("rec intent " + action + " " + iCareStatus);
                updateInfo(iCareStatus);
            }
        };
        // Register the broadcast receiver with the intent values to be matched
        registerReceiver(mReceiver, intentFilter);

    }

    /**
     * Expects an int status, a string description and the objects extra and flow. If the extra is
     * null, isn't JSON, or lacks a field, the exception is swallowed and the view keeps its old
     * text. The text is set directly and then again through a runnable posted to the view.
     */
    private void updateInfo(String iCareStatus) {
        try {
            JSONObject jObject = new JSONObject(iCareStatus);
            final TextView textView;
            String text;
            textView = findViewById(R.id.textView);
            text = "status: " + jObject.getInt("status") + "\n";
            text += "description: " + jObject.getString("description") + "\n";
            text += "extra: " + jObject.getJSONObject("extra") + "\n";
            text += "flow: " + jObject.getJSONObject("flow");
            final String statusText = text;
            textView.setText(statusText);
            textView.postInvalidate();
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setText(statusText);
                }
            });
        }
        catch (Exception e) {
        }
    }

    private void unregIntentReceiver() {
        Logi("unregIntentReceiver");
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; that case is only logged.
            unregisterReceiver(mReceiver);
        }
        catch(IllegalArgumentException e) {
            Loge("receiver not exist");
        }

    }

    /**
     * Broadcasts only when the checkbox now differs from iCareService's stored setting. Nothing
     * here writes that setting.
     */
    public void OnCheckboxClick(View view) {
        CheckBox checkBox = findViewById(R.id.checkBox);
        boolean checkStatus = checkBox.isChecked();
        if(getServiceEnable() != checkStatus) {
            statusChange(checkStatus);
        }
    }

    private void statusChange(boolean status) {
        Logd("status change to " + status);
        if (status) {
            sendIntent("norrelio.cloud.intent.action.ENABLE_SERVICE", mPackageName);
        } else {
            // Disabling also replaces the status text with "Stopped" at once, without waiting for
            // a report.
            sendIntent("norrelio.cloud.intent.action.DISABLE_SERVICE", mPackageName);
            TextView textView;
            textView = findViewById(R.id.textView);
            textView.setText("Stopped");
        }
    }

    private void sendIntent(String action, String packageName) {
        Intent intent = new Intent(action);
        if(packageName != null) {
            intent.setPackage(packageName);
        }
        // Apps with the system shared user id go through
        // CurrentUserContext.sendBroadcastAsCurrentUser, passing the
        // norrelio.permission.CLOUD_SERVICE permission. Other apps use a plain sendBroadcast with
        // no permission.
        if(PackageUtil.isSystemSharedUserId(this)) {
            CurrentUserContext.sendBroadcastAsCurrentUser(this, intent, "norrelio.permission.CLOUD_SERVICE");
        }
        else {
            sendBroadcast(intent);
        }
    }

    /**
     * Unlike the stop button, starting sends the broadcast alone and leaves the status text
     * untouched.
     */
    public void OnButtonClickStartService(View view) {
        sendIntent("norrelio.cloud.intent.action.ENABLE_SERVICE", mPackageName);
    }

    public void OnButtonClickStopService(View view) {
        statusChange(false);
    }
    private boolean getServiceEnable() {
        return iCareService.getServiceEnable(this);
    }
    private void setVersionInfo()
    {
        PackageManager pm = getPackageManager();
        mPackageName = getApplicationContext().getPackageName();
        try {
            TextView textVersion = findViewById(R.id.textBuildVer);
            TextView textTime = findViewById(R.id.textBuildtime);
            String version = pm.getPackageInfo(getPackageName(), 0).versionName;
            Calendar cal = Calendar.getInstance();
            // BuildConfig.TIMESTAMP is in milliseconds. It is shown in a fixed time zone as
            // year-month-day hour:minute:second, so the displayed build time doesn't depend on the
            // device's zone.
            cal.setTimeInMillis(BuildConfig.TIMESTAMP);
            cal.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            String sdate = String.format(Locale.getDefault(), "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", cal);
            textVersion.setText("version: " + version + " release");
            textTime.setText("build time: " + sdate);
        }
        catch (Exception e) {
            // Any failure, such as package info not being found, is logged, and the version texts
            // keep their layout defaults.
            Loge(e.toString());
        }
    }
    private void Loge(String s){
        Log.e(TAG, s);
    }
    private void Logd(String s){
        if(DEBUG)Log.d(TAG, s);
    }
    private void Logi(String s){
        if(DEBUG)Log.i(TAG, s);
    }
}
