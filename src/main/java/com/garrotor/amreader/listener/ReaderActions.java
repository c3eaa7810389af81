/*
 * Each action passes the selected state of its button.
 */
package com.garrotor.amreader.listener;

/**
 * Toolbar actions forwarded to the reader.
 */
public interface ReaderActions {
    void onBookmarkAction(boolean selected);

    void onViewAction(boolean selected);

    void onShareAction(boolean selected);
}
