package com.garrotor.amreader.fragment;

import com.garrotor.amreader.model.Story;

import java.util.List;

/**
 * The PDF reader's menus that the host activity shows: the story choosers for bookmarking,
 * sharing and viewing several stories, and the font settings.
 */
public interface ShareListener {

    void toggleBookmarkMenu(List<Story> selectedStories);

    void toggleShareMenu(List<Story> selectedStories);

    void showViewMenu(List<Story> selectedStories);

    /**
     * Takes no stories, unlike the other callbacks, which receive the selection.
     */
    void toggleFontSettings();
}
