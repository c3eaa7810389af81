/*
 * Builds one ViewPager page per Document: a story gets a web view with a spinner over it, an ad or
 * menu page gets an image, and any other document gets an empty frame. Every instantiated page is
 * kept in views by position, and bind reads that map to load story.html and to decide whether the
 * spinner shows, from the overlay flag and whether the file exists. The show, hide, refresh and
 * update calls rebind only pages that are currently instantiated. setPages changes nothing on
 * screen until notifyDataSetChanged runs, and then POSITION_NONE makes the pager rebuild every
 * page.
 */
package com.garrotor.amreader.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garrotor.amreader.listener.ShowHideWebViewListener;
import com.garrotor.amreader.listener.SingleTapListener;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.view.AdDialog;
import com.garrotor.amreader.view.CustomFrontWebview;

import java.io.File;
import java.util.ArrayList;

/**
 * The readers' pages: the cover, stories (their story.html in a CustomFrontWebview), ads (their
 * image; a tap opens the click-through URL) and the end page. OVERLAY is the loading spinner over
 * the story pages.
 */
public class PageAdapter extends PagerAdapter {
    /**
     * Passing this to show sets overlayShown, so every bound story page keeps its spinner visible
     * until hide is called.
     */
    public static final String OVERLAY = "overlay";
    public static final String DEFAULT_ACTION = "";

    protected final FragmentManager fragmentManager;
    protected final Context context;
    protected final Fragment fragment;
    protected ArrayList<Document> pages;
    protected final Issue issue;
    /**
     * Holds the pages currently instantiated, keyed by adapter position; only these are reached by
     * show, hide, pause, resume and the refresh calls.
     */
    private final SparseArray<View> views = new SparseArray<View>();
    /**
     * While true, bind shows the spinner even on story pages whose story.html exists.
     */
    private boolean overlayShown;

    public PageAdapter(FragmentManager fragmentManager, Context context, Fragment fragment, ArrayList<Document> pages, Issue issue) {
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.fragment = fragment;
        this.pages = pages;
        this.issue = issue;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager shows no pages.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Each notifyDataSetChanged therefore makes the pager destroy and instantiate all of its
        // pages again from the current list.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Child order is relied on later: child 0 is the web view or image, and for stories child
        // 1 is the spinner that bind toggles.
        FrameLayout page = new FrameLayout(context);
        final Document document = pages.get(position);
        if (document.hasStory()) {
            CustomFrontWebview web = new CustomFrontWebview(context);
            // Page taps and loads go to the reader's host: its fragment, else its activity.
            Object host = fragment != null ? fragment : context;
            // The host is handed over as is; it gets a listener only for the interfaces it
            // implements.
            if (host instanceof SingleTapListener) web.setSingleTapListener(host);
            if (host instanceof ShowHideWebViewListener) web.setShowHideWebViewListener(host);
            page.addView(web);
            ProgressBar spinner = new ProgressBar(context);
            // Added second so that it sits above the web view and is child 1 for bind.
            page.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else if (document.isAd() || document.isMenuMode()) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(image);
            final Ad ad = document.getAdvertise();
            if (ad != null) {
                // Ad images are loaded from the issue's ads folder, and a tap opens the ad dialog
                // with the ad's click URL.
                GalleryPagerAdapter.loadImage(image, issue.getPath() + "ads/", ad.getFileUrl());
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AdDialog(context, ad.getClickUrl()).show();
                    }
                });
            } else if (document.getImagePath() != null) {
                // Uses the image's own directory as the base, e.g. "/a/b/p.jpg" gives "/a/b/".
                GalleryPagerAdapter.loadImage(image, new File(document.getImagePath()).getParent() + "/", document.getImagePath());
            }
        }
        container.addView(page);
        // Registered before bind, because bind finds the page through views and would otherwise
        // return at once.
        views.put(position, page);
        bind(position, true);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Removes the entry only if it still holds this view, so a newer page already registered
        // at the same position is not dropped.
        if (views.get(position) == object) views.remove(position);
    }

    /** Loads a story page's story.html (when reload), and shows its spinner while loading is asked for or not downloaded. */
    private void bind(int position, boolean reload) {
        View page = views.get(position);
        // Skips positions with no page on screen, positions past the end of a shrunken list, and
        // pages whose child 0 is not a story web view.
        if (page == null || position >= getCount() || !(((ViewGroup) page).getChildAt(0) instanceof CustomFrontWebview)) return;
        Document document = pages.get(position);
        // A story counts as ready only when its path is set and story.html exists there as a
        // regular file.
        boolean ready = document.getPath() != null && new File(document.getPath(), "story.html").isFile();
        // Without reload, only the spinner is updated, e.g. after hide.
        if (ready && reload) ((CustomFrontWebview) ((ViewGroup) page).getChildAt(0)).setDocument(document, issue);
        ((ViewGroup) page).getChildAt(1).setVisibility(overlayShown || !ready ? View.VISIBLE : View.GONE);
    }

    /**
     * The getters return the live list, and the setters replace it without notifying; a caller
     * must then call notifyPagesChanged or updatePages.
     */
    public ArrayList<Document> getPages() {
        return pages;
    }

    public ArrayList<Document> getItems() {
        return pages;
    }

    public void setPages(ArrayList<Document> pages) {
        this.pages = pages;
    }

    public void setItems(ArrayList<Document> pages) {
        this.pages = pages;
    }

    public void notifyPagesChanged() {
        notifyDataSetChanged();
    }

    public void updatePages() {
        notifyDataSetChanged();
    }

    /** Reloads every page on screen. */
    public void refreshViews() {
        // Reloads each instantiated story page and re-decides its spinner.
        for (int i = 0; i < views.size(); i++) bind(views.keyAt(i), true);
    }

    public void resetPages() {
        refreshViews();
    }

    /**
     * The argument is ignored, and every instantiated page is reloaded.
     */
    public void refresh(String which) {
        refreshViews();
    }

    /**
     * The document argument is ignored; index is the adapter position, and nothing happens if that
     * page is not instantiated.
     */
    public void refreshPage(Document document, int index) {
        bind(index, true);
    }

    public void updatePage(Document document, int index) {
        bind(index, true);
    }

    /** OVERLAY shows the spinner on every page; a story id (now downloaded) reloads that story's pages. */
    public void show(String which) {
        // Any value other than OVERLAY clears the overlay flag.
        overlayShown = OVERLAY.equals(which);
        for (int i = 0; i < views.size(); i++) {
            int position = views.keyAt(i);
            // Only pages whose story id equals the argument are reloaded, e.g. show("42") loads
            // story 42's page and hides its spinner once its story.html exists; the other pages
            // just have their spinner re-decided.
            bind(position, position < getCount() && which != null && which.equals(pages.get(position).getStoryId()));
        }
    }

    public void hide(String which) {
        // Rebinds without reloading, so afterwards spinners stay only on story pages that are not
        // downloaded.
        overlayShown = false;
        for (int i = 0; i < views.size(); i++) bind(views.keyAt(i), false);
    }

    /**
     * The argument is ignored; every instantiated story web view is paused, and resume mirrors
     * this.
     */
    public void pause(String which) {
        for (int i = 0; i < views.size(); i++) {
            View child = ((ViewGroup) views.valueAt(i)).getChildAt(0);
            if (child instanceof CustomFrontWebview) ((CustomFrontWebview) child).onPause();
        }
    }

    public void resume(String which) {
        for (int i = 0; i < views.size(); i++) {
            View child = ((ViewGroup) views.valueAt(i)).getChildAt(0);
            if (child instanceof CustomFrontWebview) ((CustomFrontWebview) child).onResume();
        }
    }
}
