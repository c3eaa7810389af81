// Stand-in for the Play billing AIDL stub (IInAppBillingService.Stub): a local store that knows no products and answers unpaid.
package com.android.a.a;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class b implements a {
    private static final int OK = 0, USER_CANCELED = 1;
    private static final Map<String, ArrayList<String>> purchases = new HashMap<String, ArrayList<String>>();

    /** asInterface: the binder is not needed, the store is local. */
    public static a a(IBinder binder) {
        return new b();
    }

    /** Only a test's own call sets a purchase: the purchase data JSON (with "productId") of type "inapp" or "subs". */
    public static synchronized void addPurchase(String type, String purchaseData) {
        if (!purchases.containsKey(type)) {
            purchases.put(type, new ArrayList<String>());
        }
        purchases.get(type).add(purchaseData);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        synchronized (b.class) {
            ArrayList<String> owned = purchases.containsKey(type) ? purchases.get(type) : new ArrayList<String>();
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
        }
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", USER_CANCELED);
        return result;
    }
}
