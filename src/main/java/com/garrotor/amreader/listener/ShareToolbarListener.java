/*
 * Separate calls for the mail, Facebook and Twitter targets, so implementers need not branch on a
 * target code.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.Story;

/**
 * Share toolbar taps, each with the story to share.
 */
public interface ShareToolbarListener {
    void onShareMailClick(Story story);

    void onShareFacebookClick(Story story);

    void onShareTwitterClick(Story story);
}
