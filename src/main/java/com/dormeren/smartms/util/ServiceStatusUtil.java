/*
 * Reports whether a service of the given class appears among the running services ActivityManager
 * lists, looking at up to 100 entries and matching by fully qualified class name.
 */
package com.dormeren.smartms.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

public class ServiceStatusUtil {
	public static boolean isRunningService(Context context,
			Class<? extends Service> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String serviceName = serviceClass.getName();
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
			if (service.service.getClassName().equals(serviceName)) {
				return true;
			}
		}
		return false;
	}
}
