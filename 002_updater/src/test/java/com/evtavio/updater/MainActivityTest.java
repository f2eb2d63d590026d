/*
 * Robolectric tests of the home screen. They cover how MainActivity shows the static update
 * results, schedules the update work and starts the background Service, opens a screen from each
 * of its four cards, and turns away unknown models. They also check how its static helpers
 * classify a device from its model and display id. setUp primes three pending app updates and an
 * available ROM update so the badges have values to show.
 */
package com.evtavio.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.evtavio.updater.API.AppUpdates;
import com.evtavio.updater.API.OSUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // These values are set before any activity exists, so the badges must read them when the
        // screen is created.
        AppUpdates.APP_UPDATES_NUMBER = 3;
        AppUpdates.APP_UPDATES_CHECKED = false;
        OSUpdates.OS_UPDATE_AVAILABLE = true;
        OSUpdates.OS_UPDATES_CHECKED = false;
        Host.startProviders();
    }

    @Test
    public void homeScreenOpensTheFourCardsAndStartsTheService() throws Exception {
        Host.device("CI_pad_001", "CARPE_CI_105", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.Apps_Pending_Updates).getVisibility());
        assertEquals("3", ((TextView) activity.findViewById(R.id.Apps_Pending_Count)).getText().toString());
        assertEquals("!", ((TextView) activity.findViewById(R.id.System_Pending_Count)).getText().toString());
        // The unique update work must have been enqueued and the background Service started by the
        // time setup returns.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("CARPE-UPDATES").get().isEmpty());
        assertEquals(com.evtavio.updater.Service.Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Cards and screens are paired by index: cards[i] must open screens[i].
        int[] cards = {R.id.UpdateButton, R.id.Updates, R.id.ResetButton, R.id.SystemInformation};
        Class<?>[] screens = {Screen.class, AppShelf.class, SystemUpdate.class, PowerCharge.class};
        for (int i = 0; i < cards.length; i++) {
            activity.findViewById(cards[i]).performClick();
            // Advancing the main looper 200 ms lets a delayed start from the click run before the
            // started activity is read.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void rootedSeriesWithoutRootDoesNotStartTheService() {
        Host.device("CI_pad_v4", "CARPE_V4b_JKR_105", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started;
        // Drains every recorded service start; other services may start, but none may be the main
        // Service.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().endsWith(".Service.Service"));
        }
    }

    @Test
    public void otherModelIsToldItIsNotSupported() {
        // A model string outside the supported pad models.
        Host.device("Pixel 9", "CARPE_CI_105", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Software not Compatible with Device", shadowOf(dialog).getTitle().toString());
        // Confirming the incompatibility dialog must finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void modelAndSeriesRules() {
        // A hyphenated CI-pad-v3 still counts as a CI pad, and V4b with a FANTIC part gets its own
        // id. A V5 display gives none and is not a rooted series, and CI_pad_v5 is not a CI pad.
        String[][] cases = {
                // model, display, ciPad, rooted, ublox, model id
                {"CI-pad-v3", "CARPE_V4_JKR_105", "true", "true", "false", "v4"},
                {"CI_pad_001", "CARPE_V4b_JKR_105", "true", "true", "true", "v4b"},
                {"CI_pad_v4", "X_V4b_FANTIC_2", "true", "true", "true", "v4b_fantic"},
                {"CI_pad_v5", "CARPE_V5_105", "false", "false", "false", "none"},
        };
        for (String[] c : cases) {
            // Root is false in every case, so these answers depend only on the model and the
            // display id.
            Host.device(c[0], c[1], false);
            assertEquals(c[0], Boolean.parseBoolean(c[2]), MainActivity.isCiPad());
            assertEquals(c[1], Boolean.parseBoolean(c[3]), MainActivity.isRootedSeries());
            assertEquals(c[1], Boolean.parseBoolean(c[4]), MainActivity.isUbloxM9Chip());
            assertEquals(c[1], c[5], MainActivity.getDeviceModelId());
        }
    }
}
