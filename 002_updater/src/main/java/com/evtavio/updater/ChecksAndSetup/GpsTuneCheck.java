/*
 * Swaps one bundled helper app for its successor. If the older package is present, it is
 * uninstalled for user 0 through the root shell. If the newer package is missing, the bundled APK
 * is copied into the app's files directory and offered to the system installer. The method returns
 * once the install activity is started and does not wait for the install to finish.
 */
package com.evtavio.updater.ChecksAndSetup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.evtavio.updater.SystemUpdate;
import com.topjohnwu.superuser.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GpsTuneCheck {

    public static void checkInstall(Context context, PackageManager packageManager) {
        if (SystemUpdate.isPackageInstalled("com.evtavio.gpstune", packageManager)) {
            //noinspection ResultOfMethodCallIgnored
            Shell.su("pm uninstall --user 0 com.evtavio.gpstune").exec();
        }
        if (!SystemUpdate.isPackageInstalled("com.evtavio.gpstune2", packageManager)) {
            String toFile = context.getFilesDir().toString() + "/gpstune2.apk";
            AssetManager assets = context.getAssets();
            // The streams are closed also when the copy fails.
            try (InputStream inputfile = assets.open("gpstune2.apk");
                 OutputStream outputfile = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputfile.read(buffer)) != -1) {
                    outputfile.write(buffer, 0, length);
                }
                inputfile.close();
                outputfile.flush();
                outputfile.close();

                File checkinstall = new File(toFile);
                // The file is shared through a content URI from the FileProvider registered under
                // this authority; a path outside its configured paths throws and lands in the
                // outer catch.
                Uri contentUri = FileProvider.getUriForFile(context, "com.evtavio.updater", checkinstall);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // NEW_TASK lets a non-Activity context start the activity, and the read grant lets
                // the receiving installer open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    Log.e("TAG", "Error in opening the file!");
                }
            } catch (Exception e) {
                Log.e("GpsTuneCheck", "Install not started: " + e);
            }
        }
    }
}
