/*
 * Robolectric test of DownloadWorker, run through WorkManager, when the requested file is absent
 * from the served folder. It enqueues one request with URL, FILE and ID input and polls until the
 * work state is finished. It then checks the reported outcome, that no local file was left behind
 * and that no pending update was recorded.
 */
package com.evtavio.updater.Downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void missingFileEndsWithConnectionOutcome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is written under the served folder, so the requested ROM file cannot be found.
        Host.serve(data.getRoot());
        Host.startProviders();
        File file = new File(app.getFilesDir(), "boot_system_back.zip");
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DownloadWorker.class).setInputData(new Data.Builder()
                .putString("URL", "https://update.rom-server.example/api/files/roms/v4/boot_system_back.zip")
                .putString("FILE", file.getPath())
                .putString("ID", "CARPE-ROM-UPDATE").build()).build();
        WorkManager wm = WorkManager.getInstance(app);
        wm.enqueue(work);
        Host.idleUntil(() -> {
            try {
                // Any failure reading the state is turned into a test failure rather than left to
                // keep the loop polling.
                return wm.getWorkInfoById(work.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        WorkInfo info = wm.getWorkInfoById(work.getId()).get();
        // The worker ends as SUCCEEDED even though the download failed; the outcome is reported
        // through the OUTPUT key instead.
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals("CONNECTION", info.getOutputData().getString("OUTPUT"));
        assertFalse(file.exists());
        // The default is 0, so this passes whether the key is absent or set to 0, and fails for
        // any other value.
        assertEquals("0", app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getString("pending_system_update", "0"));
    }
}
