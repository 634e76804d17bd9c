/*
 * Wraps Google Play's billing service in stages. startSetup binds the service and checks v3
 * support. launchPurchaseFlow starts a purchase whose result returns through handleActivityResult,
 * while queryInventoryAsync and consumeAsync run their service calls on an AsyncTask. Every
 * operation after setup needs setupDone and the single asyncOperation slot, so only one runs at a
 * time and starting a second throws IllegalStateException. Remote and parsing errors are caught
 * and reach the listener as an IabResult. dispose unbinds and clears the shared state.
 */
package com.privera.android.horque.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API 3) over the bound billing service. Service calls run in the
 * background; every listener is called on the main thread.
 */
public class IabHelper {
    /**
     * Codes of zero and above are the billing service's own; the negative ones are produced only
     * here, for failures the service does not report.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Each entry is a code, a colon and a text, and getResponseDesc finds an entry by that prefix.
     * A text containing a slash would be split into two entries.
     */
    private static final String[] RESPONSES = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
            + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned/-1001:Remote exception/-1002:Bad response/"
            + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
            + "-1006:Unknown purchase response").split("/");

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    /**
     * The application context, so neither the helper nor its service binding keeps an activity
     * alive.
     */
    private final Context context;
    private final String signatureBase64;
    /**
     * True only while a bound service has reported v3 support. dispose clears it; a disconnect
     * does not.
     */
    private boolean setupDone = false;
    /**
     * The name of the running operation, quoted when another one tries to start; null when idle.
     */
    private String asyncOperation = null;
    /**
     * Volatile because the main thread sets and clears it while Op tasks read it on worker
     * threads.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection serviceConn;
    /**
     * Set, together with purchaseListener, only while a purchase flow waits for its activity
     * result.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    /**
     * Binds Google Play's billing service. Where none resolves, the listener gets a failure at once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which bindService requires on Android 5.0
        // and later.
        intent.setPackage("com.android.vending");
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later background calls then fail through service() with a RemoteException, and
                // setupDone keeps its value.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (serviceConn == null) return; // disposed meanwhile
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any code but 0, including -1001 from the catch, leaves setup not done, so later
                // operations throw.
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        // An empty lookup and a refused bind both report failure synchronously, inside startSetup.
        // Success is reported later, from onServiceConnected on the main thread.
        if (found == null || found.isEmpty() || !context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            serviceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * If a bind is still pending, onServiceConnected later sees serviceConn null and returns, so
     * the setup listener is never called. An Op already running fails through service() and still
     * clears the async flag.
     */
    public void dispose() {
        setupDone = false;
        if (serviceConn != null && context != null) context.unbindService(serviceConn);
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    public boolean isSetupDone() { return setupDone; }
    public boolean isAsyncInProgress() { return asyncOperation != null; }
    public boolean isServiceConnected() { return service != null; }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        // Setup is checked before the flag is taken, so a failed check leaves no operation marked
        // as running.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // The payload comes back as the purchase's developerPayload.
            Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = getResponseCodeFromBundle(buy);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // Saved before the purchase screen starts so that handleActivityResult can match
                // its result.
                this.requestCode = requestCode;
                purchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returns with the async flag still set; handleActivityResult clears it when the
                // result arrives.
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            // An intent that was never sent brings no result, so the flow is not left waiting.
            purchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // The flag is cleared before the listener runs, so the listener may start another
        // operation.
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * True when this is the result of the purchase flow in progress; the purchase is reported only
     * when its signature verifies against the public key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no flow waiting, are ignored. Clearing the
        // listener first means a repeated delivery of the same result is ignored too.
        if (purchaseListener == null || requestCode != this.requestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Missing data counts as error 6, while data without a RESPONSE_CODE counts as 0.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : getResponseCodeFromBundle(data.getExtras());
        // Cancellation wins over any code: RESULT_CANCELED with response 0 still gives -1005.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // For example, RESULT_OK with response 7 reports 7, and an unexpected resultCode with
            // response 0 reports -1006.
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item.");
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Verification runs before parsing, so an unverified purchase is never built and the
            // listener gets null.
            if (!Security.verifyPurchase(signatureBase64, json, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // Called synchronously, on the thread that delivered the activity result.
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Created here and filled on the worker thread. The listener receives it even on failure,
        // when it may hold only some of the purchases.
        final Inventory inv = new Inventory();
        new Op() {
            protected IabResult doInBackground(Void... v) {
                try {
                    int r = queryPurchases(inv);
                    // Details are requested only after the purchases were read without error.
                    if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) r = querySkuDetails(inv, moreSkus);
                    return new IabResult(r, r == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON in inventory.");
                }
            }

            void done(IabResult result) {
                if (listener != null) listener.onQueryInventoryFinished(result, inv);
            }
        }.execute();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Op() {
            protected IabResult doInBackground(Void... v) {
                try {
                    // Uses service() rather than the field, so a disconnect during the wait takes
                    // the RemoteException branch.
                    int r = service().consumePurchase(3, context.getPackageName(), purchase.getToken());
                    return new IabResult(r, (r == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
            }

            void done(IabResult result) {
                if (listener != null) listener.onConsumeFinished(purchase, result);
            }
        }.execute();
    }

    /**
     * For example, 7 gives "7:Item Already Owned" and an unlisted 42 gives "42:Unknown". The colon
     * in the prefix keeps -1 from matching -1001.
     */
    public static String getResponseDesc(int code) {
        for (String s : RESPONSES) {
            if (s.startsWith(code + ":")) return s;
        }
        return code + ":Unknown";
    }

    // Owned items, page by page; a purchase whose signature fails is left out.
    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        // The first page is requested with a null token. Each page's continuation token fetches
        // the next, until a token is missing or empty.
        do {
            Bundle owned = service().getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Purchase data and signatures are paired by index.
            if (data == null || signatures == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < data.size(); i++) {
                if (Security.verifyPurchase(signatureBase64, data.get(i), signatures.get(i))) {
                    // Stored by sku, so a later purchase of the same sku replaces an earlier one.
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                } else {
                    Log.w("IabHelper", "Unverified purchase left out: " + data.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    // Listings for the owned skus and the requested ones.
    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned skus come first and duplicates are skipped: owned [gems] with moreSkus [gems,
        // coins] requests [gems, coins].
        ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
        }
        // With nothing to ask about, the service is not called and the inventory gets no details.
        if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service().getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null) {
            int response = getResponseCodeFromBundle(details);
            // A missing list with an OK code is still a failure, reported as -1002.
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) inv.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    // The service for a background call; it may have been disconnected or disposed meanwhile.
    private IInAppBillingService service() throws RemoteException {
        // Read once, so the null check and the returned value cannot differ if dispose or a
        // disconnect runs meanwhile.
        IInAppBillingService s = service;
        if (s == null) throw new RemoteException("Billing service disconnected.");
        return s;
    }

    private static int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK; // no code means OK
        // Integer and Long both pass as a Number; a value of any other type counts as a bad
        // response.
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkSetupDone(String operation) {
        // A programming error, thrown to the caller rather than reported to a listener.
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up: " + operation);
    }

    private void flagStartAsync(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start " + operation + ": " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() { asyncOperation = null; }

    // One service call off the main thread; its result comes back on the main thread.
    private abstract class Op extends AsyncTask<Void, Void, IabResult> {
        abstract void done(IabResult result);

        @Override
        protected void onPostExecute(IabResult result) {
            flagEndAsync();
            done(result);
        }
    }
}
