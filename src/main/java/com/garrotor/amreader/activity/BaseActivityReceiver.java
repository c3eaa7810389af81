/*
 * Broadcast receiver bound to one activity that finishes that activity whenever it fires.
 */
package com.garrotor.amreader.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes its activity when the finish-all broadcast arrives.
 */
public class BaseActivityReceiver extends BroadcastReceiver {

    private final Activity activity;

    public BaseActivityReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored, so which broadcasts arrive depends only on the filter
        // it is registered with.
        activity.finish();
    }
}
