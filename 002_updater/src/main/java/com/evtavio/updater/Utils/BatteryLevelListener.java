package com.evtavio.updater.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;

/**
 * Listens to the sticky battery broadcast and passes each update to one listener, on the thread
 * of the handler given to StartReceiver.
 */
public class BatteryLevelListener {

    public interface BatteryLevelInterface {
        /**
         * level is in percent, voltage in volts, temp in tenths of a degree as the broadcast
         * gives it. chargingSource is "USB", "M8", "Wireless" or "None".
         */
        void ReportBattery(boolean plugged, int level, double voltage, int temp, String chargingSource);
    }

    private BatteryLevelInterface listener;
    private BroadcastReceiver receiver;

    public void setListener(BatteryLevelInterface listener) {
        this.listener = listener;
    }

    public void StartReceiver(Context context, Handler handler) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // A missing or zero scale would divide by zero; the raw level is passed instead.
                int level = (rawLevel >= 0 && scale > 0) ? rawLevel * 100 / scale : rawLevel;
                // EXTRA_VOLTAGE is in millivolts, so 4150 becomes 4.15 V.
                double voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0;
                int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                if (listener != null) {
                    listener.ReportBattery(pluggedType != 0, level, voltage, temp, getChargingSource(pluggedType));
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, handler);
    }

    public void StopReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.v("BatteryLevelListener", "Receiver not registered: " + e);
            }
            receiver = null;
        }
    }

    /**
     * The tablet's M8 pins supply reports as AC, so AC is named "M8".
     */
    private static String getChargingSource(int pluggedType) {
        switch (pluggedType) {
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "USB";
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "M8";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return "Wireless";
            case 0:
                return "None";
            default:
                return "Other";
        }
    }
}
