/*
 * Groups one chooser row's story with its indicator and title views, so the row can be rebound
 * without looking them up again.
 */
package com.garrotor.amreader.adapter;

import android.view.View;
import android.widget.TextView;

import com.garrotor.amreader.model.Story;

/** A story row of the story chooser, kept as the row view's tag. */
public class StoryRowHolder {
    public Story story;
    /** Shown when the story is bookmarked (bookmark chooser) or picked (share chooser). */
    public View indicatorView;
    public TextView titleView;
}
