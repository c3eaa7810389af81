/*
 * Displays one issue as PDF pages with a thumbnail strip and a header, and opens single stories in
 * a separate text reader view. onCreate sets up the PDF library, registers a Handler with the
 * shared EventController, reads issueId and PdfIndex from the intent, finds views and wires
 * listeners. loadIssue then reads the issue on a background task, groups its stories by page key,
 * pairs pages for the thumbnails and opens either the full PDF file or the downloaded pages. Taps
 * and toolbar callbacks set viewerAction, which decides whether onStoryClick opens, bookmarks or
 * shares the chosen story; currentStories, storyInfo, viewingStory and hasBookmark carry state
 * between these callbacks. Download progress arrives as handler messages that reload pages or
 * refresh the reader, and the back key and close actions leave through backToIssueList, which
 * returns issueId and pdfIndex as the activity result.
 */
package com.garrotor.amreader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.PageCallback;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.fragment.BookmarkStore;
import com.garrotor.amreader.fragment.ReaderFragment;
import com.garrotor.amreader.fragment.SearchFragment;
import com.garrotor.amreader.listener.GalleryListener;
import com.garrotor.amreader.listener.HeaderMenuListener;
import com.garrotor.amreader.listener.OnStorySelectedListener;
import com.garrotor.amreader.listener.ShareToolbarListener;
import com.garrotor.amreader.listener.ShowHideWebViewListener;
import com.garrotor.amreader.listener.SingleTapListener;
import com.garrotor.amreader.listener.SingleTapViewerListener;
import com.garrotor.amreader.listener.StoryChooserListener;
import com.garrotor.amreader.listener.ToolbarListener;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.PagePair;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.model.ReaderSettingsListener;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.SingleTapConfirmedListener;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.model.UserInfo;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.settings.FacebookShareDialog;
import com.garrotor.amreader.settings.FontChangeDialog;
import com.garrotor.amreader.settings.LoginActivityFacebook;
import com.garrotor.amreader.settings.LoginActivityTwitter;
import com.garrotor.amreader.settings.LoginStateCallback;
import com.garrotor.amreader.settings.MailDialog;
import com.garrotor.amreader.settings.TwitterShareDialog;
import com.garrotor.amreader.tracking.ReaderTracker;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.AMPDFView;
import com.garrotor.amreader.view.AMReaderView;
import com.garrotor.amreader.view.HeaderMenu;
import com.garrotor.amreader.view.PageReadyCallback;
import com.garrotor.amreader.view.SearchMenu;
import com.garrotor.amreader.view.ShareToolbarMenu;
import com.garrotor.amreader.view.StoryChooserView;
import com.garrotor.amreader.view.ToolbarMenu;
import com.garrotor.amreader.view.VelocityViewPager;
import com.garrotor.amreader.view.ViewStateListener;
import com.garrotor.amreader.view.ZinioContentMenu;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

/**
 * The reader activity of the app
 */

public class IssueDetailActivity extends KillBaseActivity implements Handler.Callback, HeaderMenuListener,
        SingleTapListener, ShareToolbarListener, GalleryListener,
        ShowHideWebViewListener, ToolbarListener, SingleTapViewerListener,
        StoryChooserListener, ReaderSettingsListener, ViewStateListener, SingleTapConfirmedListener, PageReadyCallback, OnStorySelectedListener,
        LoginStateCallback {
    final String tag = getClass().getSimpleName();
    // page view properties
    AMPDFView pdfView;
    /**
     * Thumbnail pager whose items are the PagePair entries of previewPages; the page change
     * listener moves it to the item that holds the page being shown.
     */
    VelocityViewPager previewPager;
    /**
     * Container of the thumbnail strip. showPreviewLayout and hidePreviewLayout animate it, and
     * its visibility decides whether a tap in the reader shows or hides it.
     */
    LinearLayout previewLayout;
    /**
     * Spinner for the issue itself. It is handed to pdfView as its loading dialog, hidden once the
     * full PDF opens, and shown again when onStoryItemSelected switches to another issue.
     */
    ProgressBar issueLoadingBar;
    /**
     * Spinner over the story reader. It is visible from onStoryClick until onPagesLoaded, unless
     * the reader already has an adapter.
     */
    private ProgressBar readerLoadingBar;
    /**
     * Lists currentStories when the shown page holds more than one story, so the user picks which
     * one to view, bookmark or share.
     */
    private StoryChooserView storyChooserView;
    /**
     * Text reader for one story. onStoryClick shows it, and leaving story view hides it with an
     * animation.
     */
    AMReaderView readerView;
    /**
     * Image over the page view that onViewToolbarClick clears and hides when returning from a
     * story.
     */
    private ImageView frontImageView;
    // key => story items
    HashMap<String, ArrayList<Story>> storiesByKey = new HashMap<String, ArrayList<Story>>();
    /**
     * Story last opened in the reader. After a rotation its id is used to look up its download
     * status.
     */
    Story currentStory;

    // view state
    boolean loaded = false;
    /**
     * Read from AppConfig.IS_TABLET in findViews. It widens the header padding and the chooser
     * offsets.
     */
    boolean tabletMode = false;
    /**
     * True when at least one of currentStories is bookmarked. updateStoryBookmarkState computes
     * it, and every updateBookmarkIcon call passes it along.
     */
    private boolean hasBookmark = false;
    /**
     * Chooser width in dp used to offset the story chooser: 100 in page view and 150 while a story
     * is open.
     */
    private int chooserWidth = 100;
    /**
     * Gap in dp added to the chooser offsets, so with a density of 2 it adds 10 px.
     */
    private int chooserMargin = 5;
    /**
     * Set true by the bookmark toolbar and false by the view and share toolbars, then passed to
     * the chooser with the story list.
     */
    boolean bookmarkMode = false;
    /**
     * True while the text reader shows a story. Back, view, bookmark and share clicks branch on
     * it.
     */
    private boolean viewingStory = false;
    /**
     * True when the shown page or page pair has no stories, in which case showFunctionBar hides
     * the toolbar.
     */
    boolean isCover = true;

    /**
     * Display height in pixels from updateScreenMetrics. In portrait, updatePreview derives the
     * thumbnail height from it.
     */
    private int screenHeight = 0;
    private int screenWidth = 0;

    /**
     * True when the issue id is in the application's downloaded list, which lets the full PDF open
     * and caps nothing below the full page count.
     */
    boolean downloaded = false;
    /**
     * Counts page-download messages for this issue, so a reload happens at least every 30
     * messages.
     */
    int retryCount = 0;
    /**
     * Filled on the background thread in loadIssue, from the application cache first and then from
     * the event controller.
     */
    Issue issue;
    /**
     * Bookmark record built by toStoryInfo for the single or last opened story. It feeds the
     * bookmark icon and records the orientation after rotation.
     */
    Document storyInfo;
    /**
     * Created once in updatePreview and reused on later calls. It is also passed to pdfView when
     * pages are (re)loaded.
     */
    PageCallback previewAdapter;
    /**
     * View page number. It starts from the intent extra PdfIndex (default 1), follows every
     * settled page change, and is returned on exit.
     */
    int pdfIndex;
    /**
     * A Configuration orientation value. Portrait shows one page and landscape shows facing pages,
     * and several page numbers are shifted by it.
     */
    int orientation;
    /**
     * Issue shown now. It comes from the intent extras and is replaced when onStoryItemSelected
     * receives another issue.
     */
    String issueId;
    /**
     * Visible sections of the issue, sorted by their order.
     */
    ArrayList<Section> sections;
    /**
     * Stories collected from the sorted visible sections and grouped into storiesByKey.
     */
    ArrayList<Story> stories;
    /**
     * Issue pages in list order; list position 0 is the cover.
     */
    ArrayList<PdfPage> pages;
    /**
     * Thumbnail items: the cover alone first, then pairs of pages, built by buildPreviewPages.
     */
    private ArrayList<PagePair> previewPages;
    /**
     * SHA-1 hex of a fixed prefix plus the issue id, used as the PDF password.
     */
    private String issueHash;
    /**
     * Both entries hold issueHash; the array is passed to every PDF open and load call.
     */
    private String[] pdfKeys;
    /**
     * Static reference set in onCreate to the activity being created.
     */
    private static IssueDetailActivity instance;
    public static boolean resumed = false;
    public static boolean isDownloading = false;
    public static int density = 0;
    public static int pageMargin = 0;
    public static int viewerWidth = 0;
    public static int viewerHeight = 0;
    // issue actions (tabs)
    private ToolbarAction issueAction;
    /**
     * Decides what onStoryClick does with a chosen story and which chooser header setToolbarAction
     * shows.
     */
    private ViewerAction viewerAction;
    // tool bars
    private HeaderMenu headerMenu;
    /**
     * Bottom toolbar with viewer, bookmark, share and font buttons. hideFunctionBar disables it,
     * and the end of a preview animation enables it again.
     */
    ToolbarMenu toolbarMenu;
    private ShareToolbarMenu shareToolbarMenu;
    /**
     * Holder of the share toolbar; setHeaderPadding sets its left padding.
     */
    private LinearLayout shareToolbarLayout;
    // content menu
    private ZinioContentMenu contentMenu;
    // search menu
    private SearchFragment searchFragment;
    // bookmark menu
    private BookmarkStore bookmarkFragment;
    // empty content layout
    private LinearLayout emptyContentLayout;
    // event controller
    EventController eventController;
    /**
     * Provides the saved font size and the Facebook and Twitter tokens checked before sharing.
     */
    private AccountManager accountManager;
    // handler
    private Handler handler;
    // fragment container id
    int fragmentContainerId;
    private FragmentManager fragmentManager;
    // story items tobe shown on story chooser
    ArrayList<Story> currentStories = new ArrayList<Story>();
    // pdf path
    String pdfPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Download/pdfs/chi1_22";

    /**
     * Reset default tool bars
     */

    private void resetToolbars() {
        // Hides each panel fragment. findViews calls this before any fragment has been added, and
        // hideFragment does nothing for a fragment it cannot find.
        hideFragment(ReaderFragment.CONTENT);
        hideFragment(ReaderFragment.BOOKMARK);
        hideFragment(ReaderFragment.SEARCH);
        headerMenu.setVisibility(View.GONE);
        previewLayout.setVisibility(View.INVISIBLE);
        storyChooserView.setVisibility(View.GONE);
        shareToolbarMenu.setVisibility(View.GONE);
    }

    /**
     * Reset tool bars indicated by their actions
     */

    private void resetFunctionBar() {
        // Unlike hideFunctionBar, this leaves the toolbar enabled and the share toolbar as it is.
        if (headerMenu.getVisibility() == View.VISIBLE) {
            headerMenu.hide();
        }
        if (previewLayout.getVisibility() == View.VISIBLE) {
            hidePreviewLayout();
        }
        // Only the first visible panel in the order search, content, bookmark is hidden, because
        // the chain stops at the first match.
        if (searchFragment.isVisible()) {
            hideFragment(ReaderFragment.SEARCH);
        } else if (contentMenu.isVisible()) {
            hideFragment(ReaderFragment.CONTENT);
        } else if (bookmarkFragment.isVisible()) {
            hideFragment(ReaderFragment.BOOKMARK);
        }
        // ACTION_NONE hides the chooser and the bookmark and share sub-toolbars; the viewer
        // toolbar is kept only while a story is open.
        setToolbarAction(ViewerAction.ACTION_NONE);
    }

    /**
     * Hide the function bar
     */
    final void hideFunctionBar() {
        // Toolbars stay disabled until a preview animation ends. If the strip is already hidden no
        // animation runs here, so the next showPreviewLayout enables them.
        Log.d(tag, "hideFunctionBar");
        if (toolbarMenu != null) {
            // Disable all menus
            toolbarMenu.setToolbarsEnabled(false);
        }
        if (headerMenu.getVisibility() == View.VISIBLE) {
            headerMenu.hide();
        }
        if (previewLayout.getVisibility() == View.VISIBLE) {
            hidePreviewLayout();
        }
        if (searchFragment.isVisible()) {
            hideFragment(ReaderFragment.SEARCH);
        } else if (contentMenu.isVisible()) {
            hideFragment(ReaderFragment.CONTENT);
        } else if (bookmarkFragment.isVisible()) {
            hideFragment(ReaderFragment.BOOKMARK);
        }
        setToolbarAction(ViewerAction.ACTION_NONE);
        // Runs after setToolbarAction, so the share toolbar is hidden even when the action branch
        // left it visible.
        hideShareToolbar();
    }

    /**
     * Show the function bar
     */
    private void showFunctionBar() {
        // Recomputed from the page on screen each time, so the toolbar reflects the current page
        // rather than the previous one.
        currentStories = getCurrentStories();
        if (currentStories.size() == 0) {
            isCover = true;
        } else {
            isCover = false;
        }
        // One story is checked directly. Several go through updateStoryBookmarkState, and with
        // zero stories that loop finds nothing and sets hasBookmark to false.
        if (currentStories.size() == 1) {
            // Check if story is bookmarked or not
            storyInfo = toStoryInfo(currentStories.get(0));
            toolbarMenu.updateBookmarkIcon(
                    currentStories.size(),
                    SearchMenu.isBookmarked(storyInfo.getIssueId(),
                            storyInfo.getStoryId()), hasBookmark);
        } else {
            // Check if story is bookmarked or not
            updateStoryBookmarkState();
        }
        Log.d("ShowFunctionBar", "isCover : " + isCover);
        // A page without stories (the cover, for instance) shows no toolbar at all.
        if (isCover) {
            toolbarMenu.setVisibility(View.GONE);
        } else {
            toolbarMenu.setVisibility(View.VISIBLE);
        }
        // Showing the strip starts the animation whose end re-enables the toolbars that
        // hideFunctionBar disabled.
        headerMenu.show();
        showPreviewLayout();
    }

    private void initLayoutParams() {
    }

    /**
     * Update share toolbar with the story view mode
     */
    private void updateShareToolbar() {
        // Called once from findViews after tabletMode is read, so the layout matches the initial
        // page view.
        headerMenu.setBlurred(false);
        contentMenu.setImageView(headerMenu.contentMenuButton);
        toolbarMenu.setReaderLayout(viewingStory, tabletMode);
        shareToolbarMenu.resize();
        setHeaderPadding(viewingStory);
    }

    /**
     * Hide share toolbar
     */
    final void hideShareToolbar() {
        // Both the view and the toolbar's share state are cleared, so the share button shows as
        // off.
        shareToolbarMenu.setVisibility(View.GONE);
        toolbarMenu.setShareToolbar(false);
    }

    /**
     * Get the story items of the current selected page
     */
    private ArrayList<Story> getCurrentStories() {
        // Landscape index example: view pages 1 and 2 give pair 0 (the cover), pages 3 and 4 give
        // round(1.5)=2 or 2, minus one, pair 1, and pages 5 and 6 give pair 2.
        ArrayList<Story> currentStories = new ArrayList<Story>();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int index = (int) Math.round((double) pdfView.getCurrentPage() / 2.0);
            if (index - 1 > 0) {
                index -= 1;
            } else {
                index = 0;
            }
            PagePair page = previewPages.get(index);
            // A side may be null (the cover has no left page, and the trailing single has no right
            // page), and a page without stories also yields null; both are skipped.
            ArrayList<Story> leftStories = getStoriesForPage(page.getLeft());
            if (leftStories != null) {
                currentStories.addAll(leftStories);
            }

            ArrayList<Story> rightStories = getStoriesForPage(page.getRight());
            if (rightStories != null) {
                currentStories.addAll(rightStories);
            }
        } else {
            // In portrait the view's page numbers start at 1, so page 1 reads page 0. A current
            // page of 0 would be out of range.
            ArrayList<Story> stories = getStoriesForPage(pages.get(pdfView.getCurrentPage() - 1));
            if (stories != null) {
                currentStories.addAll(stories);
            }
        }
        return currentStories;
    }

    /**
     * Update story state with bookmark and shared state
     */
    private void updateStoryBookmarkState() {
        // Stops at the first bookmarked story. The icon's own bookmarked flag is passed back
        // unchanged, so only hasBookmark changes here.
        for (int i = 0; i < currentStories.size(); i++) {
            Document currentInfo = toStoryInfo(currentStories.get(i));
            if (SearchMenu.isBookmarked(currentInfo.getIssueId(), currentInfo.getStoryId())) {
                Log.d("TAG", "Story bookmark : " + currentInfo.getTitle());
                this.hasBookmark = true;
                toolbarMenu.updateBookmarkIcon(currentStories.size(),
                        toolbarMenu.isBookmarked(), hasBookmark);
                return;
            }
        }
        Log.d(tag, "No story bookmark");
        this.hasBookmark = false;
        toolbarMenu.updateBookmarkIcon(currentStories.size(), toolbarMenu.isBookmarked(), hasBookmark);
    }

    /**
     * Begin fragment transaction
     */
    private FragmentTransaction beginFragmentTransaction() {
        // Each show or hide runs in its own committed transaction.
        return getSupportFragmentManager().beginTransaction();
    }

    /**
     * Stories of a page
     */
    private ArrayList<Story> getStoriesForPage(PdfPage page) {
        // The key is the page id as text, so stories are found only when their page key equals
        // that text; a null page or an unknown key gives null.
        if (page != null) {
            return storiesByKey.get(page.getId() + "");
        }
        return null;
    }

    /**
     * Build preview pages for the PDF file
     */
    private ArrayList<PagePair> buildPreviewPages(
            ArrayList<PdfPage> pages) {

        // Needs at least one page, since the cover is read without a size check. The cover becomes
        // a single item with only a right page.
        final ArrayList<PagePair> previews = new ArrayList<PagePair>();
        PagePair pair = new PagePair();
        pair.setSingle(true);
        pair.setLeft(null);
        pair.setRight(pages.get(0));
        previews.add(pair);

        // The loop starts at an odd index, so pair is always created before a right page is
        // assigned to it.
        pair = null;
        for (int i = 1; i < pages.size(); i++) {
            // Example with 5 pages: items are [cover], [p1,p2], [p3,p4]. With 4 pages the loop
            // yields [cover], [p1,p2] and leaves p3 in an unadded pair.
            if ((i % 2) != 0) {
                pair = new PagePair();
                pair.setLeft(pages.get(i));
            } else {
                pair.setRight(pages.get(i));
                previews.add(pair);
            }
        }

        // With an even page count the last page is left unpaired, so it is added as its own single
        // item holding only a left page; 4 pages give 3 items.
        if (pages.size() % 2 == 0) {
            PagePair fakePage = new PagePair();
            fakePage.setSingle(true);
            fakePage.setLeft(pages.get(pages.size() - 1));
            fakePage.setRight(null);
            previews.add(fakePage);
        }
        Log.w(tag, "preview size=" + previews.size());
        return previews;
    }

    /**
     * Set padding programatically for story chooser
     */
    private void setStoryChooserPadding(int l, int t, int r, int b) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, previewLayout.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Callers pass pixel values already scaled by ReaderActivity.density.
        storyChooserView.setPadding(l, t, r, b);
    }

    /**
     * Set issue actions
     */
    private void setIssueAction(ToolbarAction action) {
        // Each panel action shows at most one of the search, content and bookmark fragments and
        // hides the others, while font changing and sharing only hide search.
        this.issueAction = action;
        if (this.issueAction == ToolbarAction.ACTION_ISSUE_LIST) {
            // This finishes the activity, so nothing after it matters.
            backToIssueList();
        } else if (issueAction == ToolbarAction.ACTION_CONTENT) {
            // Show content menu fragment
            showFragment(ReaderFragment.CONTENT);
            hideFragment(ReaderFragment.SEARCH);
            hideFragment(ReaderFragment.BOOKMARK);
        } else if (issueAction == ToolbarAction.ACTION_BOOKMARK) {
            showFragment(ReaderFragment.BOOKMARK);
            hideFragment(ReaderFragment.CONTENT);
            hideFragment(ReaderFragment.SEARCH);
        } else if (issueAction == ToolbarAction.ACTION_FONT_CHANGING) {
            hideFragment(ReaderFragment.SEARCH);
        } else if (issueAction == ToolbarAction.ACTION_SHARING) {
            // Hide search menu fragment
            hideFragment(ReaderFragment.SEARCH);
        } else if (issueAction == ToolbarAction.ACTION_SEARCHING) {
            // Show search menu fragment
            showFragment(ReaderFragment.SEARCH);
            hideFragment(ReaderFragment.BOOKMARK);
            hideFragment(ReaderFragment.CONTENT);
        } else if (issueAction == ToolbarAction.ACTION_NONE) {
            hideFragment(ReaderFragment.SEARCH);
            hideFragment(ReaderFragment.BOOKMARK);
            hideFragment(ReaderFragment.CONTENT);
        }
    }

    /**
     * Set viewer actions
     */
    private void setToolbarAction(ViewerAction action) {
        // The chooser is hidden first and shown again only by the three multi-story actions below,
        // each with its own header text.
        this.viewerAction = action;
        Log.d(tag, "Toolbar Action : " + viewerAction.toString());
        storyChooserView.setVisibility(View.GONE);
        if (viewerAction == ViewerAction.ACTION_VIEWER) {
            toolbarMenu.setShareToolbar(false);
            toolbarMenu.updateBookmarkIcon(currentStories.size(),
                    false, hasBookmark);
            // Strings, ids and layouts are looked up by name through ReaderApplication.resources
            // and packageName rather than through generated constants.
            String headerTxt = getResources().getString(ReaderApplication.resources.getIdentifier("story_chooser_view_text", "string", ReaderApplication.packageName));
            storyChooserView.setHeaderText(headerTxt);
            shareToolbarMenu.setVisibility(View.GONE);
            storyChooserView.show();
        } else if (viewerAction == ViewerAction.ACTION_CLIPPING) {
            String headerTxt = getResources().getString(ReaderApplication.resources.getIdentifier("story_chooser_bookmark_text", "string", ReaderApplication.packageName));
            storyChooserView.setHeaderText(headerTxt);
            storyChooserView.show();
            toolbarMenu.setViewerToolbar(false);
            toolbarMenu.setShareToolbar(false);
            shareToolbarMenu.setVisibility(View.GONE);
        } else if (viewerAction == ViewerAction.ACTION_SHARING) {
            String headerTxt = getResources().getString(
                    ReaderApplication.resources.getIdentifier("story_chooser_share_text", "string", ReaderApplication.packageName));
            storyChooserView.setHeaderText(headerTxt);
            storyChooserView.show();
            toolbarMenu.updateBookmarkIcon(currentStories.size(),
                    false, hasBookmark);
            toolbarMenu.setViewerToolbar(false);
        } else if (viewerAction == ViewerAction.ACTION_VIEWER_ONE) {

        } else if (viewerAction == ViewerAction.ACTION_CLIPPING_ONE) {
            // The viewer-one and sharing-one actions change nothing here, since onStoryClick does
            // their work; clipping-one only closes the share toolbar.
            toolbarMenu.setShareToolbar(false);
            shareToolbarMenu.setVisibility(View.GONE);
        } else if (viewerAction == ViewerAction.ACTION_SHARING_ONE) {

        } else {
            // Covers ACTION_NONE. The viewer toolbar is turned off only in page view, so an open
            // story keeps it.
            storyChooserView.setVisibility(View.GONE);
            if (!viewingStory) {
                toolbarMenu.setViewerToolbar(false);
            }
            toolbarMenu.setShareToolbar(false);
            toolbarMenu.setBookmarkToolbar(false);
            shareToolbarMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Load PDF file
     */
    private void loadIssue(final String issueId) {
        try {
            // If SHA-1 is unavailable, pdfKeys keeps its previous value, which is null on the
            // first load.
            issueHash = AppUtils.sha1("APP_KEY_PLACEHOLDER_" + issueId);
            pdfKeys = new String[]{issueHash, issueHash};
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

        // Settings and fields set here run on the UI thread before the background task starts.
        pdfView.setReadOnly(false);
        // Loading runs off the UI thread; onPostExecute runs back on it. The issue is cached under
        // "issue" plus its id, so reopening it skips the controller.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... voids) {
                // Read issue from cache or database
                issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);
                if (issue == null) {
                    issue = eventController
                            .loadIssue(issueId);
                    if (issue != null) {
                        ReaderApplication.getInstance().cacheObject("issue" + issueId, issue);
                    }
                }
                // When no issue is found, sections and stories keep their earlier values.
                if (issue != null) {
                    ReaderApplication.getInstance().setCurrentIssue(issue);
                    Log.d(tag, "Read issue from issue list with issueId : " + issueId);
                    sections = DataUtil.filterVisibleSections(issue
                            .getSections());
                    sections = DataUtil
                            .sortSectionsByOrder(sections);
                    stories = DataUtil.collectStories(sections);
                }

                // Stories are added to storiesByKey without clearing it first.
                groupStoriesByKey();
                loadPages();
                // Downloaded state is read after the pages load, because the page count check
                // below needs pages.
                downloaded = ReaderApplication.getInstance().getDownloadedIssues().contains(issueId);

                String filePath = PdfPage.getIssuePath(issueId) + "pdf_full_pages.pdf";
                File file = new File(filePath);
                // The single full file is tried when the issue is marked downloaded or enough
                // pages are downloaded. A missing file, or any exception while opening it, falls
                // back to loading pages one by one.
                if (downloaded || ReaderApplication.getInstance().getDownloadedPageCount(issueId) >= pages.size()) {
                    if (file.exists()) {
                        try {
                            Log.w(tag, "full file existed, try to open it");
                            pdfView.openDocument(filePath, pdfKeys, true);
                            pdfView.updatePageLayout();
                            pdfView.loadPage(pdfIndex);
                            // The spinner is a view, so it is hidden on the UI thread rather than
                            // from the background task.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    issueLoadingBar.setVisibility(View.GONE);

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadPdfPages();
                        }
                    } else {
                        loadPdfPages();
                    }
                } else {
                    loadPdfPages();
                }
                return null;
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread once pages and previewPages exist, so the pager can be
                // given its adapter.
                updatePreview();
            }
        }.execute();
    }

    /**
     * Get story items in a section
     */
    private ArrayList<Story> getStoriesInSection(String sectionId) {
        // Linear scan of every issue section, not just the visible ones. The first matching id
        // wins, and null means no section has that id.
        for (int i = 0; i < issue.getSections().size(); i++) {
            if (issue.getSections().get(i).getId().equals(sectionId)) {
                return issue.getSections().get(i).getStories();
            }
        }
        return null;
    }

    /**
     * Show corresponsing fragment with tag
     */
    private void showFragment(String tag) {
        // An existing fragment is shown. Otherwise it is created and added under its tag, which is
        // how findFragment finds it on later calls.
        Fragment fragment = findFragment(tag);
        if (fragment != null) {
            beginFragmentTransaction().show(fragment).commit();
        } else {
            fragment = createFragment(tag);
            beginFragmentTransaction()
                    .add(fragmentContainerId, fragment, tag).commit();

        }
    }

    /**
     * Get the fragment corresponds to tag Returns null if the fragment is not
     * created yet
     *
     * @param tag The tag of the fragment
     */
    private Fragment findFragment(String tag) {

        // Only fragments added with a tag are found here; the instances created in findViews are
        // not found until showFragment adds them.
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Build the bookmark info of a story
     */
    private Document toStoryInfo(Story story) {
        // storyIndex is the last position whose id matches, or 0 when there is no match or no
        // section. Example: section stories [a, b, c] and story b give "1".
        ArrayList<Story> sectionStories = getStoriesInSection(story.getSectionId());
        int storyIndex;
        if (sectionStories != null) {
            storyIndex = 0;
            for (int i = 0; i < sectionStories.size(); i++) {
                if (sectionStories.get(i).getStoryId().equals(story.getStoryId())) {
                    storyIndex = i;
                }
            }
        } else {
            storyIndex = 0;
        }
        Document info = new Document();
        info.setIssueId(issueId);
        info.setStoryId(story.getStoryId());
        info.setSynced(false);
        // The page start field holds the current font size, and onStoryClick refreshes it when the
        // same story is opened again.
        info.setPageStart(AMReaderView.fontSize);
        info.setLandscape(ReaderApplication.getInstance().isLandscape());
        // Both a boolean and a text form of the orientation are stored, taken from the
        // application's landscape flag.
        info.setOrientation(ReaderApplication.getInstance().isLandscape() ? "landscape" : "portrait");
        info.setActive(true);
        info.setStoryIndex("" + storyIndex);
        info.setScrollPosition(0);
        info.setSectionId(story.getSectionId());
        info.setImageUrl(story.getImageUrl());
        info.setTitle(story.getTitle());
        return info;
    }

    /**
     * Create a fragment corresponds to the tag
     */
    private Fragment createFragment(String tag) {
        // Reuses the instances created in findViews when present. Any tag other than search or
        // content yields the bookmark store.
        Fragment fragment = null;
        if (tag.equals(ReaderFragment.SEARCH)) {
            // Creates a fragment for search menu
            fragment = this.searchFragment = searchFragment == null ? new SearchFragment()
                    : searchFragment;
            searchFragment.setIssue(issue);
        } else if (tag.equals(ReaderFragment.CONTENT)) {
            // Creates a fragment for content menu
            fragment = contentMenu == null ? new ZinioContentMenu()
                    : contentMenu;
            // The content menu receives the current issue id as its argument, while the other two
            // receive the issue object directly.
            Bundle args = new Bundle();
            args.putString("issueId", issueId);
            fragment.setArguments(args);
        } else {
            // Creates a fragment for bookmark menu
            fragment = this.bookmarkFragment = bookmarkFragment == null ? new BookmarkStore()
                    : bookmarkFragment;
            bookmarkFragment.setIssue(issue);
        }
        return fragment;
    }

    /**
     * Hide fragment with tag
     */
    private void hideFragment(String tag) {
        Fragment fragment = findFragment(tag);
        if (fragment != null) {
            beginFragmentTransaction().hide(fragment).commit();
        }
    }

    /**
     * Set padding programatically for headers
     */
    private void setHeaderPadding(boolean viewing) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, previewLayout.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Left padding in dp times density: 150 while a story is open, otherwise 100 on tablets
        // and 50 on phones. A phone at density 2 gets 100 px.
        int padding = viewing ? (int) (150 * ReaderActivity.density) : (int) ((tabletMode ? 100 : 50) * ReaderActivity.density);
        shareToolbarLayout.setPadding(padding, 0, 0, 0);
    }

    /**
     * Update screen metrics
     */
    private void updateScreenMetrics() {
        // Pixel size of the current display. It is called in onCreate and on every configuration
        // change, so the preview size follows rotation.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    /**
     * Check the loaded pages against the downloaded page count
     */
    final void loadPdfPages() {
        // This only runs when pages exist and the first page's PDF is available.
        if (pages != null && PdfPage.isPdfAvailable(pages.get(0).getPdfUrl(),
                pages.get(0).getPdfPath(), false)) {
            // Downloaded issues use every page, and otherwise the count is capped at the page
            // total; for example, 12 counted for a 10-page issue becomes 10.
            int pageCount = ReaderApplication.getInstance().getDownloadedPageCount(issueId).intValue();
            if (downloaded) {
                pageCount = pages.size();
            } else if (pageCount > pages.size()) {
                pageCount = pages.size();
            }
            // Opens from page 0 up to pageCount. On the first load this runs before updatePreview,
            // so previewAdapter may still be null here.
            pdfView.openIssue(null, null, issue, pages, pdfKeys, 0, pageCount, orientation, previewAdapter);
        }
    }

    /**
     * Find views
     */
    private void findViews() {
        // Each id is resolved by name in the host package, so a missing name gives 0 and no view.
        pdfView = (AMPDFView) findViewById(ReaderApplication.resources.getIdentifier("pdfviewctrl", "id", ReaderApplication.packageName));
        previewPager = (VelocityViewPager) findViewById(ReaderApplication.resources.getIdentifier("vp_pdf_preview", "id", ReaderApplication.packageName));
        issueLoadingBar = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("pgb_loading_issue_detail", "id", ReaderApplication.packageName));
        readerLoadingBar = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("loading_issue_reader", "id", ReaderApplication.packageName));
        headerMenu = (HeaderMenu) findViewById(ReaderApplication.resources.getIdentifier("header_menu_issue_detail", "id", ReaderApplication.packageName));
        fragmentManager = getSupportFragmentManager();
        // Fragment instances are created up front so that isVisible checks in the click handlers
        // never meet null.
        searchFragment = new SearchFragment();
        contentMenu = new ZinioContentMenu();
        bookmarkFragment = new BookmarkStore();
        // Container that showFragment adds panel fragments into.
        fragmentContainerId = ReaderApplication.resources.getIdentifier("rela_hold_frag", "id", ReaderApplication.packageName);
        toolbarMenu = (ToolbarMenu) findViewById(ReaderApplication.resources.getIdentifier("toolbar_menu_layout_pdf", "id", ReaderApplication.packageName));
        shareToolbarMenu = (ShareToolbarMenu) findViewById(ReaderApplication.resources.getIdentifier("share_toolbar_view", "id", ReaderApplication.packageName));
        shareToolbarLayout = (LinearLayout) findViewById(ReaderApplication.resources.getIdentifier("share_toolbar_layout", "id", ReaderApplication.packageName));
        emptyContentLayout = (LinearLayout) findViewById(ReaderApplication.resources.getIdentifier("empty_content_layout_pdf", "id", ReaderApplication.packageName));
        readerView = (AMReaderView) findViewById(ReaderApplication.resources.getIdentifier("issue_pager", "id", ReaderApplication.packageName));
        previewLayout = (LinearLayout) findViewById(ReaderApplication.resources.getIdentifier("reader_preview_layout", "id", ReaderApplication.packageName));
        storyChooserView = (StoryChooserView) findViewById(ReaderApplication.resources.getIdentifier("story_chooser_view", "id", ReaderApplication.packageName));
        frontImageView = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("front_image_view", "id", ReaderApplication.packageName));

        // Single page in portrait, facing pages otherwise
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pdfView.setPagePresentationMode(1);
        } else {
            pdfView.setPagePresentationMode(3);
        }
        // Keeps four thumbnails on each side of the current one alive while swiping.
        previewPager.setOffscreenPageLimit(4);
        final RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerMenu.setLayoutParams(headerParams);
        initLayoutParams();
        resetToolbars();
        // Read after resetToolbars but before updateShareToolbar, which needs it for the header
        // padding.
        tabletMode = AppConfig.IS_TABLET
                .trim().equalsIgnoreCase("true");
        // The toolbar starts hidden; showFunctionBar shows it only for pages with stories.
        toolbarMenu.hide();
        updateShareToolbar();
    }

    /**
     * Set listeners for controls
     */
    private void setListeners() {
        // All listeners are set after findViews, because they need pdfView, readerView and
        // headerMenu.
        headerMenu.setOnHeaderMenuListener(this);
        pdfView.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {

            @Override
            public void onPageChange(int old_page, int cur_page, int state) {
                // Only calls whose state is 1 are handled; other states are ignored.
                if (state == 1) {
                    // Every handled page change records the page and closes the header, strip,
                    // panels and share toolbar.
                    pdfIndex = cur_page;
                    hideFunctionBar();
                    // PDF page view
                    int viewPosition = cur_page;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Landscape page numbers run one ahead of portrait ones, so they are
                        // shifted back before they are used as a page position.
                        viewPosition -= 1;
                    }
                    // Tracking reads page viewPosition - 1, so only positions from 1 to size -
                    // 1 are tracked.
                    if (viewPosition > 0 && viewPosition < pages.size()) {
                        if (pages.get(viewPosition - 1) != null) {
                            // Tracking page view
                            Analytics.trackPageView(issue,
                                    pages.get(viewPosition - 1).getId(),
                                    pages.get(viewPosition - 1).getIndex() + "", "");
                        }
                    }
                    // Without the view's cache, and while more pages are downloaded than the
                    // view's current page, the view reloads from its current page up to the
                    // downloaded count when that page is this position.
                    if (!pdfView.cacheEnabled) {
                        if (ReaderApplication.getInstance().getDownloadedPageCount(issueId) > pdfView.currentPage) {
                            if (pdfView.currentPage == viewPosition) {
                                pdfView.loadIssue(null, issue, pages, pdfKeys, pdfView.currentPage, ReaderApplication.getInstance().getDownloadedPageCount(issueId), orientation, previewAdapter);
                                retryCount = 0;
                            }
                        }
                    }
                    // Each preview item holds two pages after the single cover. Portrait page 3
                    // gives item 1 (pages 1 and 2), and page 5 gives item 2 (pages 3 and 4).
                    int previewItem = viewPosition / 2;
                    // The thumbnail selection moves only when it differs, avoiding a redundant
                    // scroll and re-selection.
                    if (previewPager.getCurrentItem() != previewItem) {
                        previewPager.setCurrentItem(previewItem);
                        previewAdapter.setSelectedPage(previewItem);
                    }
                }
            }
        });
        pdfView.setListener(this);
        pdfView.setLoadingDialog(issueLoadingBar);
        pdfView.setOnSingleTapConfirmed(this);
        readerView.setupPager();
        readerView.setOnShowHideWebView(this);
        readerView.setOnSingleTapViewer(this);
        // The reader gets the support fragment manager, so its pages share this activity's
        // fragment state.
        readerView.setFragmentManager(getSupportFragmentManager());
    }

    /**
     * Group stories by key
     */
    final void groupStoriesByKey() {
        // Example: stories with page keys "7", "7" and "9" give {"7": [s1, s2], "9": [s3]},
        // keeping list order inside each key.
        for (Story story : stories) {
            String key = story.getPageKey();
            if (storiesByKey.containsKey(key)) {
                storiesByKey.get(key).add(story);
            } else {
                ArrayList<Story> values = new ArrayList<Story>();
                values.add(story);
                storiesByKey.put(key, values);
            }
        }
    }

    /**
     * Load pages. Get story items by pages
     */
    final void loadPages() {
        // Needs a loaded issue; the thumbnail pairs are rebuilt from its pages each time.
        pages = issue.getPages();
        previewPages = buildPreviewPages(pages);
    }

    /**
     * Update preview
     */
    final void updatePreview() {
        if (previewPages != null) {
            // Portrait example: a screen height of 1920 gives 320 px. At density 3 the padding is
            // 120, leaving 200 px high thumbnails that are (int)(200 × 0.76763225) = 153 px wide.
            int defaultPreviewHeightPx = (ReaderApplication.getInstance().isLandscape() ? screenWidth : screenHeight) / 6;
            LinearLayout.LayoutParams frameParamsReader = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, defaultPreviewHeightPx);
            frameParamsReader.setMargins(0, 1, 0, 0);
            previewPager.setLayoutParams(frameParamsReader);
            int previewHeight = defaultPreviewHeightPx;
            // Calculate preview dimension
            float screenDensity = getResources().getDisplayMetrics().density;
            int padding = (int) (40 * screenDensity);
            previewHeight -= padding;
            int previewWidth = (int) (previewHeight * 0.76763225f);
            Log.v(tag, "previewHeight=" + previewHeight + ", previewItemWidth=" + previewWidth + " " + padding);
            final PointF previewDimension = new PointF(previewWidth, previewHeight);

            // The adapter is built once with the dimension computed here; later calls reattach the
            // same adapter and restore the current item, so the new dimension reaches only a newly
            // created adapter.
            if (previewAdapter == null) {
                previewAdapter = new PageCallback(this, previewPager, pdfView, previewPages, pdfKeys, issueId, previewDimension, screenWidth, orientation, false);
                previewPager.setAdapter(previewAdapter);
                previewAdapter.setSelectedPage(0);
            } else {
                int pos = previewPager.getCurrentItem();
                previewPager.setAdapter(previewAdapter);
                previewPager.setCurrentItem(pos);
                previewAdapter.setSelectedPage(pos);
            }
        }
    }

    @Override
    public void onShareMailClick(Story story) {
        // The share toolbar closes first. The dialog tag check stops a second mail dialog from
        // opening while one is shown.
        Log.d(tag, "onShareMailClick : " + story.getTitle());
        hideShareToolbar();
        if (getSupportFragmentManager().findFragmentByTag("Sharing Email Dialog") == null) {
            MailDialog mailDialog = new MailDialog();
            Bundle extras = new Bundle();
            extras.putString("TAG_EMAIL_SUBJECT", story.getTitle());
            extras.putString("TAG_EMAIL_MAILTO", "");
            extras.putString("TAG_SHARED_TEXT", story.getText());
            extras.putString("TAG_EMAIL_ISSUE_ID", story.getIssueId());
            extras.putString("TAG_EMAIL_STORY_ID", story.getStoryId());
            extras.putString("TAG_EMAIL_STORY_TITLE", story.getTitle());
            extras.putString("TAG_EMAIL_ISSUE_NAME", issue.getName());
            mailDialog.setArguments(extras);
            mailDialog.show(getSupportFragmentManager(), "Sharing Email Dialog");
        }
    }

    @Override
    public void onStoryItemSelected(String issueId, String storyId, String page) {
        try {
            Log.d(tag, "onItemSelected : IssueId : " + issueId + "=storyId : "
                    + storyId + "=> pdfIndex : " + page);
            // If no page id matches, the view falls back to page 1.
            int cur_page = 1;
            for (PdfPage pdfPage : pages) {
                if (page.equals(String.valueOf(pdfPage.getId()))) {
                    // The page index is 0-based while view pages are 1-based. Landscape adds
                    // one more, matching the offset used in the page change listener.
                    cur_page = pdfPage.getIndex() + 1;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        cur_page++;
                    }
                    break;
                }
            }
            Log.w(tag, "onStoryItemSelected, current page=" + cur_page);
            // A page in the current issue is a simple jump. Another issue closes the document,
            // shows the spinner and reloads everything for the new id.
            if (issueId.equals(this.issueId)) {
                pdfView.setCurrentPage(cur_page);
            } else {
                this.issueId = issueId;
                hideFunctionBar();
                issueLoadingBar.setVisibility(View.VISIBLE);
                pdfView.closeDoc();
                loadIssue(issueId);
            }
        } catch (Exception e) {
            // Any failure, such as a null page id, is only logged, and the view stays where it
            // was.
            e.printStackTrace();
        }
    }

    @Override
    public void onViewToolbarClick(boolean isHorizontal, boolean focusMode) {
        // With a story open this returns to page view, like onBackPressed, but also hides the
        // header and clears the front image; otherwise it starts viewing a story.
        bookmarkMode = false;
        if (viewingStory) {
            viewingStory = false;
            toolbarMenu.setReaderLayout(viewingStory, tabletMode);
            setHeaderPadding(viewingStory);
            hideShareToolbar();
            chooserWidth = 100;
            toolbarMenu.setVisibility(View.GONE);
            previewPager.setVisibility(View.VISIBLE);
            headerMenu.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
            readerView.hideWithAnimation();
            readerLoadingBar.setVisibility(View.GONE);

            // Back from story view to page view
            frontImageView.setVisibility(View.GONE);
            frontImageView.setImageDrawable(null);
            frontImageView.destroyDrawingCache();
            // Several stories get the chooser state and the combined bookmark check, while a
            // single story is checked with the stored storyInfo.
            if (currentStories.size() > 1) {
                setToolbarAction(ViewerAction.ACTION_NONE);
                updateStoryBookmarkState();
            } else if (currentStories.size() == 1) {
                if (searchFragment != null && storyInfo != null) {

                    toolbarMenu.updateBookmarkIcon(
                            currentStories.size(),
                            SearchMenu.isBookmarked(storyInfo.getIssueId(),
                                    storyInfo.getStoryId()), hasBookmark);
                }
                toolbarMenu.setViewerToolbar(false);
            }
        } else {
            Log.d(tag, "onChangeViewer isTextView : " + isHorizontal);
            if (isHorizontal) {
                if (currentStories.size() == 0) {
                    Log.d(tag, "onChangeViewer old list size : "
                            + currentStories.size());
                }

                Log.d(tag, "onChangeViewer new list size : "
                        + currentStories.size());

                // Chooser right padding example: (100 − 5) dp at density 2 is 190 px.
                if (currentStories.size() > 1) {
                    storyChooserView.setStories(currentStories, bookmarkMode);
                    setStoryChooserPadding(0, 0, (int) ((chooserWidth - chooserMargin) * ReaderActivity.density), (int) (10 * ReaderActivity.density));
                    setToolbarAction(ViewerAction.ACTION_VIEWER);
                } else if (currentStories.size() == 1) {
                    // The action is set before onStoryClick because onStoryClick branches on
                    // viewerAction.
                    setToolbarAction(ViewerAction.ACTION_VIEWER_ONE);
                    toolbarMenu.setViewerToolbar(false);
                    hideShareToolbar();
                    onStoryClick(currentStories.get(0));
                }
            } else {
                // Turning viewing off closes the chooser only when it could have been shown.
                if (currentStories.size() > 1) {
                    storyChooserView.hide();
                }
            }
        }
    }

    @Override
    public void onFontSizeChanged(int fontSize) {
        // The reader pages are refreshed only when the font size actually changes. The static value is
        // updated in every case.
        if (AMReaderView.fontSize != fontSize) {
            if (readerView != null) {
                readerView.refreshPages(fontSize);
            }
        }
        AMReaderView.fontSize = fontSize;
    }

    @Override
    public void onFontToolbarChanged(boolean visible) {
        // Only the toolbar's font state changes; font sizes arrive through onFontSizeChanged.
        toolbarMenu.setFontToolbar(visible);
    }

    @Override
    public void onShareFacebookClick(Story story) {
        Log.d(tag, "onShareFacebookClick : " + story.getTitle());
        hideShareToolbar();
        // With a saved token, the text is formatted from the story title, issue name, app name and
        // app link.
        if (accountManager.getFacebookToken() != null) {
            String sharedText = String
                    .format(getResources()
                                    .getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter", "string", ReaderApplication.packageName)),
                            story.getTitle(),
                            issue.getName(),
                            AppConfig.APP_NAME,
                            AppConfig.APP_LINK);
            // The tag check keeps one Facebook dialog at a time.
            if (getSupportFragmentManager().findFragmentByTag("Sharing Facebook Dialog") == null) {
                FacebookShareDialog facebookShareDialog = new FacebookShareDialog();
                Bundle bundle = new Bundle();
                bundle.putString("TAG_SHARED_TEXT", sharedText);
                bundle.putString("TAG_SHARED_IMAGE", story.getImageUrl());
                facebookShareDialog.setArguments(bundle);
                facebookShareDialog.show(getSupportFragmentManager(), "Sharing Facebook Dialog");
            }

        } else {
            // Without a token, the story is kept and a login started with request code 1;
            // onActivityResult retries the share on success.
            shareAfterLogin = story;
            startActivityForResult(new Intent(this,
                    LoginActivityFacebook.class), 1);
        }
    }

    @Override
    public void onShareTwitterClick(Story story) {
        Log.d(tag, "onShareTwitterClick : " + story.getTitle());
        hideShareToolbar();
        if (accountManager.getTwitterToken() != null) {
            String title = story.getTitle();
            // Example: "Spring Gardening Tips" becomes "Spring Gardenin", its first 15 characters.
            if (title.length() > 15) {
                title = title.substring(0, 15);
            }
            String appName = AppConfig.APP_NAME;
            if (appName.contains(" ")) {
                // An app name with spaces keeps only its first two words, for example "A B C"
                // becomes "A B".
                appName = appName.split(" ")[0] + " " + appName.split(" ")[1];
            }
            String sharedText = String
                    .format(getResources()
                                    .getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter", "string", ReaderApplication.packageName)),
                            title,
                            issue.getName(),
                            appName,
                            AppConfig.APP_LINK);
            // Above 160 characters, the app name is removed first, then the issue name. Each
            // removal matches a space followed by the name in double quotes, and text not in that
            // form stays.
            if (sharedText.length() > 160) {
                sharedText = sharedText.replace(" \"" + appName + "\"", "");
            }
            if (sharedText.length() > 160) {
                sharedText = sharedText
                        .replace(" \"" + issue.getName() + "\"", "");
            }

            if (getSupportFragmentManager().findFragmentByTag("Sharing Twitter Dialog") == null) {
                TwitterShareDialog twitterShareDialog = new TwitterShareDialog();
                Bundle bundle = new Bundle();
                bundle.putString("TAG_SHARED_TEXT", sharedText);
                bundle.putString("TAG_SHARED_IMAGE", story.getImageUrl());
                twitterShareDialog.setArguments(bundle);
                twitterShareDialog.show(getSupportFragmentManager(),
                        "Sharing Twitter Dialog");
            }
        } else {
            // Request code 0 marks a Twitter login, so onActivityResult calls this handler again
            // when it succeeds.
            shareAfterLogin = story;
            startActivityForResult(new Intent(this,
                    LoginActivityTwitter.class), 0);
        }
    }

    @Override
    public void onFontToolbarClick(boolean isAddAction) {
        // The dialog tag check keeps one font dialog open. The application's current context is
        // set first for the dialog to use.
        if (getSupportFragmentManager().findFragmentByTag("Font Change Dialog") == null) {
            ReaderApplication.getInstance().setCurrentContext(this);
            FontChangeDialog fontChangeDialog = new FontChangeDialog();
            fontChangeDialog.show(getSupportFragmentManager(),
                    "Font Change Dialog");
        }
    }

    @Override
    public void onSingleTap() {
        // A tap inside the reader toggles only the thumbnail strip, not the header.
        Log.d(tag, "reader onSingleTapViewerListener");
        if (previewLayout.getVisibility() == View.VISIBLE) {
            hidePreviewLayout();
        } else {
            showPreviewLayout();
        }
    }

    @Override
    public void onStoryClick(Story story) {
        if (story != null) {
            // The viewer actions open the reader, the clipping actions refresh bookmark state, and
            // the sharing actions open the share toolbar; ACTION_NONE does nothing.
            if ((viewerAction == ViewerAction.ACTION_VIEWER)
                    || (viewerAction == ViewerAction.ACTION_VIEWER_ONE)) {
                Log.d(tag, "Action view story : " + story.getTitle());
                // Story view is entered before the layout and padding calls, since both read
                // viewingStory.
                viewingStory = true;
                toolbarMenu.setReaderLayout(viewingStory, tabletMode);
                setHeaderPadding(viewingStory);
                hideShareToolbar();
                if (viewerAction == ViewerAction.ACTION_VIEWER) {
                    storyChooserView.setVisibility(View.GONE);
                }
                chooserWidth = 150;
                toolbarMenu.setVisibility(View.VISIBLE);
                previewPager.setVisibility(View.GONE);
                headerMenu.setVisibility(View.GONE);
                // This sets viewerAction to ACTION_NONE, so clicking a story again does nothing
                // until a toolbar action is chosen.
                resetFunctionBar();

                Document info = toStoryInfo(story);
                if (storyInfo != null) {
                    // A different story replaces storyInfo; the same story keeps its record and
                    // only takes the current font size.
                    if (!storyInfo.getStoryId().equals(info.getStoryId())) {
                        storyInfo = info;
                    } else {
                        storyInfo.setPageStart(AMReaderView.fontSize);
                    }
                } else {
                    storyInfo = info;
                }
                if (searchFragment != null) {
                    toolbarMenu.updateBookmarkIcon(
                            currentStories.size(),
                            SearchMenu.isBookmarked(
                                    info.getIssueId(), info
                                            .getStoryId()), hasBookmark);
                }

                // The loading bar shows only until the reader has an adapter. onPagesLoaded hides
                // it again.
                if (readerView.getAdapter() == null) {
                    readerLoadingBar.setVisibility(View.VISIBLE);
                } else {
                    readerLoadingBar.setVisibility(View.GONE);
                }
                readerView.setVisibility(View.VISIBLE);
                readerView.setStory(story);
                currentStory = story;
                // The reader gets the story before the issue is opened.
                readerView.openIssue(issue);
                /* if download story */
                try {
                    // Downloaded stories pause the adapter. Missing stories are sent to the event
                    // controller as event 1, and stories still downloading are marked so message
                    // −6 refreshes them later. Lookup failures are logged.
                    ArrayList<DownloadItem> downloadItems = ReaderApplication.getInstance().getDownloadItems()
                            .get(issueId);
                    DownloadItem item = ReaderApplication.getInstance().findDownloadItem(
                            downloadItems, story.getStoryId());
                    Log.d(tag, "StoryDownload : " + item.getStatus());
                    if (item.getStatus().equals(DownloadItem.STATUS_DOWNLOADED)) {
                        readerView.pauseAdapter();
                    } else if (item.getStatus().equals(DownloadItem.STATUS_NOT_DOWNLOADED)) {
                        eventController
                                .handleEvent(
                                        1,
                                        issueId,
                                        story);
                    } else if (item.getStatus().equals(DownloadItem.STATUS_DOWNLOADING)) {
                        item.setPendingRefresh(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (viewerAction == ViewerAction.ACTION_CLIPPING
                    || viewerAction == ViewerAction.ACTION_CLIPPING_ONE) {
                Log.d(tag, "Action bookmark story : " + story.getTitle());
                if (searchFragment != null) {
                    Document info = toStoryInfo(story);
                    // In the chooser this recomputes hasBookmark over all stories. For a single
                    // story it closes the action and reads the store for the icon.
                    if (viewerAction == ViewerAction.ACTION_CLIPPING) {
                        updateStoryBookmarkState();
                    } else {
                        setToolbarAction(ViewerAction.ACTION_NONE);
                        toolbarMenu
                                .updateBookmarkIcon(
                                        currentStories.size(),
                                        BookmarkStore
                                                .isBookmarked(
                                                        info
                                                                .getIssueId(),
                                                        info
                                                                .getStoryId()),
                                        hasBookmark);
                    }
                }
            } else if (viewerAction == ViewerAction.ACTION_SHARING
                    || viewerAction == ViewerAction.ACTION_SHARING_ONE) {
                Log.d(tag, "Action share story : " + story.getTitle());
                // The share toolbar gets the chosen story first, so its buttons share that story;
                // the chooser closes only when it was shown.
                shareToolbarMenu.setStory(story);
                shareToolbarMenu.toggleMenu(false);
                if (viewerAction == ViewerAction.ACTION_SHARING) {
                    storyChooserView.hide();
                }
            }
        }
    }

    @Override
    public void onBookmarkToolbarClick(boolean isAddAction) {
        // Bookmark mode stays on until a view or share click clears it, and the chooser marks
        // stories accordingly.
        bookmarkMode = true;
        Log.d(tag, "onBookmarkClick : " + isAddAction);
        if (!viewingStory) {
            // In list view
            if (isAddAction) {
                if (currentStories != null && currentStories.size() > 0) {
                    if (currentStories.size() > 1) {
                        storyChooserView.setStories(currentStories, bookmarkMode);
                        setStoryChooserPadding(chooserMargin, 0, (int) ((tabletMode ? 0 : 50) * ReaderActivity.density), (int) (10 * ReaderActivity.density));
                        setToolbarAction(ViewerAction.ACTION_CLIPPING);
                    }
                }
            } else {
                if (currentStories != null && currentStories.size() > 1) {
                    storyChooserView.hide();
                }
            }
            // The single-story path runs for both add and remove clicks, going straight to
            // onStoryClick with the clipping-one action.
            if (currentStories != null
                    && currentStories.size() == 1) {
                Story story = currentStories.get(0);
                setToolbarAction(ViewerAction.ACTION_CLIPPING_ONE);
                onStoryClick(story);
            }
        } else {
            // In story view
            if (storyInfo != null) {
                // In story view the stored storyInfo alone drives the icon, and the viewer action
                // is reset.
                if (searchFragment != null) {
                    setToolbarAction(ViewerAction.ACTION_NONE);
                    toolbarMenu
                            .updateBookmarkIcon(
                                    currentStories.size(),
                                    BookmarkStore
                                            .isBookmarked(
                                                    storyInfo
                                                            .getIssueId(),
                                                    storyInfo
                                                            .getStoryId()),
                                    hasBookmark);

                }
            }
        }
    }

    @Override
    public void onPagesLoaded() {
        // Called when the reader's pages are ready, ending the spinner shown by onStoryClick.
        readerLoadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onShareToolbarClick(boolean isAddAction) {
        bookmarkMode = false;
        if (!viewingStory) {
            // In list view
            if (isAddAction) {
                if (currentStories.size() == 0) {
                }

                if (currentStories.size() > 1) {
                    storyChooserView.setStories(currentStories, bookmarkMode);
                    // Chooser left padding example: on a phone, 100 / 2 + 5 = 55 dp, which is 110
                    // px at density 2.
                    int chooserRealWidth = tabletMode ? chooserWidth : (chooserWidth / 2);
                    setStoryChooserPadding((int) ((chooserRealWidth + chooserMargin) * ReaderActivity.density),
                            0, 0, (int) (10 * ReaderActivity.density));
                    setToolbarAction(ViewerAction.ACTION_SHARING);
                } else if (currentStories.size() == 1) {
                    Story story = currentStories.get(0);
                    setToolbarAction(ViewerAction.ACTION_SHARING_ONE);
                    onStoryClick(story);
                }
            } else {
                // Close share menu then back to view mode
                if (currentStories.size() > 1) {
                    // Closing first hides an open chooser; if the chooser is already hidden, it
                    // closes the share toolbar instead.
                    if (storyChooserView.getVisibility() == View.VISIBLE) {
                        storyChooserView.hide();
                    } else {
                        shareToolbarMenu.close();
                    }
                } else {
                    shareToolbarMenu.close();
                }
            }
        } else {
            if (storyInfo != null) {
                Log.d(tag, "Action share story : " + storyInfo.getTitle());
                if (isAddAction) {
                    // In story view the share toolbar is opened for the first of currentStories,
                    // going through onStoryClick with the sharing-one action.
                    shareToolbarLayout.setVisibility(View.VISIBLE);
                    shareToolbarMenu.toggleMenu(false);
                    Story story = currentStories.get(0);
                    setToolbarAction(ViewerAction.ACTION_SHARING_ONE);
                    onStoryClick(story);
                } else {
                    shareToolbarMenu.close();
                }
            }
        }
    }

    @Override
    public void onIssueListClick() {
        // Issue list click leaves the reader through setIssueAction.
        setIssueAction(ToolbarAction.ACTION_ISSUE_LIST);
    }

    public void showPreviewLayout() {
        // Only a hidden strip animates; it becomes visible before the animation so it is drawn
        // during it.
        if (previewLayout.getVisibility() != View.VISIBLE) {
            previewLayout.setVisibility(View.VISIBLE);
            final Animation pageUpAnimation = AnimationUtils
                    .loadAnimation(
                            this,
                            ReaderApplication.resources.getIdentifier("page_up_show", "anim", ReaderApplication.packageName));
            pageUpAnimation
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            // Enable all menu after animation
                            if (toolbarMenu != null) {
                                // The toolbars disabled by hideFunctionBar are enabled only here
                                // and at the end of the hide animation.
                                toolbarMenu.setToolbarsEnabled(true);
                            }
                        }
                    });

            previewLayout.startAnimation(pageUpAnimation);
        }
    }

    @Override
    public void onSinglePageChanged(boolean isSinglePage) {
    }

    @Override
    public void onIssueViewClick() {
    }

    @Override
    public void openStory(String storyId, String title, String link) {
        // A story tapped in the contents panel opens its page.
        for (Story story : stories) {
            // Matched on the story's id, and its PDF index is passed as the page id that
            // onStoryItemSelected compares with page ids.
            if (story.getId().equals(storyId)) {
                onStoryItemSelected(issueId, storyId, story.getPdfIndex());
                return;
            }
        }
    }

    @Override
    public void onPagesReady() {
        // Once every page is in, the page asked for in the extras is shown unless another was turned to.
        if (pdfIndex <= 1) {
            pdfView.setCurrentPage(getIntent().getIntExtra("PdfIndex", 1));
        }
    }

    @Override
    public void onAboutClick() {
    }

    @Override
    public void onSettingClick() {
    }

    @Override
    public void onLightToolbarClick(boolean selected) {
    }

    @Override
    public void onWebViewHidden() {
    }

    public void hidePreviewLayout() {
        // The strip stays visible while sliding out and becomes GONE only when the animation ends;
        // toolbars are disabled meanwhile.
        if (previewLayout.getVisibility() == View.VISIBLE) {
            final Animation pageDownAnimation = AnimationUtils
                    .loadAnimation(
                            this,
                            ReaderApplication.resources.getIdentifier("page_up_hide", "anim", ReaderApplication.packageName));
            pageDownAnimation
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                            // Disable all menu before animation
                            if (toolbarMenu != null) {
                                toolbarMenu.setToolbarsEnabled(false);
                            }
                            hideShareToolbar();
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            previewLayout.setVisibility(View.GONE);
                            // Enable all menu after animation
                            if (toolbarMenu != null) {
                                toolbarMenu.setToolbarsEnabled(true);
                            }
                        }
                    });

            previewLayout
                    .startAnimation(pageDownAnimation);
        }
    }

    @Override
    public void onContentClick() {
        // A second click on content closes the panel and brings the strip back; otherwise it opens
        // the panel and clears the strip, chooser and action.
        if (contentMenu.isVisible()) {
            hideFragment(ReaderFragment.CONTENT);
            showPreviewLayout();
        } else {
            setIssueAction(ToolbarAction.ACTION_CONTENT);
            hidePreviewLayout();
            storyChooserView.setVisibility(View.GONE);
            setToolbarAction(ViewerAction.ACTION_NONE);
        }
    }

    @Override
    public void onBookmarkMenuClick() {
        // The panel is closed only when it is visible and the last panel action was bookmark;
        // otherwise the bookmark panel opens.
        if (bookmarkFragment.isVisible()
                && issueAction == ToolbarAction.ACTION_BOOKMARK) {
            hideFragment(ReaderFragment.BOOKMARK);
            showPreviewLayout();
        } else {
            setIssueAction(ToolbarAction.ACTION_BOOKMARK);
            hidePreviewLayout();
            storyChooserView.setVisibility(View.GONE);
            setToolbarAction(ViewerAction.ACTION_NONE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler's own handleMessage run after this callback.
        switch (msg.what) {
            case -6: {
                Bundle bundle = (Bundle) msg.obj;
                // For the story in the bundle, a refresh that onStoryClick marked as pending while
                // downloading pauses the reader's adapter once and clears the mark.
                if (bundle != null && bundle.containsKey("issueId")) {
                    String issueId = bundle.getString("issueId");
                    String storyId = bundle.getString("storyId");
                    ArrayList<DownloadItem> downloadItems = ReaderApplication.getInstance().getDownloadItems()
                            .get(issueId);
                    DownloadItem item = ReaderApplication.getInstance().findDownloadItem(
                            downloadItems, storyId);
                    Log.d("download Current", "StoryDownload : "
                            + item.getStatus() + " storyId=" + item.getStoryId());
                    if (item.isPendingRefresh()) {
                        readerView.pauseAdapter();
                        item.setPendingRefresh(false);
                    }
                }
                break;
            }
            case -2: {
                Bundle bundle = (Bundle) msg.obj;
                if (bundle != null && bundle.containsKey("issueId")
                        && bundle.getString("issueId").equals(issueId) && pages != null) {
                    int currentCount = ReaderApplication.getInstance().getDownloadedPageCount(issueId);
                    // check retry
                    retryCount++;
                    // After 30 messages, or once every page of this issue has been downloaded,
                    // the counter goes back to 0 and the downloaded pages are loaded. Messages for
                    // other issues, or before the pages load, leave it unchanged.
                    if (retryCount == 30 || currentCount >= pages.size()) {
                        retryCount = 0;
                        pdfView.loadIssue(null, issue, pages, pdfKeys, pdfView.currentPage, currentCount, orientation, previewAdapter);
                    }
                }
                break;
            }
            case 22: {
                // The message carries an Issue, and the reader closes only when it is the issue
                // shown.
                Issue issue = (Issue) msg.obj;
                if (issue.getId().equals(issueId)) {
                    backToIssueList();
                }
                break;
            }
            case 27:
                // Message 27 closes the reader whatever the issue.
                backToIssueList();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onSearchClick() {
        // Search toggles like bookmark: it closes only when visible and last chosen, otherwise it
        // opens and clears the strip and chooser.
        if (searchFragment.isVisible() && issueAction == ToolbarAction.ACTION_SEARCHING) {
            hideFragment(ReaderFragment.SEARCH);
            showPreviewLayout();
        } else {
            setIssueAction(ToolbarAction.ACTION_SEARCHING);
            hidePreviewLayout();
            storyChooserView.setVisibility(View.GONE);
            setToolbarAction(ViewerAction.ACTION_NONE);
        }
    }

    @Override
    public void onSingleTapConfirmed() {
    }

    @Override
    public void onPreSingleTapConfirmed() {

    }

    @Override
    public void onPostSingleTapConfirmed() {
        // A confirmed tap on the page view toggles the header, strip and toolbars together, keyed
        // on the header's visibility.
        Log.w(tag, "onPostSingleTapConfirmed");
        // Hide header menu and preview screen if visible otherwise, show it
        if (headerMenu.getVisibility() == View.VISIBLE) {
            hideFunctionBar();
        } else {
            showFunctionBar();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called. Page view leaves through backToIssueList, so
        // the result intent is always set.
        Log.d(tag, "onBackPressed");
        // On back press, issue actions
        if (viewingStory) {
            // On story viewer
            ReaderTracker.trackStoryClosed();
            // Mirrors the story exit of onViewToolbarClick without hiding the header or clearing
            // the front image.
            viewingStory = false;
            toolbarMenu.setReaderLayout(viewingStory, tabletMode);
            setHeaderPadding(viewingStory);
            hideShareToolbar();
            chooserWidth = 100;
            toolbarMenu.setVisibility(View.GONE);
            previewPager.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            readerView.hideWithAnimation();
            readerLoadingBar.setVisibility(View.GONE);
            if (currentStories.size() > 1) {
                setToolbarAction(ViewerAction.ACTION_NONE);
                updateStoryBookmarkState();
            } else if (currentStories.size() == 1) {
                if (searchFragment != null && storyInfo != null) {
                    toolbarMenu.updateBookmarkIcon(
                            currentStories.size(),
                            SearchMenu.isBookmarked(storyInfo.getIssueId(), storyInfo.getStoryId()),
                            hasBookmark);
                }
                toolbarMenu.setViewerToolbar(false);
            }
        } else {
            // On issue list
            backToIssueList();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Screen metrics are updated before updatePreview at the end reads them.
        super.onConfigurationChanged(newConfig);
        updateScreenMetrics();
        orientation = newConfig.orientation;
        initLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pdfView.setPagePresentationMode(1);
            pdfView.loadAnnotations();
            // Landscape to portrait example: view page 6 becomes 4 and page 5 becomes 4; the
            // opposite branch turns portrait page 4 into 6 and page 3 into 4.
            int cur = pdfView.getCurrentPage();
            if (cur % 2 == 0) {
                cur -= 2;
            } else {
                cur -= 1;
            }
            pdfView.loadPage(cur);
            if (emptyContentLayout != null) {
                // The empty content weight changes with orientation, 27 in portrait and 51 in
                // landscape.
                emptyContentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 27f));
            }
            if (viewingStory && storyInfo != null) {
                storyInfo.setOrientation(ReaderApplication.getInstance().isLandscape() ? "landscape" : "potrait");
            }

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pdfView.setPagePresentationMode(3);
            int cur = pdfView.getCurrentPage();
            if (cur % 2 == 0) {
                cur += 2;
            } else {
                cur += 1;
            }
            pdfView.loadPage(cur);
            if (emptyContentLayout != null) {
                emptyContentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 51f));
            }
            if (viewingStory && storyInfo != null) {
                storyInfo.setOrientation(ReaderApplication.getInstance().isLandscape() ? "landscape" : "potrait");
            }
        }
        // An open story is reopened in the resized reader. After 300 ms the adapter is paused
        // again if the story is downloaded; lookup failures are only logged.
        if (viewingStory && readerView != null) {
            readerView.resumeAdapter();
            readerView.openIssue(issue);
            readerView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        ArrayList<DownloadItem> downloadItems = ReaderApplication.getInstance().getDownloadItems()
                                .get(issueId);
                        DownloadItem item = ReaderApplication.getInstance().findDownloadItem(
                                downloadItems, currentStory.getStoryId());
                        Log.d(tag, "StoryDownload : " + item.getStatus());
                        if (item.getStatus().equals(DownloadItem.STATUS_DOWNLOADED)) {
                            readerView.pauseAdapter();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        }

        // Thumbnails are re-laid out for the new screen size through the existing adapter.
        if (previewPager != null) {
            updatePreview();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startFinishListening();
        instance = this;
        try {
            // The PDF library is set up before the layout creates the PDF view; a failure is only
            // logged.
            PDFNet.initialize(this, ReaderApplication.resources.getIdentifier("pdfnet", "raw", ReaderApplication.packageName), "PDFNET_LICENSE_KEY_PLACEHOLDER");
        } catch (PDFNetException e1) {
            e1.printStackTrace();
        }
        // Init event controller
        if (EventController.getInstance() == null) {
            // A controller is created only when none exists, and getInstance is read after
            // construction.
            new EventController(this);
        }
        this.eventController = EventController.getInstance();
        // Add handler
        eventController.addHandler(this.handler = new Handler(this));
        // Init content view
        setContentView(ReaderApplication.resources.getIdentifier("zinio_issue_view_detail", "layout", ReaderApplication.packageName));

        // Init screen metrics
        updateScreenMetrics();

        // Get orientation and issueId
        orientation = getResources().getConfiguration().orientation;
        if (getIntent().getExtras() != null) {
            issueId = getIntent().getExtras().getString("issueId");
            // PdfIndex defaults to 1, the first view page, when the extra is absent.
            pdfIndex = getIntent().getExtras().getInt("PdfIndex", 1);
            Log.e(tag, "extras id=" + issueId + " pageIndex=" + pdfIndex);
        }
        // Init states
        accountManager = new AccountManager(this);
        // The font size is read before findViews, so reader pages start at the saved size.
        AMReaderView.fontSize = accountManager.getFontSize();
        // The page count starts equal to the saved font size.
        AMReaderView.pageCount = AMReaderView.fontSize;
        // Init view & layouts
        findViews();
        // Set listener
        setListeners();
        // Loading starts last, after views and listeners exist for the background task and
        // onPostExecute to use.
        loadIssue(issueId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is removed so the controller stops delivering messages to this closed
        // activity, and the PDF view is torn down.
        stopFinishListening();
        eventController.removeHandler(this.handler);
        if (pdfView != null) {
            pdfView.destroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e(tag + " onLowMemory", "onLowMemory =========================");
        if (pdfView != null) {
            // Frees the PDF view's cached memory when the system runs low.
            pdfView.purgeMemory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pdfView != null) {
            // The PDF view pauses and resumes with the activity.
            pdfView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pdfView != null) {
            pdfView.resume();
        }
    }

    /**
     * Backs to the issue list
     */
    public void backToIssueList() {
        Log.d(tag, "onBackIssueList");
        // The preview is released and the handler removed before finishing, so late messages do
        // not call back into a closing activity.
        ReaderTracker.trackIssueClosed();
        releasePreview();
        eventController.removeHandler(this.handler);
        Intent intent = getIntent();
        // The launch intent is reused as the result, carrying the current issue and page for the
        // caller.
        intent.putExtra("issueId", issueId);
        intent.putExtra("PdfIndex", pdfIndex);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void releasePreview() {
        if (contentMenu != null) {
            // Releases the content menu, the only preview resource released here.
            contentMenu.release();
        }
    }

    /** The account screen of the settings dialog reports here; this screen has no menu or header title to update. */
    @Override
    public void onLoginStateChanged(boolean newState, UserInfo userInfo) {
    }

    @Override
    public void showForgotPassword() {
    }

    /** The story whose share waits for the sign-in started for request 1 (Facebook) or 0 (Twitter). */
    private Story shareAfterLogin;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login retries the pending share; request 1 is Facebook and 0 is
        // Twitter, and the handler checks the token again.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            onShareFacebookClick(shareAfterLogin);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            onShareTwitterClick(shareAfterLogin);
        }
    }
}
