/*
 * All three identifiers, the page number included, arrive as strings.
 */
package com.garrotor.amreader.listener;

/**
 * Opens an article chosen in a contents list.
 */
public interface ContentListener {
    void openArticle(String issueId, String articleId, String pageNo);
}
