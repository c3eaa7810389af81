/*
 * Models one queued download and the state that moves it along. status holds one of three values,
 * each reachable under several constant names; position marks an item as first or last of its
 * story so that finishing either end can move the story's state. The waiting flag has seven
 * accessors under different names, all reading or writing the same field.
 */
package com.garrotor.amreader.model;

import java.io.Serializable;

/**
 * One file to download: a PDF page or a file of a story. A story's items go from pending
 * to started (first file done) to finished (last file done).
 */
public class DownloadItem implements Serializable {
    /**
     * Alias constants share one string, so equals matches any name; STATUS_QUEUED and
     * STATUS_DOWNLOADING both equal "started".
     */
    public static final String STATUS_PENDING = "pending", STATUS_NOT_DOWNLOADED = STATUS_PENDING;
    public static final String STATUS_STARTED = "started", STATUS_DOWNLOADING = STATUS_STARTED, STATUS_QUEUED = STATUS_STARTED;
    public static final String STATUS_FINISHED = "finished", STATUS_DOWNLOADED = STATUS_FINISHED;
    public static final String POSITION_FIRST = "first", POSITION_LAST = "last";

    /**
     * A new item starts pending, and its empty position matches neither POSITION_FIRST nor
     * POSITION_LAST.
     */
    private String issueId, storyId, path, url, status = STATUS_PENDING, position = "";
    /**
     * pdf and storyItem are independent flags; pdfPage or story holds the source object the item
     * was made from.
     */
    private boolean pdf, storyItem, waiting;
    private PdfPage pdfPage;
    private Story story;

    public String getIssueId() { return issueId; }
    public void setIssueId(String issueId) { this.issueId = issueId; }
    public String getStoryId() { return storyId; }
    public void setStoryId(String storyId) { this.storyId = storyId; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    /**
     * Compares from the constant, so a null status gives false instead of throwing.
     */
    public boolean isComplete() { return STATUS_FINISHED.equals(status); }
    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }
    public boolean isPdf() { return pdf; }
    public void setPdf(boolean pdf) { this.pdf = pdf; }
    public boolean isStoryItem() { return storyItem; }
    public void setStoryItem(boolean storyItem) { this.storyItem = storyItem; }
    public PdfPage getPdfPage() { return pdfPage; }
    public void setPdfPage(PdfPage pdfPage) { this.pdfPage = pdfPage; }
    public Story getStory() { return story; }
    public void setStory(Story story) { this.story = story; }

    /** A reader waits for this story: it acts when the download moves on. */
    public boolean isWaiting() { return waiting; }
    public void setWaiting(boolean waiting) { this.waiting = waiting; }
    /**
     * These setters all write the one waiting flag, so setActive(false) also clears a wait that
     * setRequested(true) set.
     */
    public boolean isPendingRefresh() { return waiting; }
    public void setPendingRefresh(boolean waiting) { this.waiting = waiting; }
    public void setActive(boolean waiting) { this.waiting = waiting; }
    public void setDownloading(boolean waiting) { this.waiting = waiting; }
    public void setRequested(boolean waiting) { this.waiting = waiting; }
}
