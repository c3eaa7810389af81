/*
 * Called once pages have loaded and when the web view is hidden.
 */
package com.garrotor.amreader.listener;

/**
 * Reader page loading state.
 */
public interface ShowHideWebViewListener {
    void onPagesLoaded();

    void onWebViewHidden();
}
