/*
 * Runs the home screen under Robolectric as a standalone program: main runs the single JUnit
 * method, prints any failure traces and exits with 0 on success or 1 otherwise. start optionally
 * switches the screen qualifiers, warms up native graphics, adds a device account and builds
 * HomeActivity. It then pumps the main looper until the visible texts stop changing, prints them,
 * and renders the decor view into a PNG. screenTexts and collect walk the view trees of the
 * activity and of any dialog showing over it.
 */
package com.garrotor.amreader;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.amreader.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host does (Robolectric): HomeActivity against the server at the system property
 * amreader.server, on the screen of amreader.qualifiers (a phone's by default); prints the texts the screen shows and writes target/home-screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The default is only printed; this method neither sets the property nor passes it on.
        System.out.println("server: " + System.getProperty("amreader.server", "http://127.0.0.1:8765"));
        if (System.getProperty("amreader.qualifiers") != null) { // the device's screen, e.g. a tablet's "xlarge-port"
            RuntimeEnvironment.setQualifiers(System.getProperty("amreader.qualifiers"));
            // Runs before the activity is built, so the screen size the application records
            // follows the chosen qualifiers rather than the default screen.
            ReaderApplication.getInstance().updateScreenSize();
        }
        // Load the native graphics runtime, and the classes it looks up once, on this thread before
        // the app's image threads decode covers.
        File probe = File.createTempFile("probe", ".png");
        try (FileOutputStream out = new FileOutputStream(probe)) {
            // Encoding a 1x1 ARGB bitmap to PNG and decoding it back exercises both the encode and
            // decode paths once.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(probe.getPath());
        probe.delete();
        // The device's Google account, which the store (prices, purchases) needs, as on a device with Play.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@example.com", "com.google"));
        // setup() runs create, start, resume and makes the activity visible, so its loading starts
        // before the polling loop.
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Run the main looper in step with real time until the screen's texts stay the same for 3 s (at most 40 s).
        List<String> texts = new ArrayList<String>();
        // stableSince is reset whenever the texts change. The loop ends after 3 s without a change
        // or at the 40 s deadline; for example, if the last change happens 12.4 s in, the loop
        // stops at about 15.4 s.
        long stableSince = System.currentTimeMillis(), end = stableSince + 40000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 3000) {
            // idleFor moves the paused main looper's clock on by 100 ms and runs the messages that
            // fall due; the real sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            List<String> now = screenTexts(activity);
            // List equality is ordered, so a reordering of the same texts also counts as a change
            // and restarts the 3 s window.
            if (!now.equals(texts)) {
                texts = now;
                stableSince = System.currentTimeMillis();
            }
        }
        System.out.println("Screen texts:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The decor view is measured EXACTLY to the display's pixel size and laid out at the
        // origin, so it has real bounds before it is drawn into the bitmap.
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates target when it is absent.
        File png = new File("target/home-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen image: " + png.getAbsolutePath());
    }

    /** The texts of the visible TextViews of the activity and of a dialog shown over it. */
    private static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the most recently created dialog is checked. Its texts are added only while it is
        // still showing, after a "[dialog]" marker that separates them from the activity's texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any of its ancestors is not visible, so a hidden
        // subtree is skipped entirely.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews are skipped. The tree is walked depth-first in child order, which keeps
        // the list comparable from one poll to the next.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
