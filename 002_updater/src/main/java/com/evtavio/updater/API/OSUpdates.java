/*
 * Fetches the latest ROM version for this device model from a server, decides whether an update is
 * due, and stores the ROM's boot, system and data checksums in shared preferences. checkOSUpdate
 * queues the version request and returns. When a response mentioning the model id arrives, it is
 * saved in LATEST_OS_VERSION, and processOSVersion compares it with the running build, notifies
 * listeners and sets OS_UPDATES_CHECKED. The checksum requests then run as a chain, each started
 * only from the previous one's success handler. A failed request ends the chain, so later
 * checksums keep their earlier stored values.
 */
package com.evtavio.updater.API;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evtavio.updater.MainActivity;
import com.evtavio.updater.SystemUpdate;
import com.topjohnwu.superuser.Shell;

import java.util.ArrayList;
import java.util.List;

public class OSUpdates {

    public static boolean OS_UPDATES_CHECKED = false;
    /**
     * Holds the whole response body, model text included; processOSVersion strips it down before
     * comparing.
     */
    public static String LATEST_OS_VERSION = "";
    /**
     * Only written on the rooted path in processOSVersion; otherwise listeners receive its earlier
     * value, which is false at start.
     */
    public static boolean OS_UPDATE_AVAILABLE = false;
    private final Context context;
    /**
     * Checksums are stored in this file under the keys boot_md5, system_md5 and data_md5.
     */
    private final SharedPreferences prefs;
    /**
     * Differs from the app-update id 1, so both notifications can be shown at the same time.
     */
    public static final int OS_UPDATES_NOTIFICATION_ID = 2;

    /**
     * Separate from the AppUpdates listener list; null until the first addListener call.
     */
    private static List<OsUpdatesListener> updatesListeners;

    public OSUpdates(Context cxt){
        context = cxt;
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void addListener(OsUpdatesListener listener) {
        if (updatesListeners == null) {
            updatesListeners = new ArrayList<>();
        }
        if (!updatesListeners.contains(listener)) {
            updatesListeners.add(listener);
        }
    }

    public static void removeListener(OsUpdatesListener listener) {
        if (updatesListeners != null) {
            updatesListeners.remove(listener);
        }
    }


    public void checkOSUpdate() {

        Log.v("CarpeStartUp", "checkOSUpdate");

        // The device model id picks which ROM entry the server returns.
        String url = "https://rom-server.example/api/roms?id=carpe_" + MainActivity.getDeviceModelId() + "_rom&token=YOUR_API_TOKEN";

        Log.v("checkOSUpdate - url", "url");

        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);

        // Request the URL
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // A response lacking the model id is ignored entirely: no version is stored,
                    // no listener is called, no checksum is fetched, and the checked flag is left
                    // as it was.
                    if ((response != null) && (response.toLowerCase().contains(MainActivity.getDeviceModelId()))) {

                        LATEST_OS_VERSION = response;
                        processOSVersion();
                        // Starts the checksum chain only after the version has been processed.
                        checkBootMD5();
                    }
                }, error -> Log.v("OSUpdatesAPI", "Server Error: " + error.toString()));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);

        Log.v("CarpeStartUp", "checkOSUpdate Finished");

    }

    private void checkBootMD5() {
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://rom-server.example/api/checksumboot?id=carpe_" + MainActivity.getDeviceModelId() + "_rom&token=YOUR_API_TOKEN";

        // Request the URL
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    if (response != null) {
                        // apply writes asynchronously, and the next request is queued without
                        // waiting for the write.
                        prefs.edit().putString("boot_md5", response).apply();
                        checkSystemMD5();
                    }
                }, error -> Log.v("OSUpdatesAPI", "Server Error: " + error.toString()));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    private void checkSystemMD5() {
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://rom-server.example/api/checksumsystem?id=carpe_" + MainActivity.getDeviceModelId() + "_rom&token=YOUR_API_TOKEN";

        // Request the URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    if (response != null) {
                        prefs.edit().putString("system_md5", response).apply();
                        checkDataMD5();
                    }
                }, error -> Log.v("OSUpdatesAPI", "Server Error: " + error.toString()));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    private void checkDataMD5() {
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://rom-server.example/api/checksumdata?id=carpe_" + MainActivity.getDeviceModelId() + "_rom&token=YOUR_API_TOKEN";

        // Request the URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    if (response != null) {
                        // Last link of the chain; nothing follows the data checksum.
                        prefs.edit().putString("data_md5", response).apply();
                    }
                }, error -> Log.v("OSUpdatesAPI", "Server Error: " + error.toString()));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }



    private void processOSVersion() {

        // The comparison runs only on rooted-series devices where root access is granted, and is
        // skipped when the response equals the build string exactly.
        if (MainActivity.isRootedSeries() && Shell.rootAccess() && !LATEST_OS_VERSION.equals(Build.DISPLAY)) {

            try {
                // Strip the device model and non-digit characters from the ROM version strings,
                // then compare what is left, such as "106" or "1.0.6", part by part.
                String latestVersion = LATEST_OS_VERSION.toLowerCase().replace(MainActivity.getDeviceModelId(), "").replaceAll("[^\\d.]", "");
                String currentVersion = Build.DISPLAY.toLowerCase().replace(MainActivity.getDeviceModelId(), "").replaceAll("[^\\d.]", "");

                // For example, current "1.0.5" against latest "1.0.6" differs at the third part, 5
                // < 6, so an update is flagged; versions that are numerically equal give false.
                if(Utils.isLowerVersion(currentVersion, latestVersion)){
                    OS_UPDATE_AVAILABLE = true;
                    // Tapping the notification opens SystemUpdate.
                    Utils.showNotification(context, SystemUpdate.class, "ROM-UPDATES",
                            "System ROM Updates", "Update for ROM",
                            "There is a new system ROM update! Please update now.",
                            OS_UPDATES_NOTIFICATION_ID);
                } else{
                    OS_UPDATE_AVAILABLE = false;
                    NotificationManager notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(OS_UPDATES_NOTIFICATION_ID);
                }

            } catch (Exception e) {
                // A non-numeric or empty stripped string makes parsing throw; the availability
                // flag then keeps its previous value and listeners still run.
                Log.v("ProcessOSVersions", "Exception: " + e);
            }
        }
        // Listeners are called on every processed response, including when the comparison was
        // skipped.
        if (updatesListeners != null && !updatesListeners.isEmpty()) {
            for (OsUpdatesListener osUpdatesListener : updatesListeners) {
                if (osUpdatesListener != null) {
                    osUpdatesListener.newOSUpdates(OS_UPDATE_AVAILABLE);
                }
            }
        }

        // Set after the listeners run, so during the first callback this flag still reads false.
        OS_UPDATES_CHECKED = true;
    }

}
