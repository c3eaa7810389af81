/*
 * Drives the issue reader opened from a library cover. download puts an issue's parsed JSON into
 * the app cache and copies its page PDFs from the sample data folder, so no real download runs.
 * openFromTheCover taps the cover, checks the started intent and builds IssueDetailActivity from
 * it. The tests then turn pages with synthetic swipes, toggle header panels, hand results back to
 * the library and, on the xlarge-port tablet screen, switch to the story view and through
 * orientation changes. idle advances the main looper 600 ms between steps.
 */
package com.garrotor.amreader.activity;

import static com.garrotor.amreader.fragment.PdfIssueFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.fragment.BaseIssueFragment;
import com.garrotor.amreader.fragment.IssueListFragmentTest;
import com.garrotor.amreader.fragment.ReaderFragment;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.network.DataParser;
import com.garrotor.amreader.view.HeaderMenu;
import com.garrotor.amreader.view.SlidingMenuItems;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailActivityTest {

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    /** The issue as a finished download leaves it: cached, its page PDFs in <issues>/<id>/pdfs, marked downloaded. */
    private static void download(String id) throws Exception {
        // Fetches the issue JSON from the local server; the "\\A" delimiter makes the scanner read
        // the whole stream as one token.
        try (InputStream in = new URL(StandInServer.url() + "/amm/v1/issues/" + id).openStream()) {
            DataParser parser = new DataParser();
            parser.setSource(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), true);
            Issue issue = parser.parseIssue();
            // The cache key is "issue" plus the id, e.g. "issue101", the same key form
            // IssueDownloaderTest reads back with getCachedObject.
            ReaderApplication.getInstance().putCache("issue" + id, issue);
            for (PdfPage page : issue.getPages()) {
                // Each page's destination comes from PdfPage; only its file name is used to find
                // the source file in the sample issue's pdfs folder.
                File target = new File(page.getFilePath());
                target.getParentFile().mkdirs();
                // REPLACE_EXISTING lets a later test in the same JVM download the same issue again
                // without the copy failing.
                Files.copy(new File("stubs/server/data/files/issues/" + id + "/pdfs/" + target.getName()).toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // The downloaded mark is set only after every page file is in place.
            ReaderApplication.getInstance().setIssueDownloaded(id);
        }
    }

    private static void idle() throws Exception {
        // 600 ms of looper time, rather than a plain idle, also runs messages posted with delays
        // up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Sends three events at the view's vertical middle, 10 ms apart: down at fromX, a move
     * halfway, and up at toX. Equal fromX and toX make a tap, e.g. swipe(view, 100, 100), which
     * the tests use to bring up the header.
     */
    private static void swipe(View view, float fromX, float toX) throws Exception {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    private static boolean shown(IssueDetailActivity activity, String panel) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(panel);
        // A fragment that is absent, or added but not visible, counts as not shown.
        return fragment != null && fragment.isVisible();
    }

    /** The library's cover tap on the downloaded issue and the IssueDetailActivity it starts, once its pages show. */
    private static IssueDetailActivity openFromTheCover(HomeActivity home, BaseIssueFragment library) throws Exception {
        // The cover control of issue 101 must be on screen before it can be clicked.
        waitFor(() -> IssueListFragmentTest.shown(library, "101", "img_front_issue_latest"));
        IssueListFragmentTest.control(library, "101", "img_front_issue_latest").performClick();
        idle();
        // The library starts the reader for a result. Taking the intent from that queue also
        // consumes it, so later calls see only newer starts.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(IssueDetailActivity.class.getName(), intent.getComponent().getClassName());
        final IssueDetailActivity activity = Robolectric.buildActivity(IssueDetailActivity.class, intent).setup().get();
        // Four pages and a preview adapter mean the issue has finished loading into the reader.
        waitFor(() -> activity.pdfView.getPageCount() == 4 && activity.previewPager.getAdapter() != null);
        return activity;
    }

    @Test
    public void libraryCoverOpensTheDownloadedIssueWhichTurnsOpensPanelsAndBackKeepsItsPage() throws Exception {
        download("101");
        download("103");
        ReaderApplication.getInstance().setPreviewLoaded("102"); // as the item's Preview leaves it
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final BaseIssueFragment library = (BaseIssueFragment) home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
        final IssueDetailActivity activity = openFromTheCover(home, library);
        // The reader opens at page 1; its page numbers count from 1.
        assertEquals(1, activity.pdfView.getCurrentPage());

        swipe(activity.pdfView, 300, 20);
        // Swiping from x=300 to 20 turns forward one page, and the preview strip follows at its
        // 0-based index 1.
        assertEquals(2, activity.pdfView.getCurrentPage());
        assertEquals(1, activity.previewPager.getCurrentItem());

        // A swipe with no horizontal travel acts as a tap and brings up the issue header checked
        // next.
        swipe(activity.pdfView, 100, 100);
        HeaderMenu header = (HeaderMenu) activity.findViewById(ReaderApplication.getResourceId("header_menu_issue_detail", "id"));
        assertEquals(View.VISIBLE, header.getVisibility());
        // Each header panel button replaces the open panel: SEARCH hides CONTENT and BOOKMARK
        // hides SEARCH, as the asserts check.
        header.contentMenuButton.performClick();
        idle();
        assertTrue(shown(activity, ReaderFragment.CONTENT));
        header.searchButton.performClick();
        idle();
        assertTrue(shown(activity, ReaderFragment.SEARCH));
        assertFalse(shown(activity, ReaderFragment.CONTENT));
        header.bookmarkButton.performClick();
        idle();
        assertTrue(shown(activity, ReaderFragment.BOOKMARK));
        assertFalse(shown(activity, ReaderFragment.SEARCH));
        // A second tap closes the bookmarks panel.
        header.bookmarkButton.performClick();
        idle();
        assertFalse(shown(activity, ReaderFragment.BOOKMARK));

        activity.onBackPressed();
        // Back finishes the reader with RESULT_OK, carrying issueId and the current page as
        // PdfIndex, here 2.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("101", shadowOf(activity).getResultIntent().getStringExtra("issueId"));
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("PdfIndex", 0));

        // Back in the library, the cover opens the issue again at the page left.
        shadowOf(home).receiveResult(activity.getIntent(), Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        // With the result delivered to home, the next cover tap on 101 passes the page left, 2, as
        // PdfIndex.
        IssueListFragmentTest.control(library, "101", "img_front_issue_latest").performClick();
        idle();
        assertEquals(2, shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("PdfIndex", 0));
        // Another issue opens at its first page; a preview's cover opens nothing (its item's Read shows it).
        IssueListFragmentTest.control(library, "103", "img_front_issue_latest").performClick();
        idle();
        // The value 1 is really set here, since a missing extra would read as the default 0.
        assertEquals(1, shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("PdfIndex", 0));
        IssueListFragmentTest.control(library, "102", "img_front_issue_latest").performClick();
        idle();
        // Null shows that the cover tap on preview issue 102 started no activity at all.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void tabletToolbarOffersTheStoryViewAndBackReturnsToThePages() throws Exception {
        download("101");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final IssueDetailActivity activity = openFromTheCover(home,
                (BaseIssueFragment) home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY));
        swipe(activity.pdfView, 100, 100);
        // The story-view button sits in toolbarMenu and must be visible after the tap on the page.
        View view = activity.toolbarMenu.findViewById(ReaderApplication.getResourceId("view_toolbar", "id"));
        assertTrue(view.isShown());
        view.performClick();
        idle();
        // The story view becomes visible; back from it returns to the pages and, unlike back from
        // the pages, does not finish the activity.
        assertEquals(View.VISIBLE, activity.readerView.getVisibility());
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, activity.previewPager.getVisibility());
        assertFalse(activity.isFinishing());
    }

    /**
     * Turning the tablet while the story view loads its pages and leaving it before they show; back in the
     * story view, turning it again: one set of pages, rebuilt.
     */
    @Test
    @Config(qualifiers = "xlarge-port")
    public void turningAndLeavingTheStoryViewWhileItLoads() throws Exception {
        download("101");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final BaseIssueFragment library = (BaseIssueFragment) home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
        waitFor(() -> IssueListFragmentTest.shown(library, "101", "img_front_issue_latest"));
        IssueListFragmentTest.control(library, "101", "img_front_issue_latest").performClick();
        idle();
        ActivityController<IssueDetailActivity> controller = Robolectric.buildActivity(IssueDetailActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup();
        final IssueDetailActivity activity = controller.get();
        waitFor(() -> activity.pdfView.getPageCount() == 4 && activity.previewPager.getAdapter() != null);
        swipe(activity.pdfView, 100, 100);
        // Every AsyncTask submitted from here on is held by this paused executor, so the story
        // view's page loading cannot complete until runAll.
        PausedExecutorService loading = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loading);
        activity.toolbarMenu.findViewById(ReaderApplication.getResourceId("view_toolbar", "id")).performClick();
        // The orientation change arrives while the story view's loading is still held.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        activity.onBackPressed();
        idle();
        // Leaving the story view before its load completes hides it.
        assertEquals(View.GONE, activity.readerView.getVisibility());
        // The held loads are released only after the rotation and the back press; reset puts the
        // default executor back for later tasks.
        loading.runAll();
        ShadowPausedAsyncTask.reset();
        waitFor(() -> activity.readerView.getAdapter() != null);
        // The page count from this first build is the reference for the second rotation.
        int pages = activity.readerView.getAdapter().getCount();

        swipe(activity.pdfView, 100, 100);
        activity.toolbarMenu.findViewById(ReaderApplication.getResourceId("view_toolbar", "id")).performClick();
        idle();

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        idle();
        // An equal count shows that the second rotation rebuilt one set of pages rather than
        // adding another.
        assertEquals(pages, activity.readerView.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.readerView.getVisibility());
        EventController.getInstance().clearHandlers(); // the library of this test hears no later test's refresh
    }
}
