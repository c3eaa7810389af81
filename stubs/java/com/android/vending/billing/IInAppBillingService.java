// Stand-in for the Play in-app billing AIDL interface (IInAppBillingService), with the members the app calls. Its Stub is
// a local store whose products and prices are those of the catalog file stubs/billing/catalog.properties; it answers every
// purchase unpaid, unless a test's own call of Stub.payNextPurchase makes the next one paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public interface IInAppBillingService {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub implements IInAppBillingService {
        private static final int OK = 0, USER_CANCELED = 1;
        private static final Map<String, ArrayList<String>> purchases = new HashMap<String, ArrayList<String>>();
        private static Context paidBuyScreenHost;

        /** The binder is not needed, the store is local. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub();
        }

        /** Only a test's own call sets a purchase: the purchase data JSON (with "productId") of type "inapp" or "subs". */
        public static synchronized void addPurchase(String type, String purchaseData) {
            if (!purchases.containsKey(type)) {
                purchases.put(type, new ArrayList<String>());
            }
            purchases.get(type).add(purchaseData);
        }

        /** The catalog's products: "<type>.<product id>" -> "<price>" or "<price> | <title>". */
        private static Properties catalog() {
            Properties catalog = new Properties();
            // Reads the catalog file on every call, and a missing or unreadable file only prints
            // the error and leaves every product unknown, unlike Play, which looks up the products
            // in the store.
            try (InputStream in = new FileInputStream("stubs/billing/catalog.properties")) {
                catalog.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return catalog;
        }

        /** The details (product id, type, price, title) of the asked products the catalog holds under the type. */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Properties catalog = catalog();
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String entry = catalog.getProperty(type + "." + sku);
                if (entry != null) {
                    String[] parts = entry.split("\\|", 2);
                    try {
                        details.add(new JSONObject().put("productId", sku).put("type", type).put("price", parts[0].trim())
                                .put("title", parts.length > 1 ? parts[1].trim() : sku).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", OK);
            synchronized (Stub.class) {
                ArrayList<String> owned = purchases.containsKey(type) ? purchases.get(type) : new ArrayList<String>();
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
            }
            return result;
        }

        /** Only a test's own call makes a paid case: the next buy opens a buy screen (of the host) that returns the purchase. */
        public static synchronized void payNextPurchase(Context host) {
            paidBuyScreenHost = host;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", USER_CANCELED);
            synchronized (Stub.class) {
                if (paidBuyScreenHost != null) {
                    try {
                        String purchase = new JSONObject().put("productId", sku).put("orderId", "stand-in-" + System.currentTimeMillis())
                                .put("developerPayload", developerPayload).toString();
                        Intent bought = new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase)
                                .putExtra("INAPP_DATA_SIGNATURE", "");
                        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(paidBuyScreenHost, 0, bought, PendingIntent.FLAG_IMMUTABLE));
                        result.putInt("RESPONSE_CODE", OK);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    paidBuyScreenHost = null;
                }
            }
            return result;
        }
    }
}
