package com.garrotor.amreader.fragment;

/**
 * The readers report their reading position to the host activity when paused. ReaderFragment passes
 * readerView.getCurrentItem() as the page, with readerView false and an empty storyId.
 */
public interface ReaderPageListener {
    public void saveReaderPosition(int page, boolean readerView, String storyId);
}
