/*
 * Builds and runs one tablet tile for the latest issue. initViews inflates a layout and looks up
 * each child view by resource name. applyColors and setLayout then style and size those views, and
 * setSpecialViewsState switches the download, preview, view and buy controls for a given state.
 * applyColors and setLayout both do nothing until initViews has set the initialized flag.
 * setLayout works out every size from the Point it is given plus the list's spacing constants, and
 * setData adds the issue description to what the base item shows.
 */
package com.garrotor.amreader.view.issueitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.LayoutSpec;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.view.ViewStyler;
import com.garrotor.amreader.view.issuelist.TabletIssueListView;

/**
 * Lays out an individual issue item, in an issue list.
 * Adds 'buy' function (button) to base issue item.
 */

public class TabletLatestIssueItem extends BaseIssueItem {

    /**
     * Container for the buy controls; setSpecialViewsState shows or hides it as a single unit
     * instead of hiding each button.
     */
    protected LinearLayout buyLayout;
    protected RelativeLayout operationLayout;
    protected Button viewButton, priceButton, buyButton;
    private   TextView issueDescription;
    /**
     * Computed in setLayout from the cover height and applied to every button row, so it holds 0
     * until setLayout has run.
     */
    private   int buttonHeight;
    public TabletLatestIssueItem(Context context) {
        super(context);
    }

    public TabletLatestIssueItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletLatestIssueItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Applies the colors to all the widgets
     */
    @Override
    protected void applyColors() {
        // Every widget field used below is assigned in initViews, so styling before that would hit
        // null views; the guard logs and skips instead.
        if (!initialized) {
            Log.e("TabletIssueItem", "setColorBackground failed. initialized=" + initialized);
            return;
        }

        LayoutSpec spec = ReaderApplication.getInstance().getLayoutSpec();
        // The filled action buttons take the primary/secondary pair, while the view and price
        // buttons on the next line take the same two colors in reverse order, so they stand apart
        // from the others.
        ViewStyler.styleButtons(spec.primaryColor, spec.secondaryColor, true, true, subscribeButton, downloadButton, previewButton, buyButton);
        ViewStyler.styleButtons(spec.secondaryColor, spec.primaryColor, true, false, viewButton, priceButton);
        ViewStyler.styleButtons(Color.TRANSPARENT, Color.WHITE, true, true, deleteButton);
        ViewStyler.styleProgressBar(spec.primaryColor, Color.TRANSPARENT, previewProgress);
        ViewStyler.styleProgressBar(spec.secondaryColor, Color.TRANSPARENT, downloadProgress);

        ViewStyler.styleTextViews(spec.secondaryColor, issueDescription, monthText, downloadPercent);
        ViewStyler.styleTextViews(spec.primaryColor, previewPercent);
        ViewStyler.styleViewGroups(spec.primaryColor,Color.TRANSPARENT,false,false,deleteLayout,downloadPrepareLayout,downloadInfoLayout);
        ViewStyler.styleViewGroups(spec.secondaryColor,Color.TRANSPARENT,true,false,previewInfoLayout);
        ViewStyler.styleViewGroups(spec.primaryColor,Color.TRANSPARENT,true,false, issueLayout, deleteLayout);
    }

    @Override
    protected void initViews(Context context){
        // The layout and every id are looked up by name at runtime through getIdentifier in the
        // application's package. A renamed resource therefore resolves to 0 and fails only when
        // this runs, not at compile time.
        LayoutInflater.from(context).inflate(ReaderApplication.resources.getIdentifier("zinio_issue_item_latest", "layout", ReaderApplication.packageName), this);
        issueLayout = (ViewGroup) findViewById(ReaderApplication.resources.getIdentifier("ln_zinio_issue_latest", "id", ReaderApplication.packageName));
        rightLayout = (RelativeLayout) findViewById(ReaderApplication.resources.getIdentifier("rlRight", "id", ReaderApplication.packageName));
        operationLayout = (RelativeLayout) findViewById(ReaderApplication.resources.getIdentifier("layout_operation_latest_issue", "id", ReaderApplication.packageName));
        frontImage = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("img_front_issue_latest", "id", ReaderApplication.packageName));
        monthText = (TextView) findViewById(ReaderApplication.resources.getIdentifier("tvMonth", "id", ReaderApplication.packageName));
        issueDescription = (TextView) findViewById(ReaderApplication.resources.getIdentifier("tvIssueDes", "id", ReaderApplication.packageName));
        downloadButton = (Button) findViewById(ReaderApplication.resources.getIdentifier("issue_item_download_button", "id", ReaderApplication.packageName));
        previewButton = (Button) findViewById(ReaderApplication.resources.getIdentifier("issue_item_preview_button", "id", ReaderApplication.packageName));
        subscribeButton = (Button) findViewById(ReaderApplication.resources.getIdentifier("issue_item_subcribe_button", "id", ReaderApplication.packageName));
        downloadPrepareLayout = (ViewGroup) findViewById(ReaderApplication.resources.getIdentifier("layout_download_prepare_item_home", "id", ReaderApplication.packageName));
        downloadInfoLayout = (ViewGroup) findViewById(ReaderApplication.resources.getIdentifier("layout_download_info_container_item_latest_home", "id", ReaderApplication.packageName));
        downloadProgress = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("pgb_download_progress_item_latest_home", "id", ReaderApplication.packageName));
        downloadPercent = (TextView) findViewById(ReaderApplication.resources.getIdentifier("tv_download_percent_item_latest_home", "id", ReaderApplication.packageName));
        previewLayout = (RelativeLayout) findViewById(ReaderApplication.resources.getIdentifier("rl_preview", "id", ReaderApplication.packageName));
        previewInfoLayout = (RelativeLayout) findViewById(ReaderApplication.resources.getIdentifier("layout_download_info_container_item_preview", "id", ReaderApplication.packageName));
        previewProgress = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("pgb_download_progress_item_preview_home_tablet", "id", ReaderApplication.packageName));
        previewPercent = (TextView) findViewById(ReaderApplication.resources.getIdentifier("tv_download_percent_item_preview_home_tablet", "id", ReaderApplication.packageName));

        deleteLayout = (ViewGroup) findViewById(ReaderApplication.resources.getIdentifier("layout_containner_delete_item_home", "id", ReaderApplication.packageName));
        deleteProgress = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("pb_delete_item_home", "id", ReaderApplication.packageName));
        deleteButton = (Button) findViewById(ReaderApplication.resources.getIdentifier("btn_delete_item_home", "id", ReaderApplication.packageName));
        cancelButton = (ImageButton) findViewById(ReaderApplication.resources.getIdentifier("btn_cancel_item_home", "id", ReaderApplication.packageName));
        buyLayout = (LinearLayout) findViewById(ReaderApplication.resources.getIdentifier("layout_buy_issue_latest_home_tablet", "id", ReaderApplication.packageName));
        viewButton = (Button) findViewById(ReaderApplication.resources.getIdentifier("issue_item_view_button", "id", ReaderApplication.packageName));
        priceButton = (Button) findViewById(ReaderApplication.resources.getIdentifier("issue_item_price_button", "id", ReaderApplication.packageName));
        buyButton = (Button) findViewById(ReaderApplication.resources.getIdentifier("issue_item_buy_button", "id", ReaderApplication.packageName));
        // Both flags are set only after every lookup has finished, so the initialized guards in
        // applyColors and setLayout pass only once all fields are assigned. If inflation throws,
        // the flags stay false.
        inflated = true;
        initialized = true;
    }

    /**
     * Sets the click listener of the buy and view buttons.
     */
    protected void setButtonClickListener(View.OnClickListener listener) {
        // The same listener is attached to both buttons, so it has to tell them apart by the
        // clicked view. Calling this before initViews would dereference null fields.
        buyButton.setOnClickListener(listener);
        viewButton.setOnClickListener(listener);
    }

    public void hide () {
        // GONE also removes the tile's space from the parent layout, unlike INVISIBLE.
        this.setVisibility(GONE);
    }

    public void show () {
        this.setVisibility(VISIBLE);
    }
    @Override
    public void setData(Issue issue) {
        super.setData(issue);
        // The description is copied only when the base class has left a non-null model; otherwise
        // the previous text stays.
        if(model != null)
            issueDescription.setText(model.getDescription());
    }
    /**
     * Sets the adjusted layout params of the widgets based on the screen width and height
     *
     * @param size width,height params from extender
     */
    @Override
    public void setLayout(Point size){
        if (!initialized) {
            Log.e("TabletIssueItem", "setColorBackground failed. initialized=" + initialized);
            return;
        }
        // Vertical gap in pixels, read by name, used below between the month text and the buttons
        // and between stacked buttons.
        int bottomMargin = getResources().getDimensionPixelSize(ReaderApplication.resources.getIdentifier("padding_vertical_buttons_issue_store_front", "dimen", ReaderApplication.packageName));

        // Worked example: with size.y = 300, imageHeight = (int)(253.6) = 253 and buttonHeight =
        // (int)(30.5) = 30.
        int imageWidth = size.x;
        // cover height and button height are fixed fractions of the item height
        int imageHeight = (int)(size.y / 1.1827586F);
        buttonHeight =   (int)(imageHeight * 0.12068965F);
        // The left margin is the item spacing plus roughly half the list's edge spacing; the cover
        // and the button column use half of this value as their own side margins.
        int marginLeft = TabletIssueListView.itemSpacing + ((int)(TabletIssueListView.edgeSpacing / 2 +0.5));
        int marginTop = TabletIssueListView.itemSpacing / 2;
        int width, height;// The size of the issue layout
        float ratio = 1;// The ratio on large screen
        // Large screens make the tile as wide as three covers plus two spacings; other screens use
        // two covers plus the left margin. Both use 16/17 of the given height, and multiplying
        // before dividing keeps precision, e.g. 340 * 16 / 17 = 320.
        if(ReaderApplication.screenSize.equals("large")) {
            width =  TabletIssueListView.itemSpacing * 2 + size.x * 3;
            height = size.y * 16 / 17;
        } else {
            width = size.x * 2 + marginLeft;
            height = size.y * 16 / 17;
        }
        if(ReaderApplication.screenSize.equals("large") ) {
            ratio = 1.1f;
        }
        // On large screens the ratio of 1.1 enlarges both the tile height and the cover, e.g. 320
        // becomes 352.
        height = (int) (ratio * height);

        RelativeLayout.LayoutParams issueLayoutParams = new RelativeLayout.LayoutParams(width, height);
        issueLayoutParams.setMargins(marginLeft, marginTop, 0, 0);
        issueLayout.setLayoutParams(issueLayoutParams);

        // The cover uses the same ratio as the tile height so the leftover vertical space below
        // stays proportional; centering splits that space evenly above and below.
        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams((int) (imageWidth * ratio), (int) (imageHeight * ratio));
        coverParams.addRule(RelativeLayout.CENTER_VERTICAL);
        coverParams.setMargins(marginLeft/2, 0, marginLeft/2, 0);
        frontImage.setLayoutParams(coverParams);

        // These heights are written into the existing params created at inflation rather than into
        // new objects, so each view keeps its other layout rules.
        downloadButton.getLayoutParams().height = buttonHeight;
        deleteButton.getLayoutParams().height = buttonHeight;
        previewButton.getLayoutParams().height = buttonHeight;
        previewInfoLayout.getLayoutParams().height = buttonHeight;
        subscribeButton.getLayoutParams().height = buttonHeight;
        viewButton.getLayoutParams().height = buttonHeight;
        priceButton.getLayoutParams().height = buttonHeight;
        buyButton.getLayoutParams().height = buttonHeight;
        operationLayout.getLayoutParams().height = buttonHeight;

        // Half of the height not taken by the cover; the cast applies before the division. With
        // height 320, imageHeight 270 and ratio 1, spaceHeight = 25. It lines up the month text
        // and the bottom buttons with the cover's top and bottom edges.
        int spaceHeight = (int) (height - ratio * imageHeight)/2;
        ((RelativeLayout.LayoutParams) monthText.getLayoutParams()).setMargins(0, spaceHeight, marginLeft/2, bottomMargin);
        ((RelativeLayout.LayoutParams) operationLayout.getLayoutParams()).setMargins(0, 0, marginLeft/2, 0);
        // Visibility is read at call time, so this stacking reflects the subscribe button's state
        // when setLayout runs. When it is shown, the view button and the preview area are raised
        // by one button height plus the gap so they sit above it.
        if (subscribeButton.getVisibility() == View.VISIBLE) {
            ((RelativeLayout.LayoutParams) subscribeButton.getLayoutParams()).setMargins(0, bottomMargin, marginLeft/2, spaceHeight);
            ((RelativeLayout.LayoutParams) viewButton.getLayoutParams()).setMargins(0, 0, marginLeft/2, spaceHeight + buttonHeight + bottomMargin);
            ((RelativeLayout.LayoutParams) previewLayout.getLayoutParams()).setMargins(0, 0, marginLeft/2,spaceHeight + buttonHeight + bottomMargin);
        }
        else {
            ((RelativeLayout.LayoutParams) viewButton.getLayoutParams()).setMargins(0, 0, marginLeft/2, spaceHeight);
            ((RelativeLayout.LayoutParams) previewLayout.getLayoutParams()).setMargins(0, 0, marginLeft/2,spaceHeight);
        }

    }

    /**
     * Each branch changes only the views it names and leaves the rest as they were, so the
     * on-screen result also depends on earlier calls.
     */
    protected void setSpecialViewsState(int viewState) {
        // While preparing, the prepare layout takes the download button's place.
        if(viewState == STATE_PREPARING) {
            downloadPrepareLayout.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        } else if(viewState == STATE_DOWNLOADED) {
            previewLayout.setVisibility(View.GONE);
            viewButton.setVisibility(View.VISIBLE);
            buyLayout.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
        } else if(viewState == STATE_DOWNLOADING) {
            previewLayout.setVisibility(View.GONE);
            viewButton.setVisibility(View.VISIBLE);
            buyLayout.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
        } else if(viewState == STATE_PURCHASED) {
            buyLayout.setVisibility(View.GONE);
            viewButton.setVisibility(View.INVISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
            buyLayout.setVisibility(View.VISIBLE);
            if(model.getPrice() != null && !model.getPrice().isEmpty())
                priceButton.setText(model.getPrice());
        }
    }
}
