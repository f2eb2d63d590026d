/*
 * Uninstalls two packages for user 0 through the root shell, but only while the package manager
 * still lists them.
 */
package com.evtavio.updater.ChecksAndSetup;

import android.content.pm.PackageManager;
import android.util.Log;

import com.evtavio.updater.SystemUpdate;
import com.topjohnwu.superuser.Shell;

public class RemoveApps {
    public static void removeApps(PackageManager packageManager) {
        Log.v("CarpeStartUp", "removeApps Check");
        if (SystemUpdate.isPackageInstalled("com.mediatek.batterywarning", packageManager)) {
            Shell.su("pm uninstall --user 0 com.mediatek.batterywarning").exec();
        }
        if (SystemUpdate.isPackageInstalled("mattecarra.accapp", packageManager)) {
            Shell.su("pm uninstall --user 0 mattecarra.accapp").exec();
            // Removing this package is followed by the acca uninstall command as well.
            Shell.su("/dev/acca --uninstall").exec();
        }
    }
}
