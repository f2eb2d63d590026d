package com.evtavio.updater.Utils;

import android.app.ActivityManager;
import android.content.Context;

import com.evtavio.updater.Service.Service;

public class ServiceUtils {
    /**
     * Whether the app's foreground service is among the running services, matched by class name.
     */
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE means no limit on the list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Service.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
