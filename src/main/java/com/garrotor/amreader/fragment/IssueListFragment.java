/*
 * Shows the mobile issue list and takes an issue from a tap to the reader. A tap opens
 * IssueDetailActivity. When an issue has loaded, it is cached under "issue" plus its id, made the
 * application's current issue, and handed to the controller as a download event, while the list
 * marks it as downloading. A loaded issue without PDFs outside text mode is instead dropped from
 * the download queue and reported as unavailable. A finished download's Bundle goes to
 * listener.openReader, and onDestroy detaches the handlers from the controller.
 */
package com.garrotor.amreader.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ReadingMode;
import com.garrotor.amreader.activity.IssueDetailActivity;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.util.DialogUtil;
import com.garrotor.amreader.view.BannerView;
import com.garrotor.amreader.view.issuelist.MobileIssueListView;

public class IssueListFragment extends BaseIssueFragment {
    /**
     * Every constructor call overwrites this, so it holds the most recently built fragment,
     * including one the framework recreates.
     */
    public static IssueListFragment instance;
    private static String TAG = IssueListFragment.class.getSimpleName();

    public IssueListFragment() {
        instance = this;
    }

    public static IssueListFragment getInstance() {
        // A fragment is created only when none has been built yet; otherwise the last one built is
        // returned.
        if (instance == null) {

            instance = new IssueListFragment();
        }
        return instance;
    }

    @Override
    public void onReady() {
        issueListView.setLoading(false);
    }

    /** Opens the issue in IssueDetailActivity, whose result (request 1) BaseIssueFragment reads; only that issue reopens at its page. */
    @Override
    protected void openIssue(String issueId) {
        // Null or empty ids open nothing. Example: with selectedIssueId "A" and pdfIndex 5,
        // opening "A" passes PdfIndex 5, while opening "B" passes 1.
        if (issueId != null && issueId.length() > 0) {
            startActivityForResult(new Intent(getActivity(), IssueDetailActivity.class)
                    .putExtra("issueId", issueId).putExtra("PdfIndex", issueId.equals(selectedIssueId) ? pdfIndex : 1), 1);
        }
    }

    @Override
    public void onIssueStarted(String issueId) {
    }

    @Override
    public void onIssueLoaded(Issue issue, BillingResult result) {
        if (issue != null) {
            String issueId = issue.getId();
            // In text mode the download starts whether or not the issue has PDFs; other modes need
            // getPdfs to be non-null.
            if (ReadingMode.TEXT_MODE == AppConfig.readingMode) {
                // The "issue" plus id key is the one ReaderFragment.loadIssue reads before it asks
                // the controller.
                ReaderApplication.getInstance().putCache("issue" + issue.getId(), issue);
                ReaderApplication.getInstance().setCurrentIssue(issue);
                startDownload(issue);
            } else {

                if (issue.getPdfs() != null) {
                    ReaderApplication.getInstance().putCache("issue" + issue.getId(), issue);
                    ReaderApplication.getInstance().setCurrentIssue(issue);
                    startDownload(issue);
                } else {
                    Log.e(TAG, "ActionGetIssue, success, no pdfs, issuedId " + result.getMessage());
                    ReaderApplication.getInstance().showMessage(result.getMessage());
                    // Only an issue still in the download queue is removed from it and from the
                    // list's download display.
                    if (ReaderApplication.getInstance().getDownloadQueue().contains(issueId)) {
                        ReaderApplication.getInstance().removeFromDownloadQueue(issueId);
                        issueListView.removeDownload(issueId);
                    }
                    issueListView.refreshIssue(issue.getId());
                    DialogUtil.showIssueUnavailableDialog(getActivity(), issue.getName());

                }
            }
        }
    }

    /** The item follows the download; a partial issue (a preview) loads through event 32. */
    private void startDownload(Issue issue) {
        issueListView.setDownloadingIssue(issue.getId());
        controller.handleEvent(ReaderApplication.getInstance().getPartialIssues().contains(issue.getId()) ? 32 : 0, null, issue);
    }

    @Override
    protected void onIssueDownloaded(Bundle args) {
        listener.openReader(args);
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState) {

        // Defines a xml layout for the fragment
        View mainView = inflater.inflate(ReaderApplication.resources.getIdentifier("zinio_home_screen_mobile", "layout", ReaderApplication.packageName), null);

        issueListView = (MobileIssueListView) mainView.findViewById(ReaderApplication.resources.getIdentifier("issue_list_view_mobile", "id",
                ReaderApplication.packageName));
        // The list sends its events to the same controller that startDownload uses.
        issueListView.setController(controller);
        bannerView = (BannerView) mainView.findViewById(ReaderApplication.resources.getIdentifier("banner_view_mobile", "id",
                ReaderApplication.packageName));
        // Banners are read from the database each time the view is created.
        bannerList = ReaderApplication.database.getBanners();
        bannerView.setBanners(bannerList, this);


        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both calls are skipped when no controller was set.
        if (controller != null) {
            controller.removeHandler(handler);
            controller.clearHandlers();
        }
    }
}
