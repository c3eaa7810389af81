/*
 * Exercises IssueDownloader end to end against a private copy of the sample data served by
 * StandInServer. Before the class runs, issue 101's files except its content folder are copied as
 * 104, and issue 102's as 105. Pages 6 to 11 of 105 are cloned from page 5, and the JSON is
 * rewritten so 105 has eleven pages with its Letters on page 11. Each test gets a new
 * EventController whose main-looper handler records every message, so count can tally them by
 * what, and waitFor pumps the looper while polling.
 */
package com.garrotor.amreader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.fragment.BaseIssueFragment;
import com.garrotor.amreader.fragment.IssueListFragmentTest;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ServerRequestTask;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.settings.DownloadSettings;
import com.garrotor.amreader.view.issuelist.MobileIssueListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Downloading an issue as the library starts it (its item's Download, event 0, resume through loadIssue) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloaderTest {
    /**
     * Holds copies of every message the handler received, in arrival order; Message.obtain copies
     * them because the originals are recycled after dispatch.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private ReaderApplication app;
    private EventController controller;

    /**
     * The sample data, issue 104, a free issue whose content zip the server does not have (404), and issue 105,
     * issue 102 (pages 1 and 2 free to preview) with eleven pages and its Letters on page 11.
     */
    @BeforeClass
    public static void server() throws Exception {
        Path data = Files.createTempDirectory("amreader-data");
        Path sample = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(sample)) {
            // The method reference turns the stream into an Iterable, so the checked IOException
            // from Files.copy can propagate from the loop body.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!Files.isDirectory(file)) {
                    String name = sample.relativize(file).toString();
                    Path copy = data.resolve(name);
                    Files.createDirectories(copy.getParent());
                    Files.copy(file, copy);
                    // Issue 104 gets everything of 101 except content/, so the server has no
                    // content zip for it.
                    if (name.startsWith("files/issues/101/") && !name.startsWith("files/issues/101/content/")) {
                        copy = data.resolve(name.replace("101", "104"));
                        Files.createDirectories(copy.getParent());
                        Files.copy(file, copy);
                    }
                    if (name.startsWith("files/issues/102/")) {
                        copy = data.resolve(name.replace("102", "105"));
                        Files.createDirectories(copy.getParent());
                        Files.copy(file, copy);
                    }
                }
            }
        }
        // Pages 6 to 11 of 105 are copies of 102's page 5, which with pages 1 to 5 gives eleven
        // page PDFs.
        for (int page = 6; page <= 11; page++) {
            Files.copy(sample.resolve("files/issues/102/pdfs/page_5.pdf"), data.resolve("files/issues/105/pdfs/page_" + page + ".pdf"));
        }
        // Replacing the quote-prefixed "102 renames ids that begin with those digits without
        // touching other numbers; the "page": 5 entry moves to page 11.
        Files.write(data.resolve("issues/105.json"), read("stubs/server/data/issues/102.json").replace("\"102", "\"105")
                .replace("Summer 2024", "Holiday 2024").replace("2024-06-01", "2024-08-01").replace("\"page\": 5,", "\"page\": 11,")
                .getBytes("UTF-8"));
        Files.write(data.resolve("issues/104.json"), read("stubs/server/data/issues/101.json").replace("\"101", "\"104")
                .replace("Spring 2024", "Winter 2024").replace("2024-03-01", "2024-12-01").getBytes("UTF-8"));
        // The folder takes effect only if no server runs yet in this JVM; otherwise the
        // already-running server's data is used.
        StandInServer.url(data.toFile());
    }

    @Before
    public void listen() {
        app = ReaderApplication.getInstance();
        // A new controller for each test; its handler runs on the main looper, so messages are
        // recorded only when that looper is idled.
        controller = new EventController(app);
        controller.addHandler(new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg))));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 2400 polls of 25 ms, about 60 s; the check after the loop fails with "timed out"
        // if the condition never held.
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private Issue fetch(String issueId) throws InterruptedException {
        List<BillingResult> results = new ArrayList<BillingResult>();
        // Fetches the issue through the app's own request task and caches it under "issue" plus
        // the id, e.g. "issue101", before the downloader is started.
        new ServerRequestTask((requester, result) -> results.add(result)).fetchIssue(issueId);
        waitFor(() -> !results.isEmpty());
        Issue issue = (Issue) results.get(0).getData();
        app.putCache("issue" + issueId, issue);
        return issue;
    }

    private int count(int what) {
        int n = 0;
        // Counts the recorded messages whose what equals the given code, e.g. count(-6), over a
        // copy of the list.
        for (Message message : new ArrayList<Message>(messages)) {
            if (message.what == what) n++;
        }
        return n;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void downloadButtonFetchesTheFreeIssueIntoItsFolderThenItsItemOffersReadAndDelete() throws Exception {
        IssueDownloader.deleteIssue("101"); // as another test of the class may have left it
        BaseIssueFragment library = IssueListFragmentTest.showLibrary();
        waitFor(() -> IssueListFragmentTest.shown(library, "101", "issue_item_download_button"));
        IssueListFragmentTest.control(library, "101", "issue_item_download_button").performClick();
        waitFor(() -> IssueListFragmentTest.shown(library, "101", "issue_item_view_button")
                && IssueListFragmentTest.shown(library, "101", "btn_delete_item_home"));
        assertTrue(app.isIssueDownloaded("101"));
        assertFalse(IssueListFragmentTest.shown(library, "101", "issue_item_download_button"));

        Issue issue = (Issue) app.getCachedObject("issue101");
        String folder = PdfPage.getIssueFolder("101");
        for (PdfPage page : issue.getArticles()) {
            assertTrue(page.getFilePath(), new File(page.getFilePath()).length() > 0);
        }
        assertTrue(new File(folder + "content/style.css").isFile());
        assertTrue(new File(folder + "content/images/masthead.png").isFile());
        // The content zip is unpacked and then removed: the style sheet and images exist, the zip
        // does not.
        assertFalse(new File(folder + "content/content.zip").exists());
        assertTrue(read(folder + "10103/story.html").contains("Mara Holt"));
        assertTrue(new File(folder + "10101/lighthouse.png").isFile());
        // Item 10102 in issue 101's download record must be marked complete.
        assertTrue(app.findDownloadItem(app.getDownloads().get("101"), "10102").isComplete());
        assertTrue(ReaderApplication.database.getDownloadedIssueIds().contains("101"));
        assertFalse(new AccountManager(app).getDownloadingIssueIds().contains("101"));
        // Expected tallies: four -6 messages, one -5, and one -2 for each article page.
        waitFor(() -> count(-6) == 4);
        assertEquals(1, count(-5));
        assertEquals(issue.getArticles().size(), count(-2));

        // Delete brings back the download button and removes the whole issue folder.
        IssueListFragmentTest.control(library, "101", "btn_delete_item_home").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IssueListFragmentTest.shown(library, "101", "issue_item_download_button"));
        assertFalse(IssueListFragmentTest.shown(library, "101", "issue_item_view_button"));
        assertFalse(new File(folder).exists());
    }

    @Test
    public void cancelOnTheDownloadingItemLeavesTheIssueNotDownloadedAndOffersDownloadAgain() throws Exception {
        IssueDownloader.deleteIssue("101");
        BaseIssueFragment library = IssueListFragmentTest.showLibrary();
        waitFor(() -> IssueListFragmentTest.shown(library, "101", "issue_item_download_button"));
        IssueListFragmentTest.control(library, "101", "issue_item_download_button").performClick();
        waitFor(() -> IssueListFragmentTest.shown(library, "101", "btn_cancel_item_home"));
        IssueListFragmentTest.control(library, "101", "btn_cancel_item_home").performClick();
        for (int i = 0; i < 80; i++) { // the requests already under way end, and mark nothing
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After about 2 s of looper passes, no late response may have marked the issue downloaded.
        assertFalse(app.isIssueDownloaded("101"));
        assertTrue(IssueListFragmentTest.shown(library, "101", "issue_item_download_button"));
        assertFalse(IssueListFragmentTest.shown(library, "101", "issue_item_view_button"));
    }

    @Test
    public void aSecondIssueStartedDuringTheFirstDownloadsToo() throws Exception {
        Issue first = fetch("101");
        Issue second = fetch("103");
        // Event 0 with the issue as payload starts a download; the second one arrives while the
        // first is still running, and both must finish.
        controller.handleEvent(0, null, first);
        controller.handleEvent(0, null, second);
        waitFor(() -> app.isIssueDownloaded("101") && app.isIssueDownloaded("103"));
        for (PdfPage page : second.getArticles()) {
            assertTrue(page.getFilePath(), new File(page.getFilePath()).length() > 0);
        }
    }

    @Test
    public void resumeStartsAtTheSavedItemAndFinishesTheIssue() throws Exception {
        fetch("101");
        // Stopped after 5 items: the four pages and the first story's page.
        new DownloadSettings(app).saveProgress(5, "101");
        // Resumes with a MobileIssueListView built on the app and null, reading the saved progress
        // of 5.
        new IssueDownloader(app, controller).loadIssue("101", new MobileIssueListView(app, null));
        waitFor(() -> app.isIssueDownloaded("101"));

        String folder = PdfPage.getIssueFolder("101");
        // The items before index 5 are skipped, so page 1's PDF and the first story's page text
        // are not fetched again, while later items such as the 10101 picture and story 10103 are.
        assertFalse(new File(folder + "pdfs/page_1.pdf").exists());
        assertFalse(read(folder + "10101/story.html").contains("Mara Holt"));
        assertTrue(new File(folder + "10101/lighthouse.png").isFile());
        assertTrue(read(folder + "10103/story.html").contains("Mara Holt"));
        // The first recorded message reports progress 5, the resume point; once the issue
        // finishes, the saved progress is back to 0.
        assertEquals(5, ((Bundle) messages.get(0).obj).getInt("progress"));
        assertEquals(0, new DownloadSettings(app).getProgress("101"));
    }

    /** A story whose folder cannot be made (a file stands in its place) keeps its files missing; the item's Read fetches them once it can. */
    @Test
    public void filesThatCouldNotBeSavedComeWithTheNextReadOfTheIssue() throws Exception {
        IssueDownloader.deleteIssue("101");
        String folder = PdfPage.getIssueFolder("101");
        // A plain file at the story folder's path stops that directory from being created.
        File blocked = new File(folder + "10101");
        blocked.getParentFile().mkdirs();
        assertTrue(blocked.createNewFile());
        BaseIssueFragment library = IssueListFragmentTest.showLibrary();
        waitFor(() -> IssueListFragmentTest.shown(library, "101", "issue_item_download_button"));
        IssueListFragmentTest.control(library, "101", "issue_item_download_button").performClick();
        waitFor(() -> app.isIssueDownloaded("101") && IssueListFragmentTest.shown(library, "101", "issue_item_view_button"));
        assertEquals(2, new DownloadSettings(app).getMissingItems("101").size()); // the story's page and its picture

        // With the blocking file gone, the item's Read refetches both missing items, and the
        // missing list becomes empty.
        assertTrue(blocked.delete());
        IssueListFragmentTest.control(library, "101", "issue_item_view_button").performClick();
        waitFor(() -> new File(folder + "10101/lighthouse.png").isFile() && new DownloadSettings(app).getMissingItems("101").isEmpty());
        assertTrue(read(folder + "10101/story.html").contains("Mara Holt"));
    }

    /** The preview fetches the stories of the free pages 1 and 2 only, not the Letters on page 11. */
    @Test
    public void previewFetchesOnlyTheStoriesOnTheFreePages() throws Exception {
        BaseIssueFragment library = IssueListFragmentTest.showLibrary();
        waitFor(() -> IssueListFragmentTest.shown(library, "105", "issue_item_preview_button"));
        IssueListFragmentTest.control(library, "105", "issue_item_preview_button").performClick();
        waitFor(() -> app.isPreviewLoaded("105"));
        String folder = PdfPage.getIssueFolder("105");
        // The stories on free pages 1 and 2 (10501, 10502) are fetched; 10503 and 10505 are not,
        // including the Letters moved to page 11.
        assertTrue(new File(folder + "10501/coffee.png").isFile());
        assertTrue(new File(folder + "10502/stew.png").isFile());
        assertFalse(new File(folder + "10503").exists());
        assertFalse(new File(folder + "10505").exists());
    }

    @Test
    public void downloadOfAnIssueWithoutItsContentZipEndsInTheRetryDialogWhoseCancelOffersDownloadAgain() throws Exception {
        BaseIssueFragment library = IssueListFragmentTest.showLibrary();
        waitFor(() -> IssueListFragmentTest.shown(library, "104", "issue_item_download_button"));
        IssueListFragmentTest.control(library, "104", "issue_item_download_button").performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The failure message begins with the issue title in upper case.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Download issue WINTER 2024 fail"));
        assertFalse(app.isIssueDownloaded("104"));
        // A failed download leaves no pdfs folder behind.
        assertFalse(new File(PdfPage.getIssueFolder("104") + "pdfs").exists());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Retry: it fails again
        // The second failure shows a new dialog instance, not the first one again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the negative button, the item offers Download again and no longer shows Cancel.
        assertTrue(IssueListFragmentTest.shown(library, "104", "issue_item_download_button"));
        assertFalse(IssueListFragmentTest.shown(library, "104", "btn_cancel_item_home"));
    }
}
