/*
 * Fills the more-magazines list from a list of RelatedApp objects. getView inflates and sets up a
 * row only when there is no recycled view, then rebinds the holder kept in its tag to the app at
 * the position. The adapter works through its fragment: layoutMagazines sizes the new row,
 * imageCache loads the icon, and magazinePanel is set to the holder bound last. A tap opens the
 * app's store URL with ACTION_VIEW.
 */
package com.garrotor.amreader.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.RelatedApp;
import com.garrotor.amreader.view.ImageViewRounded;

import java.util.ArrayList;

/**
 * The more-magazines rows (also named MagazineAdapter): each app's icon, name and description; a
 * tap opens the app's store page.
 */
class IssueAdapter extends BaseAdapter {
    /**
     * The fragment provides row sizing, the icon loader, and the magazinePanel field that getView
     * overwrites.
     */
    final MoreMagazinesFragment fragment;
    final Context context;
    final ArrayList<RelatedApp> magazines;

    IssueAdapter(MoreMagazinesFragment fragment, Context context, ArrayList<RelatedApp> magazines) {
        this.fragment = fragment;
        this.context = context;
        this.magazines = magazines;
    }

    @Override
    public int getCount() {
        return magazines.size();
    }

    @Override
    public Object getItem(int position) {
        return magazines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    private static int id(String name) {
        // Looks up a view id by its resource name through the application.
        return ReaderApplication.getResourceId(name, "id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageViewHolder holder;
        if (convertView == null) {
            // Sizing and the touch listener are set only here, once per new row; recycled rows
            // keep them.
            convertView = LayoutInflater.from(context).inflate(ReaderApplication.getResourceId("more_magazine_item", "layout"), parent, false);
            holder = new PageViewHolder(this);
            holder.cover = (ImageViewRounded) convertView.findViewById(id("magazine_icon"));
            holder.titleText = (TextView) convertView.findViewById(id("magazine_name"));
            holder.subtitleText = (TextView) convertView.findViewById(id("magazine_description"));
            holder.scrollView = (ScrollView) convertView.findViewById(id("magazine_scroll"));
            // The description scrolls inside the list; the list's own touch takes the events back.
            holder.scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the list from intercepting this gesture, and returning false still
                    // lets the ScrollView handle the touch itself.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            fragment.layoutMagazines(holder.cover, holder.scrollView, holder.titleText);
            convertView.setTag(holder);
        } else {
            holder = (PageViewHolder) convertView.getTag();
        }
        // Whatever position is bound last, its holder becomes the fragment's magazinePanel.
        fragment.magazinePanel = holder;
        final RelatedApp app = magazines.get(position);
        holder.titleText.setText(app.getAppName());
        holder.summary = app.getAppDescription();
        holder.subtitleText.setText(holder.summary);
        fragment.imageCache.displayImage(app.getIconUrl(), holder.cover, true);
        // A new listener is set on every bind, so a recycled row always opens the app it is
        // showing now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getGooglePlayUrl())));
            }
        });
        return convertView;
    }
}
