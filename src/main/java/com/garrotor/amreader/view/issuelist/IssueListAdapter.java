/*
 * Lays out issue items in rows inside a vertical scroll view and routes per-issue updates to them
 * by id. setData copies the issue list, and refreshLayout rebuilds every row and item from it.
 * Subclasses choose the item type, the number of columns and each item's size. The update methods
 * first change the application's preparing and downloading sets, then ask the matching item to
 * refreshState so that it reads the new state.
 */
package com.garrotor.amreader.view.issuelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.view.issueitem.BaseIssueItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The library's list of issues: rows of issue items, getColumns() to a row, one item per issue id.
 */
public abstract class IssueListAdapter extends ScrollView {
    protected final ArrayList<Issue> issues = new ArrayList<Issue>();
    /**
     * Items by issue id, rebuilt together with the issue list; with duplicate ids the map keeps
     * only the later item, so updates reach only that one.
     */
    protected final Map<String, BaseIssueItem> items = new LinkedHashMap<String, BaseIssueItem>();
    protected EventDispatcher controller;
    private final LinearLayout container;
    private final ProgressBar loadingView;

    public IssueListAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        loadingView = new ProgressBar(context);
    }

    protected abstract BaseIssueItem createItem(Context context);

    protected int getColumns() {
        return 1;
    }

    /** Called for each item after it is created, to size it. */
    protected void layoutItem(BaseIssueItem item) {
    }

    public void setController(EventDispatcher controller) {
        this.controller = controller;
        // Items built before the controller was set get it now; items built later receive it in
        // refreshLayout.
        for (BaseIssueItem item : items.values()) {
            item.setController(controller);
        }
    }

    public void setData(ArrayList<Issue> data) {
        // The list is copied, so later changes to the caller's list do not show here; null gives
        // an empty list.
        issues.clear();
        if (data != null) {
            issues.addAll(data);
        }
        refreshLayout(false);
    }

    /** Rebuilds the rows, e.g. after a rotation changes the number of columns. */
    public void refreshLayout(boolean sizeChanged) {
        // removeAllViews also drops the loading indicator, and every old item is replaced by a new
        // one.
        container.removeAllViews();
        items.clear();
        int columns = getColumns();
        LinearLayout row = null;
        for (int i = 0; i < issues.size(); i++) {
            // A new row starts at every multiple of columns: with 5 issues and 2 columns, rows
            // start at indexes 0, 2 and 4.
            if (i % columns == 0) {
                row = new LinearLayout(getContext());
                container.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            BaseIssueItem item = createItem(getContext());
            // Controller and size are set before setData, so the item is sized before it binds its
            // issue.
            item.setController(controller);
            layoutItem(item);
            item.setData(issues.get(i));
            items.put(issues.get(i).getId(), item);
            // A width of 0 with weight 1 splits a row evenly among its columns.
            row.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        if (row != null) {
            // Fills the last row with empty weighted views so its items keep one column's width;
            // in the 5-issue, 2-column case, one spacer is added.
            for (int i = row.getChildCount(); i < columns; i++) {
                row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 0, 1));
            }
        }
    }

    public void setLoading(boolean loading) {
        // Removing first keeps the indicator from being added twice; it goes back in at index 0,
        // above the rows.
        container.removeView(loadingView);
        if (loading) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(loadingView, 0, params);
        }
    }

    public void updateIssue(String issueId) {
        BaseIssueItem item = items.get(issueId);
        if (item != null) {
            item.refreshState();
        }
    }

    public void refreshIssue(String issueId) {
        updateIssue(issueId);
    }

    /** The issue waits for its details before its download starts. */
    public void markPending(Issue issue, int downloadMode, int downloadQuality) {
        // The check keeps the id from being added to the preparing set more than once.
        if (!ReaderApplication.getInstance().getPreparingIssues().contains(issue.getId())) {
            ReaderApplication.getInstance().getPreparingIssues().add(issue.getId());
        }
        updateIssue(issue.getId());
    }

    public void setDownloadingIssue(String issueId) {
        // Moves the id from the preparing set to the downloading set, so the refreshed item shows
        // its download layout.
        ReaderApplication.getInstance().startDownloadingIssue(issueId);
        ReaderApplication.getInstance().removePreparingIssue(issueId);
        updateIssue(issueId);
    }

    public void removeDownload(String issueId) {
        ReaderApplication.getInstance().removeDownloadingIssue(issueId);
        ReaderApplication.getInstance().removePreparingIssue(issueId);
        updateIssue(issueId);
    }

    public void updateProgress(String issueId, int total, int done) {
        BaseIssueItem item = items.get(issueId);
        if (item != null) {
            // refreshState runs first so the download layout is shown before its bar and text are
            // set.
            item.refreshState();
            item.setProgress(total, done);
        }
    }

    /** The issue's state (BaseIssueItem.STATE_*; 3 = purchased), or -1 when it is not listed. */
    public int getIssueState(String issueId) {
        // A linear search over the listed issues; the state is computed afresh by stateOf, not
        // read from the item.
        for (Issue issue : issues) {
            if (issue.getId().equals(issueId)) {
                return BaseIssueItem.stateOf(issue);
            }
        }
        return -1;
    }

    /** Puts the newer copy of a listed issue in place and scrolls to it. */
    public void setIssue(Issue issue) {
        for (int i = 0; i < issues.size(); i++) {
            // Every listed entry with that id is replaced and its item bound to the new copy.
            if (issues.get(i).getId().equals(issue.getId())) {
                issues.set(i, issue);
                items.get(issue.getId()).setData(issue);
            }
        }
        showIssue(issue.getId());
    }

    public void showIssue(String issueId) {
        final BaseIssueItem item = items.get(issueId);
        if (item != null) {
            // Posted so the scroll runs after pending layout, when the row's top is known; the
            // item's parent is its row, whose top is its offset within the container.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(0, ((View) item.getParent()).getTop());
                }
            });
        }
    }
}
