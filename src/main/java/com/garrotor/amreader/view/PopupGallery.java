/*
 * Shows a story's images full-screen in a translucent dialog, paged by a ZoomableGallery whose
 * adapter reads files from a per-issue, per-story cache directory. The constructor builds the
 * dialog and views, registers a Handler with a task dispatcher, and sorts the images chosen by the
 * clicked url into a primary and a secondary list. show() then uses the secondary list in
 * landscape and the primary one otherwise, rebuilds the adapter and shows page 0. Messages with
 * what 20 carry a page index that updates the counter and caption, and hide() drops the handler
 * and empties the lists.
 */
package com.garrotor.amreader.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.GalleryPagerAdapter;
import com.garrotor.amreader.controller.DefaultTaskDispatcher;
import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.model.StoryElement;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PopupGallery implements Callback, OnClickListener {
	Context context;
	Dialog dialog;
	ArrayList<StoryElement> primaryImages, secondaryImages, currentImages;
	ZoomableGallery gallery;
	ImageView infoButton, backButton;
	TextView countView, captionView;
	ReaderApplication app;
	Story story;
	String cacheDir;
	boolean visible = false;
	private Drawable defaultInfoIcon;
	private Handler handler;
	private EventDispatcher dispatcher;
	GalleryPagerAdapter galleryAdapter;

	/* ===== Initializing ===== */
	public PopupGallery(Context context, Story story, String currentIssue, String clickedImage) {
		this.context = context;
		this.story = story;
		// cacheDir must exist before initViews hands it to the first adapter, and loadImages needs
		// the lists that initViews creates.
		cacheDir = buildCacheDir(story, currentIssue);
		initViews();
		initDispatcher();
		loadImages(clickedImage);
	}

	private String buildCacheDir(Story currentStory, String currentIssue) {
		// Empty when either input is null; for issue "42" and story id "7" the result is the
		// storage root followed by "/issue/42/7/".
		String dir = "";
		if (currentStory == null || currentIssue == null) {
			Log.e("PopupGallery", "Fail to set cache directory, story=" + currentStory + ", issue=" + currentIssue);
		} else {
			dir = ReaderApplication.getInstance().getStorageRoot() + "/issue/" + currentIssue + "/" + currentStory.getId() + "/";
		}
		return dir;
	}

	/* ===== Visual ===== */

	private void showPage(int i) {
		// An empty list leaves the counter and caption unchanged. i+1 is summed as an int before
		// "/" is appended, so page 0 of five reads "1/5".
		if (currentImages != null && currentImages.size() > 0 && currentImages.get(i) != null) {
			String caption = currentImages.get(i).getCaption();
			infoButton.setVisibility(caption.isEmpty() ? View.GONE : View.VISIBLE);
			countView.setText(i+1 + "/" + currentImages.size());
			captionView.setText(Html.fromHtml(caption));
		}
	}

	/**
	 * Appends without clearing the lists, so callers clear them first, as loadImages does.
	 */
	private void loadImagesByStory(Story story) {
		Log.d("PopupGalleryNew", "setImageListsByStory with story=" + story.getId());
		ArrayList<StoryElement> images = story.getGalleryImages();
		if (images != null && images.size() > 0) {
			for (int i=0; i < images.size(); i++) {
				if (images.get(i).isPrimary()) {
					primaryImages.add(images.get(i));
				} else {
					secondaryImages.add(images.get(i));
				}
			}
		}
	}

	private void collectImagesById(ArrayList<StoryElement> images, String imageId) {
		// Records at most two positions whose id equals imageId, then files each by its primary
		// flag; with matches at 3 and 7 the scan stops at 7 and both are added.
		int[] index = new int[2];
		int i, count=0;
		for (i=0; i<images.size(); i++) {
			if (images.get(i).getId().equals(imageId)) {
				index[count] = i;
				count++;
			}
			if (count >= 2) {
				break;
			}
		}
		if (count > 0) {
			for (int n = 0; n < count; n++) {
				int idx = index[n];
				if (images.get(idx).isPrimary()) {
					primaryImages.add(images.get(idx));
				} else {
					secondaryImages.add(images.get(idx));
				}
			}
		}
	}

	private void loadImagesByUrl(Story story, String clickedImage) {
		Log.d("PopupGalleryNew", "setImageListsByUrl with url=" + clickedImage);
		// The text after the last '/' is split on '#': ".../img1#img2" gives two ids and loads the
		// whole gallery, ".../img1" gives one id to search for.
		String[] imageIds = clickedImage.substring(clickedImage.lastIndexOf("/") + 1).split("#");
		Log.d("PopupGalleryNew", "imageIds length =" + imageIds.length);
		if (imageIds.length > 1) {  // several ids: show the story's whole gallery
			loadImagesByStory(story);
		} else {
			// Order of search is images, then extra images, then gallery images.
			ArrayList<StoryElement> images = new ArrayList<StoryElement>();
			if (story.getImages() != null && story.getImages().size() > 0) {
				images.addAll(story.getImages());
			}
			if (story.getExtraImages() != null && story.getExtraImages().size() > 0) {
				images.addAll(story.getExtraImages());
			}
			if (story.getGalleryImages() != null && story.getGalleryImages().size() > 0) {
				images.addAll(story.getGalleryImages());
			}

			if (images != null && images.size() > 0) {
				collectImagesById(images, imageIds[0]);
			}
		}
	}

	private void initViews() {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(ReaderApplication.resources.getIdentifier("icInfo", "attr", ReaderApplication.packageName), typedValue, true);
		// Only a non-color attribute value is loaded as a drawable; otherwise defaultInfoIcon
		// stays null.
		if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
			defaultInfoIcon = context.getResources().getDrawable(typedValue.resourceId);
		}
		primaryImages = new ArrayList<StoryElement>();
		secondaryImages = new ArrayList<StoryElement>();
		currentImages = new ArrayList<StoryElement>();

		app = ReaderApplication.getInstance();

		Resources res = context.getResources();
		String packageName =  context.getPackageName();
		View v = LayoutInflater.from(context).inflate(res.getIdentifier("popup_gallery_new", "layout", packageName), null);

		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		// Any dismissal, the back key included, runs hide so the handler is unregistered and the
		// lists are emptied.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hide();
			}
		});
		infoButton = (ImageView) v.findViewById(res.getIdentifier("btn_popup_info", "id", packageName));
		backButton = (ImageView) v.findViewById(res.getIdentifier("btn_popup_back", "id", packageName));
		countView = (TextView) v.findViewById(res.getIdentifier("tv_popup_count", "id", packageName));
		captionView = (TextView) v.findViewById(res.getIdentifier("tv_popup_caption", "id", packageName));
		gallery = (ZoomableGallery) v.findViewById(res.getIdentifier("gallery_pager", "id", packageName));
		galleryAdapter = new GalleryPagerAdapter(context,currentImages, cacheDir);
		gallery.setAdapter(galleryAdapter);
		infoButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

	}

	private void switchImageList() {
		// currentImages becomes an alias of one list, not a copy, so clearing currentImages
		// empties that list too.
		currentImages = ReaderApplication.getInstance().isLandscape() ? secondaryImages : primaryImages;
		resetGalleryAdapter();
	}

	private void resetGalleryAdapter() {
		if (galleryAdapter != null) {
			galleryAdapter.release();
			galleryAdapter = null;
		}
		galleryAdapter = new GalleryPagerAdapter(context, currentImages, cacheDir);
		gallery.setAdapter(galleryAdapter);
	}

	/*  ===== Utilities ===== */

	public void refresh() {
		if (dialog != null && visible) {
			switchImageList();
		}
	}

	public void loadImages(String url) {
		// All lists are cleared first, so a null story or empty url leaves nothing to show.
		primaryImages.clear();
		secondaryImages.clear();
		currentImages.clear();

		if (story == null || url == null || url.isEmpty()) {
			Log.e("PopupGallery", "Fail to show PopupGallery, story=" + story);
		} else {
			String[] parts = url.split("/");
			// A url that splits into exactly six '/' segments loads the whole gallery; any other
			// count goes to id matching.
			if (parts.length == 6) {
				loadImagesByStory(story);
			} else {
				loadImagesByUrl(story, url);
			}
			Log.d("PopupGalleryNew", "list of images: " + primaryImages);
		}
	}

	public void initDispatcher() {
		dispatcher = new DefaultTaskDispatcher();
		// The Handler uses the calling thread's looper; show calls this again, so each showing
		// gets a fresh dispatcher and handler.
		handler = new Handler(this);
		dispatcher.addHandler(handler);
	}

	public void show() {
		if (dialog != null) {
			// The list is chosen and the adapter rebuilt before showPage(0) reads currentImages.
			initDispatcher();
			switchImageList();
			showPage(0);
			dialog.show();
			visible = true;
		}
	}

	public void hide() {
		// Reached from the back button and from the dismiss listener alike.
		dispatcher.removeHandler(handler);
		dispatcher.clearHandlers();
		if (dialog != null) {
			currentImages.clear();
			primaryImages.clear();
			secondaryImages.clear();
			dialog.dismiss();
			visible = false;
		}
	}

	/* ===== Handling ===== */

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 20:
			int page = (Integer) msg.obj;
			showPage(page);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == backButton.getId()) {
			hide();
		} else if (v.getId() == infoButton.getId()) {
			// Hiding the caption restores the theme icon; showing it swaps in the highlighted
			// caption drawable.
			if (captionView.isShown()) {
				captionView.setVisibility(View.GONE);
				infoButton.setImageDrawable(defaultInfoIcon);
			} else {
				captionView.setVisibility(View.VISIBLE);
				infoButton.setImageDrawable(context.getResources().getDrawable(ReaderApplication.resources.getIdentifier("newui_image_caption_ic_hl", "drawable", ReaderApplication.packageName)));
			}
		}
	}
}
