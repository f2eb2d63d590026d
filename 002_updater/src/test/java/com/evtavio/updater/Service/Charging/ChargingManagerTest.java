/*
 * Runs ChargingManager end to end. Sticky ACTION_BATTERY_CHANGED broadcasts and BatteryManager
 * shadow properties supply the readings, and clockedAction stands for one tick. The tests check
 * the static display level and current string, the order of the shell commands and the stored
 * LASTBATLEVEL. setUp resets statics shared with AccHelper, AutoPowerManager and Service, so each
 * test starts from the same flags. manager writes the starting level to preferences before
 * constructing, so the constructor picks it up.
 */
package com.evtavio.updater.Service.Charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.evtavio.updater.ChecksAndSetup.AccServiceCheck;
import com.evtavio.updater.Service.AutoPowerManager;
import com.evtavio.updater.Service.Service;
import com.topjohnwu.superuser.Shell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ChargingManagerTest {
    private Application app;
    private BatteryManager bm;

    @Before
    public void setUp() {
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        AccHelper.currentProfile = AccHelper.chargingState.notSet;
        AccHelper.CHARGING_PROFILE_IN_USE = "LOADING";
        ChargingManager.USER_DISPLAY_BAT_LEVEL = 100;
        ChargingManager.AI_CHARGE = true;
        AutoPowerManager.AUTO_TURN_OFF = false;
        AutoPowerManager.AUTO_TURN_ON = true;
        Service.SERVICE_ON_CREATE_TIME = System.currentTimeMillis();
        app = RuntimeEnvironment.getApplication();
        bm = app.getSystemService(BatteryManager.class);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 4500000);
        // CURRENT_NOW is in microamperes, so 800000 shows as "+800mA".
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 800000);
    }

    /**
     * Each broadcast is AC-plugged with scale 100, so the level is a percentage. Temperature is in
     * tenths of a degree: 250 is 25.0 °C and 415 is 41.5 °C.
     */
    private void battery(int level, int millivolts, int temp) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts).putExtra(BatteryManager.EXTRA_TEMPERATURE, temp));
        Host.idle();
    }

    private ChargingManager manager(int lastLevel) {
        app.getSharedPreferences("CARPE_MANAGER", 0).edit().putInt("LASTBATLEVEL", lastLevel).commit();
        return new ChargingManager(app, new Handler(Looper.getMainLooper()), new AutoPowerManager(app));
    }

    private static void ticks(ChargingManager cm, int n) {
        for (int i = 0; i < n; i++) cm.clockedAction();
    }

    @Test
    public void batteryReportsDriveDisplayLevelAccProfilesAndAccInstall() {
        // The reported version differs from AccServiceCheck.AccVersion, which leads to the
        // uninstall and the install-tarball script below.
        Shell.OUTPUTS.put("/dev/acca --version", List.of("v2021.10.1 (202110010)"));
        battery(80, 4100, 250);
        ChargingManager cm = manager(72);
        // For 26 ticks the display level stays at the stored 72 even though the broadcast reports
        // 80. After that it climbs 74, 75, 76, one tick at a time.
        ticks(cm, 26);
        assertEquals(72, ChargingManager.USER_DISPLAY_BAT_LEVEL);
        assertEquals("+800mA", ChargingManager.CURRENT_NOW_STRING);
        List<String> expected = List.of(AccHelper.charge_profile_unconditionally, "/dev/acca --version", "/dev/acc -U|--uninstall",
                "sh " + new File(app.getFilesDir(), "install-tarball.sh").getAbsolutePath() + " acc", AccHelper.charge_profile_chargingCold);
        // Each command must first appear after the one before it: the unconditional profile, then
        // the version check, uninstall and install, and last the cold profile.
        int at = -1;
        for (String command : expected) {
            assertTrue(command, Shell.COMMANDS.indexOf(command) > at);
            at = Shell.COMMANDS.indexOf(command);
        }
        ticks(cm, 1);
        assertEquals(74, ChargingManager.USER_DISPLAY_BAT_LEVEL);
        // Each change of the display level is pushed to the system with dumpsys battery set level.
        assertEquals("dumpsys battery set level 74", Shell.COMMANDS.get(Shell.COMMANDS.size() - 1));
        ticks(cm, 1);
        assertEquals(75, ChargingManager.USER_DISPLAY_BAT_LEVEL);
        // Raising the temperature to 41.5 °C switches to the hot profile on the very next tick,
        // while the level keeps climbing.
        battery(80, 4100, 415);
        ticks(cm, 1);
        assertEquals(76, ChargingManager.USER_DISPLAY_BAT_LEVEL);
        assertEquals("Cycle Up Hot", AccHelper.CHARGING_PROFILE_IN_USE);
        assertTrue(Shell.COMMANDS.contains(AccHelper.charge_profile_chargingHot));
        // The display level is written back under LASTBATLEVEL, the same key manager() seeds.
        assertEquals(76, app.getSharedPreferences("CARPE_MANAGER", 0).getInt("LASTBATLEVEL", 0));
    }

    @Test
    public void accCheckRunsOnceAndLeavesAMatchingVersion() {
        Shell.OUTPUTS.put("/dev/acca --version", List.of(AccServiceCheck.AccVersion + " (202206040)"));
        battery(80, 4100, 250);
        ticks(manager(72), 3);
        // Over three ticks the version is checked only once, and a matching version leaves the
        // installed acc in place.
        assertEquals(1, Collections.frequency(Shell.COMMANDS, "/dev/acca --version"));
        assertFalse(Shell.COMMANDS.contains("/dev/acc -U|--uninstall"));
        assertTrue(Shell.COMMANDS.stream().noneMatch(c -> c.startsWith("sh ")));
    }

    // The 20 s profile-age check passes at once: ChargingLogic's own AccHelper set the cold profile.
    @Test
    public void slowM8ChargingStartsTheResetLadderOnTheFourteenthSlowTickInARow() {
        // 400 mA at 3976 mV counts as a slow tick. The single 700 mA tick after 16 slow ones
        // breaks the run, so the count starts again.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 400000);
        battery(80, 3976, 250);
        ChargingManager cm = manager(72);
        ticks(cm, 16);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 700000);
        ticks(cm, 1);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 400000);
        ticks(cm, 13);
        assertEquals(AccHelper.chargingState.chargingCold, AccHelper.currentProfile);
        assertTrue(Shell.COMMANDS.stream().noneMatch(c -> c.startsWith("acc --set")));
        // The 14th slow tick in a row starts the reset ladder at its first step, followed by the
        // unconditional profile. The display level stays at 72 throughout.
        ticks(cm, 1);
        int at = Shell.COMMANDS.indexOf("acc --set s=\"10 mA\"");
        assertEquals(List.of("acc --set s=\"10 mA\"", AccHelper.charge_profile_unconditionally), Shell.COMMANDS.subList(at, at + 2));
        assertEquals(72, ChargingManager.USER_DISPLAY_BAT_LEVEL);
    }
}
