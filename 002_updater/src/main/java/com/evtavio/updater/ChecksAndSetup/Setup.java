/*
 * Runs the startup checks in order. On a rooted series it first makes sure root is available,
 * offering the root installer or guiding the user to grant access. Once root works, it deletes
 * leftover update archives, removes unwanted apps and, on one build, installs the helper app. On
 * every device it then opens the system screen for the write-settings permission if that
 * permission is not granted.
 */
package com.evtavio.updater.ChecksAndSetup;

import android.app.Activity;
import com.evtavio.updater.Service.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evtavio.updater.MainActivity;
import com.evtavio.updater.R;
import com.topjohnwu.superuser.Shell;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;

public class Setup {

    private final Context context;
    private final SharedPreferences preferences;
    private final PackageManager packageManager;

    public Setup(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        // Same file name that DownloadWorker uses, so the pending_system_update value it stores is
        // read here.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void StartupCheck(Activity activity) {

        Log.v("CarpeStartUp", "Startup Check");

        if (MainActivity.isRootedSeries()) {
            if (!Magisk.isMagiskInstalled(packageManager)) {
                Magisk.startMagiskInstall(context);
            } else {
                Log.v("CarpeStartUp", "Magisk Ok");
                // Reached when isMagiskInstalled was true because the package exists while root is
                // not yet granted.
                if (!Shell.rootAccess()) {
                    new LovelyStandardDialog(context)
                            .setTopColor(ContextCompat.getColor(context, R.color.colorAccent))
                            .setButtonsColor(ContextCompat.getColor(context, R.color.colorAccent))
                            .setTopTitleColor(ContextCompat.getColor(context, R.color.colorPrimary))
                            .setIcon(R.drawable.ic_logo_white)
                            .setCancelable(false)
                            .setTitle("Permission Missing")
                            .setMessage("CARPE Manager requires root permission, on the next screen press SUPERUSER button in the bottom menu, then enable CARPE Manager.")
                            .setPositiveButton("Ok", v -> {
                                // The Ok handler stops the service, opens the root manager's
                                // launch screen and then ends this process.
                                activity.stopService(new Intent(activity, Service.class));
                                Intent launchIntent = packageManager.getLaunchIntentForPackage("com.topjohnwu.magisk");
                                context.startActivity(launchIntent);
                                android.os.Process.killProcess(android.os.Process.myPid());
                            })
                            .show();
                } else {
                    Log.v("CarpeStartUp", "Clean Previous System Update Packages");
                    // Archives are deleted only when neither a pending update path nor a download
                    // id is stored (both default to "0"), so files a pending update still needs
                    // are kept.
                    if(preferences.getString("pending_system_update", "0").equals("0") && (preferences.getString("Last_OS_Update_DownloadID", "0")).equals("0")) {
                        File tmp1 = new File(context.getFilesDir() + "/boot_system_data_back.zip");
                        if (tmp1.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            tmp1.delete();
                        }
                        tmp1 = new File(context.getFilesDir() + "/boot_system_back.zip");
                        if (tmp1.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            tmp1.delete();
                        }
                    }
                    RemoveApps.removeApps(packageManager);
                    // Build.DISPLAY holds the build id string; the helper check runs only when it
                    // contains V4_JKR.
                    if (Build.DISPLAY.contains("V4_JKR")) {
                        Log.v("CarpeStartUp", "GpsTuneCheck");
                        GpsTuneCheck.checkInstall(context, packageManager);
                    }
                }
            }
        }

        // The dialog above does not block, so this check runs right after the dialog is shown and
        // may open the settings screen at the same time.
        if(!Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
}
