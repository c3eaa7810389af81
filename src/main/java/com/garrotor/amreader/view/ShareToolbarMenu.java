/*
 * Inflates a toolbar of mail, Facebook and Twitter buttons and wires each of them to this class's
 * onClick, which passes the current story on to the hosting context, cast to ShareToolbarListener.
 * toggleMenu shows the toolbar with a roll-in animation or hides it with a roll-out that sets it
 * GONE when the animation ends, and close hides it the same way. resize fixes its size at 50 by
 * 150 dp, turned into pixels with ReaderActivity.density.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.ShareToolbarListener;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.util.DialogUtil;

public class ShareToolbarMenu extends LinearLayout implements View.OnClickListener {
    Resources resources;
    String packageName;
    ImageView mailButton;
    ImageView facebookButton;
    ImageView twitterButton;
    Context context;
    boolean mailPending = false;
    boolean facebookPending = false;
    boolean twitterPending = false;
    ShareToolbarListener listener;
    boolean sharing = false;
    private Story story;
    /**
     * Sizes used by resize; at density 2.0 it sets 100 by 300 pixels.
     */
    private final int widthDp = 50;
    private final int heightDp = 150;

    public ShareToolbarMenu(Context context) {
        super(context);
        this.context = context;
        // The cast throws ClassCastException unless the context implements ShareToolbarListener,
        // so the toolbar must be created from such a context.
        listener = (ShareToolbarListener) context;
        initViews();
    }

    public ShareToolbarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        listener = (ShareToolbarListener) context;
        initViews();
    }

    public ShareToolbarMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        listener = (ShareToolbarListener) context;
        initViews();
    }

    private void initViews() {
        resources = context.getResources();
        packageName = context.getPackageName();
        LayoutInflater.from(context).inflate(resources.getIdentifier("share_toolbar_layout", "layout", packageName), this);
        mailButton = (ImageView) findViewById(resources.getIdentifier("mail_toolbar", "id", packageName));
        facebookButton = (ImageView) findViewById(resources.getIdentifier("facebook_toolbar", "id", packageName));
        twitterButton = (ImageView) findViewById(resources.getIdentifier("twitter_toolbar", "id", packageName));
        mailButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
    }

    public void resize() {
        // The cast truncates: at density 1.5 the size is 75 by 225 pixels, and at 1.33 the width
        // of 66.5 becomes 66.
        int widthPixels = (int) (ReaderActivity.density * widthDp);
        int heightPixels = (int) (ReaderActivity.density * heightDp);

        // New LinearLayout.LayoutParams take the place of any margins or weight the view had
        // before.
        setLayoutParams(new LinearLayout.LayoutParams(widthPixels, heightPixels));
    }

    /**
     * The flag is the caller's view of the state: true hides with animation, false makes the
     * toolbar visible and rolls it in even if it is already showing.
     */
    public void toggleMenu(boolean shareMenuIsVisible) {
        if (shareMenuIsVisible)
            animateHide();
        else {
            setVisibility(VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(context, resources.getIdentifier("rolling_in", "anim", packageName)));
        }
    }

    public void animateHide() {
        // Only a VISIBLE toolbar is animated out; an INVISIBLE or GONE one is left as it is.
        if (getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(context, resources.getIdentifier("rolling_out", "anim", packageName));
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view becomes GONE only when the roll-out ends, so it stays visible and
                    // keeps its space while animating.
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
            startAnimation(anim);
        }
    }

    public void close() {
        animateHide();
    }

    @Override
    public void onClick(View v) {

        // Mail works offline; Facebook and Twitter need ReaderApplication.isOnline. Any
        // click that reaches the last branch, including Facebook or Twitter while offline, shows
        // the no-internet dialog. The story is passed as is and is null until setStory is called.
        int viewId = v.getId();
        if (viewId == mailButton.getId()) {
            if (listener != null) {
                listener.onShareMailClick(story);
            }
        } else if (viewId == facebookButton.getId() && ReaderApplication.isOnline) {
            if (listener != null) {
                listener.onShareFacebookClick(story);
            }
        } else if (viewId == twitterButton.getId() && ReaderApplication.isOnline) {
            if (listener != null) {
                listener.onShareTwitterClick(story);
            }
        } else {
            DialogUtil.showNoInternetDialog(context);
        }
    }

    public void setStory(Story story) {
        this.story = story;
    }

}
