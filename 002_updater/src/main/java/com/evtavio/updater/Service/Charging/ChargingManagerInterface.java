/*
 * Callback that ChargingManager.clockedAction calls on each registered listener with the latest
 * readings.
 */
package com.evtavio.updater.Service.Charging;

public interface ChargingManagerInterface {
    void reportBattery(int level, int userDisplayBatLevel, double voltage, int temperature, String chargingSource, boolean batHot, int currentNow, int batCapacity, boolean plugged, boolean isUSB, boolean AiCharge);
}
