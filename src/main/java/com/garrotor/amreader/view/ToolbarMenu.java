/*
 * A row of four image buttons (view, font, bookmark and share) whose on/off flags live in this
 * view and are mirrored into their icons. Each tap flips a flag and reports the new value to a
 * ToolbarListener. That listener is the hosting context, cast in every constructor, so the context
 * must implement ToolbarListener or construction throws ClassCastException. setReaderLayout
 * switches sizes and icons and records readerView, which updateBookmarkIcon reads when it chooses
 * between the highlight flag and the bookmark flag. The plain setters change state without calling
 * the listener.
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

import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.listener.ToolbarListener;

/**
 * Toolbar with view, font, bookmark and share buttons.
 */
public class ToolbarMenu extends LinearLayout implements View.OnClickListener {
	/**
	 * String tag for logging
	 */
	final String TAG = "ToolbarMenu";
	/**
	 * onClick flips these flags before notifying the listener; the setters below assign them
	 * silently.
	 */
	boolean viewerOn = false;
	boolean fontOn = false;
	boolean bookmarkOn = false;
	boolean shareOn = false;

	/**
	 * The sizes are in dp and are multiplied by ReaderActivity.density in setReaderLayout.
	 */
	private final int baseWidth = 200;
	private final int baseHeight = 50;

	// story list size
	private int storyListSize = 0;

	// true if this is for reader view
	private boolean readerView = false;
	/**
	 * Holds the last isHighlight passed to updateBookmarkIcon, which a bookmark tap reuses when it
	 * redraws the icon.
	 */
	private boolean highlighted = false;

	ToolbarListener listener;

	Context context;

	Resources resources;

	String packageName;

	ImageView viewButton;
	ImageView fontButton;
	ImageView bookmarkButton;
	ImageView shareButton;

	LinearLayout fontLayout;
	LinearLayout viewLayout;

	public ToolbarMenu(Context context) {
		super(context);
		this.context = context;
		listener = (ToolbarListener) context;
		initViews();
	}

	public ToolbarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		listener = (ToolbarListener) context;
		initViews();
	}

	public ToolbarMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		listener = (ToolbarListener) context;
		initViews();
	}

	/**
	 * Inflates "toolbar_layout" into this view, then looks up the four buttons and the two wrapper
	 * layouts whose visibility setReaderLayout controls.
	 */
	private void initViews() {
		resources = context.getResources();
		packageName = context.getPackageName();
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(resources.getIdentifier("toolbar_layout", "layout", packageName), this);

		viewButton = (ImageView) findViewById(resources.getIdentifier("view_toolbar", "id", packageName));
		fontButton = (ImageView) findViewById(resources.getIdentifier("font_toolbar", "id", packageName));
		bookmarkButton = (ImageView) findViewById(resources.getIdentifier(
				"bookmark_toolbar", "id", packageName));
		shareButton = (ImageView) findViewById(resources.getIdentifier("share_toolbar", "id", packageName));

		fontLayout = (LinearLayout) findViewById(resources.getIdentifier("font_toolbar_layout", "id", packageName));
		viewLayout = (LinearLayout) findViewById(resources.getIdentifier("view_toolbar_layout", "id", packageName));

		viewButton.setOnClickListener(this);
		fontButton.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

	}

	/**
	 * Only a VISIBLE toolbar changes; one that is INVISIBLE stays INVISIBLE rather than becoming
	 * GONE.
	 */
	public void hide() {
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.GONE);
		}
	}

	/**
	 * All three arguments are stored first. Outside reader view with more than one story, the icon
	 * follows isHighlight; otherwise it follows isBookmark. For example, with storyListSize 3 and
	 * readerView false, isBookmark true and isHighlight false give the plain icon; with
	 * storyListSize 1 the same call gives the highlighted icon.
	 */
	public void updateBookmarkIcon(int storyListSize, boolean isBookmark,
			boolean isHighlight) {
		this.bookmarkOn = isBookmark;
		this.highlighted = isHighlight;
		this.storyListSize = storyListSize;
		if (this.storyListSize > 1 && !this.readerView) {
			bookmarkButton.setImageDrawable(isHighlight ? getResources()
					.getDrawable(resources.getIdentifier(
							"bookmark_hl_toolbar", "drawable", packageName))
					: getResources().getDrawable(resources.getIdentifier(
							"bookmark_toolbar", "drawable", packageName)));
		} else {
			bookmarkButton
					.setImageDrawable(isBookmark ? getResources().getDrawable(
							resources.getIdentifier("bookmark_hl_toolbar",
									"drawable", packageName)) : getResources()
							.getDrawable(resources.getIdentifier(
									"bookmark_toolbar", "drawable",
									packageName)));
		}
	}

	/**
	 * Changes only the enabled state; the icons and flags stay as they are.
	 */
	public void setToolbarsEnabled(boolean enabled) {
		viewButton.setEnabled(enabled);
		fontButton.setEnabled(enabled);
		bookmarkButton.setEnabled(enabled);
		shareButton.setEnabled(enabled);
	}

	/**
	 * Reader view uses the full 200x50 dp and shows the font and view buttons. Otherwise width
	 * drops to 150 dp with the viewer or 100 dp without it. At density 1.5 that is 225x75 or 150x75 px,
	 * truncated by the int cast.
	 */
	public void setReaderLayout(boolean isReaderView, boolean isViewer) {
		int widthPixels = (int) (baseWidth * ReaderActivity.density);
		int heightPixels = (int) (baseHeight * ReaderActivity.density);
		this.readerView = isReaderView;
		if (isReaderView) {
			viewButton.setImageDrawable(getResources().getDrawable(
					resources.getIdentifier("page_toolbar", "drawable",
							packageName)));
			fontLayout.setVisibility(View.VISIBLE);
			viewLayout.setVisibility(View.VISIBLE);
			Log.d(TAG, "Toolbar => size : " + widthPixels + "=" + heightPixels);
			// Inside this LinearLayout subclass, LayoutParams refers to LinearLayout.LayoutParams.
			setLayoutParams(new LayoutParams(widthPixels, heightPixels));
		} else {
			viewButton.setImageDrawable(getResources().getDrawable(
					resources.getIdentifier("text_toolbar", "drawable",
							packageName)));
			fontLayout.setVisibility(View.GONE);
			// Outside reader view the font wrapper is always hidden, and the view wrapper stays
			// only when a viewer is present.
			viewLayout.setVisibility(isViewer ? View.VISIBLE : View.GONE);
			widthPixels = (int) ((baseWidth - (isViewer ? 50 : 100)) * ReaderActivity.density);
			Log.d(TAG, "Toolbar => size : " + widthPixels + "=" + heightPixels);
			setLayoutParams(new LayoutParams(widthPixels, heightPixels));
		}
	}

	public boolean isBookmarked() {
		return bookmarkOn;
	}

	public ImageView getFontToolbar() {
		return fontButton;
	}

	public ImageView getShareToolbar() {
		return this.shareButton;
	}

	public int getStoryListSize() {
		return this.storyListSize;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each branch runs only when a listener exists, so a tap with no listener changes nothing.
		// The view branch also records an analytics event and passes true as the listener's second
		// argument.
		if (id == viewButton.getId()) {
			if (listener != null) {
				Analytics.trackViewerToggle();
				viewerOn = !viewerOn;
				setViewerToolbar(viewerOn);
				listener.onViewToolbarClick(viewerOn, true);
			}
		} else if (id == fontButton.getId()) {
			if (listener != null) {
				fontOn = !fontOn;
				setFontToolbar(fontOn);
				listener.onFontToolbarClick(fontOn);
			}
		} else if (id == bookmarkButton.getId()) {
			if (listener != null) {
				// The redraw reuses the stored storyListSize and highlighted values. With more
				// than one story outside reader view, the icon still follows the highlight flag
				// even though bookmarkOn has flipped.
				bookmarkOn = !bookmarkOn;
				updateBookmarkIcon(this.storyListSize, bookmarkOn,
						this.highlighted);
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
	 * Stores the flag only; the icon is redrawn only through updateBookmarkIcon.
	 */
	public void setBookmark(boolean isBookmark) {
		this.bookmarkOn = isBookmark;
	}

	public void setBookmarkToolbar(boolean isOn) {
		this.bookmarkOn = isOn;
	}

	public void setFontToolbar(boolean isOn) {
		this.fontOn = isOn;
		fontButton.setImageDrawable(isOn ? getResources().getDrawable(
				resources.getIdentifier("font_hl_toolbar", "drawable",
						packageName)) : getResources().getDrawable(
				resources.getIdentifier("font_toolbar", "drawable",
						packageName)));
	}

	/**
	 * Records the flag without touching layout or icons, unlike setReaderLayout.
	 */
	public void setReaderView(boolean readerView) {
		this.readerView = readerView;
	}

	public void setShareToolbar(boolean isOn) {
		this.shareOn = isOn;
		shareButton.setImageDrawable(isOn ? getResources().getDrawable(
				resources.getIdentifier("share_hl_toolbar", "drawable",
						packageName)) : getResources().getDrawable(
				resources.getIdentifier("share_toolbar", "drawable",
						packageName)));
	}

	/**
	 * Stores the size without redrawing; it takes effect at the next updateBookmarkIcon call or
	 * bookmark tap.
	 */
	public void setStoryListSize(int storyListSize) {
		this.storyListSize = storyListSize;
	}

	public void setViewerToolbar(boolean isOn) {
		this.viewerOn = isOn;
		viewButton.setImageDrawable(isOn ? getResources().getDrawable(
				resources.getIdentifier("text_hl_toolbar", "drawable",
						packageName)) : getResources().getDrawable(
				resources.getIdentifier("text_toolbar", "drawable",
						packageName)));
	}
}
