package com.garrotor.amreader.view;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.adapter.PageCallback;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.model.PdfPage;

import java.io.File;
import java.util.ArrayList;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;

/**
 * Runnable class used to build document with multiple articles stitched together
 */
class DocumentBuildTask implements Runnable {
    private PDFDoc document;
    private int startIndex;
    private int endIndex;
    private String issueId;
    private ArrayList<PdfPage> items;
    private int mode;
    private PageCallback listener;
    /**
     * Replaced by the constructor's tokens. run reads indices 0 and 1, so tokens needs at least
     * two entries.
     */
    private String[] passwords = new String[2];
    final AMPDFView view;

    /**
     * Public constructor for DocumentBuildTask
     * @param view view instance this is being initialized from
     * @param document target document that's being built
     * @param issueId issue whose folder receives the saved file
     * @param items list of article items
     * @param tokens passwords for secure PDF
     * @param start first item to be processed
     * @param end index after the last item to be processed
     * @param magMode view mode; mode 2 inserts articles after the first page
     * @param listener callback for each inserted article
     */
    public DocumentBuildTask(AMPDFView view, PDFDoc document, String issueId, ArrayList items, String[] tokens, int start, int end, int magMode, PageCallback listener) {
        this.view = view;
        this.document = document;
        this.issueId = issueId;
        this.items = items;
        passwords = tokens;
        startIndex = start;
        endIndex = end;
        mode = magMode;
        this.listener = listener;
    }

    /**
     * Saves a copy of the merged document to the file system
     * @param source source PDF that's being saved
     * @param limit minimum number of pages the copy must have to be saved
     * @param issueId issue whose folder receives the saved file
     */
    private void savePreviewPdf(PDFDoc source, int limit, String issueId) throws PDFNetException {
        PDFDoc doc = new PDFDoc();
        doc.insertPages(1, source, 1, source.getPageCount(), 0, null);

        // In preview mode the copy needs one extra page beyond the limit.
        limit = view.preview ? limit + 1 : limit;

        if (doc.getPageCount() >= limit) {
            if (doc.getPageCount() > limit) {                           //remove overflow pages if these are present
                // preview=true skips the readOnly check and leaves view.readOnly unchanged. No
                // layout update is done for this copy.
                new PageTrimTask(view, doc, true, false).run();
            }

            String suffix = view.preview ? (AppConfig.previewFilePrefix + "_pdfPreview_full_pages.pdf") : "pdf_full_pages.pdf";
            File destinationFile = new File(PdfPage.getFolderPath(issueId) + suffix);

            if (destinationFile.exists()) {                         //remove old file if such is present
                destinationFile.delete();
            }

            doc.save(destinationFile.getAbsolutePath(), 0L, null);
            doc.close();
        }
    }

    @Override
    public void run() {
        // Skips building once the executor is shut down or there is nothing to build.
        if (view.executor.isShutdown() || document == null || items == null) {
            return;
        }

        // An empty key uses the keyless overload, and the stop call at the end makes the same
        // choice.
        if (Analytics.trackingKey.isEmpty()) {
            Analytics.startTracking();
        } else {
            Analytics.startTracking(Analytics.trackingKey);
        }


        int itemCount = items.size();                               //get number of articles
        // startIndex is not clamped.
        endIndex = endIndex > itemCount ? itemCount : endIndex;     //end index can't exceed number of articles
        // For example, start 2 and end 5 set currentPage to 5 and remaining to 3.
        view.currentPage = endIndex;                                //set current page to the last one to be added. If we finish earlier this will be trimmed below
        int remaining = endIndex - startIndex;                         //number of articles to be added
        // Mode 2 leaves the first page in front, so article 0 is inserted before page 2 instead of
        // page 1.
        int offset = this.mode == 2 ? 1 : 0;

        for (int i = startIndex; i < endIndex; i++) {
            PdfPage item = items.get(i);

            try {
                PDFDoc doc = new PDFDoc(item.getFilePath());                     //create a document for each article

                // passwords[1] is tried first, then passwords[0]. The second attempt's result is
                // not checked.
                if (!doc.initStdSecurityHandler(this.passwords[1])) {               //try open the document
                    doc.initStdSecurityHandler(this.passwords[0]);
                }


                document.insertPages(i + 1 + offset, doc, 1, doc.getPageCount(), 0, null); //insert article to the current document
                doc.close();

                if (this.listener != null) {
                    this.listener.onItemAdded(item);                        //perform page callback
                }

                // remaining counts articles not yet inserted. A placeholder page does not decrement
                // it.
                remaining--;                                                   //decrement remaining article count
            } catch (PDFNetException e) {                                    //PDF-Tron failed to open the file
                // If the file check fails, currentPage drops by the articles still pending and the
                // batch stops. For example, start 0, end 5, failing at 3: remaining 2, currentPage 3.
                if (!PdfPage.checkFile(item.getFilePath(), item.getFileName(), false)) {
                    view.currentPage -= remaining;                                   //decrement number of pages to be added
                    break;
                } else {
                    // If the file checks out but could not be opened, a blank page the size of
                    // page 1 takes the article's place.
                    try {
                        PDFDoc doc = new PDFDoc();                      //create a new empty document in place of the article
                        Page page = document.pageCreate(document.getPage(1).getVisibleContentBox());    //create a page with the size same as the first page and add to document created
                        view.fillPage(page, 0, 0, 0);
                        doc.pagePushFront(page);
                        document.insertPages(i + 1 + offset, doc, 1, doc.getPageCount(), 0, null);     //insert created pages to article's place
                        doc.close();
                    } catch (PDFNetException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        }

        view.updatePageLayout();                                        //calculate view layout for current document

        // Only a batch that reaches the last article without breaking saves the copy and posts
        // FinishTask.
        if (view.currentPage >= itemCount) {                            //all articles are added
            try {
                view.cacheEnabled = true;
                if (!view.preview) {
                    savePreviewPdf(document, itemCount, issueId);         //save the merged document to the file system
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // finally posts FinishTask even when saving fails.
                view.post(new FinishTask(this));
            }
        }

        if (Analytics.trackingKey.isEmpty()) {
            Analytics.stopTracking();
        } else {
            Analytics.stopTracking(Analytics.trackingKey);
        }
    }
}
