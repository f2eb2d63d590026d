/*
 * Tests the main screen together with the static state of Service: how it launches with and
 * without location permission, the rate and initialise buttons, and the accuracy filter on shown
 * fixes. Each test builds MainActivity with Robolectric, clicks or feeds it, and waits with Host
 * until the Service status shows the port batch has run. The tests then compare the frames in
 * SerialHelper.SENT, the stored preferences and the view texts and backgrounds. Service keeps its
 * state in static fields, so each test depends on reset() running first.
 */
package com.evtavio.gpstune2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import com.evtavio.updater.Service.GPS.UbloxM9Commands;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import host.Host;
import serialport.SerialHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The toast text the test expects when a button is pressed while the port is already open.
     */
    static final String BUSY = "System Busy, try again in some minutes!";

    /**
     * Service keeps SPEED, GPSHz, the registered screen, the last status and the port in static
     * fields, so one test would leak into the next without this. The port is closed so that a test
     * ending with it open does not make the next one see it as busy.
     */
    @Before
    public void reset() {
        Service.SPEED = 5;
        Service.GPSHz = "5Hz";
        Service.activityInterface = null;
        Service.lastActivityMessage = "";
        Service.serialHelper.close();
        SerialHelper.SENT.clear();
        ShadowToast.reset();
    }

    /**
     * Uses the same file name that Service.assistNow uses, so stamps written here are the ones the
     * screen reads.
     */
    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the background drawable was created from, so button_active and
     * button_inactive can be compared as ids.
     */
    static int bg(MainActivity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Checks that a rate change reached all four places together: SPEED, GPSHz, the stored "SPEED"
     * preference and the highlight of the two buttons.
     */
    static void assertRate(MainActivity a, int speed) {
        assertEquals(speed, Service.SPEED);
        assertEquals(speed + "Hz", Service.GPSHz);
        assertEquals(speed, prefs().getInt("SPEED", 0));
        assertEquals(speed == 2 ? R.drawable.button_active : R.drawable.button_inactive, bg(a, R.id.Button2hz));
        assertEquals(speed == 5 ? R.drawable.button_active : R.drawable.button_inactive, bg(a, R.id.Button5hz));
    }

    @Test
    public void mainScreenShowsStampsRateAndStartsService() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Last AssistNow Online: Never", text(a, R.id.LastAssistOnline));
        assertEquals("Last AssistNow Offline: Never", text(a, R.id.LastAssistOffline));
        assertEquals(R.drawable.button_active, bg(a, R.id.Button5hz));
        assertEquals(R.drawable.button_inactive, bg(a, R.id.Button2hz));
        // With no permission granted, the first launch should ask for fine location and start no
        // service.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The second launch gets both stamps, a stored rate of 2, a granted permission and a
        // status left over from before. It should show all of them, ask for nothing, register
        // itself as activityInterface and start Service.
        long online = 1700000000000L, offline = 1600000000000L;
        prefs().edit().putLong("assistonlinestamp", online).putLong("assistofflinestamp", offline).putInt("SPEED", 2).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Service.lastActivityMessage = "Chip initialised at 2Hz";
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Must match the screen's own date pattern, or the stamp texts will differ.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
        assertEquals("Last AssistNow Online: " + sdf.format(new Date(online)), text(a, R.id.LastAssistOnline));
        assertEquals("Last AssistNow Offline: " + sdf.format(new Date(offline)), text(a, R.id.LastAssistOffline));
        assertEquals(2, Service.SPEED);
        assertEquals(R.drawable.button_active, bg(a, R.id.Button2hz));
        assertEquals(R.drawable.button_inactive, bg(a, R.id.Button5hz));
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals("Chip initialised at 2Hz", text(a, R.id.Status));
        assertSame(a, Service.activityInterface);
        assertEquals(Service.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rateButtonsSendRateFrameOrReportBusy() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.Button2hz).performClick();
        assertRate(a, 2);
        Host.idleUntil(() -> "2Hz set".equals(Service.lastActivityMessage));
        assertArrayEquals(UbloxM9Commands.setSpeed2Hz, SerialHelper.SENT.get(0));
        assertEquals("2Hz set", text(a, R.id.Status));

        SerialHelper.SENT.clear();
        a.findViewById(R.id.Button5hz).performClick();
        assertRate(a, 5);
        Host.idleUntil(() -> "5Hz set".equals(Service.lastActivityMessage));
        assertEquals(1, SerialHelper.SENT.size());
        assertArrayEquals(UbloxM9Commands.setSpeed5Hz, SerialHelper.SENT.get(0));

        SerialHelper.SENT.clear();
        // Opening the port by hand makes it look busy, like a batch in progress. The click should
        // then leave the rate at 5 and only show the toast.
        Service.serialHelper.open();
        try {
            a.findViewById(R.id.Button2hz).performClick();
            Host.idle();
            assertEquals(BUSY, ShadowToast.getTextOfLatestToast());
            assertRate(a, 5);
            assertEquals("5Hz set", Service.lastActivityMessage);
            // Gives a stray batch on the port thread time to write before checking that nothing
            // was sent.
            Thread.sleep(100);
            assertTrue(SerialHelper.SENT.isEmpty());
        } finally {
            Service.serialHelper.close();
        }
    }

    @Test
    public void initialiseButtonResetsChipAfterDelayOrReportsBusy() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.Button1hz).performClick();
        assertEquals("", Service.lastActivityMessage);
        // The initialise click sends nothing at once, since the status is still empty. Advancing
        // the main looper by 200 ms lets the delayed call run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Host.idleUntil(() -> "Chip initialised at 5Hz".equals(Service.lastActivityMessage));
        // A reset batch has six frames: resetChip, four set-up frames, and last the rate frame for
        // SPEED 5.
        assertEquals(6, SerialHelper.SENT.size());
        assertArrayEquals(UbloxM9Commands.resetChip, SerialHelper.SENT.get(0));
        assertArrayEquals(UbloxM9Commands.setSpeed5Hz, SerialHelper.SENT.get(5));

        SerialHelper.SENT.clear();
        Service.serialHelper.open();
        try {
            a.findViewById(R.id.Button1hz).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(BUSY, ShadowToast.getTextOfLatestToast());
            assertEquals("Chip initialised at 5Hz", Service.lastActivityMessage);
            Thread.sleep(100);
            assertTrue(SerialHelper.SENT.isEmpty());
        } finally {
            Service.serialHelper.close();
        }
    }

    /**
     * Passes fixes straight to locationUpdate with only the accuracy set, then returns the
     * accuracy text after the main looper has run.
     */
    static String feed(MainActivity a, float... accuracies) {
        for (float acc : accuracies) {
            Location loc = new Location("gps");
            loc.setAccuracy(acc);
            a.locationUpdate(loc);
        }
        Host.idle();
        return text(a, R.id.LastLocAccuracy);
    }

    @Test
    public void accuracyFilterHoldsBackWorseReadings() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test expects the first reading to be shown. The 40 m reading is ignored. 3.0 shows
        // because it is better, and 4.0 also shows at once right after 3.0.
        assertEquals("Last location accuracy: 8.0m", feed(a, 8));
        assertEquals("Last location accuracy: 8.0m", feed(a, 40));
        assertEquals("Last location accuracy: 3.0m", feed(a, 3));
        assertEquals("Last location accuracy: 4.0m", feed(a, 4));
        // nine 5-30 m readings (an ignored 40 m one in between is not counted) keep 4.0, the tenth shows
        assertEquals("Last location accuracy: 4.0m", feed(a, 20, 20, 20, 20, 20, 40, 20, 20, 20, 20));
        // A reading equal to the one shown, 20 after 20, is shown at once.
        assertEquals("Last location accuracy: 20.0m", feed(a, 20));
        // The three 25 m readings are held back. The following 20 is no worse than the shown 20,
        // so it shows and the count of worse readings starts again.
        assertEquals("Last location accuracy: 20.0m", feed(a, 25, 25, 25, 20));
        // Nine worse readings in a row still keep 20.0; the tenth 25 then replaces it.
        assertEquals("Last location accuracy: 20.0m", feed(a, 25, 25, 25, 25, 25, 25, 25, 25, 25));
        assertEquals("Last location accuracy: 25.0m", feed(a, 25));
        assertTrue(text(a, R.id.LastLocUpdate).matches("Last location interval: \\d+ms ago\\."));
    }
}
