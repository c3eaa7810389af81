/*
 * A four-button toolbar whose tap handling begins only after setToolbarListener installs a
 * Fragment as the ToolbarListener. Light, font and share taps flip their flags, redraw their icons
 * and report the new value. The bookmark tap reports bookmarkOn without toggling it, and its icon
 * changes only through setBookmarkToolbar. Every id and drawable is looked up through
 * ReaderApplication.packageName.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.ToolbarListener;

/**
 * Inflates the same "toolbar_layout" through ReaderApplication.resources. The "view_toolbar"
 * slot acts as the light toggle here.
 */
public class ToolbarMenuMobile extends LinearLayout implements View.OnClickListener {
	final String TAG = "ToolbarMenu";
	/**
	 * viewerOn is changed only by setViewerToolbar, and readerView only by setReaderView and
	 * setViewToolbar.
	 */
	boolean viewerOn = false;
	boolean fontOn = false;
	boolean bookmarkOn = false;
	boolean shareOn = false;
	boolean lightOn = false;

	// story list size
	private int storyListSize = 0;

	/**
	 * These sizes are in dp and are multiplied by ReaderActivity.density in setViewToolbar.
	 */
	private final int baseWidth = 200;
	private final int baseHeight = 45;

	private boolean readerView = false;
	private boolean hasStarted = false;

	ToolbarListener listener;
	
	Context context;

	ImageView lightButton;
	ImageView fontButton;
	ImageView bookmarkButton;
	ImageView shareButton;

	/**
	 * None of the constructors sets a listener, so taps are ignored until setToolbarListener runs.
	 */
	public ToolbarMenuMobile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	public ToolbarMenuMobile(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public ToolbarMenuMobile(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(
				ReaderApplication.resources.getIdentifier("toolbar_layout", "layout", ReaderApplication.packageName),
				this);

		lightButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier(
				"view_toolbar", "id", ReaderApplication.packageName));
		fontButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("font_toolbar",
				"id", ReaderApplication.packageName));
		bookmarkButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier(
				"bookmark_toolbar", "id", ReaderApplication.packageName));
		shareButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("share_toolbar",
				"id", ReaderApplication.packageName));

		lightButton.setOnClickListener(this);
		fontButton.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
	}

	public ImageView getFontToolbar() {
		return fontButton;
	}

	public ImageView getShareToolbar() {
		return shareButton;
	}

	public int getStoryListSize() {
		return this.storyListSize;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each branch runs only when a listener is set.
		if (id == lightButton.getId()) {
			if (listener != null) {
				lightOn = !lightOn;
				setLightToolbar(lightOn);
				listener.onLightToolbarClick(lightOn);
			}
		} else if (id == fontButton.getId()) {
			if (listener != null) {
				fontOn = !fontOn;
				setFontToolbar(fontOn);
				listener.onFontToolbarClick(fontOn);
			}
		} else if (id == bookmarkButton.getId()) {
			if (listener != null) {
				// Reports the current bookmarkOn flag as it stands; nothing here flips it.
				listener.onBookmarkToolbarClick(bookmarkOn);
			}
		} else if (id == shareButton.getId()) {
			if (listener != null) {
				shareOn = !shareOn;
				setShareToolbar(shareOn);
				listener.onShareToolbarClick(shareOn);
			}
		}
	}

	/**
	 * Sets the icon only; no flag is stored, so the value onClick reports stays unchanged.
	 */
	public void setBookmarkToolbar(boolean isHighlight) {
		bookmarkButton.setImageDrawable(isHighlight ? getResources().getDrawable(
				ReaderApplication.resources.getIdentifier("bookmark_menu_ic_hl_lib", "drawable",
						ReaderApplication.packageName))
				: getResources().getDrawable(
						ReaderApplication.resources.getIdentifier("bookmark_menu_ic_lib", "drawable",
								ReaderApplication.packageName)));
	}

	public void setFontToolbar(boolean isOn) {
		this.fontOn = isOn;
		fontButton.setImageDrawable(isOn ? getResources().getDrawable(
				ReaderApplication.resources.getIdentifier("adjust_font_ic_hl_lib", "drawable",
						ReaderApplication.packageName)) : getResources().getDrawable(
				ReaderApplication.resources
						.getIdentifier("adjust_font_ic_lib", "drawable", ReaderApplication.packageName)));
	}

	/**
	 * Reads lightOn after assigning it, so the icon always matches isOn.
	 */
	public void setLightToolbar(boolean isOn) {
		this.lightOn = isOn;
		lightButton.setImageDrawable(lightOn ? getResources().getDrawable(
				ReaderApplication.resources
						.getIdentifier("adjust_sun_ic_lib", "drawable", ReaderApplication.packageName))
				: getResources().getDrawable(
						ReaderApplication.resources.getIdentifier("adjust_light_ic_lib",
								"drawable", ReaderApplication.packageName)));
	}

	public void setReaderView(boolean readerView) {
		this.readerView = readerView;
	}

	public void setShareToolbar(boolean isOn) {
		this.shareOn = isOn;
		shareButton.setImageDrawable(isOn ? getResources().getDrawable(
				ReaderApplication.resources.getIdentifier("share_menu_ic_hl_lib", "drawable",
						ReaderApplication.packageName)) : getResources().getDrawable(
				ReaderApplication.resources.getIdentifier("share_menu_ic_lib", "drawable",
						ReaderApplication.packageName)));
	}

	public void setStoryListSize(int storyListSize) {
		this.storyListSize = storyListSize;
	}
	
	/**
	 * The fragment must implement ToolbarListener or the cast throws ClassCastException; null
	 * passes the cast and switches tap handling off.
	 */
	public void setToolbarListener(Fragment listener) {
		this.listener = (ToolbarListener)listener;
	}

	/**
	 * Reader view uses the full 200x45 dp; otherwise the width drops to 155 dp. At density 2 that
	 * gives 400x90 or 310x90 px. The icon goes into the light slot, and a later setLightToolbar or
	 * setViewerToolbar replaces it.
	 */
	public void setViewToolbar(boolean isReaderView) {
		int widthPixels = (int) (baseWidth * ReaderActivity.density);
		int heightPixels = (int) (baseHeight * ReaderActivity.density);
		this.readerView = isReaderView;
		if (isReaderView) {
			lightButton.setImageDrawable(getResources().getDrawable(
					ReaderApplication.resources.getIdentifier("page_toolbar", "drawable",
							ReaderApplication.packageName)));
			Log.d(TAG, "Toolbar => size : " + widthPixels + "=" + heightPixels);
			setLayoutParams(new LayoutParams(widthPixels, heightPixels));
		} else {
			lightButton.setImageDrawable(getResources().getDrawable(
					ReaderApplication.resources.getIdentifier("text_toolbar", "drawable",
							ReaderApplication.packageName)));
			widthPixels = (int) ((baseWidth - 45) * ReaderActivity.density);
			Log.d(TAG, "Toolbar => size : " + widthPixels + "=" + heightPixels);
			setLayoutParams(new LayoutParams(widthPixels, heightPixels));
		}

	}

	/**
	 * Shares the light button slot with setLightToolbar and setViewToolbar; whichever of them runs
	 * last decides the icon shown.
	 */
	public void setViewerToolbar(boolean isOn) {
		this.viewerOn = isOn;
		lightButton.setImageDrawable(isOn ? getResources().getDrawable(
				ReaderApplication.resources.getIdentifier("text_hl_toolbar", "drawable",
						ReaderApplication.packageName)) : getResources().getDrawable(
				ReaderApplication.resources
						.getIdentifier("text_toolbar", "drawable", ReaderApplication.packageName)));
	}
}
