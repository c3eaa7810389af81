/*
 * Shows a web page in a dialog fragment without a title bar. newInstance stores the link in the
 * arguments, and onCreateView reads it back, builds the view, and starts loading it with
 * JavaScript on. The two web clients then drive the UI: the waiting layout is hidden when a page
 * finishes, and the page title is copied into the title view. Any touch on the close button
 * dismisses the dialog.
 */
package com.garrotor.amreader.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.view.CustomWebview;

@SuppressLint("SetJavaScriptEnabled")
public class HyperlinkDialog extends DialogFragment {
    protected static final String TAG = HyperlinkDialog.class.getSimpleName();

    LinearLayout waitingLayout;
    private TextView closeButton;
    TextView titleView;
    private String url;
    private CustomWebview webView;

    /**
     * Every finished load hides the waiting layout, including later link navigations, but only
     * onCreateView ever shows it.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(HyperlinkDialog.TAG, "onPageFinish : " + url);
            HyperlinkDialog.this.waitingLayout.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(HyperlinkDialog.TAG, "shouldOverrideUrlLoading ==> url : " + url);
            // The default returns false, so the WebView follows links itself and they stay inside
            // the dialog.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(HyperlinkDialog.TAG, "onConsoleMessage, Message : " + consoleMessage.message().toString());
            // Returning true marks the message as handled, so it goes only to this log.
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.d(HyperlinkDialog.TAG, "Receive title : " + title);
            // Replaces whatever text the layout gave the title view with the page's own title.
            HyperlinkDialog.this.titleView.setText(title);
            super.onReceivedTitle(view, title);
        }
    };

    /**
     * The URL travels in the fragment arguments under "URL", where onCreateView reads it.
     */
    public static HyperlinkDialog newInstance(String link) {
        HyperlinkDialog f = new HyperlinkDialog();
        Bundle args = new Bundle();
        args.putString("URL", link);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.url = getArguments().getString("URL");
        // Views are found by resource name at runtime; getIdentifier returns 0 when a name is
        // missing from the package.
        View v = inflater.inflate(ReaderApplication.resources.getIdentifier("hyperlink_view_layout", "layout", ReaderApplication.packageName), null);
        this.titleView = (TextView) v.findViewById(ReaderApplication.resources.getIdentifier("hyperlink_title", "id", ReaderApplication.packageName));
        this.closeButton = (TextView) v.findViewById(ReaderApplication.resources.getIdentifier("close_button", "id", ReaderApplication.packageName));
        this.webView = (CustomWebview) v.findViewById(ReaderApplication.resources.getIdentifier("hyperlink_web_view", "id", ReaderApplication.packageName));
        this.waitingLayout = (LinearLayout) v.findViewById(ReaderApplication.resources.getIdentifier("hyperlink_waiting", "id", ReaderApplication.packageName));
        // Stays visible until onPageFinished hides it.
        this.waitingLayout.setVisibility(View.VISIBLE);
        WebSettings webSetting = this.webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // Both clients are attached before loadUrl so that the first page's title and finish
        // callbacks reach them.
        this.webView.setWebChromeClient(this.webChromeClient);
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.loadUrl(this.url);
        this.closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Fires on the first touch event, the press down, not on a completed click;
                // returning false leaves the event unconsumed.
                HyperlinkDialog.this.dismiss();
                return false;
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page title is shown in titleView instead. Theme 0 is the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }
}
