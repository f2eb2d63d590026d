// Stand-in for the fetch2 download library's download priorities (accepted, not acted on).
package com.tonyodev.fetch2;

public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
