/*
 * Background job that starts the app and ROM update checks each time WorkManager runs it. Both
 * calls only queue network requests, so doWork returns success at once, before any response or
 * error arrives.
 */
package com.evtavio.updater.API;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PeriodicWorker extends Worker {

    private final AppUpdates appUpdatesAPI;
    private final OSUpdates osUpdatesAPI;

    public PeriodicWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        appUpdatesAPI = new AppUpdates(context);
        osUpdatesAPI = new OSUpdates(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.v("CarpeStartUp", "PeriodicWorker doWork");

        appUpdatesAPI.checkForAppsUpdates();
        osUpdatesAPI.checkOSUpdate();

        return Result.success();
    }
}
