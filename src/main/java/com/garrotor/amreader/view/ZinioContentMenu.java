/*
 * Fragment that lists an issue's stories in an expandable list and passes story taps to the host
 * activity. onAttach binds the host as OnStorySelectedListener, and onCreate reads issueId from
 * the arguments. onCreateView inflates the layout, builds the list and adapter, then loads the
 * issue. The issue comes from the application cache, or from EventController and is then cached.
 * Its visible sections, sorted by order, are flattened into one group. setupListView must run
 * before loadIssue, because setIssue does nothing while the adapter is null.
 */
package com.garrotor.amreader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.ContentMenuAdapter;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.fragment.ContentMenuFragment;
import com.garrotor.amreader.listener.OnStorySelectedListener;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.util.DataUtil;

import java.util.ArrayList;
import java.util.List;

public class ZinioContentMenu extends ContentMenuFragment
{
    String tag = "ZinioContentMenu";

    OnStorySelectedListener listener;

    ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id)
        {
            // Finds the tapped story in the clicked group; a null or empty story list is ignored.
            // Returning false tells the list the click was not consumed.
            List<Story> stories = ((IssueGroup) getGroups().get(groupPosition)).getStories();
            if (stories != null && stories.size() > 0) {
                Story story = stories.get(childPosition);
                listener.openStory(
                        story.getId(),
                        story.getTitle(),
                        story.getLink());
            }
            return false;
        }
    };

    ImageView imageView;

    ContentMenuAdapter adapter;

    private void loadIssue(){
       // The cache key is "issue" plus the id, so id "42" gives "issue42". Only non-null loads are
       // cached, so a failed load is tried again on the next call.
       issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);

        if( issue == null){
            issue = EventController.getInstance().loadIssue(issueId);
            if(issue != null){
                ReaderApplication.getInstance().cacheObject("issue" + issueId, issue);
            }
        }
        if (issue == null) {
            return;
        }

            // visible sections, sorted by order, flattened into their stories
            ArrayList<Story> stories = DataUtil.collectStories(
                    DataUtil.sortSectionsByOrder(DataUtil.filterVisibleSections(issue.getSections())));

            // All stories go into a single IssueGroup, so the list shows one expandable group.
            ArrayList<IssueGroup> groups = new ArrayList<>();
            IssueGroup group = new IssueGroup();
            group.setStories(stories);
            groups.add(group);

            setIssue(issueId, groups);

    }

     private void setupListView()
    {
       // The view id, like the layout in onCreateView, is resolved by name at runtime through the
       // application's resources and package name.
       listView = (ExpandableListView) rootView.findViewById(ReaderApplication.resources.getIdentifier("zinio_content_listview", "id", ReaderApplication.packageName));

        // setGroups later refills this same groups list object in place and then notifies the
        // adapter.
        adapter = new ContentMenuAdapter(host,
                groups,
                loaded);

        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        listView.setOnChildClickListener(childClickListener);

        // Consumes every touch on the root view and asks the parent not to intercept it, so
        // touches stay within this menu.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

    }

    public ZinioContentMenu()
    {

    }

    public void release()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    {
        rootView = inflater.inflate(ReaderApplication.resources.getIdentifier("zinio_content_menu", "layout", ReaderApplication.packageName), null);

        setupListView();

        loadIssue();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = getActivity();

        try {
            // The host must implement OnStorySelectedListener, or attaching fails with a
            // ClassCastException.
            listener = (OnStorySelectedListener) host;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

        // loaded is reset on each attach; setupListView passes its value to the adapter.
        loaded = false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // issueId stays unset when no arguments are supplied.
            issueId = getArguments().getString("issueId");
        }
    }

    public void setImageView(ImageView image)
    {
        imageView = image;
    }

    public void setIssue(String issueId,
                         ArrayList<IssueGroup> groups)
    {
        // Ignored until setupListView has created the adapter.
        if (adapter != null) {
            this.issueId = issueId;
            setGroups(groups);
        }
    }

    public void setGroups(ArrayList<IssueGroup> newGroups)
    {
        groups.clear();
        groups.addAll(newGroups);

        int count = newGroups.size();
        // Expands groups 0 through size minus 1 so every story shows without a tap; with the
        // single group built in loadIssue, only index 0 is expanded.
        for (int i = 0; i < count; i++) {
            listView.expandGroup(i);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)

    {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)

    {
        super.onConfigurationChanged(newConfig);

    }
}
