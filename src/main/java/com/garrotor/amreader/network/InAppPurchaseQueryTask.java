/*
 * Fetches the user's one-time in-app purchases page by page from the billing service and appends
 * each as a Purchase to the owner's shared purchases list. doInBackground stores the reply bundle
 * in owner.resultBundle and returns its response code. onPostExecute runs on the UI thread, reads
 * that same bundle and parses the page. It then either starts a fresh task for the next page using
 * owner.continuationToken or hands the whole list to owner.listener.
 */
package com.garrotor.amreader.network;

import android.os.AsyncTask;

import com.garrotor.amreader.model.Purchase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class InAppPurchaseQueryTask extends AsyncTask<String, Integer, Integer>{
	
	final BillingServiceConnection owner;

	InAppPurchaseQueryTask(BillingServiceConnection owner) {
		this.owner = owner;
	}
	
	@Override
    protected Integer doInBackground(String... params) {
    	// Stays -1 when the call throws, so onPostExecute takes the failure branch.
    	Integer status = -1;
    	try {
	    	// The stored continuation token resumes after the previous page; null asks for the
	    	// first page.
	    	owner.resultBundle = owner.billingService.getPurchases(3, owner.context.getPackageName(), "inapp", owner.continuationToken);
	    	status = owner.resultBundle.getInt("RESPONSE_CODE");
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
		return status;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
    	if(result==0) {
    		int response = owner.resultBundle.getInt("RESPONSE_CODE");
			
			if (response == 0) {
				List<String> ownedSkus = owner.resultBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			 
				try {
					// A malformed entry throws out of the whole loop, so later entries on this
					// page are dropped, while paging below still goes on.
					for(String purchaseData : ownedSkus) {
						JSONObject dataObject = new JSONObject(purchaseData);
						String productId = dataObject.getString("productId");
						Purchase p = new Purchase();
						p.setPurchaseData(purchaseData);
						p.setProductId(productId);
						p.setSubscriptionFlag("0");
						p.setLocalFlag("0");
						p.setPurchaseSource("2");
						owner.purchases.add(p);		
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// An absent token reads as null and ends the paging.
				owner.continuationToken = owner.resultBundle.getString("INAPP_CONTINUATION_TOKEN");
				
				if(owner.continuationToken != null) {
					// A task can run only once, so the next page needs a new one
					new InAppPurchaseQueryTask(owner).execute();
				}
				else {
					// Only the last page reports, with every purchase collected across all pages,
					// including any subscriptions added earlier to the same list.
					owner.listener.handleEvent(-31, null, owner.purchases);
				}
			}
    	}		
    	else {
    		// A failed or nonzero status stops paging and reports with no data.
    		owner.listener.handleEvent(-311, null, null);
    	}
    }
}
