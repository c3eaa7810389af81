/*
 * Pager layout params that also carry the adapter position of the page they belong to.
 */
package com.garrotor.amreader.view;

import android.support.v4.view.ViewPager;

/**
 * Layout params of a pager page: the page's adapter position, read by ChildOrderComparator.
 */
public class PagerLayoutParams extends ViewPager.LayoutParams {
    public int position;

    public PagerLayoutParams(int position) {
        this.position = position;
    }
}
