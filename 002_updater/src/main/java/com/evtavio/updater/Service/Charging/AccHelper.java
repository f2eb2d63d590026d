/*
 * Switches charging behaviour through root shell commands and remembers which profile was last
 * applied and when. Each setter runs its profile command only when the static currentProfile
 * differs from the one requested. It then stamps the matching time field, updates the label and
 * runs dumpsys battery reset. getCurrentProfileSetTime reads those stamps back as elapsed
 * milliseconds. The two reset...M8 methods have no such guard: on every call they step through a
 * counter-driven ladder of acc --set s values, each followed by a profile command.
 */
package com.evtavio.updater.Service.Charging;

import com.topjohnwu.superuser.Shell;

public class AccHelper {

    /**
     * Ladder position for resetChargingProfileM8, from 0 to 9; it advances by one per call and
     * wraps back to 1 after step 9.
     */
    int attempts = 0;
    /**
     * Ladder position for resetNotChargingProfileM8, from 0 to 3.
     */
    int notChargingAttempts = 0;

    /**
     * Complete command lines, sent verbatim through Shell.su by the setters and ladder methods.
     */
    public static String charge_profile_unconditionally = "/dev/acca -s pc=101 rc=99 cch=0 cp=0";
    public static String charge_profile_chargingCold = "/dev/acca -s sc=0 ct=35 cch=250 cp=10";
    public static String charge_profile_chargingHot = "/dev/acca -s sc=0 ct=38 cch=120 cp=10";
    public static String charge_profile_notCharging = "/dev/acca -s pc=2 rc=1 cch=0 cp=0";

    /**
     * This field is static, so every AccHelper instance shares the last applied profile. It starts
     * at notSet, so the first call to any setter runs its command.
     */
    public static chargingState currentProfile = chargingState.notSet;

    /**
     * Readable label of the active profile, changed together with currentProfile; it reads LOADING
     * until a profile is first applied.
     */
    public static String CHARGING_PROFILE_IN_USE = "LOADING";

    /**
     * Wall-clock times, from System.currentTimeMillis, when each profile was last applied; each is
     * 0 until then.
     */
    public long chargingUnconditionallyTime = 0;
    public long chargingStoppedTime = 0;
    public long chargingColdTime = 0;
    public long chargingHotTime = 0;

    /**
     * Subtracts the current profile's timestamp from now; for example, chargingCold applied at
     * 1000000 with now at 1030000 gives 30000. With notSet it returns a fixed 20000.
     */
    public long getCurrentProfileSetTime(){
        if (currentProfile == chargingState.chargingUnconditionally){
            return System.currentTimeMillis() - chargingUnconditionallyTime;
        } else if (currentProfile == chargingState.notCharging){
            return System.currentTimeMillis() - chargingStoppedTime;
        } else if (currentProfile == chargingState.chargingCold){
            return System.currentTimeMillis() - chargingColdTime;
        } else if (currentProfile == chargingState.chargingHot){
            return System.currentTimeMillis() - chargingHotTime;
        }
        return 20000;
    }

    public void resetChargingProfileM8(){
        // Steps 0 to 3 are separate if statements and steps 4 to 9 form one else-if chain. Because
        // attempts holds one value, at most one block runs per call. Each block sends one s
        // setting, stamps the time, then applies the unconditional profile.
        if (attempts == 0) {
            Shell.su("acc --set s=\"10 mA\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
           Shell.su(charge_profile_unconditionally).exec();
        } if (attempts == 1) {
            Shell.su("acc --set s=\"15 mA\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
            Shell.su(charge_profile_unconditionally).exec();
        } if (attempts == 2) {
            Shell.su("acc --set s=\"50 mA\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
            Shell.su(charge_profile_unconditionally).exec();
        } if (attempts == 3) {
            Shell.su("acc --set s=\"250 mA\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
            Shell.su(charge_profile_unconditionally).exec();
        } if (attempts == 4) {
            Shell.su("acc --set s=\"ac/current_max 850000 0\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
           Shell.su(charge_profile_unconditionally).exec();
        } else if (attempts == 5) {
            Shell.su("acc --set s=\"ac/current_max 950000 0\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
            Shell.su(charge_profile_unconditionally).exec();
        } else if (attempts == 6) {
            Shell.su("acc --set s=\"ac/current_max 2050000 0\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
            Shell.su(charge_profile_unconditionally).exec();
        } else if (attempts == 7) {
            Shell.su("acc --set s=\"ac/current_max 2100000 0\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
            Shell.su(charge_profile_unconditionally).exec();
        } else if (attempts == 8) {
            Shell.su("acc --set s=\"ac/current_max 2150000 0\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
            Shell.su(charge_profile_unconditionally).exec();
        } else if (attempts == 9) {
            // The last step sends an empty s value and sets the counter to 0. The increment below
            // then makes it 1, so the 10 mA step runs only on the very first call.
            Shell.su("acc --set s=\"\"").exec();
            chargingUnconditionallyTime = System.currentTimeMillis();
            Shell.su(charge_profile_unconditionally).exec();
            attempts = 0;
        }

        // Unlike setChargingUnconditionally, this records the profile without a guard and without
        // dumpsys battery reset, so each further call moves to the next ladder step.
        CHARGING_PROFILE_IN_USE = "Unconditioned";
        currentProfile = chargingState.chargingUnconditionally;
        attempts++;
    }

    /**
     * This follows the same ladder idea with four steps before the not-charging profile. Case 3
     * leaves notChargingAttempts at 1 after the increment, so the 0 mA step runs only on the first
     * call.
     */
    public void resetNotChargingProfileM8(){
        switch (notChargingAttempts) {
            case 0:
                Shell.su("acc --set s=\"0 mA\"").exec();
                chargingStoppedTime = System.currentTimeMillis();
                Shell.su(charge_profile_notCharging).exec();
                break;
            case 1:
                Shell.su("acc --set s=\"5 mA\"").exec();
                chargingStoppedTime = System.currentTimeMillis();
                Shell.su(charge_profile_notCharging).exec();
                break;
            case 2:
                Shell.su("acc --set s=\"10 mA\"").exec();
                chargingStoppedTime = System.currentTimeMillis();
                Shell.su(charge_profile_notCharging).exec();
                break;
            case 3:
                Shell.su("acc --set s=\"\"").exec();
                chargingStoppedTime = System.currentTimeMillis();
                Shell.su(charge_profile_notCharging).exec();
                notChargingAttempts = 0;
                break;
        }

        CHARGING_PROFILE_IN_USE = "Cycle Down";
        currentProfile = chargingState.notCharging;
        notChargingAttempts++;
    }

    /**
     * Runs only when the profile changes, so ChargingLogic can call it on every sample without
     * repeating shell commands. The timestamp is taken before the command and dumpsys battery
     * reset runs after it.
     */
    public void setChargingUnconditionally() {
        if(currentProfile != chargingState.chargingUnconditionally) {
            chargingUnconditionallyTime = System.currentTimeMillis();
            CHARGING_PROFILE_IN_USE = "Unconditioned";
            Shell.su(charge_profile_unconditionally).exec();
            currentProfile = chargingState.chargingUnconditionally;
            Shell.su("dumpsys battery reset").exec();
        }
    }

    /**
     * Same guarded pattern for the not-charging profile, labelled Cycle Down.
     */
    public void setChargingStopped() {
        if(currentProfile != chargingState.notCharging) {
            chargingStoppedTime = System.currentTimeMillis();
            CHARGING_PROFILE_IN_USE = "Cycle Down";
            Shell.su(charge_profile_notCharging).exec();
            currentProfile = chargingState.notCharging;
            Shell.su("dumpsys battery reset").exec();
        }
    }

    /**
     * Guarded switch to the cold profile; ChargingLogic chooses between this and setChargingHot
     * using its chargingHot flag.
     */
    public void setChargingCold() {
        if(currentProfile != chargingState.chargingCold) {
            chargingColdTime = System.currentTimeMillis();
            CHARGING_PROFILE_IN_USE = "Cycle Up";
            Shell.su(charge_profile_chargingCold).exec(); //CUSTOM CHARGING PROFILE
            currentProfile = chargingState.chargingCold;
            Shell.su("dumpsys battery reset").exec();
        }
    }
    /**
     * Hot counterpart of setChargingCold, with its own timestamp and the Cycle Up Hot label.
     */
    public void setChargingHot() {
        if(currentProfile != chargingState.chargingHot) {
            chargingHotTime = System.currentTimeMillis();
            CHARGING_PROFILE_IN_USE = "Cycle Up Hot";
            Shell.su(charge_profile_chargingHot).exec(); //CUSTOM CHARGING PROFILE
            currentProfile = chargingState.chargingHot;
            Shell.su("dumpsys battery reset").exec();
        }
    }

    /**
     * Values held in currentProfile; no method assigns notSet, so it appears only before the first
     * profile is applied.
     */
    public enum chargingState{
        notSet,
        notCharging,
        chargingUnconditionally,
        chargingCold,
        chargingHot
    }
}
