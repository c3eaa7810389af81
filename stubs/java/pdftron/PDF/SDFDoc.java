// Stand-in for PDFTron PDFNet's pdftron.PDF.SDFDoc: the low-level side of a PDFDoc, here only its document.
package pdftron.PDF;

public class SDFDoc {
    final PDFDoc doc;

    SDFDoc(PDFDoc doc) {
        this.doc = doc;
    }
}
