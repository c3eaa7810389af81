// Stand-in for PDFTron PDFNet's pdftron.PDF.ElementWriter: collects elements and appends them to the page's content on end().
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pdftron.Common.PDFNetException;

public class ElementWriter {
    private Page page;
    private final List<Element> elements = new ArrayList<Element>();

    public void begin(Page page) throws PDFNetException {
        this.page = page;
        elements.clear();
    }

    /**
     * Only queued: nothing reaches the page until end(), unlike PDFNet, which writes each element
     * as it comes.
     */
    public void writePlacedElement(Element element) throws PDFNetException {
        elements.add(element);
    }

    public void end() throws PDFNetException {
        if (page == null) {
            throw new PDFNetException("end() without begin()");
        }
        synchronized (page.owner) {
            try {
                PDPageContentStream out = new PDPageContentStream(page.owner.document(), page.page, PDPageContentStream.AppendMode.APPEND, true, true);
                for (Element e : elements) {
                    out.saveGraphicsState();
                    if (e.image != null) {
                        out.drawImage(e.image.image, e.matrix.toPdfbox());
                    } else {
                        GState g = e.getGState();
                        out.setNonStrokingColor(g.fill.x, g.fill.y, g.fill.z);
                        out.setStrokingColor(g.stroke.x, g.stroke.y, g.stroke.z);
                        out.addRect((float) e.rect[0], (float) e.rect[1], (float) e.rect[2], (float) e.rect[3]);
                        if (e.fill && e.stroke) {
                            out.fillAndStroke();
                        } else if (e.fill) {
                            out.fill();
                        } else if (e.stroke) {
                            out.stroke();
                        }
                    }
                    out.restoreGraphicsState();
                }
                out.close();
            } catch (IOException e) {
                throw new PDFNetException("cannot write page content", e);
            }
        }
        page = null;
        elements.clear();
    }
}
