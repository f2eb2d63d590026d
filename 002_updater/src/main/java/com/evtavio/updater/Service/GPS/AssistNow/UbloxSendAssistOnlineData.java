/*
 * Reads a whole assistance file and sends it to the GPS chip as one hex string through
 * LocationManagerUtils.SendData, on the calling thread. A missing file sends nothing.
 */
package com.evtavio.updater.Service.GPS.AssistNow;

import android.content.Context;
import android.location.LocationManager;

import com.evtavio.updater.Service.GPS.LocationManagerUtils;
import com.evtavio.updater.Service.GPS.UbloxM9Commands;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UbloxSendAssistOnlineData {

    public void flashAssistOnline(Context context, final File assistOnlineData) {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if(assistOnlineData.exists()) {
            int size = (int) assistOnlineData.length();
            byte[] bytes_assist = new byte[size];

            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(assistOnlineData));
                buf.read(bytes_assist, 0, bytes_assist.length);
                buf.close();
                // Reached only after the read and close succeed; an IOException before it is
                // printed and nothing is sent.
                LocationManagerUtils.SendData(mLocationManager, UbloxM9Commands.bytesToHexString(bytes_assist));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
