/*
 * Robolectric tests for the app's foreground service on three kinds of tablet, each picked through
 * Host.device. setUp puts back the static flags and battery readings that the tests depend on.
 * created() then builds whichever service was asked to start and pauses its handler looper, so
 * each test moves the one-second ticks itself. Assertions read the text of notification 3 and the
 * root commands that Shell.COMMANDS records.
 */
package com.evtavio.updater.Service;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;

import com.evtavio.updater.API.AppUpdates;
import com.evtavio.updater.API.OSUpdates;
import com.evtavio.updater.MainActivity;
import com.evtavio.updater.Service.Charging.AccHelper;
import com.evtavio.updater.Service.Charging.ChargingManager;
import com.evtavio.updater.Service.GPS.GPSManager;
import com.topjohnwu.superuser.Shell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Service service;
    private ShadowLooper clock;

    @Before
    public void setUp() {
        // Static fields keep their values from one test to the next in the same class loader, so
        // each one these tests depend on is set again before every test.
        AppUpdates.APP_UPDATES_CHECKED = true;
        OSUpdates.OS_UPDATES_CHECKED = true;
        ChargingManager.AI_CHARGE = true;
        ChargingManager.USER_DISPLAY_BAT_LEVEL = 100;
        AccHelper.currentProfile = AccHelper.chargingState.notSet;
        AutoPowerManager.AUTO_TURN_OFF = false;
        GPSManager.LAST_FIX = 0;
        GPSManager.ACCURACY = 0;
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        // The property is in microamperes, so 850000 shows in the line as +850mA.
        shadowOf(battery).setIntProperty(BATTERY_PROPERTY_CURRENT_NOW, 850000);
        shadowOf(battery).setIntProperty(BATTERY_PROPERTY_CHARGE_COUNTER, 3200000);
        // Temperature is in tenths of a degree and the line drops the tenth: 315 shows as 31ºC.
        // The voltage of 4000 mV shows as 4.0V.
        battery(80, 315);
    }

    @After
    public void tearDown() {
        // Stays null when a test fails before created() runs.
        if (service != null) service.onDestroy();
    }

    private void battery(int level, int temperature) {
        // A sticky broadcast stays stored, so a receiver registered later still receives this
        // battery state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, level)
                .putExtra(EXTRA_SCALE, 100).putExtra(EXTRA_VOLTAGE, 4000)
                .putExtra(EXTRA_TEMPERATURE, temperature).putExtra(EXTRA_PLUGGED, BATTERY_PLUGGED_AC));
    }

    private void created() throws Exception {
        // Index 0 assumes the monitor service is the first start request that Host.startServices
        // finds.
        service = (Service) Host.startServices().get(0);
        // Its clock ticks only when the test runs its looper (ChargingLogic would start on the 6th tick).
        clock = shadowOf(service.getServiceHandler().getLooper());
        clock.pause();
        // While the looper is paused, idle() runs only the tasks already due, which is the first
        // tick and not the later ones.
        clock.idle();
    }

    private String text() {
        // Throws NullPointerException if notification 3 has not been posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startedByTheHomeScreenItShowsTheBatteryEverySecond() throws Exception {
        Host.device("CI_pad_001", "CARPE_CI_105", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        created();
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("CARPE Tab Monitor", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Current: +850mA - Voltage: 4.0V - Temperature: 31ºC", text());

        // 334 tenths must show as 33ºC once the next one-second tick has run.
        battery(80, 334);
        clock.idleFor(Duration.ofSeconds(1));
        assertEquals("Current: +850mA - Voltage: 4.0V - Temperature: 33ºC", text());
        assertTrue(Shell.COMMANDS.isEmpty());
    }

    @Test
    public void onUbloxM9TheLineCarriesTheGpsFixAndRecoveryIsReset() throws Exception {
        Host.device("CI_pad_v4", "CARPE_V4b_JKR_105", true);
        app.startService(new Intent(app, Service.class));
        created();
        assertTrue(text(), text().contains("| 31ºC | +850mA | Unconditioned  ||  GPS: No Fix | 0.0m | Waiting"));
        assertTrue(Shell.COMMANDS.contains("cp -r " + app.getFilesDir() + "/openrecoveryscript_empty /cache/recovery/openrecoveryscript"));

        // The regex accepts 1200 to 2999 ms, because the age grows by the wall-clock time that
        // passes between this assignment and the tick.
        GPSManager.LAST_FIX = System.currentTimeMillis() - 1200;
        // Shown with one decimal: 4.27 becomes 4.3m.
        GPSManager.ACCURACY = 4.27f;
        clock.idleFor(Duration.ofSeconds(1));
        assertTrue(text(), text().matches(".*\\|\\|  GPS: Fixed \\| 4\\.3m \\| (1[2-9]|2\\d)\\d\\dms"));
    }

    @Test
    public void levelIsNotPushedWhileTheScreenIsOff() throws Exception {
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        app.startService(new Intent(app, Service.class));
        created();
        // Cleared so that only commands run after start-up are checked.
        Shell.COMMANDS.clear();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Delivers the screen-off broadcast on the main looper before the battery change reaches
        // the service's own looper.
        Host.idle();
        battery(78, 315);
        clock.idle();
        // USER_DISPLAY_BAT_LEVEL is 100 from setUp, which is why the command looked for ends in
        // 100.
        assertFalse(Shell.COMMANDS.toString(), Shell.COMMANDS.contains("dumpsys battery set level 100"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        battery(77, 315);
        clock.idle();
        assertTrue(Shell.COMMANDS.contains("dumpsys battery set level 100"));
    }
}
