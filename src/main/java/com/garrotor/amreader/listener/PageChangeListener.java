/*
 * Passes the Document of the new page, not a page index.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.Document;

/**
 * Told the document of the page the reader moved to.
 */
public interface PageChangeListener {
    void onPageChanged(Document document);
}
