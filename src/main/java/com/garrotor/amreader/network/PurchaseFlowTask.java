/*
 * Launches the purchase screen for the subscription in owner.productId. doInBackground asks the
 * billing service for a buy intent carrying the application's developer payload. If the reply code
 * is 0, it starts that PendingIntent from owner.context, which must be an Activity. The outcome
 * comes back to that Activity under the request code owner.responseCode.
 */
package com.garrotor.amreader.network;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.garrotor.amreader.ReaderApplication;

class PurchaseFlowTask extends AsyncTask<String, Integer, Integer>{
	
	final BillingServiceConnection owner;

    public PurchaseFlowTask(BillingServiceConnection owner) {
    	this.owner = owner;
	}
    
    @Override
    protected Integer doInBackground(String... params) {
    	Integer status = -1;
    	
    	try {
    		Bundle buyIntentBundle = owner.billingService.getBuyIntent(3, owner.context.getPackageName(), owner.productId, "subs", ReaderApplication.getInstance().getDeveloperPayload());
    		
    		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
    		if(buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
    			Activity activity = (Activity)owner.context;
    			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), owner.responseCode, new Intent(), 0, 0, 0);
    		}
    		// Reached whenever nothing throws, including when the reply code is nonzero and no
    		// screen is started; a failed cast or missing intent leaves -1.
    		status = 0;
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
		return status;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
    	// The status is not acted on here.
    	super.onPostExecute(result);
    }
}
