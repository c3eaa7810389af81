/*
 * Describes one downloadable package by id, page URL, zip URL and raw JSON text.
 */
package com.garrotor.amreader.model;

import java.io.Serializable;

/** A zip package of an issue: its design pack, or its data package (content zip and properties). */
public class DesignPack implements Serializable {
    private String id, url, zipUrl, rawJson;

    public void setId(String id) { this.id = id; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getZipUrl() { return zipUrl; }
    public void setZipUrl(String zipUrl) { this.zipUrl = zipUrl; }
    /**
     * Returns the raw JSON stored by setRawJson; there is no separate properties field behind this
     * getter.
     */
    public String getProperties() { return rawJson; }
    public void setRawJson(String rawJson) { this.rawJson = rawJson; }
}
