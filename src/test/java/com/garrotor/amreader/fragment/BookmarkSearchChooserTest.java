/*
 * Drives the home activity under Robolectric through the bookmark list, search and the story
 * chooser, against the server whose address StandInServer.url() sets up once per class. Each issue
 * is first put in place with download, and openIssue then opens the PDF reader and waits for its
 * pages before a test moves to another screen. Background work is advanced by await, which sleeps
 * and drains the main looper until a condition holds. Screens are read and driven through listed
 * and tap over their expandable lists. Some tests call SearchController and BookmarkStore directly
 * and check the groups of stories a search reports.
 */
package com.garrotor.amreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.SearchController;
import com.garrotor.amreader.network.ServerRequestTask;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.garrotor.amreader.view.StoryChooserFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSearchChooserTest {

    /**
     * Runs once before any test in the class; the value url() returns is ignored, so the call is
     * made only for what it does.
     */
    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @After
    public void dropHandlers() {
        // The instance is checked for null before its handlers are cleared, so a test that never
        // created one does not end in a NullPointerException.
        if (EventController.getInstance() != null) {
            EventController.getInstance().clearHandlers();
        }
    }

    /** The issue as a download leaves it: stories in the database, cached, its PDFs in place, marked downloaded. */
    private static Issue download(String issueId, int pages) throws Exception {
        Issue issue = PdfIssueFragmentTest.fetch(issueId, pages);
        ReaderApplication.getInstance().setIssueDownloaded(issueId);
        return issue;
    }

    private static HomeActivity openIssue(String issueId) throws Exception {
        // setup() takes the activity from creation through to visible, so its views and fragment
        // manager are ready before openReader is called.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("issueId", issueId);
        // The issue id travels in the bundle under the key "issueId"; the idle that follows runs
        // the fragment transaction the call posts.
        home.openReader(bundle);
        idle();
        // As a user would, act once the reader shows its pages: its first page change hides the header.
        final PdfIssueFragment reader = (PdfIssueFragment) home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER);
        await(() -> reader.pdfView.getPageCount() > 0 && reader.previewAdapter != null);
        return home;
    }

    /**
     * Runs the tasks now due on the main looper, so posted UI work and fragment transactions take
     * effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1200 times with 50 ms sleeps, about a minute, draining the main looper after
     * each sleep so results posted to it are delivered, and stops as soon as the condition holds.
     * The final assertTrue checks the condition once more, so a timeout fails the test.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.call());
    }

    /**
     * Name of the most recent back stack entry, the screen on top; it needs at least one entry on
     * the back stack.
     */
    private static String top(HomeActivity home) {
        FragmentManager fm = home.getSupportFragmentManager();
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    /**
     * Resolves the view id from its name through ReaderApplication.getResourceId and searches only
     * below root.
     */
    private static View find(View root, String id) {
        return root.findViewById(ReaderApplication.getResourceId(id, "id"));
    }

    /**
     * Story ids of every child in adapter order, group by group. It gives an empty list when the
     * list has no adapter or is not visible, so a hidden list counts as showing nothing. Every
     * child must be a Story or the cast throws.
     */
    private static List<String> listed(ExpandableListView list) {
        List<String> ids = new ArrayList<String>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; adapter != null && list.getVisibility() == View.VISIBLE && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                ids.add(((Story) adapter.getChild(g, c)).getId());
            }
        }
        return ids;
    }

    /**
     * Clicks the row of the first child whose Story id matches. Flat position minus the first
     * visible position is that row's index among the list's child views, so the row must be laid
     * out on screen. For example, with group 0 expanded holding two children, child 0 of group 1
     * is at flat position 4 (header 0, children 1 and 2, header 3). An id not in the adapter
     * clicks nothing.
     */
    private static void tap(ExpandableListView list, String storyId) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Story) adapter.getChild(g, c)).getId().equals(storyId)) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
                    return;
                }
            }
        }
    }

    /**
     * Selects the bookmarks entry of the sliding menu with no extra argument, runs the resulting
     * transaction and returns the root view of the fragment tagged BOOKMARKS.
     */
    private static View showBookmarks(HomeActivity home) {
        home.onMenuItemSelected(SlidingMenuItems.BOOKMARKS, null);
        idle();
        return home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.BOOKMARKS).getView();
    }

    @Test
    public void bookmarkedStoryIsListedOpensAndGoesWhenUnbookmarked() throws Exception {
        download("101", 4);
        HomeActivity home = openIssue("101");
        BookmarkStore.forBookmark("101", "10102"); // the reader's bookmark button

        // The test waits until the story appears instead of reading the list at once, since the
        // list fills only after later looper drains.
        final ExpandableListView list = (ExpandableListView) find(showBookmarks(home), "expandable_bookmark_menu");
        await(() -> listed(list).contains("10102"));
        // Over the open PDF reader the header offers the way back to it.
        assertTrue(home.findViewById(ReaderApplication.getResourceId("header_back_button", "id")).isShown());
        // Tapping the bookmarked story must bring the reader back to the top of the back stack.
        tap(list, "10102");
        idle();
        assertEquals(SlidingMenuItems.READER, top(home));

        // The same call a second time leaves no bookmark, as the empty list and the empty-state
        // title below confirm. The bookmarks screen is then shown afresh so it reads that state.
        BookmarkStore.forBookmark("101", "10102");
        View screen = showBookmarks(home);
        final TextView title = (TextView) find(screen, "tv_title_bookmark");
        // The title is awaited rather than read at once, and its text is checked only once it
        // shows.
        await(() -> title.isShown());
        assertEquals("No bookmarks yet", title.getText().toString());
        assertTrue(listed((ExpandableListView) find(screen, "expandable_bookmark_menu")).isEmpty());
    }

    @Test
    public void searchListsLocalAndServerStoriesAndSaysWhenNothingMatches() throws Exception {
        download("101", 4);
        HomeActivity home = openIssue("101");
        // An empty query gives the no-results text after a single looper drain.
        home.onSearch("");
        idle();
        View screen = home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.SEARCH).getView();
        final TextView matching = (TextView) find(screen, "tv_stories_matching");
        assertEquals("No stories found", matching.getText().toString());

        // A real query sets the heading to the matching text at once, before any result arrives.
        // Only when the search for a word no story holds has finished does it turn into the
        // no-results text.
        home.onSearch("zebra");
        assertEquals("Stories matching", matching.getText().toString());
        await(() -> "No stories found".equals(matching.getText().toString()));

        home.onSearch("lighthouse");
        // The screen view from the first search is reused, so this is the list the third query
        // updates. Three matches are expected, drawn from local and server results together.
        final ExpandableListView list = (ExpandableListView) find(screen, "expandable_bookmark_menu");
        await(() -> listed(list).size() == 3);
        // 10101 stands in the downloaded issue; 10204 and 10302 only on the server.
        assertTrue(listed(list).contains("10101") && listed(list).contains("10204"));
        // A story from the downloaded issue opens in the reader.
        tap(list, "10101");
        idle();
        assertEquals(SlidingMenuItems.READER, top(home));
    }

    @Test
    public void searchFromTheLibraryListsTheServersStories() throws Exception {
        // No issue is opened here; the search starts from the library screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Goes through the header as a user does: the search button first, then text typed into
        // the slide-out box and its own button pressed.
        home.findViewById(ReaderApplication.getResourceId("header_search_button", "id")).performClick();
        ((TextView) home.findViewById(ReaderApplication.getResourceId("slide_search_text", "id"))).setText("lighthouse");
        home.findViewById(ReaderApplication.getResourceId("slide_search_button", "id")).performClick();
        idle();
        final ExpandableListView list = (ExpandableListView) find(home.getSupportFragmentManager()
                .findFragmentByTag(SlidingMenuItems.SEARCH).getView(), "expandable_bookmark_menu");
        // containsAll lets the test pass even if the list holds further matches.
        await(() -> listed(list).containsAll(java.util.Arrays.asList("10101", "10204", "10302")));
    }

    @Test
    public void chooserListsThePagesStoriesAndBookmarksThePick() throws Exception {
        download("103", 3);
        HomeActivity home = openIssue("103");
        List<Story> page = new ArrayList<Story>();
        // Keeps the stories of issue 103 whose pdfIndex is "1".
        for (Story story : ReaderApplication.database.getStories("103")) {
            if ("1".equals(story.getPdfIndex())) { // page 2
                page.add(story);
            }
        }
        // The chooser, tagged BOOKMARK_MENU, gets exactly those stories; its list is read after
        // one looper drain, with no await.
        home.toggleBookmarkMenu(page);
        idle();
        final StoryChooserFragment chooser = (StoryChooserFragment) home.getSupportFragmentManager()
                .findFragmentByTag(StoryChooserFragment.BOOKMARK_MENU);
        final ExpandableListView list = (ExpandableListView) find(chooser.getView(), "zinio_content_listview");
        assertEquals(3, listed(list).size());
        assertTrue(listed(list).contains("10302") && listed(list).contains("10303") && listed(list).contains("10304"));

        tap(list, "10303");
        // Only the story that was tapped is bookmarked; its neighbour on the page stays
        // unbookmarked.
        await(() -> BookmarkStore.isBookmarked("103", "10303"));
        assertFalse(BookmarkStore.isBookmarked("103", "10302"));
    }

    @Test
    public void toggleBookmarkFlipsTheStateAndKeepsTheStorysTitle() throws Exception {
        // The page count is 0 here because this test never opens the reader and needs only the
        // stories in the database.
        download("101", 0);
        // Before any toggle forStory reports TAG_STORY. As the two calls show, toggleBookmark
        // returns true when it adds the bookmark and false when it removes it.
        assertEquals(BookmarkStore.TAG_STORY, BookmarkStore.forStory("101", "10101"));
        assertTrue(BookmarkStore.toggleBookmark("101", "10101"));
        assertEquals(BookmarkStore.TAG_BOOKMARK, BookmarkStore.forStory("101", "10101"));
        // The stored bookmark keeps the story's title from the database.
        assertEquals("The Lighthouse Keepers", ReaderApplication.database.getBookmarks("101").get(0).getTitle());
        assertFalse(BookmarkStore.toggleBookmark("101", "10101"));
        assertFalse(BookmarkStore.isBookmarked("101", "10101"));
        // With the last bookmark gone, getBookmarks returns null rather than an empty list.
        assertNull(ReaderApplication.database.getBookmarks("101"));
    }

    /** Offline only the downloaded issues answer; online the server's stories join them, one group per issue, no story twice. */
    @Test
    public void localAndServerResultsMergeByIssue() throws Exception {
        Issue issue = download("101", 0);
        // Issue 102 is dropped from the downloaded issues, so its stories, such as 10204, can come
        // only from the server.
        ReaderApplication.database.deleteDownloadedIssue("102");
        // With the static isOnline flag false, only downloaded issues answer, as the asserts below
        // check.
        ReaderApplication.isOnline = false;
        List<IssueGroup> local = search(issue, "lighthouse");
        assertEquals(Collections.singletonList("10101"), ids(local, "101"));
        assertFalse(ids(local, null).contains("10204"));

        ReaderApplication.isOnline = true;
        List<IssueGroup> all = search(issue, "lighthouse");
        // The server also lists 10101, yet the merged result keeps it once, in the group for issue
        // 101.
        assertEquals(Collections.singletonList("10101"), ids(all, "101"));
        assertEquals(1, Collections.frequency(ids(all, null), "10101"));
        assertTrue(ids(all, "102").contains("10204") && ids(all, "103").contains("10302"));
    }

    /** The local search lists the downloaded issue's stories that hold the text, afresh on each call. */
    @Test
    public void localSearchListsTheMatchingStoriesOnceEachCall() throws Exception {
        final List<BillingResult> library = new ArrayList<BillingResult>();
        // The test only goes on to the download and the searches once the issue list has been
        // delivered.
        new ServerRequestTask((task, result) -> library.add(result)).fetchIssues(); // as the library lists the issues
        await(() -> !library.isEmpty());
        download("101", 0);
        final List<List<IssueGroup>> results = new ArrayList<List<IssueGroup>>();
        SearchController controller = new SearchController(ReaderApplication.getInstance(),
                (task, result) -> results.add(new ArrayList<IssueGroup>((List<IssueGroup>) result.getData())));
        // Two identical calls, each followed by a looper drain that delivers its result, leave one
        // entry per call in results.
        controller.searchLocal("lighthouse");
        idle();
        controller.searchLocal("lighthouse");
        idle();
        // Both calls give 10101 once, so the second call does not add to what the first found.
        assertEquals(Collections.singletonList("10101"), ids(results.get(0), "101"));
        assertEquals(Collections.singletonList("10101"), ids(results.get(1), "101"));
    }

    /** The story ids of the groups of that issue (of all groups when null). */
    private static List<String> ids(List<IssueGroup> groups, String issueId) {
        List<String> ids = new ArrayList<String>();
        for (IssueGroup group : groups) {
            for (Story story : group.getStories()) {
                if (issueId == null || issueId.equals(group.getIssueId())) {
                    ids.add(story.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Runs a full search on the issue and returns only the first result delivered; any later
     * result reaches the list but is not returned.
     */
    private static List<IssueGroup> search(Issue issue, String text) throws Exception {
        final List<List<IssueGroup>> results = new ArrayList<List<IssueGroup>>();
        new SearchController(ReaderApplication.getInstance(), new ApiCallback() {
            @Override
            public void onApiResult(ServerRequestTask task, BillingResult result) {
                results.add(new ArrayList<IssueGroup>((List<IssueGroup>) result.getData()));
            }
        }).search(ReaderApplication.getInstance(), issue, text);
        await(() -> results.size() > 0);
        return results.get(0);
    }
}
