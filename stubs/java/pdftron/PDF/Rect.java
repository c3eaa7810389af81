// Stand-in for PDFTron PDFNet's pdftron.PDF.Rect: a rectangle in PDF units.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Rect {
    final double x1, y1, x2, y2;

    public Rect(double x1, double y1, double x2, double y2) {
        this.x1 = Math.min(x1, x2);
        this.y1 = Math.min(y1, y2);
        this.x2 = Math.max(x1, x2);
        this.y2 = Math.max(y1, y2);
    }

    public double getWidth() {
        return x2 - x1;
    }

    public double getHeight() {
        return y2 - y1;
    }

    PDRectangle toPdfbox() {
        return new PDRectangle((float) x1, (float) y1, (float) getWidth(), (float) getHeight());
    }
}
