/*
 * Lets a host forward onActivityResult arguments to the account screens.
 */
package com.garrotor.amreader.settings;

import android.content.Intent;

/**
 * Activity results handed on to the account screens.
 */
public interface AccountCallback {
    void onResultReceived(int requestCode, int resultCode, Intent data);
}
