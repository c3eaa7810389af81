// Stand-in for PDFTron PDFNet's pdftron.PDF.PDFViewCtrl: a plain view that holds the document and current page, names the page(s) shown, turns pages on a swipe.
package pdftron.PDF;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import pdftron.Common.PDFNetException;

public class PDFViewCtrl extends View {

    public interface PageChangeListener {
        void onPageChange(int oldPage, int curPage, int state);
    }

    public interface ToolManager {
        boolean onSingleTapConfirmed(MotionEvent e);
    }

    private PDFDoc doc;
    private int currentPage;
    private int presentationMode = 1;
    private int background = Color.WHITE;
    private PageChangeListener pageChangeListener;
    private ToolManager toolManager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    // Settings only a real renderer uses, kept as given.
    long cacheSize;
    boolean caching, highlightFields, drawAnnotations;
    double minZoom, maxZoom;

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().density);
        // Unlike PDFViewCtrl, which renders page content and supports zooming and scrolling, this
        // stub only turns pages on a horizontal fling and passes single taps on.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return toolManager != null && toolManager.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) <= Math.abs(vy)) {
                    return false;
                }
                return vx < 0 ? gotoNextPage() : gotoPreviousPage();
            }
        });
    }

    public void setToolManager(ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    public void setPageChangeListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setDoc(PDFDoc doc) throws PDFNetException {
        this.doc = doc;
        changePage(doc != null && doc.getPageCount() > 0 ? 1 : 0);
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public void closeDoc() {
        doc = null;
        currentPage = 0;
        showPages();
    }

    public int getPageCount() {
        try {
            return doc == null ? 0 : doc.getPageCount();
        } catch (PDFNetException e) {
            return 0;
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean setCurrentPage(int page) {
        if (page < 1 || page > getPageCount()) {
            return false;
        }
        changePage(page);
        return true;
    }

    /** 1 shows one page, 3 shows facing pages with the odd page on the left. */
    public void setPagePresentationMode(int mode) {
        presentationMode = mode;
        showPages();
    }

    private int step() {
        return presentationMode == 3 ? 2 : 1;
    }

    private int firstShown() {
        return presentationMode == 3 && currentPage % 2 == 0 ? currentPage - 1 : currentPage;
    }

    public boolean gotoNextPage() {
        return setCurrentPage(firstShown() + step());
    }

    public boolean gotoPreviousPage() {
        return setCurrentPage(Math.max(1, firstShown() - step()));
    }

    private void changePage(int page) {
        int old = currentPage;
        currentPage = page;
        showPages();
        if (old != page && pageChangeListener != null) {
            pageChangeListener.onPageChange(old, page, 1);
        }
    }

    /** What the view shows: "Page 3", or "Pages 3-4" for facing pages. */
    public String getShownPagesText() {
        if (currentPage < 1) {
            return "";
        }
        int first = firstShown();
        int last = Math.min(first + step() - 1, getPageCount());
        return last > first ? "Pages " + first + "-" + last : "Page " + first;
    }

    public void updatePageLayout() {
        showPages();
    }

    // Internal redraw: subclasses override updatePageLayout, which the view itself does not call.
    private void showPages() {
        setContentDescription(getShownPagesText());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws blank page outlines and a page label, not the PDF content that PDFViewCtrl
        // renders.
        canvas.drawColor(background);
        String text = getShownPagesText();
        if (text.isEmpty()) {
            return;
        }
        int pages = text.startsWith("Pages") ? 2 : 1;
        float margin = getWidth() / 20f, width = (getWidth() - 2 * margin) / pages;
        for (int i = 0; i < pages; i++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(margin + i * width, margin, margin + (i + 1) * width, getHeight() - margin, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawRect(margin + i * width, margin, margin + (i + 1) * width, getHeight() - margin, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        background = transparent ? Color.TRANSPARENT : Color.rgb(r, g, b);
        invalidate();
    }

    /**
     * The limits are stored but never applied, unlike PDFViewCtrl, which keeps zoom within them.
     */
    public void setZoomLimits(int mode, double min, double max) {
        minZoom = min;
        maxZoom = max;
    }

    public void setRenderedContentCacheSize(long megabytes) {
        cacheSize = megabytes;
    }

    public void setCaching(boolean enabled) {
        caching = enabled;
    }

    public void setHighlightFields(boolean highlight) {
        highlightFields = highlight;
    }

    public void setDrawAnnotations(boolean draw) {
        drawAnnotations = draw;
    }

    /**
     * This and the following methods up to resume have empty bodies, so thumbnails, spacing,
     * sliding speed, progressive rendering, memory purging and pausing do nothing here, unlike in
     * PDFViewCtrl.
     */
    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean useDiskCache, int maxSideSize, long maxCacheSize, double cacheFraction) {
    }

    public void setPageSpacing(int horizontal, int vertical, int horizontalPadding, int verticalPadding) {
    }

    public void setBuiltInPageSlidingSpeed(int speed, int distance) {
    }

    public void setProgressiveRendering(boolean enabled, int initialDelay, int interval) {
    }

    public void purgeMemory() {
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Only closes the document, unlike PDFViewCtrl, which also frees its native resources.
     */
    public void destroy() {
        closeDoc();
    }
}
