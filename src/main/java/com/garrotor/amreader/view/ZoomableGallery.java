/*
 * Hooks a page listener onto the inherited pager in the constructor, so every instance reports the
 * pages it settles on without further setup.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.garrotor.amreader.controller.DefaultTaskDispatcher;

/**
 * PopupGallery's pager: each page it settles on is sent as message 20 (the page index) through
 * the current DefaultTaskDispatcher.
 */
public class ZoomableGallery extends Gallery {

    public ZoomableGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With no dispatcher instance, page changes are dropped.
                if (DefaultTaskDispatcher.getInstance() != null) {
                    DefaultTaskDispatcher.getInstance().handleEvent(20, null, position);
                }
            }
        });
    }
}
