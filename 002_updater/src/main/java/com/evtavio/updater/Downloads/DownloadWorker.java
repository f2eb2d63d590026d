/*
 * Runs one file download as a WorkManager job on a shared Fetch instance, reporting live progress
 * and a final outcome. The constructor reads URL, FILE and ID from the input data, deletes any
 * existing file at FILE and builds the request. doWork enqueues the request and blocks on a latch
 * until onChanged reports a paused, completed, failed or cancelled download, or until the enqueue
 * fails. Each progress update carries PROGRESS, SPEED, DOWNLOADED, SIZE and STATE, and OUTPUT
 * names the outcome. A completed backup archive has its path stored under pending_system_update,
 * which Setup checks before deleting such archives.
 */
package com.evtavio.updater.Downloads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tonyodev.fetch2.DefaultFetchNotificationManager;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Reason;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class DownloadWorker extends Worker implements FetchObserver<Download> {

    /**
     * Shared by all workers; getFetch rebuilds it when it is missing or closed.
     */
    private static Fetch fetch = null;
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Built in the constructor and replaced by the request Fetch returns on enqueue; stays null if
     * any input value is missing.
     */
    private Request request;
    /**
     * Outcome returned as OUTPUT; stays empty until an event or an enqueue error sets it.
     */
    private String DownloadResult = "";
    /**
     * Created fresh in each doWork and released by the first terminal event or an enqueue error.
     */
    private CountDownLatch countDownLatch;

    public static Fetch getFetch(Context context) {
        if (fetch == null || fetch.isClosed()) {
            // A limit of 1 makes downloads in this namespace run one at a time.
            FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                    .setDownloadConcurrentLimit(1)
                    .setNamespace("CARPE-MANAGER-DOWNLOADS")
                    .setNotificationManager(new DefaultFetchNotificationManager(context) {
                        @Override
                        public Fetch getFetchInstanceForNamespace(@NonNull String namespace) {
                            // The notification manager reuses the static instance rather than
                            // creating one per namespace.
                            return fetch;
                        }

                        @Override
                        public String getChannelId(int namespace, @NonNull Context context) {
                            return "CARPE-UPDATER";
                        }

                    })
                    .build();
            fetch = Fetch.Impl.getInstance(fetchConfiguration);
        }

        return fetch;
    }

    public DownloadWorker(@NonNull final Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;

        preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // Publishes a zeroed NONE state, so observers see progress data before the download
        // starts.
        setProgressAsync(new Data.Builder()
                .putInt("PROGRESS", 0)
                .putLong("SPEED", 0)
                .putLong("DOWNLOADED", 0)
                .putLong("SIZE", 0)
                .putString("STATE", "NONE")
                .build());

        String url = getInputData().getString("URL");
        String file = getInputData().getString("FILE");
        String id = getInputData().getString("ID");

        File f = new File(file);
        // A leftover file at the target path is deleted, so the download starts from an empty
        // file.
        if (f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        } else {
            Log.v("DownloaderCheck", "Not file");
        }

        if (url != null && file != null && id != null) {
            request = new Request(url, file);
            request.setPriority(Priority.HIGH);
            // Allows up to 1000 automatic retries on any network type; the tag carries the
            // caller's ID.
            request.setAutoRetryMaxAttempts(1000);
            request.setNetworkType(NetworkType.ALL);
            request.setTag(id);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // doWork runs on a WorkManager background thread, so blocking it on the latch is allowed;
        // the latch is created before enqueue so callbacks always find it.
        countDownLatch = new CountDownLatch(1);
        // The observer is attached by request id before enqueueing, so the first state change is
        // not missed.
        getFetch(context)
                .attachFetchObserversForDownload(request.getId(), this)
                .enqueue(request, request -> this.request = request, error -> {
                    // An enqueue failure releases the latch at once with QUEUE_ERROR.
                    DownloadResult = "QUEUE_ERROR";
                    countDownLatch.countDown();
                });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The download is cancelled and removed, and the observer detached, for every outcome,
        // including a pause.
        getFetch(context).cancel(request.getId());
        getFetch(context).remove(request.getId());
        getFetch(context).removeFetchObserversForDownload(request.getId(), this);

        Data outputData = new Data.Builder()
                .putString("OUTPUT", DownloadResult)
                .build();
        // Always reports success; callers read OUTPUT, for example CONNECTION after a lost
        // network, to learn how the download ended.
        return Result.success(outputData);
    }


    @Override
    public void onChanged(@NonNull Download value, @NonNull Reason reason) {
        updateProgress(value, reason);
    }

    private void updateProgress(@NonNull Download download, @NonNull Reason reason) {

        // Ignores changes for any other download id.
        if (request.getId() == download.getId()) {
            if (reason == Reason.DOWNLOAD_PAUSED) {
                DownloadResult = "PAUSED";
                setProgressAsync(new Data.Builder()
                        .putInt("PROGRESS", download.getProgress())
                        .putLong("SPEED", download.getDownloadedBytesPerSecond())
                        .putLong("DOWNLOADED", download.getDownloaded())
                        .putLong("SIZE", download.getTotal())
                        .putString("STATE", "PAUSED")
                        .build());
                // A pause ends the worker: doWork wakes and then cancels the download.
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_COMPLETED) {
                // A completed file whose path contains either backup name has its path saved, so
                // Setup keeps it instead of deleting it at startup.
                if (download.getFile().contains("boot_system_data_back") || download.getFile().contains("boot_system_back")) {
                    preferences.edit().putString("pending_system_update", download.getFile()).apply();
                }
                setProgressAsync(new Data.Builder()
                        .putInt("PROGRESS", download.getProgress())
                        .putLong("SPEED", download.getDownloadedBytesPerSecond())
                        .putLong("DOWNLOADED", download.getDownloaded())
                        .putLong("SIZE", download.getTotal())
                        .putString("STATE", "COMPLETED")
                        .build());
                DownloadResult = "COMPLETED";
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_ERROR) {
                // On any error the partial file is deleted before the error is classified.
                File file = new File(download.getFile());
                boolean fileDeleted = file.delete();
                if (!fileDeleted)
                    Log.v("DownloadWorker", "Error Deleting File");
                if (download.getError() == Error.NO_STORAGE_SPACE) {
                    setProgressAsync(new Data.Builder()
                            .putInt("PROGRESS", download.getProgress())
                            .putLong("SPEED", download.getDownloadedBytesPerSecond())
                            .putLong("DOWNLOADED", download.getDownloaded())
                            .putLong("SIZE", download.getTotal())
                            .putString("STATE", "NO_STORAGE_SPACE")
                            .build());
                    DownloadResult = "NO_STORAGE_SPACE";
                } else if (download.getError() == Error.EMPTY_RESPONSE_FROM_SERVER ||
                        download.getError() == Error.CONNECTION_TIMED_OUT ||
                        download.getError() == Error.NO_NETWORK_CONNECTION ||
                        download.getError() == Error.HTTP_NOT_FOUND) {
                    // Empty response, timeout, no network and HTTP not found all map to
                    // CONNECTION; a NO_NETWORK_CONNECTION error, for example, sets STATE and
                    // OUTPUT to CONNECTION and releases the latch.
                    setProgressAsync(new Data.Builder()
                            .putInt("PROGRESS", download.getProgress())
                            .putLong("SPEED", download.getDownloadedBytesPerSecond())
                            .putLong("DOWNLOADED", download.getDownloaded())
                            .putLong("SIZE", download.getTotal())
                            .putString("STATE", "CONNECTION")
                            .build());
                    DownloadResult = "CONNECTION";
                } else {
                    // Any other error kind is reported as ANOTHER_ERROR.
                    setProgressAsync(new Data.Builder()
                            .putInt("PROGRESS", download.getProgress())
                            .putLong("SPEED", download.getDownloadedBytesPerSecond())
                            .putLong("DOWNLOADED", download.getDownloaded())
                            .putLong("SIZE", download.getTotal())
                            .putString("STATE", "ANOTHER_ERROR")
                            .build());
                    DownloadResult = "ANOTHER_ERROR";
                }
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_CANCELLED) {
                File file = new File(download.getFile());
                boolean fileDeleted = file.delete();
                if (!fileDeleted)
                    Log.v("DownloadWorker", "Error Deleting File");
                setProgressAsync(new Data.Builder()
                        .putInt("PROGRESS", download.getProgress())
                        .putLong("SPEED", download.getDownloadedBytesPerSecond())
                        .putLong("DOWNLOADED", download.getDownloaded())
                        .putLong("SIZE", download.getTotal())
                        .putString("STATE", "DOWNLOAD_CANCELLED")
                        .build());
                DownloadResult = "DOWNLOAD_CANCELLED";
                countDownLatch.countDown();
            } else if (reason == Reason.DOWNLOAD_WAITING_ON_NETWORK) {
                // Waiting for a network records the state but leaves the latch closed, so the
                // worker keeps waiting for a later event.
                setProgressAsync(new Data.Builder()
                        .putInt("PROGRESS", download.getProgress())
                        .putLong("SPEED", download.getDownloadedBytesPerSecond())
                        .putLong("DOWNLOADED", download.getDownloaded())
                        .putLong("SIZE", download.getTotal())
                        .putString("STATE", "WAITING_NETWORK")
                        .build());
                DownloadResult = "WAITING_NETWORK";
            } else {
                // Every other reason, such as a progress update, only refreshes the DOWNLOADING
                // progress and leaves the result unchanged.
                setProgressAsync(new Data.Builder()
                        .putInt("PROGRESS", download.getProgress())
                        .putLong("SPEED", download.getDownloadedBytesPerSecond())
                        .putLong("DOWNLOADED", download.getDownloaded())
                        .putLong("SIZE", download.getTotal())
                        .putString("STATE", "DOWNLOADING")
                        .build());
            }

        }
    }
}
