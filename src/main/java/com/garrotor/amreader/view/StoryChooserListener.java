package com.garrotor.amreader.view;

import com.garrotor.amreader.model.Story;

/**
 * Provides a chance for the host activity to respond to user's gesture
 */
public interface StoryChooserListener {
	/**
	 * action is the chooser's function string, or null for taps on StoryViewHolder rows.
	 */
	public void onStorySelected(Story story, String action);
}
