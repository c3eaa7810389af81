/*
 * The size arrives as an int and night mode as its new on or off state.
 */
package com.garrotor.amreader.listener;

/**
 * Font size and night mode changes.
 */
public interface ThemeListener {
    void onFontSizeChanged(int fontSize);

    void onNightModeChanged(boolean enabled);
}
