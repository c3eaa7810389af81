package com.garrotor.amreader.model;

/** PageSpread under the names IssueDetailActivity uses. */
public class PagePair extends PageSpread {
    public Article2 getLeft() { return getLeftPage(); }
    public void setLeft(Article2 page) { setLeftPage(page); }
    public Article2 getRight() { return getRightPage(); }
    public void setRight(Article2 page) { setRightPage(page); }
    public void setSingle(boolean single) { setEdge(single); }
}
