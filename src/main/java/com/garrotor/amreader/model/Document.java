/*
 * Carries one reader page's identity plus the reader's view state for it, as plain fields with no
 * logic beyond one string parse. Many getters are aliases over storyId, sectionId, title or the
 * story flag, so callers using different names read the same value. The ad flag drives both isAd
 * and isFullScreen, and the cover flag drives isMenuMode, so setting them changes layout decisions
 * as well as the page type.
 */
package com.garrotor.amreader.model;

/**
 * One page of the text reader (cover, story, ad or end page), and the reader's state on it.
 * A page's id, entry id and article id are its story id; its section id is its TOC id.
 */
public class Document {
    /**
     * Text fields stay null until set; storyIndex is kept as text while sectionIndex is an int.
     */
    private String issueId, storyId, sectionId, title, imageUrl, imagePath, path, orientation, storyIndex;
    /**
     * Ints default to 0 and flags to false, so an unset page reads as order 0, portrait, and none
     * of cover, story or ad.
     */
    private int order, sectionIndex, page, pageCount, pageStart, scrollPosition, displayMode, layoutMode, fontSize, action, status;
    private boolean landscape, cover, story, ad, endPage, preloaded, cached, synced, active, read;
    private Ad advertise;

    public String getIssueId() { return issueId; }
    public void setIssueId(String issueId) { this.issueId = issueId; }
    public String getStoryId() { return storyId; }
    /**
     * getId, getEntryId, getArticleId and getPageNumber all return storyId, so one setStoryId call
     * changes every one of them.
     */
    public String getId() { return storyId; }
    public String getEntryId() { return storyId; }
    public String getArticleId() { return storyId; }
    public void setStoryId(String storyId) { this.storyId = storyId; }
    /** Ads are keyed by the story they stand by. */
    public String getPageNumber() { return storyId; }
    public String getSectionId() { return sectionId; }
    /**
     * Returns the same sectionId as getSectionId.
     */
    public String getTocId() { return sectionId; }
    public void setSectionId(String sectionId) { this.sectionId = sectionId; }
    public String getTitle() { return title; }
    /**
     * getTitle, getStoryTitle and getPageName all return the one title field.
     */
    public String getStoryTitle() { return title; }
    public String getPageName() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getImagePath() { return imagePath; }
    public void setPath(String path) { this.path = path; }
    public String getPath() { return path; }
    public void setOrientation(String orientation) { this.orientation = orientation; }
    public void setStoryIndex(String storyIndex) { this.storyIndex = storyIndex; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public int getSectionIndex() { return sectionIndex; }
    public void setSectionIndex(int sectionIndex) { this.sectionIndex = sectionIndex; }
    /**
     * Integer.parseInt throws NumberFormatException on null, empty, spaced or non-numeric text:
     * "3" sets 3, but "3a" or " 3" throws and leaves the old value.
     */
    public void setSectionIndex(String sectionIndex) { this.sectionIndex = Integer.parseInt(sectionIndex); }
    public void setPage(int page) { this.page = page; }
    public void setPageCount(int pageCount) { this.pageCount = pageCount; }
    public void setPageStart(int pageStart) { this.pageStart = pageStart; }
    public void setScrollPosition(int scrollPosition) { this.scrollPosition = scrollPosition; }
    public void setDisplayMode(int displayMode) { this.displayMode = displayMode; }
    public int getDisplayMode() { return displayMode; }
    public void setLayoutMode(int layoutMode) { this.layoutMode = layoutMode; }
    public int getLayoutMode() { return layoutMode; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public void setAction(int action) { this.action = action; }
    public void setStatus(int status) { this.status = status; }
    public boolean isLandscape() { return landscape; }
    public void setLandscape(boolean landscape) { this.landscape = landscape; }
    public void setCover(boolean cover) { this.cover = cover; }
    /**
     * hasStory, isStoryPage and isArticle all read the one story flag.
     */
    public boolean hasStory() { return story; }
    public boolean isStoryPage() { return story; }
    public boolean isArticle() { return story; }
    public void setStory(boolean story) { this.story = story; }
    public void setAd(boolean ad) { this.ad = ad; }
    public boolean isAd() { return ad; }
    /**
     * The Ad object is stored apart from the ad flag; setting one does not set the other.
     */
    public void setAdvertise(Ad advertise) { this.advertise = advertise; }
    public Ad getAdvertise() { return advertise; }
    public void setEndPage(boolean endPage) { this.endPage = endPage; }
    public void setPreloaded(boolean preloaded) { this.preloaded = preloaded; }
    public boolean isCached() { return cached; }
    public void setCached(boolean cached) { this.cached = cached; }
    public void setSynced(boolean synced) { this.synced = synced; }
    public void setActive(boolean active) { this.active = active; }
    public void setRead(boolean read) { this.read = read; }
    /** Ads fill the screen. */
    public boolean isFullScreen() { return ad; }
    /** The cover shows the header menu. */
    public boolean isMenuMode() { return cover; }
}
