/*
 * Two argument-free callbacks, one for each header visibility change.
 */
package com.garrotor.amreader.listener;

/**
 * Told when the reader shows or hides its header.
 */
public interface HeaderListener {
    void onHeaderShown();

    void onHeaderHidden();
}
