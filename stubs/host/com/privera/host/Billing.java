/* Host side of the billing stand-in: the only way StandInBillingService gets registered with Robolectric's package
 * manager and bindService, and the player of its purchase screen. */
package com.privera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

public final class Billing {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** Makes Google Play's billing service resolve and bind, knowing these products (sku -> price). */
    public static StandInBillingService install(Map<String, String> products) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.android.vending", StandInBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
        StandInBillingService service = Robolectric.setupService(StandInBillingService.class);
        service.products.putAll(products);
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        return service;
    }

    /** Plays the purchase screen: it comes back cancelled. False when no purchase screen was started. */
    public static boolean answerPurchase(Activity activity) {
        return answerPurchase(activity, Activity.RESULT_CANCELED, null);
    }

    public static boolean answerPurchase(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult screen = shadow.peekNextStartedActivityForResult();
        if (screen == null || !"com.android.vending.billing.PURCHASE".equals(screen.intent.getAction())) return false;
        shadow.getNextStartedActivityForResult();
        shadow.receiveResult(screen.intent, resultCode, data);
        return true;
    }
}
