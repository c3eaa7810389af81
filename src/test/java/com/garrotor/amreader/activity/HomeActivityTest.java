/*
 * Checks HomeActivity's navigation against the local server, which is started once for the class.
 * The header button opens the sliding menu. Choosing the About row closes the menu and pushes a
 * back-stack entry named SlidingMenuItems.ABOUT. After recreation, the back stack is cut back to
 * the LIBRARY entry alone. Back-stack entry names match the fragment tags the assertions look up.
 */
package com.garrotor.amreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.fragment.BaseIssueFragment;
import com.garrotor.amreader.fragment.IssueListFragmentTest;
import com.garrotor.amreader.fragment.PdfIssueFragmentTest;
import com.garrotor.amreader.view.SlidingMenuItems;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @BeforeClass
    public static void server() {
        // Runs before any activity is built, so the app's requests have a server to reach; the
        // returned URL is not needed here.
        StandInServer.url();
    }

    @Test
    public void headerOpensMenuAndRowOpensItsScreen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the main looper's pending work so the initial fragment transaction has committed
        // before the back stack is read.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The top entry is at index count - 1; on start it must be the library.
        assertEquals(SlidingMenuItems.LIBRARY, fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        assertFalse(activity.getSlidingMenu().isMenuShowing());

        activity.findViewById(ReaderApplication.getResourceId("header_menu_button", "id")).performClick();
        // No idle is needed here, because the asserts show the menu is open as soon as the click
        // returns.
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        assertTrue(activity.findViewById(ReaderApplication.getResourceId("about_layout", "id")).isShown());

        activity.findViewById(ReaderApplication.getResourceId("about_layout", "id")).performClick();
        // Idling lets the About transaction commit and the menu finish closing before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertEquals(SlidingMenuItems.ABOUT, fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        assertTrue(fm.findFragmentByTag(SlidingMenuItems.ABOUT).isVisible());
    }

    @Test
    public void recreatedAfterAnotherScreenShowsTheLibrary() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(ReaderApplication.getResourceId("header_menu_button", "id")).performClick();
        controller.get().findViewById(ReaderApplication.getResourceId("about_layout", "id")).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Recreating with About on top must leave exactly one entry, the library, as the asserts
        // below require.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals(SlidingMenuItems.LIBRARY, fm.getBackStackEntryAt(0).getName());
        BaseIssueFragment library = (BaseIssueFragment) fm.findFragmentByTag(SlidingMenuItems.LIBRARY);
        // Waits until the rebuilt library has loaded issue 101 from the server and shows its
        // download button.
        PdfIssueFragmentTest.waitFor(() -> IssueListFragmentTest.shown(library, "101", "issue_item_download_button"));

        // Recreated again with the library alone, the next menu choice opens over it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(ReaderApplication.getResourceId("header_menu_button", "id")).performClick();
        controller.get().findViewById(ReaderApplication.getResourceId("about_layout", "id")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fm = controller.get().getSupportFragmentManager();
        // Two entries show the About transaction was added on top of the library rather than
        // replacing it.
        assertEquals(2, fm.getBackStackEntryCount());
        assertTrue(fm.findFragmentByTag(SlidingMenuItems.ABOUT).isVisible());
    }
}
