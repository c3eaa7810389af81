/*
 * Single callback that a page view fires with the chosen story.
 */
package com.garrotor.amreader.model;

/** A story picked on a page: show, download or bookmark it as its state asks. */
public interface StoryEventListener {
    void onStoryAction(Story story);
}
