/*
 * Library list for phones that builds a TabletLatestIssueItem for each issue, keeping the base
 * layout of one column and no extra item sizing.
 */
package com.garrotor.amreader.view.issuelist;

import android.content.Context;
import android.util.AttributeSet;

import com.garrotor.amreader.view.issueitem.BaseIssueItem;
import com.garrotor.amreader.view.issueitem.TabletLatestIssueItem;

/**
 * The phone library: one issue per row.
 */
public class MobileIssueListView extends IssueListAdapter {

    public MobileIssueListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected BaseIssueItem createItem(Context context) {
        return new TabletLatestIssueItem(context);
    }
}
