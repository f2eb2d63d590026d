/*
 * Robolectric tests of the Screen settings activity and the overlay window the background Service
 * shows for it. open() starts the service and the activity. overlays() collects only
 * application-overlay views from the shadow window manager, and assertOverlay checks there is
 * exactly one, with the expected keep-screen-on flag and orientation. defaults() restores the
 * static ScreenManager fields, so the second test can rebuild a fresh process state from stored
 * preferences alone.
 */
package com.evtavio.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.SwitchCompat;

import com.evtavio.updater.Service.ScreenManager;
import com.evtavio.updater.Service.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Service service;

    @Before
    public void setUp() {
        Host.device("CI_pad_001", "CARPE_CI_105", false);
        // Overlay permission is granted so that the service can add its window.
        ShadowSettings.setCanDrawOverlays(true);
        defaults();
    }

    private static void defaults() {
        ScreenManager.SCREEN_ALWAYS_ON = false;
        ScreenManager.SCREEN_LOCK_ROTATION = false;
        ScreenManager.SCREEN_ORIENTATION = 2;
    }

    @After
    public void stopService() {
        // Pending service work runs before the service is destroyed, so no queued task outlives
        // the test.
        shadowOf(service.getServiceHandler().getLooper()).idle();
        service.onDestroy();
    }

    private Screen open() throws Exception {
        app.startService(new Intent(app, Service.class));
        service = (Service) Host.startServices().get(0);
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    private List<View> overlays() {
        // removeIf works on a copy, not on the shadow's own view list.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        // Views of any other window type are dropped.
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    private void assertOverlay(boolean keepScreenOn, int orientation) {
        assertEquals(1, overlays().size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(keepScreenOn, (params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(orientation, params.screenOrientation);
    }

    @Test
    public void switchesAndOrientationDriveTheOverlay() throws Exception {
        // Auto-rotate starts off so the test can see locking switch it on.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Screen screen = open();
        SwitchCompat alwaysOn = screen.findViewById(R.id.ScreenAlwaysOnSwitch), lock = screen.findViewById(R.id.LockRotationSwitch);
        // No overlay exists while both switches are off.
        assertTrue(overlays().isEmpty());

        alwaysOn.setChecked(true);
        // Always-on alone keeps the screen on and follows the sensor.
        assertOverlay(true, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        View window = overlays().get(0);
        lock.setChecked(true);
        // Locking applies the orientation value restored by defaults() and shows the rotation
        // picker.
        assertOverlay(true, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.SelectRotation).getVisibility());
        // Locking also writes 1 to the system auto-rotate setting.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        screen.findViewById(R.id.Portrait).performClick();
        assertOverlay(true, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // With always-on off but rotation still locked, the overlay stays only to hold the
        // orientation.
        alwaysOn.setChecked(false);
        assertOverlay(false, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The same view is updated in place, not removed and added again.
        assertSame(window, overlays().get(0));
        lock.setChecked(false);
        // With both switches off, the overlay is removed and the picker hidden.
        assertTrue(overlays().isEmpty());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.SelectRotation).getVisibility());
    }

    @Test
    public void storedOptionsComeBackAfterARestart() throws Exception {
        Screen screen = open();
        ((SwitchCompat) screen.findViewById(R.id.LockRotationSwitch)).setChecked(true);
        screen.findViewById(R.id.Landscape).performClick();
        ((SwitchCompat) screen.findViewById(R.id.ScreenAlwaysOnSwitch)).setChecked(true);
        SharedPreferences pref = app.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("LockRotation", false) && pref.getBoolean("ScreenAlwaysOn", false));
        // Landscape is stored as Orientation 0.
        assertEquals(0, pref.getInt("Orientation", -1));

        // A new process: defaults in memory, no overlay, no pending start.
        stopService();
        // Once the memory state, the overlays and the recorded starts are cleared, the new service
        // can rebuild the overlay only from preferences.
        defaults();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View overlay : overlays()) wm.removeView(overlay);
        shadowOf(app).clearStartedServices();
        Screen again = open();
        // The restored overlay keeps the screen on in landscape, and the switches and picker match
        // the stored options.
        assertOverlay(true, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertTrue(((SwitchCompat) again.findViewById(R.id.ScreenAlwaysOnSwitch)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.LockRotationSwitch)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.SelectRotation).getVisibility());
    }
}
