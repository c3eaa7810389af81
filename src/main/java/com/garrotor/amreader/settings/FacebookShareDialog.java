package com.garrotor.amreader.settings;

/**
 * IssueDetailActivity's name for FacebookDialog.
 */
public class FacebookShareDialog extends FacebookDialog {
}
