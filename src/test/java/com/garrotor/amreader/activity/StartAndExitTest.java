/*
 * Covers HomeActivity start and exit against the local server. With ReaderApplication.hasToken
 * set, starting the home screen must end with a push token stored in the "gcm" preferences. Only a
 * back press on the last screen, not a plain destroy, ends the process, and that happens after one
 * more main-looper pass. closeApp clears the EventController handlers after each test so later
 * events do not reach these activities.
 */
package com.garrotor.amreader.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.controller.EventController;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartAndExitTest {

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @After
    public void closeApp() {
        // getInstance can return null here, so handlers are cleared only when a controller exists.
        if (EventController.getInstance() != null) {
            EventController.getInstance().clearHandlers();
        }
    }

    @Test
    public void signedInStartRegistersThePushTokenOnTheServer() throws Exception {
        ReaderApplication.hasToken = true;
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        // Kept only once the server has taken it.
        for (int i = 0; i < 2400 && prefs.getString("token", null) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stored token must start with the prefix the assertion expects.
        assertTrue(prefs.getString("token", "").startsWith("APA91"));
    }

    @Test
    public void backOnTheLastScreenEndsTheProcessAfterTheUpload() {
        ActivityController<HomeActivity> closed = Robolectric.buildActivity(HomeActivity.class).setup();
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        ActivityController<HomeActivity> exited = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        exited.get().onBackPressed();
        assertTrue(exited.get().isFinishing());
        exited.pause().stop().destroy();
        // Right after destroy the process is still alive; the kill happens only once the main
        // looper is idled.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
