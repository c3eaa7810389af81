/*
 * Base media record shared by images and videos. Its fields are protected so subclasses such as
 * StoryImage write url and primary directly, and the text getters return "" instead of null.
 */
package com.garrotor.amreader.model;

import java.io.Serializable;

/** One media item of a story (text, image, video or audio). */
public class StoryElement implements Serializable {
    protected String id, content, url, caption;
    /**
     * primary has no setter in this class; StoryImage sets it from the portrait flag.
     */
    protected boolean primary;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    /** Falls back to the url, and never null. */
    public String getContent() { return content != null ? content : (url != null ? url : ""); }
    public void setContent(String content) { this.content = content; }

    public String getUrl() { return url != null ? url : ""; }
    public void setUrl(String url) { this.url = url; }

    public String getCaption() { return caption != null ? caption : ""; }
    public void setCaption(String caption) { this.caption = caption; }

    public boolean isPrimary() { return primary; }
}
