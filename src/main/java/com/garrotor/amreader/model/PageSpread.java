/*
 * Holds the left and right page of a spread plus the edge flag; both pages start null and edge
 * starts false.
 */
package com.garrotor.amreader.model;

/** Two facing pages; an edge spread holds one page only. */
public class PageSpread {
    private PdfPage leftPage, rightPage;
    private boolean edge;

    public PdfPage getLeftPage() { return leftPage; }
    public void setLeftPage(PdfPage page) { leftPage = page; }
    public PdfPage getRightPage() { return rightPage; }
    public void setRightPage(PdfPage page) { rightPage = page; }
    public boolean isEdge() { return edge; }
    public void setEdge(boolean edge) { this.edge = edge; }
}
