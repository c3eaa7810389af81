/*
 * Wraps a SearchMenu as its view and sets the issue and query on it. setIssue and search may be
 * called before the view exists: the issue is then kept in a field and applied in onCreateView,
 * while a query is applied there only from the arguments.
 */
package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.view.SearchMenu;

/**
 * The SEARCH screen: the stories of the downloaded issues and of the server that match the query,
 * grouped by issue. Arguments: "issueId" (the open issue) and SEARCH_TEXT_KEY (the query).
 */
public class SearchFragment extends Fragment {
    public static final String SEARCH_TEXT_KEY = "searchText";
    private Issue issue;
    private SearchMenu menu;

    public void setIssue(Issue issue) {
        this.issue = issue;
        if (menu != null) {
            menu.setIssue(issue);
        }
    }

    /**
     * A null issue keeps the current one.
     */
    public void search(String query, Issue issue) {
        if (issue != null) {
            setIssue(issue);
        }
        // Before the view exists the query waits in the arguments, which onCreateView reads.
        if (menu != null) {
            menu.setSearcherText(query);
            menu.search(query);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menu = new SearchMenu(getActivity());
        menu.searchContent = true;
        menu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                // The group index selects one issue's results and the child index a story within
                // them.
                BookmarkStore.openStory(getActivity(), menu.getSearchResult().get(group).getStories().get(child));
                return true;
            }
        });
        Bundle args = getArguments();
        // An issue set through setIssue before the view was created wins over the argument.
        if (issue == null && args != null && args.getString("issueId") != null) {
            String issueId = args.getString("issueId");
            // Example: issueId "42" is looked up as "issue42" in the cache, then in the database
            // if absent.
            issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);
            if (issue == null) {
                issue = ReaderApplication.database.getIssueById(issueId);
            }
        }
        menu.setIssue(issue);
        if (args != null && args.getString(SEARCH_TEXT_KEY) != null) {
            // Passing null keeps the issue resolved above.
            search(args.getString(SEARCH_TEXT_KEY), null);
        }
        return menu;
    }
}
