/*
 * Reads a whole assistance file and sends it to the GPS chip through LocationManagerUtils.SendData
 * as hex strings, 512 bytes at a time with a 200 ms pause after each. Reading and sending run on a
 * new thread, so flashAssistOffline returns before anything is sent.
 */
package com.evtavio.updater.Service.GPS.AssistNow;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.evtavio.updater.Service.GPS.LocationManagerUtils;
import com.evtavio.updater.Service.GPS.UbloxM9Commands;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UbloxSendAssistOfflineData {

    /**
     * Set by flashAssistOffline and read by divideArray, so divideArray needs flashAssistOffline
     * to have run first on the same instance.
     */
    private LocationManager mLocationManager;

    public void flashAssistOffline(Context context, final File assistOfflineData) {
        Log.v("CarpeStartUp",  "flashAssistOffline");

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if(assistOfflineData.exists()) {
            Thread t = new Thread(() -> {
                // The whole file is held in memory as one array before any chunk is sent.
                int size = (int) assistOfflineData.length();
                byte[] bytes_assist = new byte[size];

                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(assistOfflineData));
                    buf.read(bytes_assist, 0, bytes_assist.length);
                    buf.close();
                    // Runs on the new thread, so the 200 ms pauses do not block the caller.
                    divideArray(bytes_assist, 512);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.v("CarpeStartUp", e.toString());
                }
                Log.v("CarpeStartUp", "flashAssistOffline Flashed");
            });
            t.start();
        }
    }

    // Sends the data to the chip in fixed-size chunks, pausing between them
    public void divideArray(byte[] source, int chunkSize) {
        int len = source.length;
        // Rounds up: a 1300-byte file gives 3 chunks, bytes 0 to 511, 512 to 1023, and 1024 to
        // 1299. The last 276 bytes go into a 512-byte array whose remaining 236 bytes stay zero,
        // and the whole 512 bytes are sent. An empty file gives no chunks and sends nothing.
        int dstLen = (int) Math.ceil(len / (double) chunkSize);
        byte[][] dst = new byte[dstLen][chunkSize];

        int index = 0;
        for (byte[] aDst : dst) {
            if (index + chunkSize > source.length) {
                System.arraycopy(source, index, aDst, 0, source.length - index);
            } else {
                System.arraycopy(source, index, aDst, 0, chunkSize);
            }
            index += chunkSize;
        }

        for (byte[] data : dst) {
            LocationManagerUtils.SendData(mLocationManager, UbloxM9Commands.bytesToHexString(data));
            try {
                // For example, 3 chunks add about 0.6 s of pauses. An interrupt is only logged,
                // and the next chunk goes out without waiting.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.v("SendAssistOffline", e.toString());
            }
        }
    }
}
