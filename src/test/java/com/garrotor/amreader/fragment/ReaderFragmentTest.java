package com.garrotor.amreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ReadingMode;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.adapter.PageAdapter;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.network.FileHelper;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.view.CustomFrontWebview;
import com.garrotor.amreader.view.SlidingMenuItems;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The story reader of tablets in text mode, against issue 101 with its stories downloaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-port")
public class ReaderFragmentTest {
    HomeActivity activity;
    ReaderFragment reader;

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @After
    public void pdfMode() {
        AppConfig.readingMode = ReadingMode.PDF_MODE;
    }

    /** Opens the reader at the story as the contents and search do when no reader is open. */
    void open(String storyId) throws Exception {
        AppConfig.readingMode = ReadingMode.TEXT_MODE;
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Issue issue = PdfIssueFragmentTest.fetch("101", 0);
        for (Section section : issue.getSections()) {
            for (Story story : section.getStories()) {
                new FileHelper().writeFile(story.getPath(), "story.html", story.getHtml());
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
        Section section = com.garrotor.amreader.util.DataUtil.findSectionById(reader.currentIssue, next.getSectionId());
        assertEquals(section.getName().toUpperCase(), text("section_name_text"));
    }

    @Test
    public void fontSizeAndNightModeChangeThePage() throws Exception {
        open("10101");
        activity.onHeaderAction(4, true);
        PdfIssueFragmentTest.idle(200);
        ViewGroup chooser = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.FONT_SETTINGS).getView();
        ((ViewGroup) chooser.getChildAt(0)).getChildAt(2).performClick();
        assertTrue(page("10101").contains("font-size:140%"));
        chooser.getChildAt(1).performClick();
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
    public void linksOpenGalleryHyperlinkAndMail() throws Exception {
        open("10101");
        CustomFrontWebview web = web("10101");
        Matcher links = Pattern.compile("href=\"(amreader:[^\"]+)\"").matcher(page("10101"));
        while (links.find()) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.group(1));
        }
        PdfIssueFragmentTest.idle(200);
        Dialog gallery = ShadowDialog.getLatestDialog();
        assertEquals("1/1", ((TextView) gallery.findViewById(ReaderApplication.getResourceId("tv_popup_count", "id"))).getText().toString());
        assertEquals("The keeper's room", ((TextView) gallery.findViewById(ReaderApplication.getResourceId("tv_popup_caption", "id"))).getText().toString());
        assertEquals("http://www.example.com/lighthouses",
                activity.getSupportFragmentManager().findFragmentByTag("HyperlinkDialog").getArguments().getString("URL"));
        assertEquals("letters@example.com",
                activity.getSupportFragmentManager().findFragmentByTag("Send Mail").getArguments().getString("TAG_EMAIL_MAILTO"));
    }
}
