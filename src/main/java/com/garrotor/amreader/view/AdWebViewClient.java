/*
 * Handles page events for the AdDialog web view. It shows the dialog's progress bar when a page
 * starts, reports load errors in a short toast, and keeps followed links inside the same web view.
 */
package com.garrotor.amreader.view;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class AdWebViewClient extends WebViewClient {
    final AdDialog owner;

    AdWebViewClient(AdDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * Displays progress bar when page loading starts
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        owner.progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(owner.context, "Oh no! " + description, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the link here and returning true keeps navigation in this view rather than
        // passing it to another app.
        view.loadUrl(url);
        return true;
    }
}
