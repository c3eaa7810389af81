/*
 * Shows the store's subscriptions with their prices, starts a purchase when one is tapped, and
 * turns the returned purchase into an event. onCreateView registers a Handler with EventController
 * and asks BillingHelper to load subscriptions. The answer arrives as message -300, carrying the
 * product list, or as -301, carrying none, and either one refills products and the list.
 * onItemClick reads products by position. The constructor stores the newest instance in a static
 * field for getInstance.
 */
package com.garrotor.amreader.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.billing.BillingHelper;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.model.ProductDetails;
import com.garrotor.amreader.model.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The subscription screen: the store's subscriptions with their prices; a tap buys one with request
 * 1002, whose result the library hands back to getInstance().
 */
public class ResultDispatcher extends Fragment implements Handler.Callback, AdapterView.OnItemClickListener {
    /**
     * The last constructed instance; every new fragment, including one the system recreates,
     * replaces it.
     */
    private static ResultDispatcher instance;
    private Handler handler;
    private TextView textView;
    private ListView listView;
    /**
     * The list's items in display order; handleMessage replaces the whole list each time a load
     * answer arrives.
     */
    private List<ProductDetails> products = new ArrayList<ProductDetails>();

    public ResultDispatcher() {
        instance = this;
    }

    public static ResultDispatcher getInstance() {
        return instance;
    }

    /**
     * Looked up on every use, with the current activity and the event controller.
     */
    private BillingHelper billing() {
        return BillingHelper.getInstance(getActivity(), EventController.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ReaderApplication.getResourceId("list_screen", "layout"), container, false);
        textView = (TextView) view.findViewById(ReaderApplication.getResourceId("screen_text", "id"));
        textView.setText(ReaderApplication.getResourceId("loadingData", "string"));
        listView = (ListView) view.findViewById(ReaderApplication.getResourceId("screen_list", "id"));
        listView.setOnItemClickListener(this);
        // The handler is kept so onDestroyView removes the same one. It is registered before
        // loadSubscriptions so that a listener already exists when the answer comes.
        EventController.getInstance().addHandler(handler = new Handler(this));
        billing().loadSubscriptions();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops load answers from touching listView after the view is gone.
        EventController.getInstance().removeHandler(handler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message msg) {
        if (msg.what == -300 || msg.what == -301) {
            // On -301 the products become an empty list, so the screen shows the no-subscriptions
            // text rather than a stale list.
            products = msg.what == -300 ? (List<ProductDetails>) msg.obj : new ArrayList<ProductDetails>();
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (ProductDetails product : products) {
                Map<String, String> row = new HashMap<String, String>();
                row.put("title", product.getTitle());
                row.put("price", product.getPrice());
                rows.add(row);
            }
            listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                    new String[] { "title", "price" }, new int[] { android.R.id.text1, android.R.id.text2 }));
            textView.setText(products.isEmpty() ? getString(ReaderApplication.getResourceId("noSubscriptions", "string")) : "");
        }
        // Returning false leaves the message unconsumed, so the Handler's own handleMessage still
        // runs.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The purchase is launched with request code 1002, and the result comes back through
        // onActivityResult.
        billing().launchPurchase(products.get(position).getProductId(), 1002);
    }

    /** A bought subscription goes to the library as a bought issue does (event 14). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK, or one with no data, raises no event.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Purchase purchase = billing().parsePurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), "", "0");
            if (purchase != null) {
                // The subscription flag is set before the event is sent, so the purchase object
                // carries it when received.
                purchase.setSubscriptionFlag("1");
                EventController.getInstance().handleEvent(14, null, purchase);
            }
        }
    }
}
