/*
 * Obtains a push token from GCMRegistrar and sends it to the app's server, keeping in private
 * preferences the last token the server accepted.
 */
package com.garrotor.gcm;

import android.app.Activity;
import android.content.SharedPreferences;

import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ServerRequestTask;
import com.google.android.gcm.GCMRegistrar;

/**
 * Registers this device for push messages and hands the token to the app's server; a token the
 * server already took is not sent again.
 */
public class GcmManager {
    private static final String SENDER_ID = "amreader-push";
    private static GcmManager instance;

    /**
     * A single instance, created lazily; synchronized stops two threads from each creating one.
     */
    public static synchronized GcmManager getInstance() {
        if (instance == null) {
            instance = new GcmManager();
        }
        return instance;
    }

    public void register(Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("gcm", Activity.MODE_PRIVATE);
        final String token = GCMRegistrar.register(activity, SENDER_ID);
        // A token equal to the stored one is skipped; on a first run nothing is stored, so the
        // token is always sent.
        if (token.equals(prefs.getString("token", null))) {
            return;
        }
        new ServerRequestTask(new ApiCallback() {
            @Override
            public void onApiResult(ServerRequestTask task, BillingResult result) {
                if (result.isSuccess()) {
                    // The token is saved only after a successful reply, so a failed send is tried
                    // again on the next register call.
                    prefs.edit().putString("token", token).apply();
                }
            }
        }).registerGcmToken(token);
    }
}
