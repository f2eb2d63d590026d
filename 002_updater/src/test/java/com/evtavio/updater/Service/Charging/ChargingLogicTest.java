/*
 * Calls ChargingLogic.doLogic directly and checks the level it returns, its brightness and
 * auto-turn-on side effects, and the AccHelper profile it picks. setUp resets the shared AccHelper
 * statics and builds the logic over the CARPE_MANAGER preferences and a fresh AutoPowerManager.
 * step varies voltage, current, cell percentage and level. expect holds 3.70 V and varies
 * capacity, level and the USB, AI and hot flags. Several tests depend on the state the logic keeps
 * between calls, so the order of calls in each test is part of what is checked.
 */
package com.evtavio.updater.Service.Charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.evtavio.updater.Service.AutoPowerManager;
import com.evtavio.updater.Service.Service;
import com.topjohnwu.superuser.Shell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ChargingLogicTest {
    private Application app;
    private SharedPreferences pref;
    private AutoPowerManager apm;
    private ChargingLogic logic;

    @Before
    public void setUp() {
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        AccHelper.currentProfile = AccHelper.chargingState.notSet;
        AccHelper.CHARGING_PROFILE_IN_USE = "LOADING";
        // Keeps the critical low-voltage shutdown out of reach.
        Service.SERVICE_ON_CREATE_TIME = System.currentTimeMillis();
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("CARPE_MANAGER", 0);
        apm = new AutoPowerManager(app);
        logic = new ChargingLogic(app, apm, pref);
    }

    private int step(double volts, int current, double cellPercent, int level) {
        // Current is passed in two argument positions, and every other argument is held fixed, so
        // only these four inputs vary between calls.
        return logic.doLogic(volts, current, 50, 0, cellPercent, current, level, true, false, true, true, false);
    }

    private void expect(AccHelper.chargingState state, int capacity, int level, boolean usb, boolean ai, boolean hot) {
        // The "capacity/level" message names the failing row in the long sequence below.
        logic.doLogic(3.70, 100, capacity, 0, 50, 100, level, true, usb, ai, true, hot);
        assertEquals(capacity + "/" + level, state, AccHelper.currentProfile);
    }

    @Test
    public void levelFollowsElevenSampleAverageOfEverySecondCallOneStepAtATime() {
        // Out-of-range levels do not come back as given: level 0 returns 1, and 150 on the second
        // call returns 100.
        assertEquals(1, step(3.70, 300, 0, 0));
        assertEquals(100, step(3.70, 300, 70, 150));
        // Odd calls carry a sample of 0 that must not enter the average.
        for (int call = 3; call <= 21; call++) assertEquals("call " + call, 50, step(3.70, 300, call % 2 == 0 ? 70 : 0, 50));
        // From here each expected value depends on the samples and returns before it. Changing the
        // averaging or the stepping rule moves every later number.
        assertEquals(52, step(3.70, 300, 70, 50));
        assertEquals(61, step(3.70, 300, 70, 60));
        assertEquals(57, step(3.70, 300, 70, 55));
        assertEquals(75, step(3.70, 300, 70, 75));
        assertEquals(84, step(3.70, 300, 70, 85));
        // A discharging call at level 75 returns 75.
        assertEquals(75, step(3.70, -300, 65, 75));
        int level = 0;
        for (int call = 0; call < 100; call++) level = step(3.70, 300, 30, 30);
        // After 100 identical calls the result settles on the given level, 30.
        assertEquals(30, level);
        // A fresh instance starts without the samples above. After 21 discharging calls at 75, the
        // next call returns 74 and the one after it 75.
        logic = new ChargingLogic(app, apm, pref);
        for (int call = 1; call <= 21; call++) step(3.70, -300, 65, 75);
        assertEquals(74, step(3.70, -300, 65, 75));
        assertEquals(75, step(3.70, -300, 65, 75));
    }

    @Test
    public void brightnessCappedByVoltageAndRestoredOnceAbove372() {
        ContentResolver cr = app.getContentResolver();
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 255);
        // Each row is {voltage, expected brightness}. A negative voltage writes that brightness
        // directly instead of calling step. The cap lowers brightness to 200 at 3.67, 127 at 3.60
        // and 40 at 3.55. A user value of 30 is left alone below the cap. The saved 255 comes back
        // only above 3.72, and only once: the later user value of 90 stays at 3.80.
        double[][] steps = {{3.68, 255}, {3.67, 200}, {3.61, 200}, {3.60, 127}, {3.56, 127}, {3.55, 40}, {-1, 30},
                {3.50, 30}, {3.72, 30}, {3.73, 255}, {-1, 90}, {3.80, 90}};
        for (double[] s : steps) {
            if (s[0] < 0) Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, (int) s[1]);
            else step(s[0], 100, 50, 50);
            assertEquals("at " + s[0], (int) s[1], Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
        }
        // Capping moved the mode from automatic to manual, and nothing in the sequence moved it
        // back.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void autoTurnOnOffBelow368AndBackAbove372UnlessTheUserTurnedItOff() {
        String files = app.getFilesDir() + "/";
        // Auto turn-on goes off below 3.68 and comes back only above 3.72. The gap between the two
        // thresholds keeps it from flipping on small voltage swings, which is why 3.72 changes
        // nothing.
        step(3.68, 100, 50, 50);
        assertTrue(AutoPowerManager.AUTO_TURN_ON);
        step(3.67, 100, 50, 50);
        assertFalse(AutoPowerManager.AUTO_TURN_ON);
        assertTrue(pref.getBoolean("disabledAutoTurnOff", false));
        // Each switch is applied by copying one of two init.rc variants from the app files
        // directory over /init.rc.
        assertTrue(Shell.COMMANDS.contains("cp -r " + files + "init.rc_no_turn_on /init.rc"));
        step(3.72, 100, 50, 50);
        assertFalse(AutoPowerManager.AUTO_TURN_ON);
        step(3.73, 100, 50, 50);
        assertTrue(AutoPowerManager.AUTO_TURN_ON);
        assertFalse(pref.getBoolean("disabledAutoTurnOff", true));
        assertTrue(Shell.COMMANDS.contains("cp -r " + files + "init.rc_turn_on /init.rc"));

        // Once the user has turned auto turn-on off, neither a low nor a high voltage changes it,
        // and no shell command runs.
        apm.setAutoTurnOnPermanent(false);
        Shell.COMMANDS.clear();
        step(3.60, 100, 50, 50);
        step(3.80, 100, 50, 50);
        assertFalse(AutoPowerManager.AUTO_TURN_ON);
        assertTrue(Shell.COMMANDS.isEmpty());
    }

    @Test
    public void profileBySourceLevelsStopLatchAndTemperature() {
        AccHelper.chargingState free = AccHelper.chargingState.chargingUnconditionally, stop = AccHelper.chargingState.notCharging,
                cold = AccHelper.chargingState.chargingCold, hot = AccHelper.chargingState.chargingHot;
        // A USB call or a call with AI off gives unconditional charging whatever the levels are.
        expect(free, 90, 90, true, true, false);
        expect(free, 90, 90, false, false, false);
        // With AI on, the stop entered at 81/86 holds through 75 and 62. This is why 75/75 gives
        // stop here but cold charging later.
        expect(stop, 81, 86, false, true, false);
        expect(stop, 75, 75, false, true, false);
        expect(stop, 62, 62, false, true, false);
        // A capacity or level of 61 ends the stop, as does a USB or AI-off call later on, so the
        // next 75/75 charges cold, or hot when the hot flag is set.
        expect(free, 61, 75, false, true, false);
        expect(cold, 75, 75, false, true, false);
        expect(hot, 75, 75, false, true, true);
        expect(cold, 80, 86, false, true, false);
        expect(cold, 81, 85, false, true, false);
        // 66/70 against 66/71 and 65/71 pin the edges between unconditional and cold charging.
        expect(free, 66, 70, false, true, false);
        expect(cold, 66, 71, false, true, false);
        expect(free, 65, 71, false, true, false);
        expect(stop, 90, 90, false, true, false);
        expect(free, 75, 61, false, true, false);
        expect(cold, 75, 75, false, true, false);
        expect(stop, 90, 90, false, true, false);
        expect(free, 90, 90, true, true, false);
        expect(cold, 75, 75, false, true, false);
        expect(stop, 90, 90, false, true, false);
        expect(free, 90, 90, false, false, false);
        expect(cold, 75, 75, false, true, false);
    }
}
