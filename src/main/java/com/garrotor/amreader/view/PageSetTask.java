package com.garrotor.amreader.view;

/**
 * Runnable object for updating currently viewed page index
 */
class PageSetTask implements Runnable {
    int page;
    final AMPDFView view;

    public PageSetTask(AMPDFView view, int page) {
        this.view = view;
        this.page = page;
    }

    @Override
    public void run() {
        // Posting to the view makes setCurrentPage run on the UI thread.
        view.post(new PageSetRunnable(this));
    }
}
