// Stand-in for PDFTron PDFNet's pdftron.PDF.PageIterator: points at one page of a document.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Cannot advance or give its page, unlike PDFNet's PageIterator.
 */
public class PageIterator {
    final PDPage page;

    PageIterator(PDPage page) {
        this.page = page;
    }
}
