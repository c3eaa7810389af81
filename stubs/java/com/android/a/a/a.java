// Stand-in for the Play in-app billing AIDL interface (IInAppBillingService), with the members the app calls.
package com.android.a.a;

import android.os.Bundle;
import android.os.RemoteException;

public interface a {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** getSkuDetails under the name ProductDetailsTask calls. */
    default Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        return getSkuDetails(apiVersion, packageName, type, skusBundle);
    }

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
}
