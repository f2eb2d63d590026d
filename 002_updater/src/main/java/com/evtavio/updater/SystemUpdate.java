/*
 * Runs a system-restore screen for rooted tablets, with one card that updates the ROM and keeps
 * user data and one that resets it fully. onCreate checks the network and the device series, then
 * wires both cards. A card tap runs update, encryption and battery checks behind dialogs;
 * confirming picks a download URL from Build.DISPLAY, and DownloadUpdate enqueues a unique
 * WorkManager job and records its id, file and label in SharedPreferences. addWorkerListener
 * observes that job; on success the matching install method checks the archive's MD5, extracts it
 * into the recovery backup folder, stages a recovery script in /cache/recovery and reboots into
 * recovery through a root shell. The OSUpdates listener and the work observer are attached in
 * onResume and detached in onPause, and the "0" value in the preference keys means "nothing in
 * progress".
 */
package com.evtavio.updater;

import android.Manifest;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evtavio.updater.API.OSUpdates;
import com.evtavio.updater.API.OsUpdatesListener;
import com.evtavio.updater.API.WorkersManager;
import com.evtavio.updater.Downloads.DownloadWorker;
import com.evtavio.updater.Service.Charging.ChargingManager;
import com.evtavio.updater.Utils.Connection;
import com.evtavio.updater.Utils.Convertions;
import com.evtavio.updater.Utils.MD5;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.topjohnwu.superuser.Shell;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Implements OsUpdatesListener so that OSUpdates can call newOSUpdates when server data arrives
 * while this screen is resumed.
 */
public class SystemUpdate extends AppCompatActivity implements OsUpdatesListener {

    private TextView SystemUpdateTitleText, SystemUpdateDescriptionText, SystemInfoText;
    private CardView SystemUpdateCard, FactoryResetCard;
    /**
     * Null whenever no download dialog is on screen: the observer creates it lazily, and every
     * path that dismisses it also nulls it so the next callback opens a fresh one.
     */
    private LovelyProgressDialog downloadProgressDialog;
    /**
     * The LiveData of the work item currently being watched; it is replaced on each
     * addWorkerListener call so that onPause and the observer itself can detach from it.
     */
    private LiveData<WorkInfo> workInfoLiveData;
    /**
     * Uses the file name "<package>_preferences", the same file Android's default shared
     * preferences use, so these keys live alongside the app's default settings.
     */
    private SharedPreferences preferences;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.systemupdate);

        SystemUpdateCard = findViewById(R.id.UpdateButton);
        FactoryResetCard = findViewById(R.id.ResetButton);
        SystemInfoText = findViewById(R.id.PowerGPSDesc);
        SystemUpdateTitleText = findViewById(R.id.SystemUpdateTitleText);
        SystemUpdateDescriptionText = findViewById(R.id.SystemUpdateDescriptionText);
        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        // Without a network connection the cards are never wired and the only way out is the
        // non-cancelable dialog, whose Ok closes the activity.
        if (!Connection.checkConnection(this)) {

            new LovelyStandardDialog(SystemUpdate.this)
                    .setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setIcon(R.drawable.ic_logo_white)
                    .setCancelable(false)
                    .setTitle("No Internet Connection")
                    .setMessage("Please make sure you are connected to the internet and try again!")
                    .setPositiveButton("Ok", v -> finish())
                    .show();

        } else if (MainActivity.isRootedSeries()) {

            // The zoom-out and the delayed zoom-in each run 100 ms, so the 200 ms postDelayed
            // below lets both finish before the confirmation dialog appears.
            SystemUpdateCard.setOnClickListener(v -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(SystemUpdateCard);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).delay(100).playOn(SystemUpdateCard);
                // Bound to the main looper so the dialog code runs on the UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(SystemUpdate.this::askBootAndSystemRecovery, 200);
            });

            // Same press animation and 200 ms delay as the update card, leading to the full-reset
            // checks.
            FactoryResetCard.setOnClickListener(v -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(FactoryResetCard);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).delay(100).playOn(FactoryResetCard);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(SystemUpdate.this::askBootAndSystemAndDataRecovery, 200);
            });

            // When OSUpdates has not fetched server data yet, a placeholder is shown and a worker
            // is scheduled; the result comes back later through newOSUpdates, which only reaches
            // this screen while it is registered as a listener.
            if (!OSUpdates.OS_UPDATES_CHECKED) {
                SystemInfoText.setText("Installed Rom Version: " + Build.DISPLAY +
                        "\nLatest Version: waiting for server data...\n\nNo System Update");
                WorkersManager.declareApiUpdatesWorker(this, true, 1);
            } else processUpdateData();

        } else {

            // Any device that fails the rooted-series check only gets this dialog, and Ok closes
            // the activity.
            new LovelyStandardDialog(SystemUpdate.this)
                    .setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setIcon(R.drawable.ic_logo_white)
                    .setCancelable(false)
                    .setTitle("Not compatible with your version")
                    .setMessage("This section is only for TRAILTAB V4 tablet versions. If your tablet is indeed a V4 please contact support!")
                    .setPositiveButton("Ok", v -> finish())
                    .show();
        }
    }


    /**
     * Gates run in order: an update must be available, the encryption status must be UNSUPPORTED,
     * and the battery must be above 50%. Only then does the Yes button start the download.
     */
    private void askBootAndSystemRecovery() {
        if (OSUpdates.OS_UPDATE_AVAILABLE) {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Only ENCRYPTION_STATUS_UNSUPPORTED lets the flow continue; every other status
            // returned here leads to the "Device is Encrypted" dialog.
            if (mDevicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {

                LovelyStandardDialog dialog = new LovelyStandardDialog(SystemUpdate.this);
                // The comparison is strict: a reading of 50 shows "Battery Low", while 51 reaches
                // the confirmation dialog.
                if (ChargingManager.USER_DISPLAY_BAT_LEVEL > 50) {
                    dialog.setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                            .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                            .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                            .setIcon(R.drawable.ic_logo_white)
                            .setCancelable(false)
                            .setTitle("Confirm System Update")
                            .setMessage("Are you sure you want to start the update? This will take some minutes. Make sure you have a good internet connection because it is more than 1GB transfer.")
                            .setPositiveButton("Yes", v -> installBootAndSystemRecoveryConfirmed())
                            .setNegativeButton("No", null)
                            .show();
                } else {
                    dialog.setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                            .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                            .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                            .setIcon(R.drawable.ic_logo_white)
                            .setCancelable(false)
                            .setTitle("Battery Low")
                            .setMessage("Please make sure you have at least 50% battery before proceeding.")
                            .setPositiveButton("Ok", null)
                            .show();
                }
            } else {
                // The Ok button takes the user to the system security settings rather than just
                // closing the dialog.
                new LovelyStandardDialog(SystemUpdate.this)
                        .setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setIcon(R.drawable.ic_logo_white)
                        .setCancelable(false)
                        .setTitle("Device is Encrypted")
                        .setMessage("Your device storage is encrypted and cannot be updated, please remove encryption and try again!")
                        .setPositiveButton("Ok", v -> startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)))
                        .show();
            }
        } else {
            new LovelyStandardDialog(SystemUpdate.this)
                    .setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setIcon(R.drawable.ic_logo_white)
                    .setCancelable(false)
                    .setTitle("No Update Available")
                    .setMessage("No update available for your device, you have the latest version already!")
                    .setPositiveButton("Ok", null)
                    .show();
        }
    }


    /**
     * Picks the archive by substring of Build.DISPLAY. "V4b_JKR" does not contain "V4_JKR", so the
     * branches cannot overlap; a build matching none of them starts no download and shows nothing.
     * The label "System" becomes the unique work name and the dialog title.
     */
    private void installBootAndSystemRecoveryConfirmed() {
        if (Build.DISPLAY.contains("V4_JKR")) {
            DownloadUpdate("https://update.rom-server.example/api/files/roms/v4/boot_system_back.zip", "System");
        } else if (Build.DISPLAY.contains("V4b_JKR")) {
            DownloadUpdate("https://update.rom-server.example/api/files/roms/v4b/boot_system_back.zip", "System");
        } else if (Build.DISPLAY.contains("V4b_FANTIC")) {
            DownloadUpdate("https://update.rom-server.example/api/files/roms/v4b_fantic/boot_system_back.zip", "System");
        }
    }


    /**
     * Runs once the download has finished. The archive must sit at
     * <filesDir>/boot_system_back.zip, which is the name DownloadUpdate derives from the URL, and
     * its MD5 must equal the value stored under "system_md5".
     */
    private void installBootAndSystemRecovery() {
        File zipfile = new File(getFilesDir() + "/boot_system_back.zip");
        String md5 = preferences.getString("system_md5", "");
        if (md5.equals(MD5.calculateMD5(zipfile))) {
            //Everything seems fine
            new LovelyProgressDialog(this)
                    .setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setIcon(R.drawable.ic_logo_white)
                    .setTitle("Extracting Files")
                    .setMessage("Please wait while we extract required files...")
                    .setCancelable(false)
                    .show();
            // The archive is over a gigabyte, so it is extracted off the main thread.
            new Thread(() -> {
                // Runs through a root shell because the target lies on shared storage; "-p" makes
                // the call succeed when the folder already exists.
                Shell.su("mkdir -p /storage/emulated/0/TWRP/BACKUPS/0123456789ABCDEF/boot_system_back/").exec();
                String path = getFilesDir() + "/boot_system_back.zip";
                try {
                    ZipFile zipFile = new ZipFile(path);
                    // Extracts into the device folder rather than the subfolder created above, so
                    // the archive's own entry paths decide where the files land.
                    zipFile.extractAll("/storage/emulated/0/TWRP/BACKUPS/0123456789ABCDEF/");
                } catch (ZipException e) {
                    // Without the backup, recovery has nothing to restore: no script, no reboot.
                    e.printStackTrace();
                    return;
                }
                AssetManager assetManager = getAssets();
                // This flow stages the "openrecoveryscript_system" asset, while the reset flow
                // stages "openrecoveryscript_full". The copy goes to the app files dir so that the
                // root cp below can read it.
                String filename = "openrecoveryscript_system", outPath = getFilesDir() + "/" + filename;
                // The streams are closed also when the copy fails.
                try (InputStream in = assetManager.open(filename);
                     OutputStream out = new FileOutputStream(outPath)) {
                    // Copies in 1 KB chunks until read returns -1 at end of stream, writing only
                    // the bytes actually read each time.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    // The output is flushed and closed before the root cp runs, so the whole
                    // script is on disk when it is copied.
                    in.close();
                    out.flush();
                    out.close();
                    File file = new File(outPath);
                    // The download state is cleared, the script staged and the device rebooted
                    // only when the copied script exists.
                    if (file.exists()) {
                        // Both keys are reset so that after the reboot onResume neither reattaches
                        // to the old work nor starts another install.
                        preferences.edit().putString("Last_OS_Update_DownloadID", "0").apply();
                        preferences.edit().putString("pending_system_update", "0").apply();
                        // /cache is remounted read-write because the script must be written to
                        // /cache/recovery/openrecoveryscript, where TWRP looks for commands at
                        // boot.
                        Shell.su("mount -o remount,rw /cache").exec();
                        Shell.su("cp -r " + outPath + " /cache/recovery/openrecoveryscript").exec();
                        // Deleted before the reboot; the extracted copy already sits in the backup
                        // folder, and the space goes back to the user.
                        zipfile.delete();
                        Shell.su("reboot recovery").exec();
                    }
                } catch (Exception e) {
                    // A failure to open the asset, copy it or run a shell command only logs under
                    // RECOVERYCHECK: there is no reboot and no message to the user.
                    Log.v("RECOVERYCHECK", "Error Copy FW " + e.getMessage());
                }
            }).start();
        } else {
            // On an MD5 mismatch the file and both state keys are cleared, so the next tap starts
            // a fresh download instead of reusing the bad archive.
            zipfile.delete();
            preferences.edit().putString("Last_OS_Update_DownloadID", "0").apply();
            preferences.edit().putString("pending_system_update", "0").apply();
            new LovelyStandardDialog(SystemUpdate.this)
                    .setTopColor(getResources().getColor(R.color.colorAccent))
                    .setButtonsColor(getResources().getColor(R.color.colorAccent))
                    .setTopTitleColor(getResources().getColor(R.color.colorPrimary))
                    .setIcon(R.drawable.ic_logo_white)
                    .setCancelable(false)
                    .setTitle("Download failed")
                    .setMessage("Downloaded file was corrupted or incomplete, please try downloading again!")
                    .setPositiveButton("Ok", null)
                    .show();
        }
    }


    /**
     * The reset path first refuses SD cards adopted as internal memory, then applies the same
     * encryption and battery gates as the update path. Unlike the update path, it does not require
     * OS_UPDATE_AVAILABLE.
     */
    private void askBootAndSystemAndDataRecovery() {
        boolean SDExternal = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        boolean SDRemovable = Environment.isExternalStorageRemovable();
        // Returns one entry per storage volume, so a length of 1 means no secondary volume is
        // visible to the app.
        File[] f = ContextCompat.getExternalFilesDirs(this, null);
        // All three must hold for the refusal: external storage mounted, primary external storage
        // reported as removable, and only one volume listed.
        if (SDExternal && SDRemovable && f.length == 1) {
            new LovelyStandardDialog(SystemUpdate.this)
                    .setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setIcon(R.drawable.ic_logo_white)
                    .setCancelable(false)
                    .setTitle("SD Card as Internal Memory")
                    .setMessage("You have formatted your SD Card as Internal Memory (which we DO NOT RECOMMEND), you cannot use this option in those conditions. Please format your SD Card as removable storage and try again!")
                    .setPositiveButton("Ok", v -> startActivity(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS)))
                    .show();
        } else {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {

                LovelyStandardDialog dialog = new LovelyStandardDialog(SystemUpdate.this);
                // Same strict threshold as the update path: a reading of 50 is refused and 51
                // passes.
                if (ChargingManager.USER_DISPLAY_BAT_LEVEL > 50) {
                    dialog.setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                            .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                            .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                            .setIcon(R.drawable.ic_logo_white)
                            .setCancelable(false)
                            .setTitle("Confirm System Reset")
                            .setMessage("Are you sure you want to start? This will take some minutes. Make sure you have a good internet connection because it is more than 1GB transfer. All your apps will be reset!")
                            .setPositiveButton("Yes", v -> installBootAndSystemAndDataRecoveryConfirmed())
                            .setNegativeButton("No", null)
                            .show();
                } else {
                    dialog.setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                            .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                            .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                            .setIcon(R.drawable.ic_logo_white)
                            .setCancelable(false)
                            .setTitle("Battery Low")
                            .setMessage("Please make sure you have at least 50% battery before proceeding.")
                            .setPositiveButton("Ok", null)
                            .show();
                }
            } else {
                new LovelyStandardDialog(SystemUpdate.this)
                        .setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setButtonsColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setIcon(R.drawable.ic_logo_white)
                        .setCancelable(false)
                        .setTitle("Device is Encrypted")
                        .setMessage("Your device storage is encrypted and cannot be updated, please remove encryption and try again!")
                        .setPositiveButton("Ok", v -> startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)))
                        .show();
            }
        }
    }


    /**
     * Same Build.DISPLAY mapping as the update path, but with the *_data_back archives and the
     * label "System & Data", which is a separate unique work name from "System".
     */
    private void installBootAndSystemAndDataRecoveryConfirmed() {
        if (Build.DISPLAY.contains("V4_JKR")) {
            DownloadUpdate("https://update.rom-server.example/api/files/roms/v4/boot_system_data_back.zip", "System & Data");
        } else if (Build.DISPLAY.contains("V4b_JKR")) {
            DownloadUpdate("https://update.rom-server.example/api/files/roms/v4b/boot_system_data_back.zip", "System & Data");
        } else if (Build.DISPLAY.contains("V4b_FANTIC")) {
            DownloadUpdate("https://update.rom-server.example/api/files/roms/v4b_fantic/boot_system_data_back.zip", "System & Data");
        }
    }


    /**
     * Mirrors installBootAndSystemRecovery for the full reset. It checks the archive against
     * "data_md5" and stages the "openrecoveryscript_full" asset.
     */
    private void installBootAndSystemAndDataRecovery() {
        File zipfile = new File(getFilesDir() + "/boot_system_data_back.zip");
        String md5 = preferences.getString("data_md5", "");
        if (md5.equals(MD5.calculateMD5(zipfile))) {
            //Everything seems fine
            new LovelyProgressDialog(this)
                    .setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setIcon(R.drawable.ic_logo_white)
                    .setTitle("Extracting Files")
                    .setMessage("Please wait while we extract required files...")
                    .setCancelable(false)
                    .show();
            // The archive is over a gigabyte, so it is extracted off the main thread.
            new Thread(() -> {
                // Creates the backup subfolder as root; "-p" makes the call succeed when it
                // already exists.
                Shell.su("mkdir -p /storage/emulated/0/TWRP/BACKUPS/0123456789ABCDEF/boot_system_data_back/").exec();
                String path = getFilesDir() + "/boot_system_data_back.zip";
                try {
                    ZipFile zipFile = new ZipFile(path);
                    // Extracts into the device folder, so the archive's own entry paths decide
                    // where the reset backup lands.
                    zipFile.extractAll("/storage/emulated/0/TWRP/BACKUPS/0123456789ABCDEF/");
                } catch (ZipException e) {
                    // Without the backup, recovery has nothing to restore: no script, no reboot.
                    e.printStackTrace();
                    return;
                }
                AssetManager assetManager = getAssets();
                // Stages the full-reset script, which the root cp below places where the recovery
                // reads it.
                String filename = "openrecoveryscript_full", outPath = getFilesDir() + "/" + filename;
                // The streams are closed also when the copy fails.
                try (InputStream in = assetManager.open(filename);
                     OutputStream out = new FileOutputStream(outPath)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.flush();
                    out.close();
                    File file = new File(outPath);
                    // The state keys are cleared, the script staged and the device rebooted only
                    // when the copied script exists.
                    if (file.exists()) {
                        preferences.edit().putString("Last_OS_Update_DownloadID", "0").apply();
                        preferences.edit().putString("pending_system_update", "0").apply();
                        // /cache is remounted read-write because the script must go to
                        // /cache/recovery/openrecoveryscript for TWRP to run it at boot.
                        Shell.su("mount -o remount,rw /cache").exec();
                        Shell.su("cp -r " + outPath + " /cache/recovery/openrecoveryscript").exec();
                        zipfile.delete();
                        Shell.su("reboot recovery").exec();
                    }
                } catch (Exception e) {
                    // A copy or shell failure only logs here: there is no reboot and no message to
                    // the user.
                    Log.v("RECOVERYCHECK", "Error Copy FW " + e.getMessage());
                }
            }).start();

        } else {
            // On an MD5 mismatch both keys and the file are cleared, so the next attempt downloads
            // again from scratch.
            preferences.edit().putString("Last_OS_Update_DownloadID", "0").apply();
            preferences.edit().putString("pending_system_update", "0").apply();
            zipfile.delete();
            new LovelyStandardDialog(SystemUpdate.this)
                    .setTopColor(getResources().getColor(R.color.colorAccent))
                    .setButtonsColor(getResources().getColor(R.color.colorAccent))
                    .setTopTitleColor(getResources().getColor(R.color.colorPrimary))
                    .setIcon(R.drawable.ic_logo_white)
                    .setCancelable(false)
                    .setTitle("Download failed")
                    .setMessage("Downloaded file was corrupted or incomplete, please try downloading again!")
                    .setPositiveButton("Ok", null)
                    .show();
        }
    }


    @Override
    protected void onPause() {
        // Detached so that OSUpdates does not call processUpdateData while the screen is in the
        // background.
        OSUpdates.removeListener(this);
        // onResume picks the download up again, or installs it if it has finished meanwhile.
        if (workInfoLiveData != null) workInfoLiveData.removeObservers(this);
        // Nulled after dismissing, so the observer attached in onResume builds a new dialog
        // instead of updating a dismissed one.
        if (downloadProgressDialog != null) {
            downloadProgressDialog.dismiss();
            downloadProgressDialog = null;
        }
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered again here because onPause removes it, which means update results only reach
        // the screen while it is resumed.
        OSUpdates.addListener(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notification is cleared because the user is already looking at this screen.
        notificationManager.cancel(OSUpdates.OS_UPDATES_NOTIFICATION_ID);

        // Asks for write access first and for read access only once write is granted. The request
        // does not block, so the checks below run whatever the user answers.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

        // Any value other than "0" names a pending archive. Both keys are cleared before the
        // install call, so a later resume does not start the install a second time.
        if(!preferences.getString("pending_system_update", "0").equals("0")) {
            // "boot_system_data_back" does not contain "boot_system_back", so the two branches
            // cannot both match; a value matching neither does nothing.
            if (preferences.getString("pending_system_update", "0").contains("boot_system_back")) {
                preferences.edit().putString("Last_OS_Update_DownloadID", "0").apply();
                preferences.edit().putString("pending_system_update", "0").apply();
                installBootAndSystemRecovery();
            } else if(preferences.getString("pending_system_update", "0").contains("boot_system_data_back")) {
                preferences.edit().putString("Last_OS_Update_DownloadID", "0").apply();
                preferences.edit().putString("pending_system_update", "0").apply();
                installBootAndSystemAndDataRecovery();
            }
        } else {
            // With no pending install, a saved work id other than "0" means a download may still
            // be running, so the observer is reattached with the saved file path and label.
            String osDownloadId = preferences.getString("Last_OS_Update_DownloadID", "0");
            if (!osDownloadId.equals("0"))
                addWorkerListener(osDownloadId, preferences.getString("Last_OS_Update_File", ""), preferences.getString("Last_OS_Update_Name", ""));
        }
    }


    /**
     * Returns the package's enabled flag, so an installed but disabled package counts as false; a
     * NameNotFoundException also yields false.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private void DownloadUpdate(String url, String displayText) {
        // Keeps the URL's last path segment; for example ".../v4/boot_system_back.zip" becomes
        // "<filesDir>/boot_system_back.zip", the exact path the install methods read.
        String fileName = getFilesDir().toString() + "/" + url.substring(url.lastIndexOf('/') + 1);
        // pruneWork drops the records of finished work, so old results do not pile up across
        // download attempts.
        WorkManager.getInstance(getApplicationContext()).pruneWork();
        Data myData = new Data.Builder()
                .putString("URL", url)
                .putString("FILE", fileName)
                .putString("ID", "CARPE-ROM-UPDATE")
                .build();
        // The input keys URL, FILE and ID, and the tag, are what DownloadWorker receives for this
        // job.
        OneTimeWorkRequest downloadWork = new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag("CARPE-ROM-UPDATE")
                .setInputData(myData).build();
        // REPLACE under the label as unique name means a second tap on the same card cancels the
        // earlier job. "System" and "System & Data" are different names, so jobs for the two cards
        // do not replace each other.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(displayText, ExistingWorkPolicy.REPLACE, downloadWork);
        // The id, path and label are saved before observing, so onResume can reattach to the same
        // job after the activity has been paused or recreated.
        preferences.edit().putString("Last_OS_Update_DownloadID", downloadWork.getId().toString()).apply();
        preferences.edit().putString("Last_OS_Update_File", fileName).apply();
        preferences.edit().putString("Last_OS_Update_Name", displayText).apply();
        addWorkerListener(downloadWork.getId().toString(), fileName, displayText);
    }


    private void addWorkerListener(String id, String fileName, String displayText) {
        // UUID.fromString throws on a malformed string; the ids passed in come from
        // getId().toString() or from the preference that stores that value.
        workInfoLiveData = WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(UUID.fromString(id));
        // Observed with the activity as lifecycle owner, so callbacks arrive on the main thread
        // and only while the activity is started.
        workInfoLiveData.observe(this, workInfo -> {
                    if (workInfo != null) {
                        // On failure the saved id is cleared so onResume will not reattach, the
                        // progress dialog is closed, the error is shown, and this observer
                        // detaches.
                        if (workInfo.getState() == WorkInfo.State.FAILED) {
                            preferences.edit().putString("Last_OS_Update_DownloadID", "0").apply();
                            if (downloadProgressDialog != null) {
                                downloadProgressDialog.dismiss();
                                downloadProgressDialog = null;
                            }
                            new LovelyStandardDialog(SystemUpdate.this)
                                    .setTopColor(getResources().getColor(R.color.colorAccent))
                                    .setButtonsColor(getResources().getColor(R.color.colorAccent))
                                    .setTopTitleColor(getResources().getColor(R.color.colorPrimary))
                                    .setIcon(R.drawable.ic_logo_white)
                                    .setCancelable(false)
                                    .setTitle("Download failed")
                                    .setMessage("Check your internet connection and try again!")
                                    .setPositiveButton("Ok", null)
                                    .show();
                            workInfoLiveData.removeObservers(SystemUpdate.this);
                        } else {
                            // Any other state, including ENQUEUED, creates the dialog lazily with
                            // a starting message. It is cancelable, so the user can hide it while
                            // the work carries on.
                            if (downloadProgressDialog == null) {
                                downloadProgressDialog = new LovelyProgressDialog(this)
                                        .setTopColor(ContextCompat.getColor(this, R.color.colorAccent))
                                        .setTopTitleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                        .setIcon(R.drawable.ic_logo_white)
                                        .setTitle("Downloading " + displayText)
                                        .setMessage("Starting to download...")
                                        .setCancelable(true);
                                downloadProgressDialog.show();
                            }
                            // On success the state is cleared and the observer detached before
                            // installing, so no further callback can reach a dismissed dialog. The
                            // data archive is tested first, although neither file name contains
                            // the other.
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                preferences.edit().putString("Last_OS_Update_DownloadID", "0").apply();
                                preferences.edit().putString("pending_system_update", "0").apply();
                                downloadProgressDialog.dismiss();
                                downloadProgressDialog = null;
                                workInfoLiveData.removeObservers(SystemUpdate.this);
                                if (fileName.contains("boot_system_data_back")) installBootAndSystemAndDataRecovery();
                                else if (fileName.contains("boot_system_back")) installBootAndSystemRecovery();
                            } else if (workInfo.getState() == WorkInfo.State.RUNNING) {
                                // Progress keys are published by DownloadWorker; a missing key
                                // reads as 0 or null.
                                Data progress = workInfo.getProgress();
                                int percent = progress.getInt("PROGRESS", 0);
                                long speed = progress.getLong("SPEED", 0);
                                long downloaded = progress.getLong("DOWNLOADED", 0);
                                long total = progress.getLong("SIZE", 0);
                                String state = progress.getString("STATE");
                                if (state != null && state.equals("DOWNLOADING")) {
                                    // Only values from 1 to 100 update the text; a reading of 0
                                    // keeps the previous message, such as "Starting to
                                    // download...".
                                    if (percent > 0 && percent < 101) {
                                        // Formats downloaded bytes, total size and speed through
                                        // bytes2String, with the percentage between them.
                                        String text = "( " + Convertions.bytes2String(downloaded) + " / " + Convertions.bytes2String(total) + " - " + percent + "% @ " + Convertions.bytes2String(speed) + "/s )   ";
                                        downloadProgressDialog.setMessage(text);
                                    }
                                } else if (state != null && state.equals("PAUSED")) {
                                    String text = "( Download Paused - " + Convertions.bytes2String(downloaded) + " / " + Convertions.bytes2String(total) + " )   ";
                                    downloadProgressDialog.setMessage(text);
                                } else if (state != null && state.equals("WAITING_NETWORK")) {
                                    String text = "( Waiting for Network - " + Convertions.bytes2String(downloaded) + " / " + Convertions.bytes2String(total) + " )   ";
                                    downloadProgressDialog.setMessage(text);
                                } else {
                                    // Any other running state is treated as a possible error: for
                                    // the listed codes in the output data's "OUTPUT" key, the job
                                    // is cancelled and the dialog and observer are torn down,
                                    // while any other code, or none, leaves everything as it is.
                                    String errorType = workInfo.getOutputData().getString("OUTPUT");
                                    if (errorType != null) {
                                        switch (errorType) {
                                            case "CONNECTION":
                                            case "NO_STORAGE_SPACE":
                                            case "ERROR":
                                            case "DOWNLOAD_CANCELLED":
                                            case "ANOTHER_ERROR":
                                                // Cancels by the label because that label was the
                                                // unique work name given to enqueueUniqueWork.
                                                WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(displayText);
                                                downloadProgressDialog.dismiss();
                                                downloadProgressDialog = null;
                                                workInfoLiveData.removeObservers(SystemUpdate.this);
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }


    @Override
    public void newOSUpdates(boolean availableUpdates) {
        processUpdateData();
    }


    /**
     * Renders the static OSUpdates state. When an update is available, the update card turns green
     * and shakes for 1000 ms, repeated twice. The info text is rewritten on every call with
     * Build.DISPLAY and LATEST_OS_VERSION.
     */
    private void processUpdateData() {
        String infotext;
        if (!OSUpdates.OS_UPDATE_AVAILABLE) {
            SystemUpdateTitleText.setText("System Updated");
            SystemUpdateDescriptionText.setText("You are already running the latest system version.");
            infotext = "\nNo System Update";
        } else {
            SystemUpdateTitleText.setText("Update ROM");
            SystemUpdateDescriptionText.setText("Click here to update your system to the latest version.\nNo data will be lost.");
            SystemUpdateCard.setCardBackgroundColor(getColor(R.color.lightGreen));
            YoYo.with(Techniques.Shake).duration(1000).repeat(2).playOn(SystemUpdateCard);
            infotext = "\nSystem update available";
        }
        SystemInfoText.setText("Installed Rom Version: " + Build.DISPLAY +
                "\nLatest Version: " + OSUpdates.LATEST_OS_VERSION +
                "\n" + infotext);
    }
}
