// Stand-in for the fetch2 download library's configuration. There is always one download thread
// and no notifications are posted, so only the namespace is kept.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {

    final String namespace;

    private FetchConfiguration(String namespace) {
        this.namespace = namespace;
    }

    public static class Builder {

        private String namespace = "fetch";

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setNotificationManager(DefaultFetchNotificationManager notificationManager) {
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(namespace);
        }
    }
}
