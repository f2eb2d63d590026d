/*
 * Tests three utilities: the MD5 of a file as 32 hex digits, the formatting of a byte count into a
 * unit, and BatteryLevelListener's reports of charger source, scaled level, voltage and
 * temperature.
 */
package com.evtavio.updater.Utils;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void md5IsZeroPaddedHexOrNullWithoutAFile() throws Exception {
        File abc = new File(app.getFilesDir(), "abc"), padded = new File(app.getFilesDir(), "padded");
        Files.writeString(abc.toPath(), "abc");
        Files.writeString(padded.toPath(), "jk8ssl");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.calculateMD5(abc));
        // This input's digest begins with zero bytes, so the expected string checks that leading
        // zeros are kept.
        assertEquals("0000000018e6137ac2caab16074784a6", MD5.calculateMD5(padded));
        assertNull(MD5.calculateMD5(new File(app.getFilesDir(), "missing.zip")));
    }

    @Test
    public void bytesAreShownInTheLargestUnitBelow1024() {
        long[] bytes = {1023, 1024, 1536, 1048575, 1048576, 1073741824L, 5L << 40};
        // 1023 stays in bytes, and 1048575 is one byte short of a MiB so it shows as 1024.0 KB. 5
        // << 40 shows as 5120.0 GB because GB is the largest unit.
        String[] shown = {"1023 B", "1.0 KB", "1.5 KB", "1024.0 KB", "1.0 MB", "1.0 GB", "5120.0 GB"};
        for (int i = 0; i < bytes.length; i++) assertEquals(shown[i], Convertions.bytes2String(bytes[i]));
    }

    @Test
    public void batteryListenerNamesTheSourceAndScalesTheLevel() {
        List<String> reports = new ArrayList<>();
        BatteryLevelListener listener = new BatteryLevelListener();
        listener.setListener((plugged, level, voltage, temp, source) -> reports.add(plugged + " " + level + " " + voltage + " " + temp + " " + source));
        listener.StartReceiver(app, new Handler(Looper.getMainLooper()));
        // Each row is charger, level, scale. USB 40/50 is reported as 80, while a scale of 0
        // leaves the level at 55 as sent.
        int[][] cases = {{BATTERY_PLUGGED_USB, 40, 50}, {BATTERY_PLUGGED_AC, 77, 100}, {0, 55, 0}};
        for (int[] c : cases) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_PLUGGED, c[0])
                    .putExtra(EXTRA_LEVEL, c[1]).putExtra(EXTRA_SCALE, c[2])
                    .putExtra(EXTRA_VOLTAGE, 4150).putExtra(EXTRA_TEMPERATURE, 315));
        }
        Host.idle();
        // AC is named M8, no charger gives false and None, and 4150 mV becomes 4.15.
        assertEquals(List.of("true 80 4.15 315 USB", "true 77 4.15 315 M8", "false 55 4.15 315 None"), reports);

        listener.StopReceiver(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Host.idle();
        // Once StopReceiver has run, the empty broadcast adds no report.
        assertEquals(3, reports.size());
    }
}
