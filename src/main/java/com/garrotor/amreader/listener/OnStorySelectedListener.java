/*
 * The story arrives as id, title and link.
 */
package com.garrotor.amreader.listener;

/**
 * A story chosen in the contents menu.
 */
public interface OnStorySelectedListener {
    void openStory(String storyId, String title, String link);
}
