/*
 * Library grid that recomputes spacing and item size from the screen width before each rebuild,
 * then sizes every new item through layoutItem.
 */
package com.garrotor.amreader.view.issuelist;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.view.issueitem.BaseIssueItem;
import com.garrotor.amreader.view.issueitem.TabletLatestIssueItem;

/**
 * The tablet library: a grid of issues, two columns in portrait and three in landscape, sized
 * from the screen width.
 */
public class TabletIssueListView extends IssueListAdapter {
    /**
     * Static, so other classes can read the last computed spacing; the values are zero until the
     * first refreshLayout.
     */
    public static int itemSpacing, edgeSpacing, itemPadding;
    private final Point itemSize = new Point();

    public TabletIssueListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getColumns() {
        return ReaderApplication.getInstance().isLandscape() ? 3 : 2;
    }

    @Override
    public void refreshLayout(boolean sizeChanged) {
        int width = ReaderApplication.getInstance().getScreenWidth();
        int columns = getColumns();
        // Spacing scales with the width: at 1200 px, itemSpacing, edgeSpacing and itemPadding are
        // 20, 40 and 30.
        itemSpacing = width / 60;
        edgeSpacing = width / 30;
        itemPadding = width / 40;
        // An item is two cover widths wide plus its margin; a cover is 2:3.
        itemSize.x = (width - 2 * edgeSpacing - columns * (itemSpacing + edgeSpacing / 2)) / (2 * columns);
        // Portrait example at width 1200 with 2 columns: x = (1200 - 80 - 2 × 40) / 4 = 260, and y
        // = 260 × 1.5 × the factor, which truncates to 461.
        itemSize.y = (int) (itemSize.x * 1.5f * 1.1827586f);
        // The sizes are set before super rebuilds, because each new item reads itemSize in
        // layoutItem.
        super.refreshLayout(sizeChanged);
    }

    @Override
    protected BaseIssueItem createItem(Context context) {
        return new TabletLatestIssueItem(context);
    }

    @Override
    protected void layoutItem(BaseIssueItem item) {
        item.setLayout(itemSize);
    }
}
