package com.garrotor.amreader.fragment;

import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.amreader.view.ImageViewRounded;

/**
 * Holds one magazine row's views for MoreMagazinesAdapter; parent is fixed when constructed.
 */
class MagazineViewHolder {
    final MoreMagazinesAdapter parent;
    ImageViewRounded cover;
    TextView titleText;
    TextView subtitleText;
    ImageView thumbnail;
    String summary;
    ScrollView scrollView;

    MagazineViewHolder(MoreMagazinesAdapter adapter) {
        parent = adapter;
    }
}
