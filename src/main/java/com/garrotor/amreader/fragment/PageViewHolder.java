package com.garrotor.amreader.fragment;

import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.amreader.view.ImageViewRounded;

/**
 * Holds one magazine row's views for IssueAdapter; parent is fixed when constructed.
 */
class PageViewHolder {
    final IssueAdapter parent;
    ImageViewRounded cover;
    TextView titleText;
    TextView subtitleText;
    ImageView thumbnail;
    String summary;
    ScrollView scrollView;

    PageViewHolder(IssueAdapter adapter) {
        parent = adapter;
    }
}
