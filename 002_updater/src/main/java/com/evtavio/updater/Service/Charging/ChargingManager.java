/*
 * Tracks battery state reported through a BatteryLevelListener callback and, where
 * MainActivity.isRootedSeries() is true, keeps its own display level that it forces on the system
 * with root dumpsys battery commands. ReportBattery stores each reading and derives a 0 to 100
 * voltage percentage; on rooted devices it also derives a current-corrected level and a
 * calibration flag. clockedAction is the repeated step. It refreshes the current and resets
 * AccHelper charging profiles after runs of qualifying readings. It then runs ChargingLogic after
 * a short warm-up, saves and applies the result, and passes the readings to AutoPowerManager and
 * every registered listener. The display level, AI flag and display strings are static, so all
 * instances share them.
 */
package com.evtavio.updater.Service.Charging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;

import com.evtavio.updater.ChecksAndSetup.AccServiceCheck;
import com.evtavio.updater.MainActivity;
import com.evtavio.updater.Service.AutoPowerManager;
import com.evtavio.updater.Utils.BatteryLevelListener;
import com.topjohnwu.superuser.Shell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChargingManager implements BatteryLevelListener.BatteryLevelInterface {

    public static String CURRENT_NOW_STRING = "";
    public static String BATTERY_VOLTAGE_STRING = "";
    public static String BATTERY_TEMPERATURE_STRING = "";
    /**
     * On rooted devices the constructor reloads AI_CHARGE and USER_DISPLAY_BAT_LEVEL from
     * preferences. USER_DISPLAY_BAT_LEVEL is the percentage pushed to the system and defaults to
     * 100 when nothing was saved.
     */
    public static boolean AI_CHARGE = true;
    public static String USER_BAT_LEVEL = "";
    public static int USER_DISPLAY_BAT_LEVEL = 100;
    /**
     * kernelBatteryLevel is the level as reported. calculatedBatteryLevel is only updated on
     * rooted devices, from the voltage percentage corrected by Convertions. currentNow is in mA.
     */
    public int calculatedBatteryLevel = 0, kernelBatteryLevel = 0, currentNow = 0;
    public double batteryVoltage = 0.0;
    public boolean chargingVoltageBased = true, chargingKernelBased = true;
    public int batteryTemperature = 0;
    public boolean batteryHot = false;
    public int batteryCapacity = 0;
    public boolean chargingUsb = false;
    private final BatteryLevelListener batteryLevelListener;
    private final BatteryManager batteryManager;
    private final AutoPowerManager autoPowerManager;
    private final AccHelper accHelper;
    private final ChargingLogic chargingLogic;
    public String chargingSourceString = "";
    /**
     * Cleared when the kernel level and the calculated level differ by more than 20; nothing in
     * this class sets it back to true.
     */
    public boolean kernelCalibrated = true;
    private final Context context;
    private final SharedPreferences pref;
    private List<ChargingManagerInterface> chargingInterfaces;
    /**
     * Time of the last ReportBattery call; 0 means no report yet, which blocks the current refresh
     * and ChargingLogic in clockedAction.
     */
    private long lastBatPing = 0L;
    private int chargeLogicDelay = 5;
    private boolean onBootFirstBatLevelUpdate = false;
    private boolean screenON = true;
    /**
     * Counts consecutive clockedAction calls that met a reset condition; each counter drops to 0
     * as soon as its condition fails.
     */
    private int tries = 0, notChargingTries = 0;
    private boolean checkedAcc = false;
    public double voltagePercentCalculated = 0.0;

    public ChargingManager(Context context, Handler threadHandler, AutoPowerManager autoPowerManager) {
        Log.v("CarpeStartUp", "NEW ChargingManager Instance");
        this.context = context;
        pref = context.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);
        accHelper = new AccHelper();
        this.autoPowerManager = autoPowerManager;
        chargingLogic = new ChargingLogic(context, autoPowerManager, pref);
        // On rooted devices the charging profile is set unconditionally at start, and the shared
        // AI flag and display level are restored from saved values.
        if (MainActivity.isRootedSeries()) {
            accHelper.setChargingUnconditionally();
            AI_CHARGE = pref.getBoolean("AiCharge", true);
            USER_DISPLAY_BAT_LEVEL = pref.getInt("LASTBATLEVEL", 100);
        }
        batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        batteryLevelListener = new BatteryLevelListener();
        batteryLevelListener.setListener(this);
        batteryLevelListener.StartReceiver(context, threadHandler);
    }

    public void onStop() {
        pref.edit().putInt("LASTBATLEVEL", USER_DISPLAY_BAT_LEVEL).apply();
        if (batteryLevelListener != null) batteryLevelListener.StopReceiver(context);
    }

    /**
     * The list is created on first use, and a listener already present by equals is skipped, so
     * adding it twice still gives one callback per clockedAction.
     */
    public void addListener(ChargingManagerInterface cmi) {
        if (chargingInterfaces == null) chargingInterfaces = new ArrayList<>();
        if (!chargingInterfaces.contains(cmi)) chargingInterfaces.add(cmi);
    }

    public void removeListener(ChargingManagerInterface cmi) {
        if (chargingInterfaces != null) chargingInterfaces.remove(cmi);
    }

    public void setScreenState(boolean state) {
        screenON = state;
    }

    public void setAiCharge(boolean aiCharge) {
        AI_CHARGE = aiCharge;
        pref.edit().putBoolean("AiCharge", aiCharge).apply();
        accHelper.setChargingUnconditionally();
    }

    @Override
    public void ReportBattery(boolean plugged, int level, double voltage, int temp, String chargingSource) {
        // On rooted devices with the screen on, a report whose level differs from the previous
        // calculated level triggers a re-push of the display level. Only the shell call depends on
        // the condition.
        if(MainActivity.isRootedSeries())
        if (level != calculatedBatteryLevel && screenON)
            Shell.su("dumpsys battery set level " + USER_DISPLAY_BAT_LEVEL).exec();
        batteryVoltage = voltage;
        chargingKernelBased = plugged;
        // Integer division by 10 drops the fraction, so 405 becomes 40, which already counts as
        // hot.
        batteryTemperature = temp / 10;
        batteryHot = batteryTemperature >= 40;
        chargingUsb = chargingSource.contains("USB");
        chargingSourceString = chargingSource;
        // The charge counter (µAh) and current (µA) are divided by 1000 to give mAh and mA; a
        // counter of 3450000 gives 3450.
        batteryCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) / 1000;
        currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000;
        CURRENT_NOW_STRING = currentNow + "mA";
        BATTERY_VOLTAGE_STRING = String.format(Locale.UK, "%.1f", voltage) + "V";
        BATTERY_TEMPERATURE_STRING = temp / 10 + "";
        if (MainActivity.isRootedSeries()) {
            // When the reported level already equals the display level, the kernel level, voltage
            // percentage and calculated level keep their previous values.
            if (level != USER_DISPLAY_BAT_LEVEL) {
                kernelBatteryLevel = level;

                // Map the 3.4V - 4.2V range onto 0 - 100 %
                voltagePercentCalculated = ((voltage - 3.4) * 100) / (4.2 - 3.4);
                // Clamping example: 3.8V gives 50; 4.3V gives 112.5, cut to 100; 3.2V gives -25,
                // raised to 0.
                if(voltagePercentCalculated > 100.0) { voltagePercentCalculated = 100.0; }
                if(voltagePercentCalculated < 0) { voltagePercentCalculated = 0; }
                calculatedBatteryLevel = Convertions.getCorrectedLevel(batteryCapacity, currentNow, voltagePercentCalculated);
                // A gap of more than 20 either way marks the kernel as uncalibrated: kernel 80
                // against calculated 55 differs by 25, while a gap of exactly 20 does not.
                if (kernelBatteryLevel > calculatedBatteryLevel) {
                    if (kernelBatteryLevel - calculatedBatteryLevel > 20)
                        kernelCalibrated = false;
                } else if (kernelBatteryLevel < calculatedBatteryLevel) {
                    if (calculatedBatteryLevel - kernelBatteryLevel > 20)
                        kernelCalibrated = false;
                }
                // Runs once per instance, on the first differing report. If the kernel level is
                // more than 20 above the restored display level, it replaces it: saved 40 with
                // kernel 70 becomes 70, while saved 60 with kernel 75 stays 60. Either way the
                // result is pushed at once.
                if (!onBootFirstBatLevelUpdate) {
                    onBootFirstBatLevelUpdate = true;
                    if (kernelBatteryLevel > USER_DISPLAY_BAT_LEVEL)
                        if (kernelBatteryLevel - USER_DISPLAY_BAT_LEVEL > 20)
                            USER_DISPLAY_BAT_LEVEL = kernelBatteryLevel;
                    Shell.su("dumpsys battery set level " + USER_DISPLAY_BAT_LEVEL).exec();
                }

            }
        }else{
            kernelBatteryLevel = level;

            // Map the 3.4V - 4.2V range onto 0 - 100 %
            voltagePercentCalculated = ((voltage - 3.4) * 100) / (4.2 - 3.4);
            if(voltagePercentCalculated > 100.0) { voltagePercentCalculated = 100.0; }
            if(voltagePercentCalculated < 0) { voltagePercentCalculated = 0; }
        }
        lastBatPing = System.currentTimeMillis();
    }

    public void clockedAction() {
        if (lastBatPing != 0) {
            currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000;
            if (currentNow > 0) {
                chargingVoltageBased = true;
                CURRENT_NOW_STRING = "+" + currentNow + "mA";
            } else {
                chargingVoltageBased = false;
                CURRENT_NOW_STRING = "-" + Math.abs(currentNow) + "mA";
            }
        }
        if (MainActivity.isRootedSeries()) {
            if (!checkedAcc) {
                if (chargingSourceString.contains("M8") || chargingSourceString.contains("USB")) {
                    checkedAcc = true;
                    AccServiceCheck.AccCheck(context);
                }
            }
            // While a charging profile is active but an M8 source below 84% gives under 600 mA,
            // the profile is reset. This happens on the 14th consecutive qualifying call, and only
            // once getCurrentProfileSetTime exceeds 20000.
            if (AccHelper.currentProfile == AccHelper.chargingState.chargingUnconditionally ||
                    AccHelper.currentProfile == AccHelper.chargingState.chargingCold ||
                    AccHelper.currentProfile == AccHelper.chargingState.chargingHot) {
                if (USER_DISPLAY_BAT_LEVEL < 84 && chargingSourceString.contains("M8") && currentNow < 600) {
                    if (accHelper.getCurrentProfileSetTime() > 20000) {
                        if (tries > 12) {
                            tries = 0;
                            accHelper.resetChargingProfileM8();
                        } else tries++;
                    } else tries = 0;
                } else tries = 0;
            } else {
                // With any other profile, positive current from an M8 source above 65% triggers
                // the not-charging reset on the 12th consecutive qualifying call.
                if (USER_DISPLAY_BAT_LEVEL > 65 && chargingSourceString.contains("M8") && currentNow > 0) {
                    if (accHelper.getCurrentProfileSetTime() > 20000) {
                        if (notChargingTries > 10) {
                            notChargingTries = 0;
                            accHelper.resetNotChargingProfileM8();
                        } else notChargingTries++;
                    } else notChargingTries = 0;
                } else notChargingTries = 0;
            }
            // chargeLogicDelay starts at 5, so ChargingLogic first runs on the sixth rooted call,
            // and only after a report with positive voltage. Its result becomes the display level,
            // is saved, and is pushed while the screen is on.
            if (chargeLogicDelay == 0) {
                if (lastBatPing != 0 && batteryVoltage > 0) {
                    USER_DISPLAY_BAT_LEVEL = chargingLogic.doLogic(batteryVoltage, currentNow, kernelBatteryLevel, calculatedBatteryLevel,
                            voltagePercentCalculated, currentNow, USER_DISPLAY_BAT_LEVEL, chargingKernelBased, chargingUsb, AI_CHARGE, kernelCalibrated, batteryHot);
                    USER_BAT_LEVEL = USER_DISPLAY_BAT_LEVEL + "%";
                    pref.edit().putInt("LASTBATLEVEL", USER_DISPLAY_BAT_LEVEL).apply();
                    if (screenON)
                        Shell.su("dumpsys battery set level " + USER_DISPLAY_BAT_LEVEL).exec();
                }
            } else if (chargeLogicDelay > 0) chargeLogicDelay--;
            // Without a report in the last 5 seconds, the override is dropped while the screen is
            // on. Since lastBatPing starts at 0, this also happens on each call before the first
            // report.
            if (System.currentTimeMillis() - lastBatPing > 5 * 1000) {
                if (screenON) {
                    Shell.su("dumpsys battery reset").exec();
                }
            }
        }
        // Runs on every call, rooted or not, passing the plugged flag rather than the
        // current-based one; null listeners are skipped.
        autoPowerManager.isCharging(chargingKernelBased);
        if (chargingInterfaces != null && !chargingInterfaces.isEmpty())
            for (ChargingManagerInterface cmi : chargingInterfaces)
                if (cmi != null) cmi.reportBattery(kernelBatteryLevel, USER_DISPLAY_BAT_LEVEL, batteryVoltage, batteryTemperature, chargingSourceString, batteryHot, currentNow, batteryCapacity, chargingKernelBased, chargingUsb, AI_CHARGE);
    }
}
