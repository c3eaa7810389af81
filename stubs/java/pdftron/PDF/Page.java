// Stand-in for PDFTron PDFNet's pdftron.PDF.Page: one pdfbox page and the document that made it.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import pdftron.Common.PDFNetException;

public class Page {
    final PDFDoc owner;
    final PDPage page;

    Page(PDFDoc owner, PDPage page) {
        this.owner = owner;
        this.page = page;
    }

    public Rect getVisibleContentBox() throws PDFNetException {
        PDRectangle box = page.getCropBox();
        return new Rect(box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY());
    }

    private boolean turned() {
        return page.getRotation() % 180 != 0;
    }

    public double getPageWidth() throws PDFNetException {
        PDRectangle box = page.getCropBox();
        return turned() ? box.getHeight() : box.getWidth();
    }

    public double getPageHeight() throws PDFNetException {
        PDRectangle box = page.getCropBox();
        return turned() ? box.getWidth() : box.getHeight();
    }
}
