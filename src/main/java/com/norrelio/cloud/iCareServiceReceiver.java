/*
 * Starts or stops iCareService in response to broadcasts and records whether it should run. Boot
 * completion and package replacement start it only when the stored enable flag is set. The enable
 * and disable actions start or stop it without checking that flag, then write the flag so later
 * boots follow the last choice. Each start or stop goes through CurrentUserContext when
 * PackageUtil reports a system shared user id, otherwise through the receiving Context.
 */
package com.norrelio.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrelio.utility.LogFiles;
import com.norrelio.utility.PackageUtil;

public class iCareServiceReceiver extends BroadcastReceiver {

    private final static String TAG = "iCareServiceReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        final String action = intent.getAction();
        Log.i(TAG, "onReceive, action " + action);
        LogFiles.log(context, "onReceive, action " + action, LogFiles.LogType.TYPE_MSG);
        // The action is logged and flushed before any branch runs, including the boot delay.
        LogFiles.flush(context, LogFiles.LogType.TYPE_MSG);
        Intent startSrvIntent;

        // Package replacement takes the boot path, so an enabled service is started again after an
        // update.
        if(Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            if (iCareService.getServiceEnable(context)) {
                Log.i(TAG, "start iCare");
                Intent serviceIntent = new Intent(context, iCareService.class);
                serviceIntent.setAction("norrelio.cloud.intent.action.START_SERVICE");
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    // Wait a moment after boot before starting the service
                    try {
                        // The delay runs on the thread calling onReceive, so this branch returns
                        // only after about 5000 ms; an interrupted sleep is ignored and the start
                        // still follows.
                        Thread.sleep(5 * 1000);
                    } catch (Exception e) {
                    }
                }
                // The same system-shared-uid check as the activity decides whether
                // CurrentUserContext or the plain Context starts the service.
                if (PackageUtil.isSystemSharedUserId(context)) {
                    CurrentUserContext.startService(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } 
	    else if ("norrelio.cloud.intent.action.ENABLE_SERVICE".contentEquals(action)) {
	        Log.i(TAG, "onReceive, norrelio start service");
	        startSrvIntent = new Intent(context, iCareService.class);
	        startSrvIntent.setAction("norrelio.cloud.intent.action.START_SERVICE");
	        if (PackageUtil.isSystemSharedUserId(context)) {
	            CurrentUserContext.startService(context, startSrvIntent);
	        } else {
	            context.startService(startSrvIntent);
	        }

	        // Setting the flag lets later boot or package-replaced broadcasts start the service.
	        iCareService.setServiceEnable(context, true);
	    } else if("norrelio.cloud.intent.action.DISABLE_SERVICE".contentEquals(action)) {
	        Log.i(TAG, "onReceive, norrelio stop service");
	        startSrvIntent = new Intent(context, iCareService.class);
	        startSrvIntent.setAction("norrelio.cloud.intent.action.STOP_SERVICE");
	        if (PackageUtil.isSystemSharedUserId(context)) {
	            CurrentUserContext.stopService(context, startSrvIntent);
	        } else {
	            context.stopService(startSrvIntent);
	        }

	        // Clearing the flag stops the boot and package-replaced branch from starting the
	        // service again.
	        iCareService.setServiceEnable(context, false);
	    }

    }
}
