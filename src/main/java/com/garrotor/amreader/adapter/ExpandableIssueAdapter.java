/*
 * Lists IssueGroups as expandable groups, giving each story row a small coloured marker. In the
 * bookmark function the marker follows BookmarkStore for the story's issue and id. In any other
 * function it marks the one story last passed in through setSelectedHolder, compared by reference.
 * Group and child ids are plain positions and are declared unstable.
 */
package com.garrotor.amreader.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.fragment.BookmarkStore;
import com.garrotor.amreader.model.IssueGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.view.SlidingMenuItems;

import java.util.List;

/**
 * The story chooser's list: groups of stories, each row tagged with a StoryRowHolder whose marker
 * shows the bookmark (bookmark function) or the picked story (share function).
 */
public class ExpandableIssueAdapter extends BaseExpandableListAdapter {
    protected final Context context;
    protected final List<IssueGroup> groups;
    /**
     * Compared ignoring case with the bookmark item name in getChildView, so it must be non-null
     * for rows to bind.
     */
    private final String function;
    private Story selectedStory;

    public ExpandableIssueAdapter(Context context, List<IssueGroup> groups, String function) {
        this.context = context;
        this.groups = groups;
        this.function = function;
    }

    /**
     * Keeps only the holder's story, since recycled rows reuse holders for other stories; a null
     * holder clears the mark. Rows show the change only when getChildView next binds them.
     */
    public void setSelectedHolder(StoryRowHolder holder) {
        selectedStory = holder == null ? null : holder.story;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getStories().size();
    }

    @Override
    public IssueGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Story getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getStories().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /** Untitled groups (one per story on a page) take no room. */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String title = groups.get(groupPosition).getTitle();
        if (title == null) {
            return new View(context);
        }
        TextView view = new TextView(context);
        view.setText(title);
        view.setPadding(16, 8, 16, 8);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled view without a holder tag, such as the empty view of an untitled group, falls
        // through to building a new row.
        StoryRowHolder holder = convertView == null ? null : (StoryRowHolder) convertView.getTag();
        if (holder == null) {
            LinearLayout row = new LinearLayout(context);
            row.setPadding(16, 12, 16, 12);
            holder = new StoryRowHolder();
            holder.indicatorView = new View(context);
            holder.indicatorView.setBackgroundColor(context.getResources().getColor(
                    ReaderApplication.getResourceId("zinio_blue", "color")));
            // An 8 dp square marker with an 8 dp gap before the title, converted to pixels for
            // this screen.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.gravity = android.view.Gravity.CENTER_VERTICAL;
            params.rightMargin = size;
            row.addView(holder.indicatorView, params);
            holder.titleView = new TextView(context);
            row.addView(holder.titleView);
            row.setTag(holder);
            convertView = row;
        }
        Story story = getChild(groupPosition, childPosition);
        // The holder is re-pointed on every bind, so setSelectedHolder always sees the story
        // currently shown in that row.
        holder.story = story;
        holder.titleView.setText(story.getTitle());
        boolean marked;
        if (function.equalsIgnoreCase(SlidingMenuItems.BOOKMARK_FUNCTION_ITEM)) {
            marked = BookmarkStore.isBookmarked(story.getIssueId(), story.getId());
        } else {
            marked = story == selectedStory;
        }
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not a
        // row is marked.
        holder.indicatorView.setVisibility(marked ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
