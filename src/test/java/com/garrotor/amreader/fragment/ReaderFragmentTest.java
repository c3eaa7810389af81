package com.garrotor.amreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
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
import com.garrotor.amreader.network.FileHelper;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.CustomFrontWebview;
import com.garrotor.amreader.view.SlidingMenuItems;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The story reader of tablets in text mode, against issue 101 with its stories downloaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-port")
public class ReaderFragmentTest {
    ActivityController<HomeActivity> controller;
    HomeActivity activity;
    ReaderFragment reader;

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @After
    public void close() {
        AppConfig.readingMode = ReadingMode.PDF_MODE;
        controller.pause().stop().destroy();
    }

    /** Opens the reader at the story as the contents and search do when no reader is open. */
    void open(String storyId, String... notDownloaded) throws Exception {
        AppConfig.readingMode = ReadingMode.TEXT_MODE;
        activity = (controller = Robolectric.buildActivity(HomeActivity.class).setup()).get();
        Issue issue = PdfIssueFragmentTest.fetch("101", 0);
        for (Section section : issue.getSections()) {
            for (Story story : section.getStories()) {
                new FileHelper().writeFile(story.getPath(), "story.html", story.getHtml());
                if (Arrays.asList(notDownloaded).contains(story.getId())) new File(story.getPath(), "story.html").delete();
            }
        }
        ReaderApplication.getInstance().setIssueDownloaded("101");
        activity.openArticle("101", storyId, "");
        PdfIssueFragmentTest.waitFor(() -> (reader = (ReaderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SlidingMenuItems.READER)) != null && reader.readerView.getAdapter() != null);
        PdfIssueFragmentTest.idle(200);
    }

    Document current() {
        return ((PageAdapter) reader.readerView.getAdapter()).getPages().get(reader.readerView.getCurrentItem());
    }

    CustomFrontWebview web(String storyId) {
        for (int i = 0; i < reader.readerView.getChildCount(); i++) {
            View web = ((ViewGroup) reader.readerView.getChildAt(i)).getChildAt(0);
            if (web instanceof CustomFrontWebview && shadowOf((CustomFrontWebview) web).getLastLoadDataWithBaseURL() != null
                    && shadowOf((CustomFrontWebview) web).getLastLoadDataWithBaseURL().baseUrl.endsWith("/" + storyId + "/")) {
                return (CustomFrontWebview) web;
            }
        }
        return null;
    }

    /** The HTML the page of the story shows. */
    String page(String storyId) {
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

        PdfIssueFragmentTest.touch(reader.readerView, 600, 20);
        Document next = current();
        assertNotEquals("10101", next.getStoryId());
        assertTrue(page(next.getStoryId()).contains("<h1>"));
        Section section = DataUtil.findSectionById(reader.currentIssue, next.getSectionId());
        assertEquals(section.getName().toUpperCase(), text("section_name_text"));
    }

    @Test
    public void storyDownloadedLaterIsShownOnItsCompleteMessage() throws Exception {
        open("10101", "10101");
        assertEquals("", page("10101"));
        Story story = DataUtil.getStoryByIssue(reader.currentIssue, current());
        new FileHelper().writeFile(story.getPath(), "story.html", story.getHtml());
        Bundle complete = new Bundle();
        complete.putString("issueId", "101");
        complete.putString("storyId", "10101");
        EventController.getInstance().dispatchMessage(-6, -1, -1, complete);
        PdfIssueFragmentTest.idle(200);
        assertTrue(page("10101").contains("The Lighthouse Keepers"));
    }

    @Test
    public void fontSizeAndNightModeChangeThePage() throws Exception {
        open("10101");
        activity.onHeaderAction(4, true);
        PdfIssueFragmentTest.idle(200);
        View chooser = activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.FONT_SETTINGS).getView();
        ArrayList<View> buttons = new ArrayList<View>();
        chooser.findViewsWithText(buttons, "A", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(2).performClick();
        assertTrue(page("10101").contains("font-size:140%"));
        chooser.findViewsWithText(buttons, "Night", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(4).performClick();
        assertTrue(page("10101").contains("background-color:#000000"));
        AccountManager settings = new AccountManager(activity);
        assertEquals(2, settings.getFontSize());
        assertEquals(0, settings.getDayLightMode());
    }

    @Test
    public void contentsListStoriesAndOpenOne() throws Exception {
        open("10101");
        activity.onHeaderAction(7, true);
        PdfIssueFragmentTest.idle(200);
        ExpandableListView list = (ExpandableListView) activity.findViewById(ReaderApplication.getResourceId("zinio_content_listview", "id"));
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
        View row = list.getExpandableListAdapter().getChildView(0, 2, false, null, list);
        assertEquals("TRAVEL", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        assertEquals("A Weekend on the Islands", ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());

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
        ReaderApplication.database.saveAdvertise(ad, false);
        open("10104");
        reader.readerView.setCurrentItem(reader.readerView.getCurrentItem() + 1);
        PdfIssueFragmentTest.idle(200);
        assertEquals("ad-101-1", current().getAdvertise().getId());
        for (int i = 0; i < reader.readerView.getChildCount(); i++) {
            View page = ((ViewGroup) reader.readerView.getChildAt(i)).getChildAt(0);
            if (page.hasOnClickListeners()) page.performClick();
        }
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(ReaderApplication.getResourceId("webWiew", "id"));
        assertEquals("http://www.example.com/boat-show", shadowOf(web).getLastLoadedUrl());
        ReaderApplication.database.clearTable("ADVERTISE_TABLE");
    }

    @Test
    public void linksOpenGalleryHyperlinkAndMail() throws Exception {
        open("10101");
        CustomFrontWebview web = web("10101");
        Matcher links = Pattern.compile("href=\"(amreader:[^\"]+)\"").matcher(page("10101"));
        while (links.find()) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.group(1));
        }
        PdfIssueFragmentTest.idle(200);
        TextView count = null, caption = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(ReaderApplication.getResourceId("tv_popup_count", "id")) != null) {
                count = (TextView) dialog.findViewById(ReaderApplication.getResourceId("tv_popup_count", "id"));
                caption = (TextView) dialog.findViewById(ReaderApplication.getResourceId("tv_popup_caption", "id"));
            }
        }
        assertEquals("1/1", count.getText().toString());
        assertEquals("The keeper's room", caption.getText().toString());
        assertEquals("http://www.example.com/lighthouses",
                activity.getSupportFragmentManager().findFragmentByTag("HyperlinkDialog").getArguments().getString("URL"));
        assertEquals("letters@example.com",
                activity.getSupportFragmentManager().findFragmentByTag("Send Mail").getArguments().getString("TAG_EMAIL_MAILTO"));
    }
}
