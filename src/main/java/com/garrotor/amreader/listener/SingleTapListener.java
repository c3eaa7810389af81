/*
 * An argument-free callback; SingleTapViewerListener extends it unchanged.
 */
package com.garrotor.amreader.listener;

/**
 * A single tap on a reader page.
 */
public interface SingleTapListener {
    void onSingleTap();
}
