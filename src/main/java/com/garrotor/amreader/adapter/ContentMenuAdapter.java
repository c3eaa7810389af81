/*
 * Builds the contents menu on the story chooser's adapter, replacing both row kinds with freshly
 * built views that are never recycled. Group headers show the group title in bold. Each story row
 * shows its title, with its section name in upper case above it only where the section differs
 * from the previous story's.
 */
package com.garrotor.amreader.adapter;

import android.content.Context;
import android.graphics.Typeface;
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
        // Passes no function; both views are overridden here, so the base class's marker logic
        // never runs for this list.
        super(context, groups, null);
    }

    /** An untitled group takes no room; a title leaves the expand indicator its room on the left. */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String text = groups.get(groupPosition).getTitle();
        if (text == null) {
            return new View(context);
        }
        TextView title = new TextView(context);
        title.setText(text);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 the left padding is 80 px and the other sides 16 px.
        title.setPadding((int) (40 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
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
        // Sections A, A, B give headers on rows 0 and 2 only; a story with a null section never
        // gets one.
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
