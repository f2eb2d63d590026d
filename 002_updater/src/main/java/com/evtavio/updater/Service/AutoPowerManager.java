/*
 * Watches the charging state passed to isCharging and, while auto turn-off is enabled, counts
 * calls that report no charging. Once 15 such calls have built up, it shows a full-screen overlay
 * that counts down from 20 and then runs "svc power shutdown". Charging again, the Cancel button
 * or turning the option off removes the overlay and resets the counters. The auto turn-on option
 * works differently: as root, it copies one of two bundled init.rc assets over /init.rc. Both
 * options live in static flags that the constructor reloads from the shared preferences.
 */
package com.evtavio.updater.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evtavio.updater.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.topjohnwu.superuser.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AutoPowerManager {

    /**
     * Static, so every instance shares it and each new instance overwrites it from the
     * "AutoTurnOn" preference, which defaults to true.
     */
    public static boolean AUTO_TURN_ON;
    public static boolean AUTO_TURN_OFF = false;

    private final Context context;
    private final SharedPreferences pref;
    /**
     * Counts isCharging(false) calls made after the 6-second start-up window; it is reset by
     * charging, by a setting change and by removeShutdownMessage.
     */
    private int noChargeCounter = 0;
    private View ShutDownMessage = null;
    private WindowManager.LayoutParams params;
    private final WindowManager mWindowManager;
    /**
     * Countdown steps left while the overlay is shown; it is reset to 20 on every show and remove.
     */
    private int shutdownCounter = 20;
    private TextView center_text = null;
    /**
     * Set only by the Cancel button, and it stops the overlay from reappearing until charging
     * resumes or a setting is changed.
     */
    boolean CanceledShutdown = false;
    public AutoPowerManager(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);
        this.mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        AUTO_TURN_OFF = pref.getBoolean("AutoTurnOff", false);
        AUTO_TURN_ON = pref.getBoolean("AutoTurnOn",true);
    }

    /**
     * Each call is one step. Overlay absent: calls 1 to 14 only raise noChargeCounter, and call 15
     * shows the overlay. Overlay present: calls lower shutdownCounter 20→19…→0 and update the
     * text, and the next call after 0 removes the overlay and shuts down, so there are 21 calls
     * after it appears.
     */
    public void isCharging(boolean isOn){
        if(AutoPowerManager.AUTO_TURN_OFF){
            if(!isOn) {
                // Calls within 6000 ms of Service.onCreate are ignored, so the first readings
                // after start-up never count toward shutdown.
                if (System.currentTimeMillis() - Service.SERVICE_ON_CREATE_TIME > 6000) {
                    noChargeCounter++;
                    // All three must be set for the countdown branch; removeShutdownMessage nulls
                    // the view and text together.
                    if (mWindowManager != null && ShutDownMessage != null && center_text != null) {
                        if (shutdownCounter == 0) {
                            removeShutdownMessage();
                            try {
                                Runtime.getRuntime().exec("svc power shutdown");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            shutdownCounter--;
                            center_text.setText("The system will automatically shutdown in "+ shutdownCounter +" seconds");
                        }
                    } else {
                        if (noChargeCounter >= 15 && ShutDownMessage == null && !CanceledShutdown) {
                            showShutDownMessage();
                        }
                    }
                }
            }else{
                // Any charging report ends the sequence, clearing a cancel so that a later unplug
                // can warn again.
                CanceledShutdown = false;
                noChargeCounter = 0;
                if(ShutDownMessage != null)
                    removeShutdownMessage();
            }
        }else{
            // With auto turn-off disabled, any open overlay is closed, which is how
            // setAutoTurnOffPermanent(false) takes effect on a visible warning.
            if (ShutDownMessage != null && center_text != null) {
                noChargeCounter = 0;
                CanceledShutdown = false;
                removeShutdownMessage();
            }

        }
    }

    /**
     * Persists the choice and resets cancel and counter but leaves an open overlay; the next
     * isCharging call closes it if the option is now off.
     */
    public void setAutoTurnOffPermanent(boolean isOn){
        AUTO_TURN_OFF = isOn;
        pref.edit().putBoolean("AutoTurnOff", AUTO_TURN_OFF).apply();
        CanceledShutdown = false;
        noChargeCounter = 0;

    }

    /**
     * Persists the flag and always rewrites /init.rc, even if the value is unchanged.
     */
    public void setAutoTurnOnPermanent(boolean isOn){
        AUTO_TURN_ON = isOn;
        pref.edit().putBoolean("AutoTurnOn", AUTO_TURN_ON).apply();
        applyAutoTurnOn(AUTO_TURN_ON);
    }


    /**
     * Changes the flag in memory only, without saving it, and touches /init.rc only when the value
     * actually changes.
     */
    public void setAutoTurnOn(boolean isOn){
        if(AUTO_TURN_ON != isOn){
            AUTO_TURN_ON = isOn;
            applyAutoTurnOn(AUTO_TURN_ON);
        }
    }

    /**
     * The layout params are built once and reused, but the view is inflated fresh on each show.
     * The flags keep the screen on without taking focus or blocking touches outside the window.
     */
    private void showShutDownMessage(){
        shutdownCounter = 20;
        if(params == null) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.RGBA_8888);
        }
        ShutDownMessage = LayoutInflater.from(context).inflate(R.layout.shutdown_message, null);
        ConstraintLayout mCancelButton = ShutDownMessage.findViewById(R.id.Cancel_button);
        ConstraintLayout mStartAltButton = ShutDownMessage.findViewById(R.id.Altstart_button);
        center_text = ShutDownMessage.findViewById(R.id.center_text);
        mCancelButton.setOnClickListener((view) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(mCancelButton);
            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(mCancelButton);

            // Acting after 200 ms covers the two 100 ms zoom animations before the view is
            // removed.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                CanceledShutdown = true;
                removeShutdownMessage();
            }, 200);
        });
        // This button skips the rest of the countdown and shuts down straight away, with the same
        // 200 ms delay.
        mStartAltButton.setOnClickListener((view) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(mStartAltButton);
            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(mStartAltButton);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                removeShutdownMessage();
                try {
                    Runtime.getRuntime().exec("svc power shutdown");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }, 200);
        });
        mWindowManager.addView(ShutDownMessage, params);
    }

    /**
     * The counters are reset even when no overlay is attached, so callers can use it as a plain
     * reset.
     */
    private void removeShutdownMessage(){
        if(mWindowManager != null && ShutDownMessage != null) {
            mWindowManager.removeView(ShutDownMessage);
            ShutDownMessage = null;
            center_text = null;
        }
        this.noChargeCounter = 0;
        this.shutdownCounter = 20;
    }

    /**
     * Picks the asset by flag, copies it into the app's files directory and, if the copy exists,
     * remounts / read-write as root, copies it over /init.rc and remounts read-only. Any failure,
     * such as a missing asset, is only logged.
     */
    private void applyAutoTurnOn(boolean isActive){
        String fileName;
        if(isActive) {
            fileName = "init.rc_turn_on";
        }else {
            fileName ="init.rc_no_turn_on";
        }
        AssetManager mgr = context.getAssets();
        String outFileName = context.getFilesDir() + "/" + fileName;
        OutputStream os = null;
        InputStream is = null;
        try {
            is = mgr.open(fileName);
            os = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            is.close();
            os.flush();
            os.close();
            File file = new File(outFileName);
            if (file.exists()) {
                //Mount RW Partition //(Root)
                Shell.su("mount -o remount,rw /").exec();
                //Copy File
                Shell.su("cp -r " + outFileName + " /init.rc").exec();
                //Mount RO Partition //(Root)
                Shell.su("mount -o remount,ro /").exec();
            }
        } catch (Exception e) {
            Log.v("AutoPowerManager", "Error Copy FW " + e.getMessage());
        }

    }
}
