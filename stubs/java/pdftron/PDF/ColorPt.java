// Stand-in for PDFTron PDFNet's pdftron.PDF.ColorPt: a colour of three components from 0 to 1.
package pdftron.PDF;

public class ColorPt {
    final float x, y, z;

    public ColorPt(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
    }
}
