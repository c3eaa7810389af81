/*
 * Callback with no arguments for the end of a download task.
 */
package com.garrotor.amreader.view.issueitem;

/**
 * Called when a download task has finished.
 */
public interface DownloadCallback {
    void onDownloadFinished();
}
