// Stand-in for the fetch2 download library's notification manager. The app subclasses it to name
// its Fetch instance and channel; this stand-in posts no notifications.
package com.tonyodev.fetch2;

import android.content.Context;

public abstract class DefaultFetchNotificationManager {

    public DefaultFetchNotificationManager(Context context) {
    }

    public abstract Fetch getFetchInstanceForNamespace(String namespace);

    public String getChannelId(int notificationId, Context context) {
        return "fetch_notification_channel";
    }
}
