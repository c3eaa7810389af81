/*
 * Loads a password-protected issue into a PDFTron viewer, building the document from its article
 * files in the background. Both constructors run configureViewer, which sets the rendering, cache,
 * zoom and theme options and creates a one-thread executor. Every loading method then hands a task
 * object to postTask, so tasks run one at a time in the order they were queued. Once the executor
 * is shut down, postTask drops new tasks without notice. loadIssue opens the first article into
 * mainDoc, can capture a cover preview, and queues the build of the other articles.
 * updatePageLayout attaches mainDoc to the control on the UI thread the first time a layout is
 * requested.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.PageCallback;
import com.garrotor.amreader.image.ImageLoader;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.PageToolManager;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.model.SingleTapConfirmedListener;
import com.garrotor.amreader.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pdftron.Common.PDFNetException;
import pdftron.PDF.ColorPt;
import pdftron.PDF.ColorSpace;
import pdftron.PDF.Element;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

public class AMPDFView extends PDFViewCtrl {
    /**
     * memoryTracker reposts itself at this interval in milliseconds, so it checks every 3 s.
     */
    private final int memoryCheckDelay = 3000;
    /**
     * When used memory reaches this percent of the heap limit, purgeMemory is called.
     */
    private final int lowMemoryPercent = 40;
    private final String tag = getClass().getSimpleName();
    final Handler handler = new Handler();
    // Logs memory usage and purges the render cache when usage gets high
    private Runnable memoryTracker = new Runnable() {
        public void run() {
            try {
                // Check memory
                Log.e("PDFView",
                        "max: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + "\n"
                                + "total: " + (Runtime.getRuntime().totalMemory() / 1024 / 1024) + "\n"
                                + "free: " + (Runtime.getRuntime().freeMemory() / 1024 / 1024));
                // Example: a 256 MB heap limit gives 256*40/100 = 102.4 MB. Used memory is the
                // heap the VM holds minus its free part, so 150 MB total with 30 MB free is 120 MB
                // used, and the render cache is purged.
                long criticalMemoryThresholdLevel =
                        Runtime.getRuntime().maxMemory() * lowMemoryPercent / 100;
                long currentlyUsedMemoryLevel = Runtime.getRuntime().totalMemory() -
                        Runtime.getRuntime().freeMemory();
                if (currentlyUsedMemoryLevel >= criticalMemoryThresholdLevel) {
                    Log.e("PDFView onLowMemory", "memoryTracker =========================");
                    purgeMemory();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This sits outside the try, so the check repeats every memoryCheckDelay ms even when
            // a pass throws.
            handler.postDelayed(this, memoryCheckDelay);
        }
    };
    /**
     * These are passed to setBuiltInPageSlidingSpeed in configureViewer.
     */
    private final int slidingSpeed = 3500, slidingDistance = 450;
    boolean preview = false;
    public int currentPage = 0;
    boolean readOnly = false;
    public boolean cacheEnabled = false;
    ExecutorService executor;
    PDFDoc mainDoc;
    PageReadyCallback listener;
    ProgressBar loadingDialog;
    private PageToolManager toolManager;

    public AMPDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureViewer();
    }

    public AMPDFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureViewer();
    }

    /**
     * Tasks are dropped without notice before configureViewer has run or after destroy has shut
     * the executor down. The executor has a single thread, so queued tasks run strictly one after
     * another in submission order.
     */
    private void postTask(Runnable task) {
        if (executor != null && !executor.isShutdown()) {
            executor.submit(task);
        }
    }

    /**
     * Draws one rectangle that covers the whole page, filled and stroked with the same device-RGB
     * color, and appends it to the page's content through ElementWriter. begin must come before
     * the write and end after it, or the content is not committed.
     */
    final void fillPage(Page page, int r, int g, int b) throws PDFNetException {
        ElementBuilder builder = new ElementBuilder();
        ElementWriter writer = new ElementWriter();

        writer.begin(page);

        builder.pathBegin();
        Element element = builder.createRect(0, 0, page.getPageWidth(), page.getPageHeight());
        element.setPathFill(true);
        element.setPathStroke(true);
        element.setPathClip(false);

        element.getGState().setFillColorSpace(ColorSpace.createDeviceRGB());
        element.getGState().setStrokeColorSpace(ColorSpace.createDeviceRGB());
        element.getGState().setStrokeColor(new ColorPt(r, g, b));
        element.getGState().setFillColor(new ColorPt(r, g, b));

        writer.writePlacedElement(element);
        writer.end();
    }

    /**
     * Builds a preview image only when the issue folder holds no preview file yet. The container
     * view is filled on the UI thread, given time to draw, and captured into a bitmap. Then the
     * image task and the build task are queued, in that order, so the image task always runs
     * first.
     */
    final private void showPreview(final ViewGroup previewView, final Issue issue, final ArrayList<PdfPage> articles, final String[] pass, final int start, final int resume, final int pageStart, final PageCallback listener) {
        // The delay stays 0 when a preview file exists, so the tasks are queued on the next UI
        // loop pass with a null bitmap.
        int delay = 0;
        final File previewFile = new File((PdfPage.getIssueFolder(issue.getId()) + AppConfig.previewFileName));
        //Try to generate a preview
        if (!previewFile.exists()) {
            final ImageView previewImage = (ImageView) previewView.findViewById(ReaderApplication.resources.getIdentifier("preview_image", "id", ReaderApplication.packageName));
            final TextView headerMenuText = (TextView) previewView.findViewById(ReaderApplication.getResourceId("header_menu_text1", "id"));
            final TextView previewEdition = (TextView) previewView.findViewById(ReaderApplication.getResourceId("preview_edition_text", "id"));
            post(new Runnable() {
                @Override
                public void run() {
                    headerMenuText.setText(AppConfig.previewHeaderTitle);
                    previewEdition.setText(issue.getName().toUpperCase(Locale.getDefault()) + " - " + getContext().getString(ReaderApplication.getResourceId("preview_edition_text", "string")));
                    // Falls back to the thumbnail when the issue has no cover file.
                    String coverFileName = issue.getCoverFile() != null ? issue.getCoverFile() : issue.getThumbnailFile();
                    String thumbUri = ReaderApplication.getInstance().getBaseUrl() + "/issue/" + issue.getId() + "/" + FileUtil.formatFileName(coverFileName);
                    ImageLoader imageLoader = new ImageLoader(getContext(), 1000);
                    imageLoader.displayImage(thumbUri, previewImage, true);
                    //Set the dimensions of the container view to match those of the pdf page
                    try {
                        Page page = mainDoc.getPage(1);

                        Rect pageBox = page.getVisibleContentBox();
                        int width = (int) pageBox.getWidth();
                        int height = (int) pageBox.getHeight();
                        int maxHeight = ReaderApplication.getInstance().isLandscape() ? ReaderApplication.getInstance().getScreenHeight() : ReaderApplication.getInstance().getScreenWidth();
                        // Example: a 600x800 content box on a landscape screen 1080 px high. Since
                        // 600 < 1080, the height becomes 1080 and the width (1080/800)*600 = 810,
                        // which keeps the page's aspect ratio.
                        if (width < maxHeight) {
                            maxHeight = ReaderApplication.getInstance().isLandscape() ? ReaderApplication.getInstance().getScreenHeight() : ReaderApplication.getInstance().getScreenWidth();
                            width = (int) ((maxHeight / pageBox.getHeight()) * pageBox.getWidth());
                            height = maxHeight;
                        }
                        previewView.getLayoutParams().width = width;
                        previewView.getLayoutParams().height = height;
                    } catch (PDFNetException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Gives the cover image and the resized layout one second to appear before the view is
            // captured.
            delay = 1000;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap previewBitmap = null;
                // The file is checked again after the delay; when it exists, the bitmap stays
                // null.
                if (!previewFile.exists()) {
                    previewView.setDrawingCacheEnabled(true);
                    // createBitmap throws for a zero width or height, so the container must have
                    // been laid out by this point.
                    previewBitmap = Bitmap.createBitmap(previewView.getWidth(), previewView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas bitmapCanvas = new Canvas(previewBitmap);
                    previewView.draw(bitmapCanvas);
                }
                // Both tasks go to the single executor, so the document build starts only after
                // the image task finishes.
                postTask(new ImagePageTask(AMPDFView.this, previewBitmap, mainDoc, issue.getId()));
                postTask(new DocumentBuildTask(AMPDFView.this, mainDoc, issue.getId(), articles, pass, start, resume, pageStart, listener));
            }
        }, delay);
    }

    /**
     * Queued behind any earlier tasks.
     */
    public void loadDocument() {
        postTask(new PageInsertTask(AMPDFView.this, mainDoc, false, true));
    }

    public void loadPage(int position) {
        postTask(new PageSetTask(AMPDFView.this, position));
    }

    /**
     * A fresh load (mainDoc null and start 0) opens article 0 here and continues from article 1.
     * Otherwise mainDoc is used as it is, and the build starts at start.
     */
    public void loadIssue(final ViewGroup previewView, final Issue issue, final ArrayList<PdfPage> articles, final String[] pass, int start, final int resume, final int pageStart, final PageCallback listener) {

        boolean issueLoaded = false;
        if (mainDoc == null && start == 0) {
            try {
                // Caching is turned on only when resume is at or past the article count. For
                // example, with 5 articles, resume 5 enables it and resume 3 does not.
                openDocument(articles.get(start).getFilePath(), pass, resume >= articles.size());

                // Continue after the first article, which is now open
                ++start;
                // Queued before the build task, so it runs first.
                if (pageStart == 2) {
                    postTask(new PageInsertTask(AMPDFView.this, mainDoc, false, false));
                }
                // When showPreview takes over, it queues the build task itself after the preview,
                // so the direct queueing below is skipped.
                if (preview && cacheEnabled) {
                    issueLoaded = true;
                    showPreview(previewView, issue, articles, pass, start, resume, pageStart, listener);
                }
            } catch (PDFNetException e) {
                // If opening throws, start is not advanced and issueLoaded stays false, so the
                // build task is still queued, starting from article 0.
                e.printStackTrace();
            }
        }
        if (!issueLoaded) {
            postTask(new DocumentBuildTask(AMPDFView.this, mainDoc, issue.getId(), articles, pass, start, resume, pageStart, listener));
        }
    }

    /**
     * Adopts a document that is already open, so loadIssue skips opening the first article and
     * builds from start.
     */
    public void openIssue(ViewGroup previewView, PDFDoc doc, final Issue issue, final ArrayList<PdfPage> articles, final String[] pass, final int start, final int resume, final int pageStart, final PageCallback listener) {
        mainDoc = doc;
        loadIssue(previewView, issue, articles, pass, start, resume, pageStart, listener);
    }

    /**
     * passList needs at least two entries. The password at index 1 is tried first, and index 0
     * only if that fails; the result of the second attempt is not checked.
     */
    public void openDocument(String docPath, String[] passList, boolean cacheEnabled) throws PDFNetException {
        mainDoc = new PDFDoc(docPath);
        if (!mainDoc.initStdSecurityHandler(passList[1]))
            mainDoc.initStdSecurityHandler(passList[0]);

        // Set only after the document opens, so it stays unchanged if opening throws.
        this.cacheEnabled = cacheEnabled;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Queues a PageTrimTask behind any pending loading work.
     */
    public void loadAnnotations() {
        postTask(new PageTrimTask(this, mainDoc, false, true));
    }

    //
    // Lifecycle overrides
    //
    @Override
    public void destroy() {
        super.destroy();
        // shutdown lets tasks already queued finish, but postTask ignores any new ones from then
        // on.
        if (executor != null) {
            executor.shutdown();
        }
    }

    public PDFDoc getMainDoc() {
        return mainDoc;
    }

    public void setIsPreview(boolean flag) {
        preview = flag;
    }

    public void setListener(PageReadyCallback listener) {
        this.listener = listener;
    }

    public void setLoadingDialog(ProgressBar progress) {
        loadingDialog = progress;
    }

    public void setOnSingleTapConfirmed(SingleTapConfirmedListener singleTap) {
        // toolManager is created in configureViewer, which both constructors call, so it is
        // already set here.
        toolManager.setSingleTapListener(singleTap);
    }

    /**
     * Must run before any loading call, because it creates the executor that postTask relies on.
     */
    private void configureViewer() {
        // Tool manager
        toolManager = new PageToolManager(this);
        setToolManager(toolManager);
        // Set cache
        long maxMemory = Runtime.getRuntime().maxMemory() / 1048576L / 3;
        setRenderedContentCacheSize(maxMemory);
        setCaching(true);
        // Set thumb slider
        setupThumbnails(false, true, true, 0, 50, 0.1);
        // Highlight form fields
        setHighlightFields(true);
        // Min zoom (zoom out) and max zoom (zoom in)
        setZoomLimits(2, 1, 4);
        // Page even spacing
        setPageSpacing(0, 0, 0, 0);
        // Page background color
        if (AppConfig.theme == AppConfig.darkTheme) {
            // Dark grey client background for the dark theme, white for any other theme.
            setClientBackgroundColor(51, 51, 51, false);
        } else {
            setClientBackgroundColor(255, 255, 255, false);
        }
        setDrawAnnotations(false);
        // Scroller
        setBuiltInPageSlidingSpeed(slidingSpeed, slidingDistance);
        setProgressiveRendering(false, 500, 100);
        // Async tasks
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public void updatePageLayout() {
        // Runs on the UI thread. While no document is attached, a layout request attaches mainDoc
        // instead of laying out. Callers are background threads, and View.post from another thread
        // loses the runnable when the view is attached meanwhile, so it is handed over on the UI thread.
        final Runnable layout = new Runnable() {

            @Override
            public void run() {
                if (AMPDFView.this != null) {
                    if (getDoc() == null) {
                        try {
                            setDoc(mainDoc);
                        } catch (PDFNetException e) {
                            e.printStackTrace();
                        }
                    } else {
                        AMPDFView.super.updatePageLayout();
                    }
                }
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                post(layout);
            }
        });

    }
}
