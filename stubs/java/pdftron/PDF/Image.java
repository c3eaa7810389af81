// Stand-in for PDFTron PDFNet's pdftron.PDF.Image: an image XObject read from a file (JPEG) by pdfbox.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;

import pdftron.Common.PDFNetException;

public class Image {
    final PDImageXObject image;

    private Image(PDImageXObject image) {
        this.image = image;
    }

    public static Image create(SDFDoc doc, String path) throws PDFNetException {
        try {
            return new Image(PDImageXObject.createFromFile(path, doc.doc.document()));
        } catch (IOException e) {
            throw new PDFNetException("cannot read image " + path, e);
        }
    }
}
