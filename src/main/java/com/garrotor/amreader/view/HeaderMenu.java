/*
 * A header bar of seven icon buttons whose layout, ids and drawables are all looked up by name
 * through ReaderApplication.resources. Settings and About open their dialogs here; the other five
 * clicks go to a ViewStateListener set by the owner. setBlurred switches the bar between main-page
 * and story states. It swaps icons, enables or disables the story-only buttons and writes the
 * shared ReaderApplication.issueListMode flag. show and hide slide the bar in and out. Dialogs are
 * shown through the context's fragment manager, so the context must be a FragmentActivity.
 */
package com.garrotor.amreader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.settings.AboutDialog;
import com.garrotor.amreader.settings.SettingDialog;

public class HeaderMenu extends RelativeLayout implements View.OnClickListener {
	/**
	 * Filled once in initViews from ids in the header_menu layout.
	 */
	public ImageView settingButton, issueListButton, aboutButton, contentMenuButton, bookmarkButton, searchButton, issueViewButton;
	private Context context;
	ViewStateListener listener;

	public HeaderMenu(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public HeaderMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public HeaderMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	/**
	 * Highlights one of the two issue buttons and stores the choice in the static
	 * ReaderApplication.issueListMode: true highlights the list icon, false highlights the view
	 * icon.
	 */
	private void updateIssueIcon(boolean active) {
        Log.d("HeaderMenu", "init image drawable : " + active);
		if (active) {
			ReaderApplication.issueListMode = true;
			issueListButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_issue_list_hl", "drawable", ReaderApplication.packageName));
			issueViewButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_issue_view", "drawable", ReaderApplication.packageName));
		} else {
			issueViewButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_issue_view_hl", "drawable", ReaderApplication.packageName));
			issueListButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_issue_list", "drawable", ReaderApplication.packageName));
			ReaderApplication.issueListMode = false;
		}
	}
	
	private void initViews() {
		// Clickable, so taps on the bar's background are consumed here rather than reaching views
		// underneath.
		setClickable(true);
		// Inflating with this as root attaches the layout's children, which the lookups below
		// depend on. Each id must exist, or the icon and listener calls that follow throw on a
		// null button.
		LayoutInflater.from(context).inflate(ReaderApplication.resources.getIdentifier("header_menu", "layout", ReaderApplication.packageName), this);
		issueListButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("btn_header_menu_issue_list", "id", ReaderApplication.packageName));
		issueViewButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("btn_header_menu_issue_view", "id", ReaderApplication.packageName));
		aboutButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("btn_header_menu_about", "id", ReaderApplication.packageName));
		settingButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("btn_header_menu_setting", "id", ReaderApplication.packageName));
		contentMenuButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("btn_header_menu_content_menu", "id", ReaderApplication.packageName));
		bookmarkButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("btn_header_menu_bookmark", "id", ReaderApplication.packageName));
		searchButton = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("btn_header_menu_search", "id", ReaderApplication.packageName));
		// Default, unhighlighted icons; setBlurred and clicks replace some of them later.
		setIcons();
		
		// One listener serves all seven buttons; onClick tells them apart by id.
		settingButton.setOnClickListener(this);
		issueListButton.setOnClickListener(this);
		issueViewButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		contentMenuButton.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
	}

	private void setIcons() {
		settingButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_setting", "drawable", ReaderApplication.packageName));
		issueListButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_issue_list", "drawable", ReaderApplication.packageName));
		issueViewButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_issue_view", "drawable", ReaderApplication.packageName));
		aboutButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_about", "drawable", ReaderApplication.packageName));
		contentMenuButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_content", "drawable", ReaderApplication.packageName));
		bookmarkButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_bookmark", "drawable", ReaderApplication.packageName));
		searchButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_search", "drawable", ReaderApplication.packageName));
	}

	public void show() {
		// Made visible before the animation starts, so the slide-in is drawn.
		setVisibility(View.VISIBLE);
		startAnimation(AnimationUtils.loadAnimation(context, 
				ReaderApplication.resources.getIdentifier("page_down_show", "anim", ReaderApplication.packageName)));
	}

	/**
	 * True means the main page: the issue list icon is highlighted, and search, content and
	 * bookmark get blurred icons and are disabled. False restores their normal icons, enables them
	 * and highlights the issue view icon through updateIssueIcon.
	 */
	@SuppressLint("NewApi")
	public void setBlurred(boolean isMainPage) {
		updateIssueIcon(isMainPage);
		if (isMainPage) {
			searchButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_search_blur", "drawable", ReaderApplication.packageName));
			contentMenuButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_content_blur", "drawable", ReaderApplication.packageName));
			bookmarkButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_bookmark_blur", "drawable", ReaderApplication.packageName));
			issueViewButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_issue_view", "drawable", ReaderApplication.packageName));
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			}
		} else {
			searchButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_search", "drawable", ReaderApplication.packageName));
			contentMenuButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_content", "drawable", ReaderApplication.packageName));
			bookmarkButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_bookmark", "drawable", ReaderApplication.packageName));
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			}
		}
		// Enabled state follows the same flag as the icons, so a blurred button delivers no
		// clicks.
		contentMenuButton.setEnabled(!isMainPage);
		bookmarkButton.setEnabled(!isMainPage);
		searchButton.setEnabled(isMainPage?false:true);
	}

	public void hide() {
		Animation anim = AnimationUtils.loadAnimation(context, 
				ReaderApplication.resources.getIdentifier("page_down_hide", "anim", ReaderApplication.packageName));
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Visibility changes only once the animation ends, so the bar stays drawn while
				// sliding out; INVISIBLE keeps its layout space.
				setVisibility(View.INVISIBLE);
			}
		});
		startAnimation(anim);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == settingButton.getId()) {
			// The highlighted icon is set on every click, but the dialog opens only when no
			// fragment tagged "Setting Dialog" exists, so repeated taps do not stack dialogs.
			// Before showing, the button and the activity are registered with ReaderApplication.
			settingButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_setting_hl", "drawable", ReaderApplication.packageName));
			if (((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("Setting Dialog") == null) {
                ReaderApplication.getInstance().setActiveButton(settingButton);
                ReaderApplication.getInstance().setCurrentActivity(((FragmentActivity) context));
				DialogFragment dialog = new SettingDialog();
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "Setting Dialog");
			}
		}
		if (id == aboutButton.getId()) {
			aboutButton.setImageResource(ReaderApplication.resources.getIdentifier("ic_about_hl", "drawable", ReaderApplication.packageName));
			// Same guard for About; here only the active button is recorded.
			if (((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("About Dialog") == null) {
                ReaderApplication.getInstance().setActiveButton(aboutButton);
                DialogFragment dialog = new AboutDialog();
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "About Dialog");
			}
		}
		// Settings and About work without a listener, but the other buttons do nothing unless one
		// is set.
		if (listener != null) {
			// This is an else-if chain, so at most one listener method runs per click.
			if (id == issueListButton.getId()) {
				listener.onIssueListClick();
			} else if (id == issueViewButton.getId()) {
				listener.onIssueViewClick();
			} else if (id == contentMenuButton.getId()) {
				listener.onContentClick();
			} else if (id == bookmarkButton.getId()) {
				listener.onBookmarkMenuClick();
			} else if (id == searchButton.getId()) {
				listener.onSearchClick();
			}
		}
	}

	/**
	 * Passing null makes the five listener-driven buttons do nothing again.
	 */
	public void setOnHeaderMenuListener(ViewStateListener listener) {
		this.listener = listener;
	}

}
