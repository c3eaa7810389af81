/*
 * Shows a list of articles, first those the local database holds and then, when a latest-news
 * setting is available, those fetched from that setting's RSS address, which replace them. Each
 * fetch reports back through onApiResult, and showArticles rebuilds the adapter and keeps the list
 * so that onItemClick can map a row position back to its Article. A tap is handed to the hosting
 * activity, which must implement SlideMenuListener.
 */
package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.NewsArticle;
import com.garrotor.amreader.model.Setting;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ServerRequestTask;
import com.garrotor.amreader.view.SlideMenuListener;
import com.garrotor.amreader.view.SlidingMenuItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The latest-news list: the articles saved from the feed at once, then the feed named by the
 * server's setting. A tap opens the article through the host.
 */
public class LatestNewsFragment extends Fragment implements ApiCallback, AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * The list currently on screen, in row order; onItemClick indexes it by position, so it must
     * be replaced together with the adapter.
     */
    private List<Article> articles;

    /** Fetches the latest-news setting; the menu shows Latest News once it is cached. */
    public static void loadSetting() {
        // A failed request leaves the cache untouched.
        new ServerRequestTask(new ApiCallback() {
            @Override
            public void onApiResult(ServerRequestTask task, BillingResult result) {
                if (result.isSuccess()) {
                    ReaderApplication.getInstance().cacheObject("read_latest_news", result.getData());
                }
            }
        }).readLastNews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ReaderApplication.getResourceId("list_screen", "layout"), container, false);
        view.findViewById(ReaderApplication.getResourceId("screen_text", "id")).setVisibility(View.GONE);
        listView = (ListView) view.findViewById(ReaderApplication.getResourceId("screen_list", "id"));
        listView.setOnItemClickListener(this);
        // Stored articles appear at once so the list is not empty while the feed request runs.
        showArticles(ReaderApplication.database.getArticles());
        Setting setting = (Setting) ReaderApplication.getInstance().getSetting("read_latest_news");
        // Without a setting there is no feed address, so the stored list is all the screen shows.
        if (setting != null) {
            new ServerRequestTask(this).fetchLatestNewLists(setting.getRssUrl());
        }
        return view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onApiResult(ServerRequestTask task, BillingResult result) {
        // The fragment may have been detached by the time the request returns; with no activity
        // there is no context for the adapter, so the result is dropped.
        if (result.isSuccess() && getActivity() != null) {
            showArticles((List<Article>) result.getData());
        }
    }

    private void showArticles(List<Article> list) {
        articles = list;
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Article article : articles) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("title", article.getTitle());
            row.put("date", article.getPubDate());
            rows.add(row);
        }
        // simple_list_item_2 shows the title on its first line and the publication date on its
        // second; the from and to arrays pair by index.
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[] { "title", "date" }, new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Article article = articles.get(position);
        ((SlideMenuListener) getActivity()).onMenuItemSelected(SlidingMenuItems.NEWS_ARTICLE, new NewsArticle(article.getId(), article.getTitle()));
    }
}
