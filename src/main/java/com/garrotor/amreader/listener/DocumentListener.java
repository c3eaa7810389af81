/*
 * Reports story choices by section, story and issue id, state changes and reaching a page's end.
 */
package com.garrotor.amreader.listener;

/**
 * Text reader events.
 */
public interface DocumentListener {
    void onStoryItemSelected(String sectionId, String storyId, String issueId);

    void onStateChanged(boolean append, boolean deleteAll);

    void onPageEnd();
}
