/*
 * Robolectric test of the PowerCharge screen working with the running background Service. setUp
 * and tearDown reset the static charging and power flags. startService pauses the service's looper
 * so that the test drives its one-second ticks by hand. The test feeds a battery broadcast and
 * battery properties and checks the formatted readings and advice. It then flips three switches
 * and checks the stored preferences, the static flag, a root shell command and the changed advice.
 */
package com.evtavio.updater;

import static android.os.BatteryManager.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import androidx.appcompat.widget.SwitchCompat;

import com.evtavio.updater.Service.AutoPowerManager;
import com.evtavio.updater.Service.Charging.AccHelper;
import com.evtavio.updater.Service.Charging.ChargingManager;
import com.evtavio.updater.Service.Service;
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
public class PowerChargeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Service service;

    @Before
    public void setUp() {
        ChargingManager.AI_CHARGE = true;
        ChargingManager.USER_DISPLAY_BAT_LEVEL = 100;
        AccHelper.currentProfile = AccHelper.chargingState.notSet;
        AutoPowerManager.AUTO_TURN_OFF = false;
    }

    @After
    public void tearDown() {
        // The service each test started is destroyed so that it does not keep running into the
        // next test.
        if (service != null) service.onDestroy();
        AutoPowerManager.AUTO_TURN_OFF = false;
    }

    private ShadowLooper startService() throws Exception {
        app.startService(new Intent(app, Service.class));
        service = (Service) Host.startServices().get(0);
        // The clock ticks only when this test runs the service's looper; ChargingLogic starts on the 6th tick.
        ShadowLooper clock = shadowOf(service.getServiceHandler().getLooper());
        // Pausing stops queued tasks from running by themselves; idle then runs only what is
        // already due.
        clock.pause();
        clock.idle();
        return clock;
    }

    @Test
    public void readingsReachTheScreenAndSwitchesReachTheService() throws Exception {
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        // A current of 850000 µA shows as 850mA, and a charge counter of 3200000 µAh shows as
        // 3200mA/h.
        shadowOf(battery).setIntProperty(BATTERY_PROPERTY_CURRENT_NOW, 850000);
        shadowOf(battery).setIntProperty(BATTERY_PROPERTY_CHARGE_COUNTER, 3200000);
        // Level 40 of scale 50 gives 80%, 4000 mV gives 4.00V, and 315 tenths of a degree shows as
        // 31ºC, so the half degree is dropped.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, 40)
                .putExtra(EXTRA_SCALE, 50).putExtra(EXTRA_VOLTAGE, 4000)
                .putExtra(EXTRA_TEMPERATURE, 315).putExtra(EXTRA_PLUGGED, BATTERY_PLUGGED_AC));
        ShadowLooper clock = startService();
        PowerCharge screen = Robolectric.buildActivity(PowerCharge.class).setup().get();
        // One second of service time plus idling the host lets the readings reach the screen.
        clock.idleFor(Duration.ofSeconds(1));
        Host.idle();

        String shown = Host.screen(screen);
        // The advice text covers the AC plug, the temperature and the 80% level being above the
        // 60% resume target.
        for (String text : new String[]{"Charging Unconditioned", "80%", "100%", "M8", "31ºC", "4.00V", "850mA", "3200mA/h",
                "AC/M8/Pins detected, charge cycles for optimal battery life.\nTemperature is good.\nBattery level above resume target (60%). Automatic cycles enabled!"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }

        ((SwitchCompat) screen.findViewById(R.id.StartOnBootSwitch)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.AutoTurnOnSwitch)).setChecked(false);
        ((SwitchCompat) screen.findViewById(R.id.AiChargeSwitch)).setChecked(false);
        // Checking Start on boot stored AutoTurnOff true and set AUTO_TURN_OFF. Clearing Auto turn
        // on stored false and copied the no-turn-on init.rc over /init.rc. Clearing AI Charge
        // stored false.
        SharedPreferences pref = app.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("AutoTurnOff", false));
        assertFalse(pref.getBoolean("AutoTurnOn", true));
        assertFalse(pref.getBoolean("AiCharge", true));
        assertTrue(AutoPowerManager.AUTO_TURN_OFF);
        assertTrue(Shell.COMMANDS.contains("cp -r " + app.getFilesDir() + "/init.rc_no_turn_on /init.rc"));
        // The advice changes only on the service's next tick, so one more second runs before the
        // screen is read.
        clock.idleFor(Duration.ofSeconds(1));
        Host.idle();
        assertTrue(Host.screen(screen).contains("AI Charge mode is disabled. We recommend that you turn it on."));
    }
}
