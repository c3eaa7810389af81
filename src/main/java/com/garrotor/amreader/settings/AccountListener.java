/*
 * One-method hook that a screen calls to show account settings.
 */
package com.garrotor.amreader.settings;

/**
 * Opens the account settings.
 */
public interface AccountListener {
    void openAccountSettings();
}
