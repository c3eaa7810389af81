/*
 * Hosts the issue catalogue screen. On creation it loads the application's saved state, registers
 * a Handler with the shared EventController, and builds the billing helper, account store and
 * downloader. Once the activity exists it shows the cached issue list or asks for one, and fetches
 * banners. Server answers arrive in onApiResult and controller messages in handleMessage; both
 * update the list adapter, the progress dialog and the ReaderApplication sets of downloading,
 * preparing and pending issues. A purchase goes from startPurchase through onActivityResult and
 * handlePurchase to the server, and subclasses decide what opening, starting and downloading an
 * issue do.
 */
package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.ActionListener;
import com.garrotor.amreader.billing.BillingHelper;
import com.garrotor.amreader.callback.ApiCallback;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.download.IssueDownloader;
import com.garrotor.amreader.model.Banner;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.network.ApiAction;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ResultStatus;
import com.garrotor.amreader.network.ServerRequestTask;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.settings.ResultDispatcher;
import com.garrotor.amreader.task.IssueListTask;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DialogUtil;
import com.garrotor.amreader.view.BannerView;
import com.garrotor.amreader.view.issueitem.BaseIssueItem;
import com.garrotor.amreader.view.issueitem.DownloadCallback;
import com.garrotor.amreader.view.issuelist.IssueListAdapter;
import com.garrotor.gcm.GcmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class that handles all the common functions which needed to download
 * and start digital publications. This class also manages adaptation of the
 * issue list view to host activity View.
 */

public abstract class BaseIssueFragment extends Fragment implements Handler.Callback,
        ActionListener, ApiCallback {
    private static String TAG = BaseIssueFragment.class.toString();

    /**
     * Set in onCreate to EventController's single instance; handler is registered with it there
     * and removed in onDestroy.
     */
    protected EventDispatcher controller;
    /**
     * The host activity, cast in onAttach; a failed cast is only printed, so the field is then
     * left unset.
     */
    protected FragmentListener listener;

    /**
     * Only read by this class, so a subclass must assign it before onActivityCreated, which calls
     * setData on it.
     */
    public IssueListAdapter issueListView;
    /**
     * Built in onCreate; shown when a full list reload starts (messages -7 and 10, a successful
     * purchase, clearLocalData) and dismissed once list data is set or the list request fails.
     */
    public ProgressDialog progressDialog;

    /**
     * Issue picked in the activity that returns with request code 1; processIssueList opens it
     * again after a reload.
     */
    protected String selectedIssueId = "";

    /**
     * Starts at 1 and is replaced by the "PdfIndex" extra returned with request code 1, defaulting
     * to 1 when absent.
     */
    protected int pdfIndex = 1;

    /**
     * Issue whose purchase startPurchase launched; its id is passed to parsePurchase when the 1001
     * result comes back.
     */
    private Issue pendingIssue;
    private AccountManager accountManager;
    /**
     * Latest issue list, taken from the cache under "issue.list.key" or from an ActionGetListIssue
     * answer; messages -98, -13 and -131 and refreshIssueStatus redisplay it.
     */
    protected IssueList issueCatalog;

    /**
     * Created in onCreate and recreated in redownloadIssues if it is null there.
     */
    IssueDownloader issueDownloader;

    /**
     * Created in onCreate with this fragment as its callback, so every message it delivers goes to
     * handleMessage.
     */
    protected Handler handler;

    /**
     * Id passed to the most recent requestIssue call.
     */
    private String requestedIssueId;

    /**
     * Banners from the last successful ActionGetBannerList answer, or from the database when that
     * answer carries no data.
     */
    protected List<Banner> bannerList;

    /**
     * Only read by this class; a subclass must assign it before onResume, banner answers or
     * configuration changes reach it.
     */
    BannerView bannerView;

    /**
     * Id of the purchase last sent to the server; a successful ActionPurchase answer marks this id
     * as purchased in the database.
     */
    private String purchaseId;

    private BillingHelper billingManager;

    /**
     * Set after a successful purchase so that the next entitlements answer refreshes issue status
     * instead of reloading the whole list; cleared by that answer.
     */
    protected boolean entitlementsPending;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FragmentListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application is marked not loaded, then its issue states, download queue, downloaded
        // issues and settings are read before any list is shown.
        ReaderApplication.getInstance().setLoaded(false);

        ReaderApplication.getInstance().loadIssueStates();
        ReaderApplication.getInstance().loadDownloadQueue();
        ReaderApplication.getInstance().loadDownloadedIssues();
        ReaderApplication.getInstance().loadSettings();

        // The constructor is relied on to become the instance that getInstance returns on the next
        // line.
        if (EventController.getInstance() == null)
            new EventController(getActivity());

        controller =   EventController.getInstance();
        // Registering the handler lets controller messages reach handleMessage.
        controller.addHandler(handler =  new Handler(this));

        // The dialog style and its message text are looked up by name at runtime through
        // getIdentifier in ReaderApplication.packageName.
        progressDialog = new ProgressDialog(getActivity(), ReaderApplication.resources
                .getIdentifier("DialogProgress", "style",
                        ReaderApplication.packageName));
        progressDialog.setMessage(getActivity().getString(
                ReaderApplication.resources.getIdentifier("loadingData", "string",
                        ReaderApplication.packageName))
                + "...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);


        billingManager = BillingHelper.getInstance(getActivity(), controller);
        // Posting defers restorePurchases until the current main-thread message has finished, so
        // onCreate completes before any pending purchase is resent.
        handler.post(new Runnable() {
            @Override
            public void run() {
                restorePurchases();
            }
        });

        accountManager = new AccountManager(getActivity());
        issueDownloader = new IssueDownloader(getActivity(),controller);


        // Push registration happens only when the application holds a token.
        if (ReaderApplication.hasToken) {
            GcmManager.getInstance().register(getActivity());
        }
    }

    /**
     * With a token the message id and data are ignored: entitlements are fetched, and the
     * ActionGetEntitlements answer then reloads the list or refreshes issue status. Without a
     * token the id and data go straight to the controller, e.g. sendToController(-98, null)
     * becomes handleEvent(-98, null, null).
     */
    public void sendToController(int waitMessageId, Object data) {
        if (ReaderApplication.hasToken) {
            Log.w(TAG, "exeGetListEntitement");
            new ServerRequestTask(this).fetchEntitlements();
        } else {
            controller.handleEvent(waitMessageId,null,data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A catalogue cached in an earlier session is shown at once without a server request.
        issueCatalog = (IssueList) ReaderApplication.getInstance().getCachedObject(
                "issue.list.key");
        if (issueCatalog != null && issueCatalog.getIssues() != null){
            issueListView.setData(issueCatalog.getIssues());
        } else {
            issueListView.setData(null);
            // Nothing cached yet: the list is fetched as a refresh (-7) fetches it.
            sendToController(-7, null);
        }
        // Banners are requested on every activity creation; the answer fills bannerView in
        // onApiResult.
        new ServerRequestTask(this).fetchBanners();
        // The menu shows Latest News and More Magazines once these answers are cached.
        LatestNewsFragment.loadSetting();
        MoreMagazinesFragment.loadMagazines();
        Bundle bundle = this.getArguments();
        boolean fromNoti = false;

        if (bundle != null) {/// process GCM push when consumer start app from push notification
            fromNoti = bundle.getBoolean("pushNoti", false);
        }
        // A launch from a notification sends event 8 to the controller in place of resuming
        // interrupted downloads.
        if (fromNoti) {
            controller.handleEvent( 8,null,null);
        } else {
            redownloadIssues();
        }
    }

    public void loadIssueList() {
        Log.w(TAG, "exeGetListIssue");
        new ServerRequestTask(this).fetchIssues();
    }

    /**
     * Runs only with a token. Every id that accountManager saved as downloading is handed to the
     * downloader again.
     */
    protected void redownloadIssues() {
        Log.i(TAG, "redownload Isue");
        if (ReaderApplication.hasToken) {
            Log.i(TAG, "isToken");
            ArrayList<String> issueList = accountManager.getDownloadingIssueIds();
            for (String issueId : issueList) {
                // The downloader is recreated here if it is null, so resuming downloads does not
                // depend on onCreate's instance.
                if (issueDownloader == null) {
                    issueDownloader = new IssueDownloader(getActivity(),controller);
                }
                issueDownloader.loadIssue(issueId,issueListView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }


    protected abstract View createContentView(LayoutInflater inflater,
                                              ViewGroup container, Bundle savedInstanceState);

    /**
     * Handles four request codes: 1001 for an in-app purchase, 1002 forwarded to ResultDispatcher,
     * 1003 after an account choice, and 1 for an issue picked in another activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // in-app purchase result
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // The billing helper is disposed before the result is examined; startPurchase obtains
            // it again before the next purchase.
            billingManager.dispose();

            // A purchase is parsed only when purchase data came back and the result is RESULT_OK,
            // and it is handled only if parsing returns a purchase.
            if (purchaseData != null) {
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("IN APP responseCode", Integer.toString(responseCode));
                    Log.d("IN APP purchaseData", "IN APP purchaseData: "
                            + purchaseData);
                    Log.d("IN APP dataSignature", dataSignature);
                    Purchase purchase = billingManager.parsePurchase(
                            purchaseData, pendingIssue.getId(), "0");
                    if (purchase != null) {
                        handlePurchase(purchase);
                    }
                }

            }
        } else  if (requestCode == 1002) {
            ResultDispatcher.getInstance().onActivityResult(requestCode,resultCode,data);
        } else  if (requestCode == 1003) {
            // If an account is now present, event 21 is sent to the controller when one exists.
            if (billingManager.hasGoogleAccount()) {
                if (EventController.getInstance() != null) {
                    EventController.getInstance().sendEvent(21);
                }
            }
        }  else if (requestCode == 1 ) {
            if (data != null) {
                // Only the "issueId" extra is acted on; the id is also kept in selectedIssueId for
                // processIssueList.
                if (data.getExtras().containsKey("issueId")) {
                    selectedIssueId = data.getExtras().getString("issueId");
                    // The issue chosen in the returned activity is opened only when it is neither
                    // downloaded, a loaded preview, nor downloading.
                    if (!ReaderApplication.getInstance().isIssueDownloaded(selectedIssueId)
                            && !ReaderApplication.getInstance().isPreviewLoaded(selectedIssueId)
                            && !ReaderApplication.getInstance().getDownloadingIssues().contains(selectedIssueId))
                        openIssue(selectedIssueId);
                }
                if (data.getExtras().containsKey("PdfIndex")) {
                    pdfIndex = data.getExtras().getInt("PdfIndex", 1);
                }
            }


        }
    }

    @Override
    public void onBack() {
        // Uses the host activity's subscription screen as the back action.
        listener.showSubscription();
    }

    @Override
    public void onStop() {
        Log.w(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is removed, and clearHandlers is then called on the same controller, so no
        // later controller message reaches this fragment.
        if (controller != null && handler != null) {
            controller.removeHandler(handler);
            controller.clearHandlers();
        }
    }

    @Override
    public void onClose() {
        listener.reopenReader();
    }

    @Override
    public void onHelp() {
        // Shows the library's FAQ screen for the host activity.
        com.helpshift.Helpshift.showFAQs(getActivity());
    }

    @Override
    public void onContactUs() {
        // start email intent
        String receiver = AppConfig.CONTACT_EMAIL;
        // Subject and chooser title are resolved by resource name; the recipient comes from
        // AppConfig.
        String sub = ReaderApplication.resources.getString(ReaderApplication.resources
                .getIdentifier("contactUs", "string",
                        ReaderApplication.packageName));
        String body = "";
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{receiver});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(body).toString());
        // The chooser below lets the user pick a mail client for the text/html message.
        emailIntent.setType("text/html");
        startActivity(Intent.createChooser(
                emailIntent,
                getString(ReaderApplication.resources.getIdentifier(
                        "choice_mail_client", "string",
                        ReaderApplication.packageName))));
    }


    /**
     * Reached from message 31 and from the entitlements answer that follows a purchase. Each
     * catalogue issue whose id is among the updated ids is flagged and saved; the list is then
     * redisplayed and the progress dialog dismissed.
     */
    public void refreshIssueStatus() {
        ArrayList<String> updatedIssueIds = ReaderApplication.getInstance()
                .getUpdatedIssueIds();

        for (Issue issue : issueCatalog.getIssues()) {
            if (updatedIssueIds.contains(issue.getId())) {
                issue.setHasUpdate(true);
                ReaderApplication.database.saveIssue(issue);
            }
        }

        issueListView.setData(issueCatalog.getIssues());
        progressDialog.dismiss();
    }

    public void openCachedIssue(String issueId) {
        // Issues are cached under "issue" followed by the id, so id "42" is looked up as
        // "issue42"; an uncached issue is silently skipped, otherwise event 0 carries it to the
        // controller.
        Issue issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);
        if(issue != null)controller.handleEvent( 0, null, issue);
    }

    public void refreshIssue(String issueId) {
        Issue issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);
        // Only an issue that is present in the cache has its list row updated.
        if(issue != null)issueListView.updateIssue(issue.getId());
    }

    public void requestIssue(String issueId) {
        Log.w(TAG, "exeGetIssue id = " + issueId); // cache the issue id
        requestedIssueId = issueId;
        // isIssueInfoEnabled chooses between the issue-info request (through fetchIssue) and the
        // plain issue request.
        if (ReaderApplication.isIssueInfoEnabled) {
            fetchIssue(issueId);
        } else {
            new ServerRequestTask(this).fetchIssue(issueId);
        }
    }

    public void fetchIssue(String issueId) {
        new ServerRequestTask(this).fetchIssueInfo(issueId);
    }

    public void startPurchase(Issue issue) {
        //set billing Helper service
        billingManager = BillingHelper.getInstance(getActivity(), controller);
        // The helper is fetched again before each launch because onActivityResult and messages -13
        // and -131 dispose it; request code 1001 matches the purchase branch of onActivityResult.
        pendingIssue = issue;
        billingManager.launchPurchase(issue.getProductId(), 1001);
    }

    public void processIssueList(IssueList newIssueList) {
        // IssueListTask processes the list, then the callback reloads issue states and downloaded
        // issues, reloads the list through sendToController(-98), reopens selectedIssueId and
        // calls onIssueFlowComplete; errors there are only printed.
        new IssueListTask(new DownloadCallback() {

            public void onDownloadFinished() {
                try {
                    try {
                        ReaderApplication.getInstance().loadIssueStates();
                        ReaderApplication.getInstance().loadDownloadedIssues();

                        sendToController(-98,null);
                        openIssue(selectedIssueId);
                        onIssueFlowComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

        }).execute(newIssueList);
    }

    /**
     * The purchase is stored in the database before the server call; restorePurchases later
     * resends the first of the database's pending purchases.
     */
    public void handlePurchase(Purchase purchase) {
        // Call to server to check purchase info
        ReaderApplication.database.savePurchase(purchase);

        // Without a token nothing is sent and a no-internet dialog is shown instead.
        if (ReaderApplication.hasToken) {
            purchaseId = purchase.getPurchaseId();
            new ServerRequestTask(this).purchase(purchase);
        } else {
            DialogUtil.showNoInternetDialog(getActivity());
        }
    }

    // Call back from Server
    @Override
    public void onApiResult(ServerRequestTask request,
                                  BillingResult result) {
        // Branches on the action of the finished request; each action reads its own type from
        // result.getData().
        Log.d(TAG, "oncompeted " + result.isSuccess() + result.getAction());
        if (result.getAction() == ApiAction.ActionGetListIssue) {
            if (result.isSuccess()) {
                // A successful list answer is cached under "issue.list.key", the key
                // onActivityCreated and clearLocalData use.
                issueCatalog = (IssueList) result.getData();
                if (issueCatalog != null) {
                    issueCatalog = (IssueList) result.getData();
                    ReaderApplication.getInstance().putCachedObject(
                            "issue.list.key", issueCatalog);
                    // With an account and a token, product prices are loaded for the catalogue;
                    // otherwise -98 is dispatched at once, after a toast when no account exists,
                    // so the list shows without prices.
                    if (billingManager.hasGoogleAccount()) {
                        if (ReaderApplication.hasToken) {
                            billingManager = BillingHelper.getInstance(getActivity(), controller);
                            billingManager.loadProducts(issueCatalog);
                        } else {
                            controller.dispatchMessage(-98,-1,-1,null);
                        }
                    } else {
                        if (!billingManager.hasGoogleAccount()) {
                            Toast.makeText(getActivity(), "No Google Account found!", Toast.LENGTH_SHORT).show();
                        }
                        controller.sendEvent(-98);

                    }
                }
            } else {
                // A failed list request closes the dialog and shows a no-connection dialog.
                progressDialog.dismiss();
                DialogUtil.showNoConnection(getActivity());
            }
        } else if (result.getAction() == ApiAction.ActionGetIssue) {
            Issue newDetailIssue = (Issue) result.getData();
            if (result.isSuccess()) {
                // Issue details are passed on only while the issue is still preparing or pending;
                // answers for any other issue are dropped.
                if (ReaderApplication.getInstance().getPreparingIssues()
                        .contains(newDetailIssue.getId())
                        ||ReaderApplication.getInstance().getPendingIssues()
                        .contains(newDetailIssue.getId()))
                    onIssueLoaded(newDetailIssue,result);
            } else {
                Log.e(TAG, "ActionGetIssue, failed");
                // On failure the result message is used as the issue id, which leaves the
                // preparing set and has its row updated.
                ReaderApplication.getInstance().removePreparingIssue(result.getMessage());
                issueListView.updateIssue(result.getMessage());

                // With a token and a network connection only an error dialog appears; otherwise
                // every download is reset.
                if (ReaderApplication.hasToken && AppUtils.isNetworkConnected()) {
                    DialogUtil.showDownloadErrorDialog( getActivity() );

                } else {
                    // The static downloadActive flag lets this reset run only while it is 0; it is
                    // set to 1 here and not cleared anywhere in this class.
                    if (IssueDownloader.downloadActive == 0) {
                        IssueDownloader.downloadActive = 1;
                        Log.e(TAG, "DOWNLOADING_FAIL");
                        // The ids are copied first so that removeDownloadingIssue and
                        // removePreparingIssue never change a collection that is still being
                        // iterated.
                        ArrayList<String> pendingIds = new ArrayList<String>();
                        ArrayList<String> preparingIds = new ArrayList<String>();
                        for (String issueId : ReaderApplication.getInstance().getDownloadingIssues()) {
                            pendingIds.add(issueId);
                        }
                        for (String issueId : ReaderApplication.getInstance().getPreparingIssues()) {
                            preparingIds.add(issueId);
                        }

                        // Each downloading issue loses its downloaded and resumed byte counts, so
                        // a later download starts from zero.
                        for (String issueId : pendingIds) {
                            Log.i("item downloading", issueId);
                            ReaderApplication.getInstance().removeDownloadingIssue(issueId);
                            ReaderApplication.getInstance().clearDownloadedSize(issueId);
                            ReaderApplication.getInstance().clearResumedSize(issueId);
                            issueListView.updateIssue(issueId);
                        }
                        for (String issueId : preparingIds) {
                            Log.i("item Preparing", issueId);
                            ReaderApplication.getInstance().removePreparingIssue(issueId);
                            issueListView.updateIssue(issueId);
                        }
                        DialogUtil.showNoInternetDialog(getActivity());
                    }
                }
            }
        } else if (result.getAction() == ApiAction.ActionGetAds) {
            Log.d(TAG, "ActionGetAds, result: " + result.isSuccess() + " id ="
                    + result.getMessage());
            // The ads answer carries an issue id in its message, and that issue is then requested.
            new ServerRequestTask(this).fetchIssue(result.getMessage());
        } else if (result.getAction() == ApiAction.ActionGetBannerList) {
            if (result.isSuccess()) {
                bannerList = (List<Banner>) result.getData();
                if (bannerList == null) {
                    bannerList = ReaderApplication.database.getBanners();
                }
            }

            // After a failed banner request the banners from an earlier answer are shown again, if
            // there are any.
            if (bannerList != null) {
                bannerView.setBanners(bannerList, this);
            }
        } else if (result.getAction() == ApiAction.ActionPurchase) {
            String status = (String) result.getData();
            // Counts only when both the status is Success and the returned text contains
            // "success". With a token, sendToController(-98) then fetches entitlements, whose
            // answer sees entitlementsPending set and calls refreshIssueStatus.
            if (result.getStatus() == ResultStatus.Success) {
                // Check token, if it's success, set purchase state then reload
                // store list
                if (status.contains("success")) {
                    ReaderApplication.database.setPurchased(purchaseId);
                    entitlementsPending = true;
                    progressDialog.show();
                    sendToController(-98,null);
                }
            }
        } else if (result.getAction() == ApiAction.ActionGetEntitlements) {
            ArrayList<String> entitlements = (ArrayList<String>) result.getData();
            // Entitlements are stored before either branch runs, so the reloaded list or refreshed
            // status already sees them.
            ReaderApplication.getInstance().setEntitlements(entitlements);

            if (!entitlementsPending) {
                loadIssueList();
            } else {
                entitlementsPending = false;
                refreshIssueStatus();
            }
        }
    }

    /**
     * Receives issue details from onApiResult for issues that are still preparing or pending.
     */
    public abstract void onIssueLoaded(Issue issue, BillingResult result);

    /**
     * Hook run at the end of processIssueList's callback, after the selected issue is reopened;
     * empty here.
     */
    public void onIssueFlowComplete() {
        // do nothing
    }

    public void onListRefreshed() {
    }


    /**
     * Every message falls through to return false, so the Handler's own handleMessage runs
     * afterwards as well.
     */
    @Override
    public boolean handleMessage(Message message) {
        int msgId = message.what;
        switch (msgId) {
            case -21:
                loadIssueList();
                break;
            case 22: //process start issue
                // The subclass is told first, then the row is marked pending with the download
                // mode and quality stored in the database.
                Issue newIssue = (Issue) message.obj;
                onIssueStarted(newIssue.getId());
                issueListView.markPending(newIssue,
                        ReaderApplication.database.getDownloadMode(),
                        ReaderApplication.database.getDownloadQuality());
                break;
            case 23:
                Bundle undownloadedIssueBundle = (Bundle) message.obj;
                onIssueDownloaded(undownloadedIssueBundle);

                // Unless the issue is already in the design-pack set, its design-pack items are
                // read from the account store, and a non-empty list goes to the controller as
                // event 30 with the issue id.
                if (!ReaderApplication.getInstance().getDesignPackIssues().contains(undownloadedIssueBundle.getString(
                        "issueId"))) {

                    ArrayList<DownloadItem> list = accountManager.getDesignPackItems(undownloadedIssueBundle.getString("issueId"));
                    if (list.size() > 0) {
                        controller.handleEvent(30, undownloadedIssueBundle.getString("issueId"), list);
                    }
                }

                break;
            case 24:
                startPurchase((Issue) message.obj);
                break;
            case 25:
                openIssue((String) message.obj);
                break;
            case 26:
                requestIssue((String) message.obj);
                break;
            case -5: // cancel download
                String issueId = ((Bundle) message.obj).getString(
                        "issueId");
                // Only an issue that is not yet pending and is still preparing is moved: e.g. a
                // preparing id "7" becomes pending, the downloading ids are saved and its row is
                // redrawn; any other issue is left unchanged.
                if (!ReaderApplication.getInstance().getPendingIssues()
                        .contains(issueId)) {
                    if (ReaderApplication.getInstance().getPreparingIssues()
                            .contains(issueId)) {
                        ReaderApplication.getInstance().removePreparingIssue(issueId);
                        ReaderApplication.getInstance().addPendingIssue(issueId);

                        accountManager.saveDownloadingIssueIds(ReaderApplication
                                .getInstance()
                                .getDownloadingIssues());

                        issueListView.updateIssue(issueId);

                    }
                }
                break;
            case -99:
                Log.e(TAG, "DOWNLOAD_DESIGN_PACK_FAIL");
                String preparingId = ((Bundle) message.obj)
                        .getString("issueId");
                String issueName = ((Bundle) message.obj)
                        .getString("issueName");
                // The failed issue leaves both sets before the retry dialog offers it again by id
                // and name.
                ReaderApplication.getInstance().removePreparingIssue(preparingId);
                ReaderApplication.getInstance().removeDownloadingIssue(preparingId);

                DialogUtil.showRetryDialog(getActivity(), this, preparingId, issueName);
                break;
            // Same reset as the ActionGetIssue failure in onApiResult, but it runs every time,
            // without the downloadActive check.
            case -100:
                Log.e(TAG, "DOWNLOADING_FAIL");
                ArrayList<String> pendingIds = new ArrayList<String>();
                ArrayList<String> preparingIds = new ArrayList<String>();
                for (String id : ReaderApplication.getInstance().getDownloadingIssues()) {
                    pendingIds.add(id);
                }
                for (String id : ReaderApplication.getInstance().getPreparingIssues()) {
                    preparingIds.add(id);
                }

                for (String id : pendingIds) {
                    Log.i("item downloading", id);
                    ReaderApplication.getInstance().removeDownloadingIssue(id);
                    ReaderApplication.getInstance().clearDownloadedSize(id);
                    ReaderApplication.getInstance().clearResumedSize(id);
                    issueListView.updateIssue(id);
                }
                for (String id : preparingIds) {
                    Log.i("item Preparing", id);
                    ReaderApplication.getInstance().removePreparingIssue(id);
                    issueListView.updateIssue(id);
                }
                DialogUtil.showNoInternetDialog(getActivity());
                break;
            case 31:
                refreshIssueStatus();
                break;
            case -1:
            case -2:
                // The bundle's "progress" value is a byte increment added to the stored counts; -2
                // also adds it to the resumed size.
                Bundle data = (Bundle) message.obj;
                if (data != null && data.containsKey("issueId")) {

                    String id = data.getString("issueId");
                    int addBytes = data.getInt("progress", 0);
                    // A zero increment counts as 1 byte, so progress always moves: 1000 stored
                    // bytes with progress 0 become 1001, with progress 512 become 1512.
                    if (addBytes == 0) {
                        addBytes = 1; // increase by 1 bytes if addBytes = 0
                    }

                    if (id != null) {
                        try {
                            if (msgId == -2) {
                                ReaderApplication
                                        .getInstance()
                                        .setResumedSize(id,
                                                ReaderApplication.getInstance()
                                                        .getResumedSize(id)
                                                        + addBytes);
                            }
                            ReaderApplication.getInstance().setDownloadedSize(
                                    id,
                                    addBytes
                                            + ReaderApplication.getInstance()
                                            .getDownloadedSize(id));

                            // The row receives the total and the new downloaded size; any
                            // exception in this update is swallowed.
                            int totalSize = ReaderApplication.getInstance().getTotalSize(id);
                            issueListView.updateProgress(id, totalSize, ReaderApplication.getInstance().getDownloadedSize(id));
                        } catch (Exception e) {
                        }
                    }

                }

                break;
            case -7: {
                // A full reload shows the dialog and requests the list directly, with no
                // entitlements fetch.
                progressDialog.show();
                loadIssueList(); // refresh full list
            }
            break;
            case -13:
                // Identical to -131 except that subscriptions are requested at the end.
                billingManager.dispose();
                //update data
                issueListView.setData(issueCatalog.getIssues());
                progressDialog.dismiss();

                redownloadIssues();
                billingManager.loadSubscriptions();
                break;
            case -300: // the store's subscriptions, asked for with the prices
                // The static subscriptionOffered flag is true only for a non-empty list; the
                // layout is then redrawn without a full refresh.
                BaseIssueItem.subscriptionOffered = !((List) message.obj).isEmpty();
                issueListView.refreshLayout(false);
                break;
            case -98: {
                // Final step of a list load: the catalogue is shown, the dialog closed and
                // interrupted downloads resumed.
                issueListView.setData(issueCatalog.getIssues());
                progressDialog.dismiss();

                redownloadIssues();
                break;
            }
            case -131: {
                billingManager.dispose();
                // update data
                issueListView.setData(issueCatalog.getIssues());
                progressDialog.dismiss();

                redownloadIssues();
                break;
            }
            case 10:
                // Message 10 shows the dialog before reloading; message 8 reloads without it.
                progressDialog.show();
                //retrieve issue list again
                sendToController(-98,null);
                break;

            case 8:
                sendToController(-98,null);
                break;
            case 14: // process click purchase
                Purchase newPurchase = (Purchase) message.obj;
                handlePurchase(newPurchase);
                break;
            case 27:
                clearLocalData();
                break;
            case 33:
                listener.showSubscription();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the list's column count and the banner size for the new configuration.
        issueListView.refreshLayout(true); // refresh number of column
        bannerView.updateSize();
    }

    public void clearLocalData() {
        // remove list issue from cache and re download it
        ReaderApplication.getInstance().clearCache();

        // clearCache cached Data
        if (ReaderApplication.getInstance()
                .getCachedObject("issue.list.key") != null) {
            // The cached list is removed, but issueCatalog stays in memory and is reprocessed
            // below.
            ReaderApplication.getInstance().removeCachedObject(
                    "issue.list.key");
        }
        // The user name falls back to "Anonymous" after local data is cleared.
        ReaderApplication.userName = "Anonymous";
        Log.d(TAG, "Begin delete!");
        progressDialog.show();

        processIssueList(issueCatalog);
        Log.d(TAG, "End delete!");
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume");
        super.onResume();
        // Banner scrolling runs only while the fragment is resumed; onPause stops it.
        bannerView.startAutoScroll();
    }

    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
        bannerView.stopAutoScroll();

    }

    /**
     * Called for the issue picked through request code 1, after processIssueList, and for message
     * 25.
     */
    protected abstract void openIssue(String issueId);

    /**
     * Called from message 22 before the row is marked pending.
     */
    public abstract void onIssueStarted(String issueId);

    /**
     * Called from message 23 with a bundle holding "issueId", before design-pack items are
     * checked.
     */
    protected abstract void onIssueDownloaded(Bundle bundle);

    public void restorePurchases() {
        if (ReaderApplication.hasToken) {
            ArrayList<Purchase> purchases = ReaderApplication.database
                    .getPendingPurchases();
            // Each call resends only the first pending purchase; its id goes into purchaseId so
            // that a successful answer marks it as purchased.
            if (purchases.size() > 0) {
                Purchase purchase = purchases.get(0);

                purchaseId = purchase.getPurchaseId();
                new ServerRequestTask(this).purchase(purchase);
            }
        }
    }

}
