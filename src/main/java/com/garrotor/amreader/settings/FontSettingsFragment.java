package com.garrotor.amreader.settings;

/**
 * HomeActivity's font settings screen: the font chooser, FontSizeFragment.
 */
public class FontSettingsFragment extends FontSizeFragment {
}
