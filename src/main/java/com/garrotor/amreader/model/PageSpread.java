package com.garrotor.amreader.model;

/** Two facing pages; an edge spread holds one page only. */
public class PageSpread {
    private Article2 leftPage, rightPage;
    private boolean edge;

    public Article2 getLeftPage() { return leftPage; }
    public void setLeftPage(Article2 page) { leftPage = page; }
    public Article2 getRightPage() { return rightPage; }
    public void setRightPage(Article2 page) { rightPage = page; }
    public boolean isEdge() { return edge; }
    public void setEdge(boolean edge) { this.edge = edge; }
}
