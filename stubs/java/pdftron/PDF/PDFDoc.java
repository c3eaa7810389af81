// Stand-in for PDFTron PDFNet's pdftron.PDF.PDFDoc: a PDF document whose work is done by pdfbox (one caller at a time).
package pdftron.PDF;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

import pdftron.Common.PDFNetException;

public class PDFDoc {
    private final File file;
    private PDDocument pd;

    public PDFDoc() throws PDFNetException {
        file = null;
        pd = new PDDocument();
    }

    /** Opens the file; an encrypted file stays locked until initStdSecurityHandler gets its password. */
    public PDFDoc(String path) throws PDFNetException {
        file = new File(path);
        if (!open("")) {
            pd = null;
        }
    }

    private boolean open(String password) throws PDFNetException {
        try {
            pd = PDDocument.load(file, password);
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            throw new PDFNetException("cannot open " + file, e);
        }
    }

    synchronized PDDocument document() throws PDFNetException {
        if (pd == null) {
            throw new PDFNetException("document is locked or closed");
        }
        return pd;
    }

    public synchronized boolean initStdSecurityHandler(String password) throws PDFNetException {
        return pd != null || (file != null && password != null && open(password));
    }

    public synchronized int getPageCount() throws PDFNetException {
        return document().getNumberOfPages();
    }

    public synchronized Page getPage(int number) throws PDFNetException {
        return new Page(this, pageAt(number));
    }

    private PDPage pageAt(int number) throws PDFNetException {
        if (number < 1 || number > getPageCount()) {
            throw new PDFNetException("no page " + number);
        }
        return document().getPage(number - 1);
    }

    public SDFDoc getSDFDoc() {
        return new SDFDoc(this);
    }

    public PageIterator getPageIterator(int number) throws PDFNetException {
        return new PageIterator(pageAt(number));
    }

    /** Copies pages first..last of src in front of page before (appended when before is past the end). */
    public void insertPages(int before, PDFDoc src, int first, int last, int flag, Object progress) throws PDFNetException {
        synchronized (src) {
            synchronized (this) {
                PDFCloneUtility cloner = new PDFCloneUtility(document());
                PDPageTree pages = document().getPages();
                PDPage next = before >= 1 && before <= getPageCount() ? pages.get(before - 1) : null;
                // The flag and progress are ignored, so bookmarks are never copied, unlike PDFNet,
                // where the flag can ask for them.
                for (int i = first; i <= last; i++) {
                    PDPage copy = copyPage(cloner, src.pageAt(i));
                    if (next != null) {
                        pages.insertBefore(copy, next);
                    } else {
                        pages.add(copy);
                    }
                }
            }
        }
    }

    /** A copy of a page owned by this document; inherited attributes are made the page's own, links are left out. */
    private static PDPage copyPage(PDFCloneUtility cloner, PDPage page) throws PDFNetException {
        COSDictionary dict = new COSDictionary(page.getCOSObject());
        dict.removeItem(COSName.PARENT);
        dict.removeItem(COSName.ANNOTS);
        dict.removeItem(COSName.B);
        dict.removeItem(COSName.STRUCT_PARENTS);
        dict.setItem(COSName.MEDIA_BOX, page.getMediaBox());
        dict.setItem(COSName.CROP_BOX, page.getCropBox());
        dict.setInt(COSName.ROTATE, page.getRotation());
        if (page.getResources() != null) {
            dict.setItem(COSName.RESOURCES, page.getResources());
        }
        try {
            return new PDPage((COSDictionary) cloner.cloneForNewDocument(dict));
        } catch (IOException e) {
            throw new PDFNetException("cannot copy page", e);
        }
    }

    public Page pageCreate(Rect box) throws PDFNetException {
        document();
        return new Page(this, new PDPage(box.toPdfbox()));
    }

    private PDPage own(Page page) throws PDFNetException {
        if (page.owner == this && page.page.getCOSObject().getDictionaryObject(COSName.PARENT) == null) {
            return page.page;
        }
        synchronized (page.owner) {
            return copyPage(new PDFCloneUtility(document()), page.page);
        }
    }

    public synchronized void pagePushFront(Page page) throws PDFNetException {
        PDPage own = own(page);
        PDPageTree pages = document().getPages();
        if (pages.getCount() == 0) {
            pages.add(own);
        } else {
            pages.insertBefore(own, pages.get(0));
        }
    }

    public synchronized void pagePushBack(Page page) throws PDFNetException {
        document().getPages().add(own(page));
    }

    public synchronized void pageRemove(PageIterator iterator) throws PDFNetException {
        document().getPages().remove(iterator.page);
    }

    /**
     * The flags are ignored and every save is a full rewrite, unlike PDFNet, whose flags choose
     * incremental, linearized or compacting saves.
     */
    public synchronized void save(String path, long flags, Object progress) throws PDFNetException {
        try {
            document().save(path);
        } catch (IOException e) {
            throw new PDFNetException("cannot save " + path, e);
        }
    }

    public synchronized void close() throws PDFNetException {
        if (pd != null) {
            try {
                pd.close();
            } catch (IOException e) {
                throw new PDFNetException("cannot close", e);
            }
            pd = null;
        }
    }
}
