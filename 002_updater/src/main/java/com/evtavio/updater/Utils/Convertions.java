package com.evtavio.updater.Utils;

import java.util.Locale;

public class Convertions {
    /**
     * Short readable size in 1024 steps: 512 gives "512 B", 1536 gives "1.5 KB", 2097152 gives
     * "2.0 MB". Locale.UK keeps the dot as decimal separator.
     */
    public static String bytes2String(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024L * 1024) {
            return String.format(Locale.UK, "%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.UK, "%.1f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format(Locale.UK, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
