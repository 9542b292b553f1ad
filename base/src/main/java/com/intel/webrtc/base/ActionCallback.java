package com.intel.webrtc.base;

/**
 * Result of an asynchronous operation: exactly one of the two methods is called.
 */
public interface ActionCallback<T> {
    void onSuccess(T result);

    void onFailure(WoogeenException e);
}
