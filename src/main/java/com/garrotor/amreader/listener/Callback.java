/*
 * A callback with no arguments and no result.
 */
package com.garrotor.amreader.listener;

public interface Callback {
    void onCallback();
}
