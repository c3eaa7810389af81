/*
 * Hosts the reader for one issue. onAttach takes the host activity as HeaderListener and
 * ReaderPageListener, and onCreate reads issueId, indexStory and storyId from the arguments.
 * onCreateView then registers a Handler with the EventController, copies the saved font and
 * day/night settings into static view fields, and loads the issue from the application cache or
 * the controller. Each page change sets the header, the section title and the bookmark data, and
 * for an article not yet downloaded it schedules the download two seconds later; message -6 then
 * shows the finished story. The listener callbacks route toolbar, sharing and navigation actions
 * to readerView, HomeActivity or dialogs, and sharing resumes after sign-in through
 * onActivityResult.
 */
package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.listener.DocumentListener;
import com.garrotor.amreader.listener.HeaderListener;
import com.garrotor.amreader.listener.PageChangeListener;
import com.garrotor.amreader.listener.ReaderActions;
import com.garrotor.amreader.listener.ReaderSettingsListener;
import com.garrotor.amreader.listener.ShareToolbarListener;
import com.garrotor.amreader.listener.SingleTapListener;
import com.garrotor.amreader.listener.StoryNavigator;
import com.garrotor.amreader.listener.StorySelector;
import com.garrotor.amreader.listener.ThemeListener;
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
import com.garrotor.amreader.settings.FontSizeFragment;
import com.garrotor.amreader.settings.LoginActivityFacebook;
import com.garrotor.amreader.settings.LoginActivityTwitter;
import com.garrotor.amreader.settings.MailDialog;
import com.garrotor.amreader.settings.TwitterDialog;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.AMReaderView;
import com.garrotor.amreader.view.NewReaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderFragment extends Fragment implements Handler.Callback, DocumentListener, SingleTapListener, PageChangeListener, ApiCallback,
        ShareToolbarListener, ThemeListener, ToolbarListener, ReaderActions, StorySelector, StoryNavigator, ReaderSettingsListener {
    private Handler handler;
    private TextView sectionNameText, issueNameText;
    private static ReaderFragment instance;
    /**
     * Starts as an empty Document in onCreate and onCreateView and is replaced by each
     * onPageChanged; the bookmark and share toolbars act on it.
     */
    Document currentStory;
    /**
     * Set only by loadIssue, and stays null when neither the cache nor the controller returns the
     * issue; sharing and section lookups read it.
     */
    Issue currentIssue;
    HeaderListener headerListener;
    EventDispatcher dispatcher;

    NewReaderView readerView;
    /**
     * Read from the arguments and passed to readerView.loadIssue to choose the starting story.
     */
    String storyId, indexStory;
    /**
     * This is static, so the last value read from arguments is shared by every ReaderFragment.
     */
    public static String issueId;
    Bundle arguments;

    public static boolean fontChanging = false;
    public static boolean isDownloading = false;

    /**
     * With no arguments nothing changes, so the static issueId keeps whatever any earlier fragment
     * read.
     */
    private void readArguments() {
        if (arguments != null) {
            issueId = arguments.getString("issueId");
            indexStory = arguments.getString("indexStory");
            storyId = arguments.getString("storyId");
        }
    }

    /**
     * No arguments are attached here. A caller must set them before onCreate, or issueId keeps its
     * earlier value and indexStory and storyId stay null.
     */
    public static ReaderFragment newInstance() {
        instance = new ReaderFragment();
        return instance;
    }

    /**
     * Tags of the panels added to the parent FragmentManager; activeTag records which one is open.
     */
    public static String fontSizeTag = "FONT_SIZE_TAG";
    public static String shareStoryTag = "SHARE_STORY_TAG";
    public static String issueViewTag = "ISSUE_VIEW_TAG";
    /** Tags of the contents, bookmarks and search panels (IssueDetailActivity). */
    public static final String CONTENT = "CONTENT_TAG", BOOKMARK = "BOOKMARK_TAG", SEARCH = "SEARCH_TAG";

    Fragment settingsFragment;
    private LinearLayout headerBar;
    final String TAG = ReaderFragment.class.getSimpleName();

    /**
     * Becomes fontSizeTag when the font panel is added, and returns to issueViewTag only when that
     * panel is found and removed.
     */
    String activeTag = issueViewTag;

    /**
     * Created in onCreateView, so the share methods need the view to have been created first.
     */
    private AccountManager accountManager;

    /**
     * Reports the header's current state without changing it. isShown is also false while an
     * ancestor is hidden, and nothing is reported before the view exists.
     */
    public void reportHeaderVisibility() {
        if (headerBar != null) {
            if (headerBar.isShown()) {
                headerListener.onHeaderShown();
            } else {
                headerListener.onHeaderHidden();
            }
        }
    }

    public void refreshView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentStory = new Document();
        // dispatcher is read from getInstance right after this, so the controller built here must
        // be the one getInstance then returns.
        if (EventController.getInstance() == null)
            new EventController(getActivity());


        dispatcher = EventController.getInstance();
        // The same Handler object is kept so it can be removed from the dispatcher in onDestroy().
        dispatcher.addHandler(handler = new Handler(this));


        // The layout and ids are resolved by name at runtime through getIdentifier.
        View rootView = inflater.inflate(ReaderApplication.resources.getIdentifier("newui_reader_view", "layout", ReaderApplication.packageName), null);
        readerView = (NewReaderView) rootView.findViewById(ReaderApplication.resources.getIdentifier("issue_pager", "id", ReaderApplication.packageName));
        //page count function
        accountManager = new AccountManager(getActivity());
        // Copies the saved settings into static fields, so they hold for every reader view.
        // Example: a saved day-light mode of 1 gives displayMode 0, and any other value gives 1;
        // pageCount and loadMode both take the saved font size.
        if (accountManager != null) {
            AMReaderView.fontSize = accountManager.getFontSize();
            AMReaderView.pageCount = AMReaderView.fontSize;
            AMReaderView.dayLightMode = accountManager.getDayLightMode();
            NewReaderView.loadMode = accountManager.getFontSize();
            NewReaderView.displayMode = accountManager.getDayLightMode() == 1 ? 0 : 1;
        }

        headerBar = (LinearLayout) rootView.findViewById(ReaderApplication.resources.getIdentifier("header_bar", "id", ReaderApplication.packageName));
        sectionNameText = (TextView) rootView.findViewById(ReaderApplication.resources.getIdentifier("section_name_text", "id",
                ReaderApplication.packageName));
        issueNameText = (TextView) rootView.findViewById(ReaderApplication.resources.getIdentifier("issue_name_text", "id",
                ReaderApplication.packageName));
        // The header starts hidden; this needs headerListener from onAttach.
        hideHeader();
        // The pager is initialised and given its child FragmentManager, listener and fragment
        // before loadIssue hands it the issue.
        readerView.initPager();
        readerView.setFragmentManager(getChildFragmentManager());
        readerView.setOnPageChangeUIListener(this);
        readerView.setFragment(this);
        // Loads the static issueId, which is the value set by the latest readArguments of any
        // instance.
        loadIssue(issueId);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement both interfaces. A failed cast is only printed, and because the
        // HeaderListener cast comes first, its failure leaves both fields null.
        try {
            headerListener = (HeaderListener)activity;
            pageListener = (ReaderPageListener)activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentStory = new Document();
        arguments = getArguments();
        readArguments();
    }

    @Override
    public void onPageChanged(Document story) {
        currentStory = story;
        // Three header cases: a full-screen page hides the bar yet tells the listener the header
        // is shown, a non-article page hides both, and an article shows both.
        if (currentStory.isFullScreen()) {
            headerBar.setVisibility(View.INVISIBLE);
            headerListener.onHeaderShown();
        }else if(!currentStory.isArticle()){
            hideHeader();
        }else{
            showHeader();
        }
        // Asks HomeActivity, which must be the host, for a data fragment that
        // BookmarkStore.forStory builds from the page's issue and story ids.
        if (currentStory != null) {
            ((HomeActivity) getActivity()).createDataFragment(BookmarkStore.forStory(currentStory.getIssueId(), currentStory.getStoryId()));
        }
        // The section comes from currentIssue by the page's section id; when none matches, the
        // previous section name stays on screen.
        Section section = DataUtil.findSectionById(currentIssue, story.getSectionId());
        sectionNameText.setSelected(true);
        issueNameText.setSelected(true);
        if (section != null) {
            sectionNameText.setText(section.getName().toUpperCase(Locale.getDefault()));
        }
        // Any failure here, such as no download list for the issue or no item for the story, is
        // printed after the header and titles are already updated.
        try {
            if(story.isArticle()) {
                ArrayList<DownloadItem> storyItems = ReaderApplication.getInstance().getStoryDownloads().get(story.getIssueId());
                DownloadItem downloadItem = ReaderApplication.getInstance().findDownloadItem(storyItems, story.getStoryId());
                Log.d(TAG , "StoryDownload : " + downloadItem.getStatus());
                // Download states: a queued article is only marked downloading, a not-downloaded
                // one is scheduled below, and a downloaded one is shown with showSection.
                if(downloadItem.getStatus().equals(DownloadItem.STATUS_QUEUED)){
                    downloadItem.setDownloading(true);
                }else if(downloadItem.getStatus().equals(DownloadItem.STATUS_NOT_DOWNLOADED)){

                    // The task requests this article of this issue, whichever story is current
                    // when it runs.
                    final Timer storyTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            Log.d(TAG, "Execute task download story : " + story.getTitle());
                            dispatcher.handleEvent(1, story.getIssueId(), DataUtil.getStoryByIssue(currentIssue, story));
                            // The timer's one task has run, so its thread ends.
                            storyTimer.cancel();
                        }
                    };

                    // A timer still held from an earlier page is stopped: its pending Analytics
                    // task is cancelled, its item's downloading flag is cleared and the timer is
                    // cancelled. Example: article A is scheduled at 0 ms to fire at 2000 ms;
                    // moving to not-downloaded B at 1500 ms cancels A and schedules B for 3500 ms.
                    // downloadTimer is not cleared when its task runs, so the next not-downloaded
                    // page also takes this branch and clears the earlier item's flag.
                    if(downloadTimer != null ){

                        if(!Analytics.pendingTask.isEmpty()){
                            Analytics.cancel(Analytics.pendingTask);
                        }
                        timerItem.setDownloading(false);
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }

                    // This is always true after the block above. With a 2000 ms delay, an article
                    // left within two seconds for another not-downloaded one never starts
                    // downloading.
                    if(downloadTimer == null ) {
                        downloadItem.setDownloading(true);
                        timerItem = downloadItem;
                        downloadTimer = storyTimer;
                        downloadTimer.schedule(task, 2000);
                    }

                }else if(downloadItem.getStatus().equals(DownloadItem.STATUS_DOWNLOADED)){
                    readerView.showSection(story.getStoryId());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Holds at most one pending story download for this fragment; onDestroy cancels it.
     */
    Timer downloadTimer = null;
    /** The download entry of the article downloadTimer was scheduled for. */
    DownloadItem timerItem;

    /**
     * Set in onAttach and used by onPause to save the reading position.
     */
    ReaderPageListener pageListener;
        @Override
    public void onShareMailClick(Story story) {
        Log.d(TAG, "onShareMailClick : " + story.getTitle());
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // A dialog already shown under this tag is not shown again, so repeated taps open one
        // dialog. The recipient is left empty, and the issue name needs currentIssue.
        if (fm.findFragmentByTag("Sharing Email Dialog") == null) {
            MailDialog dialog = new MailDialog();
            Bundle args = new Bundle();
            args.putString("TAG_EMAIL_SUBJECT", story.getTitle());
            args.putString("TAG_EMAIL_MAILTO", "");
            args.putString("TAG_SHARED_TEXT", story.getText());
            args.putString("TAG_EMAIL_ISSUE_ID", story.getIssueId());
            args.putString("TAG_EMAIL_STORY_ID", story.getStoryId());
            args.putString("TAG_EMAIL_STORY_TITLE", story.getTitle());
            args.putString("TAG_EMAIL_ISSUE_NAME",currentIssue.getName());
            dialog.setArguments(args);
            dialog.show(getActivity().getSupportFragmentManager(), "Sharing Email Dialog");
        }
    }

    @Override
    public void onShareFacebookClick(Story story) {
        Log.d(TAG, "onShareFacebookClick : " + story.getTitle());
        // With a stored token the dialog opens. Otherwise the story is kept in shareAfterLogin and
        // the sign-in runs as request 1, after which onActivityResult calls this method again. The
        // share text fills the string resource's placeholders with the story title, issue name,
        // publication name and share URL, in that order.
        if (accountManager.getFacebookToken() != null) {
            String shareText = String.format(getResources()
                            .getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter",
                                    "string", ReaderApplication.packageName)),
                    story.getTitle(), currentIssue.getName(),AppConfig.publicationName, AppConfig.shareUrl);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.findFragmentByTag("Sharing Facebook Dialog") == null) {
                FacebookDialog dialog = new FacebookDialog();
                Bundle args = new Bundle();
                args.putString("TAG_SHARED_TEXT", shareText);
                args.putString("TAG_SHARED_IMAGE", story.getImageUrl());
                dialog.setArguments(args);
                dialog.show(getActivity().getSupportFragmentManager(), "Sharing Facebook Dialog");
            }
        } else {
            Intent loginFacebookIntent = new Intent(getActivity(), LoginActivityFacebook.class);
            shareAfterLogin = story;
            startActivityForResult(loginFacebookIntent, 1);
        }
    }

    @Override
    public void onShareTwitterClick(Story story) {
        Log.d(TAG, "onShareTwitterClick : " + story.getTitle());
        if (accountManager.getTwitterToken() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Example: a 25-character title keeps its first 15 characters, and a publication name
            // "Alpha Beta Gamma" becomes "Alpha Beta"; a name without spaces is kept whole.
            String newTitle = story.getTitle().length() > 15 ? story.getTitle().substring(0, 15) : story.getTitle();
            String appName = AppConfig.publicationName;
            if(AppConfig.publicationName.contains(" ")){
                appName = AppConfig.publicationName.split(" ")[0] +" "+ AppConfig.publicationName.split(" ")[1];
            }
            String shareText = String.format(getResources()
                            .getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter",
                                    "string", ReaderApplication.packageName)),
                    newTitle, currentIssue.getName(),appName, AppConfig.shareUrl);

            // Over 160 characters, the quoted publication name with its leading space is removed
            // first, then the quoted issue name if the text is still too long. Each removal
            // matches only that exact space, quote, name, quote form, and the text may still
            // exceed 160.
            if(shareText.length()>(160)){
                shareText = shareText.replace(" \"" + appName + "\"", "");
            }

            if(shareText.length()>(160)){
                shareText = shareText.replace(" \"" + currentIssue.getName() + "\"", "");
            }
            if (fm.findFragmentByTag("Sharing Twitter Dialog") == null) {
                TwitterDialog dialog = new TwitterDialog();
                Bundle args = new Bundle();
                args.putString("TAG_SHARED_TEXT", shareText);
                args.putString("TAG_SHARED_IMAGE", story.getImageUrl());
                dialog.setArguments(args);
                dialog.show(getActivity().getSupportFragmentManager(), "Sharing Twitter Dialog");
            }
        } else {
            Intent loginTwitterIntent = new Intent(getActivity(), LoginActivityTwitter.class);
            shareAfterLogin = story;
            // Request 0 marks the Twitter sign-in for onActivityResult.
            startActivityForResult(loginTwitterIntent, 0);
        }
    }

    @Override
    public void onApiResult(ServerRequestTask task, BillingResult result) {

    }

    public void loadIssue(String issueId) {
        Log.d("exeGetIssue","exeGetIssue id = "+issueId);
        // The cache key "issue" plus id is the one IssueListFragment writes. On a miss the
        // controller is asked, and only a non-null issue is cached.
        if (ReaderApplication.getInstance().getCache("issue" + issueId) != null) {
            currentIssue = (Issue) ReaderApplication.getInstance().getCache("issue" + issueId);
        } else {
            // The cast holds because dispatcher comes from EventController.getInstance in
            // onCreateView.
            currentIssue = ((EventController) dispatcher).getIssue(issueId);
            if (currentIssue != null) {
                ReaderApplication.getInstance().putCache("issue" + issueId, currentIssue);
            }
        }
        // When no issue is found, nothing is loaded into the pager and currentIssue stays null.
        if (currentIssue != null) {
            ReaderApplication.getInstance().setCurrentIssue(currentIssue);
            // toUpperCase without a locale uses the default locale, which the section name passes
            // explicitly.
            issueNameText.setText(currentIssue.getName().toUpperCase());
            readerView.loadIssue(currentIssue, indexStory, storyId);
        }
    }

    @Override
    public void onStoryItemSelected(String sectionId, String storyId, String issueId) {
        Log.d(TAG, "onStoryItemSelected : " + storyId);
        // Only storyId is used; the section and issue ids are ignored.
        readerView.setCurrentItem(storyId);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only message -6 is handled, and its obj must be a Bundle holding "storyId". Returning
        // false lets the Handler's own handleMessage run too.
        switch (message.what) {
            case -6:
                Bundle data = (Bundle) message.obj;
                Log.d(TAG, "Reload story view ===> "+data.getString("storyId"));
                String storyId = data.getString("storyId");
                // The story is shown before the download item is looked up, so it appears even if
                // that lookup fails.
                readerView.showSection(storyId);
                try{
                    // The item is looked up under the static issueId, not an issue id carried by
                    // the message, and its downloading flag is then cleared.
                    ArrayList<DownloadItem> storyItems = ReaderApplication.getInstance().getStoryDownloads().get(issueId);
                    DownloadItem downloadItem = ReaderApplication.getInstance().findDownloadItem(storyItems, storyId);
                    Log.d(TAG , "StoryDownload : " + downloadItem.getStatus());
                    downloadItem.setDownloading(false);

                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }
        return false;
    }

    @Override
    public void onStateChanged(boolean append, boolean deleteAll) {
    }

    // HomeActivity's calls to its READER screen (tablets in text mode).

    public void showReader() {
        readerView.setVisibility(View.VISIBLE);
    }

    public void openArticle(String issueId, String articleId, String pageNo) {
        // pageNo is not used; only the article id selects the item.
        onStoryItemSelected(null, articleId, issueId);
    }

    public void onBackNavigation() {
    }

    @Override
    public void onSingleTap() {
        reportHeaderVisibility();
    }

    @Override
    public void onViewToolbarClick(boolean selected, boolean refresh) {
    }

    @Override
    public void onBookmarkAction(boolean selected) {
        onBookmarkToolbarClick(selected);
    }

    @Override
    public void onViewAction(boolean selected) {
    }

    @Override
    public void onShareAction(boolean selected) {
        onShareToolbarClick(selected);
    }

    @Override
    public void selectStory(Story story) {
        // All the openStory variants below come here, so text and PDF requests alike select the
        // story by its id.
        readerView.setCurrentItem(story.getId());
    }

    @Override
    public void openStory(Story story) {
        selectStory(story);
    }

    @Override
    public void openStoryText(Story story) {
        selectStory(story);
    }

    @Override
    public void openStoryPdf(Story story) {
        selectStory(story);
    }

    @Override
    public void openReaderPage(int page) {
        readerView.moveToPage(page, false);
    }

    @Override
    public void onSearchToggled(boolean enabled) {
    }

    @Override
    public void onFontSizeChanged(int fontSize) {
        // A size equal to the static loadMode is ignored. Example: loadMode 2 with fontSize 2 does
        // nothing, while fontSize 3 stores 3 and lays the pages out again.
        if (NewReaderView.loadMode != fontSize) {
            Log.d(TAG, "onChangeFontSize : " + fontSize);
            NewReaderView.loadMode = fontSize;
            readerView.applyPageLayout(fontSize);
        }

    }

    @Override
    public void onNightModeChanged(boolean enabled) {

    }


    public void hideHeader() {
            // The listener is told before the bar changes. Both this method and showHeader need
            // onAttach and onCreateView to have run.
            headerListener.onHeaderHidden();
            headerBar.setVisibility(View.INVISIBLE);
    }

    public void showHeader() {
            headerListener.onHeaderShown();
            headerBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageEnd() {
    }

    @Override
    public void onFontToolbarClick(boolean enabled) {
        Log.d(TAG, "onChangeFontSize");
        // The fragment is registered with ReaderApplication, and a new FontSizeFragment is built
        // on every call, even when closing.
        ReaderApplication.getInstance().setReaderFragment(this);
        settingsFragment = new FontSizeFragment();
        if (enabled) {
            activeTag = fontSizeTag;

            // Opening the font panel first removes an open share panel, then adds the font panel
            // to the issue_view_layout container of the parent FragmentManager.
            if (getFragmentManager().findFragmentByTag(shareStoryTag) != null) {
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(shareStoryTag)).commit();
            }
            getFragmentManager().beginTransaction().add(ReaderApplication.resources.getIdentifier("issue_view_layout",
                    "id", ReaderApplication.packageName), settingsFragment, fontSizeTag).commit();
        } else {
            // Closing removes the panel only if it is found under its tag, and only then is
            // activeTag reset.
            if (getFragmentManager().findFragmentByTag(fontSizeTag) != null) {
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(fontSizeTag)).commit();
                activeTag = issueViewTag;
            }
        }
    }

    @Override
    public void onBookmarkToolbarClick(boolean enabled) {
        // The enabled flag is ignored. Each call asks HomeActivity for the
        // BookmarkStore.forBookmark data fragment of the current page's story, and any failure is
        // printed.
        try {
            Log.d(TAG, "onBookmarkListener : " + currentStory.getTitle());
            ((HomeActivity) getActivity()).createDataFragment(BookmarkStore.forBookmark(currentStory.getIssueId(), currentStory.getStoryId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    boolean noHistory = false;

    @Override
    public void onShareToolbarClick(boolean enabled) {
        try {
            // The enabled flag is ignored. The story in currentIssue matching the current page is
            // shared as a one-item list, and nothing happens when none matches.
            Story shareStory = DataUtil.getStoryByIssue(currentIssue, currentStory);
            List<Story> shareList = new ArrayList<>();
            if (shareStory != null) {
                Log.d(TAG, "onShareListener : " + shareStory.getTitle());
                shareList.add(shareStory);
                ((HomeActivity) getActivity()).shareStories(shareList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLightToolbarClick(boolean enabled) {
        Log.d(TAG, "onChangeDayLight : " + enabled);
        // The enabled flag passes straight to refreshPages.
        readerView.refreshPages(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // pageListener must be set whenever readerView exists; the current item is reported with
        // readerView false and an empty storyId.
        if(readerView!=null)pageListener.saveReaderPosition(readerView.getCurrentItem(), false, "");
    }

    @Override
    public void onDestroy() {
        // The handler is removed first so the dispatcher no longer sends it messages. A pending
        // story download is then cancelled before it can fire, and Analytics.cancelAll runs before
        // the framework's onDestroy.
        dispatcher.removeHandler(handler);
        if (downloadTimer != null) downloadTimer.cancel();
        Analytics.cancelAll();
        super.onDestroy();
    }

    /** The story whose share waits for the sign-in started for request 1 (Facebook) or 0 (Twitter). */
    private Story shareAfterLogin;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK retries the share: request 1 reopens Facebook sharing and request 0
        // reopens Twitter sharing, both for shareAfterLogin. A cancelled sign-in shares nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            onShareFacebookClick(shareAfterLogin);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            onShareTwitterClick(shareAfterLogin);
        }
    }
}
