// Stand-in for the fetch2 download library's callback type.
package com.tonyodev.fetch2core;

public interface Func<T> {

    void call(T result);
}
