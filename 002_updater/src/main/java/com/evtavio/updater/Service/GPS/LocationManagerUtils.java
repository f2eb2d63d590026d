package com.evtavio.updater.Service.GPS;

import android.location.LocationManager;
import android.os.Bundle;

/**
 * Passes raw UBX frames to the GNSS chip through the GPS provider's extra commands.
 */
public class LocationManagerUtils {

    public static final String UBX_COMMAND = "ubx_command";
    public static final String UBX_DATA_KEY = "data";

    /**
     * Sends the hex frame in the extras under UBX_DATA_KEY and returns the provider's answer.
     */
    public static boolean SendData(LocationManager locationManager, String hex) {
        Bundle extras = new Bundle();
        extras.putString(UBX_DATA_KEY, hex);
        return locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, UBX_COMMAND, extras);
    }
}
