/*
 * Listens for GPS-provider location updates when MainActivity reports an M9 chip and fine-location
 * permission is granted. It keeps the latest results in static fields that other classes, such as
 * AssistOnlineWorker, read. At start it sends the setSpeed2Hz command and schedules two periodic
 * WorkManager jobs that download assistance data, and it resends saved data at once when the last
 * download is recent. onStop ends the updates and saves the last accurate position, so a later
 * assistance request can still include a position.
 */
package com.evtavio.updater.Service.GPS;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.evtavio.updater.MainActivity;
import com.evtavio.updater.Service.GPS.AssistNow.AssistOfflineWorker;
import com.evtavio.updater.Service.GPS.AssistNow.AssistOnlineWorker;
import com.evtavio.updater.Service.GPS.AssistNow.UbloxSendAssistOfflineData;
import com.evtavio.updater.Service.GPS.AssistNow.UbloxSendAssistOnlineData;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("MissingPermission")
public class GPSManager implements LocationListener {
    private final SharedPreferences pref;
    private final LocationManager mLocationManager;
    private final Context context;

    /**
     * Static, so it is shared across instances in the process. It is only set from locations under
     * 10 m accuracy and stays null until one arrives.
     */
    public static Location LAST_LOCATION;
    /**
     * Only updated by locations under 30 m accuracy, so it keeps the last such value when accuracy
     * gets worse.
     */
    public static float ACCURACY;
    /**
     * Milliseconds time of the last GPS-provider location of any accuracy.
     */
    public static long LAST_FIX;

    public GPSManager(Context context, Handler handler) {
        this.context = context;
        pref = context.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Without the M9 chip or the permission, no updates are requested and no assistance work
        // is scheduled.
        if (MainActivity.isUbloxM9Chip()) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A minimum time and distance of 0 deliver every update, and callbacks run on the
                // handler's looper thread.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, handler.getLooper());
                LocationManagerUtils.SendData(mLocationManager, UbloxM9Commands.bytesToHexString(UbloxM9Commands.setSpeed2Hz));

                startAssistNow();
            }
        }
    }

    public void onStop() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        // Saved as raw long bits through Utils.putDouble; if no location under 10 m arrived, the
        // previously stored coordinates stay.
        if (LAST_LOCATION != null) {
            Utils.putDouble(pref, "lastLat", LAST_LOCATION.getLatitude());
            Utils.putDouble(pref, "lastLon", LAST_LOCATION.getLongitude());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            LAST_FIX = System.currentTimeMillis();
            if (pref != null) {
                if (location.getAccuracy() < 10) { //Only save coords if its Accurate
                    LAST_LOCATION = location;
                }
            }
            // Checked separately from the 10 m rule above, so a 20 m location updates ACCURACY but
            // not LAST_LOCATION.
            if (location.getAccuracy() < 30) {
                ACCURACY = location.getAccuracy();
            }
        }
    }

    @Override
    public void onFlushComplete(int requestCode) {

    }

    @Override
    public void onLocationChanged(@NonNull List<Location> locations) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void startAssistNow() {
        // With no stored time the default is 3,500,000 ms before now. That gives a difference of
        // 3,500,000, under the 3,600,000 limit below, so a first start takes the KEEP branch.
        long timeSinceOnline = pref.getLong("lastAssistOnline", System.currentTimeMillis() - 3500000L);
        long timeSinceOffline = pref.getLong("lastAssistOffline", System.currentTimeMillis() - 3500000L);

        // Both jobs run only while a network is connected.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Online data every 4 hours with a first run after 5 s; offline data once a day with a
        // first run after 60 s.
        PeriodicWorkRequest assistOnlineWorker = new PeriodicWorkRequest.Builder(AssistOnlineWorker.class, 4, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .addTag("CARPE-ASSISTONLINE")
                .build();

        PeriodicWorkRequest assistOfflineWorker = new PeriodicWorkRequest.Builder(AssistOfflineWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .setInitialDelay(60, TimeUnit.SECONDS)
                .addTag("CARPE-ASSISTOFFLINE")
                .build();

        // When the last online download is more than one hour old, REPLACE cancels any scheduled
        // job and enqueues this one, so its 5 s initial delay applies. Otherwise KEEP leaves an
        // existing schedule alone, and the file saved by the last run is sent right away.
        if (System.currentTimeMillis() - timeSinceOnline > 60 * 60 * 1000) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CARPE-ASSISTONLINE", ExistingPeriodicWorkPolicy.REPLACE, assistOnlineWorker);
        } else {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CARPE-ASSISTONLINE", ExistingPeriodicWorkPolicy.KEEP, assistOnlineWorker);

            UbloxSendAssistOnlineData sendOnline = new UbloxSendAssistOnlineData();

            File assistOnlineData = new File(context.getFilesDir().toString() + "/assistOnlineData.ubx");

            if (assistOnlineData.exists()) {
                // Runs on the constructor's thread; the offline send below starts its own thread
                // instead.
                sendOnline.flashAssistOnline(context, assistOnlineData);
            }
        }

        if (System.currentTimeMillis() - timeSinceOffline > 60 * 60 * 1000) {
            // Same one-hour rule as the online job, but with the 60 s delay and the daily period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CARPE-ASSISTOFFLINE", ExistingPeriodicWorkPolicy.REPLACE, assistOfflineWorker);
        } else {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CARPE-ASSISTOFFLINE", ExistingPeriodicWorkPolicy.KEEP, assistOfflineWorker);

            UbloxSendAssistOfflineData sendOffline = new UbloxSendAssistOfflineData();

            File assistOfflineData = new File(context.getFilesDir().toString() + "/assistOfflineData.ubx");

            if (assistOfflineData.exists()) {
                sendOffline.flashAssistOffline(context, assistOfflineData);
            }
        }
    }
}
