/*
 * Keeps per-issue download bookkeeping in the private "downloads" preferences file. It stores a
 * resume index under progress.<group> and a list of failed DownloadItem objects under
 * missing.<issueId>, as Java-serialized bytes in Base64. Each list update reads, changes and
 * writes back under one class-wide lock, so threads using different instances don't overwrite each
 * other's changes. Writes use commit, which blocks until the file is saved.
 */
package com.garrotor.amreader.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.garrotor.amreader.model.DownloadItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Download state kept on the device per issue (or story group): how many items were done when the
 * downloads stopped, and the items that failed after their retries.
 */
public class DownloadSettings {
    private final SharedPreferences prefs;

    public DownloadSettings(Context context) {
        prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
    }

    /** The index of the first item to download again. */
    public int getProgress(String group) {
        // Returns 0 when nothing was saved, so a new group starts from its first item.
        return prefs.getInt("progress." + group, 0);
    }

    public void saveProgress(int completedItems, String group) {
        prefs.edit().putInt("progress." + group, completedItems).commit();
    }

    public ArrayList<DownloadItem> getMissingItems(String issueId) {
        // Readers take the same class lock as the writers; addMissingItem and removeMissingItem
        // can call this while holding it because Java monitors are reentrant.
        synchronized (DownloadSettings.class) {
            // Data that can't be decoded is logged and read as an empty list, so the next save
            // drops those entries.
            try {
                String data = prefs.getString("missing." + issueId, null);
                if (data != null) {
                    return (ArrayList<DownloadItem>) new ObjectInputStream(
                            new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT))).readObject();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new ArrayList<DownloadItem>();
        }
    }

    public void addMissingItem(String issueId, DownloadItem item) {
        synchronized (DownloadSettings.class) {
            ArrayList<DownloadItem> items = getMissingItems(issueId);
            // Removing before adding keeps one entry per key, so adding an item again replaces it
            // and moves it to the end.
            remove(items, item);
            items.add(item);
            saveMissingItems(issueId, items);
        }
    }

    /** Drops the item from the issue's missing items and returns how many are left. */
    public int removeMissingItem(String issueId, DownloadItem item) {
        synchronized (DownloadSettings.class) {
            ArrayList<DownloadItem> items = getMissingItems(issueId);
            remove(items, item);
            saveMissingItems(issueId, items);
            return items.size();
        }
    }

    private void saveMissingItems(String issueId, ArrayList<DownloadItem> items) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(items);
            out.close();
            prefs.edit().putString("missing." + issueId, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void remove(ArrayList<DownloadItem> items, DownloadItem item) {
        for (Iterator<DownloadItem> it = items.iterator(); it.hasNext(); ) {
            // Items are matched by key, not equals, so two DownloadItem objects with the same path
            // and URL count as one.
            if (key(it.next()).equals(key(item))) it.remove();
        }
    }

    private static String key(DownloadItem item) {
        // PDF items are keyed by their page's URL and others by their own, so path "a/" with URL
        // "u" gives "a/|u".
        return item.getPath() + "|" + (item.isPdf() ? item.getPdfPage().getUrl() : item.getUrl());
    }
}
