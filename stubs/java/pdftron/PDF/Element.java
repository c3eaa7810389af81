// Stand-in for PDFTron PDFNet's pdftron.PDF.Element: a rectangle path or a placed image, drawn by ElementWriter.
package pdftron.PDF;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;

public class Element {
    final double[] rect;
    final Image image;
    final Matrix2D matrix;
    boolean fill, stroke, clip;
    private final GState gstate = new GState();

    Element(double[] rect, Image image, Matrix2D matrix) {
        this.rect = rect;
        this.image = image;
        this.matrix = matrix;
    }

    public void setPathFill(boolean fill) throws PDFNetException {
        this.fill = fill;
    }

    public void setPathStroke(boolean stroke) throws PDFNetException {
        this.stroke = stroke;
    }

    /**
     * Recorded, but ElementWriter never clips, unlike PDFNet.
     */
    public void setPathClip(boolean clip) throws PDFNetException {
        this.clip = clip;
    }

    public GState getGState() throws PDFNetException {
        return gstate;
    }
}
