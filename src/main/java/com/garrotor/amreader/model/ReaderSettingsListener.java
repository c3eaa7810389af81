/*
 * Declares three callbacks, each carrying the new value of one toolbar setting.
 */
package com.garrotor.amreader.model;

/** Reader settings changed from the toolbar: font size, font toolbar, single-page layout. */
public interface ReaderSettingsListener {
    void onFontSizeChanged(int fontSize);

    void onFontToolbarChanged(boolean visible);

    void onSinglePageChanged(boolean isSinglePage);
}
