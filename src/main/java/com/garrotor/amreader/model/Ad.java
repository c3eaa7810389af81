/*
 * A serializable data holder for one advert, filled and read through accessors. Three setters are
 * aliases that write the same fields under the server's names, so either name can be used when
 * parsing.
 */
package com.garrotor.amreader.model;

import java.io.Serializable;

/** An advert; the server's relative remote/object ids are the story and section (TOC) it sits by. */
public class Ad implements Serializable {
    private String id, issueId, tocId, storyId, position, pageNumber, fileUrl, checksum, clickUrl;
    /**
     * Defaults to 0 until set.
     */
    private int priority;
    private boolean landscape;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getIssueId() { return issueId; }
    public void setIssueId(String issueId) { this.issueId = issueId; }
    public String getTocId() { return tocId; }
    public void setTocId(String tocId) { this.tocId = tocId; }
    /**
     * Writes tocId, the same field as setTocId, under the server's name.
     */
    public void setRelativeObjectId(String id) { tocId = id; }
    public String getStoryId() { return storyId; }
    public void setStoryId(String storyId) { this.storyId = storyId; }
    /**
     * Reads and writes storyId, the same field as getStoryId and setStoryId.
     */
    public String getRelativeRemoteId() { return storyId; }
    public void setRelativeRemoteId(String id) { storyId = id; }
    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }
    public String getPageNumber() { return pageNumber; }
    public void setPageNumber(String pageNumber) { this.pageNumber = pageNumber; }
    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public String getClickUrl() { return clickUrl; }
    public void setClickUrl(String clickUrl) { this.clickUrl = clickUrl; }
    /**
     * Writes clickUrl, the same field as setClickUrl.
     */
    public void setClickthroughUrl(String url) { clickUrl = url; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    /**
     * Only a setter exists; the value is not read anywhere in this class.
     */
    public void setLandscape(boolean landscape) { this.landscape = landscape; }
}
