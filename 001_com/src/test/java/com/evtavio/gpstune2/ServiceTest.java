/*
 * Runs Service for real against the main screen: simulated GPS fixes must reach the screen's
 * accuracy and interval texts, and both AssistNow downloads must be written to the port, stamped
 * and shown. The downloads come from files placed in a temporary folder that Host serves. The test
 * waits until the offline status appears, because the offline batch is queued behind the online
 * one.
 */
package com.evtavio.gpstune2;

import static com.evtavio.gpstune2.MainActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import host.Host;
import serialport.SerialHelper;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void reset() {
        // Reuses the main screen test's reset, so both classes start from the same static state.
        new MainActivityTest().reset();
    }

    /**
     * The scan holds SENT's lock, because the port thread can add frames while it runs.
     */
    static boolean sent(byte[] data) {
        synchronized (SerialHelper.SENT) {
            return SerialHelper.SENT.stream().anyMatch(f -> Arrays.equals(f, data));
        }
    }

    static Location fix(float accuracy) {
        Location loc = new Location("gps");
        loc.setLatitude(46.5);
        loc.setLongitude(11.3);
        loc.setAccuracy(accuracy);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    @Test
    public void liveStatusReachesScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        File dir = tmp.getRoot();
        new File(dir, "assistnow").mkdirs();
        // The two payloads differ in length and content, so each can be matched on its own. sent()
        // expects each to arrive whole as a single frame, as assistNow writes it.
        byte[] online = {(byte) 0xB5, 0x62, 0x13, 0x40, 1}, offline = {(byte) 0xB5, 0x62, 0x13, 0x20, 2, 3};
        Files.write(new File(dir, "assistnow/online.ubx").toPath(), online);
        Files.write(new File(dir, "assistnow/offline.ubx").toPath(), offline);
        Host.serve(dir);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the screen started Service here, so exactly one service is expected.
        List<android.app.Service> services = Host.startServices();
        assertEquals(1, services.size());
        Service service = (Service) services.get(0);
        try {
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).simulateLocation(fix(4f));
            Host.idle();
            assertEquals("Last location accuracy: 4.0m", text(a, R.id.LastLocAccuracy));
            // After the first fix there is no earlier one, so the interval text shows the
            // placeholder. The second fix gives a real number.
            assertEquals("Last location interval: ... ms ago.", text(a, R.id.LastLocUpdate));
            shadowOf(lm).simulateLocation(fix(3f));
            Host.idle();
            assertEquals("Last location accuracy: 3.0m", text(a, R.id.LastLocAccuracy));
            assertTrue(text(a, R.id.LastLocUpdate).matches("Last location interval: \\d+ms ago\\."));

            SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            // Both stamps must be set and the offline status shown. The online download runs first
            // on the same handler thread and port thread, so "AssistNow Offline sent" is the last
            // status.
            Host.idleUntil(() -> prefs.getLong("assistonlinestamp", 0) != 0 && prefs.getLong("assistofflinestamp", 0) != 0
                    && "AssistNow Offline sent".equals(text(a, R.id.Status)));
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
            assertEquals("Last AssistNow Online: " + sdf.format(new Date(prefs.getLong("assistonlinestamp", 0))), text(a, R.id.LastAssistOnline));
            assertEquals("Last AssistNow Offline: " + sdf.format(new Date(prefs.getLong("assistofflinestamp", 0))), text(a, R.id.LastAssistOffline));
            assertTrue(sent(online));
            assertTrue(sent(offline));
        } finally {
            // onDestroy stops location updates, quits the download thread and closes the port on
            // the port thread. A later test then gets a new executor.
            service.onDestroy();
        }
    }
}
