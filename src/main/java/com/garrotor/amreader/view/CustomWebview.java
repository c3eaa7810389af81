/*
 * A WebView that reports single taps to a SingleTapListener while keeping its normal touch
 * behaviour. Each touch passes through a GestureDetector whose callbacks all return false, so
 * super.onTouchEvent runs for every event as well.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.garrotor.amreader.listener.SingleTapListener;

public class CustomWebview extends WebView implements GestureDetector.OnGestureListener {

    private static final String TAG = CustomWebview.class.getSimpleName();
    private SingleTapListener singleTapListener;
    private GestureDetector gestureDetector;

    public CustomWebview(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, this);
    }

    public CustomWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The listener is optional; with none set, a tap is only logged.
        Log.d(TAG, "onSingleTapUp");
        if (singleTapListener != null) {
            singleTapListener.onSingleTap();
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only ever reports false here, so the || falls through to the WebView's own
        // handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Passing null turns tap notification off.
     */
    public void setOnSingleTapViewer(SingleTapListener listener) {
        singleTapListener = listener;
    }

}
