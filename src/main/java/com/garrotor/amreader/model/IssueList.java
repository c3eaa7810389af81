/*
 * Holds the fetched issue list and the subscriber flag, and sorts issue lists in place, newest
 * first.
 */
package com.garrotor.amreader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IssueList implements Serializable {
    private ArrayList<Issue> issues;
    private boolean subscriber;

    public ArrayList<Issue> getIssues() { return issues; }
    public void setIssues(ArrayList<Issue> issues) { this.issues = issues; }
    public void setSubscriber(boolean subscriber) { this.subscriber = subscriber; }

    /** Newest first by published date (text order; missing dates last). */
    public static void sort(ArrayList<Issue> issues) {
        // Compares text, not dates: descending order puts "2" before "10" because '2' > '1'. Null
        // dates become empty text, the smallest string, so they go last; Collections.sort is
        // stable, so issues with equal dates keep their order.
        Collections.sort(issues, new Comparator<Issue>() {
            @Override
            public int compare(Issue a, Issue b) {
                String da = a.getPublishedDate() == null ? "" : a.getPublishedDate();
                String db = b.getPublishedDate() == null ? "" : b.getPublishedDate();
                return db.compareTo(da);
            }
        });
    }

    public static void sortIssues(ArrayList<Issue> issues) { sort(issues); }
}
