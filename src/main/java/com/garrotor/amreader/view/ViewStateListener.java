package com.garrotor.amreader.view;

/**
 * Callbacks for loading, page, scroll, zoom and layout changes of the view.
 */
public interface ViewStateListener {
    void onLoadStarted();

    void onLoadFinished();

    void onPageChanged();

    void onScrollStart();

    void onScrollEnd();

    void onZoomChanged();

    void onLayoutChanged();
}
