// Stand-in for PDFTron PDFNet's pdftron.PDF.ColorSpace: only DeviceRGB is used.
package pdftron.PDF;

public class ColorSpace {

    private ColorSpace() {
    }

    public static ColorSpace createDeviceRGB() {
        return new ColorSpace();
    }
}
