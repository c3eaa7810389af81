/*
 * Supplies a ShareMenu view and forwards each of its three button taps to the
 * ShareToolbarListener, together with the story given at construction. onClick tells the buttons
 * apart by comparing the tapped view's id with ids looked up by resource name.
 */
package com.garrotor.amreader.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.ShareToolbarListener;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.view.ShareMenu;

/**
 * IssueViewFragment's share panel: the ShareMenu buttons, each handing the story to the listener.
 */
public class SharePanel extends Fragment implements View.OnClickListener {
    /**
     * Set once at construction; every tap shares this same story.
     */
    private final Story story;
    private final ShareToolbarListener listener;

    public SharePanel(Story story, ShareToolbarListener listener) {
        this.story = story;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShareMenu menu = new ShareMenu(getActivity(), null);
        // Made visible here because the panel's view is the menu itself.
        menu.setVisibility(View.VISIBLE);
        menu.setBtnMailClickListener(this);
        menu.setBtnFacebookClickListener(this);
        menu.setBtnTwitterClickListener(this);
        return menu;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ReaderApplication.getResourceId("btn_share_email", "id")) {
            listener.onShareMailClick(story);
        } else if (v.getId() == ReaderApplication.getResourceId("btn_share_facebook", "id")) {
            listener.onShareFacebookClick(story);
        } else {
            listener.onShareTwitterClick(story);
        }
    }
}
