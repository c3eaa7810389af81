// Stand-in for Google Cloud Messaging's GCMRegistrar: gives this device a registration token without a network.
package com.google.android.gcm;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GCMRegistrar {

    /** The token is the same for the same app, device and sender. */
    public static String register(Context context, String senderId) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + "|" + deviceId + "|" + senderId).getBytes("UTF-8"));
            StringBuilder token = new StringBuilder("APA91");
            for (byte b : hash) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
