/*
 * Holds one banner's index, image file, checksum and click-through URL, all kept as text.
 */
package com.garrotor.amreader.model;

public class Banner {
    private String index, file, checksum, clickThroughUrl;

    public String getIndex() { return index; }
    public void setIndex(String index) { this.index = index; }
    public String getFile() { return file; }
    public void setFile(String file) { this.file = file; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public String getClickThroughUrl() { return clickThroughUrl; }
    public void setClickThroughUrl(String url) { clickThroughUrl = url; }
    /**
     * Differs from setClickThroughUrl only in letter case; both write the one clickThroughUrl
     * field, so either spelling gives the same result.
     */
    public void setClickthroughUrl(String url) { clickThroughUrl = url; }
}
