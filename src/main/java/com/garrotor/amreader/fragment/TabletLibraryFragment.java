package com.garrotor.amreader.fragment;

/**
 * The library of issues on tablets.
 */
public class TabletLibraryFragment extends IssueListFragment {
    private static TabletLibraryFragment current;

    public TabletLibraryFragment() {
        current = this;
    }

    public static TabletLibraryFragment newInstance() {
        return new TabletLibraryFragment();
    }

    public static TabletLibraryFragment getInstance() {
        return current != null ? current : newInstance();
    }
}
