package com.garrotor.amreader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.model.IssueGroup;
import com.garrotor.amreader.model.Story;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contents list: a group per IssueGroup (its title, if any), a row per story with its section's
 * name above the first story of each section.
 */
public class ContentMenuAdapter extends ExpandableIssueAdapter {

    public ContentMenuAdapter(Context context, ArrayList<IssueGroup> groups, boolean loaded) {
        super(context, groups, null);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView title = new TextView(context);
        String text = groups.get(groupPosition).getTitle();
        title.setText(text);
        title.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return title;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ArrayList<Story> stories = groups.get(groupPosition).getStories();
        Story story = stories.get(childPosition);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(16, 12, 16, 12);
        String section = story.getSectionName();
        if (section != null && (childPosition == 0 || !section.equals(stories.get(childPosition - 1).getSectionName()))) {
            TextView sectionView = new TextView(context);
            sectionView.setText(section.toUpperCase(Locale.getDefault()));
            row.addView(sectionView);
        }
        TextView titleView = new TextView(context);
        titleView.setText(story.getTitle());
        titleView.setTextSize(18);
        row.addView(titleView);
        return row;
    }
}
