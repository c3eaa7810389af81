/*
 * Robolectric tests drive the PDF issue reader through HomeActivity, with issue JSON and page PDFs
 * served by StandInServer. A test fetches an issue, which parses it, caches it under "issue"+id
 * and copies its first pages into the issue folder. It then marks the issue downloaded or
 * preview-loaded and opens the reader with a Bundle of arguments. Each step is followed by pumping
 * the main looper until a condition holds. That order matters, because the reader reads the cache,
 * the folder and those flags when it opens. State shared across tests lives in the
 * ReaderApplication singleton, the issue folders on disk and EventController's handlers, which are
 * cleared after every test.
 */
package com.garrotor.amreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.download.IssueDownloader;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.network.DataParser;
import com.garrotor.amreader.view.SlidingMenuItems;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PdfIssueFragmentTest {

    /**
     * Runs once before any test; the returned address is discarded, so only the call's side effect
     * is wanted here.
     */
    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @After
    public void dropHandlers() {
        // EventController is a singleton, so a reader from an earlier test would otherwise still
        // receive the messages a later test dispatches; the null check covers a run where no
        // instance was ever made.
        if (EventController.getInstance() != null) {
            EventController.getInstance().clearHandlers();
        }
    }

    /** The issue as the downloader leaves it: fetched and cached, with its first pageCount PDFs in <issues>/<id>/pdfs. */
    static Issue fetch(String id, int pageCount) throws Exception {
        // The whole response body becomes one token because the "\A" delimiter matches only at the
        // start of input; an empty body would make next() throw.
        try (InputStream in = new URL(StandInServer.url() + "/amm/v1/issues/" + id).openStream()) {
            DataParser parser = new DataParser();
            parser.setSource(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), true);
            Issue issue = parser.parseIssue();
            // The key "issue"+id is the same one the purchase test reads back with
            // getCachedObject("issue102").
            ReaderApplication.getInstance().putCache("issue" + id, issue);
            // Clearing first means only pages 0 to pageCount-1 exist afterwards, e.g. fetch("103",
            // 1) leaves one PDF even if an earlier test copied more; pageCount above the issue's
            // page list size throws IndexOutOfBoundsException.
            deleteTree(new File(PdfPage.getIssueFolder(id)));
            for (int i = 0; i < pageCount; i++) {
                copyPage(issue.getPages().get(i).getFilePath());
            }
            return issue;
        }
    }

    /** Nothing of an earlier test's reader (its merged copy) stays in the folder. */
    static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion; a
        // directory is deleted only after its children, and the boolean result of delete is
        // ignored.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    static void copyPage(String path) throws Exception {
        File target = new File(path);
        // The folder may have just been removed by deleteTree, so it is recreated before copying.
        target.getParentFile().mkdirs();
        // The source is derived from the target: the grandparent folder's name is taken as the
        // issue id, so a target <issues>/101/pdfs/<name> copies from
        // stubs/server/data/files/issues/101/pdfs/<name>; REPLACE_EXISTING lets a page be copied
        // twice without failing.
        Files.copy(new File("stubs/server/data/files/issues/" + target.getParentFile().getParentFile().getName() + "/pdfs/"
                + target.getName()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static PdfIssueFragment open(HomeActivity activity, String id, boolean preview) throws Exception {
        Bundle args = new Bundle();
        args.putString("issueId", id);
        args.putBoolean("isPreview", preview);
        // The 200 ms idle lets the fragment transaction commit before the lookup by the READER
        // tag; if nothing was added under that tag the method returns null.
        activity.openReader(args);
        idle(200);
        return (PdfIssueFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
    }

    static void idle(long millis) throws Exception {
        // Looper time advances in 50 ms steps, each followed by 10 ms of real sleep so the
        // reader's background threads can run; a duration that is not a multiple of 50 rounds up,
        // e.g. idle(120) runs three steps, 150 ms of looper time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper (and lets the reader's background threads work) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, for at most 6000 rounds of idle(50), i.e.
        // 300 s of looper time and at least 60 s of real sleep.
        for (int i = 0; i < 6000 && !condition.call(); i++) {
            idle(50);
        }
        // The condition is evaluated once more here, so one that turns true during the last round
        // still passes.
        assertTrue("timed out", condition.call());
    }

    static int pageCountOf(File pdf) {
        // The document is closed by try-with-resources; a missing, partly written or unreadable
        // file gives -1, so callers poll until the count they expect appears.
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        } catch (Exception notYetWritten) {
            return -1;
        }
    }

    /**
     * Sends a down, move and up sharing one downTime at half the view's height; equal fromX and
     * toX make a tap (100 to 100), while 300 to 20 is a 280 px leftward swipe, and the 400 ms idle
     * lets the resulting animation settle.
     */
    static void touch(View view, float fromX, float toX) throws Exception {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, y, 0));
        idle(400);
    }

    /** The shown page labels of the strip's card at that position. */
    static List<String> labels(PdfIssueFragment reader, int position) {
        List<String> labels = new ArrayList<String>();
        // Only the pager's laid-out children are visited, so a card that is not laid out yields an
        // empty list.
        for (int i = 0; i < reader.previewPager.getChildCount(); i++) {
            android.view.ViewGroup card = (android.view.ViewGroup) reader.previewPager.getChildAt(i);
            // The position test sits in the inner loop's condition, so the children of cards
            // tagged with other positions are never read; every child of a matching card is
            // assumed to be a TextView.
            for (int j = 0; Integer.valueOf(position).equals(card.getTag()) && j < card.getChildCount(); j++) {
                if (card.getChildAt(j).isShown()) labels.add(((TextView) card.getChildAt(j)).getText().toString());
            }
        }
        return labels;
    }

    @Test
    public void downloadedIssueOpensAndPagesTurn() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        fetch("101", 4);
        ReaderApplication.getInstance().setIssueDownloaded("101");
        final PdfIssueFragment reader = open(controller.get(), "101", false);
        // The strip's adapter appears later than the page count, so both are awaited before the
        // strip is used.
        waitFor(() -> reader.pdfView.getPageCount() == 4 && reader.previewAdapter != null);
        assertEquals(1, reader.pdfView.getCurrentPage());

        touch(reader.pdfView, 300, 20);
        // After one swipe from page 1 the view shows page 2, while the strip's zero-based item 1
        // is its second card, the 2-3 spread.
        assertEquals(2, reader.pdfView.getCurrentPage());
        assertEquals(1, reader.previewPager.getCurrentItem());
        touch(reader.pdfView, 100, 100);
        // A tap with no movement toggles the strip: this one shows it and the one below hides it,
        // with an extra idle for the hide.
        assertEquals(View.VISIBLE, reader.previewLayout.getVisibility());
        // The strip's cards carry the page numbers a reader sees: the cover is 1, then the spread 2-3.
        assertEquals("[1] [2, 3]", labels(reader, 0) + " " + labels(reader, 1));
        touch(reader.pdfView, 100, 100);
        idle(400);
        assertEquals(View.GONE, reader.previewLayout.getVisibility());

        // The reader saves the merged issue in the background; leaving while it writes is another path.
        final File merged = new File(PdfPage.getIssueFolder("101") + "pdf_full_pages.pdf");
        // A page count of 4 means the merged file parses whole, so the test leaves only after the
        // writer has finished.
        waitFor(() -> pageCountOf(merged) == 4);
        controller.get().onBackPressed();
        idle(200);
        // saveReaderPosition kept the page; the reader opened again is given it (its jump there races with the view's attach).
        final PdfIssueFragment again = open(controller.get(), "101", false);
        // The position comes back as the string argument "indexPdf", here the page reached by the
        // one swipe.
        assertEquals("2", again.getArguments().getString("indexPdf"));
        waitFor(() -> again.pdfView.getPageCount() == 4);
    }

    @Test
    public void landscapeInsertsBlankPageForSpreadsAndPortraitTrimsIt() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        fetch("101", 4);
        ReaderApplication.getInstance().setIssueDownloaded("101");
        final PdfIssueFragment reader = open(controller.get(), "101", false);
        waitFor(() -> reader.pdfView.getPageCount() == 4);

        // The qualifiers change the resources first; configurationChange is then given a copy of
        // the new configuration.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(controller.get().getResources().getConfiguration());
        controller.configurationChange(land);
        // In landscape the four pages become six, and the first view is described as the pair
        // "Pages 1-2"; back in portrait the count returns to 4 and "Page 1".
        waitFor(() -> reader.pdfView.getPageCount() == 6 && "Pages 1-2".equals(reader.pdfView.getContentDescription()));

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(controller.get().getResources().getConfiguration()));
        waitFor(() -> reader.pdfView.getPageCount() == 4 && "Page 1".equals(reader.pdfView.getContentDescription()));
    }

    @Test
    public void pagesDownloadedWhileReadingAreAdded() throws Exception {
        // Issue 103, which the other tests here leave alone: none of their background work touches its folder.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Only the first page is on disk and the issue is not marked downloaded; setResumedSize
        // records 1 for it before the reader opens.
        Issue issue = fetch("103", 1);
        ReaderApplication.getInstance().setResumedSize("103", 1);
        final PdfIssueFragment first = open(controller.get(), "103", false);
        waitFor(() -> first.pdfView.getPageCount() == 1 && first.previewAdapter != null);
        // Its first page's story read in reader view, then the library, then the issue again: it opens in reader view.
        touch(first.pdfView, 100, 100);
        first.getView().findViewById(ReaderApplication.getResourceId("view_toolbar", "id")).performClick();
        assertTrue(first.isReaderViewMode());
        controller.get().onBackPressed();
        idle(200);
        final PdfIssueFragment reader = open(controller.get(), "103", false);
        // Reopening after back carries the reader-view choice in the "isReaderView" argument.
        assertTrue(reader.getArguments().getBoolean("isReaderView"));
        waitFor(() -> reader.pdfView.getPageCount() == 1);

        // Pages 1 and 2 land on disk only now, so the reader learns of them only through the
        // messages below.
        copyPage(issue.getPages().get(1).getFilePath());
        copyPage(issue.getPages().get(2).getFilePath());
        Bundle progress = new Bundle();
        progress.putString("issueId", "103");
        // The same bundle is sent twice; the reader must settle on three pages however many
        // messages arrive.
        EventController.getInstance().dispatchMessage(-2, -1, -1, progress);
        EventController.getInstance().dispatchMessage(-2, -1, -1, progress);
        waitFor(() -> reader.pdfView.getPageCount() == 3);
        waitFor(() -> new File(ReaderApplication.getInstance().getIssuesPath() + "/103/pdf_full_pages.pdf").exists());
        // The reader view opened once the pages were ready; more progress of the download finds them ready again,
        // and the story stays the one selected story.
        EventController.getInstance().dispatchMessage(-2, -1, -1, progress);
        // A long idle gives any reaction to the extra message time to show before the mode and the
        // selected stories are checked.
        idle(2000);
        assertTrue(reader.isReaderViewMode());
        assertEquals(1, reader.selectedStories.size());
        assertEquals("10301", reader.selectedStories.get(0).getId());
        // Back to the pages with the toolbar's view button: more progress leaves the reader on its pages.
        reader.getView().findViewById(ReaderApplication.getResourceId("view_toolbar", "id")).performClick();
        assertFalse(reader.isReaderViewMode());
        // Having left reader view by the button, a further message must not switch the reader back
        // into it.
        EventController.getInstance().dispatchMessage(-2, -1, -1, progress);
        idle(2000);
        assertFalse(reader.isReaderViewMode());
    }

    @Test
    public void storyOfAnotherIssueShowsOnlyThatIssuesStoriesOnItsPage() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        fetch("101", 4);
        ReaderApplication.getInstance().setIssueDownloaded("101");
        // Both issues have all their pages on disk, 4 for 101 and 5 for 102, and both are marked
        // downloaded.
        fetch("102", 5);
        ReaderApplication.getInstance().setIssueDownloaded("102");
        final PdfIssueFragment reader = open(controller.get(), "101", false);
        waitFor(() -> reader.pdfView.getPageCount() == 4 && reader.previewAdapter != null);

        // A search result or bookmark of issue 102, read whole: its first page carries the one story 10201 (101's carries 10101).
        controller.get().openArticle("102", "10201", "0");
        waitFor(() -> reader.pdfView.getPageCount() == 5
                && new File(ReaderApplication.getInstance().getIssuesPath() + "/102/pdf_full_pages.pdf").exists());
        idle(400);
        assertEquals(1, reader.pdfView.getCurrentPage());
        touch(reader.pdfView, 100, 100);
        // One story on the page: the view button opens it at once (several would go to the chooser).
        reader.getView().findViewById(ReaderApplication.getResourceId("view_toolbar", "id")).performClick();
        idle(200);
        assertTrue(reader.isReaderViewMode());
        // The selected story is 102's 10201, not 101's 10101 from the issue shown before.
        assertEquals("10201", reader.selectedStory.getId());
    }

    @Test
    public void previewStoryOnTheFirstFreePageOpensThatPage() throws Exception {
        // 102 is deleted before and after the test so its preview state neither comes from nor
        // leaks into another test.
        IssueDownloader.deleteIssue("102");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The issue list is in the cache before the issue is fetched and marked as a loaded
        // preview.
        waitFor(() -> ReaderApplication.getInstance().getCachedObject("issue.list.key") != null);
        fetch("102", 2);
        ReaderApplication.getInstance().setPreviewLoaded("102");
        final PdfIssueFragment reader = open(controller.get(), "102", true);
        // The two free pages and the preview page.
        waitFor(() -> reader.pdfView.getPageCount() == 3 && reader.previewAdapter != null);
        // The swipe moves away from page 1 first, so returning to it shows that openArticle moved
        // the reader.
        touch(reader.pdfView, 300, 20);
        assertEquals(2, reader.pdfView.getCurrentPage());

        // The contents' story on the first free page (10201, page 1) goes to that page, not to the preview page.
        controller.get().openArticle("102", "10201", "0");
        idle(400);
        assertEquals(1, reader.pdfView.getCurrentPage());
        IssueDownloader.deleteIssue("102");
    }

    @Test
    public void issueNeitherCachedNorStoredOpensWithoutACrash() throws Exception {
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Every uncaught exception on any thread is collected instead of ending the run; the
        // handler in place before is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
            // Issue 104 is not on this device: neither fetched nor in the database.
            final PdfIssueFragment reader = open(controller.get(), "104", false);
            idle(2000);
            // Comparing the list's text with "[]" makes a failure print the collected exceptions.
            assertEquals("[]", crashes.toString());
            assertEquals(0, reader.pdfView.getPageCount());
            // A tap on the empty reader shows its bars, with no stories.
            touch(reader.pdfView, 100, 100);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void previewLoadsTheFreePagesKeepsBuyAndOnlyAPaidBuyMakesTheIssueWholeWhileSubscribeComesBackUnpaid() throws Exception {
        IssueDownloader.deleteIssue("102"); // a clean start on a rerun
        // Ben, who bought nothing, is signed in; the device has the Google account the store needs.
        HttpURLConnection login = (HttpURLConnection) new URL(StandInServer.url() + "/oauth/login").openConnection();
        // Enabling output makes HttpURLConnection send the form as a POST.
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("username=ben&password=ben-pass2".getBytes("UTF-8"));
        }
        String answer = new Scanner(login.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The DOTALL pattern keeps only the access_token value from the JSON answer; with no
        // match, replaceAll returns the whole answer unchanged.
        ReaderApplication.getInstance().setLoginToken(answer.replaceAll("(?s).*\"access_token\": *\"([^\"]+)\".*", "$1"), 3600);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ben@example.com", "com.google"));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final BaseIssueFragment library = (BaseIssueFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
        // The subscribe button of 102's item appears once the library has loaded; the price button
        // then shows the issue's price.
        waitFor(() -> IssueListFragmentTest.shown(library, "102", "issue_item_subcribe_button"));
        assertEquals("$2.99", ((TextView) IssueListFragmentTest.control(library, "102", "issue_item_price_button")).getText().toString());

        // The preview download must end with view and buy shown, the preview flag set and the
        // downloaded flag unset.
        IssueListFragmentTest.control(library, "102", "issue_item_preview_button").performClick();
        waitFor(() -> IssueListFragmentTest.shown(library, "102", "issue_item_view_button")
                && IssueListFragmentTest.shown(library, "102", "issue_item_buy_button"));
        assertTrue(ReaderApplication.getInstance().isPreviewLoaded("102"));
        assertFalse(ReaderApplication.getInstance().isIssueDownloaded("102"));
        Issue issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue102");
        // Page index 1 exists and index 2 does not, so exactly pages 0 and 1 are free.
        assertTrue(new File(issue.getPages().get(1).getFilePath()).isFile());
        assertFalse(new File(issue.getPages().get(2).getFilePath()).exists());

        IssueListFragmentTest.control(library, "102", "issue_item_view_button").performClick();
        idle(200);
        final PdfIssueFragment reader = (PdfIssueFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
        // The two free pages and the preview page.
        waitFor(() -> reader.pdfView.getPageCount() == 3 && reader.previewAdapter != null);
        touch(reader.pdfView, 100, 100);
        View buy = reader.previewToolbar.findViewById(ReaderApplication.getResourceId("rl_buy_issue", "id"));
        assertTrue(buy.isShown());
        assertEquals("$2.99", ((TextView) reader.previewToolbar.findViewById(ReaderApplication.getResourceId("tv_price", "id"))).getText().toString());
        // A first buy without the store's test hook adds no purchase and leaves the preview as it
        // was.
        buy.performClick();
        idle(1000);
        assertFalse(ReaderApplication.getInstance().getPurchasedIssueIds().contains("102"));
        assertTrue(ReaderApplication.getInstance().isPreviewLoaded("102"));
        // Only the store's test hook makes a paid case: its buy screen returns the purchase, which the server records.
        IInAppBillingService.Stub.payNextPurchase(activity);
        buy.performClick();
        idle(1000);
        // The buy screen's result is delivered by hand, with the request code of the last
        // intent-sender request, RESULT_OK and the next started activity's intent as data.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                shadowOf(activity).getNextStartedActivity());
        waitFor(() -> ReaderApplication.getInstance().getPurchasedIssueIds().contains("102"));
        // The server took it: the purchase is no longer pending.
        waitFor(() -> ReaderApplication.database.getPendingPurchases().isEmpty());

        activity.onBackPressed();
        // The bought issue is whole: its item offers the download.
        waitFor(() -> IssueListFragmentTest.shown(library, "102", "issue_item_download_button"));
        IssueListFragmentTest.control(library, "102", "issue_item_download_button").performClick();
        waitFor(() -> ReaderApplication.getInstance().isIssueDownloaded("102"));
        assertFalse(ReaderApplication.getInstance().isPreviewLoaded("102")); // search and bookmarks open it whole
        // Subscribing to 103 opens a list of two subscription rows whose second text views carry
        // the prices.
        IssueListFragmentTest.control(library, "103", "issue_item_subcribe_button").performClick();
        idle(200);
        final ListView subscriptions = (ListView) activity.findViewById(ReaderApplication.getResourceId("screen_list", "id"));
        waitFor(() -> subscriptions.getChildCount() == 2);
        assertEquals("$4.99", ((TextView) subscriptions.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("$39.99", ((TextView) subscriptions.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        // The pending count is taken before the click, so an unchanged count after it shows that
        // subscribing added no pending purchase.
        int purchases = ReaderApplication.database.getPendingPurchases().size();
        subscriptions.performItemClick(subscriptions.getChildAt(0), 0, 0);
        idle(1000);
        assertEquals(purchases, ReaderApplication.database.getPendingPurchases().size());
    }
}
