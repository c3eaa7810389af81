/*
 * Walks HomeActivity's Settings screen: openSettings opens it from the header menu, and tapRow
 * clicks rows of whichever screen is on top of the back stack, found through top and list. Each
 * row's screen is checked by its back-stack name, its visibility and an opaque background, since
 * it is added over the library. The Support screen's rows raise a help dialog and a mail chooser.
 * Manage Storage lists a downloaded issue with its size, then deletes its file and records.
 * closeApp clears EventController's handlers after each test.
 */
package com.garrotor.amreader.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.view.SlidingMenuItems;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @After
    public void closeApp() {
        // Guarded because getInstance may return null.
        if (EventController.getInstance() != null) {
            EventController.getInstance().clearHandlers();
        }
    }

    private static int id(String name) {
        return ReaderApplication.getResourceId(name, "id");
    }

    private static HomeActivity openSettings() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(id("header_menu_button")).performClick();
        activity.findViewById(id("setting_layout")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The back-stack name serves as the screen's tag throughout this test, so top reports
        // SETTINGS here.
        assertEquals(SlidingMenuItems.SETTINGS, top(activity));
        return activity;
    }

    private static String top(HomeActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The newest entry is the screen on top; the back stack must hold at least one entry.
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    private static ListView list(HomeActivity activity) {
        // The top entry's name doubles as the fragment tag.
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag(top(activity)).getView().findViewById(id("screen_list"));
    }

    private static void tapRow(HomeActivity activity, int position) {
        ListView list = list(activity);
        // The row view is built fresh from the adapter, and the position is passed as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen is added over the library: its root, below any frame that only wraps it, paints an opaque background. */
    private static boolean opaque(View root) {
        // For example, a frame with no background whose single child is a layout with a solid
        // background is judged by that layout, while a group with two children stops the walk.
        while (root.getBackground() == null && root instanceof ViewGroup && ((ViewGroup) root).getChildCount() == 1) {
            root = ((ViewGroup) root).getChildAt(0);
        }
        // A missing or translucent background fails, since the library below would show through.
        return root.getBackground() != null && root.getBackground().getOpacity() == PixelFormat.OPAQUE;
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        HomeActivity activity = openSettings();
        // Rows 0 to 4 of Settings must open these screens in this order.
        String[] screens = { SlidingMenuItems.ACCOUNT_SETTINGS, SlidingMenuItems.MANAGE_STORAGE, SlidingMenuItems.HOW_TO_NAVIGATE,
                SlidingMenuItems.TERMS_OF_SERVICE, SlidingMenuItems.PRIVACY_POLICY };
        for (int i = 0; i < screens.length; i++) {
            tapRow(activity, i);
            assertEquals(screens[i], top(activity));
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag(screens[i]).isVisible());
            assertTrue(screens[i] + " lets the screen below show through", opaque(activity.getSupportFragmentManager().findFragmentByTag(screens[i]).getView()));
            // Back returns to Settings, so the next row is tapped on its list.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void supportRowOffersHelpAndContactUs() {
        HomeActivity activity = openSettings();
        // Row 5 is checked by its label, so a reordered list fails here before the tap.
        assertEquals("Support", list(activity).getAdapter().getItem(5));
        tapRow(activity, 5);
        assertEquals(SlidingMenuItems.SUPPORT, top(activity));
        assertTrue(list(activity).isShown());

        tapRow(activity, 0);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals("Help is not available offline.", shadowOf(help).getMessage().toString());
        // Closed so the next tap reaches the list rather than the dialog.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        tapRow(activity, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail is addressed only to AppConfig.CONTACT_EMAIL.
        assertArrayEquals(new String[] { AppConfig.CONTACT_EMAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void manageStorageDeletesADownloadedIssue() throws Exception {
        ReaderApplication app = ReaderApplication.getInstance();
        // The file sits under the issue's folder, and its 3000 bytes are what Manage Storage
        // reports below.
        File page = new File(PdfPage.getIssueFolder("101") + "pdfs/page_1.pdf");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), new byte[3000]);
        app.setIssueDownloaded("101");
        HomeActivity activity = openSettings();
        // Row 1 of Settings is Manage Storage.
        tapRow(activity, 1);
        ListView list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        TextView size = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        // The listed size is the 3000 bytes written above, formatted the way the platform formats
        // file sizes.
        assertEquals(Formatter.formatFileSize(activity, 3000), size.getText().toString());

        tapRow(activity, 0);
        // Deletion waits for the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deletion clears the downloaded flag, the database record, the file and the list row.
        assertFalse(app.isIssueDownloaded("101"));
        assertFalse(ReaderApplication.database.getDownloadedIssueIds().contains("101"));
        assertFalse(page.exists());
        assertEquals(0, list(activity).getAdapter().getCount());
    }
}
