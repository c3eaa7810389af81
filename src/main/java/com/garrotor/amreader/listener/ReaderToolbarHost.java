/*
 * Each bar has separate show and hide calls rather than one toggle.
 */
package com.garrotor.amreader.listener;

/**
 * The activity that holds the reader's action and preview bars.
 */
public interface ReaderToolbarHost {
    void showActionBar();

    void hideActionBar();

    void showPreviewBar();

    void hidePreviewBar();
}
