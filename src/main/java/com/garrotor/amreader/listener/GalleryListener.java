/*
 * Implemented by whoever opens a story; every value arrives as a string.
 */
package com.garrotor.amreader.listener;

/**
 * A story chosen from a gallery or list: issue id, story id and page.
 */
public interface GalleryListener {
    void onStoryItemSelected(String issueId, String storyId, String page);
}
