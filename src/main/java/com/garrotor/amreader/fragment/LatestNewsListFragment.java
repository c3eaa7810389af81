/*
 * A tablet issue list that remembers its most recently constructed instance for static access.
 */
package com.garrotor.amreader.fragment;

/**
 * The library of issues on tablets.
 */
public class LatestNewsListFragment extends IssueListFragment {
    private static LatestNewsListFragment current;

    public LatestNewsListFragment() {
        current = this;
    }

    public static LatestNewsListFragment newInstance() {
        return new LatestNewsListFragment();
    }

    public static LatestNewsListFragment getInstance() {
        // A fresh instance becomes current through its constructor.
        return current != null ? current : newInstance();
    }
}
