/*
 * A WebView that renders a downloaded story page and turns special "amreader:" navigation requests
 * and console messages into app actions. setDocument reads story.html from the document folder,
 * puts a style block for font size and colours in front of it, and loads it with that folder as
 * base URL. The page client then records a page view and signals the show/hide listener, while
 * intercepted URLs open a gallery, a link dialog or a mail dialog. Touches pass through a
 * GestureDetector so single taps reach the SingleTapListener. Dialogs need the context to be a
 * FragmentActivity.
 */
package com.garrotor.amreader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.fragment.HyperlinkDialog;
import com.garrotor.amreader.listener.ShowHideWebViewListener;
import com.garrotor.amreader.listener.SingleTapListener;
import com.garrotor.amreader.settings.MailDialog;
import com.garrotor.amreader.tracking.PageTracker;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.util.ViewCacheTask;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * Customized Webview
 */
@SuppressLint("SetJavaScriptEnabled")
public class CustomFrontWebview extends WebView implements GestureDetector.OnGestureListener {

    private static final String TAG = "CumtomFrontWebView";
    /** Text sizes (percent) by font size index. */
    public static final int[] FONT_SIZES = { 100, 120, 140, 160 };
    private boolean initialized = true;
    Context context;
    Document document;
    Issue issue;
    private GestureDetector gestureDetector;
    private SingleTapListener singleTapListener;
    ShowHideWebViewListener showHideListener;

    /**
     * The two client fields are field initializers, which Java runs right after super() and before
     * this body, so they are already non-null here.
     */
    public CustomFrontWebview(Context context) {
        super(context);
        this.context = context;
        gestureDetector = new GestureDetector(context, this);
        setWebViewClient(pageClient);
        setWebChromeClient(chromeClient);
    }

    public CustomFrontWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetector(context, this);
        setWebViewClient(pageClient);
        setWebChromeClient(chromeClient);
    }

    public CustomFrontWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        gestureDetector = new GestureDetector(context, this);
        setWebViewClient(pageClient);
        setWebChromeClient(chromeClient);
    }

    WebViewClient pageClient = new WebViewClient() {

        // Runs after each load: it reapplies the settings, records a page view for the current
        // issue and document, and tells the show/hide listener the pages are ready. document is
        // read without a check, so setDocument must have been called before any page finishes.
        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("On Page Finished webview size : ", view.getWidth() + "==" + view.getHeight());
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.getSettings().setAllowUniversalAccessFromFileURLs(false);
                view.getSettings().setAllowFileAccessFromFileURLs(true);
            }
            PageTracker.trackPageView(issue, document.getId(), "", document.getTitle());
            if (showHideListener != null) {
                showHideListener.onPagesLoaded();
            }
        }

        // Returns true for every URL, so the WebView never navigates by itself; each request
        // either maps to an action below or is dropped. The contains tests run in order, so a URL
        // holding several markers takes the first matching branch.
        @JavascriptInterface
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e(TAG, url);
            if (url.contains("amreader:media/gallery:")) {
                Story story = DataUtil.getStoryByIssue(issue, document);
                PopupGallery popup = new PopupGallery(context, story, issue.getId(), url);
                popup.show();
            } else if (url.contains("amreader:page-load-complete")) {
                Log.d(TAG, "page load completed");
                if (showHideListener != null) {
                    showHideListener.onPagesLoaded();
                }
            } else if (url.contains("amreader:cache-request")) {
                if (showHideListener != null) {
                    showHideListener.onPagesLoaded();
                }
            } else if (url.contains("amreader:hyperlink/http")) {
                // Splitting on the marker leaves the text after it in array[1]; for the marker
                // followed by an http address, that element is exactly the address.
                String[] array = url.split("amreader:hyperlink/");
                String hyperlink = array[1];
                if (hyperlink != null && hyperlink.contains("http")) {
                    Log.d(TAG, "Load hyperlink : " + hyperlink);
                    HyperlinkDialog dialog = HyperlinkDialog.newInstance(hyperlink);
                    dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "HyperlinkDialog");
                }
            } else if (url.contains("amreader:hyperlink/mailto")) {
                // The mailto prefix is cut off the same way, and the rest must contain '@' before
                // any dialog is built.
                String[] array = url.split("amreader:hyperlink/mailto:");
                String hyperlink = array[1];
                if (hyperlink != null && hyperlink.contains("@")) {
                    Log.d(TAG, "Email to : " + hyperlink);
                    // Checking for the "Send Mail" tag first keeps repeated taps from stacking a
                    // second mail dialog.
                    if (((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("Send Mail") == null) {
                        MailDialog mailDialog = new MailDialog();
                        Bundle args = new Bundle();
                        args.putString("TAG_EMAIL_SUBJECT", "");
                        args.putString("TAG_EMAIL_MAILTO", hyperlink);
                        args.putString("TAG_SHARED_TEXT", AppConfig.SHARED_TEXT);
                        mailDialog.setArguments(args);
                        mailDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "Send Mail");
                    }
                }
            } else {
                if (showHideListener != null) {
                }
            }
            return true;
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onDown
     * (android.view.MotionEvent)
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "onDown");
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.GestureDetector.OnGestureListener#onFling
     * (android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d(TAG, "onFling");
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.GestureDetector.OnGestureListener#onLongPress
     * (android.view.MotionEvent)
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.View#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onSaveInstanceState()
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.GestureDetector.OnGestureListener#onScroll
     * (android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d(TAG, "onScroll");
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.GestureDetector.OnGestureListener#onShowPress
     * (android.view.MotionEvent)
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.GestureDetector.OnGestureListener#onSingleTapUp
     * (android.view.MotionEvent)
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "onSingleTapup");
        // Notifies the listener but returns false, so the tap still reaches the WebView.
        if (singleTapListener != null)
            singleTapListener.onSingleTap();
        return false;
    }

    /**
     * The detector sees each event first. Every gesture callback in this class returns false, so
     * the detector reports the event as unhandled, and the WebView's own touch handling still
     * runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouch");
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    WebChromeClient chromeClient = new WebChromeClient() {

        @JavascriptInterface
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG, "onConsoleMessage, Message : " + consoleMessage.message().toString());
            // A message starting with the seven-character prefix tested here carries a file name;
            // substring(7) strips exactly that prefix. Each such name starts a ViewCacheTask for
            // the current document on a new thread. A message holding only the prefix starts
            // nothing.
            if (consoleMessage.message().startsWith("tsengvn")) {
                String filename = consoleMessage.message().substring(7);
                if (filename != null && filename.length() > 0) {
                    ViewCacheTask task = new ViewCacheTask(document, filename);
                    Thread thread = new Thread(task);
                    thread.start();
                }
            }
            // Returning true marks every console message as handled.
            return true;
        }

    };

    /**
     * Set single tap listener; the context must implement it
     */
    public void setSingleTapListener(Object context) {
        // Throws ClassCastException unless the argument implements SingleTapListener; null clears
        // it.
        singleTapListener = (SingleTapListener) context;
    }


    public void setShowHideWebViewListener(Object context) {
        // Same cast rule, for ShowHideWebViewListener.
        showHideListener = (ShowHideWebViewListener) context;
    }

    /**
     * Shows the document's downloaded story.html in its font size (layout mode) and colours
     * (display mode 1 = night).
     */
    public void setDocument(Document document, Issue issue) {
        this.document = document;
        this.issue = issue;
        String html;
        try {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // file as one token; an empty file gives no token and html becomes "".
            Scanner scanner = new Scanner(new File(document.getPath(), "story.html"), "UTF-8");
            html = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            scanner.close();
        } catch (IOException e) {
            Log.e(TAG, "No story.html for " + document.getStoryId());
            return;
        }
        // layoutMode is clamped to 0..3 before indexing: -1 gives 100, 1 gives 120, and 7 gives
        // 160.
        int size = FONT_SIZES[Math.max(0, Math.min(document.getLayoutMode(), FONT_SIZES.length - 1))];
        boolean night = document.getDisplayMode() == 1;
        String style = "<style>body{font-size:" + size + "%;color:" + (night ? "#dddddd" : "#222222")
                + ";background-color:" + (night ? "#000000" : "#ffffff") + ";}</style>";
        getSettings().setAllowFileAccess(true);
        // With the document folder as base URL, relative paths in story.html resolve to the files
        // downloaded beside it.
        loadDataWithBaseURL("file://" + document.getPath(), style + html, "text/html", "utf-8", null);
    }
}
