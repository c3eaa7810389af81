/*
 * Posts the callback to the main thread's looper instead of calling it directly, so it always runs
 * later on the main thread, after upload has returned.
 */
package com.garrotor.amreader.tracking;

import android.os.Handler;
import android.os.Looper;

import io.keen.client.android.UploadFinishedCallback;

/**
 * Uploads the usage events at exit. Analytics logs each event as it happens and there is no
 * analytics service, so nothing is left to send: the upload ends at once and calls back on the
 * main thread, as an upload's end would.
 */
public class EventUploader {
    public static void upload(final UploadFinishedCallback callback) {
        // A Handler bound to the main looper can be created from any calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.callback();
            }
        });
    }
}
