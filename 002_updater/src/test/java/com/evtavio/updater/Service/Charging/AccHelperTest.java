/*
 * Checks the shell commands AccHelper issues, read back in order from Shell.COMMANDS.
 * currentProfile and CHARGING_PROFILE_IN_USE are static and shared by every AccHelper instance, so
 * setUp puts them back to notSet and "LOADING". One test walks the two reset ladders call by call.
 * The other shows that the profile setters run commands only when the shared profile actually
 * changes.
 */
package com.evtavio.updater.Service.Charging;

import static org.junit.Assert.assertEquals;

import com.topjohnwu.superuser.Shell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AccHelperTest {
    @Before
    public void setUp() {
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        // These statics outlive a test, so without this reset one test's profile would decide what
        // the next one sends.
        AccHelper.currentProfile = AccHelper.chargingState.notSet;
        AccHelper.CHARGING_PROFILE_IN_USE = "LOADING";
    }

    @Test
    public void resetLaddersStepThroughTheirSettingsAndWrap() {
        AccHelper acc = new AccHelper();
        // Each call sends the next s= setting, then the unconditional profile. After the empty
        // setting the following call gives "15 mA", not the first "10 mA".
        for (String step : new String[]{"10 mA", "15 mA", "50 mA", "250 mA", "ac/current_max 850000 0", "ac/current_max 950000 0",
                "ac/current_max 2050000 0", "ac/current_max 2100000 0", "ac/current_max 2150000 0", "", "15 mA"}) {
            Shell.COMMANDS.clear();
            acc.resetChargingProfileM8();
            assertEquals(List.of("acc --set s=\"" + step + "\"", AccHelper.charge_profile_unconditionally), Shell.COMMANDS);
        }
        // However far the ladder has got, each call leaves the shared state at unconditional
        // charging.
        assertEquals(AccHelper.chargingState.chargingUnconditionally, AccHelper.currentProfile);
        assertEquals("Unconditioned", AccHelper.CHARGING_PROFILE_IN_USE);
        // The not-charging ladder is 0, 5 and 10 mA, then the empty setting, then it continues at
        // "5 mA".
        for (String step : new String[]{"0 mA", "5 mA", "10 mA", "", "5 mA"}) {
            Shell.COMMANDS.clear();
            acc.resetNotChargingProfileM8();
            assertEquals(List.of("acc --set s=\"" + step + "\"", AccHelper.charge_profile_notCharging), Shell.COMMANDS);
        }
        assertEquals(AccHelper.chargingState.notCharging, AccHelper.currentProfile);
        assertEquals("Cycle Down", AccHelper.CHARGING_PROFILE_IN_USE);
    }

    @Test
    public void profileCommandsRunOnlyWhenTheSharedProfileChanges() {
        // A second instance b shows that the change check reads the shared static profile, not
        // per-instance state.
        AccHelper a = new AccHelper(), b = new AccHelper();
        Object[][] cases = {
                {(Runnable) a::setChargingCold, (Runnable) b::setChargingCold, AccHelper.charge_profile_chargingCold, "Cycle Up", AccHelper.chargingState.chargingCold},
                {(Runnable) a::setChargingHot, (Runnable) b::setChargingHot, AccHelper.charge_profile_chargingHot, "Cycle Up Hot", AccHelper.chargingState.chargingHot},
                {(Runnable) a::setChargingStopped, (Runnable) b::setChargingStopped, AccHelper.charge_profile_notCharging, "Cycle Down", AccHelper.chargingState.notCharging},
                {(Runnable) a::setChargingUnconditionally, (Runnable) b::setChargingUnconditionally, AccHelper.charge_profile_unconditionally, "Unconditioned", AccHelper.chargingState.chargingUnconditionally}};
        // Each case changes away from the state left by the case before, so its first call always
        // has something to send.
        for (Object[] c : cases) {
            Shell.COMMANDS.clear();
            ((Runnable) c[0]).run();
            ((Runnable) c[0]).run();
            ((Runnable) c[1]).run();
            // Three calls give exactly one profile command plus "dumpsys battery reset". The
            // repeat on a and the call on b add nothing.
            assertEquals(List.of(c[2], "dumpsys battery reset"), Shell.COMMANDS);
            assertEquals(c[3], AccHelper.CHARGING_PROFILE_IN_USE);
            assertEquals(c[4], AccHelper.currentProfile);
        }
    }
}
