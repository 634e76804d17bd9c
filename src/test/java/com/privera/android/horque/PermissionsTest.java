/*
 * Checks the permission bridge: GGS_HAS_PERMISSION by index, the runtime request and its result,
 * the settings screen, the rationale query and the advertising id fetch. Grants and denials go
 * through Robolectric's application and package manager shadows. onPermissionRequest and
 * onRequestPermissionsResult are called directly on the activity.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.privera.host.Engine;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

public class PermissionsTest extends HorqueTestBase {
    @Test
    public void hasPermission() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Index 0 is checked against GET_ACCOUNTS and index 1 against coarse location, as the
        // grant and deny above pair them.
        assertEquals(Arrays.asList("PostNativeResult true"), send("GGS_HAS_PERMISSION", 0));
        assertEquals(Arrays.asList("PostNativeResult false"), send("GGS_HAS_PERMISSION", 1));
    }

    @Test
    public void requestWithDenialAndPhoneState() throws Exception {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("358240051111110");
        shadowOf(tm).setSubscriberId("310260000000000");
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};
        // The permissions and the code are passed unchanged to the system request.
        activity.onPermissionRequest(asked, 200);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        assertEquals(200, request.requestCode);

        // Granting phone state before the result lets the activity read the telephony ids.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        int before = Engine.calls().size();
        activity.onRequestPermissionsResult(200, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        List<String> calls = Engine.calls();
        // One denied permission out of two gives a single PERMISSION_REJECTED line.
        assertEquals(Arrays.asList("SendNativeMessage PERMISSION_REJECTED"), calls.subList(before, calls.size()));
        // The telephony device id ends up in NativeBindings.deviceId and the subscriber id in
        // NativeBindings.imei.
        assertEquals("358240051111110", NativeBindings.deviceId);
        assertEquals("310260000000000", NativeBindings.imei);
    }

    @Test
    public void gotoSettings() {
        send("GOTO_SETTINGS");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void rationaleForAccounts() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        // A rationale due for GET_ACCOUNTS is enough for the answer to be true.
        assertEquals(Arrays.asList("PostNativeResult true"), send("PERMISSION_REQUEST_IS_VISIBLE_AND_REPEATING"));
    }

    @Test
    public void advertisingIdOnceFetched() throws Exception {
        // The first call starts the fetch. The loop then polls for up to 500 × 10 ms, five
        // seconds, until the id is no longer empty.
        activity.getAdvertisingId();
        for (int i = 0; i < 500 && activity.getAdvertisingId().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), activity.getAdvertisingId());
        // Limit ad tracking reads false.
        assertFalse(activity.isLimitAdTrackingEnabled());
    }
}
