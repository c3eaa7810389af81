/*
 * Holds the state of one in-app billing session: callers set the task mode, product list or
 * product id, then bind the billing service. When Android connects it, the binder is wrapped and
 * one background task is started for the mode, reading and writing this object's bundles, product
 * list and purchase list. A lost connection is reported to the listener as message -131, the same
 * code ProductDetailsTask sends on failure.
 */
package com.garrotor.amreader.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceConnection implements ServiceConnection {
	Bundle ownedBundle;
	Bundle resultBundle;
	Bundle extrasBundle;
	int responseCode;
	Context context;
	String continuationToken;
	IInAppBillingService billingService;
 	private byte taskMode = 0;
	/**
	 * Static, so the flag is shared by every instance rather than kept per connection.
	 */
	private static boolean isConnected = false;
	String productId = "";
	List<Purchase> purchases;
	IssueList productList;
	EventDispatcher listener;
	public BillingServiceConnection(EventDispatcher listener, Context context){
		this.listener = listener;
		this.context = context;	
		purchases = new ArrayList<Purchase>();
	}
	

	/**
	 * Must be called before binding, because the mode is read only when the connection arrives; 0,
	 * the default, fetches product prices.
	 */
	public void setTaskMode(byte mode) {
		this.taskMode = mode;
	}


	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}


	public void setProductList(IssueList products) {
		this.productList = products;
	}
	
	public void setProductId(String productId){
		this.productId = productId;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = IInAppBillingService.Stub.asInterface(service);
		isConnected = true;
		// the task mode selects which billing task runs once connected
		switch(taskMode){
			case 0:
				//products price
				new ProductDetailsTask(this).execute();
				break;
			case 1:
				new SubscriptionDetailsTask(this).execute();
				break;
			case 2:
				new PurchaseFlowTask(this).execute();
				break;
			case 3:
				// Emptied before the query starts so that purchases from an earlier query in this
				// session do not accumulate.
				purchases.clear();
				new SubscriptionQueryTask(this).execute();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		isConnected = false;
		listener.dispatchMessage(-131, -1, -1, null);
	}
}
