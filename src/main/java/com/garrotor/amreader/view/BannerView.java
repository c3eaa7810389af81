/*
 * Shows banners in a pager sized to the screen width and a fixed height ratio. It advances every
 * five seconds and wraps from the last banner to the first. Each page selection, whether automatic
 * or by swipe, restarts the countdown through startAutoScroll.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.ActionListener;
import com.garrotor.amreader.adapter.BannerAdapter;
import com.garrotor.amreader.model.Banner;
import com.garrotor.amreader.view.issuelist.TabletIssueListView;

import java.util.List;

public class BannerView extends ViewPager {
    private final float phoneRatio = 0.266875f;
    private final float tabletRatio = 0.39074075f;
    BannerAdapter adapter;
    Handler handler = new Handler();
    private final long autoScrollDelay = 5000;
    // Autoscroller
    final Runnable autoScroller = new Runnable() {
        public void run() {
            if (handler == null || adapter == null) {
                return;
            }
            // At the last index the pager wraps to 0 with a smooth scroll; otherwise it moves one
            // page forward.
            if (getCurrentItem() == adapter.getCount() - 1) {
                setCurrentItem(0, true);
            } else {
                setCurrentItem(getCurrentItem() + 1, true);
            }
            // Reposts itself, so scrolling continues until stopAutoScroll removes it.
            handler.postDelayed(this, autoScrollDelay);
        }
    };


    public BannerView(Context context) {
        super(context);
        setupPageListener();
    }


    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPageListener();
    }


    private void setupPageListener() {
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                startAutoScroll();
            }
        });
    }


    /**
     * Height is the screen width times the tablet or phone ratio; a 1080 px phone width gives
     * (int)(1080*0.266875) = 288. In landscape the height shrinks in proportion to one padding:
     * with padding 20 on a 1920 px tablet, a height of 750 loses (int)(20/1920*750) = 7, giving
     * 743. Layout params must already exist.
     */
    private Point computeSize() {
        // Compute size
        int maxWidth = ReaderApplication.getInstance().getScreenWidth();
        int maxHeight = (int) (maxWidth * (ReaderApplication.isTablet ? tabletRatio : phoneRatio));
        int padding = TabletIssueListView.itemPadding;
        if (ReaderApplication.getInstance().isLandscape()) {
            int offset = (int) (((float) padding / maxWidth) * maxHeight);
            maxHeight -= offset;
            setPadding(padding, 0, padding, padding / 2);
        } else {
            setPadding(0, 0, 0, padding / 2);
        }
        getLayoutParams().width = maxWidth;
        getLayoutParams().height = maxHeight;
        return new Point(maxWidth, maxHeight);
    }


    public void setBanners(List<Banner> banners, ActionListener actionListener) {
        // With no banners the view is hidden and the adapter is left unchanged; banners show it again.
        if (banners == null || banners.size() <= 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            Point maxSize = computeSize();
            adapter = new BannerAdapter(getContext(), banners, maxSize, actionListener);
            setAdapter(adapter);
        }
    }


    public void updateSize() {
        computeSize();
    }


    public void startAutoScroll() {
        // Removing first leaves a single pending callback from this call, so the 5 s wait restarts
        // from zero.
        handler.removeCallbacks(autoScroller);
        handler.postDelayed(autoScroller, autoScrollDelay);
    }


    public void stopAutoScroll() {
        handler.removeCallbacks(autoScroller);
    }

}
