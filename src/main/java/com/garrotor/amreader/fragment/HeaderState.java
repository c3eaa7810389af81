/*
 * Nine header modes that differ only in identity and order.
 */
package com.garrotor.amreader.fragment;

/**
 * What the header shows: menu or back button, title, and which reader buttons.
 */
public enum HeaderState {
    STATE_TOGGLE, STATE_BACK, STATE_BACK_NO_TITLE, STATE_PDF_VIEW, STATE_READER_VIEW, STATE_BACK_PDF, STATE_BOOKMARK, STATE_SEARCH, STATE_CONTENT
}
