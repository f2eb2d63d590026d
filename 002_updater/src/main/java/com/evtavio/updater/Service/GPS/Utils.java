/*
 * Saves doubles in SharedPreferences as the long bit pattern of the value and reads them back the
 * same way.
 */
package com.evtavio.updater.Service.GPS;

import android.content.SharedPreferences;
import android.util.Log;

public class Utils {
    public static void putDouble(final SharedPreferences pref, final String key, final double value) {
        if (pref != null) {
            pref.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
        }
    }

    public static double getDouble(final SharedPreferences pref, final String key, final double defaultValue) {
        try {
            // Any exception, such as a key stored with another type, returns the default.
            return Double.longBitsToDouble(pref.getLong(key, Double.doubleToLongBits(defaultValue)));
        } catch (Exception e) {
            Log.v("DMD2", e.toString());
            return defaultValue;
        }
    }
}
