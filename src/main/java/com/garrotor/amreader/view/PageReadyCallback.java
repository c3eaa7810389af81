package com.garrotor.amreader.view;

/**
 * Page ready listener
 */
public interface PageReadyCallback {
    /**
     * Invoked from a task posted to the view after every article has been inserted.
     */
    void onPagesReady();
}
