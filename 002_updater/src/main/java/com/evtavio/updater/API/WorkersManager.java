/*
 * Schedules PeriodicWorker as unique periodic work named "CARPE-UPDATES". It runs about every four
 * hours and only while a network is connected, and the first run is delayed by the given number of
 * seconds.
 */
package com.evtavio.updater.API;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class WorkersManager {


    /**
     * Worker to periodically check for app and OS update
     *
     * @param context Caller Activity
     */
    public static void declareApiUpdatesWorker(Context context, boolean replaceExistingWorker, int initialWorkerDelay) {
        Log.v("CarpeStartUp", "declareApiUpdatesWorker");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Four hours is well above WorkManager's 15-minute minimum interval.
        PeriodicWorkRequest periodicApiUpdatesWorker =  new PeriodicWorkRequest.Builder(PeriodicWorker.class, 4, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(initialWorkerDelay, TimeUnit.SECONDS)
                .addTag("CARPE-UPDATES")
                .build();

        // REPLACE cancels any scheduled run and starts over with this request's delay; KEEP leaves
        // an existing schedule untouched, so the new delay applies only when none exists.
        if (replaceExistingWorker) {
            WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork("CARPE-UPDATES", ExistingPeriodicWorkPolicy.REPLACE, periodicApiUpdatesWorker);
        } else {
            WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork("CARPE-UPDATES", ExistingPeriodicWorkPolicy.KEEP, periodicApiUpdatesWorker);
        }
    }
}
