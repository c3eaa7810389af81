/*
 * A toolbar view that builds its icon row from a layout looked up by name, then wires its five
 * icons (view, font, bookmark, share, light) to itself as click handler. A click flips that icon's
 * highlight flag, redraws the icon through its setter, and then reports the new state to the
 * ToolbarListener; clicks change nothing until setToolbarListener has supplied one. Each icon
 * drawable is found by name at runtime, with a black or white variant picked from
 * AppConfig.currentTheme. setPageMode resizes the toolbar and records readerView, which
 * updateBookmarkIcon later reads to decide which flag drives the bookmark icon.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.listener.ToolbarListener;

public class NewToolbarMenu extends LinearLayout implements View.OnClickListener {
	final String TAG = "ToolbarMenu";

	/**
	 * Base width before scaling; setPageMode multiplies it by ReaderActivity.density. Evaluated
	 * once when the class loads, so ReaderApplication.getInstance() must already return an
	 * instance by then.
	 */
	public static final int toolbarWidth = ReaderApplication.getInstance().isSmallScreen() ? 220
			: 360;

	/**
	 * Current bookmark state, set by updateBookmarkIcon, setBookmark and setBookmarkToolbar and
	 * flipped on click; only updateBookmarkIcon redraws the icon from it.
	 */
	boolean bookmarked;

	/** TOOLBAR LISTENER */
	ToolbarListener toolbarListener;

	Context context;

	Resources resources;
	String packageName;

	/** TOOLBAR ICONS */
	ImageView viewToolbar;
	ImageView fontToolbar;
	ImageView bookmarkToolbar;
	ImageView shareToolbar;
	ImageView lightToolbar;

	LinearLayout fontToolbarLayout;
	LinearLayout viewToolbarLayout;
	LinearLayout lightToolbarLayout;

	/**
	 * Highlight flags mirror what each icon shows; the setters write them so the next click
	 * toggles from the displayed state.
	 */
	boolean viewHighlighted = false;
	boolean fontHighlighted = false;
	boolean lightHighlighted = false;
	boolean shareHighlighted = false;

	/**
	 * Base height, scaled by density in setPageMode, e.g. 60 at density 2 gives 120 px.
	 */
	private final int toolbarHeight = ReaderApplication.getInstance().isSmallScreen() ? 42 : 60;
	/**
	 * A value above 1 while readerView is false puts updateBookmarkIcon into review mode.
	 */
	private int storyListSize = 0;

	private boolean readerView = false;
	private boolean bookmarkFull = false;

	public NewToolbarMenu(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public NewToolbarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public NewToolbarMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	/**
	 * Must finish before any other method runs, since every icon and layout field is filled here;
	 * findViewById returns null for an id missing from the layout, and the listener calls below
	 * would then throw.
	 */
	private void initViews() {
		resources = context.getResources();
		packageName = context.getPackageName();
		// Passing this as root attaches the inflated children directly inside this LinearLayout.
		LayoutInflater.from(context).inflate(
				resources.getIdentifier("newui_toolbar_layout", "layout",
						packageName), this);

		viewToolbar = (ImageView) findViewById(resources.getIdentifier(
				"view_toolbar", "id", packageName));
		fontToolbar = (ImageView) findViewById(resources.getIdentifier(
				"font_toolbar", "id", packageName));
		bookmarkToolbar = (ImageView) findViewById(resources.getIdentifier(
				"bookmark_toolbar", "id", packageName));
		shareToolbar = (ImageView) findViewById(resources.getIdentifier(
				"share_toolbar", "id", packageName));
		lightToolbar = (ImageView) findViewById(resources.getIdentifier(
				"light_toolbar", "id", packageName));

		fontToolbarLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"font_toolbar_layout", "id", packageName));
		viewToolbarLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"view_toolbar_layout", "id", packageName));
		lightToolbarLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"light_toolbar_layout", "id", packageName));
		
		viewToolbar.setOnClickListener(this);
		fontToolbar.setOnClickListener(this);
		bookmarkToolbar.setOnClickListener(this);
		shareToolbar.setOnClickListener(this);
		lightToolbar.setOnClickListener(this);


	}

	/**
	 * Only VISIBLE becomes GONE; an INVISIBLE toolbar is left as is.
	 */
	public void hide() {
		if (getVisibility() == View.VISIBLE)
			setVisibility(View.GONE);
	}

	/**
	 * Stores all three values, then picks the icon: in review mode (more than one story and not
	 * reader view) bookmarkFull decides, otherwise bookmarked does. Example: size 3, readerView
	 * false, bookmarkFull true gives the highlighted full icon whatever bookmarked is; size 1
	 * falls to the bookmarked branch.
	 */
	public void updateBookmarkIcon(int storyListSize, boolean bookmarked,
								   boolean bookmarkFull) {
		this.bookmarked = bookmarked;
		this.bookmarkFull = bookmarkFull;
		this.storyListSize = storyListSize;
		if (this.storyListSize > 1 && !readerView) {
			/** REVIEW MODE BOOKMARK ICON */
			if (bookmarkFull)
				/** BOOKMARK IS FULL */
				bookmarkToolbar.setImageDrawable(getResources().getDrawable(
						resources
								.getIdentifier("newui_toolbar_bookmark_hl_full",
										"drawable", packageName)));
			else
				/** BOOKMARK IS EMPTY */
				bookmarkToolbar.setImageDrawable(getResources().getDrawable(
						resources.getIdentifier(
								AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_bookmark_black"
										: "newui_toolbar_bookmark_white", "drawable",
								packageName)));

		} else {
			/** STORY / PAGE MODE BOOKMARK ICON */
			if (bookmarked)
				/** BOOKMARK IS FULL */
				bookmarkToolbar.setImageDrawable(getResources().getDrawable(
						resources
								.getIdentifier("newui_toolbar_bookmark_hl_full",
										"drawable", packageName)));
			else
				/** BOOKMARK IS EMPTY */
				bookmarkToolbar.setImageDrawable(getResources().getDrawable(
						resources.getIdentifier(
								AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_bookmark_black"
										: "newui_toolbar_bookmark_white", "drawable",
								packageName)));
		}
	}

	/**
	 * lightToolbar is not included, so its enabled state is left unchanged.
	 */
	public void setItemsEnabled(boolean enabled) {
		viewToolbar.setEnabled(enabled);
		fontToolbar.setEnabled(enabled);
		bookmarkToolbar.setEnabled(enabled);
		shareToolbar.setEnabled(enabled);
	}

	/**
	 * Both branches scale base sizes by density; at density 2 on a large screen the reader layout
	 * is 720 by 120 px.
	 */
	public void setPageMode(boolean enabled, boolean showView) {
		int height = (int) (toolbarHeight * ReaderActivity.density);
		int width = (int) (toolbarWidth * ReaderActivity.density);

		// Stored before any redraw, but the bookmark icon is not refreshed here;
		// updateBookmarkIcon must be called afterwards for the new mode to affect it.
		readerView = enabled;

		if (enabled) {
			
			/** READER TOOLBAR */
			viewToolbar.setImageDrawable(getResources().getDrawable(
					resources.getIdentifier(
							AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_page_black"
									: "newui_toolbar_page_white", "drawable",
							packageName)));
			fontToolbarLayout.setVisibility(View.VISIBLE);
			lightToolbarLayout.setVisibility(View.VISIBLE);
			viewToolbarLayout.setVisibility(showView ? View.VISIBLE : View.GONE);
			
			/** SET NEW UI LAYOUT - PAGE FULL MODE */
			Log.d(TAG, "Toolbar => size : "+width+"="+height);
			// LayoutParams here resolves to LinearLayout.LayoutParams through the superclass.
			setLayoutParams(new LayoutParams(width, height));

		} else {
			
			/** TEXT MODE */
			viewToolbar.setImageDrawable(getResources().getDrawable(
					resources.getIdentifier(
							AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_text_black"
									: "newui_toolbar_text_white", "drawable",
							packageName)));
			fontToolbarLayout.setVisibility(View.GONE);
			lightToolbarLayout.setVisibility(View.GONE);
			viewToolbarLayout.setVisibility(showView ? View.VISIBLE : View.GONE);
			
			/** SET NEW UI LAYOUT - TEXT MODE */
			int viewToolbarWidth = showView ? (toolbarWidth * 2 / 5) : (toolbarWidth * 3 / 5);
			width = (int) ((toolbarWidth - viewToolbarWidth) * ReaderActivity.density);

			Log.d(TAG, "Toolbar => size : "+width+"="+height);
			setLayoutParams(new LayoutParams(width, height));
			
		}
	}

	/**
	 * Clears only the share and font highlights; view, light and bookmark keep their state.
	 */
	public void resetToolbars() {
		setShareToolbar(false);
		setFontToolbar(false);

	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public ImageView getFontToolbar() {
		return fontToolbar;
	}

	public ImageView getShareToolbar() {
		return shareToolbar;
	}

	public int getStoryListSize() {
		return storyListSize;
	}

	public ToolbarListener getToolbarListener() {
		return toolbarListener;
	}

	/**
	 * Each branch does nothing when no listener is set, so flags stay unchanged; otherwise the
	 * flag is flipped, the icon redrawn, and only then the listener called with the new value.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == viewToolbar.getId()) {
			/** VIEW ICON CLICKED */
			if (toolbarListener != null) {

				// Logged before the toggle, once per view click that has a listener.
				Analytics.logViewModeChange();
				
				viewHighlighted = viewHighlighted ? false : true;
				setViewHighLightToolbar(viewHighlighted);
				toolbarListener.onViewToolbarClick(viewHighlighted,true);

			}

		} else if (id == fontToolbar.getId()) {
			/** FONT ICON CLICKED */
			if (toolbarListener != null) {
				fontHighlighted = fontHighlighted ? false : true;
				setFontToolbar(fontHighlighted);
				toolbarListener.onFontToolbarClick(fontHighlighted);
			}

		} else if (id == bookmarkToolbar.getId()) {
			/** BOOKMARK ICON CLICKED */
			if (toolbarListener != null) {
				// The new value goes through updateBookmarkIcon with the stored size and
				// bookmarkFull, so in review mode the icon follows bookmarkFull and may look the
				// same after the click.
				bookmarked = bookmarked ? false : true;
				updateBookmarkIcon(storyListSize, bookmarked, bookmarkFull);
				toolbarListener.onBookmarkToolbarClick(bookmarked);
			}

		} else if (id == shareToolbar.getId()) {
			/** SHARE ICON CLICKED */
			if (toolbarListener != null) {
				shareHighlighted = shareHighlighted ? false : true;
				setShareToolbar(shareHighlighted);
				toolbarListener.onShareToolbarClick(shareHighlighted);
			}
		}

		else if (id == lightToolbar.getId()) { /** LIGHTING ICON CLICKED */
			if (toolbarListener != null) {
				lightHighlighted = lightHighlighted ? false : true;
				setLightToolbar(lightHighlighted);
				toolbarListener.onLightToolbarClick(lightHighlighted);
			}
		}

	}

	/**
	 * Changes only the flag; the icon stays as drawn until updateBookmarkIcon runs.
	 */
	public void setBookmark(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	/**
	 * Makes the bookmark button stop responding to taps and drop to 10% opacity, or restores both;
	 * the bookmarked flag is untouched.
	 */
	public void setBookmarkBtnPreviewMode(boolean disableBtn) {

		if (disableBtn) {
			bookmarkToolbar.setClickable(false);
			bookmarkToolbar.setAlpha(.1f);
		} else {
			bookmarkToolbar.setClickable(true);
			bookmarkToolbar.setAlpha(1f);
		}

	}

	public void setBookmarkToolbar(boolean state) {
		bookmarked = state;
	}

	/**
	 * The highlighted icon uses one drawable for both themes; only the plain icon has black and
	 * white variants.
	 */
	public void setFontToolbar(boolean state) {
		fontHighlighted = state;
		fontToolbar.setImageDrawable(getResources().getDrawable(
				state ? resources.getIdentifier("newui_toolbar_font_hl",
						"drawable", packageName) : resources.getIdentifier(
						AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_font_black"
								: "newui_toolbar_font_white", "drawable",
						packageName)));
	}

	/**
	 * A sun icon when highlighted and a moon otherwise, each in the theme's colour.
	 */
	public void setLightToolbar(boolean state) {

		lightHighlighted = state;
		lightToolbar.setImageDrawable(getResources().getDrawable(
				state ? resources.getIdentifier(
						AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_sun_black"
								: "newui_toolbar_sun_white", "drawable",
						packageName) : resources.getIdentifier(
						AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_moon_black"
								: "newui_toolbar_moon_white", "drawable",
						packageName)));
	}

	public void setReaderView(boolean state) {
		readerView = state;
	}

	public void setShareToolbar(boolean state) {
		shareHighlighted = state;
		shareToolbar.setImageDrawable(getResources().getDrawable(
				state ? resources.getIdentifier("newui_toolbar_share_hl",
						"drawable", packageName) : resources.getIdentifier(
						AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_share_black"
								: "newui_toolbar_share_white", "drawable",
						packageName)));
	}

	public void setStoryListSize(int size) {
		storyListSize = size;
	}

	public void setToolbarListener(ToolbarListener listener) {
		toolbarListener = listener;
	}

	/**
	 * Stores the flag, then draws the themed text-mode icon for either value of state.
	 */
	public void setViewHighLightToolbar(boolean state) {
		viewHighlighted = state;
		viewToolbar.setImageDrawable(getResources().getDrawable(
				resources.getIdentifier(
						AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_text_black"
								: "newui_toolbar_text_white", "drawable",
						packageName)));

	}

}
