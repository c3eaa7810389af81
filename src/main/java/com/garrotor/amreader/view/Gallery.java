/*
 * A ViewPager that can be frozen. While paging is disabled, it neither intercepts touches from its
 * children nor handles its own, so swipes do nothing.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garrotor.amreader.listener.GalleryListener;

public class Gallery extends ViewPager {

    private boolean pagingEnabled;
    private Context context;
    private GalleryListener listener = null;

    public Gallery(Context context) {
        super(context);
        this.pagingEnabled = true;
        // ViewPager keeps at least one page on each side, so a limit of 0 is raised to 1.
        this.setOffscreenPageLimit(0);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        try {
            // If the context does not implement GalleryListener, the failed cast is printed and
            // listener stays null. The single-argument constructor never sets it at all.
            listener = (GalleryListener) this.context;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pagingEnabled = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.view.ViewPager#onInterceptTouchEvent(android.view.
     * MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }

}
