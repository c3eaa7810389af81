/*
 * A ViewPager whose slide speed can be scaled and whose touch interception runs through a
 * GestureDetector. replaceScroller swaps the pager's private Scroller for a DurationScaleScroller
 * by reflection, and setScrollDurationFactor adjusts that scroller. The detector's down and scroll
 * callbacks feed events straight to ViewPager's own handlers. They also set touchActive, a static
 * flag shared by all instances, which a single tap clears.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class CustomOverViewPager extends ViewPager implements GestureDetector.OnGestureListener {
    private GestureDetector gestureDetector;
    private boolean pagingEnabled;
    public static boolean touchActive = false;
    /**
     * Stays null if the reflection in replaceScroller fails, which makes setScrollDurationFactor
     * do nothing.
     */
    private DurationScaleScroller scroller = null;

    /**
     * This constructor leaves pagingEnabled false, so onTouchEvent ignores events until
     * setPagingEnabled(true); the XML constructor turns paging on.
     */
    public CustomOverViewPager(Context context) {
        super(context);
        replaceScroller();
        gestureDetector = new GestureDetector(context, this);
    }

    public CustomOverViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.gestureDetector = new GestureDetector(context, this);
        replaceScroller();
        this.pagingEnabled = true;
    }

    /**
     * @param factor pass double value as multiplier to increase/decrease the speed of
     *                  viewpager sliding
     */
    public void setScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.setDurationScale(factor);
        }
    }

    /**
     * Replace the original ViewPager scroller to our Custom DurationScaleScroller class for
     * sliding speeds
     */
    private void replaceScroller() {
        try {
            // Reads ViewPager's private static interpolator so the new scroller eases the same
            // way, then writes the replacement into the private mScroller field. Any exception is
            // swallowed, and the default scroller stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            this.scroller = new DurationScaleScroller(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, this.scroller);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d("Action", "onDown");
        touchActive = true;
        // ViewPager's intercept logic sees the down event, and its answer becomes the detector's
        // result, which decides whether this pager intercepts.
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        touchActive = true;
        // Hands the gesture's first (down) event, not the last, to ViewPager.onTouchEvent.
        return super.onTouchEvent(e1);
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
        // The pager intercepts only when the detector callback for this event returns true.
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        Log.d("Action", "onScroll");
        touchActive = true;
        // Calls ViewPager.onTouchEvent directly, bypassing the pagingEnabled check in this class's
        // override, so moves seen during interception drive ViewPager's dragging whatever that
        // flag holds.
        return super.onTouchEvent(e2);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.GestureDetector.OnGestureListener#onSingleTapUp
     * (android.view.MotionEvent)
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("Action", "SingleTap");
        touchActive = false;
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
