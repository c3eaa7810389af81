/*
 * Shows one issue as a PDF in a PDFTron viewer with a strip of page-spread thumbnails below it,
 * and switches to a text reader for a single story. onCreate reads the arguments and registers a
 * Handler with the EventController, then onCreateView binds the views and listeners and calls
 * loadPdf, whose background task loads the issue, indexes its stories by PDF index, builds the
 * page list and spreads, and opens either the complete PDF file or only the pages loaded so far.
 * Settled page changes update currentPage, tracking, incremental loading and the thumbnail
 * position, while handleMessage reloads more pages as downloads progress. Toolbar taps set
 * toolbarAction first and then call onStoryAction, which opens the reader, toggles a bookmark or
 * fills the share toolbar according to that action. allStories and the page counters are static,
 * so every instance reads the values written by the last one.
 */
package com.garrotor.amreader.fragment;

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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ReadingMode;
import com.garrotor.amreader.adapter.PageCallback;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.listener.BookmarkListener;
import com.garrotor.amreader.listener.GalleryListener;
import com.garrotor.amreader.listener.IssueViewListener;
import com.garrotor.amreader.listener.ReaderActions;
import com.garrotor.amreader.listener.ReaderSettingsListener;
import com.garrotor.amreader.listener.ReaderToolbarHost;
import com.garrotor.amreader.listener.SearchListener;
import com.garrotor.amreader.listener.ShareToolbarListener;
import com.garrotor.amreader.listener.ShowHideWebViewListener;
import com.garrotor.amreader.listener.SingleTapListener;
import com.garrotor.amreader.listener.StoryNavigator;
import com.garrotor.amreader.listener.StorySelector;
import com.garrotor.amreader.listener.ToolbarListener;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.PageSpread;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.SingleTapConfirmedListener;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.model.StoryEventListener;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.settings.FacebookDialog;
import com.garrotor.amreader.settings.LoginActivityFacebook;
import com.garrotor.amreader.settings.LoginActivityTwitter;
import com.garrotor.amreader.settings.MailDialog;
import com.garrotor.amreader.settings.TwitterDialog;
import com.garrotor.amreader.tracking.PageTracker;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.AMPDFView;
import com.garrotor.amreader.view.NewReaderView;
import com.garrotor.amreader.view.NewShareToolbarMenu;
import com.garrotor.amreader.view.NewToolbarMenu;
import com.garrotor.amreader.view.PageReadyCallback;
import com.garrotor.amreader.view.ToolbarPreview;
import com.garrotor.amreader.view.VelocityViewPager;
import com.garrotor.amreader.view.ViewStateListener;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

/**
 * The hosting activity is cast in onAttach to ReaderToolbarHost, ShareListener, ReaderPageListener
 * and MarkerListener, in that order; a failed cast is only printed, leaving that field and the
 * ones after it null. The many listener interfaces let the viewer, the reader view, the toolbars
 * and the activity call back into this fragment directly.
 */
public class PdfIssueFragment extends Fragment implements Handler.Callback, IssueViewListener, SingleTapListener, ShareToolbarListener, GalleryListener, ShowHideWebViewListener, BookmarkListener, SearchListener, ToolbarListener, StoryEventListener, PageReadyCallback, ViewStateListener, SingleTapConfirmedListener,
		StoryNavigator, StorySelector, ReaderActions, ReaderSettingsListener {


	// UI
	private final String logTag = getClass().getSimpleName();

	/**
	 * Pages the viewer holds, in viewer order: the whole issue, or only the pages flagged for
	 * preview. In portrait, viewer page n is element n-1 here, which is how tracking,
	 * getCurrentStories and findPageIndex convert between the two.
	 */
	ArrayList<PdfPage> 				issuePages;
	/**
	 * Thumbnail pairs built by buildSpreads. Spread 0 holds only the first page, on the right, and
	 * spread k holds elements 2k-1 and 2k, so the viewer's portrait page p lies in spread p/2.
	 */
	private ArrayList<PageSpread>		pageSpreads;
	AMPDFView 							pdfView;
	VelocityViewPager 					previewPager;
	NewToolbarMenu 						toolbarMenu;
	String 								issueId;
	LinearLayout                        previewLayout;
	ToolbarPreview                      previewToolbar;
	Issue 								issue;
	ArrayList<Section> 					sections;
	/**
	 * Flat list of every story of the loaded issue, written by loadIssue on the loading thread and
	 * read by indexStoriesByPdfIndex, findPageIndex and the loops that reopen a story in the
	 * reader. Being static, it holds the stories of the last issue loaded by any instance.
	 */
	public static ArrayList<Story> 		allStories;
	private NewShareToolbarMenu 		shareToolbar;
	ProgressBar 						loadingBar;
	private LinearLayout 				emptyContentLayout;


	// PDF display
	String[] pdfKeys;
	Bundle args;
	int orientation;

	// Pagination

	public static int pageCount = 0;
	/**
	 * Last settled viewer page as reported by the page-change listener, before any landscape
	 * shift. A value of 0 or 1 means the viewer has not moved yet, which is when loadPdf's UI step
	 * and onPagesReady jump to a requested story or page. onPause hands it to the activity.
	 */
	int currentPage = 0;
	public static int lastPageShown = 0;
	public static int pendingPage = 0;
	public static int pageOffset = 0;
	/**
	 * Stories on the current page or spread, recomputed by showFunctionBar and refreshToolbar. The
	 * view, bookmark and share clicks branch on its size: none does nothing, one acts on that
	 * story at once, and more than one goes through the activity's story menu.
	 */
	ArrayList<Story> selectedStories = new ArrayList<Story>();
	/**
	 * Stories keyed by the PDF index written as a string; a story listed under several indexes
	 * appears in each of their lists. Filled by indexStoriesByPdfIndex and read through
	 * getStoriesForPage.
	 */
	HashMap<String, ArrayList<Story>> storiesByPdfIndex = new HashMap<String, ArrayList<Story>>();
	boolean needsRefresh = false;

	// Reader Mode
	NewReaderView 		 readerView;
	private ProgressBar  readerLoadingBar;
	/**
	 * Created in onCreate on the main thread and registered with the EventController, so download
	 * messages reach handleMessage on that thread; onDestroyView and onDestroy unregister it.
	 */
	private Handler 	 handler;
	private EventController issueRepository;
	PageCallback previewAdapter;
	/**
	 * True while the text reader shows a story instead of the PDF pages. onStoryAction sets it and
	 * onViewToolbarClick clears it, and it decides whether openStory and the bookmark and share
	 * clicks act on the reader's story or on selectedStories.
	 */
	boolean readerViewMode = false;
	boolean noStories = true;
	boolean isPreview = false;
	boolean isPurchased = false;
	private int screenHeight = 0;
	private int screenWidth  = 0;
    Story selectedStory;
	Document currentClip;
	boolean allPagesLoaded = false;

	// Toolbar
	RelativeLayout             toolbarContainer;
	private LinearLayout 	   shareToolbarLayout;
	private AccountManager     settings;
	private ReaderAction 	   panelAction;
	/**
	 * Pending toolbar intent. Callers set it through setToolbarAction before calling
	 * onStoryAction, which reads it to choose between opening the reader, bookmarking and sharing;
	 * the reader path and the single-story bookmark path reset it to ACTION_NONE.
	 */
	private ViewerAction       toolbarAction;
	ReaderToolbarHost          toolbarHost;

    // Reader Listeners
	ReaderPageListener         pageListener;
    ShareListener              menuListener;
	private MarkerListener	   activityCallbacks;
    String                  pdfDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/pdfs/chi1_22";
	/**
	 * Counts page-load messages since the last reload. handleMessage forces a reload on the
	 * thirtieth, and both it and the page-change listener reset the count after each reload.
	 */
	int                     retryCount = 0;

    public static String ISSUE_ID_KEY     = "issueId";
    public static String STORY_ID_KEY     = "storyId";
    public static String FILIO_NUMBER_KEY = "filioNumber";

	/**
	 * Story to jump to or reopen. The empty string means none was requested, which makes loadPdf
	 * and onPagesReady fall back to restorePageIndex.
	 */
	String    storyId = "";
	/**
	 * Set by onConfigurationChanged and cleared by the next settled page change. While it is set,
	 * that page change refreshes the toolbar instead of hiding it, and findPageIndex does not
	 * leave reader view.
	 */
	public boolean configChanging = false;
	boolean   textMode = false;
	private boolean storyBookmarked = false;
	boolean   bookmarkPending = false;
	private ImageView frontImage;

	/**
	 * Initializes screenWidth and screenHeight members.
	 */
	private void updateScreenMetrics() {
		// Called from onCreate and again from onConfigurationChanged, so after a rotation
		// setupPreviewPager sizes the strip from the current width and height.
		final DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}


	// Behavior
	final void updatePreviewPrice(){
		// Only unpurchased previews show a price and buy the issue. It requires the cached issue
		// list and takes the first matching issue.
		if(isPreview && !isPurchased){
			IssueList issueList = (IssueList) ReaderApplication.getInstance().getCachedObject("issue.list.key");
			if(issueList.getIssues() != null && issueList.getIssues().size() != 0){
				for(Issue issue : issueList.getIssues()){
					// Issues are matched by id and the loop stops at the first match. The price is
					// set only when that issue has one, while setIssue is called for any match;
					// without a match the toolbar is left as it was.
					if(issue.getId().equals(this.issueId)){
						if (issue.getPrice() != null) previewToolbar.setPriceIssue(issue.getPrice());
						previewToolbar.setIssue(issue);
						break;
					}
				}
			}
		}
	}
	/**
	 * Opens only the page files already on disk; used when the complete PDF file is absent or
	 * fails to open, or when not every page has been loaded. Nothing happens unless the first
	 * page's file exists. The count is the whole list once all pages are loaded, otherwise the
	 * loaded count capped at the list size: with 24 pages and a reported count of 30, 24 pages
	 * open.
	 */
	final void showLastPagePreview() {
		if (issuePages != null && PdfPage.fileExists(issuePages.get(0).getFolder(), issuePages.get(0).getFileName(), false)) {
			int pgCount;
			if (allPagesLoaded)
				pgCount = issuePages.size();
			else
			{
				pgCount = ReaderApplication.getInstance().getLoadedPageCount(issueId);
				if(pgCount > issuePages.size()){
					pgCount = issuePages.size();
				}
			}

			// Called on the loading thread, so the view lookup and the viewer's opening are handed to
			// the UI thread. The root is reached through pdfView rather than getView().
			final int pages = pgCount;
			handler.post(new Runnable() {
				@Override
				public void run() {
					ViewGroup rootLastPage = (ViewGroup)((View) pdfView.getParent()).findViewById(ReaderApplication.resources.getIdentifier("viewgroup_lastPagePreview", "id", ReaderApplication.packageName));
					pdfView.openIssue(rootLastPage, null, issue, issuePages, pdfKeys, 0, pages, orientation, previewAdapter);
				}
			});
		}
	}
	/**
	 * Uses the views that bindViews sets, so it must run after bindViews, as onCreateView does.
	 */
	private void bindListeners() {

		toolbarMenu.setToolbarListener(this);
		shareToolbar.setShareToolbarListener(this);
		pdfView.setListener(this);
        pdfView.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {
            @Override
            public void onPageChange(int old_page, int cur_page, int page_state) {
				if (page_state == 1) {
					// Only page_state 1 is acted on. currentPage keeps the viewer's page from
					// before the landscape shift below, so saveReaderPosition and the 0-or-1
					// checks elsewhere see viewer numbering.
					currentPage = cur_page;
                    // The first settled page after a rotation keeps the bars and only refreshes
                    // their stories; any other settled page change hides them.
                    if(!configChanging)
						hideFunctionBar();
					else
						refreshToolbar();

					configChanging = false;

					// In landscape the page is shifted down by one before it is used for tracking,
					// loading and the spread position. This matches the +1 that findPageIndex and
					// getPageIndex add in landscape.
					if (orientation == Configuration.ORIENTATION_LANDSCAPE)
						cur_page--;

					// Tracking reads issuePages at cur_page - 1, so pages 1 to size are tracked.
					if(cur_page > 0 && cur_page <= issuePages.size() && issuePages.get(cur_page-1) != null) {
						PageTracker.trackPageView(issue, issuePages.get(cur_page - 1).getPdfIndex() + "", issuePages.get(cur_page - 1).getPageNumber() + "", "");
					}
					// Incremental loading. The cache is off, the user has reached the last page
					// loaded into the view, and more pages have since been downloaded, so the
					// range from the view's last loaded page (its currentPage) to the loaded count is
					// loaded. retryCount restarts so handleMessage counts from zero again.
					if(!pdfView.cacheEnabled && ReaderApplication.getInstance().getLoadedPageCount(issueId) > pdfView.currentPage && pdfView.currentPage == cur_page) {
						pdfView.loadIssue(null, issue, issuePages, pdfKeys, pdfView.currentPage, ReaderApplication.getInstance().getLoadedPageCount(issueId), orientation, previewAdapter);
						retryCount = 0;
					}

					// Portrait example: page 5 gives spread 2, holding pages 4 and 5, and page 1
					// gives spread 0. The pager and the adapter's selection move only when they
					// differ, so turning from page 4 to page 5 leaves the strip alone.
					int position = cur_page / 2;
					if (previewPager.getCurrentItem() != position) {
						previewPager.setCurrentItem(position);
						previewAdapter.setSelectedPage(position);
					}
				}
            }
        });
		pdfView.setLoadingDialog(loadingBar);
        pdfView.setOnSingleTapConfirmed(this);

		// Reader View
		readerView.initPager();
		readerView.setOnShowHideWebView(this);
		readerView.setOnSingleTapViewer(this);
		readerView.setFragmentManager(getFragmentManager());
		readerView.setFragment(this);

	}



	/**
	 * Requires allStories to be set. Each story's comma-separated getPdfIndexes value is split and
	 * the story is added under every part, so "12,13" puts it in the lists for "12" and "13".
	 * Parts are not trimmed, so only entries written without spaces match the keys
	 * getStoriesForPage builds.
	 */
	final void indexStoriesByPdfIndex() {

		// Cleared first so that a reload for another issue keeps none of the previous issue's
		// stories.
		storiesByPdfIndex.clear();
		for (Story myStory : allStories) {

			String myStoryIndex = myStory.getPdfIndexes();
			String[] separated = myStoryIndex.split(",");
			for (int i = 0; i < separated.length; i++) {
				if (storiesByPdfIndex.containsKey(separated[i])) {
					ArrayList<Story> stories = storiesByPdfIndex.get(separated[i]);
					stories.add(myStory);
				} else {
					ArrayList<Story> stories = new ArrayList<Story>();
					stories.add(myStory);
					storiesByPdfIndex.put(separated[i], stories);
				}
			} /* End for (int i = 0; i < separated.length; i++) */
		} /* End for (Story myStory : allStories) */

	}
	/**
	 * Must run after loadIssue has set issue. For a full issue the list is the issue's own page
	 * list object, not a copy; for a preview it is a new list of the flagged pages. The spreads
	 * are rebuilt from whichever list results.
	 */
	final void buildPageList() {

		issuePages = new ArrayList<PdfPage>();
		if (isPreview)
		{
			for (PdfPage page : issue.getPages())
			{
				if (page.isPreviewPage())
				{
					issuePages.add(page);
				}
			}
		}
		else
			issuePages = issue.getPages();

		// Fallback when no page is flagged for preview: the first ten pages of the issue are used.
		if (issuePages.size() == 0) {
			// The bound on the issue's size keeps short issues from overrunning: with 7 pages all
			// 7 are taken. For a full issue this list is empty only when the issue has no pages,
			// so nothing is added.
			for (int i=0; i < 10 && i < issue.getPages().size(); i++) {
				issuePages.add(issue.getPages().get(i));
			}
		}
		pageSpreads = buildSpreads(issuePages);
	}

	/**
	 * Sizes the thumbnail strip and installs a fresh PageCallback adapter. It returns early when
	 * no spreads were built, as after an issue that failed to load. Called from onPostExecute and
	 * after every rotation.
	 */
	final void setupPreviewPager() {
		if(pageSpreads == null)
			return;
        // The strip takes a quarter of the screen width in landscape or of the height in portrait,
        // a sixth on extra-large screens. Example: a portrait height of 1920 gives a 480 px strip;
        // at density 2 the 40 dp margin is 80 px, so items are 400 px high and about 307 px wide
        // by the fixed ratio below.
        int numberRow = 4;
        int itemHeight;
        int itemWidth;
        int pageHeight;
        if(ReaderApplication.screenSize.equals("xlarge")){
            numberRow = 6;
        }
        if(ReaderApplication.getInstance().isLandscape()){
            pageHeight = (screenWidth/numberRow);
        }
        else{
            pageHeight = (screenHeight/numberRow);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight); // value is in pixels
        params.setMargins(0, 1, 0, 0);
        previewPager.setLayoutParams(params);


            int conversionValueMargin = (int)(40*getResources().getDisplayMetrics().density);
            itemHeight = pageHeight -conversionValueMargin;
            itemWidth = (int)(itemHeight*0.76763225f);

            Log.v(logTag, "previewHeight=" + itemHeight + ", previewItemWidth=" + itemWidth + " " + conversionValueMargin);

        PointF itemSize = new PointF(itemWidth, itemHeight);

		if (previewAdapter == null) {
			previewAdapter = new PageCallback(getActivity(), previewPager, pdfView, pageSpreads, pdfKeys, issueId, itemSize, screenWidth, orientation, isPreview);
			previewPager.setAdapter(previewAdapter);
			previewAdapter.setSelectedPage(0);
		}
		else {
			// The adapter is rebuilt with the new item size and orientation, and the previous
			// position is put back so a rotation keeps the selected spread.
			int prevPosition = previewPager.getCurrentItem();
			previewAdapter = new PageCallback(getActivity(), previewPager, pdfView, pageSpreads, pdfKeys, issueId, itemSize, screenWidth, orientation, isPreview);
			previewPager.setAdapter(previewAdapter);
			previewPager.setCurrentItem(prevPosition);
			previewAdapter.setSelectedPage(prevPosition);
		}

	}
	/**
	 * Called at the end of bindViews so the preview bar, the thumbnail panel and the share toolbar
	 * start hidden.
	 */
	private void hidePreviewToolbar() {
		toolbarHost.hidePreviewBar();
		previewLayout.setVisibility(View.GONE);
		shareToolbar.setVisibility(View.GONE);
	}


	/**
	 * Hides the action bar, slides the panel out when visible and clears toolbarAction.
	 * onStoryAction calls it right after opening the reader, so the next story tap is not taken as
	 * another open.
	 */
	private void resetToolbarAction(){
		toolbarHost.hideActionBar();
		if(previewLayout.getVisibility() == View.VISIBLE){
			animateToolbarHide();
		}
		setToolbarAction(ViewerAction.ACTION_NONE);
	}
	private void setPanelAction(ReaderAction action){
		panelAction = action;
		if(panelAction == ReaderAction.ACTION_ISSUE_LIST ||
				panelAction == ReaderAction.ACTION_CONTENT||
				panelAction == ReaderAction.ACTION_BOOKMARK ||
				panelAction == ReaderAction.ACTION_FONT_CHANGING ||
				panelAction == ReaderAction.ACTION_SHARING ||
				panelAction == ReaderAction.ACTION_SEARCHING) {
		}else if(panelAction == ReaderAction.ACTION_NONE) {
		}
	}

	/**
	 * Called on each ordinary settled page change and when a tap finds the panel visible. Items
	 * are disabled first; if the panel was already hidden they stay disabled until the slide in
	 * showPreviewPanel ends.
	 */
	final void hideFunctionBar(){
		Log.d(logTag, "hideFunctionBar");
		if(toolbarMenu != null) {
			toolbarMenu.setItemsEnabled(false);
		}
		toolbarHost.hideActionBar();
		if(previewLayout.getVisibility() == View.VISIBLE){
			animateToolbarHide();
		}
		setToolbarAction(ViewerAction.ACTION_NONE);
		hideShareToolbar();
	}

    /**
     * Recomputes the stories of the shown page before the bars appear, so the toolbar reflects
     * that page. With exactly one story its bookmark state is read directly; otherwise
     * updateBookmarkState scans them all. The toolbar row is hidden when the page has no stories,
     * but the action bar and panel still slide in.
     */
    private void showFunctionBar() {
        selectedStories = getCurrentStories();
        if (selectedStories.size() == 0)
            noStories = true;
        else
            noStories = false;


        if(selectedStories.size() == 1) {
            currentClip = buildClipFor(selectedStories.get(0));
            toolbarMenu.updateBookmarkIcon(selectedStories.size(), BookmarkStore.isBookmarked(currentClip.getIssueId(), currentClip.getStoryId()), storyBookmarked);
        }else{
            updateBookmarkState();
        }

        if (noStories)
            toolbarMenu.setVisibility(View.GONE);
        else
            toolbarMenu.setVisibility(View.VISIBLE);


        toolbarHost.showActionBar();
        showPreviewPanel();
    }

	/**
	 * Stores the action and resets the toolbar parts it does not use: ACTION_VIEWER, both clipping
	 * actions and ACTION_NONE close the share toolbar, while the sharing actions keep it. Must
	 * precede onStoryAction, which reads toolbarAction.
	 */
	private void setToolbarAction(ViewerAction action){
		toolbarAction = action;
		Log.d(logTag, "Toolbar Action : " + toolbarAction.toString());
		if (toolbarAction == ViewerAction.ACTION_VIEWER) {
			toolbarMenu.setShareToolbar(false);
			toolbarMenu.updateBookmarkIcon(selectedStories.size(), false, storyBookmarked);
			shareToolbar.setVisibility(View.GONE);
		}else if (toolbarAction == ViewerAction.ACTION_CLIPPING) {
			toolbarMenu.setViewHighLightToolbar(false);
			toolbarMenu.setShareToolbar(false);
			shareToolbar.setVisibility(View.GONE);
		}else if (toolbarAction == ViewerAction.ACTION_SHARING) {
			toolbarMenu.updateBookmarkIcon(selectedStories.size(),false, storyBookmarked);
			toolbarMenu.setViewHighLightToolbar(false);
		}else if (toolbarAction == ViewerAction.ACTION_VIEWER_ONE) {
		}else if (toolbarAction == ViewerAction.ACTION_CLIPPING_ONE) {
	    	toolbarMenu.setShareToolbar(false);
	    	shareToolbar.setVisibility(View.GONE);
		}else if (toolbarAction == ViewerAction.ACTION_SHARING_ONE) {
		} else {
			if (!readerViewMode)
				toolbarMenu.setViewHighLightToolbar(false);
			toolbarMenu.setShareToolbar(false);
			toolbarMenu.setBookmarkToolbar(false);
			shareToolbar.setVisibility(View.GONE);
		}

	}
	/**
	 * Runs on the loading thread. The issue comes from the application cache under "issue" plus
	 * the id, else from the EventController, and a fetched issue is cached for next time. Sections
	 * and allStories are replaced only when an issue was found; otherwise doInBackground stops
	 * early.
	 */
	private void loadIssue(String issueId) {
		issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);

		if (issue == null) {

			issue = issueRepository.getIssue(issueId);
			if (issue != null) {
				ReaderApplication.getInstance().cacheObject("issue" + issueId, issue);
			}

		} /* End if (issue == null) */

		if (issue != null) {
			ReaderApplication.getInstance().setCurrentIssue(issue);
			sections = DataUtil.groupBySection(issue.getSections());
			allStories = DataUtil.flattenStories(sections);
		}

	}

	/**
	 * In landscape, viewer page p maps to spread round(p/2) - 1, clamped at 0, and the stories of
	 * both its pages are merged without duplicates: p = 4 gives spread 1, and p = 5 gives spread 2
	 * since Math.round rounds 2.5 up. In portrait, page p reads element p-1 of issuePages; in a
	 * preview the viewer's last page yields no stories.
	 */
	private ArrayList<Story> getCurrentStories() {
		ArrayList<Story> stories = new ArrayList<>();
		// No page is shown while the issue loads or when it could not be loaded: no stories.
		if (pdfView.getCurrentPage() == 0)
			return stories;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int pageNum = (int)Math.round(pdfView.getCurrentPage() / 2.0);
			PageSpread spread = pageSpreads.get(pageNum-1 > 0 ? pageNum -1 : 0);
			ArrayList<Story> firstArray = getStoriesForPage(spread.getLeftPage());
			if (firstArray != null)
				stories.addAll(firstArray);

			ArrayList<Story> secondArray = getStoriesForPage(spread.getRightPage());
			if (secondArray != null) {
				for (int i=0; i < secondArray.size(); i++) {
					if (!stories.contains(secondArray.get(i))) {
						stories.add(secondArray.get(i));
					}
				}
			}

		} else {
			if (!isPreview || pdfView.getCurrentPage()  < pdfView.getPageCount()){
				ArrayList<Story> pageStories = getStoriesForPage(issuePages.get(pdfView.getCurrentPage()-1));
				if (pageStories != null)
					stories.addAll(pageStories);
			}
		}

		return stories;
	}
	/**
	 * Sets storyBookmarked when any selected story is bookmarked, stopping at the first one found,
	 * and otherwise clears it. The toolbar's own bookmarked flag is passed through unchanged; with
	 * no selected stories the result is false.
	 */
	private void updateBookmarkState(){
		for(int i=0; i < selectedStories.size(); i++){
			Document clip = buildClipFor(selectedStories.get(i));
			if(BookmarkStore.isBookmarked(clip.getIssueId(), clip.getStoryId())) {
				Log.d("TAG", "Story bookmark : " + clip.getTitle());
				storyBookmarked = true;
				toolbarMenu.updateBookmarkIcon(selectedStories.size(), toolbarMenu.isBookmarked(), storyBookmarked);
				return;
			}
		}
		Log.d(logTag, "No story bookmark");
		storyBookmarked = false;
		toolbarMenu.updateBookmarkIcon(selectedStories.size(), toolbarMenu.isBookmarked(), storyBookmarked);
	}


	/**
	 * Restore a page to display from the arguments bundle.
	 * @return The requested page, or the current page if there are no arguments.
	 */
	final int restorePageIndex() {

		/* Were we sent here by a Story? */
		if (args != null) {
			// A story id in the arguments wins over "indexPdf" and is also kept in storyId, where
			// onPagesReady looks for it to reopen the reader. A non-numeric "indexPdf" makes
			// parseInt throw NumberFormatException.
			if (args.getString(STORY_ID_KEY) != null) {
				storyId = args.getString(STORY_ID_KEY);
				currentPage = findPageIndex(storyId, null);
			} else {
				currentPage = args.getString("indexPdf") == null ? 0 : Integer.parseInt(args.getString("indexPdf"));
			}
		}

		return currentPage;

	}

	/**
	 * Searches the issue's raw section list rather than the grouped sections field and returns the
	 * stories of the first section with that id, or null when none matches.
	 */
	private ArrayList<Story> getStoriesForSection(String sectionId) {

		for (int i=0; i< issue.getSections().size(); i++) {

			if (issue.getSections().get(i).getId().equals(sectionId)) {

				return issue.getSections().get(i).getStories();

			}

		}

		return null;

	}

	/**
	 * Must be called on the main thread, since it starts an AsyncTask; onCreateView and
	 * onStoryItemSelected call it. The story id is stored before the task starts so that the
	 * task's UI step and onPagesReady both see it.
	 */
	private void loadPdf(final String issueId, final String storyId, final String indexPdf) {

		pdfView.setIsPreview(isPreview);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			pdfView.setReadOnly(false);
		}

		this.storyId = storyId;
		// Loading and file I/O run off the UI thread. View updates go through runOnUiThread, the
		// fragment's handler or onPostExecute.
		new AsyncTask<Void, Void, Void>() {
            String pdfFileName = "";

			@Override
			protected Void doInBackground(Void... param) {

				loadIssue(issueId);
				if (issue == null)
					return null;

				try {
					// Two keys are derived by hashing a fixed prefix joined with the issue id and
					// with the publication id, and every open or load call passes the pair. If
					// hashing fails the exception is printed and loading goes on with whatever the
					// array holds.
					pdfKeys = new String[2];
					pdfKeys[0] = AppUtils.hash("YOUR_PDF_KEY_SALT_" + issueId);
					pdfKeys[1] = AppUtils.hash("YOUR_PDF_KEY_SALT_" + issue.getPublicationId());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				// Order matters: the story index needs allStories from loadIssue, and the spreads
				// built by buildPageList are what setupPreviewPager reads in onPostExecute.
				indexStoriesByPdfIndex();
				buildPageList();

                if (isPreview) {

                    // Completion is read separately for the preview and for the full issue, and
                    // each has its own file name for the complete PDF.
                    allPagesLoaded = ReaderApplication.getInstance().isPreviewLoaded(issueId);
                    pdfFileName = AppConfig.previewPdfPrefix+"_pdfPreview_full_pages.pdf";

                }  else {

                    allPagesLoaded = ReaderApplication.getInstance().isIssueLoaded(issueId);
                    pdfFileName = "pdf_full_pages.pdf";

                } /* End if (isPreview) */

				// The partial path is taken only when the issue is not marked complete and fewer
				// pages are loaded than listed: 12 of 40 loaded opens those 12. When the loaded
				// count already covers the list, the complete file is tried even without the flag.
				if (!allPagesLoaded && ReaderApplication.getInstance().getLoadedPageCount(issueId) < issuePages.size())  {
					showLastPagePreview();

				} else {

					// When the complete file is absent or fails to open, the pages on disk are
					// opened instead.
					File pdfFile = new File(PdfPage.getIssueFolder(issueId) + pdfFileName);

					if (pdfFile.exists()) {
						try {
							// The document is opened on this background thread. Landscape then
							// loads the document while portrait only refreshes the page layout,
							// and only the UI step below touches views.
							pdfView.openDocument(pdfFile.getAbsolutePath(), pdfKeys, true);

							if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
								pdfView.loadDocument();
							} else {
								pdfView.updatePageLayout();
							}

							getActivity().runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									loadingBar.setVisibility(View.GONE);

									// Only a viewer that has not moved is repositioned. When the
									// target is also 0 or 1 the viewer already shows it, so
									// loadPage is skipped.
									if (currentPage == 1 || currentPage == 0) {

										int page;
										// The field and the captured parameter hold the same value
										// here, since loadPdf copied the parameter into the field
										// before starting the task.
										if (PdfIssueFragment.this.storyId.equals("")) {
											page = restorePageIndex();
										}
										else
											page = findPageIndex(storyId, indexPdf);

										if (page != 0 && page != 1)
											pdfView.loadPage(page);
									}
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
							showLastPagePreview();
						}
					} else {
						showLastPagePreview();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try {
					// Runs on the main thread after doInBackground, so pageSpreads and pdfKeys are
					// in place for the new adapter.
					updatePreviewPrice();

					setupPreviewPager();
					if (args != null) {
						// Reader mode comes from the "isReaderView" argument; when it is on, the
						// matching story is reopened through ACTION_VIEWER_ONE, the same sequence
						// openStoryText uses.
						readerViewMode = args.getBoolean("isReaderView", false);
					}

					if (readerViewMode) {
						for (Story story : allStories) {
							if (story.getId().equals(PdfIssueFragment.this.storyId)) {

								setToolbarAction(ViewerAction.ACTION_VIEWER_ONE);
								selectedStories.clear();
								selectedStories.add(story);
								onStoryAction(story);
								break;
							}
						}
					}


				} catch (Exception e) {}
			}



		}.execute();

	} /* End loadPdf() */

	/**
	 * Builds the bookmark and reader record for a story. The section index is the story's position
	 * in its section's list, the last match winning, and 0 when the section or story is not found:
	 * a story third in its section gives "2". Font size and display mode come from NewReaderView's
	 * static settings.
	 */
	private Document buildClipFor(Story story) {

		int sectionPage = 0;
		ArrayList<Story> sectionStories = getStoriesForSection(story.getSectionId());
		if (sectionStories != null) {
			for (int i=0; i < sectionStories.size(); i++) {
				if (sectionStories.get(i).getId().equals(story.getId())) {
					sectionPage = i;
				}
			}
		}
		Document mDocument = new Document();
		mDocument.setIssueId(issueId);
		mDocument.setStoryId(story.getId());
		mDocument.setRead(false);
		mDocument.setFontSize(NewReaderView.loadMode);
		mDocument.setLandscape(ReaderApplication.getInstance().isLandscape());
		mDocument.setOrientation(ReaderApplication.getInstance().isLandscape() ? "landscape" : "portrait");
		mDocument.setActive(true);
		mDocument.setSectionIndex(sectionPage +"");
		mDocument.setDisplayMode(NewReaderView.displayMode);
		mDocument.setSectionId(story.getSectionId());
		mDocument.setImageUrl(story.getImageUrl());
		mDocument.setTitle(story.getTitle());

		return mDocument;
	}

	/**
	 * The share toolbar is indented by part of the toolbar width scaled by density: four fifths in
	 * reader view, two fifths in text mode, one fifth otherwise. With a width of 300 and density 2
	 * that is 480, 240 or 120 pixels.
	 */
	private void updateStoryPadding(boolean readerViewMode){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, previewLayout.getId());
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		int value = 0;
		if(readerViewMode)
			value = (int)(((NewToolbarMenu.toolbarWidth/5)*4)*
					ReaderActivity.density);
		else {
			if (textMode) {
				value = (int) (((NewToolbarMenu.toolbarWidth / 5) *2)*
						ReaderActivity.density);
			} else
				value = (int)((NewToolbarMenu.toolbarWidth/5)*
						ReaderActivity.density);

		}
		shareToolbarLayout.setPadding(value, 0, 0, 0);
	}

	/**
	 * Slides the toolbar container down by the heights of whichever of the strip and the toolbar
	 * are visible, over 300 ms. Items are disabled and the share toolbar hidden at the start; at
	 * the end the container fades in, the panel is set gone and the items are enabled again.
	 */
	public void animateToolbarHide() {
		final Animation anim = AnimationUtils.loadAnimation(getActivity(), ReaderApplication.resources.getIdentifier("fade_in1", "anim", ReaderApplication.packageName));

		int previewHeight = previewPager.getVisibility() == View.VISIBLE ? previewPager.getLayoutParams().height : 0;
		int titleHeight = toolbarMenu.getVisibility() == View.VISIBLE ? toolbarMenu.getLayoutParams().height : 0;
		int totalAnimateHeight = titleHeight + previewHeight;

		Log.d("Toolbar", "hide height : " + totalAnimateHeight);

		TranslateAnimation slide = new TranslateAnimation(
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, totalAnimateHeight);
		slide.setDuration(300);
		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (toolbarMenu != null) {
					toolbarMenu.setItemsEnabled(false);
				}
				hideShareToolbar();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				toolbarContainer.startAnimation(anim);
				previewLayout.setVisibility(View.GONE);
				if (toolbarMenu != null) {
					toolbarMenu.setItemsEnabled(true);
				}
			}
		});

		toolbarContainer.startAnimation(slide);


	}


	/**
	 * Resets the toolbars only once they have been bound.
	 */
	public void onBackNavigation() {
		if(toolbarMenu != null) {
			toolbarMenu.resetToolbars();
			hideShareToolbar();
		}
	}


	/**
	 * PageReadyCallback hook, registered on the viewer through setListener. Unless the viewer has
	 * already moved past page 1, it jumps to the requested story or to the page from the
	 * arguments, then reopens the story in the reader when the arguments ask for it.
	 */
	@Override
	public void onPagesReady()
	{
		// findPageIndex below leaves reader view; the view shown before it decides.
		boolean wasReaderView = readerViewMode;
        try {

			Log.e(logTag + "finish", String.valueOf(currentPage));

			// Returning to a specific page via storyId?  Let's look it up and move to the page
			if ((currentPage == 0 || currentPage == 1) && !storyId.equals("")) {
				int page = findPageIndex(storyId, null);
				currentPage = page;
				pdfView.setCurrentPage(page);
			}

			// Otherwise restore the page from the arguments.
			else if (currentPage == 0 || currentPage == 1) {
				// restorePageIndex also sets currentPage itself, which is why only the story
				// branch above assigns it here.
				int page = restorePageIndex();
				pdfView.setCurrentPage(page);
			}

            // A reader the user took back to its pages stays there.
            if (args != null)
                readerViewMode = wasReaderView && args.getBoolean("isReaderView", false);

			if (readerViewMode) {
				for (Story story : allStories) {
					if (story.getId().equals(storyId)) {
						setToolbarAction(ViewerAction.ACTION_VIEWER_ONE);
						selectedStories.clear();
						selectedStories.add(story);
						onStoryAction(story);
						break;
					}
				}
			}

        } catch (Exception ex) {
            ex.printStackTrace();
        }

		// In a preview the adapter's closing text page gets the preview image and text, matching
		// the page buildSpreads appends.
		if( isPreview )
		{

			if (previewAdapter != null)
			{
				final PdfPage article = new PdfPage();
				article.setImagePath(PdfPage.getIssueFolder(issueId) + AppConfig.previewImageName);
				article.setText(getString(ReaderApplication.resources.getIdentifier("previewText", "string", ReaderApplication.packageName)));
				previewAdapter.setPreviewTextPage(article);
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent. Views are bound before listeners, then the first load starts
		// with no story, so the start page comes from the arguments through restorePageIndex.
		View rootView = inflater.inflate(ReaderApplication.resources.getIdentifier("newui_zinio_issue_view_detail", "layout", ReaderApplication.packageName), null);

		bindViews(rootView);
		bindListeners();

		loadPdf(issueId, "", "");

		return rootView;
	}

    /**
     * Mirrors the thumbnail strip's visibility to the activity's preview bar; does nothing before
     * the views are bound.
     */
    public void showReader() {
        if (previewLayout != null )
        {
            if (previewPager.isShown())
                toolbarHost.showPreviewBar();
            else
                toolbarHost.hidePreviewBar();
        }
    }

	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
		try {
			toolbarHost = (ReaderToolbarHost) activity;
			menuListener = (ShareListener) activity;
			pageListener = (ReaderPageListener)activity;
			activityCallbacks =  (MarkerListener)activity;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// PDFNet is initialized here, before any view is created; a failure is only printed.
		try {
			// initialize PDFNet
			PDFNet.initialize(getActivity(), ReaderApplication.resources.getIdentifier("pdfnet", "raw", ReaderApplication.packageName), "YOUR_PDFNET_LICENSE_KEY");
		} catch (PDFNetException e) {
			e.printStackTrace();
		}

        // The controller is created when absent and then read back through getInstance; the
        // handler is created and registered on it in the same statement.
        if (EventController.getInstance() == null)
            new EventController(getActivity());

        issueRepository = EventController.getInstance();
        issueRepository.addHandler(handler = new Handler(this));
		updateScreenMetrics();
		args = getArguments();
		// Orientation and the arguments are read here because bindViews, which runs before
		// loadPdf, already depends on orientation, isPreview and isPurchased.
		orientation = getResources().getConfiguration().orientation;

		// Let's read our arguments
		if( args != null )
		{
			issueId = args.getString(ISSUE_ID_KEY);
			isPreview = args.getBoolean("isPreview", false);
			isPurchased = args.getBoolean("isPurchase", false);
		}

		settings = new AccountManager(getActivity());
		// The stored font size seeds both static reader values; a day-light setting of 1 maps to
		// display mode 0 and any other value to 1.
		NewReaderView.loadMode = settings.getFontSize();
		NewReaderView.pageCount = NewReaderView.loadMode;
		NewReaderView.displayMode = settings.getDayLightMode() == 1 ? 0 : 1;

	}

	@Override
	public void onShareMailClick(Story story) {

		Log.d(logTag, "onShareMailClick : " + story.getTitle());
		hideShareToolbar();

		// The dialog tag keeps a second tap from stacking another mail dialog; the mail-to field
		// is left empty.
		if (getFragmentManager().findFragmentByTag("Sharing Email Dialog") == null) {

			MailDialog dialog = new MailDialog();
			final Bundle args = new Bundle();
			args.putString("TAG_EMAIL_SUBJECT", story.getTitle());
			args.putString("TAG_EMAIL_MAILTO", "");
			args.putString("TAG_SHARED_TEXT", story.getSharedText());
			args.putString("TAG_EMAIL_ISSUE_ID", story.getIssueId());
			args.putString("TAG_EMAIL_STORY_ID", story.getId());
			args.putString("TAG_EMAIL_STORY_TITLE", story.getTitle());
			args.putString("TAG_EMAIL_ISSUE_NAME", issue.getName());

			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "Sharing Email Dialog");
		}

	}

    /**
     * Another issue closes the current document and starts a full load, then resets currentPage to
     * 0 so the load jumps to the story once the document is open. The same issue only looks up the
     * story's page and moves the viewer. Exceptions are printed and leave the viewer where it was.
     */
    @Override
    public void onStoryItemSelected(String selectedIssueId, String storyId, String indexPdf) {

	    try {
			Log.d(logTag, "onItemSelected : IssueId : " + selectedIssueId + "=storyId : " + storyId + "=> pdfIndex : " + indexPdf);
			if (!selectedIssueId.equals(issueId)) {

				issueId = selectedIssueId;
				hideFunctionBar();

				loadingBar.setVisibility(View.VISIBLE);
				pdfView.closeDoc();

				loadPdf(issueId, storyId, indexPdf);
				currentPage = 0;
			} else {
				this.storyId = storyId;
				currentPage = findPageIndex(storyId, indexPdf);
				pdfView.setCurrentPage(currentPage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Public entry point to the same story navigation as onStoryItemSelected.
     */
    public void openArticle(String issueId, String storyId, String indexPdf) {
        onStoryItemSelected(issueId, storyId, indexPdf);
    }

	/**
	 * In reader view the story replaces the reader's current one; otherwise the viewer jumps to
	 * the story's page.
	 */
	@Override
	public void openStory(Story story) {
		if (readerViewMode)
			openStoryText(story);
		else
			openStoryPdf(story);
	}

	@Override
	public void openStoryText(Story story) {
		setToolbarAction(ViewerAction.ACTION_VIEWER_ONE);
		selectedStories.clear();
		selectedStories.add(story);
		onStoryAction(story);
	}

	@Override
	public void openStoryPdf(Story story) {
		onStoryItemSelected(story.getIssueId(), story.getId(), story.getPdfIndex());
	}

	@Override
	public void selectStory(Story story) {
		onStoryAction(story);
	}

	@Override
	public void onBookmarkAction(boolean selected) {
		onBookmarkToolbarClick(selected);
	}

	public boolean isReaderViewMode() {
		return readerViewMode;
	}

	@Override
	public void onViewAction(boolean selected) {
		onViewToolbarClick(selected, true);
	}

	@Override
	public void onShareAction(boolean selected) {
		onShareToolbarClick(selected);
	}

	/**
	 * The page number goes straight to the viewer without any landscape adjustment.
	 */
	@Override
	public void openReaderPage(int page) {
		pdfView.loadPage(page);
	}

	/**
	 * Turning search off only clears the panel action; turning it on also slides the panel out and
	 * clears toolbarAction.
	 */
	@Override
	public void onSearchToggled(boolean enabled) {
		if (enabled)
			onSearchClick();
		else
			setPanelAction(ReaderAction.ACTION_NONE);
	}

	@Override
	public void onVisibilityChanged(boolean showToolbar, boolean isSingleTapOnArticle) {
	}

	@Override
	public void onSearch(String query) {
	}

	@Override
	public void setSearchQuery(String query) {
	}

	@Override
	public void onWebViewHidden() {
	}

	@Override
	public void onPreSingleTapConfirmed() {
	}

	@Override
	public void onSingleTapConfirmed() {
	}

    /**
     * Toggles the preview bar, then calls onViewToolbarClick without a menu refresh, which leaves
     * reader view when it is active or otherwise re-applies the view action to selectedStories.
     */
    public void setPreview(boolean previewMode){
        isPreview = previewMode;
        if(previewMode){
            previewToolbar.setVisibility(View.VISIBLE);
        }else
            previewToolbar.setVisibility(View.GONE);

        onViewToolbarClick(false, false);
    }
    /**
     * The light toolbar is on for any display mode other than 0, and the bookmark icon is read
     * from the store for this story.
     */
    public void updateToolbarsForStory(boolean isTextView, Story story){
        toolbarMenu.setPageMode(isTextView, textMode);
        toolbarMenu.setLightToolbar(NewReaderView.displayMode != 0);
        toolbarMenu.updateBookmarkIcon(selectedStories.size(), BookmarkStore.isBookmarked(story.getIssueId(), story.getId()), storyBookmarked);
        toolbarMenu.setFontToolbar(false);
        updateStoryPadding(isTextView);
		hideShareToolbar();
    }

	/**
	 * Acts as a toggle. In reader view it returns to the PDF: the strip comes back, the reader
	 * hides, the front image is released, and the bookmark icon is recomputed for the page's
	 * stories. Otherwise several stories set ACTION_VIEWER and, when needRefresh, ask the activity
	 * for the story menu; one story opens in the reader at once; none does nothing.
	 */
	@Override
	public void onViewToolbarClick(boolean isTextView, boolean needRefresh) {

		bookmarkPending = false;

		if(readerViewMode) {
			readerViewMode = false;
			toolbarMenu.setPageMode(false, textMode);
			toolbarMenu.setLightToolbar(false);
			updateStoryPadding(readerViewMode);
			hideShareToolbar();
			selectedStory = null;
			toolbarMenu.setVisibility(View.GONE);
			previewPager.setVisibility(View.VISIBLE);
			toolbarHost.hidePreviewBar();
			previewLayout.setVisibility(View.GONE);
			if(readerView.getVisibility() == View.VISIBLE)
				readerView.hideWithAnimation();

			readerLoadingBar.setVisibility(View.GONE);
			frontImage.setVisibility(View.GONE);
			frontImage.setImageDrawable(null);
			frontImage.destroyDrawingCache();
			if(selectedStories.size() > 1) {
				setToolbarAction(ViewerAction.ACTION_NONE);
				updateBookmarkState();
			}
			else if(selectedStories.size() == 1) {
				if(currentClip != null) {
					toolbarMenu.updateBookmarkIcon(selectedStories.size(),
							BookmarkStore.isBookmarked(currentClip.getIssueId(), currentClip.getStoryId()),
							storyBookmarked);
				}
				toolbarMenu.setViewHighLightToolbar(false);
			}
		}
		else {
            Log.d(logTag, "onChangeViewer isTextView : " + isTextView);

			if(selectedStories.size() == 0){
                Log.d(logTag, "onChangeViewer old list size : " + selectedStories.size());
			}

            Log.d(logTag, "onChangeViewer new list size : " + selectedStories.size());

			if(selectedStories.size() > 1) {
				setToolbarAction(ViewerAction.ACTION_VIEWER);

				if(needRefresh)
					menuListener.showViewMenu(selectedStories);
			}
			else if(selectedStories.size() == 1) {
				setToolbarAction(ViewerAction.ACTION_VIEWER_ONE);
	            toolbarMenu.setViewHighLightToolbar(false);
				hideShareToolbar();
				onStoryAction(selectedStories.get(0));
			}
		}
	}
	/**
	 * The reader re-lays out its pages only on a real change, but the static font size is stored
	 * in every case so later clips pick it up.
	 */
	@Override
	public void onFontSizeChanged(int fontSize) {
		if(NewReaderView.loadMode != fontSize) {
			Log.d(logTag, "onChangeFontSize : " + fontSize);
			if (readerView != null) {
				readerView.applyPageLayout(fontSize);
			}
		}
		NewReaderView.loadMode = fontSize;
	}
	@Override
	public void onFontToolbarClick(boolean visible) {
		toolbarMenu.setFontToolbar(visible);
	}
	final void hideShareToolbar() {
		shareToolbar.setVisibility(View.GONE);
		toolbarMenu.setShareToolbar(false);
	}

    /**
     * Looks up by the PDF index written as a string, matching the keys indexStoriesByPdfIndex
     * builds. Returns null for a null page or a page without stories, and every caller checks for
     * that.
     */
    private ArrayList<Story> getStoriesForPage(PdfPage page) {
	    if(page != null) {
			Log.d(logTag, "PDF index : " + page.getPdfIndex());
			return storiesByPdfIndex.get("" + page.getPdfIndex());
		}
		return null;
    }

	/**
	 * Maps a story to the viewer page to open. Example: in a preview whose story matches element
	 * 3, the page is 4, or 5 in landscape. When indexPdf is null the story must be in allStories
	 * so its index can be found. As a side effect it leaves reader view unless a rotation is in
	 * progress.
	 */
	private int findPageIndex(final String storyId, String indexPdf) {

		// Returned when no page matches the story
		int page = 1;
		boolean found = false;

		// Look up the PDF index of the story when none was given
		if (indexPdf == null) {
			for (Story thisStory : allStories) {
				if (thisStory.getId().equals(storyId)) {
					indexPdf = thisStory.getPdfIndex();
					break;
				}
			}
		}

		for( int i = 0; i < issuePages.size(); i++ )
		{
			final PdfPage pdfPage = issuePages.get(i);

			if (indexPdf.equals(String.valueOf(pdfPage.getPdfIndex())))
			{
				// A preview viewer holds only the preview pages, so the position in the list
				// counts; a full viewer uses the page's own number plus one.
				if (isPreview)
					page = i+1;
				else
					page = pdfPage.getPageNumber()+1;

				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					page++;

				found = true;
				break;
			}

		} /* End for( int i = 0; i < issuePages.size(); i++ ) */

        Log.w(logTag, "onStoryItemSelected, current page="+page);

        if (readerViewMode && !configChanging) {
            onViewToolbarClick(true, false);
        }

		// A story outside the preview points past the last preview page: 9 pages give 10 in
		// portrait and 11 in landscape, and 8 pages give 9 in both.
		if (!found && isPreview) {
			if (issuePages.size() % 2 == 0) {
				page = issuePages.size() + 1;
			} else {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					page = issuePages.size()+2;
				} else {
					page = issuePages.size()+1;
				}
			}
		}

        return page;

	}

	/**
	 * Converts a page number into its 1-based position in issuePages, one more in landscape; a
	 * number no page has is returned unchanged. With pages numbered 10, 11 and 12, page 11 gives
	 * 2, or 3 in landscape. Orientation is read from the application here, not from the
	 * orientation field.
	 */
	public int getPageIndex(int page){
		int index = page;
		for (int i=0; i < issuePages.size(); i++) {

			if (issuePages.get(i).getPageNumber() == page) {
				index = i+1;
				if (ReaderApplication.getInstance().isLandscape())
					index++;

				break;
			}

		}
	    Log.i(logTag, "index =" + index);
	    return index;
	}
	/**
	 * The same story refresh as showFunctionBar without moving the bars; used for the first page
	 * change after a rotation. In reader view the bookmark icon is left alone, since there it
	 * follows currentClip.
	 */
	public void refreshToolbar(){
		selectedStories = getCurrentStories();
		if (selectedStories.size() == 0)
			noStories = true;
		else
			noStories = false;

		if(!readerViewMode) {
			if(selectedStories.size() == 1) {
				currentClip = buildClipFor(selectedStories.get(0));
				toolbarMenu.updateBookmarkIcon(selectedStories.size(),
						BookmarkStore.isBookmarked(currentClip.getIssueId(), currentClip.getStoryId()),
						storyBookmarked);
			}else{
				updateBookmarkState();
			}
		}
		if (noStories)
			toolbarMenu.setVisibility(View.GONE);
		else
			toolbarMenu.setVisibility(View.VISIBLE);
	}

	@Override
	public void onShareFacebookClick(Story story) {

		Log.d(logTag, "onShareFacebookClick : " + story.getTitle());
		hideShareToolbar();

		// Without a stored token the story is remembered and the Facebook sign-in starts with
		// request code 1, and onActivityResult runs this share again on success. The text is a
		// format string filled with the story title, issue name, app name and app link.
		if ( settings.getFacebookToken() != null ) {

			String shareTxt = String.format(
					getResources().getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter", "string", ReaderApplication.packageName)),
					story.getTitle(), issue.getName(), AppConfig.appName, AppConfig.appLink);

			if (getFragmentManager().findFragmentByTag("Sharing Facebook Dialog") == null) {

				FacebookDialog dialog = new FacebookDialog();

				final Bundle args = new Bundle();
				args.putString("TAG_SHARED_TEXT", shareTxt);
				args.putString("TAG_SHARED_IMAGE", story.getImageUrl());
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "Sharing Facebook Dialog");

			}
		} else {

			Intent intent = new Intent(getActivity(), LoginActivityFacebook.class);
			shareAfterLogin = story;
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * The panel is made visible before the slide, so it animates up from the combined height to
	 * its place over 300 ms; the items are enabled when the slide ends.
	 */
	public void showPreviewPanel() {

		int previewHeight = previewPager.getVisibility() == View.VISIBLE ? previewPager.getLayoutParams().height : 0;
		int titleHeight = toolbarMenu.getVisibility() == View.VISIBLE ? toolbarMenu.getLayoutParams().height : 0;
		int totalAnimateHeight = titleHeight + previewHeight;

		previewLayout.setVisibility(View.VISIBLE);

		Log.d("Toolbar", "show height : " + totalAnimateHeight);

		final TranslateAnimation slide = new TranslateAnimation(
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, totalAnimateHeight,
				Animation.ABSOLUTE, 0.0f);
		slide.setDuration(300);
		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (toolbarMenu != null) {
					toolbarMenu.setItemsEnabled(true);
				}
			}
		});

		toolbarContainer.startAnimation(slide);

	}

	@Override
	public void onShareTwitterClick(Story story) {

		Log.d(logTag, "onShareTwitterClick : " + story.getTitle());
		hideShareToolbar();

		if ( settings.getTwitterToken() != null )  {

			// Titles over 15 characters are cut to their first 15, and an app name containing
			// spaces is shortened to its first two words, so "My Big Reader App" becomes "My Big".
			final String storyTitle = story.getTitle().length() > 15 ? story.getTitle().substring(0, 15) : story.getTitle();
			String appName = AppConfig.appName;
			if(AppConfig.appName.contains(" "))
				appName = AppConfig.appName.split(" ")[0]+" "+AppConfig.appName.split(" ")[1];
			String shareMessage = String.format(
					getResources().getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter", "string", ReaderApplication.packageName)),
					storyTitle, issue.getName(), appName, AppConfig.appLink);

			// Over 160 characters, the quoted app name is removed first. If the text is still too
			// long, the quoted issue name is removed too.
			if(shareMessage.length() > 160){
				shareMessage = shareMessage.replace(" \""+appName+"\"", "");
			}
			if(shareMessage.length() > 160){
				shareMessage = shareMessage.replace(" \""+issue.getName()+"\"", "");
			}

			if (getFragmentManager().findFragmentByTag("Sharing Twitter Dialog") == null) {

				TwitterDialog dialog = new TwitterDialog();
				final Bundle args = new Bundle();
				args.putString("TAG_SHARED_TEXT", shareMessage);
				args.putString("TAG_SHARED_IMAGE", story.getImageUrl());
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "Sharing Twitter Dialog");
			}
		} else {

			// Request code 0 marks the Twitter sign-in for onActivityResult.
			Intent intent = new Intent(getActivity(), LoginActivityTwitter.class);
			shareAfterLogin = story;
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onPanelClosed(boolean showing) {
		// Toggles the activity's font settings whatever the showing flag says.
		menuListener.toggleFontSettings();
	}
	@Override
	public void onSingleTap() {
		Log.d(logTag, "reader onSingleTapViewerListener");
		// A tap in the reader toggles the panel and the action bar together, based on whether the
		// panel is visible.
		if(previewLayout.getVisibility() == View.VISIBLE){
			animateToolbarHide();
			toolbarHost.hideActionBar();
		}else{
			showPreviewPanel();
			toolbarHost.showActionBar();
		}
	}
	/**
	 * Dispatches on toolbarAction, so callers set it first. The viewer actions open the story in
	 * the text reader, the clipping actions refresh or toggle bookmarks, and the sharing actions
	 * fill the share toolbar; a null story is ignored.
	 */
	@Override
	public void onStoryAction(Story story) {

		if(story == null)
			return;

		storyId = story.getId();

		if(toolbarAction == ViewerAction.ACTION_VIEWER ||
				toolbarAction == ViewerAction.ACTION_VIEWER_ONE) {
			Log.d(logTag, "Action view story : " + story.getTitle());
			readerViewMode = true;
			toolbarMenu.setVisibility(View.VISIBLE);
			previewPager.setVisibility(View.GONE);
			updateToolbarsForStory(readerViewMode, story);
			// Clearing toolbarAction right after entering the reader means a later story tap is
			// not taken as another open.
			resetToolbarAction();
			Document clip = buildClipFor(story);
			// The clip is replaced only for a different story; for the same story only its font
			// size is updated and the rest of the existing clip is kept.
			if( currentClip != null )
			{
				if (!currentClip.getStoryId().equals(clip.getStoryId()))
				{
					currentClip = clip;
				}
				else
					currentClip.setFontSize(NewReaderView.loadMode);
			}
			else
				currentClip = clip;

			// The spinner shows only while the reader has no adapter. onPagesLoaded clears it.
			if( readerView.getAdapter() == null )
				readerLoadingBar.setVisibility(View.VISIBLE);
			else
				readerLoadingBar.setVisibility(View.GONE);

            readerView.setVisibility(View.VISIBLE);
			readerView.setStory(story);
			selectedStory = story;
			readerView.loadIssue(issue, "", "");

			try {

				// The story's download state decides what happens: in progress shows the overlay,
				// not downloaded starts a download, and queued marks the item waiting so
				// handleMessage shows the overlay on its next progress message. Any exception here
				// is printed and the reader stays open.
				final ArrayList<DownloadItem> items = ReaderApplication.getInstance().getDownloads().get(issueId);
				DownloadItem storyItem = ReaderApplication.getInstance().findDownloadItem(items, story.getId());

				Log.d(logTag, "StoryDownload : " + storyItem.getStatus() + "storyId = " + storyItem.getStoryId());

				if(storyItem.getStatus().equals(DownloadItem.STATUS_DOWNLOADING)) {
					readerView.showOverlay();
				}
				else if(storyItem.getStatus().equals(DownloadItem.STATUS_NOT_DOWNLOADED)){
					issueRepository.downloadStory(1, issueId, story);

				} else if (storyItem.getStatus().equals(DownloadItem.STATUS_QUEUED)) {
					storyItem.setWaiting(true);
				}

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		} else if(toolbarAction == ViewerAction.ACTION_CLIPPING ||
				toolbarAction == ViewerAction.ACTION_CLIPPING_ONE) {

			Document clip = buildClipFor(story);
			// With several stories only the bookmark icon is refreshed; a single story is toggled
			// in the store and the returned state becomes the icon.
			if(toolbarAction == ViewerAction.ACTION_CLIPPING) {
				updateBookmarkState();
			}
			else {
				setToolbarAction(ViewerAction.ACTION_NONE);
				Log.d(logTag, "Action bookmark story : " + story.getTitle());

				boolean isBookmarked;
				if ( BookmarkStore.toggleBookmark(clip.getIssueId(), clip.getStoryId()) ) {
					isBookmarked = true;
				} else {
					isBookmarked = false;
				}

				toolbarMenu.updateBookmarkIcon(selectedStories.size(), isBookmarked, storyBookmarked);
			}
		} else if(toolbarAction == ViewerAction.ACTION_SHARING ||
				toolbarAction == ViewerAction.ACTION_SHARING_ONE) {

			Log.d(logTag, "Action share story : " + story.getTitle());
			shareToolbar.setStory(story);
			shareToolbar.setExpanded(false);
		}
	}

	/**
	 * Outside reader view, several stories open the activity's bookmark menu and a single one is
	 * toggled at once; in reader view the current clip is toggled. The isBookmarked argument is
	 * only logged.
	 */
	@Override
	public void onBookmarkToolbarClick(boolean isBookmarked) {

		bookmarkPending = true;

		Log.d(logTag, "onBookmarkClick : " + isBookmarked);
		if(!readerViewMode) {
			if(selectedStories == null || selectedStories.size() <= 0)
				return;
			if(selectedStories.size() > 1) {
				setToolbarAction(ViewerAction.ACTION_CLIPPING);
				menuListener.toggleBookmarkMenu(selectedStories);


			}else{
				setToolbarAction(ViewerAction.ACTION_CLIPPING_ONE);
				onStoryAction(selectedStories.get(0));
			}
		}
		else{
			if (currentClip != null) {
				setToolbarAction(ViewerAction.ACTION_NONE);

				boolean bookmarkState;
				if ( BookmarkStore.toggleBookmark(currentClip.getIssueId(), currentClip.getStoryId()) )
					bookmarkState = true;
				else
					bookmarkState = false;

				toolbarMenu.updateBookmarkIcon(selectedStories.size(), bookmarkState, storyBookmarked);
			}
		}
	}

	@Override
	public void onPagesLoaded() {
		readerLoadingBar.setVisibility(View.GONE);
	}

	/**
	 * Outside reader view, selecting with several stories opens the activity's share menu and with
	 * one fills the share toolbar; deselecting dismisses the toolbar only when at most one story
	 * is selected. In reader view the reader's story is used and the share layout is made visible.
	 */
	@Override
	public void onShareToolbarClick(boolean isSelected) {
		bookmarkPending = false;
		if(!readerViewMode) {
			if (isSelected) {
				if (selectedStories.size() == 0) {

				}
				if (selectedStories.size() > 1) {
					setToolbarAction(ViewerAction.ACTION_SHARING);
					menuListener.toggleShareMenu(selectedStories);
				} else if (selectedStories.size() == 1) {
					Story story = selectedStories.get(0);
					setToolbarAction(ViewerAction.ACTION_SHARING_ONE);
					onStoryAction(story);

				}
			} else {
				if (selectedStories.size() > 1)
					return;
				else
					shareToolbar.dismiss();
			}
		}
		else {
			if(selectedStory != null) {
				Log.d(logTag, "Action share story : " + selectedStory.getTitle());
				if(isSelected){
					shareToolbarLayout.setVisibility(View.VISIBLE);
					shareToolbar.setExpanded(false);
					setToolbarAction(ViewerAction.ACTION_SHARING_ONE);
					onStoryAction(selectedStory);
				}else{
					shareToolbar.dismiss();
				}
			}
		}
	}

	@Override
	public void onIssueListClick() {
		setPanelAction(ReaderAction.ACTION_ISSUE_LIST);
	}

	@Override
	public void onIssueViewClick() {

	}

    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
    public void onLightToolbarClick(boolean isNightMode) {
		if (readerView != null) {
			readerView.refreshPages(isNightMode);
		}
	}

    /**
     * Unregisters the handler again; onDestroyView already did it when the controller existed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        issueRepository.removeHandler(handler);
		Analytics.release();
    }

	@Override
	public void onContentClick() {
		showPreviewPanel();
	}

	@Override
	public void onBookmarkMenuClick() {
		setPanelAction(ReaderAction.ACTION_BOOKMARK);
		animateToolbarHide();
		setToolbarAction(ViewerAction.ACTION_NONE);
	}

	/**
	 * Receives EventController messages on the main thread. Returning false lets the Handler's own
	 * handleMessage run as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// A story download has progressed
			case -6:
				Bundle data = (Bundle) msg.obj;
				if(data == null || !data.containsKey("issueId"))
					break;

				final String downloadIssueId = data.getString("issueId");
				final String downloadStoryId = data.getString("storyId");
				final ArrayList<DownloadItem> items = ReaderApplication.getInstance().getDownloads().get(downloadIssueId);
				final DownloadItem current = ReaderApplication.getInstance().findDownloadItem(items, downloadStoryId);
                Log.d("download Current", "StoryDownload : " + current.getStatus() + " storyId=" + current.getStoryId());

                // Only items flagged waiting by the queued branch of onStoryAction show the
                // overlay, and the flag is cleared so it shows once.
                if(current.isWaiting()) {
					readerView.showOverlay();
					current.setWaiting(false);
				}

				break;

			// More pages of the issue have been loaded
			case -2:

				Bundle progressData = (Bundle) msg.obj;

				// Messages for another issue, or arriving before the page list exists, are
				// ignored.
				if(progressData != null && progressData.containsKey("issueId") && progressData.getString("issueId").equals(issueId) && issuePages != null)
				{

					int nbPageLoaded = ReaderApplication.getInstance().getLoadedPageCount(issueId);

					retryCount++;
					// Reloads are throttled to once every 30 messages, or as soon as all listed
					// pages are loaded. With 50 pages and one message per page, the range reloads
					// at the 30th message and again at the 50th.
					if (retryCount == 30 || nbPageLoaded >= issuePages.size()) {
						retryCount = 0;
						pdfView.loadIssue(null, issue, issuePages, pdfKeys, pdfView.currentPage, nbPageLoaded, orientation, previewAdapter);
					}

				}
				break;

			default:
				break;
		}

		return false;

	}

	@Override
	public void onSearchClick() {
		setPanelAction(ReaderAction.ACTION_SEARCHING);
		animateToolbarHide();
		setToolbarAction(ViewerAction.ACTION_NONE);
	}

	@Override
	public void onAboutClick() {

	}

	@Override
	public void onSettingClick() {

	}

	@Override
	public void onPostSingleTapConfirmed() {

		Log.w(logTag, "onPostSingleTapConfirmed");

		// Taps on the PDF toggle the function bar by the panel's visibility.
		if (previewLayout.getVisibility() == View.VISIBLE)
			hideFunctionBar();
		else
		{
			showFunctionBar();
		}
	}

	/**
	 * Rotation is handled here without recreating the fragment. configChanging makes the next
	 * settled page change refresh rather than hide the toolbar, and the strip is resized at the
	 * end.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);

		configChanging = true;
		updateScreenMetrics();
		orientation = configuration.orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {//Portrait
			// Portrait uses presentation mode 1 and landscape mode 3, the same choice bindViews
			// makes.
			pdfView.setPagePresentationMode(1);
			pdfView.loadAnnotations();
			if (selectedStory != null)
				onStoryItemSelected(issueId, selectedStory.getId(), selectedStory.getPdfIndex());
			else
			{
				// Without a selected story the page moves back when turning to portrait: 6 becomes
				// 4 and 7 becomes 6.
				int page = pdfView.getCurrentPage();

				if (page % 2 == 0)
					page -= 2;
				else
					page -= 1;

				pdfView.loadPage(page);

			}

			if (emptyContentLayout != null) {

				LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 27);
				emptyContentLayout.setLayoutParams(parameters);

			}

			if (readerViewMode && currentClip != null) {
				currentClip.setOrientation(ReaderApplication.getInstance().isLandscape() ? "landscape" : "portrait");
			}


		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE){//Landscape
			pdfView.setPagePresentationMode(3);
			pdfView.loadDocument();

			// Turning to landscape moves forward: 4 becomes 6 and 5 becomes 6, so both pages of a
			// pair land on the same even page.
			int page = pdfView.getCurrentPage();

			if (page % 2 == 0)
				page += 2;
			else
				page += 1;

			pdfView.loadPage(page);

			if (emptyContentLayout != null) {
				LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 51);
				emptyContentLayout.setLayoutParams(parameters);
			}

			if (readerViewMode && currentClip != null) {
				currentClip.setOrientation(ReaderApplication.getInstance().isLandscape() ? "landscape" : "portrait");
			}
		}

		// The reader reloads the issue, and after 300 ms the overlay is shown again if the
		// selected story is still downloading; any exception in that check is printed.
		if (readerViewMode && readerView != null) {
			readerView.hideOverlay();
			readerView.loadIssue(issue, "", "");
			readerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						final ArrayList<DownloadItem> items = ReaderApplication.getInstance().getDownloads().get(issueId);
						DownloadItem storyItem = ReaderApplication.getInstance().findDownloadItem(items, selectedStory.getId());
						if (storyItem.getStatus().equals(DownloadItem.STATUS_DOWNLOADING)) {
							readerView.showOverlay();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}, 300);
		}
		if (previewPager != null) {
			setupPreviewPager();
		}
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
		Log.e(logTag + " onLowMemory", "onLowMemory =========================");
		if(pdfView != null){
			pdfView.purgeMemory();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if(pdfView != null) {
			pdfView.resume();
		}
	}
	@Override
	public void onPause() {
        super.onPause();
		// The position is saved only when the viewer exists; currentPage, the reader mode and the
		// story id go to the activity.
		if(pdfView != null) {
			pdfView.pause();

			/* Report the reading position to the activity */
			pageListener.saveReaderPosition(currentPage, readerViewMode, storyId);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The viewer is destroyed along with the view, and the handler is removed here too so no
		// message reaches the destroyed views.
		if (pdfView!=null) {
		    pdfView.destroy();
		}
		if(issueRepository != null){
			issueRepository.removeHandler(handler);
		}
	}

	/**
	 * Every id is resolved by name at runtime through getIdentifier, so the layout names here must
	 * match the app's resources.
	 */
	private void bindViews(View rootView) {
		pdfView = (AMPDFView) rootView.findViewById(ReaderApplication.resources.getIdentifier("pdfviewctrl", "id", ReaderApplication.packageName));
		previewPager = (VelocityViewPager) rootView.findViewById(ReaderApplication.resources.getIdentifier("vp_pdf_preview", "id", ReaderApplication.packageName));
		previewToolbar = (ToolbarPreview) rootView.findViewById(ReaderApplication.resources.getIdentifier("toolbar_menu_preview", "id",ReaderApplication.packageName));
		loadingBar = (ProgressBar) rootView.findViewById(ReaderApplication.resources.getIdentifier("pgb_loading_issue_detail", "id", ReaderApplication.packageName));
		readerLoadingBar = (ProgressBar) rootView.findViewById(ReaderApplication.resources.getIdentifier("loading_issue_reader", "id", ReaderApplication.packageName));
		toolbarMenu = (NewToolbarMenu) rootView.findViewById(ReaderApplication.resources.getIdentifier("toolbar_menu_layout_pdf", "id", ReaderApplication.packageName));
		shareToolbar = (NewShareToolbarMenu) rootView.findViewById(ReaderApplication.resources.getIdentifier("share_toolbar_view", "id", ReaderApplication.packageName));
		shareToolbarLayout = (LinearLayout) rootView.findViewById(ReaderApplication.resources.getIdentifier("share_toolbar_layout", "id", ReaderApplication.packageName));

		emptyContentLayout = (LinearLayout) rootView.findViewById(ReaderApplication.resources.getIdentifier("empty_content_layout_pdf", "id", ReaderApplication.packageName));
		readerView = (NewReaderView) rootView.findViewById(ReaderApplication.resources.getIdentifier("issue_pager", "id", ReaderApplication.packageName));
		previewLayout = (LinearLayout) rootView.findViewById(ReaderApplication.resources.getIdentifier("reader_preview_layout", "id", ReaderApplication.packageName));
		frontImage = (ImageView) rootView.findViewById(ReaderApplication.resources.getIdentifier("front_image_view", "id", ReaderApplication.packageName));
		toolbarContainer = (RelativeLayout)rootView.findViewById(ReaderApplication.getResourceId("toolbar_container", "id"));


		if (orientation == Configuration.ORIENTATION_PORTRAIT) {//Portrait
                pdfView.setPagePresentationMode(1);
        } else {//Landscape
                pdfView.setPagePresentationMode(3);
        }
		previewPager.setOffscreenPageLimit(4);
		hidePreviewToolbar();

		// The preview bar is shown only for previews that are not purchased.
		if (isPreview) {
            toolbarMenu.setBookmarkBtnPreviewMode(isPreview);
			if (!isPurchased) {
				previewToolbar.setVisibility(View.VISIBLE);
			}
			else
			{
				previewToolbar.setVisibility(View.GONE);
			}
        }
		else
			previewToolbar.setVisibility(View.GONE);

        boolean readingModeConfigured = ReaderApplication.getInstance().isReadingModeConfigured();

		// Text mode follows the configured reading mode when one is set; otherwise it follows the
		// textModeEnabled string, compared with "true" ignoring case and surrounding spaces.
		if (readingModeConfigured) {
			if (AppConfig.readingMode == ReadingMode.PDF_TEXT_MODE) {
				textMode = true;
			} else {
				textMode = false;
			}
		} else {
			if (AppConfig.textModeEnabled.trim().equalsIgnoreCase("true")) {
				textMode = true;
			} else {
				textMode = false;
			}
		}


		// refreshToolbarState reads readerViewMode and textMode, so it runs after textMode is
		// settled.
		toolbarMenu.hide();
		refreshToolbarState();

	}


	/**
	 * Requires at least one page, as element 0 is read unconditionally. Odd elements then open a
	 * spread on the left and even ones close it on the right. Counting pages from 1, 5 pages give
	 * [-,1], [2,3], [4,5], plus in a preview an edge spread holding the text page; with 6 pages
	 * page 6 is left unpaired, so the final edge spread puts it on the left with the text page or
	 * nothing on the right.
	 */
	private ArrayList<PageSpread> buildSpreads(ArrayList<PdfPage> issuePages) {

		ArrayList<PageSpread> spreads = new ArrayList<>();
		PageSpread spread = new PageSpread();
		spread.setEdge(true);
		spread.setLeftPage(null);
		spread.setRightPage(issuePages.get(0));
		spreads.add(spread);

		for(int idx = 1; idx < issuePages.size(); ++idx)
        {
            if (idx % 2 != 0)
            {
				spread = new PageSpread();
                spread.setLeftPage(issuePages.get(idx));
            } else {
                spread.setRightPage(issuePages.get(idx));
				spreads.add(spread);
            }

        } /* End for(int idx = 1; idx < issuePages.size(); ++idx) */

		if ( (issuePages.size() % 2) == 0 ) {
			// Let's put (preview text) as a back page if it's a preview
			PageSpread lastSpread = new PageSpread();
			lastSpread.setEdge(true);
			lastSpread.setLeftPage(issuePages.get(issuePages.size()-1));
			if (isPreview) {
				PdfPage aTextPage = new PdfPage();
				aTextPage.setImagePath(PdfPage.getIssueFolder(issueId) + AppConfig.previewImageName);
				aTextPage.setText(getString(ReaderApplication.resources.getIdentifier("previewText", "string", ReaderApplication.packageName)));
				lastSpread.setRightPage(aTextPage);
			} else {
				lastSpread.setRightPage(null);
			}
		    spreads.add(lastSpread);
		}
		else if (isPreview)
		{
            PageSpread lastSpread = new PageSpread();
            lastSpread.setEdge(true);
            PdfPage aTextPage = new PdfPage();
            aTextPage.setImagePath(PdfPage.getIssueFolder(issueId) + AppConfig.previewImageName);
            aTextPage.setText(getString(ReaderApplication.resources.getIdentifier("previewText", "string", ReaderApplication.packageName)));
            lastSpread.setLeftPage(aTextPage);
            lastSpread.setRightPage(null);
            spreads.add(lastSpread);
        }

		return spreads;

	} /* End buildSpreads() */

	/**
	 * Syncs the page mode, the share toolbar and the share padding with readerViewMode and
	 * textMode.
	 */
	private void refreshToolbarState(){
		toolbarMenu.setPageMode(readerViewMode, textMode);
		shareToolbar.refresh();
		updateStoryPadding(readerViewMode);
	}

	/** The story whose share waits for the sign-in started for request 1 (Facebook) or 0 (Twitter). */
	private Story shareAfterLogin;

	/**
	 * Only a successful sign-in re-runs the share; request code 1 is the Facebook sign-in and 0
	 * the Twitter one, both started with shareAfterLogin set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			onShareFacebookClick(shareAfterLogin);
		} else if (resultCode == Activity.RESULT_OK && requestCode == 0) {
			onShareTwitterClick(shareAfterLogin);
		}
	}
}
