/*
 * Callback through which the issue list asks its activity to show the get-started screen.
 */
package com.garrotor.amreader.view.issuelist;

/**
 * Issue list requests to its activity.
 */
public interface IssueListListener {
    void showGetStarted();
}
