/*
 * The tag picks the fragment; the issue and story ids say what it shows.
 */
package com.garrotor.amreader.listener;

/**
 * The activity that shows the reader's fragments by tag.
 */
public interface ReaderHost {
    void showFragment(String tag, String issueId, String storyId);
}
