/*
 * Builds an HTML page from a title passed in the arguments and a body looked up in the saved
 * latest-news file, and shows it in a web view placed inside a styled frame. body reads and parses
 * the whole file on each call.
 */
package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrotor.amreader.AppConstants;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.view.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;

/** One latest-news article in a web view: its title over its body. */
public class NewsArticleFragment extends Fragment {

    /**
     * Values go into the argument bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static NewsArticleFragment newInstance(String link, String title) {
        NewsArticleFragment fragment = new NewsArticleFragment();
        Bundle args = new Bundle();
        args.putString("link", link);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // The title is HTML-escaped; the body is inserted as stored, so its markup renders.
        String html = "<h2>" + TextUtils.htmlEncode(getArguments().getString("title")) + "</h2>" + body(getArguments().getString("link"));
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        // The screen is a frame the web view fills: a web view's background is its page's.
        FrameLayout screen = ViewStyler.styleScreen(new FrameLayout(getActivity()));
        screen.addView(webView);
        return screen;
    }

    /** The body saved with the feed (AppConstants.LATEST_NEWS_FILE); link is the article's id there. */
    private static String body(String link) {
        try {
            File file = new File(ReaderApplication.getInstance().getStorageDirectory(), AppConstants.LATEST_NEWS_FILE);
            // Expects an object whose section holds a stories array; the first story whose id
            // equals link yields its body.
            JSONArray stories = new JSONObject(AppUtils.readStream(new FileInputStream(file))).getJSONObject("section").getJSONArray("stories");
            for (int i = 0; i < stories.length(); i++) {
                if (stories.getJSONObject(i).optString("id").equals(link)) {
                    return stories.getJSONObject(i).optString("body");
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or malformed JSON, leaves the page with only its
            // title.
            e.printStackTrace();
        }
        return "";
    }
}
