/*
 * A phone issue list that keeps its newest constructed instance in a static field.
 */
package com.garrotor.amreader.fragment;

/**
 * The library of issues on phones.
 */
public class LibraryFragment extends IssueListFragment {
    private static LibraryFragment current;

    public LibraryFragment() {
        current = this;
    }

    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    public static LibraryFragment getInstance() {
        // Creating one also makes it current.
        return current != null ? current : newInstance();
    }
}
