/*
 * Lists related magazine apps in a ListView. The static loadMagazines fetches them from the server
 * into the application cache under "more.magazine.key", and onCreateView copies that cached list
 * into a MagazineAdapter. The ratio fields size two things from the screen width: the image
 * loader, by multiplying, and the cover, metadata and list layouts built in layoutMagazines, by
 * dividing. Tablets, phones in landscape and phones in portrait each get their own ratio.
 */
package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.image.ImageLoader;
import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.model.RelatedApp;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ServerRequestTask;

import java.util.ArrayList;

public class MoreMagazinesFragment extends Fragment implements View.OnTouchListener {
    private MagazineAdapter adapter;
    ImageLoader imageCache;
    private ListView listView;
    PageViewHolder magazinePanel;
    private ArrayList<RelatedApp> magazines;
    private double ratioCover;
    private double ratioTablet;
    private double ratioHalf;
    private double ratioSmall;
    private double ratioLandscape;
    private double ratioWide;
    int screenWidth;

    /**
     * The ratios are fixed per instance. For example, a 720 px phone in portrait gets a 180 px
     * cover from ratioSmall and a 630 px list from ratioWide, since 720 / 1.142857… = 630.
     */
    public MoreMagazinesFragment() {
        this.ratioWide = 1.1428571428571428d;
        this.ratioHalf = 1.9692307692307693d;
        this.ratioTablet = 5.0d;
        this.ratioCover = 1.40625d;
        this.ratioSmall = 4.0d;
        this.ratioLandscape = 3.225806451612903d;
    }

    /** Fetches the server's related apps; the menu shows More Magazines once they are cached. */
    public static void loadMagazines() {
        new ServerRequestTask(new ApiCallback() {
            @Override
            public void onApiResult(ServerRequestTask task, BillingResult result) {
                // Only a successful result replaces the cached list; a failure leaves any earlier
                // list in place.
                if (result.isSuccess()) {
                    ReaderApplication.getInstance().cacheObject("more.magazine.key", result.getData());
                }
            }
        }).loadMoreMagazines();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ReaderApplication.resources.getIdentifier("more_magazines", "layout", ReaderApplication.packageName), null);
        this.listView = (ListView) view.findViewById(ReaderApplication.resources.getIdentifier("lvMoreMagazine", "id", ReaderApplication.packageName));
        this.listView.setOnTouchListener(this);
        this.magazines = new ArrayList();
        // The list cached under "more.magazine.key" must already exist when the view is built; its
        // items are copied into a fresh list owned by the adapter.
        this.magazines.addAll((ArrayList) ReaderApplication.getInstance().getCached("more.magazine.key"));
        this.adapter = new MagazineAdapter(this, getActivity(), this.magazines);
        this.listView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.screenWidth = ReaderApplication.getInstance().getScreenWidth();
        if (ReaderApplication.getInstance().isTablet()) {
            this.imageCache = new ImageLoader(getActivity(), (int) (this.screenWidth * this.ratioTablet));
        } else {
            this.imageCache = new ImageLoader(getActivity(), (int) (this.screenWidth * this.ratioSmall));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ReaderApplication.getInstance().isTablet()) {
            this.imageCache = new ImageLoader(getActivity(), (int) (this.screenWidth * this.ratioTablet));
        } else {
            this.imageCache = new ImageLoader(getActivity(), (int) (this.screenWidth * this.ratioSmall));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == this.listView.getId()) {
            this.magazinePanel.scrollView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
    }

    /**
     * Re-reads the screen width and sizes the cover container, the metadata container and, in
     * portrait only, the list itself. On a 1280 px tablet the cover is 1280 / 5 = 256 px wide by
     * 256 × 1.40625 = 360 px tall, the metadata is 360 × 6 / 8 = 270 px tall, and the list is 1280
     * / 1.969… = 650 px wide.
     */
    void layoutMagazines(View leftContainer, View rightContainer, View anchorView) {
        LinearLayout.LayoutParams lpListView;
        RelativeLayout.LayoutParams lpCover;
        RelativeLayout.LayoutParams lpMetaData;
        this.screenWidth = ReaderApplication.getInstance().getScreenWidth();
        if (ReaderApplication.getInstance().isTablet()) {
            lpCover = new RelativeLayout.LayoutParams((int) (this.screenWidth / this.ratioTablet), (int) ((this.screenWidth / this.ratioTablet) * this.ratioCover));
            lpListView = new LinearLayout.LayoutParams((int) (this.screenWidth / this.ratioHalf), LinearLayout.LayoutParams.WRAP_CONTENT);
            // The cover height is cast to int before the 6 / 8 scaling, so the result is truncated
            // by integer division.
            lpMetaData = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ((int) ((this.screenWidth / this.ratioTablet) * this.ratioCover)) * 6 / 8);
        } else {
            double ratio;
            // Phones use ratioLandscape in landscape, giving smaller covers than ratioSmall: 720 /
            // 3.2258… ≈ 223 px wide instead of 180.
            if (ReaderApplication.isLandscape) {
                ratio = this.ratioLandscape;
            } else {
                ratio = this.ratioSmall;
            }
            lpCover = new RelativeLayout.LayoutParams((int) (this.screenWidth / ratio), (int) ((this.screenWidth / ratio) * this.ratioCover));
            lpListView = new LinearLayout.LayoutParams((int) (this.screenWidth / this.ratioWide), LinearLayout.LayoutParams.WRAP_CONTENT);
            // On a 720 px portrait phone the cover height is 253, so the metadata height is 253 ×
            // 3 / 5 = 151 after integer division.
            lpMetaData = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ((int) ((this.screenWidth / ratio) * this.ratioCover)) * 3 / 5);
        }
        // The metadata sits right of the cover and under the anchor view, left-aligned with the
        // anchor, with a 10 dp top margin.
        lpMetaData.addRule(RelativeLayout.RIGHT_OF, leftContainer.getId());
        lpMetaData.addRule(RelativeLayout.BELOW, anchorView.getId());
        lpMetaData.addRule(RelativeLayout.ALIGN_LEFT, anchorView.getId());
        lpMetaData.setMargins(0, (int) dpToPx(10.0f, getActivity()), 0, 0);
        lpListView.gravity = Gravity.CENTER;
        leftContainer.setLayoutParams(lpCover);
        rightContainer.setLayoutParams(lpMetaData);
        if (!ReaderApplication.isLandscape) {
            this.listView.setLayoutParams(lpListView);
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: at 320 dpi, 10 dp becomes 20 px.
     */
    public float dpToPx(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0f);
    }
}
