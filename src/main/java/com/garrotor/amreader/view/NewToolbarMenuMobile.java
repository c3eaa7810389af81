/*
 * A smaller toolbar variant with four icons (light, font, bookmark, share) that inflates the same
 * layout name and resolves every resource through ReaderApplication.resources and
 * ReaderApplication.packageName. A light, font or share click flips that icon's highlight flag,
 * redraws it through its setter, and passes the new value to the ToolbarListener. The bookmark
 * icon keeps no state of its own: its drawable is set from outside through setBookmarkToolbar, and
 * a click only reports bookmarkHighlighted. The listener comes from a Fragment cast to
 * ToolbarListener, so the fragment must implement that interface.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.ToolbarListener;

public class NewToolbarMenuMobile extends LinearLayout implements View.OnClickListener {
final String TAG = "ToolbarMenu";
	
	private final int toolbarWidth = 160;
	
	/** TOOLBAR LISTENER */
	ToolbarListener toolbarListener;
  
	Context context;
	
	/** TOOLBAR ICONS */
	ImageView fontToolbar;
	ImageView bookmarkToolbar;
	ImageView shareToolbar;
	ImageView lightToolbar;
	
	LinearLayout toolbarLayout;
	
	/**
	 * Highlight flags mirror each icon's drawn state so a click toggles from what the user sees.
	 */
	boolean viewHighlighted = false;
	boolean fontHighlighted = false;
	boolean bookmarkHighlighted = false;
	boolean shareHighlighted = false;
    boolean lightHighlighted = false;
	
	private final int toolbarHeight = 40;
	private int storyListSize = 0;

	private boolean readerView = false;
	private boolean bookmarkFull = false;
	
	public NewToolbarMenuMobile(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	public NewToolbarMenuMobile(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	public NewToolbarMenuMobile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	private void initViews() {
		// Only four icons are looked up; any view icon in this layout is left without a click
		// handler.
		LayoutInflater.from(context).inflate(ReaderApplication.resources.getIdentifier("newui_toolbar_layout", "layout", ReaderApplication.packageName), this);

        lightToolbar = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("light_toolbar", "id", ReaderApplication.packageName));
		fontToolbar = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("font_toolbar", "id", ReaderApplication.packageName));
		bookmarkToolbar = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("bookmark_toolbar", "id", ReaderApplication.packageName));
		shareToolbar = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("share_toolbar", "id", ReaderApplication.packageName));
		
		toolbarLayout = (LinearLayout) findViewById(ReaderApplication.getResourceId("toolbar_layout", "id"));
	
		 // resolveAttribute with resolveRefs true follows references, so typedValue.resourceId
		 // holds the drawable or colour resource the theme gives for headerBackground.
		 TypedValue typedValue = new TypedValue();
		  
	       context.getTheme().resolveAttribute(
	              ReaderApplication.resources.getIdentifier("headerBackground", "attr", ReaderApplication.packageName),
	              typedValue, true);

	        // Any exception thrown while applying the theme background is swallowed, leaving the
	        // background the layout defined.
	        try {
	               toolbarLayout.setBackgroundResource(typedValue.resourceId);
	        } catch (Exception e) {
	         }
		
		lightToolbar.setOnClickListener(this);
		fontToolbar.setOnClickListener(this);
		bookmarkToolbar.setOnClickListener(this);
		shareToolbar.setOnClickListener(this);
		
	}

	/**
	 * Clears the font and share highlights; light keeps its state.
	 */
	public void reset() {
		setFontToolbar(false);
		setShareToolbar(false);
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

	/**
	 * Clicks are ignored while no listener is set; otherwise each branch updates the flag and icon
	 * first and notifies the listener last.
	 */
	@Override
	public void onClick(View v) {
	
		int id = v.getId();
		
		if (id == lightToolbar.getId()) { /** LIGHTING ICON CLICKED */
			if (toolbarListener != null) {
                lightHighlighted = lightHighlighted ? false : true;
                setLightToolbar(lightHighlighted);
				toolbarListener.onLightToolbarClick(lightHighlighted);
			}
		} else if (id == fontToolbar.getId()) { /** FONT ICON CLICKED */
			if (toolbarListener != null) {
                fontHighlighted = fontHighlighted ? false : true;
                setFontToolbar(fontHighlighted);
				toolbarListener.onFontToolbarClick(fontHighlighted);
			}

		} else if (id == bookmarkToolbar.getId()) { /** BOOKMARK ICON CLICKED */
			if (toolbarListener != null) {
				// Reports the flag as it stands; this class never reassigns bookmarkHighlighted,
				// so it stays at its initial false unless other code changes it.
				toolbarListener.onBookmarkToolbarClick(bookmarkHighlighted);
			}

		} else if (id == shareToolbar.getId()) { /** SHARE ICON CLICKED */
			if (toolbarListener != null) {
                shareHighlighted = shareHighlighted ? false : true;
                setShareToolbar(shareHighlighted);
				toolbarListener.onShareToolbarClick(shareHighlighted);
			}
		}
	}

	/**
	 * Besides choosing the full or themed empty icon, makes the button tappable and fully opaque
	 * again; state is not stored.
	 */
	public void setBookmarkToolbar(boolean state) {
		bookmarkToolbar.setClickable(true);
		bookmarkToolbar.setAlpha(1f);
		bookmarkToolbar.setImageDrawable(getResources().getDrawable(state ? ReaderApplication.resources.getIdentifier("newui_toolbar_bookmark_hl_full", "drawable", ReaderApplication.packageName) : ReaderApplication.resources.getIdentifier(AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_bookmark_black" : "newui_toolbar_bookmark_white", "drawable", ReaderApplication.packageName)));
	}
	
	public void setFontToolbar(boolean state) {
		fontHighlighted = state;
		fontToolbar.setImageDrawable(getResources().getDrawable(state ? ReaderApplication.resources.getIdentifier("newui_toolbar_font_hl", "drawable", ReaderApplication.packageName) : ReaderApplication.resources.getIdentifier(AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_font_black" : "newui_toolbar_font_white", "drawable", ReaderApplication.packageName)));
	}

    public void setLightToolbar(boolean state) {
        lightHighlighted = state;
    	// A sun icon when highlighted and a moon otherwise, each with a black or white variant by
    	// theme.
    	lightToolbar.setImageDrawable(getResources().getDrawable(lightHighlighted ? ReaderApplication.resources.getIdentifier(AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_sun_black" : "newui_toolbar_sun_white", "drawable", ReaderApplication.packageName) : ReaderApplication.resources.getIdentifier(AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_moon_black" : "newui_toolbar_moon_white", "drawable", ReaderApplication.packageName)));
    }
	

	/**
	 * Only records the flag; nothing in this class reads it.
	 */
	public void setReaderView(boolean state) {
		readerView = state;
	}
	
	public void setShareToolbar(boolean state) {
		shareHighlighted = state;
		shareToolbar.setImageDrawable(getResources().getDrawable(state ? ReaderApplication.resources.getIdentifier("newui_toolbar_share_hl", "drawable", ReaderApplication.packageName) : ReaderApplication.resources.getIdentifier(AppConfig.currentTheme == AppConfig.lightTheme ? "newui_toolbar_share_black" : "newui_toolbar_share_white", "drawable", ReaderApplication.packageName)));
	}

	public void setStoryListSize(int size) {
		storyListSize = size;
	}

	/**
	 * Throws ClassCastException if the fragment does not implement ToolbarListener; passing null
	 * clears the listener and disables click handling.
	 */
	public void setToolbarListener(Fragment fragment) {
		toolbarListener = (ToolbarListener) fragment;
	}

	
}
