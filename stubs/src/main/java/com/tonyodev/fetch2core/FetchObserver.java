// Stand-in for the fetch2 download library's observer of one download's changes.
package com.tonyodev.fetch2core;

public interface FetchObserver<T> {

    void onChanged(T data, Reason reason);
}
