/*
 * Image entry whose address is set through setImageUrl into the inherited url field; isDefault
 * marks the image that Story.getImageUrl prefers.
 */
package com.garrotor.amreader.model;

/** A story image; portrait images are the primary set of the gallery, landscape ones the secondary. */
public class StoryImage extends StoryElement {
    private String name, width, height, rawJson;
    private boolean isDefault;

    public void setName(String name) { this.name = name; }
    /**
     * Returns the raw url, null included, unlike the inherited getUrl, which gives "".
     */
    public String getImageUrl() { return url; }
    public void setImageUrl(String imageUrl) { url = imageUrl; }
    public void setPortrait(boolean portrait) { primary = portrait; }
    public void setWidth(String width) { this.width = width; }
    public void setHeight(String height) { this.height = height; }
    public boolean isDefault() { return isDefault; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
    public void setRawJson(String rawJson) { this.rawJson = rawJson; }
}
