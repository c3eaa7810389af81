/*
 * Three calls with the same Story argument; the method chosen, not a flag, selects the form.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.Story;

/**
 * Opens a story in the reader, as it is or in text or PDF form.
 */
public interface StoryNavigator {
    void openStory(Story story);

    void openStoryText(Story story);

    void openStoryPdf(Story story);
}
