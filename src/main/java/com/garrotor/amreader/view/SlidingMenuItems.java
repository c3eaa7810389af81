/*
 * Builds the side menu from the "header_menu_mobile" layout, looking up each view id by name at
 * run time, and turns taps on its rows into string keys for a single SlideMenuListener. The host
 * drives the menu through three calls. setContentEnabled dims and disables the issue, contents and
 * bookmark rows and re-checks the optional rows. setSignInState swaps the account row between its
 * signed-in and signed-out looks. setOnSlideMenuItemSelected installs the receiver of clicks, and
 * until it is called every tap is ignored.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.UserInfo;
import com.garrotor.amreader.util.AppUtils;

public class SlidingMenuItems extends RelativeLayout implements
		View.OnClickListener {

	/**
	 * These keys are public and not final; onClick sends each value as it stands, and reassigning
	 * one later would not change the screen aliases below, which copied the old reference when the
	 * class was loaded.
	 */
	public static String ISSUE_LIST_ITEM = "MENU_ITEM_ISSUE_LIST";
	public static String CONTENT_ITEM = "MENU_ITEM_CONTENT";
	public static String ISSUE_VIEW_ITEM = "MENU_ITEM_ISSUE_VIEW";
	public static String BOOKMARK_ITEM = "MENU_ITEM_BOOKMARK";
	public static String ABOUT_ITEM = "MENU_ITEM_ABOUT";
	public static String SEARCH_ITEM = "MENU_ITEM_SEARCH";
	public static String SETTINGS_ITEM = "MENU_ITEM_SETTINGS";
	public static String SIGN_IN_ITEM = "MENU_ITEM_SIGN_IN";
	public static String SIGN_OUT_ITEM = "MENU_ITEM_SIGN_OUT";
	public static String ACCOUNT_SETTINGS_ITEM = "MENU_ITEM_ACCOUNT_SETTINGS";
	public static String LATEST_NEWS_ITEM = "MENU_ITEM_LATESTNEWS";
	public static String LATEST_NEWS_VIEW_ITEM = "MENU_VIEW_ITEM_LATESTNEWS";
	public static String MANAGE_STORAGE_ITEM = "MENU_ITEM_MANAGE_STORAGE";
	public static String MORE_MAGAZINES_ITEM = "MENU_ITEM_MORE_MAGAZINES";
	public static String TERM_OF_SERVICE_ITEM = "MENU_ITEM_TERM_OF_SERVICE";
	public static String PRIVACY_POLICY_ITEM = "MENU_ITEM_PRIVACY_POLICY";
	public static String MAIL_SUPPORT_ITEM = "MENU_ITEM_MAIL_SUPPORT";
	public static String HOW_TO_NAVIGATE_ITEM = "MENU_ITEM_HOW_TO_NAVIGATE";
	public static String FONT_FUNCTION_ITEM = "MENU_ITEM_FONT_FUNCTION";
	public static String SUBSCRIPTION_ITEM = "MENU_ITEM_SUBSCRIPTION";
	public static String BOOKMARK_FUNCTION_ITEM = "MENU_ITEM_BOOKMARK_FUNCTION";
	public static String SHARE_FUNCTION_ITEM = "MENU_ITEM_SHARE_FUNCTION";
	public static String VIEW_FUNCTION_ITEM = "MENU_ITEM_VIEW_FUNCTION";
	/** HomeActivity's screen keys: the same String objects as the item keys, as it compares them with ==. */
	public static String LIBRARY = ISSUE_LIST_ITEM, READER = ISSUE_VIEW_ITEM, CONTENTS = CONTENT_ITEM, BOOKMARKS = BOOKMARK_ITEM,
			ABOUT = ABOUT_ITEM, SEARCH = SEARCH_ITEM, SETTINGS = SETTINGS_ITEM, ACCOUNT = SIGN_IN_ITEM, ACCOUNT_SETTINGS = ACCOUNT_SETTINGS_ITEM,
			LATEST_NEWS = LATEST_NEWS_ITEM, NEWS_ARTICLE = LATEST_NEWS_VIEW_ITEM, MANAGE_STORAGE = MANAGE_STORAGE_ITEM,
			MORE_MAGAZINES = MORE_MAGAZINES_ITEM, TERMS_OF_SERVICE = TERM_OF_SERVICE_ITEM, PRIVACY_POLICY = PRIVACY_POLICY_ITEM,
			SUPPORT = MAIL_SUPPORT_ITEM, HOW_TO_NAVIGATE = HOW_TO_NAVIGATE_ITEM, SUBSCRIPTION = SUBSCRIPTION_ITEM,
			FONT_SETTINGS = FONT_FUNCTION_ITEM, BOOKMARK_MENU = BOOKMARK_FUNCTION_ITEM, SHARE_MENU = SHARE_FUNCTION_ITEM,
			VIEW_MENU = VIEW_FUNCTION_ITEM, EXTERNAL_LINK = "MENU_ITEM_EXTERNAL_LINK";

	/**
	 * Each view field is filled once by initViews from the inflated layout and is then read by the
	 * state methods and by onClick.
	 */
	private ImageView lastIssueImage;
	private ImageView issueBookmarkImage;
	private ImageView latestNewsImage;
	private TextView signInText;
	private ImageView signInImage;
	private ImageView issueContentImage;
	private LinearLayout issueListLayout;
	private LinearLayout issueLayout;
	private LinearLayout contentLayout;
	private LinearLayout bookmarkLayout;
	private LinearLayout latestNewsLayout;
	private LinearLayout aboutLayout;
	private LinearLayout settingLayout;
	private LinearLayout signInLayout;
	private LinearLayout moreMagazineLayout;

	private Button signOutButton;

	/**
	 * The context, resources and packageName are cached in initViews; resources and packageName
	 * belong to this view's context and are kept apart from ReaderApplication.resources and
	 * ReaderApplication.packageName, which supply the strings and colours.
	 */
	private Context context;

	private Resources resources;

	private String packageName;

	/**
	 * Every constructor stores the context before calling initViews, because inflation and every
	 * id lookup go through it.
	 */
	public SlidingMenuItems(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public SlidingMenuItems(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public SlidingMenuItems(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	private void initViews() {
		resources = context.getResources();
		packageName = context.getPackageName();
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this view as root attaches the layout's children here, so the
		// findViewById calls that follow search them; the lookups must come after this step.
		inflater.inflate(resources.getIdentifier("header_menu_mobile",
				"layout", packageName), this);

		lastIssueImage = (ImageView) findViewById(resources.getIdentifier(
				"last_issue_img", "id", packageName));
		issueContentImage = (ImageView) findViewById(resources.getIdentifier(
				"issue_content_img", "id", packageName));
		issueBookmarkImage = (ImageView) findViewById(resources.getIdentifier(
				"issue_bookmark_img", "id", packageName));
		latestNewsImage = (ImageView) findViewById(resources.getIdentifier(
				"latest_news_img", "id", packageName));
		signInImage = (ImageView) findViewById(resources.getIdentifier(
				"img_signIn", "id", packageName));
		signInText = (TextView) findViewById(resources.getIdentifier(
				"tv_signIn", "id", packageName));
		signOutButton = (Button) findViewById(resources.getIdentifier(
				"btn_signOut", "id", packageName));

		issueListLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"issue_list_layout", "id", packageName));
		issueLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"issue_layout", "id", packageName));
		contentLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"content_layout", "id", packageName));
		bookmarkLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"bookmark_layout", "id", packageName));
		latestNewsLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"latestnews_layout", "id", packageName));
		aboutLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"about_layout", "id", packageName));
		settingLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"setting_layout", "id", packageName));
		moreMagazineLayout = (LinearLayout) findViewById(resources
				.getIdentifier("more_magazine_layout", "id", packageName));
		signInLayout = (LinearLayout) findViewById(resources.getIdentifier(
				"signin_layout", "id", packageName));
		// The label comes from ReaderApplication.resources rather than this view's resources,
		// and is upper-cased before display.
		signOutButton.setText(context.getString(ReaderApplication.resources
				.getIdentifier("btnSignout_issueList", "string",
						ReaderApplication.packageName)).toUpperCase());

		/* Set onclick listener */
		issueListLayout.setOnClickListener(this);
		issueLayout.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		bookmarkLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		latestNewsLayout.setOnClickListener(this);
		moreMagazineLayout.setOnClickListener(this);
		signInLayout.setOnClickListener(this);
		signOutButton.setOnClickListener(this);

		ViewStyler.styleButtons(Color.TRANSPARENT, Color.WHITE, true, true, new Button[] { this.signOutButton });
		// The optional rows get their first visibility here; setContentEnabled runs the same check
		// again later.
		updateOptionalItems();
	}

	/** Run again on every menu open: the answers that show these rows arrive after the menu is built. */
	private void updateOptionalItems() {
		// hide latest news when it is not configured
		latestNewsLayout.setVisibility(View.VISIBLE);
		// The row is set back to VISIBLE before the test, so a setting that appears later shows it
		// again; only a null setting hides it, and any non-null value, even an empty one, keeps it
		// shown.
		if (ReaderApplication.getInstance().getSetting("read_latest_news") == null) {
			latestNewsLayout.setVisibility(View.GONE);
		}
		// hide more magazine
		moreMagazineLayout.setVisibility(View.VISIBLE);
		if (ReaderApplication.getInstance().getSetting("more.magazine.key") == null) {
			moreMagazineLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the account row in its signed-out look: the sign-out button is hidden and the row takes
	 * the theme's "bottombarBackground" value as its background and "icSignIn" as its image.
	 */
	public void showSignedOut() {
		this.signOutButton.setVisibility(View.GONE);
		this.signInLayout.setBackgroundColor(AppUtils.getThemeAttribute(getContext(), "bottombarBackground", "attr"));
		this.signInImage.invalidate();
		// Clearing the bitmap first drops whatever image the row held, such as the one set by
		// showSignedIn, before the theme icon is applied with CENTER_INSIDE scaling.
		this.signInImage.setImageBitmap(null);
		this.signInImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.signInImage.setImageResource(AppUtils.getThemeAttribute(getContext(), "icSignIn", "attr"));
	}

	/**
	 * Only these three rows depend on the flag. Disabled rows are drawn at 40 percent opacity, and
	 * setEnabled(false) stops them from delivering taps to onClick. The other rows stay active
	 * either way.
	 */
	public void setContentEnabled(boolean enabled) {
		updateOptionalItems();
		if (enabled) {
			this.contentLayout.setAlpha(1);
			this.bookmarkLayout.setAlpha(1);
			this.issueLayout.setAlpha(1);
		} else {
			this.contentLayout.setAlpha(0.4f);
			this.bookmarkLayout.setAlpha(0.4f);
			this.issueLayout.setAlpha(0.4f);
		}
		this.contentLayout.setEnabled(enabled);
		this.issueLayout.setEnabled(enabled);
		this.bookmarkLayout.setEnabled(enabled);
	}

	/**
	 * When isSigned is true, userInfo is dereferenced and must not be null; when it is false,
	 * userInfo is not read. The greeting joins the "hiText" string, a space and the display name,
	 * using the user name when the display name is null. For example, if hiText resolves to "Hi",
	 * a null display name and the user name "reader1" give "Hi reader1".
	 */
	public void setSignInState(boolean isSigned, UserInfo userInfo) {
		if (isSigned) {
			showSignedIn();
			signInText.setSelected(true);
			signInText.setText(ReaderApplication.resources.getString(
					ReaderApplication.resources.getIdentifier("hiText", "string",
							ReaderApplication.packageName)) + " "
							+ (userInfo.getDisplayName() == null ? userInfo.getUserName()
									: userInfo.getDisplayName()));
			signInText.setTextColor(Color.WHITE);
		} else {
			showSignedOut();
			signInText.setText(ReaderApplication.resources.getString(
					ReaderApplication.resources.getIdentifier("btnSignin_issueList",
							"string", ReaderApplication.packageName)));
			// Stays null, and the text keeps its colour, when the theme attribute or its XML cannot
			// be loaded. Any exception from the lookup or parse is swallowed.
			ColorStateList textColors = null;
			try {
				// Resolves the theme's "article_selector_attr" to an XML resource and builds a
				// ColorStateList from it, so the signed-out label colour follows the theme.
				XmlResourceParser textColorParser = getResources().getXml(AppUtils.getThemeAttribute(context, "article_selector_attr", "attr"));
				textColors = ColorStateList.createFromXml(getResources(), textColorParser);

			} catch (Exception e) {}
			if (textColors != null) {
				signInText.setTextColor(textColors);
			}
		}
	}

	/**
	 * The color id is resolved through this view's resources but read through
	 * ReaderApplication.resources, so both must map "color_blue_deafult" to the same id.
	 */
	public void showSignedIn() {
		// Shows the sign-out button again that showSignedOut hides.
		this.signOutButton.setVisibility(View.VISIBLE);
		int colorCode = ReaderApplication.resources.getColor(resources.getIdentifier("color_blue_deafult", "color", ReaderApplication.packageName));

		this.signInLayout.setBackgroundColor(colorCode);
		// Unlike showSignedOut, this does not set a scale type, so the image keeps whichever scale
		// type it last had.
		this.signInImage.invalidate();
		this.signInImage.setImageBitmap(null);
		this.signInImage.setImageResource(resources.getIdentifier("ic_signin_white", "drawable", ReaderApplication.packageName));
	}

	@Override
	public void onClick(View v) {
		// The tapped view's id is compared with each row in turn, and the first match sends its
		// key with a null second argument. An id that matches no row sends nothing.
		int id = v.getId();
		if (menuListener != null) {
			if (id == issueListLayout.getId()) {
				menuListener.onMenuItemSelected(ISSUE_LIST_ITEM, null);
			} else if (id == issueLayout.getId()) {
				menuListener.onMenuItemSelected(ISSUE_VIEW_ITEM, null);
			} else if (id == contentLayout.getId()) {
				menuListener.onMenuItemSelected(CONTENT_ITEM, null);
			} else if (id == bookmarkLayout.getId()) {
				menuListener.onMenuItemSelected(BOOKMARK_ITEM, null);
			} else if (id == aboutLayout.getId()) {
				menuListener.onMenuItemSelected(ABOUT_ITEM, null);
			} else if (id == settingLayout.getId()) {
				menuListener.onMenuItemSelected(SETTINGS_ITEM, null);
			} else if (id == latestNewsLayout.getId()) {
				menuListener.onMenuItemSelected(LATEST_NEWS_ITEM, null);
			} else if (id == moreMagazineLayout.getId()) {
				menuListener.onMenuItemSelected(MORE_MAGAZINES_ITEM, null);
			} else if (id == signInLayout.getId()) {
				// The account row chooses its key from the current user at tap time rather than
				// from the last setSignInState call. With no user it sends SIGN_IN_ITEM; with a
				// user it sends SIGN_OUT_ITEM, the same key as the sign-out button.
				if (ReaderApplication.getInstance().getCurrentUser() == null) {
					menuListener.onMenuItemSelected(SIGN_IN_ITEM, null);
				} else {
					menuListener.onMenuItemSelected(SIGN_OUT_ITEM, null);
				}
			} else if (id == signOutButton.getId()) {
				menuListener.onMenuItemSelected(SIGN_OUT_ITEM, null);
			}

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Package-private and null until setOnSlideMenuItemSelected runs; while it is null, onClick
	 * drops every tap.
	 */
	SlideMenuListener menuListener;

	/**
	 * Replaces any earlier listener; passing null turns click delivery off again.
	 */
	public void setOnSlideMenuItemSelected(SlideMenuListener listener) {
		try {
			this.menuListener = listener;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
