/*
 * DocumentBuildTask posts this to the view once all articles are added. It notifies the view's
 * listener and hides any loading view.
 */
package com.garrotor.amreader.view;

import android.view.View;

class FinishTask implements Runnable {
    final DocumentBuildTask task;

    FinishTask(DocumentBuildTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        task.view.listener.onPagesReady();

        if (task.view.loadingDialog != null) {
            task.view.loadingDialog.setVisibility(View.GONE);   //hide view loading dialog
        }
    }
}
