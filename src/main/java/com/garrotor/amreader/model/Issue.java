/*
 * Holds one issue's catalogue data and works out where its cover images live on disk. The three
 * cover URLs are kept as given; the file helpers take the text after the last slash and join it to
 * the issue folder from PdfPage.getIssueFolder, so a cover's local path depends only on the issue
 * id and the URL's last segment. Many getters and setters are aliases over one field, so any
 * spelling reads or writes the same value. The page list is copied when set but handed out
 * directly when read.
 */
package com.garrotor.amreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A magazine issue. Its cover images are fetched into its folder (PdfPage.getIssueFolder);
 * its PDF pages are its articles, pages and readings.
 */
public class Issue implements Serializable {
    /**
     * Text fields stay null until set; price and discount are kept as text, not numbers.
     */
    private String id, mainId, defaultId, name, detail, publishedDate, coverDate, price, discount, channel, productId;
    private String coverImageThumb, coverImagePortrait, coverImageLandscape, rawData, videoUrl;
    /**
     * All flags default to false until set.
     */
    private boolean special, published, purchased, hasPreview, hasUpdate;
    private DesignPack designPack, dataPackage;
    private ArrayList<Section> sections;
    private ArrayList<PdfPage> pages;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getMainId() { return mainId; }
    public void setMainId(String mainId) { this.mainId = mainId; }
    /**
     * setMainId, setDefaultIssue and getPublicationId all use mainId, which is a separate field
     * from defaultId.
     */
    public void setDefaultIssue(String mainId) { this.mainId = mainId; }
    /** The publication the issue belongs to: its main issue. */
    public String getPublicationId() { return mainId; }
    public String getDefaultId() { return defaultId; }
    public void setDefaultId(String defaultId) { this.defaultId = defaultId; }
    public void setDefaultIssueId(String defaultId) { this.defaultId = defaultId; }
    public String getName() { return name; }
    public String getTitle() { return name; }
    public void setName(String name) { this.name = name; }
    public void setIssueName(String name) { this.name = name; }
    public String getDetail() { return detail; }
    public String getDescription() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getPublishedDate() { return publishedDate; }
    public void setPublishedDate(String publishedDate) { this.publishedDate = publishedDate; }
    public String getCoverDate() { return coverDate; }
    public void setCoverDate(String coverDate) { this.coverDate = coverDate; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getDiscount() { return discount; }
    public void setDiscount(String discount) { this.discount = discount; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public boolean isSpecial() { return special; }
    public void setSpecial(boolean special) { this.special = special; }
    public boolean isPublished() { return published; }
    public void setPublished(boolean published) { this.published = published; }
    public boolean isPurchased() { return purchased; }
    public void setPurchased(boolean purchased) { this.purchased = purchased; }
    public boolean hasPreview() { return hasPreview; }
    public void setHasPreview(boolean hasPreview) { this.hasPreview = hasPreview; }
    public void setHasPreviews(boolean hasPreview) { this.hasPreview = hasPreview; }
    public void setHasUpdate(boolean hasUpdate) { this.hasUpdate = hasUpdate; }
    public void setRawData(String rawData) { this.rawData = rawData; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    /**
     * setVideoUrl and setCoverVideoUrl both write videoUrl.
     */
    public void setCoverVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }

    public String getCoverImageThumb() { return coverImageThumb; }
    public void setCoverImageThumb(String url) { coverImageThumb = url; }
    public void setCoverThumbnail(String url) { coverImageThumb = url; }
    public String getCoverImagePortrait() { return coverImagePortrait; }
    public void setCoverImagePortrait(String url) { coverImagePortrait = url; }
    public void setCoverPortrait(String url) { coverImagePortrait = url; }
    public String getCoverImageLandscape() { return coverImageLandscape; }
    public void setCoverImageLandscape(String url) { coverImageLandscape = url; }
    public void setCoverLandscape(String url) { coverImageLandscape = url; }

    /** Cover image URLs to fetch ("" when missing): portrait cover, thumbnail, landscape banner. */
    public String getCoverUrl() { return coverImagePortrait == null ? "" : coverImagePortrait; }
    public String getThumbnailUrl() { return coverImageThumb == null ? "" : coverImageThumb; }
    public String getBannerUrl() { return coverImageLandscape == null ? "" : coverImageLandscape; }

    /** File names of the cover images, or null. */
    public String getCoverFile() { return fileName(coverImagePortrait); }
    public String getThumbnailFile() { return fileName(coverImageThumb); }

    /** Local paths of the fetched cover images, or null. */
    public String getPortraitCover() { return localPath(coverImagePortrait); }
    public String getLandscapeCover() { return localPath(coverImageLandscape); }
    public String getCover() { return localPath(coverImageThumb); }
    /**
     * Worked out on each call from the application's issues path; it ends in a separator, which
     * localPath relies on.
     */
    public String getPath() { return PdfPage.getIssueFolder(id); }

    public DesignPack getDataPackage() { return dataPackage; }
    public void setDataPackage(DesignPack dataPackage) { this.dataPackage = dataPackage; }
    public void setDesignPack(DesignPack designPack) { this.designPack = designPack; }
    public ArrayList<Section> getSections() { return sections; }
    public void setSections(ArrayList<Section> sections) { this.sections = sections; }
    public ArrayList<PdfPage> getPages() { return pages; }
    /**
     * All four names return the same list instance, so a caller's changes to it show up in the
     * issue.
     */
    public ArrayList<PdfPage> getArticles() { return pages; }
    public ArrayList<PdfPage> getPdfs() { return pages; }
    public ArrayList<PdfPage> getReadings() { return pages; }
    /**
     * Copies the list so later changes to the caller's list don't reach the issue; the PdfPage
     * objects themselves are shared, and null clears the pages.
     */
    public void setPdfPages(ArrayList<PdfPage> pdfPages) { pages = pdfPages == null ? null : new ArrayList<PdfPage>(pdfPages); }

    /**
     * With no slash, lastIndexOf gives -1, so the whole string is kept; "img/cover.jpg" gives
     * "cover.jpg". Unlike the URL getters, the literal "null" also counts as missing here.
     */
    private static String fileName(String url) {
        return url == null || url.length() == 0 || url.equals("null") ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Plain concatenation works because getPath ends with a separator; nothing here checks that
     * the file exists.
     */
    private String localPath(String url) {
        String name = fileName(url);
        return name == null ? null : getPath() + name;
    }
}
