/*
 * Hosts every screen of the reader as a fragment in the content frame; showFragment adds each one
 * to the back stack under its SlidingMenuItems key, or pops back to a top-level screen that
 * already exists instead of adding it twice. Each back-stack change runs switchToTag, which
 * records the tag, lays the frame out below or over the header, sets the header's state and title
 * and, on large screens, the orientation. The open issue and reading position live in fields that
 * outlive the reader fragment; they go into the arguments when a reader is created and are saved
 * and restored with the instance state. Calls from the menus, header and other fragments arrive
 * through the listener interfaces, and many are forwarded to the fragment under the READER tag,
 * whose class depends on device type and reading mode. onCreate must run first: it registers the
 * event handler and finds the header and menu fragments that the other methods use.
 */
package com.garrotor.amreader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ReadingMode;
import com.garrotor.amreader.adapter.HeaderListener;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.fragment.BaseIssueFragment;
import com.garrotor.amreader.fragment.BookmarkStore;
import com.garrotor.amreader.fragment.FragmentListener;
import com.garrotor.amreader.fragment.HeaderState;
import com.garrotor.amreader.fragment.LatestNewsFragment;
import com.garrotor.amreader.fragment.LatestNewsListFragment;
import com.garrotor.amreader.fragment.LibraryFragment;
import com.garrotor.amreader.fragment.MarkerListener;
import com.garrotor.amreader.fragment.MoreMagazinesFragment;
import com.garrotor.amreader.fragment.NavigationListener;
import com.garrotor.amreader.fragment.NewHeaderMenuFragment;
import com.garrotor.amreader.fragment.NewsArticleFragment;
import com.garrotor.amreader.fragment.PdfIssueFragment;
import com.garrotor.amreader.fragment.ReaderFragment;
import com.garrotor.amreader.fragment.ReaderListener;
import com.garrotor.amreader.fragment.ReaderPageListener;
import com.garrotor.amreader.fragment.SearchFragment;
import com.garrotor.amreader.fragment.ShareListener;
import com.garrotor.amreader.fragment.SlideMenuSearch;
import com.garrotor.amreader.fragment.SlidingMenuFragment;
import com.garrotor.amreader.listener.ContentListener;
import com.garrotor.amreader.listener.OnStorySelectedListener;
import com.garrotor.amreader.listener.ReaderActions;
import com.garrotor.amreader.listener.ReaderHost;
import com.garrotor.amreader.listener.ReaderSettingsListener;
import com.garrotor.amreader.listener.ReaderToolbarHost;
import com.garrotor.amreader.listener.SearchListener;
import com.garrotor.amreader.listener.SettingsNavigator;
import com.garrotor.amreader.listener.ShareToolbarListener;
import com.garrotor.amreader.listener.StoryNavigator;
import com.garrotor.amreader.listener.StorySelector;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.NewsArticle;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.model.SupportTopic;
import com.garrotor.amreader.model.UserInfo;
import com.garrotor.amreader.settings.AboutFragment;
import com.garrotor.amreader.settings.AccountCallback;
import com.garrotor.amreader.settings.AccountListener;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.settings.DataFragment;
import com.garrotor.amreader.settings.FontSettingsFragment;
import com.garrotor.amreader.settings.HowToNavigateFragment;
import com.garrotor.amreader.settings.LoginSettingsFragment;
import com.garrotor.amreader.settings.LoginStateCallback;
import com.garrotor.amreader.settings.ManageStorageFragment;
import com.garrotor.amreader.settings.ResultDispatcher;
import com.garrotor.amreader.settings.SettingsFragment;
import com.garrotor.amreader.settings.SupportFragment;
import com.garrotor.amreader.tracking.EventUploader;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.IntentUtils;
import com.garrotor.amreader.util.LogoutListener;
import com.garrotor.amreader.view.PurchaseListener;
import com.garrotor.amreader.view.SlideMenuListener;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.garrotor.amreader.view.StoryChooserFragment;
import com.garrotor.amreader.view.StoryChooserListener;
import com.garrotor.amreader.view.ZinioContentMenu;
import com.garrotor.amreader.view.issueitem.IssueItemListener;
import com.garrotor.amreader.view.issuelist.IssueListListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/*
 * This class acts as a initier of the application.
 * All the fragments are attached to the content frame by this activity class.
 */
public class HomeActivity extends SlidingFragmentActivity implements Handler.Callback, FragmentManager.OnBackStackChangedListener,
        com.android.tagview.c, HeaderListener, com.garrotor.amreader.listener.HeaderListener, ReaderSettingsListener, ContentListener, StoryNavigator, SearchListener, SettingsNavigator,
        FragmentListener, ReaderListener, ReaderPageListener, ShareListener, MarkerListener, NavigationListener, AccountListener, LoginStateCallback,
        AccountCallback, LogoutListener, IssueItemListener, IssueListListener, StoryChooserListener, SlideMenuListener, PurchaseListener,
        ShareToolbarListener, OnStorySelectedListener, ReaderToolbarHost, ReaderHost {

	/** The log tag. */
	final String logTag = getClass().getSimpleName();

	/**
	 * Registered with the shared event controller in onCreate and removed in onDestroy; since the
	 * activity is its callback, posted events arrive in handleMessage.
	 */
	private Handler handler;

	/** The event bus controller. */
	private EventController eventBus;

	/** The slide menu. */
	private SlidingMenuFragment slideMenu;

	/**
	 * Search box in the menu; setSearchQuery fills it and onSearch tells it about each query after
	 * the results are shown.
	 */
	private SlideMenuSearch slideMenuSearch;
	/** The header menu. */
	NewHeaderMenuFragment headerMenu;

	/** The content frame. */
	private FrameLayout contentFrame;

	/**
	 * Tag of the screen on top, written only by switchToTag after a back-stack change. It starts
	 * empty, so the first showFragment call can never match it.
	 */
	private String currentTag = "";

	/** Layout for the Get started button. */
	private View getStartedLayout;

	/**
	 * Top-level screens. showFragment pops back to one of them when it already exists, and pops
	 * the top entry before adding a screen only when the top is not one of these.
	 */
	private final ArrayList<String> rootTags = new ArrayList<String>();

	/**
	 * Set by openReader and shown as the reader's header title.
	 */
	private String issueName = "";

	/**
	 * Empty when no issue is open. updateHeaderFlag, resetIssue and reopenReader depend on
	 * that.
	 */
	private String issueId = "";

	/**
	 * Story given by the last saveReaderPosition call; a new reader receives it only while
	 * isReaderView is set.
	 */
	private String storyId = "";

	/**
	 * Last position reported by the reader. Zero means none, and showFragment then puts no index
	 * into the reader's arguments; it is reset to zero when openReader or openArticle moves to
	 * another issue.
	 */
	private int storyPosition = 0;

	/**
	 * Reader view flag from saveReaderPosition; when true, showFragment passes it with storyId to
	 * a new reader. openArticle clears it on each call, openReader when the issue changes.
	 */
	private boolean isReaderView = false;

	/**
	 * Preview flag of the open issue, set by openReader, openArticle and a restore; it reaches the
	 * header as the string "true" or "false" and the PDF reader through setPreview.
	 */
	private boolean isPreview = false;

	/**
	 * Set by toggleBookmarkMenu, toggleShareMenu and showViewMenu before their chooser is shown,
	 * and read back through getChooserStories.
	 */
	private List<Story> chooserStories;

	/**
	 * Built together when About is first created, so the privacy and terms screens reuse these
	 * instances; if About was never opened, showFragment builds them on demand.
	 */
	private Fragment termsFragment;
	private Fragment privacyFragment;
	/**
	 * Set by onBackPressed just before finish. ExitCallback reads it when the upload started in
	 * onDestroy completes, clears it and ends the process.
	 */
	boolean exitRequested = false;

	private UserInfo userInfo;
	/**
	 * Created in onCreate, where it loads the saved user; clearSession logs it out and clears it.
	 */
	private AccountManager settingsManager;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started before any other setup and stopped in onDestroy with stopFinishListening.
		startFinishListening();
		// Create the event controller if it does not exist yet
		if (EventController.getInstance() == null) {
			// The new instance is not kept here; the lines below fetch it back through getInstance
			// and call it at once.
			new EventController(this);
		}

		// Cleared again in onDestroy.
		ReaderApplication.homeActivityRunning = true;

		// Register the handler for events
		eventBus = EventController.getInstance();
		// The handler is kept in a field so onDestroy can remove the same instance.
		eventBus.addHandler(handler = new Handler(this));

		// Initialization of Root Tags.This array list will be referred to remove all the stack added in the Fragment Manager
		rootTags.add(SlidingMenuItems.ABOUT);
		rootTags.add(SlidingMenuItems.SETTINGS);
		rootTags.add(SlidingMenuItems.LIBRARY);
		rootTags.add(SlidingMenuItems.READER);
		rootTags.add(SlidingMenuItems.LATEST_NEWS);

		// Setting Theme of the Activity
		int styleID = 0;
		// setTheme has to come before setContentView for the inflated views to take the theme;
		// both styles are looked up by name at run time.
		if (AppConfig.theme == AppConfig.whiteTheme) {
			styleID = getResources().getIdentifier("Theme.White", "style", getPackageName());
		} else {
			styleID = getResources().getIdentifier("Theme.Black", "style", getPackageName());
		}
		setTheme(styleID);

		// Setting content view for the Activity
		setContentView(ReaderApplication.resources.getIdentifier("zinio_home_base", "layout", ReaderApplication.packageName));

		// set the menu view
		setBehindContentView(ReaderApplication.resources.getIdentifier("zinio_menu_frame", "layout", ReaderApplication.packageName));

		// Setting Attributes of the slide Menu
		SlidingMenu menu = getSlidingMenu();
		// Menus on both sides: the left one is the behind view set above, the right one the
		// secondary menu set below.
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setShadowWidthRes(ReaderApplication.resources.getIdentifier("shadow_width", "dimen", ReaderApplication.packageName));
		menu.setBehindOffsetRes(ReaderApplication.resources.getIdentifier("slidingmenu_offset", "dimen", ReaderApplication.packageName));
		// Phones get a panel sized by computeBehindWidth; tablets keep the default width and start
		// with sliding turned off.
		if (!ReaderApplication.getInstance().isTablet()) {
			menu.setBehindWidth(computeBehindWidth());
		} else {
			menu.setSlidingEnabled(false);
		}
		menu.setBehindScrollScale(0);
		menu.setFadeDegree(0.35f);
		menu.setSecondaryMenu(ReaderApplication.resources.getIdentifier("zinio_second_menu_frame", "layout", ReaderApplication.packageName));
		// closeListener and openListener are field initializers declared further down; they
		// already hold their objects here because field initializers run when the activity is
		// constructed, before onCreate. The same open listener serves both menus.
		menu.setOnCloseListener(closeListener);
		menu.setOnOpenListener(openListener);
		menu.setSecondaryOnOpenListner(openListener);

		FragmentManager fm = getSupportFragmentManager();
		// Every later back-stack change runs onBackStackChanged, which keeps currentTag and the
		// header in step with the top screen.
		fm.addOnBackStackChangedListener(this);

		// Setting Layouts for the Activity
		getStartedLayout = findViewById(getResources().getIdentifier("layout_get_started", "id", getPackageName()));
		contentFrame = (FrameLayout) findViewById(ReaderApplication.resources.getIdentifier("content_frame", "id", ReaderApplication.packageName));
		// These three fragments come from the layout itself, not from showFragment; headerMenu and
		// slideMenu are used without null checks in many methods below.
		slideMenu = (SlidingMenuFragment) fm.findFragmentById(ReaderApplication.resources.getIdentifier("frag_slide_menu", "id", ReaderApplication.packageName));
		slideMenuSearch = (SlideMenuSearch) fm.findFragmentById(ReaderApplication.resources.getIdentifier("frag_slide_menu_search", "id", ReaderApplication.packageName));
		headerMenu = (NewHeaderMenuFragment) fm.findFragmentById(ReaderApplication.resources.getIdentifier("frag_header_menu", "id", ReaderApplication.packageName));

		// If application's state is restored
		if (savedInstanceState != null) {
			// @formatter:off
			issueId = savedInstanceState.getString("readIssue", "");
			storyId = savedInstanceState.getString("storyId", "");
			storyPosition = savedInstanceState.getInt("positionStoryPdfView", 0);
			isReaderView = savedInstanceState.getBoolean("isReaderView", false);
			isPreview = savedInstanceState.getBoolean("isPreview", false);
			// @formatter:on

			updateHeaderFlag();
			// On a restore the fragment manager has already rebuilt the back stack; popping to the
			// library entry with flag 0 keeps that entry and drops every screen above it.
			if (fm.getBackStackEntryCount() > 0) {
				try {
					fm.popBackStack(SlidingMenuItems.LIBRARY, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A pop calls onBackStackChanged only when it removes an entry, so the library's tag
				// is set here for a restore with the library alone.
				switchToTag(SlidingMenuItems.LIBRARY);
			}
		}

		// On a fresh start currentTag is empty, so this creates the library and makes it the first
		// back-stack entry; after a restore that reached switchToTag the key equals currentTag and
		// nothing is added.
		showFragment(SlidingMenuItems.LIBRARY, null, false);

		settingsManager = new AccountManager(this);
		userInfo = settingsManager.loadUserInfo();
		// A null result means no saved user, so the menu shows its signed-out state.
		if (userInfo == null) {
			slideMenu.menuList.showSignedOut();
		} else {
			slideMenu.menuList.setSignInState(true, userInfo);
		}
	}

	/**
	 * Width of the phone menu panel: 30% of the screen height in landscape or of the width in
	 * portrait; with 1080 as that side the panel is 324, the int cast dropping any fraction.
	 */
	private int computeBehindWidth() {

		int screenSide = ReaderApplication.getInstance().isLandscape() ? ReaderApplication.getInstance().getScreenHeight() : ReaderApplication.getInstance().getScreenWidth();

		return (int) (screenSide * 0.3f);
	}

	/*
	 * Unregisters the event handler, ends the analytics session and uploads the pending events.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Both are null only if onCreate stopped before registering the handler.
		if (eventBus != null && handler != null) {
			eventBus.removeHandler(handler);
		}

		Analytics.endSession();
		stopFinishListening();
		ReaderApplication.homeActivityRunning = false;

		// The upload runs after the activity is gone; its ExitCallback ends the process only when
		// exitRequested was set in onBackPressed, so a destroy for any other reason leaves the
		// process running.
		EventUploader.upload(new ExitCallback(this));
	}

	/*
	 * Clears the session of the user and resets the slide menu.
	 */
	private void clearSession() {
		// Order: the account manager logs out and forgets the stored user, the app drops its user
		// data, the analytics session ends, event 27 is posted and the menu shows signed-out.
		// onLogout calls this only when no login screen exists to do its own logout.
		settingsManager.logout();
		settingsManager.clear();
		ReaderApplication.getInstance().clearUserData();
		Analytics.endSession();
		EventController.getInstance().sendEvent(27);
		slideMenu.menuList.setSignInState(false, null);
	}

	/**
	 * Both listeners reach into this activity for headerMenu and the sliding menu.
	 */
	private SlidingMenu.OnCloseListener closeListener = new CloseListener(this);

	private SlidingMenu.OnOpenListener openListener = new OpenListener(this);

	@Override
	public void onBackStackChanged() {

		// Called after each executed change. The top entry's name is the key showFragment added it
		// under, so it is the screen's tag.
		FragmentManager fm = getSupportFragmentManager();
		switchToTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
	}

	/**
	 * currentTag is set first, then layout, header and orientation follow, all judged by the same
	 * name.
	 */
	private void switchToTag(String backStackName) {
		currentTag = backStackName;
		updateContentLayout(backStackName);
		updateHeaderState(backStackName);
		// On screens sized "large" the library is held in portrait and every other screen follows
		// the sensor; other sizes keep whatever orientation was requested before.
		if (ReaderApplication.screenSize.equals("large")) {
			if (currentTag.equals(SlidingMenuItems.LIBRARY)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}
	}

	/**
	 * The reader covers the header area (a BELOW anchor of 0 removes the rule), except on tablets
	 * in text mode where it sits below the header; the cast to PdfIssueFragment or ReaderFragment
	 * follows the same device and mode rule showFragment uses to create the reader.
	 */
	private void updateContentLayout(String backStackName) {
		if (backStackName == SlidingMenuItems.READER) {
			if (ReaderApplication.getInstance().isTablet()) {
				if (AppConfig.readingMode != ReadingMode.TEXT_MODE) {
					((RelativeLayout.LayoutParams) contentFrame.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
					((PdfIssueFragment) getSupportFragmentManager().findFragmentByTag(backStackName)).showReader();
				} else {
					((RelativeLayout.LayoutParams) contentFrame.getLayoutParams()).addRule(RelativeLayout.BELOW, headerMenu.getHeaderViewId());
					((ReaderFragment) getSupportFragmentManager().findFragmentByTag(backStackName)).showReader();

				}
			} else {
				((RelativeLayout.LayoutParams) contentFrame.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
				((PdfIssueFragment) getSupportFragmentManager().findFragmentByTag(backStackName)).showReader();
			}

		} else {
			((RelativeLayout.LayoutParams) contentFrame.getLayoutParams()).addRule(RelativeLayout.BELOW, headerMenu.getHeaderViewId());
			// Other screens always show the header; the reader branch leaves its visibility
			// unchanged.
			onHeaderShown();
		}
	}

	/**
	 * Update the header of the Activity as per the fragment which is need to be displayed.
	 * 
	 * @param backStackName
	 *            - The name of the fragment to be displayed.
	 */

	private void updateHeaderState(String backStackName) {
		// Passed as text, the header's second argument for STATE_PDF_VIEW.
		String flagPreview = (isPreview) ? "true" : "false";
		// The library gets the menu toggle and the issue list title.
		if (backStackName == SlidingMenuItems.LIBRARY) {
			headerMenu.setState(HeaderState.STATE_TOGGLE,
					new String[] { getString(ReaderApplication.resources.getIdentifier("issue_list", "string", ReaderApplication.packageName)) });
		} else if (backStackName == SlidingMenuItems.READER || backStackName == SlidingMenuItems.VIEW_MENU || backStackName == SlidingMenuItems.FONT_SETTINGS
				|| backStackName == SlidingMenuItems.BOOKMARK_MENU || backStackName == SlidingMenuItems.SHARE_MENU) {
			// The ternaries below pick title on a tablet and issueName on a phone; tablets in text
			// mode pass no title at all.
			String title = "";

			if (backStackName == SlidingMenuItems.READER) {
				title = issueName;
			} else if (backStackName == SlidingMenuItems.FONT_SETTINGS) {
				title = getString(ReaderApplication.getResourceId("headerSelectFont", "string"));

			} else if (backStackName == SlidingMenuItems.BOOKMARK_MENU) {
				title = getString(ReaderApplication.getResourceId("bookmark_menu_title", "string"));
			} else if (backStackName == SlidingMenuItems.VIEW_MENU) {
				title = getString(ReaderApplication.getResourceId("view_menu_title", "string"));
			} else if (backStackName == SlidingMenuItems.SHARE_MENU) {
				title = getString(ReaderApplication.getResourceId("share_menu_title", "string"));
			}
			// Tablets in text mode also mark the header's font or share button as selected; every
			// overlay screen there gets a back button with no title.
			if (ReaderApplication.getInstance().isTablet()) {
				if (AppConfig.readingMode == ReadingMode.TEXT_MODE) {
					if (backStackName == SlidingMenuItems.FONT_SETTINGS) {
						headerMenu.setFontSelected(true);
					} else if (backStackName == SlidingMenuItems.SHARE_MENU) {
						headerMenu.setShareSelected(true);
					}
					if (backStackName == SlidingMenuItems.READER) {
						headerMenu.setState(HeaderState.STATE_READER_VIEW, new String[0]);
					} else {
						headerMenu.setState(HeaderState.STATE_BACK_NO_TITLE, new String[0]);
					}
				} else {
					// Tablets in PDF mode: the reader shows its title and preview flag, each
					// overlay a back button with its own title.
					if (backStackName == SlidingMenuItems.READER) {
						headerMenu.setState(HeaderState.STATE_PDF_VIEW,
								new String[] { (!ReaderApplication.getInstance().isTablet()) ? issueName : title, flagPreview });
					} else {
						headerMenu.setState(HeaderState.STATE_BACK_PDF, new String[] { (!ReaderApplication.getInstance().isTablet()) ? issueName : title });
					}
				}
			} else {
				// Phones: the reader gets the PDF header with issue name and preview flag, and
				// each overlay screen the back header with the issue name, as both branches below
				// do the same.
				if (backStackName == SlidingMenuItems.READER) {
					headerMenu.setState(HeaderState.STATE_PDF_VIEW,
							new String[] { (!ReaderApplication.getInstance().isTablet()) ? issueName : title, flagPreview });
				} else if (backStackName == SlidingMenuItems.BOOKMARK_MENU || backStackName == SlidingMenuItems.SHARE_MENU) {

					headerMenu.setState(HeaderState.STATE_BACK_PDF, new String[] { (!ReaderApplication.getInstance().isTablet()) ? issueName : title });
				} else {
					headerMenu.setState(HeaderState.STATE_BACK_PDF, new String[] { (!ReaderApplication.getInstance().isTablet()) ? issueName : title });

				}
			}

		} else if (backStackName == SlidingMenuItems.BOOKMARKS) {
			// The second argument tells the header whether a reader is open, as returned by
			// hasReaderFragment. Tablets show a screen title here and in the branches below,
			// while phones show AppConfig.defaultTitle.
			String readerOpen = hasReaderFragment();
			headerMenu.setState(HeaderState.STATE_BOOKMARK, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(AppUtils.getResourceId("my_bookmark", "string")) : AppConfig.defaultTitle, readerOpen });
		} else if (backStackName == SlidingMenuItems.SEARCH) {
			// Search fragment
			String readerOpen = hasReaderFragment();
			headerMenu.setState(HeaderState.STATE_SEARCH, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(AppUtils.getResourceId("search_result", "string")) : AppConfig.defaultTitle, readerOpen });
		} else if (backStackName == SlidingMenuItems.CONTENTS) {
			String readerOpen = hasReaderFragment();
			headerMenu.setState(HeaderState.STATE_CONTENT, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(AppUtils.getResourceId("content_text", "string")) : AppConfig.defaultTitle, readerOpen });
		} else if (backStackName == SlidingMenuItems.MORE_MAGAZINES) {
			// Screens reached from the menu get STATE_TOGGLE; screens entered from another one
			// (news article, settings subpages, subscription) get STATE_BACK.
			headerMenu.setState(HeaderState.STATE_TOGGLE, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(AppUtils.getResourceId("headerMoreMagazinesText", "string")) : AppConfig.defaultTitle });
		} else if (backStackName == SlidingMenuItems.ABOUT) {
			headerMenu.setState(HeaderState.STATE_TOGGLE, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(ReaderApplication.resources.getIdentifier("aboutUs", "string", ReaderApplication.packageName)) : AppConfig.defaultTitle });
		} else if (backStackName == SlidingMenuItems.LATEST_NEWS) {
			headerMenu.setState(HeaderState.STATE_TOGGLE, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(ReaderApplication.resources.getIdentifier("latestNews", "string", ReaderApplication.packageName)) : AppConfig.defaultTitle });
		} else if (backStackName == SlidingMenuItems.NEWS_ARTICLE) {
			headerMenu.setState(HeaderState.STATE_BACK, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(ReaderApplication.resources.getIdentifier("latestNews", "string", ReaderApplication.packageName)) : AppConfig.defaultTitle });
		} else if (backStackName == SlidingMenuItems.SETTINGS) {
			headerMenu.setState(HeaderState.STATE_TOGGLE, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(ReaderApplication.resources.getIdentifier("SettingsText", "string", ReaderApplication.packageName)) : AppConfig.defaultTitle });
		} else if (backStackName == SlidingMenuItems.ACCOUNT_SETTINGS || backStackName == SlidingMenuItems.MANAGE_STORAGE || backStackName == SlidingMenuItems.PRIVACY_POLICY
				|| backStackName == SlidingMenuItems.TERMS_OF_SERVICE || backStackName == SlidingMenuItems.HOW_TO_NAVIGATE) {
			// Name of the string resource holding the title, for the five settings subpages.
			String stackName = "";
			if (backStackName == SlidingMenuItems.ACCOUNT_SETTINGS) {
				stackName = "headerAccountSettings";
			} else if (backStackName == SlidingMenuItems.MANAGE_STORAGE) {
				stackName = "headerManageStorage";
			} else if (backStackName == SlidingMenuItems.PRIVACY_POLICY) {
				stackName = "privacyPolicy";
			} else if (backStackName == SlidingMenuItems.TERMS_OF_SERVICE) {
				stackName = "termsOfService";
			} else if (backStackName == SlidingMenuItems.HOW_TO_NAVIGATE) {
				stackName = "howToNavigate";
			}
			headerMenu.setState(HeaderState.STATE_BACK, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(ReaderApplication.resources.getIdentifier(stackName, "string", ReaderApplication.packageName)) : AppConfig.defaultTitle });
		} else if (backStackName == SlidingMenuItems.SUBSCRIPTION) {

			headerMenu.setState(HeaderState.STATE_BACK, new String[] {
					ReaderApplication.getInstance().isTablet() ? getString(ReaderApplication.resources.getIdentifier("headerSubscription", "string", ReaderApplication.packageName))
							: AppConfig.defaultTitle });
		} else if (backStackName == SlidingMenuItems.ACCOUNT) {
			headerMenu
					.setState(HeaderState.STATE_TOGGLE, new String[] {
							ReaderApplication.getInstance().isTablet() ? getString(ReaderApplication.resources.getIdentifier("headerAccountSettings", "string", ReaderApplication.packageName))
									: AppConfig.defaultTitle });
		}
	}

	/**
	 * Show a the fragment corresponding to the fragment name.
	 * 
	 * @param key
	 *            - The name of the fragment to be displayed.
	 * @param extras
	 *            - Bundle of arguments or object that are to be passed in the fragment while creating.
	 * @param closeMenu
	 *            - States if the Menu is to closed after this action.
	 */
	private void showFragment(String key, Object extras, boolean closeMenu) {
		// Asking for the screen already on top only closes the menu, if asked to.
		if (key == currentTag) {
			if (closeMenu) {
				showContent();
			}

		} else {
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(key);

			// An existing top-level screen is reached by popping: popBackStack(key, 0) keeps that
			// entry and removes every one above it, and no new fragment is added.
			if (fragment != null) {
				if (rootTags.contains(key)) {
					getSupportFragmentManager().popBackStack(key, 0);
					if (closeMenu) {
						showContent();
					}

					return;
				}
			}

			else if (key == SlidingMenuItems.LIBRARY) {
				// Tablets and phones each have their own library fragment.
				if (ReaderApplication.getInstance().isTablet()) {
					fragment = LatestNewsListFragment.newInstance();
				} else {
					fragment = LibraryFragment.newInstance();
				}
			} else if (key == SlidingMenuItems.READER) {

				// Tablets in text mode use ReaderFragment, all other cases PdfIssueFragment.
				// updateContentLayout, openArticle and notifyContentReader cast the READER
				// fragment by the same rule, so a change here must be made there too.
				if (ReaderApplication.getInstance().isTablet()) {
					if (AppConfig.readingMode == ReadingMode.TEXT_MODE) {
						fragment = ReaderFragment.newInstance();
					} else {
						fragment = new PdfIssueFragment();
					}
				} else {
					fragment = new PdfIssueFragment();
				}

				// Without extras the pending position and reader view go into new arguments.
				try {
					if (extras == null) {
						extras = new Bundle();
					}

					// The index is stored as text under "indexStory" only when reader mode is
					// enabled and reading is in text mode, otherwise under "indexPdf"; e.g.
					// position 12 in PDF mode gives indexPdf = "12".
					if (storyPosition != 0) {
						((Bundle) extras).putString(ReaderApplication.readerModeEnabled ? AppConfig.readingMode == ReadingMode.TEXT_MODE ? "indexStory" : "indexPdf" : "indexPdf",
								String.valueOf(storyPosition));
					}

					// Only a set reader view flag sends it and the story id; a cleared flag leaves
					// both keys out.
					if (isReaderView) {
						((Bundle) extras).putBoolean("isReaderView", isReaderView);
						((Bundle) extras).putString("storyId", storyId);
					}
					// fragment Object's setArguments will be updated with
					// extras
					fragment.setArguments((Bundle) extras);
				} catch (Exception e) {
				}
			} else if (key == SlidingMenuItems.BOOKMARKS) {
				// Bookmarks list fragment
				fragment = new BookmarkStore();
				// Passing the issue id to list the bookmarks of that issue only
				((BookmarkStore) fragment).setIssueId(issueId);

			} else if (key == SlidingMenuItems.SEARCH) {
				fragment = new SearchFragment();

				// extras is the query string here, as onSearch passes it; the issue id is the open
				// one, empty when none is open.
				Bundle bundle = new Bundle();
				bundle.putString("issueId", issueId);
				bundle.putString(SearchFragment.SEARCH_TEXT_KEY, (String) extras);
				// fragment Object's setArguments will be updated with extras
				fragment.setArguments(bundle);
			} else if (key == SlidingMenuItems.ACCOUNT_SETTINGS || key == SlidingMenuItems.ACCOUNT) {

				// The header is set before the fragment is added: a menu toggle when no settings
				// screen exists, a back button when one does. switchToTag sets it again once the
				// entry is on the stack.
				if (getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.SETTINGS) == null) {

					headerMenu
							.setState(HeaderState.STATE_TOGGLE,
									new String[] { getString(AppUtils.getResourceId("headerAccountSettings", "string")) });
				} else {
					headerMenu
							.setState(HeaderState.STATE_BACK,
									new String[] { getString(AppUtils.getResourceId("headerAccountSettings", "string")) });
				}

				fragment = new LoginSettingsFragment();
			} else if (key == SlidingMenuItems.MORE_MAGAZINES) {
				headerMenu
						.setState(HeaderState.STATE_TOGGLE,
								new String[] { getString(AppUtils.getResourceId("headerMoreMagazinesText", "string")) });
				fragment = new MoreMagazinesFragment();

			} else if (key == SlidingMenuItems.CONTENTS) {
				fragment = new ZinioContentMenu();

				Bundle bundle = new Bundle();
				// The contents screen gets the open issue's id.
				bundle.putString("issueId", issueId);

				// fragment Object's setArguments will be updated with extras
				fragment.setArguments(bundle);
			} else if (key == SlidingMenuItems.ABOUT) {
				fragment = new AboutFragment();
				// Creating About also builds the privacy and terms screens, which later opens
				// reuse.
				privacyFragment = createDataFragment("TAG_PRIVACY");
				termsFragment = createDataFragment("TAG_TERMS");
			} else if (key == SlidingMenuItems.SETTINGS) {
				fragment = new SettingsFragment();
			} else if (key == SlidingMenuItems.LATEST_NEWS) {
				fragment = new LatestNewsFragment();
			} else if (key == SlidingMenuItems.NEWS_ARTICLE) {
				// extras must be a NewsArticle here; its link and title build the page.
				fragment = NewsArticleFragment.newInstance(((NewsArticle) extras).getLink(), ((NewsArticle) extras).getTitle());
			} else if (key == SlidingMenuItems.MANAGE_STORAGE) {
				fragment = new ManageStorageFragment();
			} else if (key == SlidingMenuItems.PRIVACY_POLICY) {
				fragment = privacyFragment != null ? privacyFragment : createDataFragment("TAG_PRIVACY");
			} else if (key == SlidingMenuItems.TERMS_OF_SERVICE) {
				fragment = termsFragment != null ? termsFragment : createDataFragment("TAG_TERMS");
			} else if (key == SlidingMenuItems.HOW_TO_NAVIGATE) {
				fragment = new HowToNavigateFragment();
			} else if (key == SlidingMenuItems.SUPPORT) {
				// extras must be a SupportTopic here.
				fragment = SupportFragment.newInstance((SupportTopic) extras);
			} else if (key == SlidingMenuItems.FONT_SETTINGS) {
				fragment = new FontSettingsFragment();
			} else if ((key == SlidingMenuItems.BOOKMARK_MENU || key == SlidingMenuItems.SHARE_MENU || key == SlidingMenuItems.VIEW_MENU)) {
				// One chooser class serves all three menus, told apart by the key it gets.
				fragment = StoryChooserFragment.newInstance(key);
			} else if (key == SlidingMenuItems.SUBSCRIPTION) {
				fragment = new ResultDispatcher();
			}
			// Null when the key matches no branch. Then at most the menu is closed.
			if (fragment != null) {
				FragmentTransaction ft = null;
				// A non-root screen on top is popped first, so such screens replace each other:
				// with the bookmark chooser on top, asking for the share chooser removes it before
				// adding the new one. The pop is queued, so currentTag still names the old top in
				// popIfNeeded.
				if (!rootTags.contains(currentTag)) {
					getSupportFragmentManager().popBackStack();
				}
				popIfNeeded(key);
				ft = getSupportFragmentManager().beginTransaction();
				ft.add(
						ReaderApplication.resources.getIdentifier("content_frame", "id", ReaderApplication.packageName),
						fragment,
						key);
				// The entry is named after the key; onBackStackChanged reads that name back as the
				// new tag.
				ft.addToBackStack(key);
				ft.commit();
			}

			if (closeMenu) {
				showContent();
			}

		}

	}

	/**
	 * Leaving the news screens for any other one backs out once more. With the stack library,
	 * latest news, news article and settings asked for, showFragment pops the article, this backs
	 * out of latest news, and settings lands on the library.
	 */
	private void popIfNeeded(String key) {
		if (!key.equals(SlidingMenuItems.LATEST_NEWS) && !key.equals(SlidingMenuItems.NEWS_ARTICLE)) {
			if (currentTag.equals(SlidingMenuItems.NEWS_ARTICLE) || currentTag.equals(SlidingMenuItems.LATEST_NEWS)) {
				onBackPressed();
			}
		}
	}

	/*
	 * Called when a new fragment need to be created for the reader.
	 * 
	 * @param Bundle - bundle of arguments passed to the fragment
	 * 
	 */
	@Override
	public void openReader(Bundle arguments) {
		// Compared before issueId is overwritten: a different issue drops the saved position and
		// reader view, while the same issue keeps them so showFragment reopens where reading
		// stopped. A missing isPreview reads as false.
		if (!issueId.equals(arguments.getString("issueId"))) {
			storyPosition = 0;
			isReaderView = false;

		}
		issueId = arguments.getString("issueId");
		issueName = arguments.getString("issueName");
		isPreview = arguments.getBoolean("isPreview");
		// isPurchase comes from the library's state for the issue; see hasPurchase.
		arguments.putBoolean("isPurchase", hasPurchase(issueId));
		slideMenu.refreshMenu();
		showFragment(SlidingMenuItems.READER, arguments, false);

	}

	/**
	 * Asks the library's issue list for the state; 0 when the fragment is not a BaseIssueFragment
	 * or the lookup throws.
	 */
	private int getIssueState(Fragment frag, String issueId) {
		int state = 0;
		if (frag instanceof BaseIssueFragment) {
			try {
				state = ((BaseIssueFragment) frag).issueListView.getIssueState(issueId);
			} catch (Exception e) {
			}
		}
		return state;
	}

	/**
	 * True only when a library fragment exists and reports state 3 for the issue; with no library
	 * the result is false.
	 */
	private boolean hasPurchase(String issueID) {
		boolean isPurchase = false;
		Fragment tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
		if (tempFragment != null) {
			try {
				if (getIssueState(tempFragment, issueID) == 3) {
					isPurchase = true;
				} else {
					isPurchase = false;
				}
			} catch (Exception e) {

			}
		}
		return isPurchase;
	}

	/**
	 * Returns "true" when a ReaderFragment is under the READER tag and an empty string when none
	 * is; "false" remains only when the cast throws, as for a reader that is not a ReaderFragment.
	 */
	private String hasReaderFragment() {
		String readerOpen = "false";
		try {
			Fragment f = (ReaderFragment) getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
			readerOpen = (f != null) ? "true" : "";
		} catch (Exception e) {
		}
		return readerOpen;
	}

	// set issue on respective fragment
	public void setIssueOnFragment(Issue issue, Fragment frag) {

		((BaseIssueFragment) frag).issueListView.setIssue(issue);
	}

	@Override
	public void showIssueInLibrary(Issue issue) {
		// Backs out of the current screen first, then hands the issue to the library's list, if
		// the library exists.
		onBackPressed();
		Fragment tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
		if (tempFragment != null) {

			setIssueOnFragment(issue, tempFragment);
		}
	}

	// Passes the story to the reader fragment
	@Override
	public void openStory(Story story) {
		// Forwards only when a reader exists and the story is not null; the reader must implement
		// StoryNavigator. openStoryText and openStoryPdf follow the same rule.
		Fragment tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		if (tempFragment != null) {
			if (story != null) {
				((StoryNavigator) tempFragment).openStory(story);
			}
		}
	}

	// Passes the story to the reader fragment
	@Override
	public void openStoryText(Story story) {
		Fragment tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		if (tempFragment != null) {
			if (story != null) {
				((StoryNavigator) tempFragment).openStoryText(story);
			}
		}
	}

	// Passes the story to the reader fragment
	@Override
	public void openStoryPdf(Story story) {

		Fragment tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		if (tempFragment != null) {
			if (story != null) {
				((StoryNavigator) tempFragment).openStoryPdf(story);
			}
		}
	}

	@Override 
	public void onMenuItemSelected(String id, Object extras) {
		// News articles and subscription open with the menu left as it is; everything else closes
		// it.
		boolean closeSlide = true;
		if (id.equals(SlidingMenuItems.NEWS_ARTICLE) || id.equals(SlidingMenuItems.SUBSCRIPTION)) {
			closeSlide = false;
		}
		if (id.equals(SlidingMenuItems.ACCOUNT)) {
			showFragment(id, extras, true);
		} else if (id.equals(SlidingMenuItems.EXTERNAL_LINK)) {
			// External links start another activity and add no fragment.
			IntentUtils.startExternalActivity(this);
		} else if (id.equals(SlidingMenuItems.READER)) {
			// Reopens the current issue; showFragment adds the saved position and reader view to
			// this bundle when it creates the reader.
			Bundle bundle = new Bundle();
			bundle.putString("issueId", issueId);
			bundle.putBoolean("isPreview", isPreview);

			bundle.putBoolean("isPurchase", hasPurchase(issueId));

			extras = bundle;
			showFragment(id, extras, closeSlide);
		} else {
			showFragment(id, extras, closeSlide);
		}
	}

	@Override
	public void onStorySelected(Story story, String callFor) {
		// callFor tells the choosers apart, ignoring case. From the bookmark chooser the story
		// goes straight to the reader.
		Fragment pdfFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		if (callFor.equalsIgnoreCase(SlidingMenuItems.BOOKMARK_MENU)) {
			if (pdfFragment != null) {
				if (story != null) {
					((StorySelector) pdfFragment).selectStory(story);
				}
			}
		} else if (callFor.equalsIgnoreCase(SlidingMenuItems.VIEW_MENU)) {
			// From the view chooser the reader is brought back first: as a root screen it is
			// popped back to, which removes the chooser, and the story is then selected in it.
			showFragment(SlidingMenuItems.READER, null, false);
			pdfFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
			if (pdfFragment != null) {
				if (story != null) {
					((StorySelector) pdfFragment).selectStory(story);
				}
			}
		}
	}

	// Opens an article of an issue
	@Override
	public void openArticle(String issueID, String articleID, String pageNo) {
		// Three cases follow: an issue in none of the app's lists, a known issue with a reader
		// present, and a known issue with none.
		isReaderView = false;
		Fragment tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		// The issue is in none of the library, downloaded or preview lists: back out once, and
		// once more if a reader exists, then show the library and let its list show the issue.
		if (!ReaderApplication.getInstance().getLibraryIssueIds().contains(issueID) && !ReaderApplication.getInstance().getDownloadedIssueIds().contains(issueID)
				&& !ReaderApplication.getInstance().getPreviewIssueIds().contains(issueID)) {
			onBackPressed();
			if (tempFragment != null) {
				onBackPressed();
			}
			showFragment(SlidingMenuItems.LIBRARY, null, false);
			tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
			if (tempFragment != null) {
				if (tempFragment instanceof BaseIssueFragment) {

					((BaseIssueFragment) tempFragment).issueListView.showIssue(issueID);
				}
			}
		}

		else {
			if (tempFragment != null) {
				{
					// Another issue drops the saved position and takes its preview flag from
					// whether it is in the preview list.
					if (!issueId.equals(issueID)) {
						storyPosition = 0;
						if (ReaderApplication.getInstance().getPreviewIssueIds().contains(issueID)) {
							isPreview = true;
						} else
							isPreview = false;

						issueId = issueID;
					}

					// The reader is brought forward before the article is opened in it; its class
					// again follows device and reading mode.
					showFragment(SlidingMenuItems.READER, null, false);
					if (ReaderApplication.getInstance().isTablet()) {
						if (AppConfig.readingMode == ReadingMode.TEXT_MODE) {
							((ReaderFragment) tempFragment).openArticle(issueID, articleID, pageNo);
						} else {
							((PdfIssueFragment) tempFragment).setPreview(isPreview);
							((PdfIssueFragment) tempFragment).openArticle(issueID, articleID, pageNo);
						}
					} else {
						((PdfIssueFragment) tempFragment).setPreview(isPreview);
						((PdfIssueFragment) tempFragment).openArticle(issueID, articleID, pageNo);
					}
				}
			} else {

				// With no reader yet, a new one is created through openReader, with the
				// article and page as arguments.
				Bundle bundle = new Bundle();
				bundle.putString("issueId", issueID);
				bundle.putString("storyId", articleID);
				bundle.putString("filioNumber", pageNo);
				// Non-preview issues get no isPreview key, which openReader reads as false.
				if (ReaderApplication.getInstance().getPreviewIssueIds().contains(issueID)) {
					bundle.putBoolean("isPreview", true);
				}

				openReader(bundle);

			}

		}

	}

	// Toggles the bookmark story chooser
	@Override
	public void toggleBookmarkMenu(List<Story> stories) {
		// Stored before the chooser is shown, which reads it through getChooserStories. A second call
		// while the bookmark chooser is open goes back from it.
		chooserStories = stories;
		Fragment tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.BOOKMARK_MENU);
		if (tempFragment == null) {
			showFragment(SlidingMenuItems.BOOKMARK_MENU, null, false);
		} else {
			onBackPressed();
		}

	}

	@Override
	public void onLoginStateChanged(boolean loggedIn, UserInfo user) {
		// The menu always follows the new state, only a login jumps to the library, and the app's
		// user state is refreshed either way.
		userInfo = user;
		slideMenu.menuList.setSignInState(loggedIn, userInfo);
		if (loggedIn) {
			// Shifting to the Library Fragment after login
			showFragment(SlidingMenuItems.LIBRARY, null, false);
		}
		AppUtils.refreshUserState(this);
	}

	@Override
	public void showForgotPassword() {

		// Switches the header to a back button with an empty title.
		headerMenu.setState(HeaderState.STATE_BACK, new String[] { "" });
	}

	/*
	 * Handles a header button, identified by its action code.
	 */
	@Override
	public void onHeaderAction(int action, boolean selected) {
		// Header action codes: 9 opens the right-hand menu and 0 toggles the sliding menu with
		// animation.
		if (action == 9) {
			getSlidingMenu().showSecondaryMenu(true);
		} else if (action == 0) {
			getSlidingMenu().toggle(true);
		} else if (action == 1) {
			// 1 is back. Outside the account screens it is a plain back press; on them the
			// LoginSettingsFragment, which both account keys create, decides first, and if it
			// keeps the press the header returns to a toggle or, with a settings screen present, a
			// back button.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTag);
			if (!currentTag.equals(SlidingMenuItems.ACCOUNT_SETTINGS) && !currentTag.equals(SlidingMenuItems.ACCOUNT)) {
				onBackPressed();
			} else if (((LoginSettingsFragment) fragment).handleBackPress()) {
				onBackPressed();
			} else if (getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.SETTINGS) == null) {
				headerMenu.setState(HeaderState.STATE_TOGGLE, new String[] { "" });
			} else {
				headerMenu.setState(HeaderState.STATE_BACK, new String[] { "" });
			}
		} else if (action == 3) {
			// 3 and 5 pass the bookmark and view actions, with the button's selected state, to the
			// reader when one exists.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
			if (fragment != null) {
				((ReaderActions) fragment).onBookmarkAction(selected);
			}
		} else if (action == 4) {
			// 4 clears the header selection and opens or closes the font screen.
			resetHeaderMenu();
			toggleFontSettings();
		} else if (action == 5) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
			if (fragment != null) {
				((ReaderActions) fragment).onViewAction(selected);
			}
		} else if (action == 6) {
			// 6 clears the header selection before passing the share action to the reader.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
			resetHeaderMenu();
			if (fragment != null) {
				((ReaderActions) fragment).onShareAction(selected);
			}
		} else if (action == 7) {
			// 7 shows the contents, 8 the bookmarks; any other code does nothing.
			showFragment(SlidingMenuItems.CONTENTS, null, false);
		} else if (action == 8) {
			showFragment(SlidingMenuItems.BOOKMARKS, null, false);
		}
	}

	// Remembers the reading position used when the reader is opened again
	@Override
	public void saveReaderPosition(int position, boolean readerView, String story) {
		// Values read by showFragment when it creates a reader and by onSaveInstanceState.
		storyPosition = position;
		isReaderView = readerView;
		storyId = story;
	}

	@Override
	public void openReaderPage(int progress) {
		// Both branches show the reader, but only an existing one gets the page; a newly created
		// reader gets only the saved position from showFragment.
		Fragment readerFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		if (readerFragment == null) {
			showFragment(SlidingMenuItems.READER, null, false);
		} else {
			showFragment(SlidingMenuItems.READER, null, false);
			((ReaderSettingsListener) readerFragment).openReaderPage(progress);
		}

	}

	@Override
	public void setSearchQuery(String txt) {
		// Fills the menu's search box with the given text.
		slideMenuSearch.setSearchText(txt);
	}

	// For search
	@Override
	public void onSearchToggled(boolean enabled) {

		// Brings the reader forward; an existing reader gets the toggle, except on tablets in text
		// mode, where the header selection is cleared instead.
		Fragment tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		if (tempFragment == null) {
			showFragment(SlidingMenuItems.READER, null, false);
		} else {
			showFragment(SlidingMenuItems.READER, null, false);

			if (ReaderApplication.getInstance().isTablet()) {
				if (AppConfig.readingMode == ReadingMode.TEXT_MODE) {
					headerMenu.clearSelection();
				} else {
					((ReaderSettingsListener) tempFragment).onSearchToggled(enabled);
				}
			} else {
				((ReaderSettingsListener) tempFragment).onSearchToggled(enabled);
			}

		}

	}

	@Override
	public int getPdfPageIndex(int currentPage) {
		// Maps a page through the PDF reader; 0 when no PDF reader exists.
		int tempIndex = 0;
		Fragment pdfFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		if (pdfFragment != null) {
			if (pdfFragment instanceof PdfIssueFragment) {
				tempIndex = ((PdfIssueFragment) pdfFragment).getPageIndex(currentPage);
			}
		}
		return tempIndex;
	}

	// Shows the search results for the query
	@Override
	public void onSearch(String query) {
		// A new search screen gets the query through its arguments.
		showFragment(SlidingMenuItems.SEARCH, query, false);

		if (getSlidingMenu().isMenuShowing()) {
			showContent();
		}
		// Runs the query directly only when the search screen is already on top; after a new one
		// is added currentTag changes once the transaction runs, so the first query relies on the
		// arguments.
		if (currentTag.equals(SlidingMenuItems.SEARCH)) {
			SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(currentTag);
			// The issue is read from the app cache under "issue" plus the id, e.g. "issue42".
			Issue issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);
			fragment.search(query, issue);
		}

		// The menu's search box is told about every query.
		slideMenuSearch.onSearchPerformed(query);
	}

	// Toggles the share story chooser
	@Override
	public void toggleShareMenu(List<Story> stories) {
		// Like toggleBookmarkMenu: keeps the stories, then shows the share chooser or, when it
		// already exists, backs out of it.
		chooserStories = stories;
		Fragment tempFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.SHARE_MENU);
		if (tempFragment == null) {
			showFragment(SlidingMenuItems.SHARE_MENU, null, false);
		} else {
			onBackPressed();
		}

	}

	/**
	 * Each data screen is built with its type under TAG_DATA_TYPE, "TAG_PRIVACY" or "TAG_TERMS" as
	 * showFragment passes.
	 */
	public Fragment createDataFragment(String dataType) {
		DataFragment data = new DataFragment();
		Bundle bundle = new Bundle();
		bundle.putString("TAG_DATA_TYPE", dataType);
		data.setArguments(bundle);

		return data;
	}

	@Override
	public void showViewMenu(List<Story> stories) {
		chooserStories = stories;
		// Unlike the bookmark and share menus this never toggles, and always shows the view chooser.
		showFragment(SlidingMenuItems.VIEW_MENU, null, false);

	}

	/**
	 * Does nothing before onCreate has found the header.
	 */
	public void setHeaderOptionsVisible(boolean show) {
		if (headerMenu != null) {
			headerMenu.setOptionsVisible(show);
		}

	}

	@Override
	public void showSubscription() {
		showFragment(SlidingMenuItems.SUBSCRIPTION, null, false);

	}

	// Closes the current issue when event 22 is posted for it
	@Override
	public boolean handleMessage(Message msg) {
		// Only event 22 is handled: when its issue is the open one, the issue is closed and the
		// library shown. msg.obj must be an Issue.
		switch (msg.what) {
		case 22:
			if (((Issue) msg.obj).getId().equals(issueId)) {
				resetIssue();
			}
			break;

		}
		// false lets the Handler run its own handleMessage as well, which for a plain Handler does
		// nothing.
		return false;
	}

	@Override
	public void showAccountSettings() {

		// Adds the screen only if none with its tag exists; showManageStorage, showHowToNavigate,
		// showTermsOfService and showPrivacyPolicy work the same way.
		if (getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ACCOUNT_SETTINGS) == null) {
			showFragment(SlidingMenuItems.ACCOUNT_SETTINGS, null, false);
		}
	}

	@Override
	public void resetHeader() {
		// headerMenu is null until onCreate finds it in the layout; the same check guards
		// refreshHeader, onHeaderShown and onHeaderHidden.
		if (headerMenu != null) {
			headerMenu.reset();
		}
	}

	@Override
	public void refreshHeader() {

		if (headerMenu != null) {
			headerMenu.refresh();
		}

	}

	@Override
	public void onHeaderShown() {
		if (headerMenu != null) {
			headerMenu.show();
		}

	}

	@Override
	public void onHeaderHidden() {
		if (headerMenu != null) {
			headerMenu.hide();
		}
	}

	@Override
	public void showManageStorage() {
		if (getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.MANAGE_STORAGE) == null) {
			showFragment(SlidingMenuItems.MANAGE_STORAGE, null, false);
		}

	}

	@Override
	public void showHowToNavigate() {
		if (getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.HOW_TO_NAVIGATE) == null) {
			showFragment(SlidingMenuItems.HOW_TO_NAVIGATE, null, false);
		}

	}

	@Override
	public void showTermsOfService() {
		if (getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.TERMS_OF_SERVICE) == null) {
			showFragment(SlidingMenuItems.TERMS_OF_SERVICE, null, false);
		}

	}

	@Override
	public void showPrivacyPolicy() {
		if (getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.PRIVACY_POLICY) == null) {
			showFragment(SlidingMenuItems.PRIVACY_POLICY, null, false);
		}
	}

	/**
	 * The stories last stored by toggleBookmarkMenu, toggleShareMenu or showViewMenu; null before
	 * any of them ran, and kept after the chooser closes.
	 */
	public List<Story> getChooserStories() {
		return chooserStories;
	}

	@Override
	public void onBackPressed() {
		// With more than one entry the header selection is cleared and the reader told before the
		// pop is queued. With one entry or none, a visible get-started layout is hidden first;
		// otherwise the activity finishes and asks for the process to end.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			resetHeaderMenu();
			notifyContentReader();
			getSupportFragmentManager().popBackStack();
		} else {
			if (getStartedLayout.isShown()) {
				getStartedLayout.setVisibility(View.GONE);
				getSlidingMenu().setSlidingEnabled(true);
			} else {
				exitRequested = true;
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Screen size is refreshed first so computeBehindWidth uses the new dimensions; tablets
		// get a width too, though their sliding may be off.
		ReaderApplication.getInstance().updateScreenSize();
		getSlidingMenu().setBehindWidth(computeBehindWidth());
	}

	/*
	 * Saves the reading state of the current issue.
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Same keys onCreate reads back on a restore.
		outState.putString("readIssue", issueId);
		outState.putString("storyId", storyId);
		outState.putInt("positionStoryPdfView", storyPosition);
		outState.putBoolean("isReaderView", isReaderView);
		outState.putBoolean("isPreview", isPreview);

	}

	/*
	 * Click handler for the Get Started button. It hides the Get Started layout and enables the sliding menu.
	 * 
	 * @param v View item whose event has occurred.
	 */
	public void onGetStartedClicked(View v) {
		// Same hiding as a back press does for the get-started layout; sliding was turned off by
		// showGetStarted.
		getStartedLayout.setVisibility(View.GONE);
		getSlidingMenu().setSlidingEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * Opens the account settings.
	 */
	@Override
	public void openAccountSettings() {

		// Unlike showAccountSettings this asks showFragment even when account settings already
		// exist.
		showFragment(SlidingMenuItems.ACCOUNT_SETTINGS, null, false);
	}

	/*
	 * Resets the header menu i.e. The previous Menu gets removed.
	 */

	public void resetHeaderMenu() {
		// Tablets in text mode clear the header selection; all other cases turn the search and
		// menu buttons off.
		if (ReaderApplication.getInstance().isTablet()) {
			if (AppConfig.readingMode == ReadingMode.TEXT_MODE) {
				headerMenu.clearSelection();
			} else {
				headerMenu.setSearchActive(false);
				headerMenu.setMenuActive(false);
			}
		} else {
			headerMenu.setSearchActive(false);
			headerMenu.setMenuActive(false);
		}
	}

	public void notifyContentReader() {

		// onBackPressed calls this before the pop, so the reader learns of back navigation while
		// it may still be on top; the cast follows the device and mode rule.
		Fragment pdfFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);

		if (pdfFragment != null) {
			if (ReaderApplication.getInstance().isTablet()) {
				if (AppConfig.readingMode == ReadingMode.TEXT_MODE) {
					((ReaderFragment) pdfFragment).onBackNavigation();

				} else {
					((PdfIssueFragment) pdfFragment).onBackNavigation();

				}
			} else {
				((PdfIssueFragment) pdfFragment).onBackNavigation();
			}

		}
	}

	// Toggles the font settings fragment
	@Override
	public void toggleFontSettings() {
		// Font screen absent: show it; present: back out of it, as with the chooser toggles.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.FONT_SETTINGS);
		if (fragment == null) {
			showFragment(SlidingMenuItems.FONT_SETTINGS, null, false);
		} else {
			onBackPressed();
		}
	}

	public void updateHeaderFlag() {
		// The contents item in the menu is enabled only while an issue id is set; called on
		// restore and by OpenListener.
		if (!this.issueId.equals("")) {
			slideMenu.menuList.setContentEnabled(true);
		} else {
			slideMenu.menuList.setContentEnabled(false);
		}
	}

	@Override
	public void showGetStarted() {
		// Sliding stays off while the layout shows, until onGetStartedClicked or a back press
		// hides it.
		getStartedLayout.setVisibility(View.VISIBLE);
		getSlidingMenu().setSlidingEnabled(false);
	}

	/*
	 * Closes the current issue and returns to the library.
	 */
	public void resetIssue() {
		// Cleared before the library is shown, so the menu and reopenReader see no open
		// issue.
		issueId = "";
		Fragment pdfFrag = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		// The issue's analytics session is cleared, then the reader is removed by a plain
		// transaction, not a pop, before the library is shown.
		Analytics.clearIssueSession();
		if (pdfFrag != null) {
			getSupportFragmentManager().beginTransaction().remove(pdfFrag).commit();
		}

		showFragment(SlidingMenuItems.LIBRARY, null, false);
		slideMenu.menuList.setContentEnabled(false);

	}

	/*
	 * Logout the current user from the tablet and clear all its data.
	 */
	@Override
	public void onLogout() {

		// A login screen that exists does its own logout; otherwise the session is cleared here
		// and an open menu closed. The issue is closed in both cases.
		Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ACCOUNT_SETTINGS);
		if (loginFragment != null) {
			((LoginSettingsFragment) loginFragment).logout();
		} else {
			clearSession();

			if (getSlidingMenu().isMenuShowing()) {
				showContent();
			}
		}
		resetIssue();
	}

	@Override
	public void reopenReader() {
		// Only with an issue open; showFragment adds the saved position and reader view to this
		// bundle.
		if (!issueId.isEmpty()) {
			Bundle bundle = new Bundle();
			bundle.putString("issueId", issueId);
			bundle.putBoolean("isPreview", isPreview);
			bundle.putBoolean("isPurchase", hasPurchase(issueId));

			showFragment(SlidingMenuItems.READER, bundle, false);
		} else {
			Log.d(logTag, "No issue read");
		}
	}

	@Override
	public void onResultReceived(int requestCode, int resultCode, Intent data) {

	}

	// Billing (1001, 1002) and account (1003) results go to the library, which started them.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment library = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
		// Codes outside 1001 to 1003, or a missing library, stop after the superclass.
		if (library != null && requestCode >= 1001 && requestCode <= 1003) {
			library.onActivityResult(requestCode, resultCode, data);
		}
	}

	// The library buys the issue on message 24.
	@Override
	public void onBuyIssue(Issue issue) {
		eventBus.handleEvent(24, null, issue);
	}

	public void shareStories(List<Story> stories) {
		// Same as toggleShareMenu.
		toggleShareMenu(stories);
	}

	@Override
	public void openStory(String storyId, String title, String link) {
		// Opens the story as an article of the open issue, with no page number.
		openArticle(issueId, storyId, null);
	}

	@Override
	public void showFragment(String tag, String issueId, String storyId) {
		// Shows the tag's screen with no extras and the menu left open.
		showFragment(tag, null, false);
	}

	@Override
	public void showActionBar() {
		// The header's view button names the view it switches to, whichever button switched the PDF reader's view.
		Fragment reader = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
		if (reader instanceof PdfIssueFragment && headerMenu != null) {
			headerMenu.setViewSelected(((PdfIssueFragment) reader).isReaderViewMode());
		}
		onHeaderShown();
	}

	@Override
	public void hideActionBar() {
		onHeaderHidden();
	}

	// The reader's preview strip is its own; the header keeps its reader buttons (the story view's font
	// button is the way to the font screen).
	@Override
	public void showPreviewBar() {
	}

	@Override
	public void hidePreviewBar() {
	}

	// The story chooser's share buttons share through the reader.
	@Override
	public void onShareMailClick(Story story) {
		((ShareToolbarListener) getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER)).onShareMailClick(story);
	}

	/**
	 * Like onShareMailClick, needs a reader under the READER tag that implements
	 * ShareToolbarListener; onShareTwitterClick does too.
	 */
	@Override
	public void onShareFacebookClick(Story story) {
		((ShareToolbarListener) getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER)).onShareFacebookClick(story);
	}

	@Override
	public void onShareTwitterClick(Story story) {
		((ShareToolbarListener) getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER)).onShareTwitterClick(story);
	}
}
