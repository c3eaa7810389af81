/*
 * Hosts the issue reader: it loads an issue (from cache or the event controller) into a pager and
 * reacts as the pager reports page changes. Each page change updates the header, toolbar, bookmark
 * state and section colour. For a story whose download is pending, it also schedules a delayed
 * download request through a single shared Timer. Toolbar callbacks open one side panel at a time
 * (font size or share) under tags tracked in currentPanelTag, and resetToolbar closes it. Share
 * clicks open mail, Facebook or Twitter dialogs, first going through a login activity when no
 * token is stored. Messages from the dispatcher arrive through handleMessage on the registered
 * Handler.
 */
package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.listener.IssueViewListener;
import com.garrotor.amreader.listener.PageChangeListener;
import com.garrotor.amreader.listener.ReaderHost;
import com.garrotor.amreader.listener.SearchListener;
import com.garrotor.amreader.listener.ShareToolbarListener;
import com.garrotor.amreader.listener.SingleTapListener;
import com.garrotor.amreader.listener.ToolbarListener;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ServerRequestTask;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.settings.FacebookDialog;
import com.garrotor.amreader.settings.FontSizePanel;
import com.garrotor.amreader.settings.LoginActivityFacebook;
import com.garrotor.amreader.settings.LoginActivityTwitter;
import com.garrotor.amreader.settings.MailDialog;
import com.garrotor.amreader.settings.SharePanel;
import com.garrotor.amreader.settings.TwitterDialog;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.AMReaderView;
import com.garrotor.amreader.view.NewReaderView;
import com.garrotor.amreader.view.SearchMenu;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.garrotor.amreader.view.ToolbarMenuMobile;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IssueViewFragment extends Fragment implements Handler.Callback, IssueViewListener, SingleTapListener, PageChangeListener, ApiCallback, ShareToolbarListener, SearchListener, ToolbarListener {
    public static String FONT_SIZE_TAG = "FONT_SIZE_TAG";
    public static String ISSUE_VIEW_TAG = "ISSUE_VIEW_TAG";
    public static String SHARE_STORY_TAG = "SHARE_STORY_TAG";
    public static boolean panelOpen = false;
    Context context;
    String currentPanelTag;
    boolean isPanelShown;
    EventDispatcher dispatcher;
    private Handler handler;
    Document readerState;
    final String TAG = IssueViewFragment.class.getSimpleName();
    private RelativeLayout headerBar;
    private TextView sectionNameText;
    private TextView issueNameText;
    Fragment panelFragment;
    NewReaderView issuePager;
    public ImageView slideButton;
    RelativeLayout headerMenuLayout;
    private AccountManager readerSettings;
    String issueId;
    Issue issue;
    ToolbarMenuMobile toolbarMenu;
    /**
     * Holds the one delayed download request of the latest pending story page; onPageChanged
     * cancels and replaces it, and onDestroy cancels it.
     */
    Timer timer;
    /** The download entry of the story the timer was scheduled for. */
    DownloadItem timerItem;

    /**
     * The fragment starts with no panel open, so resetToolbar takes its no-panel branch until a
     * toolbar panel is added.
     */
    public IssueViewFragment() {
        this.isPanelShown = false;
        this.currentPanelTag = ISSUE_VIEW_TAG;
        this.timer = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getActivity();
        this.readerState = new Document();
        // An EventController is constructed only when getInstance() returns null, before the
        // instance is read on the next line.
        if (EventController.getInstance() == null) {
            new EventController(getActivity());
        }
        this.dispatcher = EventController.getInstance();
        // The handler is kept in a field so onDestroy() can remove this same instance from the controller.
        this.dispatcher.addHandler(this.handler = new Handler(this));
        View v = inflater.inflate(ReaderApplication.resources.getIdentifier("issue_view", "layout", ReaderApplication.packageName), null);
        this.slideButton = (ImageView) v.findViewById(ReaderApplication.resources.getIdentifier("slide_button_img", "id", ReaderApplication.packageName));
        this.headerMenuLayout = (RelativeLayout) v.findViewById(ReaderApplication.resources.getIdentifier("header_menu_layout", "id", ReaderApplication.packageName));
        this.toolbarMenu = (ToolbarMenuMobile) v.findViewById(ReaderApplication.resources.getIdentifier("toolbar_menu_layout", "id", ReaderApplication.packageName));
        this.issuePager = (NewReaderView) v.findViewById(ReaderApplication.resources.getIdentifier("issue_pager", "id", ReaderApplication.packageName));
        this.readerSettings = new AccountManager(getActivity());
        if (this.readerSettings != null) {
            // The stored font size index goes into fontSize and pageCount, and the day/light mode
            // (1 = day) into dayLightMode; the light toolbar below is on in night mode.
            AMReaderView.fontSize = this.readerSettings.getFontSize();
            AMReaderView.pageCount = AMReaderView.fontSize;
            AMReaderView.dayLightMode = this.readerSettings.getDayLightMode();
            NewReaderView.loadMode = AMReaderView.fontSize;
            NewReaderView.displayMode = AMReaderView.dayLightMode == 1 ? 0 : 1;
        }
        this.slideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.headerBar = (RelativeLayout) v.findViewById(ReaderApplication.resources.getIdentifier("header_bar", "id", ReaderApplication.packageName));
        this.sectionNameText = (TextView) v.findViewById(ReaderApplication.resources.getIdentifier("section_name_text", "id", ReaderApplication.packageName));
        this.issueNameText = (TextView) v.findViewById(ReaderApplication.resources.getIdentifier("issue_name_text", "id", ReaderApplication.packageName));
        // The header stays hidden until onPageChanged reports a story page or menu mode.
        hideHeader();
        this.toolbarMenu.setToolbarListener(this);
        this.toolbarMenu.setLightToolbar(NewReaderView.displayMode != 0);
        // initPager runs before the fragment manager, listener and fragment are handed to the
        // pager, and all of this happens before loadIssue.
        this.issuePager.initPager();
        this.issuePager.setFragmentManager(getChildFragmentManager());
        this.issuePager.setOnPageChangeUIListener(this);
        this.issuePager.setFragment(this);
        loadIssue(this.issueId);
        return v;
    }

    public void hideHeader() {
        this.headerMenuLayout.setVisibility(View.GONE);
        this.headerBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment falls back to issue id "0".
        this.issueId = getArguments() != null ? getArguments().getString("issueId") : "0";
        this.readerState = new Document();
    }

    @Override
    public void onPageChanged(Document state) {
        this.readerState = state;
        if (this.readerState.isMenuMode()) {
            this.toolbarMenu.setVisibility(View.GONE);
            this.headerBar.setVisibility(View.GONE);
            this.headerMenuLayout.setVisibility(View.VISIBLE);
        } else if (this.readerState.isStoryPage()) {
            this.toolbarMenu.setVisibility(View.VISIBLE);
            showHeader();
        } else {
            hideHeader();
        }
        // The bookmark toggle is refreshed on every page change, whatever kind of page it is.
        this.toolbarMenu.setBookmarkToolbar(SearchMenu.isBookmarked(this.readerState.getIssueId(), this.readerState.getStoryId()));
        Section section = DataUtil.findSectionById(this.issue, this.readerState.getSectionId());
        if (section != null) {
            this.sectionNameText.setText(section.getName().toUpperCase(Locale.getDefault()));
            try {
                // Colours are accepted with or without the leading hash: "FF0000" is parsed as
                // "#FF0000".
                if (section.getColor().contains("#")) {
                    this.headerBar.setBackgroundColor(Color.parseColor(section.getColor()));
                } else {
                    this.headerBar.setBackgroundColor(Color.parseColor("#" + section.getColor()));
                }
            } catch (Exception e) {
            }
        }
        try {
            if (this.readerState.isStoryPage()) {
                // The download entry is looked up by the state's issue id, not by this fragment's
                // issueId field.
                final DownloadItem item = ReaderApplication.getInstance().findStoryDownload(ReaderApplication.getInstance().getStoryDownloads().get(this.readerState.getIssueId()), this.readerState.getStoryId());
                Log.d(this.TAG, "StoryDownload : " + item.getStatus());
                // A story already downloading is only marked active; no new request is made.
                if (item.getStatus().equals(DownloadItem.STATUS_DOWNLOADING)) {
                    item.setActive(true);
                } else if (item.getStatus().equals(DownloadItem.STATUS_PENDING)) {
                    // Runs on the Timer's own thread, not the UI thread, and requests the story of
                    // this page even when another page is current by then.
                    final Timer storyTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Log.d(IssueViewFragment.this.TAG, "Execute task download story : " + state.getStoryTitle());
                            IssueViewFragment.this.dispatcher.handleEvent(1, IssueViewFragment.this.issueId, DataUtil.getStoryByIssue(IssueViewFragment.this.issue, state));
                            // The timer's one task has run, so its thread ends.
                            storyTimer.cancel();
                        }
                    };
                    // A pending download is cancelled and rescheduled
                    if (this.timer != null) {
                        // A timed analytics event still running is ended before the previous
                        // pending story loses its timer.
                        if (!Analytics.currentEvent.isEmpty()) {
                            Analytics.endTimedEvent(Analytics.currentEvent);
                        }
                        this.timerItem.setActive(false);
                        this.timer.cancel();
                        this.timer = null;
                    }
                    // The block above has just cleared timer, so each pending story page schedules
                    // its own request. Example: turning to pending story A and then, within 2000
                    // ms, to pending story B cancels A's timer, marks A inactive, and schedules
                    // only B's request.
                    if (this.timer == null) {
                        item.setActive(true);
                        this.timerItem = item;
                        this.timer = storyTimer;
                        // The request fires 2000 ms after the page change, so stories the reader
                        // only flips past are never requested.
                        this.timer.schedule(timerTask, 2000);
                    }
                } else if (item.getStatus().equals(DownloadItem.STATUS_DOWNLOADED)) {
                    // A downloaded story is shown straight away.
                    this.issuePager.showSection(this.readerState.getStoryId());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onShareMailClick(Story story) {
        Log.d(this.TAG, "onShareMailClick : " + story.getTitle());
        resetToolbar();
        if (getActivity().getSupportFragmentManager().findFragmentByTag("Sharing Email Dialog") == null) {
            MailDialog dlg = new MailDialog();
            Bundle bundle = new Bundle();
            bundle.putString("TAG_EMAIL_SUBJECT", story.getTitle());
            bundle.putString("TAG_EMAIL_MAILTO", "");
            bundle.putString("TAG_SHARED_TEXT", story.getShareText());
            bundle.putString("TAG_EMAIL_ISSUE_ID", story.getIssueId());
            bundle.putString("TAG_EMAIL_STORY_ID", story.getStoryId());
            bundle.putString("TAG_EMAIL_STORY_TITLE", story.getTitle());
            bundle.putString("TAG_EMAIL_ISSUE_NAME", this.issue.getName());
            dlg.setArguments(bundle);
            dlg.show(getActivity().getSupportFragmentManager(), "Sharing Email Dialog");
        }
    }

    @Override
    public void onApiResult(ServerRequestTask event, BillingResult eventResult) {
    }

    /**
     * The issue is read from the application cache under "issue" plus its id, such as "issue42".
     * Otherwise it is loaded through the controller and cached only when that returns non-null.
     * With no issue, the pager, header name and current issue are left untouched.
     */
    public void loadIssue(String id) {
        Log.d("exeGetIssue", "exeGetIssue id = " + id);
        if (ReaderApplication.getInstance().getCached("issue" + id) != null) {
            this.issue = (Issue) ReaderApplication.getInstance().getCached("issue" + id);
        } else {
            this.issue = ((EventController) this.dispatcher).loadIssue(id);
            if (this.issue != null) {
                ReaderApplication.getInstance().putCached("issue" + id, this.issue);
            }
        }
        if (this.issue != null) {
            ReaderApplication.getInstance().setCurrentIssue(this.issue);
            this.issueNameText.setText(this.issue.getName().toUpperCase());
            this.issuePager.loadIssue(this.issue, "", "");
        }
    }

    @Override
    public void onStoryItemSelected(String issueId, String storyId, String storyTitle) {
        Log.d(this.TAG, "onStoryItemSelected : " + storyId);
        this.issuePager.setCurrentItem(storyId);
        ((ReaderHost) getActivity()).showFragment(SlidingMenuItems.ISSUE_VIEW_ITEM, "", "");
    }

    @Override
    public void onVisibilityChanged(boolean showToolbar, boolean isSingleTapOnArticle) {
    }

    @Override
    public void onViewToolbarClick(boolean selected, boolean refresh) {
    }

    @Override
    public void onSearch(String query) {
    }

    @Override
    public void setSearchQuery(String query) {
    }

    @Override
    public void onFontSizeChanged(int fontSizeIndex) {
        // fontSize holds the current index; the pages are laid out again only when it changes.
        if (AMReaderView.fontSize != fontSizeIndex) {
            Log.d(this.TAG, "onChangeFontSize : " + fontSizeIndex);
            AMReaderView.fontSize = fontSizeIndex;
            this.issuePager.applyPageLayout(fontSizeIndex);
        }
    }

    @Override
    public void onPanelClosed(boolean animate) {
        resetToolbar();
    }

    public void showHeader() {
        this.headerMenuLayout.setVisibility(View.VISIBLE);
        this.headerBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShareFacebookClick(Story story) {
        Log.d(this.TAG, "onShareFacebookClick : " + story.getTitle());
        resetToolbar();
        if (this.readerSettings.getFacebookToken() != null) {
            // The format arguments are, in order, the story title, the issue name, the app name
            // and the app URL.
            String sharedText = String.format(getResources().getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter", "string", ReaderApplication.packageName)), story.getTitle(), this.issue.getName(), AppConfig.APP_NAME, AppConfig.APP_URL);
            if (getActivity().getSupportFragmentManager().findFragmentByTag("Sharing Facebook Dialog") == null) {
                FacebookDialog dlg = new FacebookDialog();
                Bundle bundle = new Bundle();
                bundle.putString("TAG_SHARED_TEXT", sharedText);
                bundle.putString("TAG_SHARED_IMAGE", story.getImageUrl());
                dlg.setArguments(bundle);
                dlg.show(getActivity().getSupportFragmentManager(), "Sharing Facebook Dialog");
                return;
            }
            return;
        }
        shareAfterLogin = story;
        startActivityForResult(new Intent(getActivity(), LoginActivityFacebook.class), 1);
    }

    /**
     * Closes the open panel, if any. If a panel tag is set but its fragment is no longer found,
     * the method returns without clearing the tag. Only when no panel is open does it log the
     * analytics event instead.
     */
    public void resetToolbar() {
        // Within this class, currentPanelTag is only ever assigned from the three static tag
        // fields, so this identity check tells whether a panel is open.
        if (this.currentPanelTag != ISSUE_VIEW_TAG) {
            if (getFragmentManager().findFragmentByTag(this.currentPanelTag) != null) {
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(this.currentPanelTag)).commit();
                this.toolbarMenu.setShareToolbar(false);
                this.toolbarMenu.setFontToolbar(false);
                this.currentPanelTag = ISSUE_VIEW_TAG;
                return;
            }
            return;
        }
        Analytics.logEvent();
    }

    @Override
    public void onShareTwitterClick(Story story) {
        Log.d(this.TAG, "onShareTwitterClick : " + story.getTitle());
        resetToolbar();
        if (this.readerSettings.getTwitterToken() != null) {
            // Titles longer than 15 characters are cut to their first 15: "A very long story
            // title" becomes "A very long sto".
            String title = story.getTitle().length() > 15 ? story.getTitle().substring(0, 15) : story.getTitle();
            String appName = AppConfig.APP_NAME;
            // A multi-word app name keeps only its first two words: "Alpha Beta Reader" becomes
            // "Alpha Beta".
            if (AppConfig.APP_NAME.contains(" ")) {
                appName = AppConfig.APP_NAME.split(" ")[0] + " " + AppConfig.APP_NAME.split(" ")[1];
            }
            String sharedText = String.format(getResources().getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter", "string", ReaderApplication.packageName)), title, this.issue.getName(), appName, AppConfig.APP_URL);
            // Drop quoted names until the text fits a tweet
            if (sharedText.length() > 160) {
                // Each replace removes a space plus the name in double quotes, so it has an effect
                // only where the format string quotes that name.
                sharedText = sharedText.replace(" \"" + appName + "\"", "");
            }
            if (sharedText.length() > 160) {
                sharedText = sharedText.replace(" \"" + this.issue.getName() + "\"", "");
            }
            if (getActivity().getSupportFragmentManager().findFragmentByTag("Sharing Twitter Dialog") == null) {
                TwitterDialog dlg = new TwitterDialog();
                Bundle bundle = new Bundle();
                bundle.putString("TAG_SHARED_TEXT", sharedText);
                bundle.putString("TAG_SHARED_IMAGE", story.getImageUrl());
                dlg.setArguments(bundle);
                dlg.show(getActivity().getSupportFragmentManager(), "Sharing Twitter Dialog");
                return;
            }
            return;
        }
        shareAfterLogin = story;
        startActivityForResult(new Intent(getActivity(), LoginActivityTwitter.class), 0);
    }

    @Override
    public void onFontToolbarClick(boolean status) {
        Log.d(this.TAG, "onChangeFontSize");
        ReaderApplication.getInstance().setFontSizeListener(this);
        this.panelFragment = new FontSizePanel();
        if (status) {
            this.currentPanelTag = FONT_SIZE_TAG;
            if (getFragmentManager().findFragmentByTag(SHARE_STORY_TAG) != null) {
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(SHARE_STORY_TAG)).commit();
                this.toolbarMenu.setShareToolbar(false);
            }
            // The panel is added into the container with id "issue_view_layout" under
            // FONT_SIZE_TAG, which is how resetToolbar and the share handler find it later.
            getFragmentManager().beginTransaction().add(ReaderApplication.resources.getIdentifier("issue_view_layout", "id", ReaderApplication.packageName), this.panelFragment, FONT_SIZE_TAG).commit();
        } else if (getFragmentManager().findFragmentByTag(FONT_SIZE_TAG) != null) {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(FONT_SIZE_TAG)).commit();
            this.currentPanelTag = ISSUE_VIEW_TAG;
        }
    }

    @Override
    public void onSingleTap() {
    }

    @Override
    public void onBookmarkToolbarClick(boolean fromToolbar) {
        try {
            Log.d(this.TAG, "onBookmarkListener : " + this.readerState.getStoryTitle());
            this.toolbarMenu.setBookmarkToolbar(BookmarkStore.isBookmarked(this.readerState.getIssueId(), this.readerState.getStoryId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLightToolbarClick(boolean isNightMode) {
        Log.d(this.TAG, "onChangeDayLight : " + isNightMode);
        this.issuePager.refreshPages(isNightMode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onShareToolbarClick(boolean status) {
        try {
            Log.d(this.TAG, "onShareListener : " + DataUtil.getStoryByIssue(this.issue, this.readerState).getTitle());
            this.panelFragment = new SharePanel(DataUtil.getStoryByIssue(this.issue, this.readerState), this);
            if (status) {
                this.currentPanelTag = SHARE_STORY_TAG;
                if (getFragmentManager().findFragmentByTag(FONT_SIZE_TAG) != null) {
                    getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(FONT_SIZE_TAG)).commit();
                    this.toolbarMenu.setFontToolbar(false);
                }
                getFragmentManager().beginTransaction().add(ReaderApplication.resources.getIdentifier("issue_view_layout", "id", ReaderApplication.packageName), this.panelFragment, SHARE_STORY_TAG).commit();
            } else if (getFragmentManager().findFragmentByTag(SHARE_STORY_TAG) != null) {
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(SHARE_STORY_TAG)).commit();
                this.currentPanelTag = ISSUE_VIEW_TAG;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case -6:
                Bundle bundle = (Bundle) msg.obj;
                Log.d(this.TAG, "Reload story view ===> " + bundle.getString("storyId"));
                String storyId = bundle.getString("storyId");
                this.issuePager.showSection(storyId);
                try {
                    // The finished story's entry is found under this fragment's issueId and marked
                    // inactive, undoing the setActive(true) from onPageChanged.
                    DownloadItem storyDownload = ReaderApplication.getInstance().findStoryDownload(ReaderApplication.getInstance().getStoryDownloads().get(this.issueId), storyId);
                    Log.d(this.TAG, "StoryDownload : " + storyDownload.getStatus());
                    storyDownload.setActive(false);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 22:
                if (((Issue) msg.obj).getId().equals(this.issueId)) {
                    resetToolbar();
                    break;
                }
                break;
            case 27:
                resetToolbar();
                break;
        }
        // Returning false lets the Handler's own handleMessage also run, as Handler.Callback
        // defines.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        this.dispatcher.removeHandler(this.handler);
        if (this.timer != null) {
            this.timer.cancel();
        }
        super.onDestroy();
    }

    /** The story whose share waits for the sign-in started for request 1 (Facebook) or 0 (Twitter). */
    private Story shareAfterLogin;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            onShareFacebookClick(shareAfterLogin);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            onShareTwitterClick(shareAfterLogin);
        }
    }
}
