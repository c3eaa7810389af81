// Stand-in for PDFTron PDFNet's pdftron.Common.Matrix2D: an affine matrix (a b c d h v).
package pdftron.Common;

public class Matrix2D {
    final double a, b, c, d, h, v;

    public Matrix2D(double a, double b, double c, double d, double h, double v) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.h = h;
        this.v = v;
    }

    public org.apache.pdfbox.util.Matrix toPdfbox() {
        return new org.apache.pdfbox.util.Matrix((float) a, (float) b, (float) c, (float) d, (float) h, (float) v);
    }
}
