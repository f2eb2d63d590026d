/*
 * Enforces two display options, an orientation lock and keep-screen-on, through a single overlay
 * window whose layout params carry the orientation and the keep-on flag. The three settings are
 * static fields loaded from shared preferences when the class is built. Each setter saves its
 * value and then calls applyScreenOptions, which adds, updates or removes that overlay. Without
 * the draw-over-apps permission nothing is changed.
 */
package com.evtavio.updater.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.evtavio.updater.R;

public class ScreenManager {

    /**
     * An index from 0 to 3 (see the switch below), defaulting to 2; static, so it is shared and
     * reloaded by every instance.
     */
    public static int SCREEN_ORIENTATION;
    public static boolean SCREEN_LOCK_ROTATION = false;
    public static boolean SCREEN_ALWAYS_ON = false;

    private final Context context;
    private final WindowManager mWindowManager;
    private final SharedPreferences pref;
    /**
     * The attached overlay, or null when neither option is active; it lets later calls update or
     * remove the same window.
     */
    private View mOverlayView;
    public ScreenManager(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);
        this.mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        SCREEN_ORIENTATION = pref.getInt("Orientation", 2);
        SCREEN_LOCK_ROTATION = pref.getBoolean("LockRotation", false);
        SCREEN_ALWAYS_ON = pref.getBoolean("ScreenAlwaysOn", false);

        applyScreenOptions();
    }
    /**
     * Rebuilds the params each time from the static flags. For example, lock off and always-on on
     * gives keep-screen-on flags with SCREEN_ORIENTATION_SENSOR. With both off, the overlay is
     * removed.
     */
    private void applyScreenOptions(){
        // Without overlay permission the call returns without change, leaving any existing overlay
        // as it was.
        if (Settings.canDrawOverlays(context)) {
            WindowManager.LayoutParams params;

            if (SCREEN_ALWAYS_ON) {
                //Screen Always On Overlay
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        PixelFormat.RGBA_8888);
            } else {
                //Lock Rotation Overlay
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888);
            }

            // The overlay is needed if either option is on; the lock supplies the orientation and
            // always-on supplies the flag.
            if (SCREEN_LOCK_ROTATION || SCREEN_ALWAYS_ON) {
                if (SCREEN_LOCK_ROTATION) {
                    // Turns on auto-rotate in system settings, which needs permission to write
                    // settings; without it the overlay alone locks the orientation.
                    if (Settings.System.canWrite(context))
                        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                    // Stored orientation is an index: 0 landscape, 1 portrait, 2 reverse landscape, 3 reverse portrait
                    switch (SCREEN_ORIENTATION) {
                        case 0:
                            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case 1:
                            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case 2:
                            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        case 3:
                            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                    }
                } else {
                    // With only always-on active, the overlay follows the sensor so that it does
                    // not force an orientation.
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                }

                // An existing overlay is updated in place, so toggling options never stacks
                // windows.
                if (mOverlayView != null) {
                    mWindowManager.updateViewLayout(mOverlayView, params);
                } else {
                    mOverlayView = LayoutInflater.from(context).inflate(R.layout.hud, null);
                    mWindowManager.addView(mOverlayView, params);
                }

            } else {
                if (mOverlayView != null) {
                    mWindowManager.removeView(mOverlayView);
                    mOverlayView = null;
                }
            }
        }
    }

    public void setScreenAlwaysOn(boolean isSet){
        SCREEN_ALWAYS_ON = isSet;
        pref.edit().putBoolean("ScreenAlwaysOn",SCREEN_ALWAYS_ON).apply();
        applyScreenOptions();
    }

    public void setScreenOrientationLock(boolean isSet){
        SCREEN_LOCK_ROTATION = isSet;
        pref.edit().putBoolean("LockRotation",SCREEN_LOCK_ROTATION).apply();
        applyScreenOptions();
    }

    /**
     * No range check is done here; the index is stored as given and an unknown value falls through
     * the switch.
     */
    public void setScreenOrientation(int orientation){
        SCREEN_ORIENTATION = orientation;
        pref.edit().putInt("Orientation",SCREEN_ORIENTATION).apply();
        applyScreenOptions();

    }
}
