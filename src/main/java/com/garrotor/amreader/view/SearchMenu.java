/*
 * Builds a search panel from layout and view resources found by name, then sends the text typed
 * into its edit field down one of two paths, chosen by the public searchContent flag. A bookmark
 * search queries the application database on a new thread and posts at most one group of matching
 * stories back to the UI thread. A content search hands the text and the current issue to a
 * SearchController, which answers through onApiResult. Both paths finish in showResults, which
 * builds a fresh ContentMenuAdapter and expands its groups, and both read the issue stored by
 * setIssue.
 */
package com.garrotor.amreader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.ContentMenuAdapter;
import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueGroup;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.SearchController;
import com.garrotor.amreader.network.ServerRequestTask;

import java.util.ArrayList;

/**
 * Panel that searches either the story contents of the current issue (when searchContent is true)
 * or its bookmarks, and shows the matches as expanded groups in an expandable list. Layouts, ids
 * and strings are looked up by name at runtime, so the resource names used here must keep
 * existing. Content results come back through ApiCallback.onApiResult.
 */
public class SearchMenu extends LinearLayout implements ApiCallback {

    private static final String TAG = SearchMenu.class.getSimpleName();
    Resources resources;
    String packageName;
    TextView searchKeyView;
    TextView storiesMatchingView;
    EditText searcher;
    ExpandableListView listView;
    ContentMenuAdapter adapter;
    TextView titleView;
    ImageView searchHandle;
    RelativeLayout searchLayout;
    Context context;
    /**
     * Picks the search path and is also passed to every new ContentMenuAdapter; false, the
     * default, means bookmark search.
     */
    public boolean searchContent = false;
    Issue issue;
    /**
     * Replaced as a whole by each bookmark search and each successful content result, but cleared
     * in place by an empty-text search; getSearchResult hands out this same list object.
     */
    ArrayList<IssueGroup> searchResults;
    ImageView searchButton;
    ImageView bookmarkButton;
    InputMethodManager inputMethodManager;

    // progress bar
    ProgressBar progressBar;
    // search edit text layout
    RelativeLayout searchEditContainer;


    /**
     * Attached to the search handle image in initViews, so tapping it runs the same search as
     * pressing Enter.
     */
    OnClickListener searchClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            search(searcher.getText().toString());
        }
    };

    /**
     * Acts only on Enter key-down and returns what search returns, so the key is consumed only
     * when a search really started; the Enter key-up and every other key return false and reach
     * the EditText as usual.
     */
    OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        return search(searcher.getText().toString());
                }

            }

            return false;
        }
    };

    /**
     * Every constructor stores the context before initViews, because initViews reads resources,
     * the package name and the inflater from it.
     */
    public SearchMenu(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SearchMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    @SuppressLint("NewApi")
    public SearchMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Inflates the layout into this view, then resolves each child by name through getIdentifier,
     * which gives 0 for an unknown name; findViewById then finds nothing, and the later calls on
     * that view fail.
     */
    private void initViews() {
        resources = context.getResources();
        packageName = context.getPackageName();
        searchResults = new ArrayList<IssueGroup>();
        LayoutInflater.from(context).inflate(resources.getIdentifier("bookmark_menu", "layout", packageName), this);
        searchKeyView = (TextView) findViewById(resources.getIdentifier("tv_search_key", "id", packageName));
        storiesMatchingView = (TextView) findViewById(resources.getIdentifier("tv_stories_matching", "id", packageName));

        searcher = (EditText) findViewById(resources.getIdentifier("header_bookmark_search", "id", packageName));
        listView = (ExpandableListView) findViewById(resources.getIdentifier("expandable_bookmark_menu", "id", packageName));
        progressBar = (ProgressBar) findViewById(resources.getIdentifier("progress_bar_bookmark_menu", "id", packageName));

        searchEditContainer = (RelativeLayout) (findViewById(resources.getIdentifier("lo_search_edittext_container", "id", packageName)));
        titleView = (TextView) findViewById(resources.getIdentifier("tv_title_bookmark", "id", packageName));

        // search bar UI
        searchHandle = (ImageView) findViewById(resources.getIdentifier("img_search_handle", "id", packageName));
        searchLayout = (RelativeLayout) (findViewById(resources.getIdentifier("search_layout", "id", packageName)));
        // The no-results title starts hidden, and among the methods shown only searchBookmarks
        // makes it visible again.
        titleView.setVisibility(View.GONE);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Installed through the public setter, so a later call to setOnSearcherKeyListener
        // replaces this Enter handling instead of adding to it, since a view keeps a single key
        // listener.
        setOnSearcherKeyListener(keyListener);
        searchHandle.setOnClickListener(searchClickListener);
    }

    /**
     * Whether the story is bookmarked, as the application database says; the database must be
     * initialised before this is called.
     */
    public static boolean isBookmarked(String issueId, String storyId) {
        return ReaderApplication.database.containsText(issueId, storyId);
    }

    /**
     * show search results views (when searching contents)
     */
    private void showResultViews() {
        searchKeyView.setVisibility(View.VISIBLE);
        storiesMatchingView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing for a null filter, yet the log line reads the issue id first, so setIssue must
     * come before any direct call. Each call starts its own thread, so overlapping calls can
     * finish in any order and whichever posts last is shown.
     */
    public void searchBookmarks(final String filter) {
        Log.d("execSearchInbookMark", issue.getId() + "");
        if (filter != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A new list first, so an empty or failed query does not show the previous
                    // matches, and the shown adapter's list is not changed off the UI thread.
                    final ArrayList<IssueGroup> results = new ArrayList<IssueGroup>();
                    ArrayList<Story> result = null;
                    try {
                        result = ReaderApplication.database.searchBookmarks(issue.getId(), filter);
                        // Only a non-empty match list makes a group, filed under the current
                        // issue's id and title, so results ends with zero or one group.
                        if (result != null && result.size() > 0) {
                            IssueGroup group = new IssueGroup();
                            group.setIssueId(issue.getId());
                            group.setIssueTitle(issue.getTitle());
                            group.setStories(result);

                            results.clear();
                            results.add(group);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // post runs the block on this view's UI thread, the only place where the view
                    // fields and searchResults are touched by this path.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            searchResults = results;
                            // results is a new list here and never null, so in practice this tests
                            // only for emptiness; with no matches the title shows the
                            // no_bookmark_item_text string.
                            if (searchResults != null && searchResults.size() > 0) {
                                titleView.setVisibility(View.GONE);
                            } else {
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setText(getResources().getString((resources.getIdentifier("no_bookmark_item_text", "string", packageName))));
                            }
                            showResults(searchResults);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Asynchronous: a new controller per call, and results arrive later in onApiResult on this
     * view.
     */
    private void searchStories(String filter) {
        Log.d("execSearchInStoryList", "search text : " + filter);
        if (filter != null) {
            SearchController controller = new SearchController(getContext(), this);
            controller.search(getContext(), issue, filter);
        }
    }

    /**
     * Collects the downloaded issues and puts the current one first. The current id is added if
     * missing, each id is loaded, nulls are dropped, the rest are sorted, and the current issue
     * goes to index 0 after sorting. Example: ids A and B with current C load as A, B and C; A and
     * B are sorted, then C is inserted in front. An exception prints and returns what was built so
     * far.
     */
    private ArrayList<Issue> getIssueList() {
        Log.d(TAG, "getDownloadedIssueList");
        ArrayList<Issue> issueList = new ArrayList<Issue>();
        try {
            ArrayList<String> issueIds = ReaderApplication.database.getDownloadedIssueIds();
            if (!issueIds.contains(issue.getId())) {
                issueIds.add(issue.getId());
            }
            Issue currentIssue = null;
            if (issueIds != null) {
                for (String issueId : issueIds) {
                    // The local variable hides the field of the same name, which is why the
                    // comparison below spells out this.issue.
                    Issue issue = ReaderApplication.database.getIssue(issueId);
                    if (issue != null) {
                        if (!issue.getId().equals(this.issue.getId())) {
                            issueList.add(issue);
                        }
                        // add current issue
                        else {
                            currentIssue = issue;
                        }
                    }
                }
            }
            if (issueList.size() > 0) {
                IssueList.sortIssues(issueList);
            }
            // add current issue to the 1st position of the list
            if (currentIssue != null) {
                Log.w(TAG, "add first issue");
                issueList.add(0, currentIssue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return issueList;
    }

    @Override
    public void onApiResult(ServerRequestTask requestTask, final BillingResult result) {
        // A failed result or null data leaves the panel as it was. The list is stored on the
        // calling thread and the view work is posted; the block reads the field when it runs, so a
        // later search may have replaced it by then.
        if (result.isSuccess()) {
            searchResults = (ArrayList<IssueGroup>) result.getData();
            if (searchResults != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        searchLayout.setVisibility(View.VISIBLE);
                        if (searchResults != null && searchResults.size() > 0) {
                            titleView.setVisibility(View.GONE);
                        } else {
                            titleView.setVisibility(View.GONE);
                            storiesMatchingView.setVisibility(View.VISIBLE);
                            storiesMatchingView.setText(getResources().getString((resources.getIdentifier("no_search_item_text", "string", packageName))));
                            searchKeyView.setVisibility(View.GONE);
                        }
                        showResults(searchResults);
                        // Hide Keyboard
                        inputMethodManager.hideSoftInputFromWindow(searcher.getApplicationWindowToken(), 0);
                    }
                });
            }
        }
    }

    /**
     * A non-empty list gets a new adapter and every group is expanded, so three groups expand
     * indices 0, 1 and 2. The progress bar is hidden only on that path. A null or empty list makes
     * the list INVISIBLE, which keeps its layout space and its old adapter.
     */
    public void showResults(ArrayList<IssueGroup> items) {
        if (items != null && items.size() > 0) {
            adapter = new ContentMenuAdapter(context, items, searchContent);
            listView.setAdapter(adapter);

            int groupCount = items.size();
            for (int i = 0; i < groupCount; i++) {
                listView.expandGroup(i);
            }

            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true only when a search was started. Without an issue a bookmark search hides the
     * result labels, and a content search runs over the downloaded issues and the server;
     * empty text hides the keyboard and drops the previous adapter and results. The text must not
     * be null.
     */
    public boolean search(String text) {
        Log.d(TAG, "Start searching " + (searchContent ? "Content" : "Bookmark"));
        // Checked before the text, so a bookmark search with no issue returns false whatever was
        // typed.
        if (issue == null && !searchContent) {
            storiesMatchingView.setVisibility(View.GONE);
            searchKeyView.setVisibility(View.GONE);
            return false;
        } else if (text.isEmpty()) {
            Log.w(TAG, "searching text is empty");
            // Hide Keyboard
            inputMethodManager.hideSoftInputFromWindow(searcher.getApplicationWindowToken(), 0);
            // Only the text is set; the label's visibility is left as it was, so the message shows
            // only if an earlier search made the label visible.
            storiesMatchingView.setText(getResources().getString((resources.getIdentifier("no_search_item_text", "string", packageName))));
            searchKeyView.setVisibility(View.GONE);
            // The old results are dropped only when they were non-empty; otherwise the current
            // adapter stays, including one set through setAdapter.
            if (searchResults != null && searchResults.size() > 0) {
                adapter = null;
                listView.setAdapter(adapter);
                searchResults.clear();
            }
            return false;
        } else {
            if (searchContent) {
                Log.d("SEARCH CONTENTS", "text search: " + text);
                // Show views for search contents
                showResultViews();
                storiesMatchingView.setText(getResources().getString((resources.getIdentifier("stories_matching", "string", packageName))));
                // The label wraps the text in quote marks and brackets, so typing cat shows
                // "[cat]" with the quotes.
                String key = "\"[" + text + "]\"";
                searchKeyView.setText(key);
                searchStories(text);//search contents
            } else {
                Log.d("SEARCH BOOKMARK", "text search: " + text);
                searchBookmarks(text);//search bookmarks
            }
            // True means a search was started, not that anything matched; on both paths the
            // matches arrive later.
            return true;
        }
    }

    public ArrayList<IssueGroup> getSearchResult() {
        return searchResults;
    }

    public EditText getSearcher() {
        return searcher;
    }

    public String getSearcherText() {
        return searcher.getText().toString();
    }

    /**
     * Sets the list adapter directly, without touching searchResults or the adapter field, so the
     * next non-empty showResults replaces it.
     */
    public void setAdapter(BaseExpandableListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public void setBookmarkButton(ImageView bookmarkButton) {
        this.bookmarkButton = bookmarkButton;
    }

    /**
     * Only the three View visibility constants are applied; any other value is ignored.
     */
    public void setListViewVisibility(int visibility) {
        switch (visibility) {
            case View.INVISIBLE:
            case View.VISIBLE:
            case View.GONE:
                listView.setVisibility(visibility);
                break;
        }
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
        listView.setOnChildClickListener(listener);
    }

    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener listener) {
        listView.setOnGroupClickListener(listener);
    }

    public void setOnSearcherFocusChangeListener(OnFocusChangeListener listener) {
        searcher.setOnFocusChangeListener(listener);
    }

    public void setOnSearcherKeyListener(OnKeyListener listener) {
        searcher.setOnKeyListener(listener);
    }

    /**
     * addTextChangedListener adds to the watchers already present, unlike the focus and key
     * setters, which replace the single listener.
     */
    public void setOnSearcherTextChangeListener(TextWatcher watcher) {
        searcher.addTextChangedListener(watcher);
    }

    public void setSearchButton(ImageView searchButton) {
        this.searchButton = searchButton;
    }

    public void setSearcherText(String text) {
        searcher.setText(text);
    }

    public void setSearcherTextColor(int color) {
        searcher.setTextColor(color);
    }

    public void setSearcherTypeface(Typeface tf) {
        searcher.setTypeface(tf);
    }
}
