/*
 * Reports on a background thread whether a process named after this app's package is running at
 * foreground importance; the first parameter supplies the Context.
 */
package com.zennenix.sdk.classes;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

public class ZennenixAppStateCheck extends AsyncTask<Context, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Context...params) {
		return isAppOnForeground(params[0].getApplicationContext());
	}
	
	private boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    // The process list can be null, which is treated as not in the foreground.
	    if (appProcesses == null) {
	        return false;
	    }
	    final String packageName = context.getPackageName();
	    for (RunningAppProcessInfo appProcess : appProcesses) {
	        // Matches on both importance and the process name, so only the app's main process
	        // counts.
	        if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}
}
