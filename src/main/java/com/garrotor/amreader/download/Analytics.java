/*
 * Holds process-wide static state for downloads and usage logging. A lazily created cached thread
 * pool and a map of named download queues are shared by the download code. Counted events log
 * their running count, and timed events store a start time by key and log the elapsed milliseconds
 * when they end. Calls without a key time whichever download is being followed, chosen from
 * currentStoryId and then missingIssueId, so those ids must stay unchanged between the start and
 * the stop.
 */
package com.garrotor.amreader.download;

import android.util.Log;

import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.network.ExecutorQueue;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The shared background executor and the per-group download queues, plus the app's own usage log:
 * events are counted and timed events measured, and both go to logcat (no analytics service).
 */
public class Analytics {
    private static final String TAG = "Analytics";
    /**
     * At least 2, even on a single-core device.
     */
    public static final int coreCount = Math.max(2, Runtime.getRuntime().availableProcessors());
    public static final TimeUnit timeUnit = TimeUnit.SECONDS;
    public static EventDispatcher downloadListener;
    /**
     * An empty string means "none"; defaultKey checks the two id fields with isEmpty, so they must
     * never be set to null.
     */
    public static String trackingKey = "", pendingTask = "", currentEvent = "", currentStoryId = "", missingIssueId = "";
    private static ExecutorService executor;
    /**
     * The download queues, keyed by group; they are read and written only through the synchronized
     * accessors.
     */
    private static final HashMap<String, ExecutorQueue> queues = new HashMap<String, ExecutorQueue>();
    private static final HashMap<String, Long> timedEvents = new HashMap<String, Long>();
    private static final HashMap<String, Integer> counts = new HashMap<String, Integer>();

    public static synchronized ExecutorService getExecutor() {
        // Created on the first call and reused afterwards; the synchronized method keeps two
        // threads from creating two pools.
        if (executor == null) executor = Executors.newCachedThreadPool();
        return executor;
    }

    public static synchronized ExecutorQueue getQueue(String group) { return queues.get(group); }

    public static synchronized void putQueue(String group, ExecutorQueue queue) { queues.put(group, queue); }

    /** Counts the event and logs it with its count. */
    private static synchronized int count(String event) {
        Integer n = counts.get(event);
        // Counts start at 1, so the third "login" logs "login #3".
        counts.put(event, n = (n == null ? 1 : n + 1));
        Log.i(TAG, event + " #" + n);
        return n;
    }

    public static synchronized void startTracking(String key) {
        // Starting a key again overwrites its start time, so only the latest start is measured.
        timedEvents.put(key, System.currentTimeMillis());
        currentEvent = key;
    }

    public static synchronized void endTimedEvent(String key) {
        Long start = timedEvents.remove(key);
        // A key that was never started, or was already ended or cancelled, logs nothing.
        if (start != null) Log.i(TAG, key + " took " + (System.currentTimeMillis() - start) + " ms");
        if (key.equals(currentEvent)) currentEvent = "";
    }

    public static void stopTracking(String key) { endTimedEvent(key); }

    // Without a key the download being followed (story, then missing files) is timed.
    public static void startTracking() { startTracking(defaultKey()); }

    public static void stopTracking() { stopTracking(defaultKey()); }

    private static String defaultKey() {
        // For example, currentStoryId "7" gives "story 7"; with both ids empty the key is
        // "session".
        return !currentStoryId.isEmpty() ? "story " + currentStoryId : !missingIssueId.isEmpty() ? "missing " + missingIssueId : "session";
    }

    /** Drops a timed event without logging it. */
    public static synchronized void cancel(String key) {
        timedEvents.remove(key);
        if (key.equals(pendingTask)) pendingTask = "";
        if (key.equals(currentEvent)) currentEvent = "";
    }

    public static synchronized void cancelAll() {
        timedEvents.clear();
        // Clears the timers and the task fields but keeps the counts and the followed ids.
        pendingTask = currentEvent = trackingKey = "";
    }

    public static void release() { cancelAll(); }

    public static void clearIssueSession() {
        cancelAll();
        currentStoryId = missingIssueId = "";
    }

    public static void endSession() {
        count("session end");
        clearIssueSession();
    }

    public static void onStoryDownloaded() {
        count("story downloaded");
        // Stops before clearing the id, so defaultKey rebuilds the same key that startTracking
        // used.
        stopTracking();
        currentStoryId = "";
    }

    public static void onMissingFilesDownloaded() {
        count("missing files downloaded");
        stopTracking();
        missingIssueId = "";
    }

    public static void onDownloadsStopped() { count("downloads stopped"); }

    public static void trackPageView(Issue issue, Object pageId, String pageIndex, String section) {
        // Each distinct combination of issue, page id, index and section is counted separately.
        count("page view " + (issue != null ? issue.getId() : "") + "/" + pageId + " (" + pageIndex + ")" + section);
    }

    public static void logLogin() { count("login"); }

    public static void logLogout() { count("logout"); }

    public static void logEvent() { count("toolbar reset"); }

    public static void logViewModeChange() { count("view mode change"); }

    public static void trackViewerToggle() { logViewModeChange(); }
}
