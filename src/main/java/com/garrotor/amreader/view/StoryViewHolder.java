package com.garrotor.amreader.view;

import android.widget.TextView;

import com.garrotor.amreader.model.Story;

/**
 * View holder for a story row.
 */
public class StoryViewHolder {
	/**
	 * Read back from a row view's tag when that row is tapped.
	 */
	public Story story;
	public TextView titleView;
}
