/*
 * Shows one issue's bookmarks in a SearchMenu and opens a tapped story through the hosting
 * activity. The static helpers read and toggle bookmarks in the application database; the reader
 * calls them to map a story to TAG_BOOKMARK or TAG_STORY. The issue can be set before the view
 * exists: setIssue stores it, and onResume applies it again once the menu has been created.
 */
package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.ContentListener;
import com.garrotor.amreader.listener.GalleryListener;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.view.SearchMenu;

/**
 * The BOOKMARKS screen (the bookmarked stories of one issue, searchable by title) and the bookmark
 * calls the readers make.
 */
public class BookmarkStore extends Fragment {
    /**
     * These tags are the two values returned by forStory and forBookmark.
     */
    public static final String TAG_BOOKMARK = "TAG_BOOKMARK";
    public static final String TAG_STORY = "TAG_STORY";
    private Issue issue;
    private SearchMenu menu;

    public static boolean isBookmarked(String issueId, String storyId) {
        return ReaderApplication.database.isBookmarked(issueId, storyId);
    }

    /** Bookmarks the story (with what the STORY table holds of it) or removes its bookmark; returns the new state. */
    public static boolean toggleBookmark(String issueId, String storyId) {
        // An existing bookmark is deleted, and false is returned without further checks.
        if (isBookmarked(issueId, storyId)) {
            ReaderApplication.database.deleteBookmarkByStory(issueId, storyId);
            return false;
        }
        Story story = ReaderApplication.database.getStoryById(storyId);
        // For a story missing from the STORY table, the bookmark is saved with the fields of an
        // empty Story.
        if (story == null) {
            story = new Story();
        }
        // Returns saveBookmark's result as the new state.
        return ReaderApplication.database.saveBookmark(issueId, story.getSectionId(), storyId, story.getThumb(), story.getTitle(),
                story.getSectionName(), story.getColor(), story.getPdfIndex(), story.getOrder());
    }

    /** The data type of a story shown in the reader: TAG_BOOKMARK when it is bookmarked, else TAG_STORY. */
    public static String forStory(String issueId, String storyId) {
        return isBookmarked(issueId, storyId) ? TAG_BOOKMARK : TAG_STORY;
    }

    /** The reader's bookmark button: toggles the story's bookmark and returns its new data type. */
    public static String forBookmark(String issueId, String storyId) {
        return toggleBookmark(issueId, storyId) ? TAG_BOOKMARK : TAG_STORY;
    }

    /** Opens a listed story through the host: HomeActivity's openArticle or IssueDetailActivity's onStoryItemSelected. */
    public static void openStory(Activity host, Story story) {
        // A host that implements neither listener ignores the tap.
        if (host instanceof ContentListener) {
            ((ContentListener) host).openArticle(story.getIssueId(), story.getId(), story.getPdfIndex());
        } else if (host instanceof GalleryListener) {
            ((GalleryListener) host).onStoryItemSelected(story.getIssueId(), story.getId(), story.getPdfIndex());
        }
    }

    public void setIssueId(String issueId) {
        // Tries the application cache under "issue" plus the id first, then the database, and last
        // a bare Issue that has only the id.
        Issue issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);
        if (issue == null) {
            issue = ReaderApplication.database.getIssueById(issueId);
        }
        if (issue == null) {
            issue = new Issue();
            issue.setId(issueId);
        }
        setIssue(issue);
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
        // Before onCreateView the menu is null, so the issue is only stored and onResume applies
        // it later.
        if (menu != null && issue != null) {
            menu.setIssue(issue);
            menu.searchBookmarks("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menu = new SearchMenu(getActivity());
        menu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                // The group and child indexes refer to the menu's current search result, so that
                // result must match the list on screen.
                openStory(getActivity(), menu.getSearchResult().get(group).getStories().get(child));
                return true;
            }
        });
        return menu;
    }

    /** Lists once the view is attached: SearchMenu posts the list from its own thread. */
    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored issue now that the menu exists; this also runs on every return to
        // the screen.
        setIssue(issue);
    }
}
