/*
 * Fetches store prices for the owner's product list and writes them back into that list and the
 * local database. The background step collects each issue's product id and asks the billing
 * service for SKU details in API version 3 for "inapp" items. It keeps the reply bundle on the
 * owner and returns its response code, or -1 on any exception. The UI-thread step matches each
 * returned detail to issues and then sends -13 with the list, or -131 when the query failed.
 */
package com.garrotor.amreader.network;

import android.os.AsyncTask;
import android.os.Bundle;

import com.garrotor.amreader.ReaderApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class ProductDetailsTask extends AsyncTask<Object, Integer, Integer>{
	final BillingServiceConnection owner;
	ProductDetailsTask(BillingServiceConnection owner){
		this.owner = owner;
	}
	@Override
	protected Integer doInBackground(Object... args) {
		int response;
		try {
			ArrayList<String> moreItemSkus = new ArrayList<String>();
			// The owner's productList and billingService must already be set; a null here throws,
			// which the catch turns into response -1.
			for(int i = 0; i < owner.productList.getIssues().size(); i++){
				moreItemSkus.add(owner.productList.getIssues().get(i).getProductId());
			}
			
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", moreItemSkus);
			owner.ownedBundle = owner.billingService.getSkuDetails(3, owner.context.getPackageName(), "inapp", querySkus);
			// A successful call yields 0, which is the only value onPostExecute treats as success.
			response = owner.ownedBundle.getInt("RESPONSE_CODE");
		} catch (Exception e) {
			e.printStackTrace();
			response = -1;
		}
		return response;
	}
	@Override
	protected void onPostExecute(Integer response) {
		if(response == 0){
			int r = owner.ownedBundle.getInt("RESPONSE_CODE");
			if(r == 0){
				ArrayList<String> responseList = owner.ownedBundle
						.getStringArrayList("DETAILS_LIST");
				for(int i = 0; i < responseList.size(); i++){
					try {
						JSONObject object = new JSONObject(responseList.get(i));
						// optString returns an empty string when a key is missing, so such an
						// entry sets an empty price on any issue whose product id is empty.
						String price = object.optString("price");
						String productId = object.optString("productId");
						// Every issue with the same product id gets the price and is saved, so
						// duplicates are all updated.
						for(int j = 0; j < owner.productList.getIssues().size(); j++){
							if(productId.equals(owner.productList.getIssues().get(j).getProductId())){
								owner.productList.getIssues().get(j).setPrice(price);
								ReaderApplication.database.saveIssue(owner.productList.getIssues().get(j));	
							}
						}
					} catch (JSONException e) {
						// A malformed entry is skipped and the remaining entries are still
						// applied.
						e.printStackTrace();
					}
				}
				
			}
			owner.listener.dispatchMessage(-13, -1, -1, owner.productList);
		} else {
			owner.listener.dispatchMessage(-131, -1, -1, null);
		}
	}	
}
