/*
 * Callbacks the service uses to push location, status text and AssistNow update times.
 */
package com.evtavio.gpstune2;

import android.location.Location;

public interface ServiceInterface {
    void locationUpdate(Location location);
    void status(String status);
    void updateAssistOnline(long time);
    void updateAssistOffline(long time);

}
