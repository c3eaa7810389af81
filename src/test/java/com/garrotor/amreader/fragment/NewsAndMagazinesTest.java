/*
 * Covers the latest news and more magazines screens reached from the home activity's sliding menu,
 * and the parsing of the news feed. A screen's data is first fetched through the fragment's static
 * loader and awaited as an application setting. openFromMenu then starts the activity, taps the
 * header menu and the screen's row, and checks that the expected screen is on top of the back
 * stack. waitFor polls with 25 ms sleeps and main looper drains. The feed test calls
 * ServerRequestTask directly and checks the parsed articles and those stored in the database.
 */
package com.garrotor.amreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ServerRequestTask;
import com.garrotor.amreader.view.SlidingMenuItems;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NewsAndMagazinesTest {

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @After
    public void closeApp() {
        if (EventController.getInstance() != null) {
            EventController.getInstance().clearHandlers();
        }
    }

    /**
     * Polls up to 2400 times with 25 ms sleeps, about a minute, draining the main looper each
     * time. The final assert fails the test with "timed out" if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static int id(String name) {
        return ReaderApplication.getResourceId(name, "id");
    }

    /** The app as started with the setting or list already fetched: the menu row is there; tapping it opens the screen. */
    private static HomeActivity openFromMenu(String row, String key) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The header menu button opens the sliding menu before the row is clicked; the looper
        // drain then runs the fragment transaction.
        activity.findViewById(id("header_menu_button")).performClick();
        activity.findViewById(id(row)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The back stack's top entry must carry the screen's key.
        assertEquals(key, fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        return activity;
    }

    private static String text(View row, int id) {
        // The view under that id must be a TextView or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void latestNewsListsEveryItemOfTheFeedAndOpensOne() throws Exception {
        // loadSetting fetches in the background; the test waits until the read_latest_news setting
        // exists before opening the screen.
        LatestNewsFragment.loadSetting();
        waitFor(() -> ReaderApplication.getInstance().getSetting("read_latest_news") != null);
        HomeActivity activity = openFromMenu("latestnews_layout", SlidingMenuItems.LATEST_NEWS);
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LATEST_NEWS)
                .getView().findViewById(id("screen_list"));
        // The list fills after the screen opens, so the test waits for all three items.
        waitFor(() -> list.getAdapter().getCount() == 3);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            // getView with a null convertView builds each row fresh, and the title is read from
            // android.R.id.text1.
            titles.add(text(list.getAdapter().getView(i, null, list), android.R.id.text1));
        }
        assertEquals(Arrays.asList("Autumn Special out now", "Lighthouse museum tickets", "Summer ferry timetable"), titles);

        // Clicks position 1, the second feed item, with id 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View frame = activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.NEWS_ARTICLE).getView();
        // The article's WebView is taken as the first child of the first child of the fragment's
        // root view, so this depends on that layout nesting.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) frame).getChildAt(0)).getChildAt(0);
        // The shadow records the last loadDataWithBaseURL call, whose HTML must hold the item's
        // title and body.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Lighthouse museum tickets") && html.contains("Readers get two tickets for one."));
    }

    @Test
    public void feedItemsKeepTheirFields() throws Exception {
        List<BillingResult> results = new ArrayList<BillingResult>();
        new ServerRequestTask((task, result) -> results.add(result)).fetchLatestNewLists(StandInServer.url() + "/news/rss.xml");
        waitFor(() -> !results.isEmpty());
        @SuppressWarnings("unchecked")
        List<Article> articles = (List<Article>) results.get(0).getData();
        assertEquals(3, articles.size());
        // The third item has order 2, so order counts from zero in feed order.
        Article last = articles.get(2);
        assertEquals("news_3", last.getId());
        assertEquals("June 03 2024", last.getPubDate());
        assertEquals(StandInServer.url() + "/files/news/news_3.png", last.getImageUrl());
        assertEquals(2, last.getOrder());
        // Parsing the feed also stores all three articles in the database.
        assertEquals(3, ReaderApplication.database.getArticles().size());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void moreMagazinesListsTheServersAppsAndOpensTheirStorePage() throws Exception {
        // loadMagazines fetches in the background; the screen is opened only once the
        // more.magazine.key setting exists.
        MoreMagazinesFragment.loadMagazines();
        waitFor(() -> ReaderApplication.getInstance().getSetting("more.magazine.key") != null);
        HomeActivity activity = openFromMenu("more_magazine_layout", SlidingMenuItems.MORE_MAGAZINES);
        ListView list = (ListView) activity.findViewById(id("lvMoreMagazine"));
        // The list holds two apps; row 1 is the second.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Harbour Kitchen", text(row, id("magazine_name")));
        assertEquals("Seasonal recipes from the harbour.", text(row, id("magazine_description")));
        // 10dp above the description are 20 px at this screen's density of 2.
        assertEquals(20, ((ViewGroup.MarginLayoutParams) row.findViewById(id("magazine_scroll")).getLayoutParams()).topMargin);

        // Clicking the row starts an ACTION_VIEW intent for the app's store page, which
        // getNextStartedActivity returns without launching anything.
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.harbourkitchen", intent.getDataString());
    }
}
