/*
 * Callback through which OSUpdates reports whether a ROM update is available.
 */
package com.evtavio.updater.API;

public interface OsUpdatesListener {
    void newOSUpdates(boolean updateAvailable);
}
