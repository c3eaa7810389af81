package com.garrotor.amreader.fragment;

import com.garrotor.amreader.model.Story;

import java.util.List;

/**
 * ShareListener handles the share events.
 */
public interface ShareListener {

    void onSelect(List<Story> selectedStories);

    void onCopy(List<Story> selectedStories);

    void onDelete(List<Story> selectedStories);

    /**
     * Takes no stories, unlike the other callbacks, which receive the selection.
     */
    void onDismiss();
}
