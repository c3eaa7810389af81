/*
 * Drives the PDF reader's share toolbar end to end inside one HomeActivity under Robolectric.
 * Every test starts from openIssue, which downloads and opens issue "101", waits for its four
 * pages, touches the page and opens the share toolbar. From there, tap presses the toolbar's
 * buttons and dialog finds, by fragment tag, the AlertDialog a share button raises. The mail test
 * follows the dialog's confirm button to the chooser intent home starts. The sign-in test hands
 * the login activity's result back to home, then checks the post SocialService records and that a
 * second share skips the sign-in.
 */
package com.garrotor.amreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.settings.LoginActivityFacebook;
import com.garrotor.amreader.stub.SocialService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sharing the story of the PDF reader's page: toolbar share icon, then the share toolbar's buttons. */
@RunWith(RobolectricTestRunner.class)
public class StoryShareTest {
    /**
     * Set afresh by openIssue before each test.
     */
    HomeActivity home;
    PdfIssueFragment reader;

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @Before
    public void openIssue() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PdfIssueFragmentTest.fetch("101", 4);
        ReaderApplication.getInstance().setIssueDownloaded("101");
        reader = PdfIssueFragmentTest.open(home, "101", false);
        // The touch and taps below act on the rendered document, so setup waits until pdfView
        // reports all four pages.
        PdfIssueFragmentTest.waitFor(() -> reader.pdfView.getPageCount() == 4);
        // tap asserts that share_toolbar is shown, so this touch on the page has to bring the
        // toolbar up first.
        PdfIssueFragmentTest.touch(reader.pdfView, 100, 100);
        tap("share_toolbar");
    }

    /** Presses the button as a user can: only while it shows. */
    private void tap(String id) throws Exception {
        View button = reader.getView().findViewById(ReaderApplication.getResourceId(id, "id"));
        // performClick would also work on a hidden view; this check keeps the test to buttons a
        // user can actually press.
        assertTrue(id + " is not shown", button.isShown());
        button.performClick();
        PdfIssueFragmentTest.idle(100);
    }

    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag, so a caller chaining getButton onto a missing dialog
        // fails with a NullPointerException.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void mailHandsTitleAndTextToTheMailApp() throws Exception {
        tap("mail_toolbar");
        dialog("Sharing Email Dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PdfIssueFragmentTest.idle(100);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The mail goes out through a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("The Lighthouse Keepers", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Three keepers on a life by the lamp."));
    }

    @Test
    public void facebookSignsInOnceThenPosts() throws Exception {
        tap("facebook_toolbar");
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivityFacebook.class.getName(), login.getComponent().getClassName());
        // The login activity is built from the very intent home started, so it sees whatever home
        // put on it.
        LoginActivityFacebook signIn = Robolectric.buildActivity(LoginActivityFacebook.class, login).setup().get();
        // The form is the first child of the content frame: its child 0 is the name field and
        // child 1 the button that finishes the sign-in.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("carla");
        form.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Robolectric does not route the result back by itself; receiveResult hands it to home as
        // the answer to the login intent, and only then is the share dialog looked up.
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, null);
        PdfIssueFragmentTest.idle(100);

        // SocialService keeps its posts across tests, so the count taken before the share is the
        // index of the post this share adds.
        int posts = SocialService.getPosts().size();
        dialog("Sharing Facebook Dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PdfIssueFragmentTest.idle(100);
        SocialService.Post post = SocialService.getPosts().get(posts);
        assertEquals("carla", post.user);
        assertTrue(post.text, post.text.startsWith("Reading The Lighthouse Keepers in"));
        assertTrue(post.imagePath, post.imagePath.endsWith("lighthouse.png"));

        PdfIssueFragmentTest.idle(100);
        tap("share_toolbar"); // a share closes the share toolbar
        tap("facebook_toolbar");
        // Once signed in, the second press starts no activity and shows the share dialog straight
        // away.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(dialog("Sharing Facebook Dialog").isShowing());
    }
}
