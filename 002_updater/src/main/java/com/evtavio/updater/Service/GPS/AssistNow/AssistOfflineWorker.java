/*
 * Downloads the offline assistance file as a periodic WorkManager job and hands it to
 * UbloxSendAssistOfflineData for sending to the GPS chip. The constructor deletes any earlier copy
 * and builds the Fetch request. doWork enqueues that request with this worker attached as its
 * observer, then blocks on a one-count latch that onChanged or the enqueue error callback
 * releases. After the wait it passes the file on, removes the request and observer from Fetch, and
 * stores the finish time under lastAssistOffline, which GPSManager reads to choose how to
 * reschedule.
 */
package com.evtavio.updater.Service.GPS.AssistNow;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evtavio.updater.Downloads.DownloadWorker;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Reason;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AssistOfflineWorker extends Worker implements FetchObserver<Download> {
    private final SharedPreferences pref;
    private final File assistOfflineData;
    private final Request request;
    private final Context context;
    /**
     * Created anew in each doWork before the observer is attached, so onChanged, which counts it
     * down, sees this run's latch.
     */
    private CountDownLatch countDownLatch;

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public AssistOfflineWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        pref = context.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);
        // A copy left by an earlier run is deleted here, so the file passed on after the wait is
        // this run's download rather than old data.
        assistOfflineData = new File(context.getFilesDir().toString() + "/assistOfflineData.ubx");

        if(assistOfflineData.exists()) {
            assistOfflineData.delete();
        }

        String assistURL = "https://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_ASSISTNOW_TOKEN;gnss=gps,glo;format=mga;period=1;resolution=1";

        // doWork, onChanged and the cleanup calls all identify this download by request.getId().
        request = new Request(assistURL, assistOfflineData.getAbsolutePath());
        request.setPriority(Priority.HIGH);
        // Fetch retries the download itself. The latch below waits for a paused or terminal event,
        // or the time limit.
        request.setAutoRetryMaxAttempts(1000);
        // Fetch may use any network; the connected-network requirement comes from the WorkManager
        // constraint set in GPSManager.
        request.setNetworkType(NetworkType.ALL);
        request.setTag("assistoffline");
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.v("CarpeStartUp", "AssistOffLine Start Work");

        countDownLatch = new CountDownLatch(1);

        // The observer is attached before enqueueing so onChanged receives this request's events.
        // The success callback does nothing because the latch waits for the download's own events,
        // while an enqueue failure releases the latch at once.
        DownloadWorker.getFetch(context).attachFetchObserversForDownload(request.getId(), this)
                .enqueue(request, updatedRequest -> {
                }, error -> {
                    Log.v("CarpeStartUp", error.toString());
                    countDownLatch.countDown();
                });

        try {
            // Blocks this WorkManager thread until the download completes, pauses, fails or is
            // cancelled, at most five minutes, since Fetch's retries may bring no such event. An
            // interrupt proceeds as if it had finished.
            countDownLatch.await(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The file is passed on however the wait ended. flashAssistOffline checks that the file
        // exists, so after an error or cancel whose handler deleted it, nothing is sent.
        UbloxSendAssistOfflineData sendOffline = new UbloxSendAssistOfflineData();
        sendOffline.flashAssistOffline(context, assistOfflineData);

        // Removes the download from Fetch so it is not resumed after this run ends, and stops
        // Fetch from keeping this worker as an observer.
        DownloadWorker.getFetch(context).cancel(request.getId());
        DownloadWorker.getFetch(context).remove(request.getId());
        DownloadWorker.getFetch(context).removeFetchObserversForDownload(request.getId(), this);

        // Stored even when the download failed; GPSManager compares this time against one hour to
        // pick REPLACE or KEEP.
        pref.edit().putLong("lastAssistOffline", System.currentTimeMillis()).apply();

        Log.v("CarpeStartUp", "AssistOffLine Finished");
        // Returns success whatever happened, so WorkManager does not retry and the next attempt is
        // the next period.
        return Result.success();
    }

    @Override
    public void onChanged(@NonNull Download download, @NonNull Reason reason) {
        // Only events whose id matches this request count down the latch.
        if (request.getId() == download.getId()) {
            // Paused and completed both release the latch; any reason not listed here leaves it
            // waiting.
            if (reason == Reason.DOWNLOAD_PAUSED) {
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_COMPLETED) {
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_ERROR) {
                // On error or cancel the partial file is deleted so the exists check in
                // flashAssistOffline skips it; a failed delete is only logged.
                if (!new File(download.getFile()).delete()) {
                    Log.v("AssistOfflineWorker", "Error Deleting File");
                }
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_CANCELLED) {
                if (!new File(download.getFile()).delete()) {
                    Log.v("AssistOfflineWorker", "Error Deleting File");
                }
                countDownLatch.countDown();
            }
        }
    }
}
