/*
 * Toast shortcut plus a running-service check that scans every service ActivityManager reports.
 */
package com.dallerio.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.widget.Toast;

public class Utils {

	public static void show(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 服务是否在运行
	 */
	public static boolean isWorked(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			// The match is on the fully qualified class name, such as MqttService.class.getName();
			// a simple name never matches.
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
