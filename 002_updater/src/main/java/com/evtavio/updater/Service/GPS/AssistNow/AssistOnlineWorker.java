/*
 * Downloads the online assistance file as a periodic WorkManager job and hands it to
 * UbloxSendAssistOnlineData for sending to the GPS chip. The constructor deletes any earlier copy
 * and builds the request URL, adding a position when one is known. doWork enqueues the request
 * with this worker as observer, then blocks on a one-count latch released by onChanged or the
 * enqueue error callback. After that it sends the file, removes the request and observer from
 * Fetch, and records the time under lastAssistOnline for GPSManager.
 */
package com.evtavio.updater.Service.GPS.AssistNow;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evtavio.updater.Downloads.DownloadWorker;
import com.evtavio.updater.Service.GPS.GPSManager;
import com.evtavio.updater.Service.GPS.Utils;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Reason;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AssistOnlineWorker extends Worker implements FetchObserver<Download> {
    private final SharedPreferences pref;
    private final File assistOnlineData;
    private final Request request;
    private final Context context;
    /**
     * Set in doWork before the observer is attached, so onChanged always counts down this run's
     * latch.
     */
    private CountDownLatch countDownLatch;

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public AssistOnlineWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        pref = context.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);

        // An earlier run's file is deleted, so only this run's download can be sent after the
        // wait.
        assistOnlineData = new File(context.getFilesDir().toString() + "/assistOnlineData.ubx");

        if(assistOnlineData.exists()) {
            assistOnlineData.delete();
        }

        String url = "https://online-live1.services.u-blox.com/GetOnlineData.ashx?token=YOUR_ASSISTNOW_TOKEN;datatype=eph,alm,aux,pos;format=mga;gnss=gps,qzss,glo,bds,gal";

        // GPSManager keeps LAST_LOCATION only from locations under 10 m accuracy, so that live
        // value is preferred. When it is null, the coordinates GPSManager.onStop saved under
        // lastLat and lastLon are used instead.
        if (GPSManager.LAST_LOCATION != null) {
            // Locale.UK gives a dot as the decimal separator whatever the device locale, with five
            // decimals; for example, a latitude of 48.137154 becomes 48.13715.
            url += ";lat=" + String.format(Locale.UK, "%.5f", GPSManager.LAST_LOCATION.getLatitude()) + ";lon=" + String.format(Locale.UK, "%.5f", GPSManager.LAST_LOCATION.getLongitude()) + ";filteronpos";
        } else if (Utils.getDouble(pref, "lastLat", 0) != 0 && Utils.getDouble(pref, "lastLon", 0) != 0) {
            String lat = "";
            String lon = "";
            boolean error = false;

            try {
                lat = String.format(Locale.UK, "%.5f", Utils.getDouble(pref, "lastLat", 0));
                lon = String.format(Locale.UK, "%.5f", Utils.getDouble(pref, "lastLon", 0));
            } catch (Exception e) {
                error = true;
            }

            // If formatting threw, nothing is appended and the request asks for data without a
            // position.
            if (!error && !lat.equals("") && !lon.equals("")) {
                url += ";lat=" + lat + ";lon=" + lon + ";filteronpos";
            }
        }

        // doWork, onChanged and the cleanup calls all identify this download by request.getId().
        request = new Request(url, assistOnlineData.getAbsolutePath());
        request.setPriority(Priority.HIGH);
        request.setAutoRetryMaxAttempts(1000);
        request.setNetworkType(NetworkType.ALL);
        request.setTag("assistonline");
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.v("CarpeStartUp","AssistOnline Start");

        countDownLatch = new CountDownLatch(1);

        // The observer is attached before enqueueing so onChanged sees this request's events. Only
        // an enqueue failure releases the latch from here.
        DownloadWorker.getFetch(context).attachFetchObserversForDownload(request.getId(), this)
                .enqueue(request, updatedRequest -> {}, error -> {
                    Log.v("AssistManager", error.toString());
                    countDownLatch.countDown();
                });

        try {
            // Waits for a completed, paused, error or cancelled event, at most five minutes, since
            // Fetch's retries may bring none. An interrupt proceeds as if it had finished.
            countDownLatch.await(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Called however the wait ended; flashAssistOnline sends nothing if the file is missing,
        // for example after onChanged deleted it.
        UbloxSendAssistOnlineData sendOnline = new UbloxSendAssistOnlineData();
        sendOnline.flashAssistOnline(context, assistOnlineData);

        DownloadWorker.getFetch(context).cancel(request.getId());
        DownloadWorker.getFetch(context).remove(request.getId());
        // Stops Fetch from keeping this worker as an observer once the run ends.
        DownloadWorker.getFetch(context).removeFetchObserversForDownload(request.getId(), this);

        // Written even after a failed download; GPSManager uses it to choose between REPLACE and
        // KEEP.
        pref.edit().putLong("lastAssistOnline", System.currentTimeMillis()).apply();

        Log.v("CarpeStartUp","AssistOnline Finished");
        // Never reports failure, so WorkManager does not retry before the next period.
        return Result.success();
    }

    @Override
    public void onChanged(@NonNull Download download, @NonNull Reason reason) {
        // Events for other ids are ignored.
        if (request.getId() == download.getId()) {
            if (reason == Reason.DOWNLOAD_PAUSED) {
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_COMPLETED) {
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_ERROR) {
                // The partial file is removed on error or cancel so it is not sent; a failed
                // delete is only logged before the latch is released.
                if (!new File(download.getFile()).delete()) {
                    Log.v("AssistOnlineWorker", "Error Deleting File");
                }
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_CANCELLED) {
                if (!new File(download.getFile()).delete()) {
                    Log.v("AssistOnlineWorker", "Error Deleting File");
                }
                countDownLatch.countDown();
            }
        }
    }
}
