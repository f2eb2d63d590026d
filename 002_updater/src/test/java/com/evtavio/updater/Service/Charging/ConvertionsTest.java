/*
 * Table tests for two static level conversions: getCorrectedLevel takes capacity, current and
 * level, and getUncalibrated takes current and level. Each row's Arrays.toString is the assertion
 * message, so a failure names its row.
 */
package com.evtavio.updater.Service.Charging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConvertionsTest {
    @Test
    public void correctedLevelOffsetsByCapacityBandAndCurrentThreshold() {
        // {capacity mAh, current mA, level, expected}
        double[][] cases = {
                {1999, 1801, 50, 10}, {1999, 1800, 50, 15}, {1999, 1500, 50, 20}, {1999, 1000, 50, 25}, {1999, 500, 50, 27},
                {1999, 0, 50, 0}, {1999, -500, 50, 30}, {1999, -1000, 50, 35}, {1999, -1800, 50, 38}, {1999, -1801, 50, 43},
                {2000, 600, 50, 35}, {3000, 600, 50, 40}, {4000, 600, 50, 45}, {5000, 600, 50, 50},
                {6000, 600, 50, 55}, {7000, 600, 50, 60}, {8000, 600, 50, 65}, {9000, 1900, 50, 53},
                {2000, -600, 50, 45}, {3000, -600, 50, 55}, {4000, -600, 50, 60}, {5000, -600, 50, 65},
                {6000, -600, 50, 70}, {7000, -600, 50, 75}, {8000, -600, 50, 80},
                {1000, 2000, 10, 0}, {1000, -100, 10, 0}, {9000, 300, 90, 100}, {9000, -2000, 90, 100}, {7500, -2000, 90, 100},
                {4500, 100, 44.9, 44}, {5000, 300, 98, 100}, {4500, -700, 95, 100}};
        for (double[] c : cases) assertEquals(Arrays.toString(c), (int) c[3], Convertions.getCorrectedLevel((int) c[0], (int) c[1], c[2]));
    }

    @Test
    public void uncalibratedOffsetsByCurrentThreshold() {
        // {current mA, level, expected}
        double[][] cases = {
                {1801, 50, 30}, {1800, 50, 35}, {1500, 50, 40}, {1000, 50, 45}, {500, 50, 50}, {0, 50, 0},
                {-500, 50, 55}, {-1000, 50, 60}, {-1800, 50, 65}, {-1801, 50, 70},
                {2000, 10, 0}, {-2000, 90, 100}, {-1200, 90, 100}, {-700, 95, 100}, {100, 44.9, 44}};
        for (double[] c : cases) assertEquals(Arrays.toString(c), (int) c[2], Convertions.getUncalibrated((int) c[0], c[1]));
    }
}
