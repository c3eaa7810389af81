// Stand-in for PDFTron PDFNet's pdftron.PDF.GState: the colours an element is painted with.
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class GState {
    ColorSpace fillSpace, strokeSpace;
    ColorPt fill = new ColorPt(0, 0, 0), stroke = new ColorPt(0, 0, 0);

    /**
     * Stored but unused: ElementWriter always paints colours as RGB.
     */
    public void setFillColorSpace(ColorSpace space) throws PDFNetException {
        fillSpace = space;
    }

    public void setStrokeColorSpace(ColorSpace space) throws PDFNetException {
        strokeSpace = space;
    }

    public void setFillColor(ColorPt color) throws PDFNetException {
        fill = color;
    }

    public void setStrokeColor(ColorPt color) throws PDFNetException {
        stroke = color;
    }
}
