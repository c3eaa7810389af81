/*
 * Gives the contents panels shared state: the issue and its id, the story groups, the list view
 * and root view, the host activity, and a loaded flag.
 */
package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueGroup;

import java.util.ArrayList;

/**
 * Base of the contents panels (ZinioContentMenu): the issue, its story groups and the list
 * showing them.
 */
public class ContentMenuFragment extends Fragment {
    protected Issue issue;
    protected String issueId;
    protected ArrayList<IssueGroup> groups = new ArrayList<IssueGroup>();
    protected ExpandableListView listView;
    protected View rootView;
    protected Activity host;
    protected boolean loaded;

    /**
     * Returns the live list rather than a copy, so a caller's changes show up in this panel's
     * groups.
     */
    public ArrayList<IssueGroup> getGroups() {
        return groups;
    }
}
