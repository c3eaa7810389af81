/*
 * Each accessor delegates to PageSpread, so both views of one object always agree; setSingle
 * writes the edge flag.
 */
package com.garrotor.amreader.model;

/** PageSpread under the names IssueDetailActivity uses. */
public class PagePair extends PageSpread {
    public PdfPage getLeft() { return getLeftPage(); }
    public void setLeft(PdfPage page) { setLeftPage(page); }
    public PdfPage getRight() { return getRightPage(); }
    public void setRight(PdfPage page) { setRightPage(page); }
    public void setSingle(boolean single) { setEdge(single); }
}
