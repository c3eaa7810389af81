/*
 * Looks up store details for the subscription ids in AppConfig.SUBSCRIPTION_SKUS and passes them
 * to owner.listener as ProductDetails. doInBackground stores the billing service's reply in
 * owner.ownedBundle and returns its response code. onPostExecute runs on the UI thread and parses
 * each JSON entry of DETAILS_LIST. It dispatches -300 with the list, or -301 with null when the
 * list is missing or the response is nonzero.
 */
package com.garrotor.amreader.network;

import android.os.AsyncTask;
import android.os.Bundle;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.model.ProductDetails;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class SubscriptionDetailsTask extends AsyncTask<String ,Integer, Integer> {
			
			final BillingServiceConnection owner;

            SubscriptionDetailsTask(BillingServiceConnection owner) {
            	this.owner = owner;
			}

			@Override
		    protected Integer doInBackground(String... params) {
		    	// Stays -1 if the call throws, and onPostExecute then dispatches nothing.
		    	Integer status = -1; 
		    	
		    	try {
			    	ArrayList<String> skuList = new ArrayList<String> ();
			         
			         // The ids are copied into an ArrayList because Bundle.putStringArrayList
			         // takes one.
			         for (String sku : AppConfig.SUBSCRIPTION_SKUS)
			         {
			        	 skuList.add(sku);
			         }
			         Bundle querySkus = new Bundle();
			         querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			         owner.ownedBundle = owner.billingService.getSkuDetails(3, owner.context.getPackageName(), "subs", querySkus);
			         status = owner.ownedBundle.getInt("RESPONSE_CODE");
		    	}
		    	catch (Exception e) {
					e.printStackTrace();
				}
		    	
		    	return status;
		    }
		    
		    @Override
		    protected void onPostExecute(Integer result) {
		    	super.onPostExecute(result);
		    	
		    	if(result==0) {
		    		int response = owner.ownedBundle.getInt("RESPONSE_CODE");

		    		if (response == 0) {
		    			ArrayList<String> subsDetailsList = owner.ownedBundle.getStringArrayList("DETAILS_LIST");
		    			ArrayList<ProductDetails> detailList = new ArrayList<ProductDetails>();
		    			String title = null;
		    			String price= null;
		    			String type= null;
		    			// Declared once and overwritten for each entry.
		    			int price_amount_micros = -1;
						String description = null;
						String product_Id = null;
						String price_currency_code = null;
						
		    			if(subsDetailsList == null) {
		    				owner.listener.dispatchMessage(-301, -1, -1, null);
		    			}
		    			else {
		    				for (String thisResponse : subsDetailsList) {
								// The try wraps each entry, so a malformed entry is skipped and
								// the rest still parse.
								try {
									ProductDetails pdt = new ProductDetails();
									JSONObject object = new JSONObject(thisResponse);
						            title = object.optString("title");
						            price = object.optString("price");
									type = object.optString("type");
									// The opt getters return 0 or an empty string for a missing
									// key instead of throwing.
									price_amount_micros = object.optInt("price_amount_micros");
									description = object.optString("description");
									product_Id = object.optString("productId");
									price_currency_code = object.optString("price_currency_code");
									// Drops the phrase " month subscription", e.g. "3 month
									// subscription" becomes "3".
									description = description.replace(" month subscription", "");
									// Keeps the text before the first "(", e.g. "Gold (Reader)"
									// becomes "Gold " with its trailing space; a title without "("
									// is kept whole.
									pdt.setTitle(title.split("\\(")[0]);
									pdt.setPrice(price);
									pdt.setType(type);
									pdt.setPriceAmountMicros(price_amount_micros);
									pdt.setDescription(description);
									pdt.setProductId(product_Id);
									pdt.setPriceCurrencyCode(price_currency_code);
									detailList.add(pdt);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
		    				// Sent even when every entry failed to parse, in which case the list
		    				// is empty.
		    				owner.listener.dispatchMessage(-300, -1, -1, detailList);
		    			}
		    		} else {
				    	owner.listener.dispatchMessage(-301, -1, -1, null);
				    }
		    	}
		    }
		}
