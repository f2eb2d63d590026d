/*
 * Callback through which AppUpdates reports how many app updates the last check found.
 */
package com.evtavio.updater.API;

public interface AppUpdatesListener {
    void newAppUpdates(int newAppUpdatesNumber);
}
