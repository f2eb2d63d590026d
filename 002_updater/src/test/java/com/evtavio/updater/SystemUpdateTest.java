package com.evtavio.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.evtavio.updater.API.OSUpdates;
import com.evtavio.updater.Service.Charging.ChargingManager;
import com.topjohnwu.superuser.Shell;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SystemUpdateTest {
    /**
     * Its root is served as the update server and is deleted after each test.
     */
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        OSUpdates.OS_UPDATES_CHECKED = true;
        OSUpdates.OS_UPDATE_AVAILABLE = true;
        OSUpdates.LATEST_OS_VERSION = "CARPE_V4_JKR_106";
        // 80 is a level high enough to update; clickUpdate uses 50 to get Battery Low.
        ChargingManager.USER_DISPLAY_BAT_LEVEL = 80;
        Host.serve(data.getRoot());
        // Installs the start-up provider so that WorkManager exists and the network counts as
        // validated.
        Host.startProviders();
    }

    @Test
    public void updateDownloadsChecksExtractsAndRebootsToRecovery() throws Exception {
        // Update card, system zip and its MD5 key, the recovery script expected to be copied, a
        // good MD5, and the activity left alone during the download.
        SystemUpdate a = flow(R.id.UpdateButton, "boot_system_back", "system_md5", "openrecoveryscript_system", false, 0);
        assertEquals("Installed Rom Version: CARPE_V4_JKR_105\nLatest Version: CARPE_V4_JKR_106\n\nSystem update available",
                ((TextView) a.findViewById(R.id.PowerGPSDesc)).getText().toString());
        List<String> titles = new ArrayList<>();
        // Collects the titles of every dialog shown, in order, so that the confirm, download and
        // extract steps are all checked.
        for (Dialog d : ShadowDialog.getShownDialogs()) titles.add(shadowOf((AlertDialog) d).getTitle().toString());
        assertEquals(List.of("Confirm System Update", "Downloading System", "Extracting Files"), titles);
    }

    @Test
    public void resetDoesTheSameWithTheDataZipOnceThoughResumedMeanwhile() throws Exception {
        // away 1 pauses and resumes the activity mid-download. Because flow compares the whole
        // command list, a second download or reboot would make it fail.
        flow(R.id.ResetButton, "boot_system_data_back", "data_md5", "openrecoveryscript_full", false, 1);
    }

    @Test
    public void downloadInProgressIsPickedUpByTheNextScreen() throws Exception {
        // away 2 destroys the activity and opens a new one, which must carry on with the same
        // download.
        flow(R.id.UpdateButton, "boot_system_back", "system_md5", "openrecoveryscript_system", false, 2);
    }

    @Test
    public void corruptedDownloadIsRefused() throws Exception {
        // With badMd5 the stored MD5 is that of one zero byte, so the check of the downloaded file
        // fails.
        SystemUpdate a = flow(R.id.UpdateButton, "boot_system_back", "system_md5", null, true, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download failed", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Downloaded file was corrupted or incomplete"));
        // Lets three seconds pass on the main looper, time enough for a delayed reboot to show up
        // if one were queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(Shell.COMMANDS.contains("reboot recovery"));
        assertFalse(new File(a.getFilesDir(), "boot_system_back.zip").exists());
    }

    @Test
    public void archiveThatFailsToExtractLeavesRecoveryAlone() throws Exception {
        File zip = new File(app.getFilesDir(), "boot_system_back.zip");
        // Three junk bytes whose MD5 is stored below, so the checksum passes and only unzipping
        // fails.
        Files.write(zip.toPath(), new byte[]{1, 2, 3});
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(new byte[]{1, 2, 3})));
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("system_md5", md5).putString("pending_system_update", zip.getPath()).commit();
        launch();
        // Waits at most 50 × 20 ms = 1 s for further commands; only the mkdir may appear.
        for (int i = 0; i < 50 && Shell.COMMANDS.size() < 4; i++) Thread.sleep(20);
        assertEquals(List.of("mkdir -p /storage/emulated/0/TWRP/BACKUPS/0123456789ABCDEF/boot_system_back/"), Shell.COMMANDS);
    }

    @Test
    public void updateCardRefusesWhenItMust() throws Exception {
        assertEquals("Battery Low", clickUpdate(launch(), 50));
        OSUpdates.OS_UPDATE_AVAILABLE = false;
        SystemUpdate a = launch();
        assertEquals("System Updated", ((TextView) a.findViewById(R.id.SystemUpdateTitleText)).getText().toString());
        assertEquals("No Update Available", clickUpdate(a, 80));
        OSUpdates.OS_UPDATE_AVAILABLE = true;
        // Battery and update availability are valid again here, so only encryption is left to
        // refuse.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        assertEquals("Device is Encrypted", clickUpdate(launch(), 80));

        // A display that is not a V4 build makes the screen refuse as soon as it launches, before
        // any click.
        Host.device("CI_pad_v4", "CARPE_CI_105", true);
        launch();
        assertEquals("Not compatible with your version", title());
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        // With no active network the launch shows the dialog; pressing its positive button must
        // finish the activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a = launch();
        assertEquals("No Internet Connection", title());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(a.isFinishing());
    }

    /**
     * card is the button to press, zip the ROM name on the server, md5Key the preference that
     * holds its checksum, script the recovery script expected in the cp command, badMd5 whether to
     * store a wrong checksum, and away 0, 1 or 2 for what happens to the activity during the
     * download.
     */
    private SystemUpdate flow(int card, String zip, String md5Key, String script, boolean badMd5, int away) throws Exception {
        File rom = new File(data.getRoot(), "roms/v4/" + zip + ".zip");
        rom.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(rom))) {
            out.putNextEntry(new ZipEntry(zip + "/boot.emmc.win"));
            // 200000 zero bytes, checked again as the length of the extracted file.
            out.write(new byte[200_000]);
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(badMd5 ? new byte[1] : Files.readAllBytes(rom.toPath()));
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(md5Key, String.format("%032x", new BigInteger(1, digest))).commit();
        // An absolute path on the machine running the test, where extraction writes.
        File extracted = new File("/storage/emulated/0/TWRP/BACKUPS/0123456789ABCDEF/" + zip + "/boot.emmc.win");
        File created = null;
        // Walks up to the highest ancestor that does not yet exist, so the finally block deletes
        // only what this test created.
        for (File f = extracted; f != null && !f.exists(); f = f.getParentFile()) created = f;
        try {
            ActivityController<SystemUpdate> c = Robolectric.buildActivity(SystemUpdate.class).setup();
            SystemUpdate a = c.get();
            a.findViewById(card).performClick();
            // 250 ms on the main looper lets the confirm dialog appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(confirm).getTitle().toString().startsWith("Confirm System"));
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
            // No work may be queued under this name once the system update has started.
            assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("CARPE-APP-UPDATE").get().isEmpty());
            if (away == 1) c.pause().resume();
            if (away == 2) {
                c.pause().stop().destroy();
                a = Robolectric.buildActivity(SystemUpdate.class).setup().get();
            }
            String end = badMd5 ? "Download failed" : "Extracting Files";
            // Waits for the title that ends the download phase: the error for a bad MD5, otherwise
            // extraction.
            Host.idleUntil(() -> end.equals(title()));
            if (badMd5) return a;
            // The extraction needs no main looper.
            for (int i = 0; i < 1500 && !Shell.COMMANDS.contains("reboot recovery"); i++) Thread.sleep(20);
            Host.idle();
            assertEquals(200_000, extracted.length());
            assertEquals(List.of("mkdir -p /storage/emulated/0/TWRP/BACKUPS/0123456789ABCDEF/" + zip + "/",
                    "mount -o remount,rw /cache",
                    "cp -r " + a.getFilesDir() + "/" + script + " /cache/recovery/openrecoveryscript",
                    "reboot recovery"), Shell.COMMANDS);
            return a;
        } finally {
            // Removes the extracted files even when an assertion above fails.
            if (created != null) delete(created);
        }
    }

    private SystemUpdate launch() {
        return Robolectric.buildActivity(SystemUpdate.class).setup().get();
    }

    private String clickUpdate(SystemUpdate a, int battery) {
        ChargingManager.USER_DISPLAY_BAT_LEVEL = battery;
        a.findViewById(R.id.UpdateButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return title();
    }

    private static String title() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null both when no dialog was ever shown and when the latest one has been dismissed.
        return d == null || !d.isShowing() ? null : shadowOf(d).getTitle().toString();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file, which ends the recursion.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
