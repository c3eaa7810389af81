/*
 * Shows an issue's pages in a pager and keeps track of the selected page. openIssue fills a
 * PageListBuilder in dual- or single-page mode, following the application setting, and hands its
 * entries to a ReaderPagerAdapter. onPageSelected records the selected Document and its index and
 * reports them to the page change listener. refreshPages uses the same index and Document to
 * redraw after a layout change. Pause, resume and the hide animation pass through to the adapter
 * when one exists.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.ReaderPagerAdapter;
import com.garrotor.amreader.controller.PageListBuilder;
import com.garrotor.amreader.listener.PageChangeListener;
import com.garrotor.amreader.listener.ShowHideWebViewListener;
import com.garrotor.amreader.listener.SingleTapListener;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Story;

import java.util.ArrayList;

/**
 * Pager over pages built by PageListBuilder. The first openIssue builds them in the background;
 * later calls, once they are loaded, rebuild them on the calling thread.
 */
public class AMReaderView extends ReaderPager {
    protected static final String TAG = AMReaderView.class.getSimpleName();
    /**
     * These fields are static, so every instance shares them. fontSize is passed to each page
     * build.
     */
    public static int fontSize = 0, pageCount = 0, dayLightMode = 0;
    public static boolean animationEnded = false;
    PageListBuilder pageBuilder;
    FragmentManager fragmentManager;
    Issue issue;
    ReaderPagerAdapter adapter;
    Document currentPageItem = new Document();
    int currentIndex = 0;
    Story story = new Story();
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            try {

                // Runs before currentIndex is updated and before the listener call, so the
                // listener receives the item for the new position. Any exception, such as from a
                // null adapter, is logged and the page change is not reported.
                selectPage(position);

                currentIndex = position;
                Log.d(TAG, "on Page Change : " + position + " => " + currentPageItem.getPageName());
                if (pageChangeUIListener != null) {
                    pageChangeUIListener.onPageChanged(currentPageItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };
    /**
     * An AsyncTask runs only once; a second execute() throws. openIssue executes it only while
     * adapter is null and the task is still pending; doInBackground sets adapter.
     */
    private AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after the build, so the adapter is attached only once every
            // entry exists.
            setAdapter(adapter);
            if (webViewListener != null) webViewListener.onPagesLoaded();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread. pageBuilder must already exist; openIssue ensures this by
            // creating it just before execute.
            if (ReaderApplication.getInstance().isDualPageMode()) {
                pageBuilder.buildEntries(issue, ReaderApplication.getInstance().isLandscape(), story, fontSize);
            } else {
                pageBuilder.buildSingleEntry(issue, ReaderApplication.getInstance().isLandscape(), story, fontSize);
            }
            adapter = new ReaderPagerAdapter(fragmentManager, context, pageBuilder.getEntries(), issue);
            // Points currentPageItem at the first page before the pager is shown.
            selectPage(0);
            return null;
        }
    };
    Context context;
    PageChangeListener pageChangeUIListener;
    ShowHideWebViewListener webViewListener;
    private SingleTapListener singleTapListener;


    public AMReaderView(Context context) {
        super(context);
        this.context = context;
    }

    public AMReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    /**
     * Leaves currentPageItem unchanged when the adapter has no items. adapter must be non-null and
     * position must be within its items.
     */
    final void selectPage(int position) {
        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
            this.currentPageItem = adapter.getItems().get(position);
        }
    }

    /**
     * Marks every page item with the action (the font size index). adapter must be set.
     */
    private void updatePageItems(final int action) {
        ArrayList<Document> pageItems = adapter.getItems();

        for (int i = 0; i < pageItems.size(); i++) {
            pageItems.get(i).setLayoutMode(action);
        }
    }


    public void openIssue(Issue issue) {
        setIssue(issue);

        // After the first load, this rebuilds the entries synchronously on the calling thread,
        // resets the adapter's pages and selects page 0 again. currentIndex is left as it was.
        if (adapter != null) {
            if (ReaderApplication.getInstance().isDualPageMode()) {
                pageBuilder.buildEntries(issue, ReaderApplication.getInstance().isLandscape(), story, fontSize);
            } else {
                pageBuilder.buildSingleEntry(issue, ReaderApplication.getInstance().isLandscape(), story, fontSize);
            }
            adapter.setItems(pageBuilder.getEntries());
            adapter.updatePages();
            adapter.resetPages();
            selectPage(0);
        } else if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
            pageBuilder = new PageListBuilder();
            loadTask.execute();
        }
    }

    /**
     * Requires a set adapter. In dual-page mode only the page at currentIndex is rebuilt, using
     * currentPageItem; in single-page mode every page is refreshed.
     */
    public void refreshPages(int action) {

        updatePageItems(action);
        if (ReaderApplication.getInstance().isDualPageMode()) {
            if (currentPageItem != null) {
                adapter.updatePage(currentPageItem, currentIndex);
            }
        } else {
            adapter.refresh(ReaderPagerAdapter.DEFAULT_ACTION);
        }
    }

    public void setupPager() {
        // Keeps two pages on each side of the current one alive.
        setOffscreenPageLimit(2);
        setOnPageChangeListener(pageChangeListener);
    }


    // #Lifecycle

    public void pauseAdapter() {
        if (adapter != null) {
            adapter.pause(ReaderPagerAdapter.DEFAULT_ACTION);
        }
    }


    public void resumeAdapter() {
        if (adapter != null) {
            adapter.resume(ReaderPagerAdapter.DEFAULT_ACTION);
        }
    }


    public void hideWithAnimation() {
        // Hide
        Animation hideAnimation = AnimationUtils.loadAnimation(
                context,
                context.getResources().getIdentifier("page_up_hide", "anim", context.getPackageName())
        );
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The flag is static, so every AMReaderView sees it once any instance finishes
                // hiding.
                animationEnded = true;
                resumeAdapter();
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        startAnimation(hideAnimation);
    }


    // #Pager config


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * Jumps without animation to the first page whose article id equals articleId. Falls back to
     * page 0 when nothing matches or articleId is null.
     */
    public void setCurrentItem(String articleId) {
        int pos = 0;
        // adapter must be set before this is called.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            Document pageItem = adapter.getItems().get(i);
            String pageArticleId = pageItem.getArticleId();
            if (pageArticleId != null && pageArticleId.equals(articleId)) {
                pos = i;
                break;
            }
        }
        this.setCurrentItem(pos, false);
    }


    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public void setOnPageChangeUIListener(PageChangeListener listener) {
        this.pageChangeUIListener = listener;
    }

    public void setOnShowHideWebView(ShowHideWebViewListener listener) {
        this.webViewListener = listener;
    }

    public void setOnSingleTapViewer(SingleTapListener singleTap) {
        this.singleTapListener = singleTap;
    }

    public void setStory(Story story) {
        this.story = story;
    }


}
