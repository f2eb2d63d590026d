// Stand-in for the fetch2 download library's request: a url to download into a file. Priority,
// retries, network type and tag are accepted but not acted on.
package com.tonyodev.fetch2;

public class Request {

    private final String url;
    private final String file;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** The same for every request of this url into this file. */
    public int getId() {
        return url.hashCode() * 31 + file.hashCode();
    }

    String getUrl() {
        return url;
    }

    String getFile() {
        return file;
    }

    public void setPriority(Priority priority) {
    }

    public void setAutoRetryMaxAttempts(int attempts) {
    }

    public void setNetworkType(NetworkType networkType) {
    }

    public void setTag(String tag) {
    }
}
