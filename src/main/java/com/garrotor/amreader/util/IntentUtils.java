/*
 * Launches a VIEW intent for the app's store address from any context.
 */
package com.garrotor.amreader.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotor.amreader.AppConfig;

public class IntentUtils {
    /** Opens the app's store page in an outside app. */
    public static void startExternalActivity(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.APP_URL));
        // Needed when context is not an Activity, such as the application context, because
        // starting an activity from such a context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
