/*
 * Builds a header menu from a layout looked up by name, with five image buttons and six rows that
 * report taps to one ViewStateListener. Each constructor calls initViews before
 * updateLayoutHeights, because the height pass writes to the row layouts that initViews finds.
 * Rows are resized when the view is built and again on each configuration change. Taps go through
 * onClick, which matches the tapped view's id to a menu action. While no listener is set, onClick
 * ignores every tap.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrotor.amreader.ReaderApplication;

public class HeaderMenuMobile extends RelativeLayout implements View.OnClickListener{
	// General
	private Resources resources;
	/**
	 * Filled by initViews and used for every getIdentifier lookup, so views and layouts are found
	 * by resource name rather than by generated constants.
	 */
	private String packageName;
	private Context context;
	
	// Resources
	public ImageView issueListImg;
	public ImageView lastIssueImg;
	public ImageView issueAboutImg;
	public ImageView issueContentImg;
	public ImageView issueBookmarkImg;
	
	/**
	 * Receives the menu actions. It stays null until setHeaderMenuListener is called, and onClick
	 * does nothing while it is null.
	 */
	ViewStateListener headerMenuListener;

	// Layouts
	private LinearLayout issueListLayout;
	private LinearLayout issueLayout;
	private LinearLayout aboutLayout;
	private LinearLayout bookmarkLayout;
	private LinearLayout contentLayout;
	private LinearLayout settingLayout;

	/**
	 * All three constructors follow the same order: store the context, inflate and wire the views,
	 * then size the rows. Reversing the last two steps would dereference null layouts.
	 */
	public HeaderMenuMobile(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initViews();
		updateLayoutHeights();
	}

	public HeaderMenuMobile(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
		updateLayoutHeights();
	}

	public HeaderMenuMobile(Context context) {
		super(context);
		this.context = context;
		initViews();
		updateLayoutHeights();
	}
	
	/**
	 * Initialize views
	 */
	private void initViews(){
		resources = context.getResources();
		packageName = context.getPackageName();
		// Inflating with this as root attaches the layout's children to this RelativeLayout, so
		// the findViewById calls below search the inflated tree.
		LayoutInflater.from(context).inflate(resources.getIdentifier("header_menu_mobile", "layout", packageName), this);
		
		// Resources
		issueListImg =(ImageView) findViewById(resources.getIdentifier("issue_list_img", "id", packageName));
		lastIssueImg =(ImageView) findViewById(resources.getIdentifier("last_issue_img", "id", packageName));
		issueAboutImg =(ImageView) findViewById(resources.getIdentifier("issue_about_img", "id", packageName));
		issueContentImg =(ImageView) findViewById(resources.getIdentifier("issue_content_img", "id", packageName));
		issueBookmarkImg =(ImageView) findViewById(resources.getIdentifier("issue_bookmark_img", "id", packageName));
		
		// Layouts
		issueListLayout =(LinearLayout) findViewById(resources.getIdentifier("issue_list_layout", "id", packageName));
		issueLayout =(LinearLayout) findViewById(resources.getIdentifier("issue_layout", "id", packageName));
		contentLayout =(LinearLayout) findViewById(resources.getIdentifier("content_layout", "id", packageName));
		bookmarkLayout =(LinearLayout) findViewById(resources.getIdentifier("bookmark_layout", "id", packageName));
		aboutLayout =(LinearLayout) findViewById(resources.getIdentifier("about_layout", "id", packageName));
		settingLayout =(LinearLayout) findViewById(resources.getIdentifier("setting_layout", "id", packageName));
	
		// Set on click listener
		issueListImg.setOnClickListener(this);
		lastIssueImg.setOnClickListener(this);
		issueAboutImg.setOnClickListener(this);
		issueContentImg.setOnClickListener(this);
		issueBookmarkImg.setOnClickListener(this);
	
		issueListLayout.setOnClickListener(this);
		issueLayout.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		bookmarkLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
	}

	/**
	 * Writes the height into each row's existing LayoutParams rather than replacing them. For
	 * example, a reported screen height of 1920 gives rows of 192 px. When this runs from a
	 * constructor, the values apply at the first layout pass.
	 */
	public void updateLayoutHeights() {
		// Menu row height is a tenth of the reference size
		int height = ReaderApplication.getInstance().getScreenHeight() / 10;

		issueListLayout.getLayoutParams().height = height;
		issueLayout.getLayoutParams().height = height;
		aboutLayout.getLayoutParams().height = height;
		bookmarkLayout.getLayoutParams().height = height;
		contentLayout.getLayoutParams().height = height;
		settingLayout.getLayoutParams().height = height;
	}

	@Override
	public void onClick(View v) {
		// The action is chosen by comparing ids, checking the row layout first and then its image.
		// The settings row has no image, so only its layout id matches. Any other id falls through
		// with no call.
		int viewId = v.getId();
		if (headerMenuListener != null) {
			if (viewId == issueListLayout.getId() || viewId == issueListImg.getId()) {
				headerMenuListener.onIssueListClick();
			} else if (viewId == issueLayout.getId() || viewId == lastIssueImg.getId()) {
				headerMenuListener.onIssueViewClick();
			} else if (viewId == contentLayout.getId() || viewId == issueContentImg.getId()) {
				headerMenuListener.onContentClick();
			} else if (viewId == bookmarkLayout.getId() || viewId == issueBookmarkImg.getId()) {
				headerMenuListener.onBookmarkMenuClick();
			} else if (viewId == aboutLayout.getId() || viewId == issueAboutImg.getId()) {
				headerMenuListener.onAboutClick();
			} else if (viewId == settingLayout.getId()) {
				headerMenuListener.onSettingClick();
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes row heights from whatever getScreenHeight reports after the configuration
		// change.
		updateLayoutHeights();
	}
	
	/**
	 * Set listener to this menu
	 * @param listener
	 */
	public void setHeaderMenuListener(ViewStateListener listener){
		try {
			// Replaces any earlier listener. Passing null turns taps into no-ops.
			this.headerMenuListener = listener;
		} catch (Exception e) {
			Log.e("HeaderMenu", "Fail to set IHeaderMenuListener");
		}
	}
}
