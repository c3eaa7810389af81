/*
 * Checks the library screen of the home activity: it must list the issues and banners the server
 * sends, and a failed list request must close the loading dialog and show an alert. showLibrary
 * builds the activity and returns the fragment tagged LIBRARY. The view helpers search its view
 * tree for an issue's item or collect every text shown. Waits poll with 50 ms sleeps and main
 * looper drains, since the list arrives in the background.
 */
package com.garrotor.amreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.network.ApiAction;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ResultStatus;
import com.garrotor.amreader.network.ServerRequestTask;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.garrotor.amreader.view.issueitem.BaseIssueItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IssueListFragmentTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test in the class; the returned value is ignored.
        StandInServer.url();
    }

    @After
    public void closeApp() {
        // Handlers are cleared only when an instance exists, so a test that never created one does
        // not throw here.
        if (EventController.getInstance() != null) {
            EventController.getInstance().clearHandlers();
        }
    }

    public static BaseIssueFragment showLibrary() {
        // Builds and sets up a new HomeActivity and drains the main looper so the library
        // fragment's transaction has run. The cast assumes the LIBRARY tag holds a
        // BaseIssueFragment.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (BaseIssueFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
    }

    /** The control (by its id name) of the library's item for the issue, or null while the issue is not listed. */
    public static View control(BaseIssueFragment library, String issueId, String idName) {
        // The control is looked up only inside that issue's item, so equal ids in other items are
        // never returned.
        View item = item(library.getView(), issueId);
        return item == null ? null : item.findViewById(ReaderApplication.getResourceId(idName, "id"));
    }

    public static boolean shown(BaseIssueFragment library, String issueId, String idName) {
        View control = control(library, issueId, idName);
        return control != null && control.isShown();
    }

    /**
     * Depth-first search of the view tree. The view itself matches when it is a BaseIssueItem for
     * that issue id; otherwise each child is searched in order and the first match wins. A leaf
     * that does not match gives null.
     */
    private static BaseIssueItem item(View view, String issueId) {
        if (view instanceof BaseIssueItem && ((BaseIssueItem) view).getIssue().getId().equals(issueId)) {
            return (BaseIssueItem) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BaseIssueItem item = item(((ViewGroup) view).getChildAt(i), issueId);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Appends the text of every TextView below view, depth-first in child order. A TextView's own
     * children are not visited, and views that are neither a TextView nor a ViewGroup are skipped.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void listsTheServersIssuesAndBanners() throws InterruptedException {
        BaseIssueFragment fragment = showLibrary();
        // Waits up to 1200 rounds of 50 ms until issue 103 has a state of 0 or more and the banner
        // view has an adapter. No assert follows the loop, so a timeout shows up as the failures
        // below.
        for (int i = 0; i < 1200 && (fragment.issueListView.getIssueState("103") < 0 || fragment.bannerView.getAdapter() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> shown = new ArrayList<String>();
        texts(fragment.getView(), shown);
        // On failure the message lists every text collected from the screen.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Spring 2024", "Summer 2024", "Autumn Special")));
        assertEquals(3, fragment.issueListView.getIssueState("101"));
        assertEquals(4, fragment.issueListView.getIssueState("103"));
        // Signed out the store gives no price: the price button says what it holds.
        assertEquals("Price", ((TextView) control(fragment, "103", "issue_item_price_button")).getText().toString());
        // The banner adapter must hold two banners.
        assertEquals(2, fragment.bannerView.getAdapter().getCount());
    }

    @Test
    public void failedListSaysThereIsNoConnection() {
        BaseIssueFragment fragment = showLibrary();
        fragment.handleMessage(Message.obtain(null, -7)); // a refresh: the loading dialog shows while the list loads
        assertTrue(fragment.progressDialog.isShowing());
        // A NetworkError result for the issue list, with no data, is handed straight to the
        // fragment's callback, which must close the dialog and raise an alert.
        fragment.onApiResult(new ServerRequestTask(fragment), new BillingResult(ApiAction.ActionGetListIssue, null, ResultStatus.NetworkError));
        assertFalse(fragment.progressDialog.isShowing());
        // getLatestAlertDialog gives the last alert dialog Robolectric recorded, which must be the
        // one the failed result raised.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
    }
}
