/*
 * Callbacks a library screen implements for its navigation and help actions.
 */
package com.garrotor.amreader.adapter;

/**
 * Library screen actions.
 */
public interface ActionListener {
    void onBack();

    void onClose();

    void onHelp();

    void onContactUs();

    void onReady();
}
