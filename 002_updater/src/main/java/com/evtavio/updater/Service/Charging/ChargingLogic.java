/*
 * Handles each battery sample in two stages: voltage-based power handling, then a smoothed battery
 * level that also selects the charging profile. doLogic compares voltage with fixed thresholds.
 * Low voltage dims the screen, disables auto-turn-on and may shut the device down, and higher
 * voltage undoes those changes. getUserLevelAndDoProfile then averages a rolling sample list,
 * moves the level toward that average in small steps, broadcasts it and asks AccHelper for a
 * profile. Samples, the brightness to restore, the shutdown count and the stop latch persist
 * between calls, so one instance must receive the samples in order.
 */
package com.evtavio.updater.Service.Charging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.evtavio.updater.Service.AutoPowerManager;
import com.evtavio.updater.Service.Service;

import java.io.IOException;
import java.util.ArrayList;

public class ChargingLogic {

    private final AutoPowerManager autoPowerManager;
    private final SharedPreferences pref;
    private final Context context;
    private final AccHelper accHelper;
    /**
     * Brightness to put back when voltage recovers. It is captured only on the first dimming step,
     * so it keeps the user's value rather than an intermediate cap.
     */
    private int prevBright = 255;
    private boolean needsBrightResume = false;
    /**
     * Counts consecutive qualifying calls at or below 3.43 V; it is cleared whenever voltage is at
     * least 3.56.
     */
    private int shutdownCounts = 0;
    private boolean disabledAutoTurnOn;
    /**
     * Rolling sample window, created on first use, that never holds more than 50 entries.
     */
    private ArrayList<Integer> batteryAvgList = null;
    private boolean skipCount = false;
    /**
     * Latch set when charging is stopped above the upper limit; while it is set, charging stays
     * stopped until capacity or level falls below 62.
     */
    private boolean waitingOn60 = false;
    /**
     * Time of the last extra level step; the current-driven steps are spaced at least 5 seconds
     * apart.
     */
    private long lastLevelUpdate = 0;


    public ChargingLogic(Context appContext, AutoPowerManager autoPowerManager, SharedPreferences pref) {
        this.autoPowerManager = autoPowerManager;
        context = appContext;
        // The field opens the CARPE_MANAGER file from the context, while the initial
        // disabledAutoTurnOn value below is read from the pref argument.
        this.pref = appContext.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);
        accHelper = new AccHelper();
        disabledAutoTurnOn = pref.getBoolean("disabledAutoTurnOff",false);

    }

    /**
     * Voltage falls into three zones. Below 3.68 the low-voltage actions run; from 3.68 to 3.72
     * only the shutdown count is cleared; above 3.72 the low-voltage changes are undone. The gap
     * between thresholds stops a voltage hovering near one of them from flipping settings on every
     * sample.
     */
    public int doLogic(double voltage, int current, int capacity, int pluggedInType, double cellVoltage, int currentNow, int level, boolean chargerConnected, boolean wirelessCharging, boolean  applyManually, boolean userLimited, boolean chargingHot){
        //Auto Turn - Off
        if (voltage < 3.68) {
            lowVoltageAction(voltage, current);
        } else {
            shutdownCounts = 0;
            //Auto Turn - On
            if (voltage > 3.72){
                // Auto-turn-on is re-enabled only if the AutoTurnOn preference allows it; the
                // preference defaults to true.
                if (pref.getBoolean("AutoTurnOn", true)){
                    autoPowerManager.setAutoTurnOn(true);
                }
                // Clears the flag that lowVoltageAction persisted, so the preference is written
                // once per recovery.
                if(disabledAutoTurnOn){
                    pref.edit().putBoolean("disabledAutoTurnOff",false).apply();
                    disabledAutoTurnOn = false;
                }
                if (Settings.System.canWrite(context)) {
                    // Brightness is restored once, to the value it had before it was first lowered.
                    if (needsBrightResume) {
                        needsBrightResume = false;
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, prevBright);
                    }
                }
            }
        }

        //Calibrate Battery level and limit charging
        return getUserLevelAndDoProfile(capacity, pluggedInType, cellVoltage, currentNow, level, chargerConnected, wirelessCharging, applyManually, userLimited, chargingHot);
    }

    /**
     * Disables auto-turn-on and persists that once, then caps brightness by band: 40 below 3.56,
     * 127 up to 3.60, and 200 otherwise. A cap only ever lowers brightness. Example: at 3.65 with
     * brightness 255, prevBright becomes 255 and brightness 200; a later sample at 3.58 lowers it
     * to 127 while prevBright stays 255.
     */
    private void lowVoltageAction(double voltage, int current) {
        if (AutoPowerManager.AUTO_TURN_ON) {
            autoPowerManager.setAutoTurnOn(false);
            if (!disabledAutoTurnOn){
                pref.edit().putBoolean("disabledAutoTurnOff",true).apply();
                disabledAutoTurnOn = true;
            }
        }
        //Brightness
        if (voltage < 3.56) {
            if (Settings.System.canWrite(context)) {
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) > 40) {
                    if (!needsBrightResume) prevBright = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                    needsBrightResume = true;
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40);
                }
            }

            //auto shutdown if very low voltage, but give the service time to start up and calibrate battery
            if (current < 0) {
                criticalLowVoltageActions(voltage);
            }
        } else if (voltage <= 3.60) {
            //Auto Turn - Off
            shutdownCounts = 0;
            if (Settings.System.canWrite(context)) {
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) > 127) {
                    if (!needsBrightResume) prevBright = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                    needsBrightResume = true;
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 127);
                }
            }
        } else {
            shutdownCounts = 0;
            if (Settings.System.canWrite(context)) {
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) > 200) {
                    if (!needsBrightResume) prevBright = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                    needsBrightResume = true;
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
                }
            }
        }
    }

    /**
     * Requires the service to have been running for more than 15 seconds and voltage at or below
     * 3.43. The count becomes 1, 2 and 3 on the first three such calls, and the fourth call runs
     * svc power shutdown. If the command cannot be started, the exception is only printed.
     */
    private void criticalLowVoltageActions(double voltage) {
        if (System.currentTimeMillis() - Service.SERVICE_ON_CREATE_TIME > 15000) {
            if (voltage <= 3.43){
                if (shutdownCounts > 2) {
                    try {
                        Runtime.getRuntime().exec("svc power shutdown");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    shutdownCounts++;
                }
            }
        }
    }


    private int getUserLevelAndDoProfile(int capacity, int pluggedInType, double cellVoltage, int current, int level, boolean chargerConnected, boolean wirelessCharging, boolean  applyManually, boolean userLimited, boolean chargingHot) {
        if(batteryAvgList == null){
            batteryAvgList = new ArrayList<>();
        }

        if (batteryAvgList.size() >= 50){
            batteryAvgList.remove(0);
        }

        // Toggle so that only every second call adds a sample: the first call is skipped and the
        // second adds. Because removal happens before the add, a full list settles between 49 and
        // 50 entries.
        if (!skipCount){
            skipCount = true;
        } else {
            //add the uncalibrated level of every second sample to the list
            batteryAvgList.add(Convertions.getUncalibrated(current, cellVoltage));
            skipCount = false;
        }

        // Averaging starts only with more than 10 samples, which the skip pattern first reaches on
        // the 22nd call; until then the incoming level passes through with clamping only.
        if (batteryAvgList.size() > 10) {
            //create an average of battery level
            int battery = 0;
            for (int j = 0; j < batteryAvgList.size(); j++) {
                battery = battery + batteryAvgList.get(j);
            }
            // Integer division truncates; for example, samples summing to 1109 over 11 entries
            // give 100, which is then clamped to 99.
            battery = battery / batteryAvgList.size();

            if (battery > 99) battery = 99;
            if (battery < 1) battery = 1;

            // Upward moves always take one step. A second step follows when current is positive
            // and 5 seconds have passed, or when the gap after the first step is still over 10.
            // Example: level 50 with an average of 65 becomes 51, leaving a gap of 14, so it
            // becomes 52.
            if (battery > level){
                level++;
                int difference =  battery - level;

                if (current > 0 && System.currentTimeMillis() - lastLevelUpdate > 5000){
                    level++;
                    lastLevelUpdate = System.currentTimeMillis();
                } else if (difference > 10) {
                    level++;
                    lastLevelUpdate = System.currentTimeMillis();
                }
            } else if (battery < level) {
                int difference =  level - battery;

                if (current < 0 && System.currentTimeMillis() - lastLevelUpdate > 5000){
                    level--;
                    lastLevelUpdate = System.currentTimeMillis();
                } else if (difference > 10) {
                    level--;
                    lastLevelUpdate = System.currentTimeMillis();
                }
            }
        }

        // Clamps to 1 through 100 whether or not averaging ran, because the incoming level is not
        // bounded anywhere else.
        if (level < 1) {
            level = 1;
        }
        if (level > 100) {
            level = 100;
        }

        Intent batteryBroadcast = new Intent("com.evtavio.updater.batterylevel");
        batteryBroadcast.putExtra("battery_level",  level+"");
        context.sendBroadcast(batteryBroadcast);

        // Charging is unconditional when applyManually is false, on wireless charging, or when
        // capacity or level is below 62. Above 80 capacity and 85 level, charging stops and the
        // latch is set. Between those bounds the hot or cold profile applies above 65 capacity and
        // 70 level, otherwise charging is unconditional, unless the latch keeps it stopped.
        if(applyManually) {

            if (wirelessCharging) {
                waitingOn60 = false;
                accHelper.setChargingUnconditionally();
            } else if (capacity >= 62 && level >= 62) {
                // Example: capacity 81 and level 86 stop charging. If level then drifts to 75 it
                // stays stopped through the latch; only a drop below 62 clears the latch and
                // resumes charging.
                if (capacity > 80 && level > 85) { //stop charging and wait until the level drops again
                    accHelper.setChargingStopped();
                    waitingOn60 = true;
                } else if (!waitingOn60) {
                    if (capacity > 65 && level > 70) {
                        if (chargingHot) {
                            accHelper.setChargingHot();
                        } else {
                            accHelper.setChargingCold();
                        }
                    } else {
                        accHelper.setChargingUnconditionally();
                    }
                } else {
                    accHelper.setChargingStopped();
                }
            } else {
                accHelper.setChargingUnconditionally();
                waitingOn60 = false;
            }
        } else {
            accHelper.setChargingUnconditionally();
            waitingOn60 = false;
        }

        // The returned level is the same value that was broadcast above.
        return level;
    }

}
