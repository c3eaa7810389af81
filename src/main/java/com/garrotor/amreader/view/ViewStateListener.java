package com.garrotor.amreader.view;

/**
 * Taps on the header menus (HeaderMenu, HeaderMenuMobile): issue list, issue view, contents,
 * bookmarks, search, about and settings.
 */
public interface ViewStateListener {
    void onIssueListClick();

    void onIssueViewClick();

    void onContentClick();

    void onBookmarkMenuClick();

    void onSearchClick();

    void onAboutClick();

    void onSettingClick();
}
