package com.garrotor.amreader.settings;

/**
 * IssueDetailActivity's name for TwitterDialog.
 */
public class TwitterShareDialog extends TwitterDialog {
}
