/*
 * Shared names for a marker value, the saved news file and the content and design folders.
 */
package com.garrotor.amreader;

public class AppConstants {
    // Stands in for the URL of a story that has no files to download.
    public static final String NO_CONTENT = "no_content";
    public static final String LATEST_NEWS_FILE = "latest_news.json";
    public static final String ISSUE_CONTENT_FOLDER = "content";
    public static final String DESIGN_FOLDER = "design";
}
