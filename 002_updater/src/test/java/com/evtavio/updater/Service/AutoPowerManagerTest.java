/*
 * Drives AutoPowerManager one tick at a time through isCharging and checks the shutdown-countdown
 * overlay it attaches to the window manager. setUp puts the service start a minute in the past and
 * turns auto turn-off on permanently, so unplugged ticks count from the first call. The helpers
 * read the attached views from Robolectric's window manager shadow, read the overlay's countdown
 * text and press its cancel button. The tests pin when the overlay appears, how the count falls,
 * and how cancel, a charging tick or switching auto turn-off resets the run.
 */
package com.evtavio.updater.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evtavio.updater.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import host.Host;

// Never tick past "1 seconds" nor press the shutdown-now button: both run svc power shutdown.
@RunWith(RobolectricTestRunner.class)
public class AutoPowerManagerTest {
    private Application app;
    private AutoPowerManager apm;

    @Before
    public void setUp() {
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        // A minute back is past the start-up window. The second test shows that 6001 ms back is
        // enough and that "now" is not.
        Service.SERVICE_ON_CREATE_TIME = System.currentTimeMillis() - 60000;
        app = RuntimeEnvironment.getApplication();
        apm = new AutoPowerManager(app);
        // The third test shows this setting is stored as "AutoTurnOff" in the CARPE_MANAGER
        // preferences.
        apm.setAutoTurnOffPermanent(true);
    }

    private List<View> overlays() {
        // An empty list means no overlay is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void ticks(int n, boolean charging) {
        // Each call is one tick, with the same charging flag for every tick in the batch.
        for (int i = 0; i < n; i++) apm.isCharging(charging);
    }

    private static String countdown(View overlay) {
        return ((TextView) overlay.findViewById(R.id.center_text)).getText().toString();
    }

    private void cancel(View overlay) {
        overlay.findViewById(R.id.Cancel_button).performClick();
        // Idling the main looper for 200 ms lets work posted by the click run before the next
        // assertion reads the overlay list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void countdownOverlayOnFifteenthTickAndCancelHoldsItOffUntilCharging() {
        ticks(14, false);
        assertTrue(overlays().isEmpty());
        // The 15th unplugged tick in a row adds the overlay.
        ticks(1, false);
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        ticks(1, false);
        // The tick after the overlay appears reads 19, and each further tick takes off one, so 18
        // more ticks read 19 - 18 = 1.
        assertEquals("The system will automatically shutdown in 19 seconds", countdown(overlay));
        ticks(18, false);
        assertEquals("The system will automatically shutdown in 1 seconds", countdown(overlay));
        cancel(overlay);
        assertTrue(overlays().isEmpty());
        // Once cancelled, the overlay stays away however many unplugged ticks follow.
        ticks(30, false);
        assertTrue(overlays().isEmpty());
        // A single charging tick clears the cancel and restarts the run: the overlay is back after
        // 15 more unplugged ticks, and the 16th reads 19 again.
        ticks(1, true);
        ticks(14, false);
        assertTrue(overlays().isEmpty());
        ticks(2, false);
        assertEquals(1, overlays().size());
        assertEquals("The system will automatically shutdown in 19 seconds", countdown(overlays().get(0)));
        // A charging tick removes a shown overlay within the same call, with no looper idle
        // needed.
        ticks(1, true);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void ticksCountOnlyAfterStartUpAndInARow() {
        Service.SERVICE_ON_CREATE_TIME = System.currentTimeMillis();
        // Ticks inside the start-up window are not counted at all.
        ticks(20, false);
        assertTrue(overlays().isEmpty());
        Service.SERVICE_ON_CREATE_TIME = System.currentTimeMillis() - 6001;
        ticks(14, false);
        // The charging tick zeroes the run, so 14 + 14 unplugged ticks stay short of 15 in a row.
        ticks(1, true);
        ticks(14, false);
        assertTrue(overlays().isEmpty());
        ticks(1, false);
        assertEquals(1, overlays().size());
    }

    @Test
    public void switchingAutoTurnOffRemovesTheOverlayAndClearsACancel() {
        ticks(15, false);
        apm.setAutoTurnOffPermanent(false);
        // Turning auto turn-off off takes the overlay away on the next tick, and later ticks bring
        // nothing back.
        ticks(1, false);
        assertTrue(overlays().isEmpty());
        ticks(20, false);
        assertTrue(overlays().isEmpty());
        apm.setAutoTurnOffPermanent(true);
        ticks(15, false);
        cancel(overlays().get(0));
        // Setting the value again, even to the same true, clears the cancel and restarts the count
        // at zero.
        apm.setAutoTurnOffPermanent(true);
        ticks(14, false);
        assertTrue(overlays().isEmpty());
        ticks(1, false);
        assertEquals(1, overlays().size());
        assertTrue(app.getSharedPreferences("CARPE_MANAGER", 0).getBoolean("AutoTurnOff", false));
    }
}
