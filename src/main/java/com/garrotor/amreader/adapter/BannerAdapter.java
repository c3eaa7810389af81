/*
 * Builds a fresh ImageView for each banner page, loads its picture through one ImageLoader sized
 * to the page width, and wires its tap. The page view itself is the key object the pager tracks,
 * so the add in instantiateItem and the remove in destroyItem must stay paired.
 */
package com.garrotor.amreader.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrotor.amreader.activity.WebViewActivity;
import com.garrotor.amreader.image.ImageLoader;
import com.garrotor.amreader.model.Banner;

import java.util.List;

/**
 * One page per banner: its image, and a tap opens its click-through URL in WebViewActivity.
 */
public class BannerAdapter extends PagerAdapter {
    private final Context context;
    private final List<Banner> banners;
    private final Point size;
    private final ImageLoader imageLoader;

    public BannerAdapter(Context context, List<Banner> banners, Point size, ActionListener listener) {
        this.context = context;
        this.banners = banners;
        this.size = size;
        // Created once per adapter with the page width, so every banner image is loaded for that
        // width.
        this.imageLoader = new ImageLoader(context, size.x);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Banner banner = banners.get(position);
        ImageView image = new ImageView(context);
        // FIT_XY stretches each picture to exactly size.x by size.y, ignoring its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setLayoutParams(new ViewGroup.LayoutParams(size.x, size.y));
        imageLoader.displayImage(banner.getFile(), image, true);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = banner.getClickThroughUrl();
                // A banner whose click-through URL is null or empty ignores taps.
                if (url != null && !url.isEmpty()) {
                    context.startActivity(new Intent(context, WebViewActivity.class).putExtra("url", url));
                }
            }
        });
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
