/*
 * Drives HomeActivity's account screen as a user would: openAccount starts the app and presses the
 * slide menu's sign-in row, then each test types into the screen's fields and presses its buttons
 * through view, type and text. screen finds the account fragment under either of its two tags, so
 * the same helpers serve both the signed-out screen and the one reopened from Settings after
 * signIn. Results are read from alert dialogs, toasts, the menu's greeting, AccountManager's saved
 * user and the library's issue state. waitFor pumps the main looper while requests run, and close
 * waits until Analytics' executor has been idle for half a second before destroying the activity.
 */
package com.garrotor.amreader.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.fragment.LibraryFragment;
import com.garrotor.amreader.view.SlidingMenuItems;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginSettingsFragmentTest {
    /**
     * Kept so close can destroy the activity the test started.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    /** The app started as a user starts it, then the menu's sign-in row. */
    @Before
    public void openAccount() {
        activity = (controller = Robolectric.buildActivity(HomeActivity.class).setup()).get();
        idle();
        // The account screen opens from this row, so every test begins on it.
        menu("signin_layout").performClick();
        idle();
    }

    /** The app's requests finish before it closes, so none answers into the next test. */
    @After
    public void close() throws InterruptedException {
        // Quiet for half a second: an answer can start the next request (login, user info, entitlements, list).
        ThreadPoolExecutor requests = (ThreadPoolExecutor) Analytics.getExecutor();
        // A one-element array, because the lambda below cannot assign a local variable.
        int[] quiet = {0};
        // Counts consecutive quiet polls and resets to zero whenever a thread is active; ten in a
        // row at 50 ms each make the half second, so a request started during that time restarts
        // the count.
        waitFor(() -> (quiet[0] = requests.getActiveCount() == 0 ? quiet[0] + 1 : 0) >= 10);
        idle();
        controller.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1200 rounds of 50 ms, about a minute, pumping the main looper each round so
        // answers and UI updates land.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop, so a timeout fails here.
        assertTrue(done.getAsBoolean());
    }

    /** The account screen: from the menu's sign-in row, or from Settings once signed in; null when closed. */
    private View screen() {
        Fragment account = activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ACCOUNT_SETTINGS);
        // ACCOUNT_SETTINGS is tried first, so after signInAndOpenAccount the screen reached from
        // Settings is used.
        account = account != null ? account : activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ACCOUNT);
        // Null also stands for a closed screen, which signIn takes as a finished sign-in.
        return account == null ? null : account.getView();
    }

    private View view(String id) {
        return screen().findViewById(ReaderApplication.getResourceId(id, "id"));
    }

    /** The slide menu's sign-in row or its greeting. */
    private View menu(String id) {
        // The slide menu is found by its fragment id, not by a tag as the account screen is.
        return activity.getSupportFragmentManager().findFragmentById(ReaderApplication.getResourceId("frag_slide_menu", "id"))
                .getView().findViewById(ReaderApplication.getResourceId(id, "id"));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(String id, String value) {
        ((TextView) view(id)).setText(value);
    }

    private void signIn(String user, String password) throws InterruptedException {
        type("username_txt", user);
        type("password_txt", password);
        view("login_button").performClick();
        // The wait ends either way: a successful sign-in closes the screen, while a failed one
        // leaves it open with the waiting_login spinner hidden.
        waitFor(() -> screen() == null || view("waiting_login").getVisibility() == View.GONE);
    }

    /** Signed in, the account screen is reached again from Settings. */
    private void signInAndOpenAccount(String user, String password) throws InterruptedException {
        signIn(user, password);
        // A successful sign-in closes the account screen, so it is opened again from Settings.
        activity.showAccountSettings();
        idle();
    }

    private static int issueState(String issueId) {
        LibraryFragment library = LibraryFragment.getInstance();
        // Returns -1 until the library has built its issue list, so callers can wait for a real
        // state.
        return library.issueListView == null ? -1 : library.issueListView.getIssueState(issueId);
    }

    private static String latestDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has shown yet or the latest was dismissed, so a wait on its text
        // cannot pass on an old dialog.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void signInShowsTheUserAndTheirIssue() throws InterruptedException {
        // Waits for the library first; otherwise a -1 would let the not-3 check below pass for the
        // wrong reason.
        waitFor(() -> issueState("102") >= 0);
        assertNotEquals(3, issueState("102"));
        signIn("anna", "anna-pass1");
        assertNull(screen());
        assertEquals("Hi Anna Lind", ((TextView) menu("tv_signIn")).getText().toString());
        // The saved user keeps the password exactly as typed.
        assertEquals("anna-pass1", new AccountManager(activity).getSavedUser().getPassword());
        // Waited for, since the state reaches 3 only some time after signIn returns.
        waitFor(() -> issueState("102") == 3);
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheWarning() throws InterruptedException {
        signIn("anna", "wrong-pass");
        assertEquals("Sign in failed. Check your email and password.", latestDialogText());
        assertNull(new AccountManager(activity).getSavedUser());
        // Dismissed so the next latestDialogText call reads the empty-field warning, not this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type("username_txt", "");
        view("login_button").performClick();
        // Read straight after the click with no wait, so this warning is raised without a server
        // round trip.
        assertEquals("Sign in failed. Check your email and password.", latestDialogText());
    }

    @Test
    public void signOutClearsTheAccount() throws InterruptedException {
        signInAndOpenAccount("anna", "anna-pass1");
        assertEquals("Anna Lind", text("tv_userName"));
        view("logout_button").performClick();
        // Sign-out asks for confirmation, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(new AccountManager(activity).getSavedUser());
        assertNull(ReaderApplication.getInstance().getAccessToken());
        assertEquals("Sign In", ((TextView) menu("tv_signIn")).getText().toString());
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() throws InterruptedException {
        view("txtForgetPassword").performClick();
        type("edit_email_registered", "nobody");
        view("btnChangePassword").performClick();
        // A malformed address is caught at once with a toast; the next two addresses go to the
        // server and are waited for.
        assertEquals("This email not valid", ShadowToast.getTextOfLatestToast());
        type("edit_email_registered", "nobody@example.com");
        view("btnChangePassword").performClick();
        waitFor(() -> "No account uses this email address".equals(ShadowToast.getTextOfLatestToast()));
        type("edit_email_registered", "anna@example.com");
        view("btnChangePassword").performClick();
        waitFor(() -> "Reset instructions were sent to anna@example.com".equals(ShadowToast.getTextOfLatestToast()));
        // After a sent reset, the login layout is shown again.
        assertTrue(view("rl_login").isShown());
    }

    private void changePassword(String current, String next, String confirm) {
        // Opens the change form first, so each call starts from the same fields.
        view("tvChangeYourPass").performClick();
        type("edit_current_pass", current);
        type("edit_new_pass", next);
        type("edit_pass_confirm", confirm);
        view("btnChangePassAction").performClick();
    }

    /** Twice, so the second change is checked against the password saved by the first (and ben's is restored). */
    @Test
    public void changePasswordTwice() throws InterruptedException {
        signInAndOpenAccount("ben", "ben-pass2");
        changePassword("ben-pass2", "ben-pass3", "ben-pass3");
        waitFor(() -> "Your password was changed.".equals(latestDialogText()));
        // Dismissed so the second wait needs a new dialog, even though it shows the same text.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        changePassword("ben-pass3", "ben-pass2", "ben-pass2");
        waitFor(() -> "Your password was changed.".equals(latestDialogText()));
        // The saved password follows each change, and the second change put it back.
        assertEquals("ben-pass2", new AccountManager(activity).getSavedUser().getPassword());
    }

    @Test
    public void passwordFormRulesAreCheckedBeforeTheServer() throws InterruptedException {
        signInAndOpenAccount("ben", "ben-pass2");
        String warning = activity.getString(ReaderApplication.getResourceId("warningChangePassText", "string"));
        // Each form breaks one rule: a short new password, a wrong current password, and a
        // confirmation that differs from the new password.
        String[][] wrongForms = { { "ben-pass2", "short", "short" }, { "not-bens", "ben-pass9", "ben-pass9" },
                { "ben-pass2", "ben-pass8", "ben-pass9" } };
        for (String[] form : wrongForms) {
            changePassword(form[0], form[1], form[2]);
            assertEquals(warning, latestDialogText());
            // The spinner stays hidden for every refused form.
            assertTrue(view("waiting_login").getVisibility() == View.GONE);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // None of the three forms changed the saved password.
        assertEquals("ben-pass2", new AccountManager(activity).getSavedUser().getPassword());
    }

    /** The device loses its network: the app hears it as it does on a device. */
    private void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app is offline, and the broadcast is what tells it so, as the
        // system would on a device.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Offline, forgot password and change password say there is no connection and leave the screen usable. */
    @Test
    public void offlineRequestsSayNoConnectionAndFreeTheScreen() throws InterruptedException {
        signInAndOpenAccount("ben", "ben-pass2");
        goOffline();
        changePassword("ben-pass2", "ben-pass3", "ben-pass3");
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The spinner is hidden again, so the screen stays usable.
        assertEquals(View.GONE, view("waiting_login").getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("ben-pass2", new AccountManager(activity).getSavedUser().getPassword());

        // Signing out and reopening the screen from Settings reaches the forgot-password form,
        // which the signed-out screen offers.
        view("logout_button").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.showAccountSettings();
        idle();
        view("txtForgetPassword").performClick();
        type("edit_email_registered", "anna@example.com");
        view("btnChangePassword").performClick();
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, view("waiting_login").getVisibility());
    }
}
