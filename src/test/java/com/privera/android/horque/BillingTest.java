/*
 * Drives the commerce messages end to end and compares the engine's recorded lines with the
 * expected ones. Tests whose names begin with "without" start with no products installed, so they
 * cover an unavailable service and its later recovery. The rest install two products before the
 * start. Purchase tests first take the posted purchase id, then answer the purchase screen or call
 * the activity's purchase listener directly. They compare only the lines recorded after that
 * point.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;

import com.privera.android.horque.iab.IabResult;
import com.privera.android.horque.iab.Purchase;
import com.privera.host.Billing;
import com.privera.host.Engine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The commerce messages through the iab package and the billing stand-in. */
public class BillingTest extends HorqueTestBase {
    private static final String CANCELED = "SendNativeMessage COMMERCE_PURCHASE_CANCELED ";
    private static final String IAB_ERROR = "SendNativeMessage ANALYTIC_EVENT iab_error type ";

    @Rule
    public TestName name = new TestName();

    @Override
    protected void beforeStart() {
        // The TestName rule gives the method name here, before the activity starts.
        if (!name.getMethodName().startsWith("without")) {
            install();
        }
    }

    private static void install() {
        // A LinkedHashMap keeps gems before coins, the order productInfoGivesSkuPricePairs
        // expects.
        Map<String, String> products = new LinkedHashMap<>();
        products.put("gems", "$0.99");
        products.put("coins", "$1.99");
        Billing.install(products);
    }

    /** Record lines added since the given count. */
    private static List<String> since(int before) {
        List<String> calls = Engine.calls();
        // A view from index before onward; taking the count just before an action isolates the
        // lines that action caused.
        return calls.subList(before, calls.size());
    }

    /** Sends COMMERCE_PURCHASE and returns the purchase id posted back. */
    private String purchase(String sku) {
        List<String> calls = send("COMMERCE_PURCHASE", sku);
        assertTrue(calls.get(0), calls.get(0).startsWith("PostNativeResult "));
        return calls.get(0).substring("PostNativeResult ".length());
    }

    private void advance(long millis) {
        // Runs the main looper's tasks due within that much virtual time, then settles what they
        // started.
        shadowMainLooper().idleFor(Duration.ofMillis(millis));
        settle();
    }

    @Test
    public void withoutServiceNotAvailable() {
        assertEquals(List.of("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED false"), send("COMMERCE_CHECK_AVAILABLE"));
    }

    @Test
    public void available() {
        assertEquals(List.of("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED true"), send("COMMERCE_CHECK_AVAILABLE"));
    }

    @Test
    public void productInfoGivesSkuPricePairs() {
        // The leading 3 is the sku count. unlisted has no product, so only two pairs come back.
        assertEquals(List.of("SendNativeMessage COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED gems $0.99 coins $1.99"),
                send("COMMERCE_PRODUCT_INFO_REQUEST", 3, "gems", "coins", "unlisted"));
    }

    @Test
    public void withoutServiceProductInfoRetriesVerify() {
        advance(1000); // the start's own verify finds no service
        // Requesting products before any service is found reports a bad state rather than an empty
        // list.
        assertEquals(List.of(IAB_ERROR + "product_request_bad_state"), send("COMMERCE_PRODUCT_INFO_REQUEST", 1, "gems"));
        install();
        // Another second lets the retry find the service that is now installed.
        advance(1000);
        assertEquals(List.of("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED true"), send("COMMERCE_CHECK_AVAILABLE"));
    }

    @Test
    public void withoutServiceAtStartVerifyOneSecondAfterResume() {
        advance(1000);
        install();
        controller.pause().resume();
        // At 999 ms after the resume the check still reports false; at 1000 ms it reports true.
        advance(999);
        assertEquals(List.of("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED false"), send("COMMERCE_CHECK_AVAILABLE"));
        advance(1);
        assertEquals(List.of("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED true"), send("COMMERCE_CHECK_AVAILABLE"));
    }

    @Test
    public void purchaseScreenCancelled() {
        String id = purchase("gems");
        int before = Engine.calls().size();
        // The expected lines show this answer handled as a cancel, with -1005.
        assertTrue(Billing.answerPurchase(activity));
        settle();
        assertEquals(List.of(CANCELED + id + " false false", IAB_ERROR + "purchasing_cancelled response -1005:User cancelled"), since(before));
    }

    @Test
    public void purchaseFailingSignatureIsNotBought() {
        String id = purchase("gems");
        // The signature cannot verify, so -1003 is reported even though the payload matches.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\",\"developerPayload\":\"" + id + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
        int before = Engine.calls().size();
        assertTrue(Billing.answerPurchase(activity, Activity.RESULT_OK, data));
        settle();
        assertEquals(List.of(CANCELED + id + " true false", IAB_ERROR + "billing_purchasing_error code -1003"), since(before));
    }

    @Test
    public void purchaseOfUnlistedSkuFails() {
        // The third recorded line carries code 4, Item unavailable.
        assertEquals(IAB_ERROR + "billing_purchasing_error code 4", send("COMMERCE_PURCHASE", "unlisted").get(2));
    }

    @Test
    public void purchaseAlreadyOwned() {
        String id = purchase("unlisted");
        int before = Engine.calls().size();
        // Calls the listener directly with code 7, skipping the purchase screen.
        activity.purchaseListener.onIabPurchaseFinished(new IabResult(7, null), null);
        assertEquals(List.of(CANCELED + id + " true false", IAB_ERROR + "billing_purchasing_error code 7"), since(before));
    }

    @Test
    public void purchaseCompleted() throws Exception {
        String id = purchase("gems");
        String json = "{\"productId\":\"gems\",\"developerPayload\":\"" + id + "\"}";
        int before = Engine.calls().size();
        // A success whose payload equals the posted id completes, echoing the sku, id, JSON and
        // signature.
        activity.purchaseListener.onIabPurchaseFinished(new IabResult(0, null), new Purchase("inapp", json, "sig"));
        assertEquals(List.of("SendNativeMessage COMMERCE_PURCHASE_COMPLETED gems " + id + " " + json + " sig"), since(before));
    }

    @Test
    public void purchaseWithAnotherPayloadIsCancelled() throws Exception {
        purchase("gems");
        int before = Engine.calls().size();
        // The payload differs from the posted id, so the purchase is cancelled under its own
        // payload.
        activity.purchaseListener.onIabPurchaseFinished(new IabResult(0, null), new Purchase("inapp", "{\"productId\":\"gems\",\"developerPayload\":\"old\"}", "sig"));
        assertEquals(List.of(CANCELED + "old true false", IAB_ERROR + "payload_verification_failed"), since(before));
    }

    @Test
    public void consumeUnknownSku() {
        // No purchase is waiting to be consumed, so only the error event is recorded.
        assertEquals(List.of(IAB_ERROR + "purchase_not_in_mPurchasesToConsume"), send("COMMERCE_CONSUME_PURCHASE", "gems"));
    }
}
