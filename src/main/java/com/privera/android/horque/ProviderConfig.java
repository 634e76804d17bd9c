/*
 * Keeps each service setting in a public static, non-final field, so any class can read it and
 * code can reassign it at run time. The int fields act as switches and the strings hold titles,
 * ids and keys. Two services keep a release value and a separate dev value side by side.
 */
package com.privera.android.horque;

/**
 * The app's settings for the services it uses. The values are placeholders for this build.
 */
public class ProviderConfig {
    /**
     * Display text, unlike the ids and keys below.
     */
    public static String notificationTitle = "Horque";

    // 1 turns a service on
    public static int gcmEnabled = 1;
    public static int iabEnabled = 1;
    public static int swrveEnabled = 1;

    // No key is given, so no purchase passes signature verification
    public static String billingPublicKey = "";

    public static String gcmSenderId = "000000000000";
    public static String facebookAppId = "000000000000000";

    public static String helpshiftApiKey = "horque-helpshift-api-key";
    public static String helpshiftDomain = "horque.helpshift.com";
    public static String helpshiftAppId = "horque_platform_20170101000000000-0000000000000000";

    public static String kochavaAppId = "kohorque000000000000";

    public static String supersonicAppKey = "horque-release-app-key";
    public static String supersonicDevAppKey = "horque-dev-app-key";

    // Swrve app ids are parsed as whole numbers
    public static String swrveAppId = "1111";
    public static String swrveApiKey = "horque-swrve-api-key";
    public static String swrveDevAppId = "2222";
    public static String swrveDevApiKey = "horque-swrve-dev-api-key";
}
