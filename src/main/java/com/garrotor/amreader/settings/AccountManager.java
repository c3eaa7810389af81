/*
 * Thin wrapper over one private SharedPreferences file named "account", where each method reads or
 * writes fixed keys, so every instance sees the same data. Writes use apply, which updates memory
 * at once and saves to disk in the background. The user is stored as six separate keys and rebuilt
 * into a new UserInfo on every read. Missing-download items come from DownloadSettings, which is a
 * separate preferences file.
 */
package com.garrotor.amreader.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The account state kept on the device (SharedPreferences): the signed-in user, the Google account,
 * the Facebook and Twitter tokens, the reader's font and light settings, and the issues being downloaded.
 */
public class AccountManager {
    /**
     * This must list every key that saveUser writes, or clearSavedUser leaves that part of the
     * user behind.
     */
    private static final String[] USER_KEYS = { "user.id", "user.name", "user.email", "user.password", "user.first_name", "user.last_name" };
    private final SharedPreferences prefs;

    public AccountManager(Context context) {
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public void saveUser(UserInfo user) {
        // A null field is stored through putString(key, null), which SharedPreferences treats as
        // removing that key.
        prefs.edit().putString("user.id", user.getUserId()).putString("user.name", user.getUserName()).putString("user.email", user.getEmail())
                .putString("user.password", user.getPassword()).putString("user.first_name", user.getFirstName())
                .putString("user.last_name", user.getLastName()).apply();
    }

    /** The saved user, or null when nobody is signed in. */
    public UserInfo getSavedUser() {
        // The user counts as present if either the id key or the name key exists; the other fields
        // may still come back null.
        if (!prefs.contains("user.id") && !prefs.contains("user.name")) return null;
        UserInfo user = new UserInfo();
        user.setUserId(prefs.getString("user.id", null));
        user.setUserName(prefs.getString("user.name", null));
        user.setEmail(prefs.getString("user.email", null));
        user.setPassword(prefs.getString("user.password", null));
        user.setFirstName(prefs.getString("user.first_name", null));
        user.setLastName(prefs.getString("user.last_name", null));
        return user;
    }

    public UserInfo loadUserInfo() { return getSavedUser(); }

    public void clearSavedUser() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : USER_KEYS) editor.remove(key);
        editor.apply();
    }

    /**
     * logout, clear and clearSavedUser do the same thing: only the user keys are removed, while
     * tokens and reader settings stay.
     */
    public void logout() { clearSavedUser(); }

    public void clear() { clearSavedUser(); }

    public void saveAccount(String account) { prefs.edit().putString("google.account", account).apply(); }

    public String getFacebookToken() { return prefs.getString("facebook.token", null); }

    public String getTwitterToken() { return prefs.getString("twitter.token", null); }

    public void setFacebookToken(String token) { prefs.edit().putString("facebook.token", token).apply(); }

    public void setTwitterToken(String token) { prefs.edit().putString("twitter.token", token).apply(); }

    /** The saved font size index. */
    public int getFontSize() { return prefs.getInt("reader.font_size", 0); }

    public void setFontSize(int index) { prefs.edit().putInt("reader.font_size", index).apply(); }

    /** The saved light mode: 1 = light, 0 = dark. */
    public int getDayLightMode() { return prefs.getInt("reader.day_light", 1); }

    public void setDayLightMode(int mode) { prefs.edit().putInt("reader.day_light", mode).apply(); }

    public void saveDownloadingIssueIds(List<String> issueIds) {
        // The ids are joined with commas, so an id must not contain one; an empty list stores "".
        prefs.edit().putString("downloading.issues", TextUtils.join(",", issueIds)).apply();
    }

    public ArrayList<String> getDownloadingIssueIds() {
        String ids = prefs.getString("downloading.issues", "");
        // An empty string maps to an empty list rather than [""], which split would otherwise
        // return.
        return ids.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ids.split(",")));
    }

    /** The files of the issue that failed after their retries (DownloadSettings), to fetch again. */
    public ArrayList<DownloadItem> getDesignPackItems(String issueId) {
        return new DownloadSettings(ReaderApplication.getInstance()).getMissingItems(issueId);
    }
}
