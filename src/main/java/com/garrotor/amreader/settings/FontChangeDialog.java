package com.garrotor.amreader.settings;

/**
 * IssueDetailActivity's font dialog: the font chooser, FontSizeFragment.
 */
public class FontChangeDialog extends FontSizeFragment {
}
