/*
 * Static helpers shared by the two update checkers: PackageManager lookups of installed packages
 * and their version names, a part-by-part numeric comparison of dotted versions, and posting a
 * notification whose tap opens a given activity.
 */
package com.evtavio.updater.API;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.evtavio.updater.R;

public class Utils {
    public static boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            // Flags 0 asks only for basic package info; NameNotFoundException means the package is
            // not installed.
            pm.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static String getPackageVersion(String packagename, PackageManager pm) {
        try {
            PackageInfo pInfo = pm.getPackageInfo(packagename, 0);
            return pInfo.versionName;
        } catch (Exception e) {
            // Any lookup failure, such as an uninstalled package, yields the text "none".
            return "none";
        }
    }

    /**
     * Compares dotted version names part by part as numbers; a missing part counts as 0.
     */
    public static boolean isLowerVersion(String installed, String latest) {
        // The dot is escaped because split takes a regex.
        String[] a = installed.split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // For example, "1.2" against "1.2.1" has no third part on the left, so x is 0 and y is
            // 1 and the result is true; a non-numeric part throws NumberFormatException to the
            // caller.
            double x = i < a.length ? Double.parseDouble(a[i]) : 0, y = i < b.length ? Double.parseDouble(b[i]) : 0;
            if (x != y) return x < y;
        }
        // Versions equal in every part, such as "1.0" and "1", are not lower.
        return false;
    }

    public static void showNotification(Context context, Class<?> cls, String channelId, String name,
                                        String title, String body, int notificationId) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
        // If the service is unavailable, nothing is shown and no error is raised.
        if (notifManager != null) {
            notifManager.createNotificationChannel(mChannel);

            Intent viewIntent = new Intent(context, cls);

            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; with request
            // code 0, a repeat call for the same activity reuses and updates one PendingIntent.
            PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Create a Notification builder object using setContentIntent and the Intent.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentIntent(viewPendingIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_black);

            Notification notification = builder.build();

            // Issue the notification to the notification manager.
            notifManager.notify(notificationId, notification);
        }
    }
}
