/*
 * Extends ViewPager so that the current adapter and page index sit in package fields, kept up to
 * date on every adapter change and every scroll step. setAdapter moves the single data observer
 * from the old adapter to the new one. Both constructors install the accessibility delegate on
 * this pager.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The thumbnail-strip pager: the support ViewPager, keeping the adapter and current item that its
 * accessibility delegate and data observer read.
 */
public class VelocityViewPager extends ViewPager {
    PagerAdapter adapter;
    int currentItem;
    private final PagerDataObserver observer = new PagerDataObserver(this);

    public VelocityViewPager(Context context) {
        super(context);
        ViewCompat.setAccessibilityDelegate(this, new PagerAccessibilityDelegate(this));
    }

    public VelocityViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewCompat.setAccessibilityDelegate(this, new PagerAccessibilityDelegate(this));
    }

    @Override
    public void setAdapter(PagerAdapter pagerAdapter) {
        // Unregistering from the old adapter first stops its data changes from reaching this pager
        // after the swap; a null adapter gets no observer.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        super.setAdapter(pagerAdapter);
        adapter = pagerAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        refreshPages();
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // Runs on every scroll step, so currentItem follows the page ViewPager reports during
        // swipes as well.
        refreshPages();
    }

    void refreshPages() {
        // Only caches the pager's own current item, so the fields match it after each adapter
        // change or scroll.
        currentItem = getCurrentItem();
    }
}
