/*
 * Runs in-app billing, runtime permissions, advertising-id lookup and push registration for a game
 * activity, driven by named messages from native code. Callers post a "what" string and typed
 * arguments through sendDelayedMessage. The Handler packs them into a Bundle and, on delivery,
 * tries the built-in commands before any registered NativeMessageHandler. Billing state lives in
 * billingHelper, billingReady and setupInProgress: initBilling creates the helper, and its setup
 * callback sets billingReady. Most billing commands and the three listener fields check the
 * helper, billingReady and isSetupDone before acting. A purchase goes from COMMERCE_PURCHASE
 * through purchaseListener into purchaseStore, and COMMERCE_CONSUME_PURCHASE later consumes it.
 */
package com.privera.android.horque;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.privera.android.horque.iab.IabHelper;
import com.privera.android.horque.iab.IabResult;
import com.privera.android.horque.iab.Inventory;
import com.privera.android.horque.iab.Purchase;
import com.privera.android.horque.iab.SkuDetails;
import com.privera.android.horque.thirdparty.GooglePlayGamesSkuPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends the game sign-in base activity, so the sign-in callbacks below forward its results to
 * NativeBindings.
 */
public class HorqueSKUActivity extends BaseGameActivity {
    /**
     * GGS_HAS_PERMISSION picks a constant by its ordinal, so the declaration order is part of the
     * message format: 0 is ACCOUNTS and 1 is COURSE_LOCATION. Reordering or inserting constants
     * changes what the indices sent by native code mean.
     */
    public enum HORQUE_PERMISSION_TYPE {
        ACCOUNTS,
        COURSE_LOCATION
    }


    // Handler Related
    // -------------------------------------------------------------------------
    protected class MessageHandler extends Handler {
        /**
         * Example: sendDelayedMessage("COMMERCE_PURCHASE", 0, "gold") yields
         * what="COMMERCE_PURCHASE" and arg0="gold". A null or unsupported argument type is skipped
         * but still uses up its index, so later arguments keep their positions.
         */
        public void sendDelayedMessage(String what, long timeOutMillis, Object... args) {
            // Each argument is put under "arg<index>" by its own type.
            Bundle b = new Bundle();
            b.putString("what", what);
            for (int i = 0; i < args.length; ++i) {
                String key = "arg" + i;
                Object arg = args[i];
                if (arg instanceof String) {
                    b.putString(key, (String) arg);
                } else if (arg instanceof Integer) {
                    b.putInt(key, (Integer) arg);
                } else if (arg instanceof Long) {
                    b.putLong(key, (Long) arg);
                } else if (arg instanceof Float) {
                    b.putFloat(key, (Float) arg);
                } else if (arg instanceof Double) {
                    b.putDouble(key, (Double) arg);
                } else if (arg instanceof Boolean) {
                    b.putBoolean(key, (Boolean) arg);
                }
            }

            // obtainMessage binds the message to this handler, so sendMessageDelayed delivers it
            // back to handleMessage on the handler's thread after timeOutMillis.
            Message msg = obtainMessage();
            msg.setData(b);
            sendMessageDelayed(msg, timeOutMillis);
        }

        /**
         * Built-in commands win. Only when handleBundleMessage returns false are the registered
         * handlers asked, in the order they were added, and the first that returns true stops the
         * search.
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if (!handleBundleMessage(b)) {
                for (NativeMessageHandler handler : messageHandlers) {
                    if (handler.handleMessage(b)) {
                        break;
                    }
                }
            }
        }

        /**
         * Returns true for every recognised "what" value, even when the command then fails or does
         * nothing. It returns false for a null or unknown "what", which lets the external handlers
         * see the message.
         */
        protected boolean handleBundleMessage(Bundle b) {
            boolean result = false;
            String messageWhat = b.getString("what");
            if(messageWhat != null) {
                result = true;

                if(messageWhat.equals("VERIFY_GOOGLE_IABHELPER")) {
                    // Attempt to re-connect disconnected Google iab service helper
                    if(!HorqueSKUActivity.this.isPaused())
                    {
                        // Recreates the helper only when it is missing, not yet ready or not set
                        // up. initBilling itself returns early while a setup is still running.
                        if ((billingHelper == null) || !billingReady || !billingHelper.isSetupDone()) {
                            initBilling();
                        }
                    }
                }
                else if(messageWhat.equals("COMMERCE_CHECK_AVAILABLE"))
                {
                    // Send result
                    NativeBindings.SendNativeMessage("COMMERCE_CHECK_AVAILABLE_COMPLETED", (billingHelper != null) && billingHelper.isSetupDone());
                }
                else if(messageWhat.equals("COMMERCE_PRODUCT_INFO_REQUEST"))
                {
                    // The request is not queued. It is dropped, and a verify message is scheduled
                    // one second later so the helper may be rebuilt before native code asks again.
                    if (billingHelper == null || !billingReady || !billingHelper.isSetupDone()) {
                        // Try to reset the billingHelper and delay the request to give it time to connect
                        this.sendDelayedMessage("VERIFY_GOOGLE_IABHELPER", 1000);

                        // Record error
                        reportBillingError("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "product_request_bad_state");
                    } else if (!billingHelper.isAsyncInProgress()) {
                        // The format is a count in arg0 followed by that many SKU strings. For
                        // example, arg0=2, arg1="gold", arg2="gems" queries ["gold","gems"]. A
                        // missing arg0 reads as 0, which gives an empty list.
                        int argCount = b.getInt("arg0");

                        List<String> skus = new ArrayList<String>(argCount);
                        for (int i = 1; i <= argCount; ++i) {
                            String skuStr = b.getString("arg" + i);
                            if (skuStr != null) {
                                skus.add(skuStr);
                            }
                        }

                        // The answer arrives later in inventoryListener, which sends
                        // COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED.
                        billingHelper.queryInventoryAsync(true, skus, inventoryListener);
                    } else {
                        reportBillingError("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
                    }
                }
                else if(messageWhat.equals("COMMERCE_PURCHASE"))
                {
                    // pendingSku and pendingPurchaseId are set before any state check. Each later
                    // cancel or completion message for this request therefore carries the same id.
                    String skuStr = b.getString("arg0");

                    // Remember the pending sku for purchase verification
                    pendingSku = skuStr;

                    // Generate UUID to identify purchase
                    String purchaseId = NativeBindings.GetUUID();

                    // Remember the pending purchase for purchase verification
                    pendingPurchaseId = purchaseId;

                    // Return result for purchase token id
                    NativeBindings.PostNativeResult(purchaseId);

                    // The id has already been posted as the synchronous result, so every failure
                    // branch still closes it with a COMMERCE_PURCHASE_CANCELED message for the
                    // same id.
                    if (billingHelper == null || !billingReady || !billingHelper.isSetupDone()) {
                        // Record error
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_bad_state");
                        reportBillingError("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);

                        // Close out cancelled purchase
                        NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchaseId, true, false);
                    } else if (!billingHelper.isServiceConnected()) {
                        // Record error
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_service_not_connected");
                        reportBillingError("Horque-IabHelper", "In-app billing service not connected.", true, false);

                        // Close out cancelled purchase
                        NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchaseId, true, false);
                    } else if (!billingHelper.isAsyncInProgress()) {
                        // The purchase id is passed as the developer payload. isPendingPurchase
                        // later matches the returned purchase against pendingPurchaseId through
                        // that payload.
                        billingHelper.launchPurchaseFlow(HorqueSKUActivity.this,
                                skuStr,
                                10001,
                                purchaseListener,
                                purchaseId);
                    } else {
                        // Error - pending async operation
                        reportBillingError("Horque-IabHelper", "In-app billing already executing async operation.", true, false);

                        // Close out cancelled purchase
                        NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchaseId, true, true);
                    }
                }
                else if(messageWhat.equals("COMMERCE_CONSUME_PURCHASE"))
                {
                    // Consuming needs a Purchase that an earlier purchase or inventory query
                    // placed in purchaseStore, and it is looked up by the SKU in arg0.
                    if (billingHelper == null || !billingReady || !billingHelper.isSetupDone()) {
                        // Record error
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "consume_bad_state");
                        reportBillingError("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
                    } else if (!billingHelper.isServiceConnected()) {
                        // Record error
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "consume_service_not_connected");
                        reportBillingError("Horque-IabHelper", "In-app billing service not connected.", true, false);
                    } else if (!billingHelper.isAsyncInProgress()) {
                        String skuStr = b.getString("arg0");

                        // Only consumable SKUs are ever added to purchaseStore, so a
                        // non-consumable SKU always takes the not-in-map branch.
                        Purchase p = purchaseStore.getPurchase(skuStr);
                        if (p != null) {
                            // consumeListener removes the entry from purchaseStore when the
                            // consume finishes, whether it succeeds or fails.
                            billingHelper.consumeAsync(p, consumeListener);
                        } else {
                            // Record error
                            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_not_in_mPurchasesToConsume");
                            reportBillingError("Horque-IabHelper", "In-app billing purchase not in consume map.", true, false);
                        }
                    } else {
                        // Error - pending async operation
                        reportBillingError("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
                    }
                }
                else if(messageWhat.equals("GGS_HAS_PERMISSION"))
                {
                    // arg0 must be a valid ordinal (0 or 1). Any other value makes
                    // values()[permTypeID] throw ArrayIndexOutOfBoundsException.
                    int permTypeID = b.getInt("arg0");
                    NativeBindings.PostNativeResult(hasPermission(HORQUE_PERMISSION_TYPE.values()[permTypeID]));
                }
                else if(messageWhat.equals("GOTO_SETTINGS"))
                {
                    openAppSettings();
                }
                else if(messageWhat.equals("PERMISSION_REQUEST_IS_VISIBLE_AND_REPEATING"))
                {
                    // This command always checks the accounts permission, whatever arguments were
                    // sent.
                    NativeBindings.PostNativeResult(shouldShowPermissionRationale("android.permission.GET_ACCOUNTS"));
                }
                else
                {
                    // An unrecognised "what" falls through to the registered
                    // NativeMessageHandlers.
                    result = false;
                }
            }

            return result;
        }
    }

    // UTILITY
    //-------------------------------------------------------------------------

    public boolean isPaused() { return false; }

    /**
     * On the first call this only starts a background fetch and returns the current, empty value.
     * Later calls see the id once the thread has stored it, thanks to the volatile field.
     */
    protected String getAdvertisingId()
    {
        if(advertisingId.isEmpty())
        {
            fetchAdvertisingId();
        }

        return advertisingId;
    }

    /**
     * Reports true, the field's initial value, until a background fetch has succeeded.
     */
    protected Boolean isLimitAdTrackingEnabled()
    {
        if(advertisingId.isEmpty())
        {
            fetchAdvertisingId();
        }

        return limitAdTrackingEnabled;
    }

    /**
     * Every call starts a new thread, because the advertising-id lookup must not run on the main
     * thread. On any exception, info stays null and both fields keep their previous values.
     */
    protected void fetchAdvertisingId() {
        Runnable fetchAdIdTask = new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info info = null;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(HorqueSKUActivity.this);
                } catch (IOException e) {
                    // Ignored, the id stays unset
                } catch (Exception e) {
                    // Unknown, do not save
                }

                if(info != null) {
                    // Both fields are volatile, so the main thread sees these writes without extra
                    // locking.
                    advertisingId = info.getId();
                    limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
                }
            }
        };
        new Thread(fetchAdIdTask).start();
    }

    // Member functions
    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Billing setup starts here, and onResume schedules a one-second verify that rebuilds the
        // helper if this setup has failed.
        super.onCreate(savedInstanceState);
        
        // Setup in-app billing
        initBilling();

        // Attach third party helper class
        this.thirdPartyHelper.attach(this);

        // Create the Google Api Client with access to Games.
        com.google.android.gms.games.b.c gameOptions = com.google.android.gms.games.b.c.b().a();

        // The client is only built here, not connected. getClient returns null before onCreate has
        // run.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.games.b.d, gameOptions)
                .addScope(com.google.android.gms.games.b.b_3)
                .build();
    }

    /**
     * Does nothing unless push is enabled in ProviderConfig. The id is cleared first, so it stays
     * empty until the background registration stores a new one, or stays empty if that fails.
     */
    protected void ensureGcmRegistered() {
        if (ProviderConfig.gcmEnabled == 1) {
            NativeBindings.gcmRegId = "";
            registerGcm(HorqueSKUActivity.this.getApplicationContext());
        }
    }

    /**
     * Each resume with billing enabled schedules a verify one second later, which reconnects the
     * helper if it was lost while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ProviderConfig.iabEnabled == 1) {
            this.sendDelayedMessage("VERIFY_GOOGLE_IABHELPER", 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
    
    /**
     * Nulling billingHelper makes every pending billing listener return at its first check instead
     * of using a disposed helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Close billing service
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        // Clean up third party helper resources
        this.thirdPartyHelper.detach();
    }

    /**
     * Billing gets the first chance only when it is fully ready. Any result it does not claim,
     * including every result while billing is down, goes to the third-party helper. The return
     * value is true only when billing handled it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        if (billingHelper != null && billingReady && billingHelper.isSetupDone()) {
            if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                result = true;
            }
        }

        if (!result) {
            this.thirdPartyHelper.onActivityResult(requestCode, resultCode, data);
        }

        return result;
    }

    /**
     * The player id and display name come from the sign-in base class.
     */
    @Override
    public void onSignInSucceeded() {
        // Send sign-in result
        NativeBindings.GoogleGameServicesSignedIn(getPlayerId(), getPlayerDisplayName());
    }

    @Override
    public void onSignInFailed() {
        // Send sign-in result
        NativeBindings.GoogleGameServicesSignedOut();
    }

    @Override
    public void onSignInSkipped() {

    }

    // Dynamic permissions
    // -------------------------------------------------------------------------
    abstract class DeferredAction implements Runnable {
        @Override
        public abstract void run();
    }

    /**
     * Runs after every permission result, whatever the request code, and is not cleared after
     * running.
     */
    private DeferredAction pendingAction = null;

    /**
     * The results arrive asynchronously in onRequestPermissionsResult, keyed by requestCode.
     */
    public void onPermissionRequest(final String permissions[], int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps each enum constant to its platform permission string. The trailing return is needed
     * because Java does not treat a switch over an enum as exhaustive.
     */
    private String getPermissionName(HORQUE_PERMISSION_TYPE permType) {
        switch(permType){
            case ACCOUNTS:
                return "android.permission.GET_ACCOUNTS";
            case COURSE_LOCATION:
                return "android.permission.ACCESS_COARSE_LOCATION";
        }

        return "";
    }

    public boolean hasPermission(HORQUE_PERMISSION_TYPE permType) {
        return hasPermission(getPermissionName(permType));
    }
    

    /**
     * An empty permissions array skips all handling, but pendingAction still runs.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length > 0) {
            switch (requestCode) {
                // Both request codes get the same per-permission handling. Any other code is only
                // logged as an error.
                case (PERMISSION_REQUEST_CODE):
                case (PERMISSION_SIGN_IN_REQUEST_CODE): {
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];

                        // grantResults is read at the same index as permissions, so the platform
                        // must supply arrays of equal length.
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // Permission Granted
                            logEvent(permission + "_permission", "granted");

                            // The device and subscriber ids need phone-state access, so they are
                            // read only once that permission has just been granted.
                            if (permission.equals("android.permission.READ_PHONE_STATE")) {
                                NativeBindings.deviceId = getPhoneDeviceId();
                                NativeBindings.imei = getSubscriberId();
                            }
                        } else {
                            // Permission Denied
                            reportPermissionError(1, "Horque", "User Denied permission: " + permission);
                            logEvent(permission + "_permission", "denied");
                            // This is sent once for each denied permission, so a request denying
                            // two permissions sends it twice.
                            NativeBindings.SendNativeMessage("PERMISSION_REJECTED");
                        }
                    }
                    break;
                }
                default:
                    Log.e("Horque", "ERROR: Uncaught permission callback response code!");
                    break;
            }
        }

        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    /**
     * Opens the system details screen for this package. The request code is only passed along:
     * this class checks no result for it, and handleActivityResult forwards it to the third-party
     * helper when billing does not claim it.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 666);
    }

    /**
     * Runtime permission rationale exists only from API 23 onward, so older versions report false
     * without calling the method.
     */
    private boolean shouldShowPermissionRationale(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return shouldShowRequestPermissionRationale(permission);
        } else {
            // Never on older devices
            return false;
        }
    }

    /**
     * Routes through the single messageHandler, so every command runs on the thread that owns that
     * handler, with its delay.
     */
    protected void sendDelayedMessage(String what, long timeOutMillis, Object... args) {
        messageHandler.sendDelayedMessage(what, timeOutMillis, args);
    }

    /**
     * A null active network means no connection, so this returns false.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    // IAB SPECIFIC
    //-------------------------------------------------------------------------
    private boolean setupInProgress = false;
    /**
     * Set when initBilling discards a helper that never became ready. The next successful setup
     * reports it once, and the next initBilling call clears it.
     */
    private boolean restoredFromBadState = false;
    /**
     * Becomes true only in a successful setup callback, and false when a helper is discarded or
     * its setup fails.
     */
    private boolean billingReady = false;
    /**
     * Holds the last setup failure code so repeated failures with the same code are reported once.
     * For example, failures with codes 3, 3 and then 5 report twice. It is reset to 0 on success.
     */
    private int lastSetupErrorCode = 0;
    private IabHelper billingHelper = null;
    /**
     * Set on each COMMERCE_PURCHASE and compared with a returned purchase's developer payload.
     * Starts empty before any purchase.
     */
    private String pendingPurchaseId = "";

    /**
     * Holds consumable purchases that wait for COMMERCE_CONSUME_PURCHASE, keyed by SKU. Entries
     * are added on purchase or inventory recovery and removed in consumeListener.
     */
    private Inventory purchaseStore = new Inventory();

    // Used for checking the dynamic permission
    private final int PERMISSION_REQUEST_CODE = 200;
    private final int PERMISSION_SIGN_IN_REQUEST_CODE = 201;

    protected final int PURCHASE_REQUEST_CODE = 202;

    // IAB specific methods

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        // Runs when the query that COMMERCE_PRODUCT_INFO_REQUEST started has finished. On success
        // it first recovers owned purchases, then returns SKU prices to native code.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if ((billingHelper == null) || !billingReady || !billingHelper.isSetupDone()) {
                // Don't continue - billingHelper is not actually ready!
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                // Record error
                if (isNetworkAvailable()){
                    // Failures are reported only while a network is up, so offline query failures
                    // end silently with no completion message.
                    reportBillingError("Horque-IabHelper", "In-app billing inventory query error: " + result, true, false);
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "inventory_query_error", "code", Integer.toString(result.response));
                }
                return;
            }
            else {
                // Each owned SKU that has purchase data and is consumable is stored and reported
                // as completed again, so native code can grant it and then consume it. Owned
                // non-consumables are only logged.
                for (String skuOwned : inventory.getAllOwnedSkus()) {
                    if (inventory.hasPurchase(skuOwned)) {
                        // Record the purchase for later consume
                        Purchase p = inventory.getPurchase(skuOwned);
                        Log.d("Horque-IabHelper", "Owned SKUs: " + skuOwned);


                        // Look for unconsumed purchases - consume item
                        if (NativeBindings.IsConsumable(skuOwned)) {
                            Log.d("Horque-IabHelper", "Owned SKUs to consume: " + skuOwned);

                            // Consume purchases
                            purchaseStore.addPurchase(p);

                            NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", p.getSku(), p.getDeveloperPayload(), p.getOriginalJson(), p.getSignature());

                            // Record error
                            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "fixup_unconsumed_iap");
                        }
                    } else {
                        // Owned sku without purchase data
                        // Record error
                        reportBillingError("Horque-IabHelper", "SKU: " + skuOwned + " with no purchase data to recover!", true, false);
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "no_purchase_recover_data");
                    }
                }

                // Callback with product info
                List<String> skuIdAndPrices = new ArrayList<String>();
                // Flattens the details into alternating SKU and price strings. For example, gold
                // at "$0.99" and gems at "$1.99" become ["gold","$0.99","gems","$1.99"], in the
                // map's iteration order.
                for (SkuDetails details : inventory.skuMap.values()) {
                    skuIdAndPrices.add(details.getSku());
                    skuIdAndPrices.add(details.getPrice());
                }

                NativeBindings.SendNativeMessage("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED", (Object[]) skuIdAndPrices.toArray(new String[skuIdAndPrices.size()]));
            }
        }
    };

    /**
     * Matches by developer payload, which launchPurchaseFlow received as the purchase id. A null
     * purchase never matches.
     */
    boolean isPendingPurchase(Purchase p) {
        if(p == null) {
            return false;
        }

        String productId = p.getDeveloperPayload();
        return (pendingPurchaseId.equals(productId));
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseListener= new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if ((billingHelper == null) || !billingReady || !billingHelper.isSetupDone()) {
                // Don't continue - billingHelper is not actually ready!
                return;
            }

            // Check for user cancelled purchase flow
            if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                // The readable description is sent with the analytics event. The cancel message
                // itself uses pendingPurchaseId, because a cancelled flow has no purchase to read
                // an id from.
                String response = IabHelper.getResponseDesc(result.response);

                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", pendingPurchaseId, false, false);
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchasing_cancelled", "response", response);
            } else if (result.isFailure()) {
                // Check if we own it already
                if (result.response == 7) {
                    // Looks up a stored purchase for the SKU being bought. Only a consumable that
                    // was recorded earlier can be found and consumed here.
                    Purchase p = purchaseStore.getPurchase(pendingSku);
                    if (p != null) {
                        // Attempts to get the item information of the owned item.
                        billingHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase,
                                         IabResult result) {
                                Log.d("TAG", "Result: " + result);
                                if (purchase == null) {
                                    return;
                                }
                                NativeBindings.SendNativeMessage("COMMERCE_ITEM_ALREADY_OWNED_ERROR", pendingSku, pendingPurchaseId,
                                        purchase.getItemType(),
                                        purchase.getOrderId(),
                                        purchase.getPackageName(),
                                        purchase.getPurchaseTime(),
                                        purchase.getPurchaseState(),
                                        purchase.getDeveloperPayload(),
                                        purchase.getToken(),
                                        purchase.getOriginalJson(),
                                        purchase.getSignature(),
                                        purchase.isAutoRenewing()
                                );
                            }
                        });
                    }

                }


                // Conside any error as an abandonded purchase
                reportBillingError("Horque-IabHelper", "In-app billing purchasing error: " + result, true, false);
                // This cancel is sent for every failure, including the branch above, so native
                // code always closes the pending id.
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", pendingPurchaseId, true, false);
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_purchasing_error", "code", Integer.toString(result.response));
            } else if (!isPendingPurchase(purchase)) {
                // Custom payload verification failed - conside any error as an abandonded purchase
                reportBillingError("Horque-IabHelper", "In-app billing purchasing error: verification failed.", true, false);
                // A mismatch is closed with the payload of the returned purchase, not with
                // pendingPurchaseId.
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchase.getDeveloperPayload(), true, false);
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "payload_verification_failed");
            } else {
                // Storing the purchase before sending completion lets a consume request from
                // native code find it in purchaseStore right away.
                if (NativeBindings.IsConsumable(purchase.getSku()))
                {
                    purchaseStore.addPurchase(purchase);
                }

                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
            }
        }
    };

    // Listener that's called when the consumption of an item is finished
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        // Also receives the results of consumes started by COMMERCE_CONSUME_PURCHASE.
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // If we're already disposed, then the request was active while we closed
            if ((billingHelper == null) || !billingReady || !billingHelper.isSetupDone()) {
                // Don't continue - billingHelper is not actually ready!
                return;
            }

            // Remove from store as either successfully consumed or an error state was reached
            if (purchaseStore != null) {
                // The entry is erased even after a failed consume. A later inventory query adds a
                // still-owned consumable back.
                purchaseStore.erasePurchase(purchase.getSku());
            }

            if (result.isSuccess()) {
                Log.d("Horque-IabHelper", "Consumption successful.");
            }
            else {
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_consuming_error", "code", Integer.toString(result.response));

                // Consume error - record error.
                reportBillingError("Horque-IabHelper", "In-app billing consuming error: " + result, true, false);
            }

            Log.d("Horque-IabHelper", "End consumption flow.");
        }
    };

    /**
     * Does nothing while a setup is in progress or when a helper is already ready. A helper that
     * exists but never became ready is disposed and replaced.
     */
    protected void initBilling()
    {
        if (!setupInProgress) {
            restoredFromBadState = false;
            if (billingHelper != null) {
                if (!billingReady) {
                    // Something happened, the boat is sinking...
                    billingHelper.dispose();
                    billingHelper = null;
                    restoredFromBadState = true;

                    billingReady = false;
                }
                else {
                    return;
                }
            }

            Log.d("Horque-Activity", "Creating IAB helper.");
            setupInProgress = true;
            // The public key comes from ProviderConfig and is given to IabHelper when the helper
            // is constructed.
            String base64EncodedPublicKey = ProviderConfig.billingPublicKey;
            billingHelper = new IabHelper(this, base64EncodedPublicKey);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d("Horque-Activity", "Starting setup.");
            // Setup completes later in this callback. Until it does, setupInProgress blocks
            // another initBilling and billingReady stays false, so billing commands report a bad
            // state.
            billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d("Horque-Activity", "Setup finished.");
                    setupInProgress = false;

                    // After a failure the helper is disposed and nulled, so the next verify
                    // message builds a fresh one instead of reusing it.
                    if (!result.isSuccess()) {
                        if (lastSetupErrorCode != result.getResponse()) {
                            // Oh noes, there was a problem.
                            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_initialization_error", "code", Integer.toString(result.response));
                            reportBillingError("Horque-IabHelper", "In-app billing initialization error: " + result, true, false);

                            lastSetupErrorCode = result.getResponse();
                        }

                        // Something happened, the boat is sinking...
                        billingHelper.dispose();
                        billingHelper = null;
                        billingReady = false;
                    }
                    else {
                        // The flag is set only when initBilling threw away an unready helper
                        // before this setup, so the recovery is reported once.
                        if (restoredFromBadState)
                        {
                            // Indicate error without triggering a crash
                            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "init_bad_state");
                            reportBillingError("Horque-IabHelper", "In-app billing inteface restored from bad state.", true, false);
                        }

                        lastSetupErrorCode = 0;
                        billingReady = true;
                    }
                }
            });
        }
    }

    // UTILITY
    //-------------------------------------------------------------------------

    public void addMessageHandler(NativeMessageHandler messageHandler) {
        // Handlers run in insertion order after the built-in commands. Adding one twice makes it
        // run twice for a message it does not claim.
        messageHandlers.add(messageHandler);
    }

    /**
     * Removes only the first matching entry from the list.
     */
    public void removeMessageHandler(NativeMessageHandler messageHandler) {
        messageHandlers.remove(messageHandler);
    }

    // Billing specific
    // -------------------------------------------------------------------------
    public void reportBillingError(String tag, String error, boolean skipAdDisabledCheck, boolean additionalAdvice) { }
    /**
     * These hooks have empty bodies here, so reports and events go nowhere unless a subclass
     * overrides them.
     */
    public void reportPermissionError(int type, String tag, String error) { }
    public void logEvent(String event, String payload) { }

    /**
     * Called from onRequestPermissionsResult only after phone-state access has been granted.
     */
    public String getPhoneDeviceId() {
        return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }
    public String getSubscriberId() {
        return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    // GCM SPECIFIC
    // -------------------------------------------------------------------------
    private void registerGcm(final Context context) {
        // Registration does network I/O, so it runs in an AsyncTask. On IOException the id keeps
        // the empty value that ensureGcmRegistered set.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GoogleCloudMessaging instance = GoogleCloudMessaging.getInstance(context);
                if (instance != null) {
                    try {
                        // Registers with the single sender id from ProviderConfig, and a success
                        // overwrites NativeBindings.gcmRegId.
                        String gcmRegId = instance.register(new String[] { ProviderConfig.gcmSenderId });
                        Log.v("HorqueGCM", "New gcm_reg_id: " + gcmRegId);
                        NativeBindings.gcmRegId = gcmRegId;
                    } catch (IOException e) {
                        Log.e("HorqueGCM", "Couldn't get new reg id: " + e.toString());
                    }
                }

                return null;
            }
        }.execute(null, null, null);
    }

    
    // GOOGLE PLAY SERVICES SPECIFIC
    // -------------------------------------------------------------------------
    private GoogleApiClient googleApiClient;

    /**
     * Returns the client built in onCreate, or null before it.
     */
    public GoogleApiClient getClient() {
        return googleApiClient;
    }
    private volatile String advertisingId = "";
    /**
     * Starts true so that ad tracking is treated as limited until a fetch succeeds.
     */
    private volatile boolean limitAdTrackingEnabled = true;
    private Bundle savedState = null;

    // Sku of the purchase in progress
    private volatile String pendingSku = "";
    
    // Native messages: handled by messageHandler first, then by these in order
    protected final MessageHandler messageHandler = new MessageHandler();
    /**
     * Only add and remove change this list, and handleMessage walks it on the handler's thread.
     */
    private final List<NativeMessageHandler> messageHandlers = new ArrayList<NativeMessageHandler>();

    // THIRD PARTY DEFINITION
    private GooglePlayGamesSkuPlugin thirdPartyHelper = new GooglePlayGamesSkuPlugin();

}
