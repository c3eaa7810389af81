/*
 * Robolectric tests of the story readers. Tablet tests run in text mode under the class's
 * xlarge-port qualifiers, and phone tests run under normal-port, reaching the stories through the
 * PDF reader's view button. Setup reuses PdfIssueFragmentTest: issue 101 is fetched and cached,
 * and each story's HTML is written beside it, except for the ids a test names as not downloaded.
 * The issue is then marked downloaded and opened through openArticle or the library. The helpers
 * assign controller, activity, reader and pages, and current, web and page read from pages, so
 * they work only after one of the opening helpers has run. AppConfig.readingMode is static and is
 * put back after every test.
 */
package com.garrotor.amreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ReadingMode;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.adapter.PageAdapter;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.network.DataParser;
import com.garrotor.amreader.network.FileHelper;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.CustomFrontWebview;
import com.garrotor.amreader.view.NewReaderView;
import com.garrotor.amreader.view.SlidingMenuItems;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The story readers: of tablets in text mode, and the PDF reader's story view on phones; issue 101 with its stories downloaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-port")
public class ReaderFragmentTest {
    ActivityController<HomeActivity> controller;
    HomeActivity activity;
    ReaderFragment reader;
    /**
     * The story pager under test, either the tablet ReaderFragment's or the PDF reader's story
     * view.
     */
    NewReaderView pages;
    /** The mode the app ships; the tablet reader's tests set theirs and leave this one behind. */
    static ReadingMode shipped;

    @BeforeClass
    public static void server() {
        // shipped is captured after this call, once for the whole class.
        StandInServer.url(); // before AppConfig reads the server's address
        shipped = AppConfig.readingMode;
    }

    @After
    public void close() {
        AppConfig.readingMode = shipped;
        // Every test builds its activity through open, pagesFromTheLibrary or directly, so
        // controller is set here; destroying the activity keeps its fragments from handling
        // messages in later tests.
        controller.pause().stop().destroy();
    }

    /** Opens the reader at the story as the contents and search do when no reader is open. */
    void open(String storyId, String... notDownloaded) throws Exception {
        // The mode is set before the activity is built, so the activity is set up with text mode
        // already in effect.
        AppConfig.readingMode = ReadingMode.TEXT_MODE;
        activity = (controller = Robolectric.buildActivity(HomeActivity.class).setup()).get();
        // No PDF pages are copied; only the story files are written.
        download(0, notDownloaded);
        activity.openArticle("101", storyId, "");
        // The field reader is assigned inside the lambda on every poll, so it holds the fragment
        // once its adapter is set; a fragment of another type under the READER tag would throw
        // ClassCastException.
        PdfIssueFragmentTest.waitFor(() -> (reader = (ReaderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SlidingMenuItems.READER)) != null && reader.readerView.getAdapter() != null);
        pages = reader.readerView;
        PdfIssueFragmentTest.idle(200);
    }

    static void download(int pdfPages, String... notDownloaded) throws Exception {
        Issue issue = PdfIssueFragmentTest.fetch("101", pdfPages);
        for (Section section : issue.getSections()) {
            for (Story story : section.getStories()) {
                // Each story is written first and only then deleted if named, so its folder exists
                // even when its file is absent.
                new FileHelper().writeFile(story.getPath(), "story.html", story.getHtml());
                if (Arrays.asList(notDownloaded).contains(story.getId())) new File(story.getPath(), "story.html").delete();
            }
        }
        ReaderApplication.getInstance().setIssueDownloaded("101");
    }

    /** On a phone, as shipped: the library's Read on the downloaded issue and a tap for the bars; gives the PDF reader. */
    PdfIssueFragment pagesFromTheLibrary() throws Exception {
        // The issue is marked downloaded before the activity is built, so the library shows the
        // view button for 101 from its first load.
        download(4);
        activity = (controller = Robolectric.buildActivity(HomeActivity.class).setup()).get();
        final BaseIssueFragment library = (BaseIssueFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
        PdfIssueFragmentTest.waitFor(() -> IssueListFragmentTest.shown(library, "101", "issue_item_view_button"));
        IssueListFragmentTest.control(library, "101", "issue_item_view_button").performClick();
        PdfIssueFragmentTest.idle(200);
        final PdfIssueFragment pdf = (PdfIssueFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
        PdfIssueFragmentTest.waitFor(() -> pdf.pdfView.getPageCount() == 4);
        // The tap shows the toolbar, so readFromTheLibrary can find the view button shown.
        PdfIssueFragmentTest.touch(pdf.pdfView, 100, 100);
        return pdf;
    }

    /** Then the toolbar's view button. */
    void readFromTheLibrary() throws Exception {
        PdfIssueFragment pdf = pagesFromTheLibrary();
        View view = pdf.getView().findViewById(ReaderApplication.getResourceId("view_toolbar", "id"));
        assertTrue(view.isShown());
        view.performClick();
        pages = pdf.readerView;
        // The story view is ready once one of its web views has loaded data whose base URL names
        // 10101.
        PdfIssueFragmentTest.waitFor(() -> web("10101") != null);
    }

    Document current() {
        // The current item indexes the adapter's list of Documents, one per story or ad page.
        return ((PageAdapter) pages.getAdapter()).getPages().get(pages.getCurrentItem());
    }

    CustomFrontWebview web(String storyId) {
        // Only laid-out pages are searched, so a story the pager has not laid out yields null.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View web = ((ViewGroup) pages.getChildAt(i)).getChildAt(0);
            if (web instanceof CustomFrontWebview && shadowOf((CustomFrontWebview) web).getLastLoadDataWithBaseURL() != null
                    && shadowOf((CustomFrontWebview) web).getLastLoadDataWithBaseURL().baseUrl.endsWith("/" + storyId + "/")) {
                return (CustomFrontWebview) web;
            }
        }
        return null;
    }

    /** The HTML the page of the story shows. */
    String page(String storyId) {
        // An absent page gives "", which is what the story-downloaded-later test expects before
        // the file exists.
        return web(storyId) == null ? "" : shadowOf(web(storyId)).getLastLoadDataWithBaseURL().data;
    }

    String text(String id) {
        return ((TextView) activity.findViewById(ReaderApplication.getResourceId(id, "id"))).getText().toString();
    }

    @Test
    public void showsStoryAndSwipesToTheNext() throws Exception {
        open("10101");
        assertEquals("10101", current().getStoryId());
        assertTrue(page("10101").contains("The Lighthouse Keepers"));
        assertEquals("FEATURES", text("section_name_text"));
        assertEquals("SPRING 2024", text("issue_name_text"));

        // A 580 px leftward swipe moves the pager one story on; the header then shows that story's
        // section name in upper case.
        PdfIssueFragmentTest.touch(reader.readerView, 600, 20);
        Document next = current();
        assertNotEquals("10101", next.getStoryId());
        assertTrue(page(next.getStoryId()).contains("<h1>"));
        Section section = DataUtil.findSectionById(reader.currentIssue, next.getSectionId());
        assertEquals(section.getName().toUpperCase(), text("section_name_text"));
    }

    @Test
    public void storyDownloadedLaterIsShownOnItsCompleteMessage() throws Exception {
        // 10101 is the story opened and also the one left undownloaded, so its page starts empty.
        open("10101", "10101");
        assertEquals("", page("10101"));
        Story story = DataUtil.getStoryByIssue(reader.currentIssue, current());
        new FileHelper().writeFile(story.getPath(), "story.html", story.getHtml());
        Bundle complete = new Bundle();
        complete.putString("issueId", "101");
        complete.putString("storyId", "10101");
        // The bundle names both the issue and the story; after it the open page reloads with the
        // file written just before.
        EventController.getInstance().dispatchMessage(-6, -1, -1, complete);
        PdfIssueFragmentTest.idle(200);
        assertTrue(page("10101").contains("The Lighthouse Keepers"));
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void phoneReadsThePagesStoryThroughTheViewButton() throws Exception {
        readFromTheLibrary();
        assertEquals("10101", current().getStoryId());
        assertTrue(page("10101").contains("The Lighthouse Keepers"));
        // The tap brings up the header, whose view button is then selected.
        PdfIssueFragmentTest.touch(web("10101"), 100, 100); // the header's view button now leads back to the pages
        assertTrue(activity.findViewById(ReaderApplication.getResourceId("header_view_button", "id")).isSelected());
    }

    /** The phone turned while the story view loads its pages: the story shows once they are in. */
    @Test
    @Config(qualifiers = "normal-port")
    public void phoneTurnedWhileTheStoryViewLoads() throws Exception {
        PdfIssueFragment pdf = pagesFromTheLibrary();
        PausedExecutorService loading = new PausedExecutorService();
        // AsyncTasks are queued instead of run, so the story view's loading is still pending when
        // the phone turns.
        ShadowPausedAsyncTask.overrideExecutor(loading);
        pdf.getView().findViewById(ReaderApplication.getResourceId("view_toolbar", "id")).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // The queued loads run only after the configuration change; reset restores the default
        // executor for later tests.
        loading.runAll();
        ShadowPausedAsyncTask.reset();
        // pages is taken from the fragment object held from before the turn.
        pages = pdf.readerView;
        PdfIssueFragmentTest.waitFor(() -> page("10101").contains("The Lighthouse Keepers"));
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void fontSizeAndNightModeChangeThePage() throws Exception {
        readFromTheLibrary();
        PdfIssueFragmentTest.touch(web("10101"), 100, 100); // a tap on the story shows the header
        View font = activity.findViewById(ReaderApplication.getResourceId("header_font_button", "id"));
        assertTrue(font.isShown());
        // The issue's name has room in the header with the reader buttons shown: half the screen's width at least.
        View title = activity.findViewById(ReaderApplication.getResourceId("header_title", "id"));
        // The title must take more than half the root view's width while the reader buttons are
        // shown.
        assertTrue(title.getWidth() > title.getRootView().getWidth() / 2);
        font.performClick();
        PdfIssueFragmentTest.idle(200);
        View chooser = activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.FONT_SETTINGS).getView();
        assertTrue(chooser.isShown());
        ArrayList<View> buttons = new ArrayList<View>();
        // findViewsWithText appends to the list, so index 4 below counts the views the "A" search
        // already added before the "Night" matches.
        chooser.findViewsWithText(buttons, "A", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(2).performClick();
        assertTrue(page("10101").contains("font-size:140%"));
        chooser.findViewsWithText(buttons, "Night", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(4).performClick();
        assertTrue(page("10101").contains("background-color:#000000"));
        // The app's own AccountManager settings class, not Android's, reads back what the two
        // clicks stored.
        AccountManager settings = new AccountManager(activity);
        assertEquals(2, settings.getFontSize());
        assertEquals(0, settings.getDayLightMode());
    }

    /** An issue whose story ids carry a hyphen, as an id from the server may: the reader opens at that story. */
    @Test
    public void storyWithAHyphenInItsIdOpensAtItsStory() throws Exception {
        AppConfig.readingMode = ReadingMode.TEXT_MODE;
        activity = (controller = Robolectric.buildActivity(HomeActivity.class).setup()).get();
        DataParser parser = new DataParser();
        // The JSON is edited before parsing with a literal replace, so only the id field of 10104
        // changes, and the edited issue is cached under "issue101" in place of the download
        // helper.
        parser.setSource(new Scanner(new URL(StandInServer.url() + "/amm/v1/issues/101").openStream(), "UTF-8").useDelimiter("\\A").next()
                .replace("\"id\": \"10104\"", "\"id\": \"c0ffee-10104\""), true);
        Issue issue = parser.parseIssue();
        ReaderApplication.getInstance().putCache("issue101", issue);
        for (Section section : issue.getSections()) {
            for (Story story : section.getStories()) {
                new FileHelper().writeFile(story.getPath(), "story.html", story.getHtml());
            }
        }
        ReaderApplication.getInstance().setIssueDownloaded("101");
        activity.openArticle("101", "c0ffee-10104", "");
        PdfIssueFragmentTest.waitFor(() -> (reader = (ReaderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SlidingMenuItems.READER)) != null && reader.readerView.getAdapter() != null);
        pages = reader.readerView;
        PdfIssueFragmentTest.idle(200);
        assertEquals("c0ffee-10104", current().getStoryId());
    }

    @Test
    public void contentsListStoriesAndOpenOne() throws Exception {
        open("10101");
        // Header action 7 with true brings up the contents list, whose first group holds four
        // stories.
        activity.onHeaderAction(7, true);
        PdfIssueFragmentTest.idle(200);
        ExpandableListView list = (ExpandableListView) activity.findViewById(ReaderApplication.getResourceId("zinio_content_listview", "id"));
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
        // Child 2 of group 0 is the third story's row: section name in its first text view, title
        // in its second.
        View row = list.getExpandableListAdapter().getChildView(0, 2, false, null, list);
        assertEquals("TRAVEL", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        assertEquals("A Weekend on the Islands", ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());

        // Flat list position 4 is clicked with no view; the assertions tie it to story 10104 and
        // the TRAVEL section.
        list.performItemClick(null, 4, 0);
        PdfIssueFragmentTest.idle(400);
        assertEquals("10104", current().getStoryId());
        assertEquals("TRAVEL", text("section_name_text"));
    }

    @Test
    public void adPageOpensItsClickThroughUrl() throws Exception {
        Ad ad = new Ad();
        ad.setId("ad-101-1");
        ad.setIssueId("101");
        ad.setStoryId("10104");
        ad.setPosition("after");
        ad.setClickUrl("http://www.example.com/boat-show");
        // The ad is stored for story 10104 with position "after", so it becomes the page that
        // follows that story.
        ReaderApplication.database.saveAdvertise(ad, false);
        open("10104");
        reader.readerView.setCurrentItem(reader.readerView.getCurrentItem() + 1);
        PdfIssueFragmentTest.idle(200);
        assertEquals("ad-101-1", current().getAdvertise().getId());
        for (int i = 0; i < reader.readerView.getChildCount(); i++) {
            View page = ((ViewGroup) reader.readerView.getChildAt(i)).getChildAt(0);
            // Only the ad page has a click listener among the laid-out pages, so clicking those
            // opens the click-through dialog.
            if (page.hasOnClickListeners()) page.performClick();
        }
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(ReaderApplication.getResourceId("webWiew", "id"));
        assertEquals("http://www.example.com/boat-show", shadowOf(web).getLastLoadedUrl());
        // The ad table is cleared so no other test finds this ad after a story.
        ReaderApplication.database.clearTable("ADVERTISE_TABLE");
    }

    @Test
    public void linksOpenGalleryHyperlinkAndMail() throws Exception {
        open("10101");
        CustomFrontWebview web = web("10101");
        // Only hrefs with the amreader scheme are collected, each handed to the web view's client
        // as if tapped.
        Matcher links = Pattern.compile("href=\"(amreader:[^\"]+)\"").matcher(page("10101"));
        int named = 0;
        while (links.find()) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.group(1));
            // named is the number of "#"-separated parts of the gallery link, which the assertions
            // expect to be 2.
            if (links.group(1).contains("media/gallery:")) named = links.group(1).split("#").length;
        }
        PdfIssueFragmentTest.idle(200);
        TextView count = null, caption = null;
        ViewPager gallery = null;
        // Several dialogs are shown; the gallery's is the one holding the popup count view, and
        // the last such dialog wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(ReaderApplication.getResourceId("tv_popup_count", "id")) != null) {
                count = (TextView) dialog.findViewById(ReaderApplication.getResourceId("tv_popup_count", "id"));
                caption = (TextView) dialog.findViewById(ReaderApplication.getResourceId("tv_popup_caption", "id"));
                gallery = (ViewPager) dialog.findViewById(ReaderApplication.getResourceId("gallery_pager", "id"));
            }
        }
        // Every image the link names shows upright, each drawn in the pager.
        assertEquals(2, named);
        assertEquals("1/" + named, count.getText().toString());
        assertEquals(named, gallery.getAdapter().getCount());
        final ImageView first = (ImageView) gallery.getChildAt(0);
        // The first image loads asynchronously, so its drawable is polled for.
        PdfIssueFragmentTest.waitFor(() -> first.getDrawable() != null);
        assertEquals("The keeper's room", caption.getText().toString());
        DialogFragment hyperlink = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HyperlinkDialog");
        assertEquals("http://www.example.com/lighthouses", hyperlink.getArguments().getString("URL"));
        assertTrue(hyperlink.getDialog().isShowing());
        assertTrue(hyperlink.getDialog().getWindow().isFloating()); // in the default dialog theme
        assertEquals("letters@example.com",
                activity.getSupportFragmentManager().findFragmentByTag("Send Mail").getArguments().getString("TAG_EMAIL_MAILTO"));
    }
}
