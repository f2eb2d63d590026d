// Stand-in for the fetch2 download library's download errors.
package com.tonyodev.fetch2;

public enum Error {
    NONE,
    UNKNOWN,
    HTTP_NOT_FOUND,
    CONNECTION_TIMED_OUT,
    NO_NETWORK_CONNECTION,
    EMPTY_RESPONSE_FROM_SERVER,
    NO_STORAGE_SPACE
}
