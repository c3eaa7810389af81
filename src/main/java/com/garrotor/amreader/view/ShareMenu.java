/*
 * Inflates a panel of mail, Facebook and Twitter image buttons from resources found by name and
 * leaves it INVISIBLE. The owner gives each button its click listener and image through the
 * setters. onClick maps each of the three button ids to share.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ShareMenu extends LinearLayout implements View.OnClickListener {
    Resources resources;
    String packageName;
    ImageView shareButton;
    ImageView mailButton;
    ImageView facebookButton;
    ImageView twitterButton;
    Context context;

    public ShareMenu(Context context) {
        super(context);
        this.context = context;
    }

    public ShareMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        resources = context.getResources();
        packageName = context.getPackageName();
        LayoutInflater.from(context).inflate(resources.getIdentifier("share_menu", "layout", packageName), this);
        // The panel starts INVISIBLE, and nothing in this class shows it, so showing it is up to
        // whoever owns it.
        setVisibility(View.INVISIBLE);
        mailButton = (ImageView) findViewById(resources.getIdentifier("btn_share_email", "id", packageName));
        facebookButton = (ImageView) findViewById(resources.getIdentifier("btn_share_facebook", "id", packageName));
        twitterButton = (ImageView) findViewById(resources.getIdentifier("btn_share_twitter", "id", packageName));
    }

    public void share() {

    }

    @Override
    public void onClick(View v) {
        // The clicked view's id is compared with each button's id in turn; a view matching none of
        // them does nothing.
        int viewId = v.getId();
        if (viewId == mailButton.getId()) {
            this.share();
        } else if (viewId == facebookButton.getId()) {
            this.share();
        } else if (viewId == twitterButton.getId()) {
            this.share();
        }
    }

    /**
     * Each click setter replaces whatever listener the button had, since a view keeps a single
     * click listener.
     */
    public void setBtnFacebookClickListener(OnClickListener listener) {
        facebookButton.setOnClickListener(listener);
    }

    public void setBtnMailClickListener(OnClickListener listener) {
        mailButton.setOnClickListener(listener);
    }

    public void setBtnTwitterClickListener(OnClickListener listener) {
        twitterButton.setOnClickListener(listener);
    }

    public void setFacebookImageResource(int resId) {
        facebookButton.setImageResource(resId);
    }

    public void setMailImageResource(int resId) {
        mailButton.setImageResource(resId);
    }

    public void setShareButton(ImageView shareButton) {
        this.shareButton = shareButton;
    }

    public void setTwitterImageResource(int resId) {
        twitterButton.setImageResource(resId);
    }
}
