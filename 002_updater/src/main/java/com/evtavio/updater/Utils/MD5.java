package com.evtavio.updater.Utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

public class MD5 {
    /**
     * The file's MD5 as 32 lower-case hex digits, zero padded. Returns null when the file is
     * missing or cannot be read.
     */
    public static String calculateMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            // Signum 1 keeps the value positive; %032x pads leading zeros back to 32 digits.
            return String.format(Locale.UK, "%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            Log.v("MD5", "Unable to calculate MD5: " + e);
            return null;
        }
    }
}
