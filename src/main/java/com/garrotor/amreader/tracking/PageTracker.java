/*
 * Forwards each page view, with its issue, page id, page index and section, unchanged to
 * Analytics.trackPageView; no state is kept here.
 */
package com.garrotor.amreader.tracking;

import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.model.Issue;

/** Page views of the readers (also named analytics.PageTracker); Analytics logs them. */
public class PageTracker {
    public static void trackPageView(Issue issue, String pageId, String pageIndex, String section) {
        Analytics.trackPageView(issue, pageId, pageIndex, section);
    }
}
