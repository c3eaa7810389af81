package com.garrotor.amreader.settings;

/**
 * IssueViewFragment's font panel: the font chooser, FontSizeFragment.
 */
public class FontSizePanel extends FontSizeFragment {
}
