/*
 * Hides the ad dialog's progress bar and shows the page title once the web view reports the load
 * complete.
 */
package com.garrotor.amreader.view;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {
    final AdDialog owner;

    ProgressChromeClient(AdDialog owner) {
        super();
        this.owner = owner;
    }

    /**
     * Handles web view loading progress events
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Updates below 100 are ignored, so the bar stays visible until loading finishes.
        if (newProgress >= 100) {
            owner.progressBar.setVisibility(View.GONE);
            owner.titleView.setText(view.getTitle());
        }
    }
}
