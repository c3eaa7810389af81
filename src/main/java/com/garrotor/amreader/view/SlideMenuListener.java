/*
 * Callback for a tap on a slide menu item, carrying the item's key and an extra value.
 */
package com.garrotor.amreader.view;

/**
 * Slide menu taps: the item key and its extra value.
 */
public interface SlideMenuListener {
    void onMenuItemSelected(String item, Object extra);
}
