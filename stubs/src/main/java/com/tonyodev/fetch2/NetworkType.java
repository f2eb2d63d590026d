// Stand-in for the fetch2 download library's network types (accepted, not acted on).
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL,
    WIFI_ONLY
}
