/*
 * Builds a vertical list of tappable story titles under a text header and reports each tap to the
 * activity that hosts the view. setStories rebuilds the rows and wires each title to onStoryPicked
 * through its own holder. In plain mode a tap goes straight to notifyHost. In multi-select mode
 * the bookmark is first toggled on a background thread, and only when that finishes is the title
 * recoloured and the host told. Colours are looked up by resource name through ReaderApplication.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.fragment.BookmarkStore;
import com.garrotor.amreader.listener.StoryChooserListener;
import com.garrotor.amreader.model.Story;

import java.util.List;

/**
 * IssueDetailActivity's story chooser: the stories of a page under a header. A tap hands the story to
 * the host's StoryChooserListener; in bookmark mode it first toggles the bookmark, and bookmarked
 * titles show zinio_blue, the others white.
 */
public class StoryChooserView extends LinearLayout {
    private final TextView headerView;
    private final LinearLayout rows;

    public StoryChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(ReaderApplication.getResourceId("overlay", "color")));
        headerView = new TextView(context);
        headerView.setPadding(16, 8, 16, 8);
        headerView.setTextColor(color("white"));
        addView(headerView);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
    }

    /**
     * Resolves a colour from its resource name, so callers pass names such as white rather than
     * ids.
     */
    private int color(String name) {
        return getResources().getColor(ReaderApplication.getResourceId(name, "color"));
    }

    public void setHeaderText(String text) {
        headerView.setText(text);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setStories(List<Story> stories, final boolean multiSelect) {
        // Old rows are dropped first, so each call shows exactly the given list; an empty list
        // leaves only the header.
        rows.removeAllViews();
        for (Story story : stories) {
            final StoryViewHolder holder = new StoryViewHolder();
            holder.story = story;
            holder.titleView = new TextView(getContext());
            holder.titleView.setPadding(16, 12, 16, 12);
            holder.titleView.setText(story.getTitle());
            // The holder is also kept as the view's tag, so code given only the view can reach its
            // story.
            holder.titleView.setTag(holder);
            // Bookmark colouring applies only in multi-select mode; in plain mode every title is
            // white.
            holder.titleView.setTextColor(color(multiSelect && BookmarkStore.isBookmarked(story.getIssueId(), story.getId()) ? "zinio_blue" : "white"));
            holder.titleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // holder is final and created per iteration, so each listener acts on its own
                    // row.
                    onStoryPicked(holder, multiSelect);
                }
            });
            rows.addView(holder.titleView);
        }
    }

    private void onStoryPicked(final StoryViewHolder holder, boolean multiSelect) {
        if (!multiSelect) {
            notifyHost(holder.story);
            return;
        }
        // The toggle runs in doInBackground, off the main thread; onPostExecute runs back on the
        // main thread, where views may be changed.
        new AsyncTask<Story, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Story... stories) {
                return BookmarkStore.toggleBookmark(stories[0].getIssueId(), stories[0].getId());
            }

            @Override
            protected void onPostExecute(Boolean bookmarked) {
                // The result is the new bookmark state, so the colour follows what the toggle
                // returned.
                holder.titleView.setTextColor(color(bookmarked ? "zinio_blue" : "white"));
                // In multi-select mode the host hears of the tap only after the toggle has
                // finished.
                notifyHost(holder.story);
            }
        }.execute(holder.story);
    }

    private void notifyHost(Story story) {
        // A host that does not implement StoryChooserListener gets nothing, and the tap is dropped
        // silently.
        if (getContext() instanceof StoryChooserListener) {
            ((StoryChooserListener) getContext()).onStoryClick(story);
        }
    }
}
