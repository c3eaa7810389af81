/*
 * A collapsible contents panel that shows a list of GroupStory groups in an ExpandableListView
 * through a ContentMenuAdapter. It starts hidden and empty. The owner supplies data with
 * setContentCollection, and click handling through the two listener setters, which go straight to
 * the list view.
 */
package com.garrotor.amreader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrotor.amreader.adapter.ContentMenuAdapter;
import com.garrotor.amreader.model.GroupStory;

import java.util.ArrayList;

public class ContentMenu extends LinearLayout {
    String TAG = ContentMenu.class.getSimpleName();
    ImageView contentButton;
    ExpandableListView listView;
    Context context;
    ArrayList<GroupStory> contentCollection;
    ContentMenuAdapter adapter;
    private final String digitSequence = "987654321";

    public ContentMenu(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }

    public ContentMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout();
    }

    @SuppressLint("NewApi")
    public ContentMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initLayout();
    }

    /**
     * Every constructor ends here. Layout and id are looked up by name in the context's package,
     * so the layout must define an ExpandableListView named expandable_content_menu, or listView
     * stays null and setAdapter fails. The panel starts invisible, and its adapter wraps an empty
     * list, so no rows show until data arrives.
     */
    private void initLayout() {
        LayoutInflater.from(context).inflate(context.getResources().getIdentifier("content_menu", "layout", context.getPackageName()), this);
        setVisibility(View.INVISIBLE);
        contentCollection = new ArrayList<GroupStory>();
        listView = (ExpandableListView) findViewById(context.getResources().getIdentifier("expandable_content_menu", "id", context.getPackageName()));
        adapter = new ContentMenuAdapter(context, (ArrayList) contentCollection, false);
        listView.setAdapter(adapter);

    }

    /**
     * Returns the field itself, not a copy; after setContentCollection it is the list that was
     * passed in.
     */
    public ArrayList<GroupStory> getContentCollection() {
        return contentCollection;
    }

    public void setContentButton(ImageView startButton) {
        this.contentButton = startButton;
    }

    public void setListViewScrollBarStyle(int style) {
        listView.setScrollBarStyle(style);
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
        listView.setOnChildClickListener(listener);
    }

    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener listener) {
        listView.setOnGroupClickListener(listener);
    }

    /**
     * The old adapter is replaced rather than refreshed: a new ContentMenuAdapter wraps the given
     * list and is bound to the list view.
     */
    public void setContentCollection(ArrayList<GroupStory> contentGroup) {
        this.contentCollection = contentGroup;
        adapter = new ContentMenuAdapter(context, (ArrayList) contentGroup, false);
        listView.setAdapter(adapter);
    }
}
