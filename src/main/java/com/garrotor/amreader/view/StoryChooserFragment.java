/*
 * Lets the user pick stories from an expandable list for one function, bookmark, share or view,
 * taken from the FUNCTION argument. onAttach must run first: it keeps the activity as context,
 * reads the stories from HomeActivity and requires a StoryChooserListener host; onCreate reads the
 * function, and onCreateView inflates the layout and calls setupViews. setupViews sets title and
 * separators and, except in compact text mode, wraps each story in its own group through
 * setStories and showGroups. Child clicks toggle a bookmark in the background, move the single
 * share selection into the toolbar, or pass the story straight to the listener.
 */
package com.garrotor.amreader.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ReadingMode;
import com.garrotor.amreader.adapter.ExpandableIssueAdapter;
import com.garrotor.amreader.adapter.StoryRowHolder;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.fragment.BookmarkStore;
import com.garrotor.amreader.listener.ShareToolbarListener;
import com.garrotor.amreader.model.IssueGroup;
import com.garrotor.amreader.model.Story;

import java.util.ArrayList;
import java.util.List;

public class StoryChooserFragment extends Fragment {
    /**
     * Public aliases of the sliding-menu function names, for passing to newInstance.
     */
    public static final String BOOKMARK_MENU = SlidingMenuItems.BOOKMARK_FUNCTION_ITEM;
    public static final String SHARE_MENU = SlidingMenuItems.SHARE_FUNCTION_ITEM;
    public static final String VIEW_MENU = SlidingMenuItems.VIEW_FUNCTION_ITEM;
    private LinearLayout listContainer;
    private View separatorMenu, separatorMenu1, separatorMenu2;
    private TextView titleView;
    private ExpandableListView contentList;
    private LinearLayout shareLayout;
    protected View rootView;
    public List<IssueGroup> issueGroups;
    /**
     * Each onCreate sets it from the arguments, and setupViews and the click listener read it.
     */
    public String function;
    Context context;
    /**
     * Read by itemClickListener to decide whether a tap toggles a bookmark; setStories sets it,
     * and setupViews passes true.
     */
    boolean multiSelect = false;
    private LinearLayout emptyLayout;
    StoryChooserListener listener;
    NewShareToolbarMenu shareToolbar;
    /**
     * Taken from HomeActivity in onAttach and replaced by setStories.
     */
    List<Story> stories;
    ExpandableIssueAdapter adapter;
    /**
     * Row currently selected in share mode, or null; the share branch of childClickListener keeps
     * at most one.
     */
    StoryRowHolder selectedHolder;
    Resources resources;
    String packageName;

    /**
     * The action is stored under the FUNCTION key that onCreate reads back; fragment arguments
     * outlive re-creation, so the function does too.
     */
    public static StoryChooserFragment newInstance(String action) {
        StoryChooserFragment fragment = new StoryChooserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FUNCTION", action);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setupViews() {
        separatorMenu = rootView.findViewById(ReaderApplication.getResourceId("view_separator_menu", "id"));
        separatorMenu1 = rootView.findViewById(ReaderApplication.getResourceId("view_separator_menu1", "id"));
        separatorMenu2 = rootView.findViewById(ReaderApplication.getResourceId("view_separator_menu2", "id"));
        listContainer = (LinearLayout)rootView.findViewById(ReaderApplication.getResourceId("list_container", "id"));
        contentList = (ExpandableListView) rootView.findViewById(ReaderApplication.resources.getIdentifier("zinio_content_listview", "id",
                ReaderApplication.packageName));
        titleView = (TextView) rootView.findViewById(ReaderApplication.resources.getIdentifier("title_content", "id", ReaderApplication.packageName));

        shareLayout = (LinearLayout) rootView.findViewById(ReaderApplication.resources.getIdentifier("share_item_layout", "id",
                ReaderApplication.packageName));
        // The share panel starts hidden and is shown only for the share function below.
        shareLayout.setVisibility(View.GONE);
        shareToolbar = (NewShareToolbarMenu) rootView.findViewById(ReaderApplication.resources.getIdentifier("share_item_toolbar", "id",
                ReaderApplication.packageName));
        emptyLayout = (LinearLayout) rootView.findViewById(ReaderApplication.getResourceId("empty_item_layout", "id"));

        // The host activity must implement ShareToolbarListener or this cast throws.
        shareToolbar.init();
        shareToolbar.setShareToolbarListener((ShareToolbarListener) context);

        // Any function other than bookmark or share, the empty default included, gets the view
        // title.
        if (function.equalsIgnoreCase(SlidingMenuItems.BOOKMARK_FUNCTION_ITEM)) {
            titleView.setText(getString(ReaderApplication.resources.getIdentifier("bookmark_menu_title", "string", ReaderApplication.packageName)));
        } else if (function.equalsIgnoreCase(SlidingMenuItems.SHARE_FUNCTION_ITEM)) {
            titleView.setText(getString(ReaderApplication.resources.getIdentifier("share_menu_title", "string", ReaderApplication.packageName)));
            shareLayout.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(getString(ReaderApplication.resources.getIdentifier("view_menu_title", "string", ReaderApplication.packageName)));
        }
        // Both separators start invisible; each branch below then shows the ones its layout uses.
        separatorMenu.setVisibility(View.INVISIBLE);
        separatorMenu1.setVisibility(View.INVISIBLE);
        if (ReaderApplication.getInstance().isCompactLayout()) {
            // Compact layout outside text mode shows the story list; compact text mode hides the
            // list and hands the first story to the share toolbar instead.
            if (AppConfig.readingMode != ReadingMode.TEXT_MODE) {
                shareToolbar.setStory(null);
                // The toolbar is cleared, then the stories read in onAttach are regrouped and
                // shown, one group per story.
                setStories(stories, true);
                titleView.setVisibility((ReaderApplication.getInstance().isCompactLayout()) ? View.GONE: View.VISIBLE);
                separatorMenu.setVisibility(View.VISIBLE);
                if (ReaderApplication.getInstance().isCompactLayout()) {
                    separatorMenu1.setVisibility(View.GONE);
                    separatorMenu2.setVisibility(View.VISIBLE);
                } else {
                    separatorMenu2.setVisibility(View.GONE);
                    separatorMenu1.setVisibility(View.VISIBLE);
                }

                emptyLayout.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.GONE);
                separatorMenu.setVisibility(View.INVISIBLE);
                separatorMenu1.setVisibility(View.VISIBLE);
                if (ReaderApplication.getInstance().isCompactLayout()) {
                    separatorMenu2.setVisibility(View.INVISIBLE);

                }
                contentList.setVisibility(View.GONE);
                // The toolbar acts on the first story directly, so stories must hold at least one
                // element here.
                shareToolbar.setStory(stories.get(0));
                emptyLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            shareToolbar.setStory(null);
            setStories(stories, true);
            titleView.setVisibility((ReaderApplication.getInstance().isCompactLayout()) ? View.GONE: View.VISIBLE);
            separatorMenu.setVisibility(View.VISIBLE);
            if (ReaderApplication.getInstance().isCompactLayout()) {
                separatorMenu1.setVisibility(View.GONE);
                separatorMenu2.setVisibility(View.VISIBLE);

            } else {
                separatorMenu2.setVisibility(View.GONE);
                separatorMenu1.setVisibility(View.VISIBLE);
            }
            // Non-compact layout: the list container gets the landscape or portrait width from
            // ReaderApplication, full height, centered under the first separator.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ReaderApplication.getInstance().isLandscape() ? ReaderApplication.landscapeListWidth: ReaderApplication.portraitListWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            params.addRule(RelativeLayout.BELOW, ReaderApplication.getResourceId("view_separator_menu", "id"));

            // A "large" screen gets 15 px of side padding, any other size 150 px.
            if (ReaderApplication.screenSize.equals("large")) {
                listContainer.setPadding(15, 0, 15, 0);
            } else {

                listContainer.setPadding(150, 0, 150, 0);
            }

            listContainer.setLayoutParams(params);

            // The empty filler shows only in portrait with a null list or two or fewer stories;
            // landscape hides it.
            if (ReaderApplication.getInstance().isLandscape()) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                if (stories != null && stories.size() > 2) {
                    emptyLayout.setVisibility(View.GONE);

                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        // The listener reads function, adapter and selectedHolder at click time, not when
        // attached.
        contentList.setOnChildClickListener(childClickListener);
        // Returning true marks each touch on the root view as handled.
        rootView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        // this will disallow the touch request for parent scroll on touch of child view
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return true;
        }
        });
    }

    /**
     * The row's StoryRowHolder tag supplies the story, and rows without a tag are ignored.
     * Returning false leaves the click unconsumed.
     */
    ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Log.d("StoryChooserView", "onChildClick ==> group : " + groupPosition + "==> child : " + childPosition);
            final StoryRowHolder holder = ((StoryRowHolder) v.getTag());
            if (holder != null) {
                final Story story = holder.story;
                Log.d("StoryChooserView", "Story chooser : " + story.getTitle());

                if (function.equalsIgnoreCase(SlidingMenuItems.BOOKMARK_FUNCTION_ITEM)) {
                    // toggleBookmark runs off the UI thread; onPostExecute then shows the
                    // indicator when the result is true and hides it otherwise, before the
                    // listener hears the selection with the current function.
                    AsyncTask<Story, Void, Boolean> task = new AsyncTask<Story, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Story... stories) {
                            Story story = stories[0];
                            boolean selected = false;
                            if (story != null) {
                                Log.d("StoryChooserView", "Story bookmark : " + story.getTitle());
                                selected = BookmarkStore.toggleBookmark(story.getIssueId(), story.getId());
                            }
                            return selected;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                holder.indicatorView.setVisibility(View.VISIBLE);
                            } else {

                                holder.indicatorView.setVisibility(View.INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onStorySelected(holder.story, function);
                            }
                            super.onPostExecute(result);
                        }
                    };
                    task.execute(story);
                } else if (function.equalsIgnoreCase(SlidingMenuItems.SHARE_FUNCTION_ITEM)) {
                    // Tapping the selected row again clears the selection and the toolbar; tapping
                    // another row moves the indicator from the old row to the new one, so at most
                    // one row is marked and shared.
                    if (selectedHolder == holder) {
                        holder.indicatorView.setVisibility(View.INVISIBLE);
                        selectedHolder = null;
                        shareToolbar.setStory(null);
                        adapter.setSelectedHolder(null);
                    } else {
                        holder.indicatorView.setVisibility(View.VISIBLE);
                        if (selectedHolder != null) {
                            selectedHolder.indicatorView.setVisibility(View.INVISIBLE);
                        }
                        selectedHolder = holder;
                        shareToolbar.setStory(story);
                        adapter.setSelectedHolder(holder);
                    }
                } else {

                    // View and any other function report the story to the host activity with the
                    // function name.
                    if (listener != null) {
                        listener.onStorySelected(holder.story, function);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Same flow for rows holding a StoryViewHolder: with multiSelect a tap toggles the bookmark in
     * the background and colours the title by the result; the listener gets a null action either
     * way.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            final StoryViewHolder holder = ((StoryViewHolder) v.getTag());
            if (holder != null) {
                final Story story = holder.story;
                Log.d("StoryChooserView", "Story chooser : " + story.getTitle());

                if (multiSelect) {
                    AsyncTask<Story, Void, Boolean> task = new AsyncTask<Story, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Story... stories) {
                            Story story = stories[0];
                            boolean selected = false;
                            if (story != null) {
                                Log.d("StoryChooserView", "Story bookmark : " + story.getTitle());
                                selected = BookmarkStore.toggleBookmark(story.getIssueId(), story.getId());
                            }
                            return selected;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                // A bookmarked story's title turns the zinio_blue colour, an
                                // unbookmarked one white; both colours are looked up by name in
                                // the app's package.
                                holder.titleView.setTextColor(getResources().getColor(resources.getIdentifier("zinio_blue", "color", packageName)));
                            } else {
                                holder.titleView.setTextColor(getResources().getColor(resources.getIdentifier("white", "color", packageName)));
                            }
                            if (listener != null) {
                                listener.onStorySelected(holder.story, null);
                            }
                            super.onPostExecute(result);
                        }
                    };
                    task.execute(story);
                } else {

                    if (listener != null) {
                        listener.onStorySelected(holder.story, null);
                    }
                }
            }
        }
    };

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // context comes from onAttach, which runs before onCreateView.
        resources = context.getResources();
        packageName = context.getPackageName();

        // Inflated with a null parent, so the root's XML layout parameters are not applied at this
        // point.
        rootView = inflater.inflate(resources.getIdentifier("newui_bookmark_article_menu",  "layout", packageName), null);

        setupViews();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The attached activity must be a HomeActivity to supply the stories.
        context = getActivity();
        stories = ((HomeActivity)context).getChooserStories();
        try {
            // A host that is not a StoryChooserListener fails here with a ClassCastException
            // naming the activity.
            listener = (StoryChooserListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issueGroups = new ArrayList<IssueGroup>();
        // Without arguments function becomes the empty string, which matches neither bookmark nor
        // share and so takes the view path.
        function = (this.getArguments() != null) ? this.getArguments().getString("FUNCTION") : "";
    }

    public void showGroups(List<IssueGroup> issueGroups) {
        // A new adapter is built on every call and each group is expanded so all rows are visible;
        // a null or empty list hides the list view.
        if (issueGroups != null && issueGroups.size() > 0) {
            adapter = new ExpandableIssueAdapter(context, issueGroups, function);
            contentList.setAdapter(adapter);
            int count = issueGroups.size();

            for (int position = 0; position < count; position++)
                contentList.expandGroup(position);
            contentList.setVisibility(View.VISIBLE);
        } else {
            contentList.setVisibility(View.INVISIBLE);
        }
    }

    public void setStories(List<Story> stories, boolean multiSelect) {
        // Each story gets its own one-story IssueGroup: three stories give three groups of one row
        // each, all expanded by showGroups. The list is iterated directly, so it must not be null.
        this.stories = stories;
        this.multiSelect = multiSelect;
        ArrayList<IssueGroup> groups = new ArrayList<IssueGroup>();
        for (Story story : stories) {
            IssueGroup group = new IssueGroup();
            ArrayList<Story> storyList = new ArrayList<Story>();
            storyList.add(story);
            group.setStories(storyList);
            groups.add(group);
        }

        showGroups(groups);
        // issueGroups is replaced only after showGroups has set the new adapter.
        issueGroups = groups;
    }
}
