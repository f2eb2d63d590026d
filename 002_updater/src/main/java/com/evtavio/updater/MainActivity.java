/*
 * Acts as the launcher screen. It checks the device model, and on a supported tablet it wires four
 * animated cards that open the screen, app shelf, system update and power activities. Each time
 * the activity resumes, the pending-update badges are drawn from the static state in AppUpdates
 * and OSUpdates. After that they are kept current through listener callbacks, which are registered
 * in onResume and removed in onPause. onResume also asks WorkersManager for an update check when
 * either check has not run yet, and starts the foreground Service if it is not already running.
 * Static helpers read Build.MODEL and Build.DISPLAY so other screens can branch on the device
 * series.
 */
package com.evtavio.updater;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.evtavio.updater.API.AppUpdates;
import com.evtavio.updater.API.AppUpdatesListener;
import com.evtavio.updater.API.OSUpdates;
import com.evtavio.updater.API.OsUpdatesListener;
import com.evtavio.updater.API.WorkersManager;
import com.evtavio.updater.ChecksAndSetup.Setup;
import com.evtavio.updater.Service.Service;
import com.evtavio.updater.Utils.ServiceUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.topjohnwu.superuser.Shell;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class MainActivity extends AppCompatActivity implements AppUpdatesListener, OsUpdatesListener {

    private CardView ScreenOptions, Updates;
    private ConstraintLayout Apps_Pending_Updates;
    private TextView Apps_Pending_Count;
    private CardView SystemUpdate;
    private ConstraintLayout System_Pending_Update;
    private TextView System_Pending_Count;
    private CardView Power;

    static {
        //Verify if running on supported root series eg V4 and V4b
        if(isRootedSeries()){
            //Set Default Builder with stderr redirected and 10 seconds timeout
            Shell.setDefaultBuilder(Shell.Builder.create().setFlags(Shell.FLAG_REDIRECT_STDERR).setTimeout(10));
        }
    }

    /**
     * Matches Build.MODEL exactly against three model strings. Any other model, even a close
     * spelling variant, gives false, and onCreate then shows only the incompatibility dialog.
     */
    public static boolean isCiPad() {
        switch (Build.MODEL){
            case "CI-pad-v3":
            case "CI_pad_001":
            case "CI_pad_v4":
                return true;
            default:
                return false;
        }
    }

    /**
     * Tests Build.DISPLAY for substrings, so any build string that contains one of the three
     * markers counts. The static block and PowerCharge use this to decide whether root-only
     * features are set up or shown.
     */
    public static boolean isRootedSeries(){
        return Build.DISPLAY.contains("V4b_FANTIC") || Build.DISPLAY.contains("V4_JKR") || Build.DISPLAY.contains("V4b_JKR");
    }

    /**
     * Checks only the two V4b markers, a subset of isRootedSeries. A display string with V4_JKR is
     * rooted but returns false here.
     */
    public static boolean isUbloxM9Chip(){
        return Build.DISPLAY.contains("V4b_FANTIC") || Build.DISPLAY.contains("V4b_JKR");
    }

    /**
     * Returns a short series id from the same markers, checked in order with the first match
     * winning. A build with none of them gets "none", even when isCiPad is true.
     */
    public static String getDeviceModelId(){
        if(Build.DISPLAY.contains("V4b_JKR")){
            return "v4b";
        } else if(Build.DISPLAY.contains("V4_JKR")){
            return "v4";
        } else if(Build.DISPLAY.contains("V4b_FANTIC")) {
            return "v4b_fantic";
        } else {
            return "none";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //First Line
        ScreenOptions = findViewById(R.id.UpdateButton);
        Updates = findViewById(R.id.Updates);
        Apps_Pending_Updates = findViewById(R.id.Apps_Pending_Updates);
        Apps_Pending_Count = findViewById(R.id.Apps_Pending_Count);
        //Second Line
        SystemUpdate = findViewById(R.id.ResetButton);
        System_Pending_Update = findViewById(R.id.System_Pending_Update);
        System_Pending_Count = findViewById(R.id.System_Pending_Count);
        //Third Line
        Power = findViewById(R.id.SystemInformation);

        //Show an incompatibility dialog if we are not running on a CiPad!
        if(!isCiPad()) {
            new LovelyStandardDialog(this)
                    .setTopColor(getResources().getColor(R.color.colorAccent))
                    .setButtonsColor(getResources().getColor(R.color.colorAccent))
                    .setTopTitleColor(getResources().getColor(R.color.colorPrimary))
                    .setIcon(R.drawable.ic_logo_white)
                    .setCancelable(false)
                    .setTitle("Software not Compatible with Device")
                    .setMessage("This software is only for CARPE CiPad, your current device is not supported!")
                    .setPositiveButton("Ok", v -> {
                        finish();
                    })
                    .show();
        } else {
            // Both badges start hidden; onResume or the listener callbacks show them once the
            // values are known.
            Apps_Pending_Updates.setVisibility(View.INVISIBLE);
            System_Pending_Update.setVisibility(View.INVISIBLE);

            // Each card plays a 100 ms zoom-out, then a zoom-in delayed by 100 ms. The activity
            // start is posted 200 ms later, after both animations (100 + 100 ms) have run. This
            // card opens Screen.
            ScreenOptions.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(ScreenOptions);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .delay(100)
                        .repeat(0)
                        .playOn(ScreenOptions);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Intent intent = new Intent(this, Screen.class);
                    startActivity(intent);
                }, 200);
            });

            // Same animation and 200 ms delay; opens AppShelf.
            Updates.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(Updates);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .delay(100)
                        .repeat(0)
                        .playOn(Updates);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Intent intent = new Intent(this, AppShelf.class);
                    startActivity(intent);
                }, 200);
            });

            // Opens the SystemUpdate activity. The class name is fully qualified because the
            // CardView field SystemUpdate shadows the simple name inside this class.
            SystemUpdate.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(SystemUpdate);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .delay(100)
                        .repeat(0)
                        .playOn(SystemUpdate);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Intent intent = new Intent(this, com.evtavio.updater.SystemUpdate.class);
                    startActivity(intent);
                }, 200);
            });

            // Same timing; opens PowerCharge.
            Power.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(Power);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .delay(100)
                        .repeat(0)
                        .playOn(Power);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Intent intent = new Intent(this, PowerCharge.class);
                    startActivity(intent);
                }, 200);
            });
        }

        new Setup(this).StartupCheck(this);
        Log.v("CarpeStartUp", "Startup Checks Passed");
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Start here parts affected by listeners
        if(isCiPad()){
            // For example, an APP_UPDATES_NUMBER of 3 shows the badge with the text "3"; zero or a
            // negative count hides it.
            if(AppUpdates.APP_UPDATES_NUMBER > 0){
                if(Apps_Pending_Updates != null)
                    Apps_Pending_Updates.setVisibility(View.VISIBLE);
                if(Apps_Pending_Count != null)
                    Apps_Pending_Count.setText(""+AppUpdates.APP_UPDATES_NUMBER);
            } else {
                if(Apps_Pending_Count != null)
                    Apps_Pending_Updates.setVisibility(View.INVISIBLE);
            }

            // The system badge shows "!" rather than a count, since OSUpdates exposes only a flag.
            if(OSUpdates.OS_UPDATE_AVAILABLE){
                System_Pending_Count.setText("!");
                System_Pending_Update.setVisibility(View.VISIBLE);
            } else
                System_Pending_Update.setVisibility(View.INVISIBLE);

            // Requests the update worker on every resume until both checks have completed.
            if(!AppUpdates.APP_UPDATES_CHECKED || !OSUpdates.OS_UPDATES_CHECKED){
                WorkersManager.declareApiUpdatesWorker(this, true, 1);
            }

            // Non-rooted builds start the service unconditionally. On rooted builds it starts only
            // when Shell.rootAccess reports that a root shell is available.
            if(!isRootedSeries() || Shell.rootAccess()) {
                if (!ServiceUtils.isMyServiceRunning(this)) {
                    startForegroundService(new Intent(this, Service.class));
                }
            }

            Log.v("CarpeStartUp", "Main Listeners Adding");
            // Registration comes after the badges are drawn and is paired with removal in onPause,
            // so callbacks arrive only while the activity is in the foreground.
            AppUpdates.addListener(this);
            OSUpdates.addListener(this);
            Log.v("CarpeStartUp", "Main Listeners Done");
        }
    }

    @Override
    protected void onPause() {
        // Listeners are removed before super.onPause, so no badge update is posted once the
        // activity leaves the foreground.
        AppUpdates.removeListener(this);
        OSUpdates.removeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void newAppUpdates(int appUpdates) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if(appUpdates > 0){
                if(Apps_Pending_Updates != null)
                    Apps_Pending_Updates.setVisibility(View.VISIBLE);
                if(Apps_Pending_Count != null)
                    Apps_Pending_Count.setText(""+appUpdates);
            } else {
                if(Apps_Pending_Count != null)
                    Apps_Pending_Updates.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void newOSUpdates(boolean osUpdate) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if(osUpdate){
                if(System_Pending_Count != null)
                    System_Pending_Count.setText("!");
                if(System_Pending_Update != null)
                    System_Pending_Update.setVisibility(View.VISIBLE);
            } else {
                if(System_Pending_Update != null)
                    System_Pending_Update.setVisibility(View.INVISIBLE);
            }
        });
    }
}
