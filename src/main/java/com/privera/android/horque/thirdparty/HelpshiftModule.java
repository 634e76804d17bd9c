/*
 * Connects the Helpshift support SDK to the activity's native message routing. The static install
 * runs once with the application: it initializes Core and installs it with the ProviderConfig
 * credentials, and it logs an install failure instead of rethrowing it. onCreate stores the
 * activity, registers this object as a message handler and sets it as the Support delegate. Each
 * native command arrives in handleMessage and is chosen by its "what" string. Metadata is built in
 * a fixed order: INIT resets the maps, the SET commands add to them, and END folds them into
 * faqOptions, which every later show command passes to Support.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.NativeMessageHandler;
import com.privera.android.horque.ProviderConfig;
import com.privera.android.horque.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HelpshiftModule implements Support.Delegate, NativeMessageHandler {

    /**
     * Null until onCreate, and onDestroy and the show commands dereference it, so onCreate must
     * run before either.
     */
    private HorqueActivity activity = null;

    /**
     * Passed to every show call, and stays an empty map until the first
     * HELPSHIFT_INIT_CUSTOM_DATA.
     */
    private HashMap<String, Object> faqOptions = new HashMap<String, Object>();
    private HashMap<String, Object> customData = new HashMap<String, Object>();
    private ArrayList<String> customTags = new ArrayList<String>();

    public static void install(HorqueApplication application) {
        HashMap<String, Object> installConfig = new HashMap<String, Object>();
        installConfig.put("notificationIcon", R.drawable.notification);
        installConfig.put("disableErrorLogging", Boolean.TRUE);

        Core.init(All.getInstance());

        try {
            Core.install(application,
                    ProviderConfig.helpshiftApiKey,
                    ProviderConfig.helpshiftDomain,
                    ProviderConfig.helpshiftAppId,
                    installConfig);
        } catch (InstallException e) {
            Log.e("Horque", "invalid install credentials : ", e);
        }
    }

    public void onCreate(HorqueActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        // Paired with the removeMessageHandler call in onDestroy. Both pass this module.
        this.activity.addMessageHandler(this);

        // Sends the Support delegate callbacks, such as sessionEnded, to this instance.
        Support.setDelegate(this);
    }

    /**
     * Removes the same handler object that onCreate added.
     */
    public void onDestroy() {
        activity.removeMessageHandler(this);
    }

    /**
     * Replaces all three containers rather than clearing them, so any metadata map that an earlier
     * END placed in the old faqOptions is dropped along with it.
     */
    private void resetCustomData() {

        faqOptions = new HashMap<String, Object>();
        customData = new HashMap<String, Object>();
        customTags = new ArrayList<String>();

        faqOptions.put("requireEmail", true);
        faqOptions.put("showSearchOnNewConversation", true);
        faqOptions.put("showConversationResolutionQuestion", false);
    }

    private void setCustomData(String key, String value) {
        customData.put(key, value);
    }

    private void addCustomTag(String tag) {
        customTags.add(tag);
    }

    /**
     * Only "hide" and "show" change the entry, and any other string leaves the existing value as
     * it is. A null mode throws NullPointerException from equals.
     */
    private void setContactUsMode(String mode) {
        if (mode.equals("hide")) {
            faqOptions.put("enableContactUs", Support.EnableContactUs.AFTER_VIEWING_FAQS);
        } else if (mode.equals("show")) {
            faqOptions.put("enableContactUs", Support.EnableContactUs.ALWAYS);
        }
    }

    /**
     * Copies the tags into an array at this moment, so tags added later are left out until END
     * runs again. customData goes in by reference, so later SET_CUSTOM_DATA values show up in
     * faqOptions without another END.
     */
    private void applyCustomData() {
        String[] tagsArray = new String[customTags.size()];
        tagsArray = customTags.toArray(tagsArray);

        customData.put("hs-tags", tagsArray);

        faqOptions.put("hs-custom-metadata", customData);
    }

    /**
     * Of the delegate callbacks, only sessionEnded does any work; the other bodies are empty.
     */
    @Override
    public void sessionBegan() {

    }

    @Override
    public void sessionEnded() {
        Log.e("Horque", "helpshiftSessionEnded");

        // Tells the native side that the Helpshift session has closed.
        NativeBindings.SendNativeMessage("HELPSHIFT_SESSION_ENDED");
    }

    @Override
    public void newConversationStarted(String newConversationMessage) {

    }

    @Override
    public void conversationEnded() {

    }

    @Override
    public void userRepliedToConversation(String newMessage) {

    }

    @Override
    public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback) {

    }

    @Override
    public void displayAttachmentFile(File downloadedFile) {

    }

    @Override
    public void didReceiveNotification(int newCount) {

    }

    /**
     * Returns true only for the recognized commands, and false when "what" is missing or unknown.
     * Arguments are read from "arg0" and "arg1".
     */
    @Override
    public boolean handleMessage(Bundle data) {
        String what = data.getString("what");
        if (what == null)
            return false;

        boolean handled = true;

        switch (what) {
            case "HELPSHIFT_SHOW_FAQ": {
                Support.showFAQs(activity, faqOptions);
                break;
            }
            case "HELPSHIFT_SHOW_FAQ_SECTION": {
                String section = data.getString("arg0");
                Support.showFAQSection(activity, section, faqOptions);
                break;
            }
            case "HELPSHIFT_INIT_CUSTOM_DATA": {
                resetCustomData();
                break;
            }
            case "HELPSHIFT_SET_CUSTOM_DATA": {
                String key = data.getString("arg0");
                String value = data.getString("arg1");
                setCustomData(key, value);
                break;
            }
            case "HELPSHIFT_SET_CUSTOM_TAG": {
                String tag = data.getString("arg0");
                addCustomTag(tag);
                break;
            }
            case "HELPSHIFT_SET_CUSTOM_CONTACTUS": {
                String mode = data.getString("arg0");
                setContactUsMode(mode);
                break;
            }
            case "HELPSHIFT_END_CUSTOM_DATA": {
                applyCustomData();
                break;
            }
            case "HELPSHIFT_GET_NOTIFICATION_COUNT": {
                // The count goes back as a synchronous result, not as a message.
                NativeBindings.PostNativeResult(Support.getNotificationCount());
                break;
            }
            case "HELPSHIFT_SHOW_CONVERSATION": {
                Support.showConversation(activity, faqOptions);
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled;
    }
}
