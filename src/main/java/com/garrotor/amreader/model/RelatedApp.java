/*
 * Holds another app's name, description, store URL and icon URL as text, each with a getter and
 * setter; being Serializable, instances can be passed whole.
 */
package com.garrotor.amreader.model;

import java.io.Serializable;

/** Another magazine app shown on the more-magazines screen. */
public class RelatedApp implements Serializable {
    private String appName, appDescription, googlePlayUrl, iconUrl;

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getAppDescription() { return appDescription; }
    public void setAppDescription(String appDescription) { this.appDescription = appDescription; }
    public String getGooglePlayUrl() { return googlePlayUrl; }
    public void setGooglePlayUrl(String googlePlayUrl) { this.googlePlayUrl = googlePlayUrl; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
}
