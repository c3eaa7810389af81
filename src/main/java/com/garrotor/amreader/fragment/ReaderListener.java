package com.garrotor.amreader.fragment;

/**
 * Reader requests to the activity that holds it.
 */
public interface ReaderListener {
    int getPdfPageIndex(int currentPage);

    void resetHeader();

    void refreshHeader();
}
