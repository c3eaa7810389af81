// Stand-in for PDFTron PDFNet's pdftron.PDF.ElementBuilder: makes rectangle and image elements.
package pdftron.PDF;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;

public class ElementBuilder {

    /**
     * Empty here, though PDFNet's pathBegin starts a new vector path.
     */
    public void pathBegin() throws PDFNetException {
    }

    public Element createRect(double x, double y, double width, double height) throws PDFNetException {
        return new Element(new double[] { x, y, width, height }, null, null);
    }

    public Element createImage(Image image, Matrix2D matrix) throws PDFNetException {
        return new Element(null, image, matrix);
    }
}
