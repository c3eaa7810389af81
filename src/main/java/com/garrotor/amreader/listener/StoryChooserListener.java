/*
 * Passes the whole Story object rather than its id.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.Story;

/**
 * A story tapped in the story chooser.
 */
public interface StoryChooserListener {
    /**
     * Receives the Story that was tapped.
     */
    void onStoryClick(Story story);
}
