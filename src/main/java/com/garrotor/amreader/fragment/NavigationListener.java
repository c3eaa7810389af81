/*
 * Implemented by whoever can move the library view to a given issue.
 */
package com.garrotor.amreader.fragment;

import com.garrotor.amreader.model.Issue;

/**
 * Shows an issue in the library.
 */
public interface NavigationListener {
    void showIssueInLibrary(Issue issue);
}
