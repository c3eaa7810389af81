package com.garrotor.amreader.fragment;

/**
 * ReaderFragment passes readerView.getCurrentItem() as target, with self false and an empty tag.
 */
public interface ReaderPageListener {
    public void goToPage(int target, boolean self, String tag);
}
