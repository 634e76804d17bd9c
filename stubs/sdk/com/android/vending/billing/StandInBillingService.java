/* Stand-in for Google Play's in-app billing service (a billing service, not served): answers unpaid. It lists the
 * products a run or test gives it (sku -> price), owns nothing, and its purchase screen comes back cancelled. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends Service {
    // sku -> price, given by the run or test
    public final Map<String, String> products = new LinkedHashMap<String, String>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        // Any type but "inapp", subscriptions included, is answered 3 here, while Google Play's
        // service supports subscriptions too.
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(sku)) {
                    // Each detail carries only productId, type and price, where Google Play's also
                    // carries fields such as title, description and price_amount_micros. The type
                    // argument is ignored.
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":" + JSONObject.quote(products.get(sku)) + "}");
                }
            }
            Bundle b = response(0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!products.containsKey(sku)) return response(4); // item unavailable
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            screen.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            Bundle b = response(0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = response(0);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8; // item not owned: nothing is
        }
    };

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
