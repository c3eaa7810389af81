/*
 * A ViewPager with one extra call that jumps to a page, with or without animation.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The readers' pager (NewReaderView, AMReaderView).
 */
public class ReaderPager extends ViewPager {

    public ReaderPager(Context context) {
        super(context);
    }

    public ReaderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forwards to setCurrentItem; page is an adapter position, and a false smoothScroll jumps
     * without animating.
     */
    public void moveToPage(int page, boolean smoothScroll) {
        setCurrentItem(page, smoothScroll);
    }
}
