/*
 * Maps closing a story to Analytics.stopTracking and closing an issue to
 * Analytics.clearIssueSession; no state is kept here.
 */
package com.garrotor.amreader.tracking;

import com.garrotor.amreader.download.Analytics;

/** Ends the reading sessions Analytics times. */
public class ReaderTracker {
    public static void trackStoryClosed() {
        Analytics.stopTracking();
    }

    public static void trackIssueClosed() {
        Analytics.clearIssueSession();
    }
}
