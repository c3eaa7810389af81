/*
 * PageSetTask posts this to the view. It sets the view's current page to the task's page, raising
 * page 0 to 1 first.
 */
package com.garrotor.amreader.view;

/**
 * Runnable object for updating currently viewed page index
 */
class PageSetRunnable implements Runnable {
    final PageSetTask task;

    PageSetRunnable(PageSetTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        if (this != null) {
            if (task.page == 0) {
                task.page++;
            }

            task.view.setCurrentPage(task.page);
        }
    }
}
