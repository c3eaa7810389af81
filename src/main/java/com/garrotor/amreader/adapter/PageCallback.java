/*
 * Builds the thumbnail pager for a PDF issue. Each item is a LinearLayout tagged with its spread's
 * position and holding two TextViews, one for the left page and one for the right. bind colours an
 * item when it is the selected spread, and labels each page with its text, its page number once
 * its file exists, or "..." while it does not. refreshItems rebinds only the items the pager
 * currently holds. Selection, the preview page swap and the background onItemAdded all end in
 * refreshItems, which is posted to the UI thread when it comes from the build thread.
 */
package com.garrotor.amreader.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.model.PageSpread;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.view.AMPDFView;
import com.garrotor.amreader.view.PagerLayoutParams;
import com.garrotor.amreader.view.VelocityViewPager;

import java.util.ArrayList;

/**
 * The reader's thumbnail strip: one item per spread, a tap turns the PDF view to that spread. A
 * page shows as loading until its PDF is on disk; onItemAdded (from the build thread) refreshes it.
 */
public class PageCallback extends PagerAdapter {
    private final Activity activity;
    private final VelocityViewPager pager;
    private final AMPDFView pdfView;
    /**
     * Shared with the caller; setPreviewTextPage replaces pages inside its last spread.
     */
    private final ArrayList<? extends PageSpread> spreads;
    private final PointF itemSize;
    private final int screenWidth;
    private final int orientation;
    /**
     * Starts at 0, so the first spread is highlighted until a tap or setSelectedPage changes it.
     */
    private int selectedPage;

    public PageCallback(Activity activity, VelocityViewPager pager, AMPDFView pdfView, ArrayList<? extends PageSpread> spreads, String[] keys,
                        String issueId, PointF itemSize, int screenWidth, int orientation, boolean preview) {
        this.activity = activity;
        this.pager = pager;
        this.pdfView = pdfView;
        this.spreads = spreads;
        this.itemSize = itemSize;
        this.screenWidth = screenWidth;
        this.orientation = orientation;
    }

    @Override
    public int getCount() {
        return spreads.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Width as a fraction of the pager: two thumbnails plus 8 each, capped at 1. For example,
        // itemSize.x 100 and screenWidth 1080 give 216/1080 = 0.2, so five spreads fit; a
        // screenWidth of zero or less gives 1.
        return screenWidth > 0 ? Math.min(1f, 2 * (itemSize.x + 8) / screenWidth) : 1f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LinearLayout item = new LinearLayout(activity);
        item.setGravity(Gravity.CENTER);
        // The position tag is how bind finds the spread, and how refreshItems tells items from
        // other pager children.
        item.setTag(position);
        item.addView(pageView(), new LinearLayout.LayoutParams((int) itemSize.x, (int) itemSize.y));
        item.addView(pageView(), new LinearLayout.LayoutParams((int) itemSize.x, (int) itemSize.y));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spread p starts at viewer page 2p (the cover alone is page 1); landscape has a blank page in front.
                pdfView.setCurrentPage(orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 * position + 1 : Math.max(1, 2 * position));
                setSelectedPage(position);
            }
        });
        bind(item);
        container.addView(item, new PagerLayoutParams(position));
        return item;
    }

    private TextView pageView() {
        TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        return view;
    }

    private void bind(LinearLayout item) {
        int position = (Integer) item.getTag();
        PageSpread spread = spreads.get(position);
        // The highlight follows selectedPage, and other items stay transparent.
        item.setBackgroundColor(position == selectedPage ? Color.rgb(0, 120, 200) : Color.TRANSPARENT);
        bindPage((TextView) item.getChildAt(0), spread.getLeftPage());
        bindPage((TextView) item.getChildAt(1), spread.getRightPage());
    }

    private void bindPage(TextView view, PdfPage page) {
        if (page == null) {
            // INVISIBLE rather than GONE keeps the empty slot, so a cover or single page keeps its
            // place in the spread.
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // A text page always counts as loaded; any other page does so only once its PDF file is
        // found.
        boolean loaded = page.getText() != null || PdfPage.checkFile(page.getFilePath(), page.getFileName(), false);
        // Page numbers are shown one higher, e.g. page number 4 shows "5".
        view.setText(page.getText() != null ? page.getText() : loaded ? String.valueOf(page.getPageNumber() + 1) : "...");
        view.setBackgroundColor(loaded ? Color.WHITE : Color.LTGRAY);
    }

    private void refreshItems() {
        // Items the pager does not hold yet are bound later, when they are instantiated.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() instanceof Integer) {
                bind((LinearLayout) pager.getChildAt(i));
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setSelectedPage(int position) {
        selectedPage = position;
        refreshItems();
    }

    /** Puts the preview's closing page (its image and text) in place of the text page of the last spread. */
    public void setPreviewTextPage(PdfPage article) {
        // Needs at least one spread, since it reads the last one directly.
        PageSpread last = spreads.get(spreads.size() - 1);
        // The new page takes the right slot only if that slot already holds a text page, else it
        // takes the left slot.
        if (last.getRightPage() != null && last.getRightPage().getText() != null) {
            last.setRightPage(article);
        } else {
            last.setLeftPage(article);
        }
        refreshItems();
    }

    /** Called on the document build thread after each page has been added to the viewer. */
    public void onItemAdded(PdfPage article) {
        // The rebind touches views, so it is posted to the UI thread instead of running on the
        // calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshItems();
            }
        });
    }
}
