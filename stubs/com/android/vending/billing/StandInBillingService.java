// Stand-in for the Play Store's billing service (a billing service is not rebuilt): it answers
// as for a player who pays for nothing. Billing is supported and SKU details are given for the
// SKUs asked, but the purchase screen that getBuyIntent opens buys nothing, so getPurchases is
// always empty and consuming is refused as ITEM_NOT_OWNED. A host registers it for the billing
// intent (Robolectric's bindService otherwise connects with a null binder).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private final Context context;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion == 3 && "inapp".equals(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!supported(apiVersion, type) || skus == null) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skus) {
                details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku).toString());
            }
        } catch (JSONException e) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** A PendingIntent for the purchase screen of that SKU. */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!supported(apiVersion, type)) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        Intent screen = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), screen, 0));
        return bundle;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!supported(apiVersion, type)) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return apiVersion == 3 ? RESULT_ITEM_NOT_OWNED : RESULT_BILLING_UNAVAILABLE;
    }
}
