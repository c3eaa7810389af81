/*
 * Shows an issue as swipeable pages. loadIssue builds a list of Documents with PageListBuilder.
 * The first load runs in loadTask, which creates the PageAdapter and attaches it on the UI thread.
 * Later loads rebuild on the calling thread and swap the pages into the existing adapter. Page
 * selections update currentPage and currentIndex and are forwarded to a PageChangeListener.
 * Display and layout modes are pushed into every Document, and then either the current page or the
 * overlay is refreshed. Set the fragment manager, fragment, issue and story, and call initPager,
 * before loadIssue. refreshPages, applyPageLayout and setCurrentItem dereference the adapter, so
 * they need a finished load.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReadingMode;
import com.garrotor.amreader.adapter.PageAdapter;
import com.garrotor.amreader.controller.PageListBuilder;
import com.garrotor.amreader.listener.PageChangeListener;
import com.garrotor.amreader.listener.ShowHideWebViewListener;
import com.garrotor.amreader.listener.SingleTapListener;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.settings.AccountManager;

import java.util.ArrayList;

/**
 * new ReaderView 
 */
public class NewReaderView extends ReaderPager { 
	
	protected final static String TAG = NewReaderView.class.getSimpleName();
    
	/**
	 * Static, so all instances share it. Passed unchanged to every PageListBuilder build call.
	 */
	public static int loadMode = 0;
	
	public static int pageCount = 0;
	
	/**
	 * Static and shared by all instances. applyDisplayMode writes it through this.displayMode.
	 */
	public static int displayMode = 0;
	
	/**
	 * Set true when the hide animation ends; nothing in this class sets it back to false.
	 */
	public static boolean menuHidden = false;
	
	Context context;
	
	Issue issue;
	
	PageAdapter adapter;
	
	android.support.v4.app.FragmentManager fragmentManager;
	
	Fragment fragment;
	
	PageChangeListener pageChangeUiListener;
	
	ShowHideWebViewListener showHideWebViewListener;
	
	private SingleTapListener singleTapListener;
	
	/**
	 * Starts as a new Document, so it is non-null before any page is selected.
	 */
	Document currentPage = new Document();
	
	/**
	 * The position last reported by onPageSelected. It is passed together with currentPage to
	 * adapter.refreshPage.
	 */
	int currentIndex = 0;
	
	/**
	 * Created on the first loadIssue, and reused for later rebuilds.
	 */
	PageListBuilder contentLoader;
	
	Story story = new Story();
	
	public NewReaderView(Context context) {
		super(context);
		this.context = context;
	}
	
	public NewReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
     * page Change Listener
     */	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {			
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {			
		}
		
		// Called with the position of the newly selected page
		@Override
		public void onPageSelected(int position) {	
			try{
				// currentPage is updated before currentIndex and before the listener runs, so the
				// listener sees both fields describing the same position.
				setCurrentPage(position);
				currentIndex = position;
				Log.d(TAG, "on Page Change : "+position+" => "+currentPage.getTitle());
				if (pageChangeUiListener != null) {
					pageChangeUiListener.onPageChanged(currentPage);			
				}
			}catch(Exception e){
				e.printStackTrace();
			}	
		}
	};
	
	/**
	 * A helper function to set current document 
	 * @param pos
	 * @return void
	 */
	final void setCurrentPage(int pos){
		// An empty or null page list leaves currentPage unchanged. A position past the end throws,
		// which onPageSelected's catch absorbs.
		if(adapter.getPages() !=null && adapter.getPages().size() > 0){
			currentPage = adapter.getPages().get(pos);
		}
	}
	
	/**
	 * Sets all documents to a particular display mode
	 * @param displayMode
	 */
	private void applyDisplayMode(int displayMode) {
		this.displayMode = displayMode;
		ArrayList<Document> pages = adapter.getPages();
		for(int i = 0; i<pages.size(); i++) {
			pages.get(i).setDisplayMode(displayMode);
		}
	}

	/**
	 * Sets all documents to a particular layout mode
	 * @param layoutMode
	 */
	private void applyLayoutMode(int layoutMode) {	
		ArrayList<Document> pages = adapter.getPages();
		for(int i = 0; i<pages.size(); i++) {
			pages.get(i).setLayoutMode(layoutMode);
		}
	}	
	
	/**
     * Load Issue
     */
    public void loadIssue(Issue issue, String viewId, String entryId){
    	// The first call, with no adapter, builds the pages in loadTask. Later calls rebuild on
    	// the calling thread and hand the new pages to the adapter.
    	setIssue(issue);
    	if(adapter!=null){
			// Per-entry pages are built only when text mode is both supported and selected. Every
			// other case builds a single entry.
			if(ReaderApplication.getInstance().isTextModeSupported()){
				if(AppConfig.readingMode == ReadingMode.TEXT_MODE){
					contentLoader.buildEntries(issue, ReaderApplication.getInstance().isLandscape(), story, loadMode);
				}else{
					contentLoader.buildSingleEntry(issue, ReaderApplication.getInstance().isLandscape(), story, loadMode);
				}
			}else{
				contentLoader.buildSingleEntry(issue, ReaderApplication.getInstance().isLandscape(), story, loadMode);
			}
			// The adapter is handed the rebuilt list, notified, and its views refreshed.
			// currentPage is then reset to the first page, while currentIndex keeps its earlier
			// value.
			adapter.setPages(contentLoader.getEntries());
			adapter.notifyPagesChanged();
			adapter.refreshViews();
			setCurrentPage(0);			
		}else if(loadTask.getStatus() == AsyncTask.Status.PENDING){
			contentLoader=new PageListBuilder(); 
			// An AsyncTask instance runs only once, so a call while it is loading waits for its
			// pages.
			loadTask.execute(viewId, entryId);
		}
    }

    /**
     * an Async task to load content
     */
    private AsyncTask<String, Void, String> loadTask = new AsyncTask<String, Void, String>(){
		
		@Override
		protected String doInBackground(String... params) {			
			String viewId = params[0];
			String entryId = params[1];
			if(ReaderApplication.getInstance().isTextModeSupported()){
				if(AppConfig.readingMode == ReadingMode.TEXT_MODE){
					contentLoader.buildEntries(issue, ReaderApplication.getInstance().isLandscape(), story, loadMode);
				}else{
					contentLoader.buildSingleEntry(issue, ReaderApplication.getInstance().isLandscape(), story, loadMode);
				}
			}else{
				contentLoader.buildSingleEntry(issue, ReaderApplication.getInstance().isLandscape(), story, loadMode);
			}
			// The adapter is built on the worker thread, but setAdapter waits for onPostExecute,
			// which runs on the UI thread.
			adapter = new PageAdapter(fragmentManager, context, fragment, contentLoader.getEntries(), issue);
			setCurrentPage(0);
			// The result encodes where to jump. An entryId wins; otherwise the viewId gets
			// "-index" appended; an empty string means stay on the first page. For example, viewId
			// "3" becomes "3-index".
			if(entryId!=null) {
				return entryId;
			}else if(viewId!=null){
				return viewId+"-index";
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The adapter is attached before onPagesLoaded fires, so the listener sees the pages
			// in place.
			setAdapter(adapter);
			if(showHideWebViewListener!=null){
				showHideWebViewListener.onPagesLoaded();
			}
			if(!result.equals("")){
				if(result.endsWith("-index")){
					// The text before the first '-' must parse as an int, or parseInt throws. For
					// example, "3-index" yields 3, which becomes moveToPage(3, false).
					String pageNumber = result.split("-")[0];
					int entryIndex = Integer.parseInt(pageNumber);
					moveToPage(entryIndex, false);
				}else{
					setCurrentItem(result);
				}
			}			
		}
		
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}
		
	};
	
	/**
     * another method to show a particular section
     * @param sectionName
     */
    public void showSection(String sectionName){
    	if(adapter!=null){
    		adapter.show(sectionName);
    	}	    	
    }
	
	/**
	 * Apply the display mode to all documents and refresh the adapter
	 */
	public void refreshPages(boolean night) {
		// night selects display mode 1; otherwise mode 0 (day). The mode is kept.
		new AccountManager(context).setDayLightMode(night ? 0 : 1);
		if(night) {
			applyDisplayMode(1);
		} else {
			applyDisplayMode(0);
		}
		// In text mode only the current page is redrawn, using currentPage and currentIndex. Every
		// other case refreshes the overlay.
		if(ReaderApplication.getInstance().isTextModeSupported()){
			if(AppConfig.readingMode == ReadingMode.TEXT_MODE){
				adapter.refreshPage(currentPage, currentIndex);
			}else{
				adapter.refresh(PageAdapter.OVERLAY);
			}	
		}else{
			adapter.refresh(PageAdapter.OVERLAY);
		}		
	}
	
	public void applyPageLayout(int layoutType){
		// Every Document gets the new layout mode before the refresh, so any page rebuilt
		// afterwards uses it.
		applyLayoutMode(layoutType);
		if(ReaderApplication.getInstance().isTextModeSupported()){
			if(AppConfig.readingMode == ReadingMode.TEXT_MODE){
				if(currentPage != null){
					adapter.refreshPage(currentPage, currentIndex);
				}					
			}else{
				adapter.refresh(PageAdapter.OVERLAY);
			}	
		}else{
			adapter.refresh(PageAdapter.OVERLAY);
		}
	}
	
	public Fragment getFragment() {
		return fragment;
	}

	/**
     * Initialize for Pager
     */ 
	public void initPager(){
		// Keeps two pages on each side of the current one alive. The listener must be set before
		// pages load for selections to update currentPage.
		setOffscreenPageLimit(2);
		setOnPageChangeListener(pageChangeListener);
	}
	
	public void showOverlay(){
		if(adapter != null){
			adapter.show(PageAdapter.OVERLAY);
		}		
	}
	
	public void hideOverlay(){
		if(adapter != null){
			adapter.hide(PageAdapter.OVERLAY);
		}		
	}
	
	public void hideWithAnimation(){
		// The animation is found by resource name.
		int hideAnimationId = context.getResources().getIdentifier("page_up_hide", "anim", context.getPackageName());
		Animation hideAnimation = AnimationUtils.loadAnimation(context, hideAnimationId);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {			
				// The flag, the overlay and the visibility change only once the animation
				// finishes. Pages still loading have no adapter yet.
				menuHidden = true;
				if(adapter!=null){
					adapter.hide(PageAdapter.OVERLAY);
				}
				setVisibility(View.GONE);
			}
		});
		startAnimation(hideAnimation);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

	/**
     * Set item
     * @param valueToFind
     */
    public void setCurrentItem(String valueToFind){ 
    	// Searches for the first Document whose entry id equals valueToFind, skipping null ids.
    	// With no match, pageIndex stays 0 and the pager moves to the first page. For example, if
    	// ids are [null, "a", "b"] and valueToFind is "b", the pager moves to page 2.
    	int pageIndex = 0;
    	ArrayList<Document> list = adapter.getPages();
    	for(int i = 0; i < list.size(); i++) {
    		Document d = list.get(i);
    		String entryId = d.getEntryId();
			if(entryId!=null){
	    		if(entryId.equals(valueToFind)){
	    			pageIndex = i;
	    			break;
	    		}
			}
    	}
    	
    	moveToPage(pageIndex,false);
	}
    
    public void setFragmentManager(android.support.v4.app.FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
    
    public void setIssue(Issue issue) {
		this.issue = issue;
	}
    
    public void setOnPageChangeUIListener(PageChangeListener listener){
		this.pageChangeUiListener = listener;
	}
	
	public void setOnShowHideWebView(ShowHideWebViewListener listener){
		this.showHideWebViewListener = listener;
	}
	
	public void setOnSingleTapViewer(SingleTapListener listener){
		this.singleTapListener = listener;
	}

	public void setStory(Story story) {
		this.story = story;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
