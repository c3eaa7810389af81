/*
 * Holds one table-of-contents section of an issue: its views, colours, cover media, link, stories
 * and ads. stories starts as an empty list, while ads and children stay null until set. setJson
 * turns a JSON object into the text that getScript returns, and setRawJson stores the text that
 * getRawData returns; these are two separate fields. getSectionName and getColor are aliases of
 * getName and getTitleColor.
 */
package com.garrotor.amreader.model;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** A section (table-of-contents entry) of an issue; its id is the TOC id. */
public class Section implements Serializable {
    private String id, name, defaultIssue, landscapeView, portraitView, titleColor, description, defaultLandscape;
    private String defaultPortrait, type, parent, rawData, coverPortrait, coverLandscape, coverVideo, script, link;
    /**
     * order defaults to 0, and hidden and coverSection to false.
     */
    private int order;
    private boolean hidden, coverSection;
    /**
     * Starts empty, so getStories is non-null unless setStories(null) is called; ads and children
     * have no default.
     */
    private ArrayList<Story> stories = new ArrayList<Story>();
    private ArrayList<Ad> ads;
    private ArrayList<String> children;

    public String getId() { return id; }
    public String getTocId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public String getSectionName() { return name; }
    public void setSectionName(String name) { this.name = name; }
    public String getDefaultIssue() { return defaultIssue; }
    /**
     * The setter's name differs from the getter's: setDefaultIssueSection writes what
     * getDefaultIssue reads.
     */
    public void setDefaultIssueSection(String defaultIssue) { this.defaultIssue = defaultIssue; }
    public String getLandscapeView() { return landscapeView; }
    public void setLandscapeView(String landscapeView) { this.landscapeView = landscapeView; }
    public String getPortraitView() { return portraitView; }
    public void setPortraitView(String portraitView) { this.portraitView = portraitView; }
    public String getTitleColor() { return titleColor; }
    public String getColor() { return titleColor; }
    public void setTitleColor(String titleColor) { this.titleColor = titleColor; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDefaultLandscape() { return defaultLandscape; }
    public void setDefaultLandscape(String defaultLandscape) { this.defaultLandscape = defaultLandscape; }
    public String getDefaultPortrait() { return defaultPortrait; }
    public void setDefaultPortrait(String defaultPortrait) { this.defaultPortrait = defaultPortrait; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getParent() { return parent; }
    public void setParent(String parent) { this.parent = parent; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public String getRawData() { return rawData; }
    /**
     * Writes rawData, so this setter and getRawData use different names for one field.
     */
    public void setRawJson(String rawJson) { rawData = rawJson; }
    public void setCoverPortrait(String coverPortrait) { this.coverPortrait = coverPortrait; }
    public void setCoverLandscape(String coverLandscape) { this.coverLandscape = coverLandscape; }
    public void setCoverVideo(String coverVideo) { this.coverVideo = coverVideo; }
    public ArrayList<Story> getStories() { return stories; }
    public void setStories(ArrayList<Story> stories) { this.stories = stories; }
    public void setAds(ArrayList<Ad> ads) { this.ads = ads; }
    public void setChildren(ArrayList<String> children) { this.children = children; }
    public boolean isHidden() { return hidden; }
    public boolean isCoverSection() { return coverSection; }
    public String getLink() { return link; }

    /** The section JSON (file names for URLs) that is written as <section name>.js. */
    public String getScript() { return script; }
    /**
     * A null object clears script; otherwise the text is taken once with org.json's toString, so
     * later changes to the object don't reach script.
     */
    public void setJson(JSONObject json) { script = json == null ? null : json.toString(); }
}
