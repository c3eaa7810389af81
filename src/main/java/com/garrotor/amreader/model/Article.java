/*
 * Holds one news item as plain text fields plus an int order; nothing is parsed, so pubDate keeps
 * whatever form it was given.
 */
package com.garrotor.amreader.model;

/** A latest-news item from the RSS feed. */
public class Article {
    private String id, pubDate, title, productId, imageUrl;
    /**
     * Defaults to 0 until set, so items that are never given an order all share position 0.
     */
    private int order;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPubDate() { return pubDate; }
    public void setPubDate(String pubDate) { this.pubDate = pubDate; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
}
