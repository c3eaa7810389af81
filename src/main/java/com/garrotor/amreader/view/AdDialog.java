/*
 * Shows a web page in a full-screen translucent dialog with a title, a done button and a loading
 * indicator. The constructor inflates the layout, finds its views and wires the done button and
 * the web view's two clients. The URL is only stored there and is loaded on each call to show.
 * AdWebViewClient and ProgressChromeClient read the progressBar, titleView and context fields
 * directly, so those must be set before any page loads.
 */
package com.garrotor.amreader.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;

public class AdDialog implements View.OnClickListener {
    ReaderApplication app;
    TextView doneButton;
    TextView titleView;
    WebView webView;
    LinearLayout progressBar;
    Dialog dialog;
    boolean shown = false;
    Context context;
    private String url;

    public AdDialog(Context context, String url) {
        this.context = context;

        initViews();
        bindListeners();

        this.url = url;
    }

    /**
     * Performs Views initialization
     */
    private void initViews() {
        app = ReaderApplication.getInstance();

        Resources r = context.getResources();
        String packageName = context.getPackageName();
        // The layout and view ids are looked up by name at run time, so these names must match
        // resources in the app's own package.
        View view = LayoutInflater.from(context).inflate(r.getIdentifier("ads_view", "layout", packageName), null);

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        doneButton = (TextView) view.findViewById(r.getIdentifier("tvDone", "id", packageName));
        titleView = (TextView) view.findViewById(r.getIdentifier("tvTitle", "id", packageName));
        webView = (WebView) view.findViewById(r.getIdentifier("webWiew", "id", packageName));
        progressBar = (LinearLayout) view.findViewById(r.getIdentifier("progressBarLoad", "id", packageName));
    }

    /**
     * Adds click listener and sets up the web view
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void bindListeners() {
        doneButton.setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        // The page client shows the progress bar when a load starts, and the chrome client hides
        // it and sets the title once progress reaches 100.
        webView.setWebViewClient(new AdWebViewClient(this));
        webView.setWebChromeClient(new ProgressChromeClient(this));
    }

    /**
     * Loads url in the web view
     * @param url page url
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Displays dialog
     */
    public void show() {
        // Each call reloads the stored URL before displaying, so showing the dialog again fetches
        // the page afresh.
        if (dialog != null) {
            loadUrl(url);
            dialog.show();
            shown = true;
        }
    }

    /**
     * Dismisses the dialog when the done button is clicked
     */
    @Override
    public void onClick(View v) {
        // Only the done button dismisses the dialog; other clicks routed here are ignored.
        if (v.getId() == doneButton.getId()) {
            dialog.dismiss();
        }
    }
}
