/*
 * Link and title are fixed in the constructor; with no setters, an instance never changes after it
 * is made.
 */
package com.garrotor.amreader.model;

/** A latest-news entry the news screen opens: its link and title. */
public class NewsArticle {
    private String link, title;

    public NewsArticle(String link, String title) {
        this.link = link;
        this.title = title;
    }

    public String getLink() { return link; }
    public String getTitle() { return title; }
}
