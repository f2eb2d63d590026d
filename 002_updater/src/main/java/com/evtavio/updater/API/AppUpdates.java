/*
 * Checks a remote app catalog for newer versions of apps installed on this device and publishes
 * the result through static fields, a notification and registered listeners. checkForAppsUpdates
 * only queues a Volley GET and returns. The response lambda later parses the "entries" array and
 * keeps entries aimed at all ROMs or the running build whose package is installed at a lower
 * version. It then rebuilds APP_UPDATES and APP_UPDATES_NUMBER, posts or cancels the notification,
 * sets APP_UPDATES_CHECKED and calls each listener. The static state is shared by every instance
 * and caller.
 */
package com.evtavio.updater.API;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evtavio.updater.AppShelf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdates {

    /**
     * Becomes true only after a response parses fully; it stays false if the request fails or the
     * JSON is malformed.
     */
    public static boolean APP_UPDATES_CHECKED = false;
    private final Context context;
    /**
     * Reset and incremented together with APP_UPDATES, so after a complete parse it equals that
     * list's size.
     */
    public static int APP_UPDATES_NUMBER = 0;
    /**
     * Each entry holds the package name, the installed versionName and the server's version, in
     * that order.
     */
    public static final List<String[]> APP_UPDATES = new ArrayList<>();
    public static final int APP_UPDATES_NOTIFICATION_ID = 1;

    /**
     * Null until the first addListener call creates it; shared by all instances.
     */
    private static List<AppUpdatesListener> updatesListeners;

    public AppUpdates(Context cxt) {
        context = cxt;
    }

    public static void addListener(AppUpdatesListener listener) {
        if (updatesListeners == null) {
            updatesListeners = new ArrayList<>();
        }
        // Skips a listener that is already registered (compared by equals), so each listener is
        // called once per check.
        if (!updatesListeners.contains(listener)) {
            updatesListeners.add(listener);
        }
    }

    public static void removeListener(AppUpdatesListener listener) {
        if (updatesListeners != null) {
            updatesListeners.remove(listener);
        }
    }

    public void checkForAppsUpdates() {
        Log.v("CarpeStartUp", "checkForAppsUpdates");

        PackageManager pm = context.getPackageManager();
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://rom-server.example/api/apps?token=YOUR_API_TOKEN";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // A missing "entries" key throws here, before the reset below, so the
                        // results of the previous check stay in place.
                        JSONArray resultsArray = jObj.getJSONArray("entries");

                        // Cleared on every parsed response so results are replaced, not
                        // accumulated across checks.
                        APP_UPDATES_NUMBER = 0;
                        APP_UPDATES.clear();
                        for (int i = 0; i < resultsArray.length(); i++) {
                            JSONObject app = resultsArray.getJSONObject(i);
                            String packageName = app.getString("packagename");
                            String versionCode = app.getString("version");
                            String roms = app.getString("rom_versions");
                            // The last three characters of Build.DISPLAY are dropped before
                            // matching, so "ROM-12.0abc" matches as "ROM-12.0". Versions are
                            // compared part by part as numbers: installed "1.2.9" against server
                            // "1.2.10" counts as one update.
                            if ((roms.contains("all_roms") || roms.contains(Build.DISPLAY.substring(0, Build.DISPLAY.length()-3)))
                                    && Utils.isPackageInstalled(packageName, pm)
                                    && Utils.isLowerVersion(Utils.getPackageVersion(packageName, pm), versionCode)) {
                                APP_UPDATES_NUMBER++;
                                APP_UPDATES.add(new String[]{packageName, Utils.getPackageVersion(packageName, pm), versionCode});
                            }
                        }

                        // Tapping the notification opens AppShelf, and reusing the same id
                        // replaces any earlier app-update notification.
                        if (APP_UPDATES_NUMBER > 0) {
                            Utils.showNotification(context, AppShelf.class, "APP-UPDATES",
                                    "System App Updates", "Update for System Apps",
                                    "There are updates available for your apps!",
                                    APP_UPDATES_NOTIFICATION_ID);
                        } else {
                            NotificationManager notificationManager = (NotificationManager)
                                    context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Removes a notification left from an earlier check once nothing is
                            // pending.
                            notificationManager.cancel(APP_UPDATES_NOTIFICATION_ID);
                        }

                        APP_UPDATES_CHECKED = true;

                        // Listeners get only the count and must read APP_UPDATES for details.
                        if (updatesListeners != null && !updatesListeners.isEmpty()) {
                            for (AppUpdatesListener appUpdatesListener : updatesListeners) {
                                if (appUpdatesListener != null) {
                                    appUpdatesListener.newAppUpdates(APP_UPDATES_NUMBER);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        // On a parse error the flag and listeners are not touched, and a failure
                        // inside the loop can leave the list partly rebuilt.
                        Log.v("AppUpdatesAPI", "Worker Exception: " + e);
                    }

                }, (VolleyError error) ->
                Log.v("AppUpdatesAPI", "Volley Error: " + error.toString()));

        // Add the request to the RequestQueue
        queue.add(stringRequest);

        // Logged before any response arrives, since the request runs asynchronously.
        Log.v("CarpeStartUp", "Finished checkForAppsUpdates");
    }
}
