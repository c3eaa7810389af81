/*
 * Plain holder for two server addresses; only the RSS address has a getter, the design pack one is
 * only set.
 */
package com.garrotor.amreader.model;

/** Server settings: the latest-news RSS address and the design pack address. */
public class Setting {
    private String rssUrl, designPackUrl;

    public String getRssUrl() { return rssUrl; }
    public void setRssUrl(String rssUrl) { this.rssUrl = rssUrl; }
    public void setDesignPackUrl(String designPackUrl) { this.designPackUrl = designPackUrl; }
}
