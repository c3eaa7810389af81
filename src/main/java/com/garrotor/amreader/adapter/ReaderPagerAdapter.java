/*
 * Builds a PageAdapter with no host fragment, so story web views send taps and load events to the
 * context when it implements those listeners.
 */
package com.garrotor.amreader.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;

import java.util.ArrayList;

/**
 * AMReaderView's name for PageAdapter (no host fragment: the activity gets the page events).
 */
public class ReaderPagerAdapter extends PageAdapter {

    public ReaderPagerAdapter(FragmentManager fragmentManager, Context context, ArrayList<Document> pages, Issue issue) {
        super(fragmentManager, context, null, pages, issue);
    }
}
