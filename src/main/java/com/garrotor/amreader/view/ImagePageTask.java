package com.garrotor.amreader.view;

import android.graphics.Bitmap;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.model.PdfPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.Image;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

/**
 * Runnable class used to append a page showing an image to the end of a document
 */
class ImagePageTask implements Runnable {
    private Bitmap bitmap;
    private String issueId;
    private PDFDoc document;
    final AMPDFView view;

    /**
     * Public constructor
     * @param view view instance
     * @param bitmap page image, written to disk if no image file exists yet
     * @param document target document
     * @param issueId issue whose folder holds the image file
     */
    public ImagePageTask(AMPDFView view, Bitmap bitmap, PDFDoc document, String issueId) {
        this.view = view;
        this.bitmap = bitmap;
        this.document = document;
        this.issueId = issueId;
    }

    @Override
    public void run() {
        // The image file sits in the issue's folder, under a fixed file name.
        String filePath = PdfPage.getFolderPath(issueId) + AppConfig.pageImageFileName;
        File file = new File(filePath);

        // An existing file is reused and the bitmap is ignored. With no file and no bitmap, no
        // page is appended.
        if (!file.exists()) {
            if (bitmap == null) {
                return;
            }

            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // JPEG at quality 100. A failed write, thrown or reported by compress returning
                // false, is logged and its partial file deleted, and the code below still tries
                // to load the file.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                    throw new IOException("Page image not written: " + filePath);
                }
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
            }
        }

        try {
            // The document needs at least one page. Page numbers are 1-based.
            Rect rect = document.getPage(1).getVisibleContentBox();     //new page gets the same size as the first page of the document

            Image image = Image.create(document.getSDFDoc(), file.getAbsolutePath());
            ElementBuilder builder = new ElementBuilder();
            ElementWriter writer = new ElementWriter();
            Page page = document.pageCreate(rect);                      //create empty page with the size as determined above

            //fill the empty page with the image
            writer.begin(page);
            // Scales the image's unit square to the page width and height, so the image fills the
            // page and is stretched if the aspect ratios differ.
            writer.writePlacedElement(builder.createImage(image, new Matrix2D(rect.getWidth(), 0, 0, rect.getHeight(), 0, 0)));
            writer.end();

            document.pagePushBack(page);    //push the page created to the end of the document
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }
}
