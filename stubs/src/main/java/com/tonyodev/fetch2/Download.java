// Stand-in for the fetch2 download library's download: a request and how far it has come.
package com.tonyodev.fetch2;

public class Download {

    private final Request request;
    volatile long downloaded;
    volatile long total = -1;
    volatile long bytesPerSecond;
    volatile Error error = Error.NONE;
    volatile boolean cancelled;
    volatile boolean finished;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getFile() {
        return request.getFile();
    }

    String getUrl() {
        return request.getUrl();
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        long size = total;
        return size > 0 ? (int) (downloaded * 100 / size) : -1;
    }

    public long getDownloaded() {
        return downloaded;
    }

    /** Size in bytes, or -1 while unknown. */
    public long getTotal() {
        return total;
    }

    public long getDownloadedBytesPerSecond() {
        return bytesPerSecond;
    }

    public Error getError() {
        return error;
    }
}
