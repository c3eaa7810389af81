package com.garrotor.amreader.callback;

/**
 * The same callback as listener.ApiCallback, under the package some screens import.
 */
public interface ApiCallback extends com.garrotor.amreader.listener.ApiCallback {
}
