/*
 * Five buttons with one call each; only the view call carries a second flag, refresh.
 */
package com.garrotor.amreader.listener;

/**
 * Reader toolbar taps; each passes the button's new state.
 */
public interface ToolbarListener {
    void onViewToolbarClick(boolean selected, boolean refresh);

    void onFontToolbarClick(boolean selected);

    void onBookmarkToolbarClick(boolean selected);

    void onShareToolbarClick(boolean selected);

    void onLightToolbarClick(boolean selected);
}
