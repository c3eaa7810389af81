/*
 * A single call taking the Story to move to.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.Story;

/**
 * Moves the reader to a story.
 */
public interface StorySelector {
    void selectStory(Story story);
}
