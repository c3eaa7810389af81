/*
 * Groups stories under one issue id and title. stories starts as an empty list, so getStories is
 * non-null unless setStories(null) is called, and setTitle and setIssueTitle write the same field.
 */
package com.garrotor.amreader.model;

import java.util.ArrayList;

/** Stories of one issue, as search results and content lists show them. */
public class IssueGroup {
    private String issueId, title;
    private ArrayList<Story> stories = new ArrayList<Story>();

    public String getIssueId() { return issueId; }
    public void setIssueId(String issueId) { this.issueId = issueId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setIssueTitle(String title) { this.title = title; }
    public ArrayList<Story> getStories() { return stories; }
    public void setStories(ArrayList<Story> stories) { this.stories = stories; }
}
