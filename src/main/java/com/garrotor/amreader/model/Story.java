/*
 * Serializable story record that setters fill and list, share and reader code read. Several
 * setters are aliases for one field, such as setTocId and setMainSectionId for sectionId. Media
 * setters store a new StoryElement list copied from the typed list passed in, so the getters hand
 * out that copy, not the caller's list. getPath, getImagePath and getHtml tie the story to its
 * local folder, and the HTML names the main image by the same file name that getImagePath builds.
 * decodeStories turns the headings into plain text before they are shown, and a per-story flag
 * stops it from decoding twice.
 */
package com.garrotor.amreader.model;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;

/** A story of an issue. Its files live in <issue folder>/<story id>/. */
public class Story implements Serializable {
    private String id, issueId, sectionId, sectionName, sectionTitleColor, title, strapLine, intro, subTitle, body;
    private String type, order, pdfIndex, color, thumbnail, folioNumbers, urlAlias, contentUrl, rawJson;
    /**
     * decoded is set by decodeStories so a second pass leaves the headings alone; decoding again
     * could strip text such as "<b>" that only became tag-like after the first pass.
     */
    private boolean cover, decoded;
    private ArrayList<Author> authors;
    /**
     * Each list is null until its setter runs, so callers of these getters must handle null.
     */
    private ArrayList<StoryElement> images, relatedImages, galleryImages, videos, audios;

    public String getId() { return id; }
    public String getStoryId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getIssueId() { return issueId; }
    public void setIssueId(String issueId) { this.issueId = issueId; }
    public String getSectionId() { return sectionId; }
    /**
     * setTocId and setMainSectionId write the same field, so whichever runs last wins; setTocName
     * and setSectionName work the same way for sectionName.
     */
    public void setTocId(String tocId) { sectionId = tocId; }
    public void setMainSectionId(String id) { sectionId = id; }
    public void setTocName(String name) { sectionName = name; }
    public void setSectionName(String name) { sectionName = name; }
    public String getSectionName() { return sectionName; }
    public void setSectionTitleColor(String color) { sectionTitleColor = color; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getStrapline() { return strapLine; }
    public void setStrapLine(String strapLine) { this.strapLine = strapLine; }
    public String getIntro() { return intro; }
    public void setIntro(String intro) { this.intro = intro; }
    public String getSubTitle() { return subTitle; }
    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getOrder() { return order; }
    public void setOrder(String order) { this.order = order; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getThumb() { return thumbnail; }
    /**
     * setThumb and setThumbnail both write thumbnail, which getImageUrl returns as a last resort.
     */
    public void setThumb(String thumb) { thumbnail = thumb; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public void setFolioNumbers(String folioNumbers) { this.folioNumbers = folioNumbers; }
    public String getUrlAlias() { return urlAlias; }
    public String getLink() { return urlAlias; }
    public boolean isCover() { return cover; }
    public void setRawJson(String rawJson) { this.rawJson = rawJson; }
    public void setAuthors(ArrayList<Author> authors) { this.authors = authors; }

    /** The PDF page index, or a comma-separated list of them for a story over several pages. */
    public String getPdfIndex() { return pdfIndex; }
    public void setPdfIndex(String pdfIndex) { this.pdfIndex = pdfIndex; }
    public void setPdfPageIndex(String pdfIndex) { this.pdfIndex = pdfIndex; }
    /**
     * Never null: a story without a page index gives "", while getPageKey returns the raw value,
     * null included.
     */
    public String getPdfIndexes() { return pdfIndex == null ? "" : pdfIndex; }
    public String getPageKey() { return pdfIndex; }
    public String getArticleIds() { return getPdfIndexes(); }

    /** Place in its section: the order, "0" when it has none. */
    public String getPosition() { return order == null || order.trim().length() == 0 ? "0" : order.trim(); }

    public ArrayList<StoryElement> getImages() { return images; }
    public ArrayList<StoryElement> getPhotos() { return images; }
    /**
     * The ArrayList copy constructor throws NullPointerException on a null argument, so these
     * setters need a non-null list.
     */
    public void setImages(ArrayList<StoryImage> images) { this.images = new ArrayList<StoryElement>(images); }
    public ArrayList<StoryElement> getExtraImages() { return relatedImages; }
    public void setRelatedImages(ArrayList<StoryImage> images) { relatedImages = new ArrayList<StoryElement>(images); }
    public ArrayList<StoryElement> getGalleryImages() { return galleryImages; }
    public void setGalleryImages(ArrayList<StoryImage> images) { galleryImages = new ArrayList<StoryElement>(images); }
    public ArrayList<StoryElement> getVideos() { return videos; }
    public void setVideos(ArrayList<Video> videos) { this.videos = new ArrayList<StoryElement>(videos); }
    public ArrayList<StoryElement> getAudios() { return audios; }

    /** The default image's URL, else the first image's, else the thumbnail. */
    public String getImageUrl() {
        // Every element is cast to StoryImage, and that holds because setImages only accepts
        // StoryImage lists.
        if (images != null) {
            for (StoryElement image : images) {
                // The first default in list order wins: for [A, B(default), C(default)] the result
                // is B's URL.
                if (((StoryImage) image).isDefault()) return image.getUrl();
            }
            // With no default image the first one's URL is used, which may be "" because getUrl
            // never returns null.
            if (images.size() > 0) return images.get(0).getUrl();
        }
        // Reached when the list is null or empty.
        return thumbnail;
    }

    public String getContentUrl() { return contentUrl == null ? "" : contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }

    /**
     * Puts the story id straight after the issue folder string with no separator added, then ends
     * with a slash.
     */
    public String getPath() { return PdfPage.getIssueFolder(issueId) + id + "/"; }

    public String getImagePath() {
        String url = getImageUrl();
        // Keeps only the text after the last '/', so "a/b/pic.jpg" gives the story path plus
        // "pic.jpg". A URL with no '/' is used whole, because lastIndexOf returns -1 and
        // substring(0) follows. An empty URL gives null, not a bare folder path.
        return url == null || url.length() == 0 ? null : getPath() + url.substring(url.lastIndexOf('/') + 1);
    }

    public String getBodyText() { return strip(body); }

    /** Plain text to share: the intro, else the strapline, else the title. */
    public String getText() {
        // Each candidate is stripped before its length is checked, so an intro made only of tags
        // counts as empty and falls through to the strapline.
        String text = strip(intro);
        if (text.length() == 0) text = strip(strapLine);
        return text.length() > 0 ? text : strip(title);
    }

    public String getShareText() { return getText(); }
    public String getSharedText() { return getText(); }

    /** story.html: headings, intro, the main image (local file name) and the body. */
    public String getHtml() {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body>");
        // Headings are appended as they are, so any markup they hold renders; a null title still
        // gives an empty h1.
        html.append("<h1>").append(title == null ? "" : title).append("</h1>");
        if (subTitle != null && subTitle.length() > 0) html.append("<h2>").append(subTitle).append("</h2>");
        if (strapLine != null && strapLine.length() > 0) html.append("<h3>").append(strapLine).append("</h3>");
        if (intro != null && intro.length() > 0) html.append("<p class=\"intro\">").append(intro).append("</p>");
        String image = getImageUrl();
        // Only the file name goes into src, so the image resolves only when the page is read
        // relative to the story's folder.
        if (image != null && image.length() > 0) html.append("<img src=\"").append(image.substring(image.lastIndexOf('/') + 1)).append("\"/>");
        return html.append(body == null ? "" : body).append("</body></html>").toString();
    }

    /** Turns HTML entities and tags in the stories' headings into plain text (once per story). */
    public static ArrayList<Story> decodeStories(ArrayList<Story> stories) {
        // Works in place and returns the same list. Stories already flagged are skipped, so a list
        // mixing new and old stories can be passed again.
        for (Story story : stories) {
            if (story.decoded) continue;
            story.title = decode(story.title);
            story.subTitle = decode(story.subTitle);
            story.strapLine = decode(story.strapLine);
            story.decoded = true;
        }
        return stories;
    }

    private static String decode(String text) {
        // fromHtml turns entities into characters and drops tags; trim removes leading and
        // trailing whitespace, such as newlines left by block tags.
        return text == null ? null : Html.fromHtml(text).toString().trim();
    }

    private static String strip(String html) {
        // Removes everything from each '<' to the next '>' but keeps entities, unlike decode:
        // "<p>Hi &amp; bye</p>" becomes "Hi &amp; bye".
        return html == null ? "" : html.replaceAll("<[^>]*>", "").trim();
    }
}
