/*
 * The page is an integer index; the toggle passes the new search state.
 */
package com.garrotor.amreader.listener;

/**
 * Reader changes asked for by the menus: a page to show, search on or off.
 */
public interface ReaderSettingsListener {
    void openReaderPage(int page);

    void onSearchToggled(boolean enabled);
}
