/*
 * On a background thread, marks each issue in the given lists as purchased or not by checking its
 * id against the stored purchased ids, and saves every issue. Once all lists are done it calls the
 * callback on the main thread.
 */
package com.garrotor.amreader.task;

import android.os.AsyncTask;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.view.issueitem.DownloadCallback;

import java.util.ArrayList;

/**
 * Marks each issue of the list purchased or not from the stored purchases, saves it, then calls
 * back on the main thread.
 */
public class IssueListTask extends AsyncTask<IssueList, Void, Void> {
    private final DownloadCallback callback;

    public IssueListTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(IssueList... lists) {
        // Read once for all the lists; each issue then does a linear contains check against it.
        ArrayList<String> purchased = ReaderApplication.database.getPurchasedIssueIds();
        for (IssueList list : lists) {
            // Null lists and lists without issues are skipped, so a call with none still reaches
            // onPostExecute.
            if (list == null || list.getIssues() == null) {
                continue;
            }
            for (Issue issue : list.getIssues()) {
                issue.setPurchased(purchased.contains(issue.getId()));
                ReaderApplication.database.saveIssue(issue);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground, even when nothing was saved.
        callback.onDownloadFinished();
    }
}
