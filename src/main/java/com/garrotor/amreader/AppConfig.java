/*
 * Builds every endpoint URL once, when the class loads, by appending a path to one server base;
 * the alias fields below repeat a few shared values under several names. readingMode and IS_TABLET
 * are the only mutable fields, and ReaderApplication rewrites IS_TABLET whenever the screen
 * configuration changes.
 */
package com.garrotor.amreader;

/**
 * App settings. The server URLs point at the stand-in server on this machine; the system property
 * "amreader.server" moves them elsewhere, and "amreader.readingMode" (PDF_MODE, TEXT_MODE, PDF_TEXT_MODE) sets the reading mode.
 */
public class AppConfig {
    /**
     * Read once at class load, so setting the property later changes neither this nor any URL
     * built from it.
     */
    public static final String BASE_URL = System.getProperty("amreader.server", "http://127.0.0.1:8765");
    public static final String API_URL = BASE_URL + "/api";
    public static final String ADS_URL = BASE_URL + "/amm/v1/ads/";
    public static final String ENTITLEMENTS_URL = BASE_URL + "/amm/v1/entitlements";
    public static final String CHANGE_PASSWORD_URL = BASE_URL + "/account/change-password";
    public static final String FORGOT_PASSWORD_URL = BASE_URL + "/account/forgot-password";
    public static final String READ_LAST_NEWS_URL = BASE_URL + "/amm/v1/settings/latest-news";
    public static final String REGISTER_TOKEN_URL = BASE_URL + "/push/register";
    public static final String LOAD_MORE_MAGAZINES_URL = BASE_URL + "/amm/v1/related-apps";
    public static final String LOGIN_URL = BASE_URL + "/oauth";
    /**
     * Only a path part with no base prepended, unlike the full URLs around it.
     */
    public static final String LOGIN_TOKEN_PATH = "token";
    public static final String USER_INFO_URL = BASE_URL + "/oauth/user-info";
    public static final String SEARCH_URL = BASE_URL + "/amm/v1/search";

    public static final String APP_NAME = "AM Reader", publicationName = APP_NAME, appName = APP_NAME, defaultTitle = APP_NAME;
    public static final String APP_URL = "https://play.google.com/store/apps/details?id=com.garrotor.amreader",
            APP_LINK = APP_URL, appLink = APP_URL, shareUrl = APP_URL;
    public static final String SHARED_TEXT = "Shared from " + APP_NAME;
    public static final String CONTACT_EMAIL = "support@example.com";
    public static final String[] SUBSCRIPTION_SKUS = { "subscription_monthly", "subscription_yearly" };

    /**
     * Theme ids: white and its light alias are 0, dark is 1; theme and currentTheme are fixed at
     * white.
     */
    public static final int THEME_WHITE = 0, THEME_BLACK = 1;
    public static final int whiteTheme = THEME_WHITE, lightTheme = THEME_WHITE, darkTheme = THEME_BLACK;
    public static final int theme = THEME_WHITE, currentTheme = theme;

    /**
     * Enum.valueOf needs an exact constant name, so any other property value throws
     * IllegalArgumentException and class initialization fails. Not final: code can switch the mode
     * at run time, and isTextModeSupported reads it on every call.
     */
    public static ReadingMode readingMode = ReadingMode.valueOf(System.getProperty("amreader.readingMode", "PDF_TEXT_MODE"));
    // Flags kept as text: only "true" turns them on. IS_TABLET follows the screen (ReaderApplication.updateScreenSize).
    public static final String textModeEnabled = "false", END_PAGE_ENABLED = "false";
    public static String IS_TABLET = "false";

    public static final String previewHeaderTitle = "Preview";
    public static final String previewFileName = "preview.jpg", pageImageFileName = previewFileName, previewImageName = previewFileName;
    public static final String previewFilePrefix = "preview", previewPdfPrefix = previewFilePrefix;
}
