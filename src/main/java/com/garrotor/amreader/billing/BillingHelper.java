/*
 * Runs one Play billing task per bind. Each public call sets the shared connection's task mode and
 * its inputs, then bind unbinds any earlier binding and binds the billing service again. The
 * connection carries out the task once connected and reports to the dispatcher. parsePurchase
 * turns a store's purchase JSON into a Purchase, and dispose must be called to release the binding
 * when it is no longer needed.
 */
package com.garrotor.amreader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.network.BillingServiceConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the Play billing service for one task at a time (prices, purchase); the connection runs
 * the task once bound and reports to the dispatcher.
 */
public class BillingHelper {
    /**
     * One helper for each activity and dispatcher pair; a call with either one changed replaces it
     * with a new helper and a new connection.
     */
    private static BillingHelper instance;
    private final Activity activity;
    private final EventDispatcher listener;
    private final BillingServiceConnection connection;
    /**
     * True only while bindService has succeeded, so dispose unbinds only a live binding.
     */
    private boolean bound;

    private BillingHelper(Activity activity, EventDispatcher listener) {
        this.activity = activity;
        this.listener = listener;
        this.connection = new BillingServiceConnection(listener, activity);
    }

    public static synchronized BillingHelper getInstance(Activity activity, EventDispatcher listener) {
        // Compares by identity, so a recreated activity always gets a new helper.
        if (instance == null || instance.activity != activity || instance.listener != listener) {
            instance = new BillingHelper(activity, listener);
        }
        return instance;
    }

    /** Fetches the prices of the list's products: -13 with the list, or -131. */
    public void loadProducts(IssueList products) {
        // The connection reads its mode and inputs when the service connects, so they must be set
        // before bind.
        connection.setTaskMode((byte) 0);
        connection.setProductList(products);
        bind();
    }

    /** Fetches the subscriptions (AppConfig.SUBSCRIPTION_SKUS): -300 with their ProductDetails, or -301. */
    public void loadSubscriptions() {
        connection.setTaskMode((byte) 1);
        bind();
    }

    /** Opens the store's buy screen; its result comes back to the activity with requestCode. */
    public void launchPurchase(String productId, int requestCode) {
        connection.setTaskMode((byte) 2);
        connection.setProductId(productId);
        // The request code is stored on the connection through its response code setter.
        connection.setResponseCode(requestCode);
        bind();
    }

    private void bind() {
        // Unbinds the previous task first, so that the one connection object can be bound again
        // for the new task.
        dispose();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the store's package makes the intent explicit, which bindService requires on
        // newer Android versions.
        intent.setPackage("com.android.vending");
        bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // A failed bind is handed to the connection as a lost service, so the task reports
            // failure instead of waiting.
            connection.onServiceDisconnected(null);
        }
    }

    /** The purchase data a store returned, as a purchase of the issue. */
    public Purchase parsePurchase(String purchaseData, String issueId, String receiptType) {
        try {
            // If the JSON is invalid or has no productId, the JSONException is caught and null is
            // returned.
            JSONObject data = new JSONObject(purchaseData);
            String userId = ReaderApplication.getInstance().getCurrentUserId();
            Purchase purchase = new Purchase();
            purchase.setIssueId(issueId);
            purchase.setPurchaseData(purchaseData);
            purchase.setProductId(data.getString("productId"));
            // The user id falls back to an empty string when nobody is signed in; the source and
            // the flags are fixed values here.
            purchase.setUserId(userId != null ? userId : "");
            purchase.setReceiptTypeId(receiptType);
            purchase.setPurchaseSource("2");
            purchase.setLocalFlag("0");
            purchase.setSubscriptionFlag("0");
            return purchase;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean hasGoogleAccount() {
        // True when the device has at least one account of type com.google.
        return android.accounts.AccountManager.get(activity).getAccountsByType("com.google").length > 0;
    }

    public void dispose() {
        if (bound) {
            // The flag is cleared before unbinding, so a failed unbind, whose
            // IllegalArgumentException is caught, still leaves the helper marked as unbound.
            bound = false;
            try {
                activity.unbindService(connection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
