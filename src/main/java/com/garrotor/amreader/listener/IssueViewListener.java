/*
 * Reports story choice, toolbar visibility along with whether a single tap on an article caused
 * it, font size and panel closing.
 */
package com.garrotor.amreader.listener;

/**
 * Issue view panel events.
 */
public interface IssueViewListener {
    void onStoryItemSelected(String issueId, String storyId, String extra);

    void onVisibilityChanged(boolean showToolbar, boolean isSingleTapOnArticle);

    void onFontSizeChanged(int fontSize);

    void onPanelClosed(boolean animate);
}
