package com.garrotor.amreader.view;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PageIterator;

/**
 * Runnable object used to remove the first page and, outside preview mode, the last page of a document
 */
class PageTrimTask implements Runnable {
    private PDFDoc document;
    private boolean preview;
    private boolean updateLayout;
    final AMPDFView view;

    public PageTrimTask(AMPDFView view, PDFDoc document, boolean preview, boolean updateLayout) {
        this.view = view;
        this.document = document;
        this.preview = preview;
        this.updateLayout = updateLayout;
    }

    @Override
    public void run() {
        // Runs when preview is set, or when the view is read-only and a document exists.
        if (preview || (view.readOnly && document != null)) {
            try {
                PageIterator iterator = document.getPageIterator(1);   //remove the first page
                document.pageRemove(iterator);

                // The page count is read after the first page has gone, so this is the new last
                // page.
                iterator = document.getPageIterator(document.getPageCount()); //remove the last page unless the view is in preview mode
                // Checks the view's preview flag, not this task's own flag.
                if (!view.preview) {
                    document.pageRemove(iterator);
                }

                // Clearing readOnly means a later non-preview task skips trimming and does not
                // remove pages twice.
                if (!preview) {
                    view.readOnly = false;
                }
            } catch (PDFNetException e) {
                e.printStackTrace();
            }

            // The layout still updates if trimming threw.
            if (updateLayout) {
                view.updatePageLayout();    //update page layout to reflect the change
            }
        }
    }
}
