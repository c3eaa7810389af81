package com.garrotor.amreader.model;

/** Reader settings changed from the toolbar: first page, font toolbar, single-page layout. */
public interface ReaderSettingsListener {
    void onPageStartChanged(int storyIndex);

    void onFontToolbarChanged(boolean visible);

    void onSinglePageChanged(boolean isSinglePage);
}
