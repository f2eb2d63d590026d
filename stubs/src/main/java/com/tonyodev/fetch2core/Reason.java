// Stand-in for the fetch2 download library's reasons a download changed.
package com.tonyodev.fetch2core;

public enum Reason {
    DOWNLOAD_QUEUED,
    DOWNLOAD_STARTED,
    DOWNLOAD_PROGRESS_CHANGED,
    DOWNLOAD_COMPLETED,
    DOWNLOAD_PAUSED,
    DOWNLOAD_ERROR,
    DOWNLOAD_CANCELLED,
    DOWNLOAD_REMOVED,
    DOWNLOAD_WAITING_ON_NETWORK
}
