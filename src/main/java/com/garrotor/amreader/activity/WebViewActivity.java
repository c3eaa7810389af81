/*
 * Shows a web page whose address comes from the launching intent's "url" extra, in a layout whose
 * resources are looked up by name at run time. JavaScript is enabled, the address doubles as the
 * title text, and a progress bar shows while a page loads. Once the first page has finished, link
 * navigation inside the view is refused, so the user stays on that page. The activity starts
 * listening for the finish broadcast when created and stops when destroyed.
 */
package com.garrotor.amreader.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;

public class WebViewActivity extends KillBaseActivity{
	private WebView    webView;
	private TextView   titleView;
    /**
     * Set when the first page finishes and never reset; shouldOverrideUrlLoading reads it.
     */
    boolean            pageLoaded = false;
    ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startFinishListening();
        // getIdentifier returns 0 for an unknown name, so these layout and id names must exist in
        // this package's resources for findViewById to find the views.
        setContentView(ReaderApplication.resources.getIdentifier("zinio_webview_banner","layout",ReaderApplication.packageName));
        webView=(WebView)   findViewById(ReaderApplication.resources.getIdentifier("wv_banner","id",ReaderApplication.packageName));
        titleView = (TextView) findViewById(ReaderApplication.resources.getIdentifier("tv_wv_banner","id",ReaderApplication.packageName));
        progressBar = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("pgb_loading_wv", "id", ReaderApplication.packageName));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient()
        {  

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoaded = true;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, 
                    String url)
            {
            	// Before any page has finished, the default decision applies; afterwards true is
            	// returned, which tells the WebView not to load the new URL.
            	if(!pageLoaded){
            		return super.shouldOverrideUrlLoading(view,url);
            	}
                return pageLoaded;
            }
        });
        // The intent must carry extras with a "url" string, since getExtras returns null when no
        // extras were added.
        Bundle bundle = this.getIntent().getExtras();
        String url =  bundle.getString("url");
        titleView.setText(url);
        webView.loadUrl(url);
        
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopFinishListening();
    }
}
