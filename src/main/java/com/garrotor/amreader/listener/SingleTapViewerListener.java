package com.garrotor.amreader.listener;

/**
 * The same single tap callback as SingleTapListener.
 */
public interface SingleTapViewerListener extends SingleTapListener {
}
