/*
 * Callback that the logout dialog's OK button calls on its hosting context.
 */
package com.garrotor.amreader.util;

public interface LogoutListener {
    public void onLogout();
}
