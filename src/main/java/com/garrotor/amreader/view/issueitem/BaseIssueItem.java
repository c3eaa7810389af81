/*
 * Base view for one library issue; subclasses supply the layout through initViews, applyColors and
 * setLayout, plus the two hooks. The constructors run init, which builds the views and wires every
 * button to onClick only if initViews set initialized. setData binds an Issue, loads its cover
 * through one loader shared by all items, and calls refreshState. refreshState works out the
 * item's state from the application's download sets and shows the matching layouts. onClick turns
 * each button tap into messages on the EventDispatcher given by setController.
 */
package com.garrotor.amreader.view.issueitem;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.download.IssueDownloader;
import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.image.ImageLoader;
import com.garrotor.amreader.model.Issue;


/**
 * One issue of the library: cover, name, state and price, with the buttons its state allows.
 * The buttons post the library's messages through the controller.
 */
public abstract class BaseIssueItem extends RelativeLayout implements View.OnClickListener {
    /**
     * Values returned by stateOf, which picks the first that applies in this order: downloading,
     * downloaded, preparing, then purchased or for sale.
     */
    public static final int STATE_PREPARING = 0, STATE_DOWNLOADED = 1, STATE_DOWNLOADING = 2, STATE_PURCHASED = 3,
            STATE_FOR_SALE = 4;
    /**
     * Shared by all items and created on the first setData, sized to half the screen width.
     */
    private static ImageLoader coverLoader;
    /** The store offers a subscription (the library asks it with the prices): issues for sale show Subscribe. */
    public static boolean subscriptionOffered;

    /**
     * While initialized is false, setData, refreshState and setProgress return early without
     * touching views.
     */
    protected boolean initialized, inflated;
    protected Issue model;
    protected EventDispatcher controller;
    protected ViewGroup issueLayout, downloadPrepareLayout, downloadInfoLayout, deleteLayout;
    protected RelativeLayout rightLayout, previewLayout, previewInfoLayout;
    protected ImageView frontImage;
    protected TextView monthText, downloadPercent, previewPercent;
    protected Button downloadButton, previewButton, subscribeButton, deleteButton;
    protected ProgressBar downloadProgress, previewProgress, deleteProgress;
    protected ImageButton cancelButton;

    public BaseIssueItem(Context context) {
        super(context);
        init(context);
    }

    public BaseIssueItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseIssueItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        initViews(context);
        applyColors();
        // initViews runs from the superclass constructor, before a subclass's own field
        // initializers, so it should keep its views in these inherited fields; listeners are
        // attached only if it set initialized.
        if (initialized) {
            downloadButton.setOnClickListener(this);
            previewButton.setOnClickListener(this);
            subscribeButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            frontImage.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            // The subclass's extra views get the same listener, and onClick sends any view it does
            // not recognise to its last branch.
            setButtonClickListener(this);
        }
    }

    protected abstract void initViews(Context context);

    protected abstract void applyColors();

    public abstract void setLayout(Point size);

    protected abstract void setSpecialViewsState(int viewState);

    protected abstract void setButtonClickListener(View.OnClickListener listener);

    public void setController(EventDispatcher controller) {
        this.controller = controller;
    }

    public Issue getIssue() {
        return model;
    }

    public void setData(Issue issue) {
        // The model is kept even when the views are not ready, so getIssue and onClick still see
        // it; a null issue leaves the views as they were.
        model = issue;
        if (!initialized || issue == null) {
            return;
        }
        monthText.setText(issue.getName());
        if (coverLoader == null) {
            coverLoader = new ImageLoader(getContext().getApplicationContext(), ReaderApplication.getInstance().getScreenWidth() / 2);
        }
        coverLoader.displayImage(issue.getCoverUrl(), frontImage, true);
        refreshState();
    }

    /** Free issues and bought ones are owned; the others are for sale. */
    public static boolean isOwned(Issue issue) {
        // An issue with a null or empty product id is free; any other issue is owned if it is
        // flagged purchased or its id is in the app's purchased set.
        return issue.isPurchased() || issue.getProductId() == null || issue.getProductId().isEmpty()
                || ReaderApplication.getInstance().getPurchasedIssueIds().contains(issue.getId());
    }

    public static int stateOf(Issue issue) {
        ReaderApplication app = ReaderApplication.getInstance();
        String id = issue.getId();
        if (app.getDownloadingIssues().contains(id)) {
            return STATE_DOWNLOADING;
        } else if (app.isIssueDownloaded(id) || (app.isPreviewLoaded(id) && !isOwned(issue))) {
            return STATE_DOWNLOADED;
        } else if (app.getPreparingIssues().contains(id)) {
            return STATE_PREPARING;
        }
        // For example, an issue with no product id that is not downloading, downloaded or
        // preparing gives STATE_PURCHASED.
        return isOwned(issue) ? STATE_PURCHASED : STATE_FOR_SALE;
    }

    public void refreshState() {
        if (!initialized || model == null) {
            return;
        }
        int state = stateOf(model);
        boolean forSale = !isOwned(model);
        // These are the base rules; setSpecialViewsState runs after them and can change the
        // subclass's own views.
        downloadButton.setVisibility(VISIBLE);
        downloadPrepareLayout.setVisibility(GONE);
        downloadInfoLayout.setVisibility(state == STATE_DOWNLOADING ? VISIBLE : GONE);
        // Delete shows only for a full download of an owned issue, so a loaded preview of an issue
        // for sale gets no delete button.
        deleteLayout.setVisibility(state == STATE_DOWNLOADED && !forSale ? VISIBLE : GONE);
        // The preview button shows only while nothing of a for-sale issue is loaded; once its
        // preview is loaded the state is DOWNLOADED and the button hides.
        previewLayout.setVisibility(state == STATE_FOR_SALE && model.hasPreview() ? VISIBLE : GONE);
        subscribeButton.setVisibility(forSale && subscriptionOffered ? VISIBLE : GONE);
        setSpecialViewsState(state);
        if (state == STATE_DOWNLOADED && forSale) {
            // A loaded preview is read and still bought.
            setSpecialViewsState(STATE_FOR_SALE);
        }
    }

    public void setProgress(int total, int done) {
        if (!initialized) {
            return;
        }
        // Percent of done over total, capped at 100: total 40 and done 10 give 25; a total of 0 or
        // less shows 0%, and integer division rounds down, so 2 of 3 shows 66%.
        int percent = total > 0 ? Math.min(100, done * 100 / total) : 0;
        downloadProgress.setProgress(percent);
        downloadPercent.setText(percent + "%");
    }

    @Override
    public void onClick(View v) {
        // Taps that come before setController or setData do nothing.
        if (controller == null || model == null) {
            return;
        }
        // Branches are tried in order, and the first matching view wins.
        if (v == downloadButton || v == previewButton) {
            // 22 marks the issue as preparing; 26 fetches it, and the downloader takes over: a
            // partial issue (a preview) through event 32, with its free pages only.
            ReaderApplication.getInstance().getPartialIssues().remove(model.getId());
            // The id is removed from the partial set first, so a full download after a preview is
            // no longer partial; only the preview button adds it back.
            if (v == previewButton) {
                ReaderApplication.getInstance().getPartialIssues().add(model.getId());
            }
            controller.handleEvent(22, null, model);
            controller.handleEvent(26, null, model.getId());
        } else if (v == subscribeButton) {
            controller.handleEvent(33, null, null);
        } else if (v == deleteButton || v == cancelButton) {
            // A cancelled download leaves the downloading set, so its end (finishIssue) marks nothing.
            ReaderApplication.getInstance().cancelDownloadingIssue(model.getId());
            IssueDownloader.deleteIssue(model.getId());
            // Both delete and cancel post 31 with no payload once the local copy has been removed.
            controller.handleEvent(31, null, null);
        } else if (v == frontImage) {
            // The cover opens the issue only when it is fully downloaded; a loaded preview alone
            // is not opened from here.
            if (ReaderApplication.getInstance().isIssueDownloaded(model.getId())) {
                controller.handleEvent(25, null, model.getId());
            }
        } else if (v.getId() == ReaderApplication.getResourceId("issue_item_buy_button", "id")) {
            controller.handleEvent(24, null, model);
        } else {
            // Any other wired view posts 23 with a bundle of the id, the name, and, under
            // isPreview, whether the issue is still unowned.
            Bundle args = new Bundle();
            args.putString("issueId", model.getId());
            args.putString("issueName", model.getName());
            args.putBoolean("isPreview", !isOwned(model));
            controller.handleEvent(23, null, args);
        }
    }
}
