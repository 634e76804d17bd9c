/* Stand-in for the Helpshift SDK's Support (a support service, not served): the show calls start a screen
   (an activity intent carrying the options and the section); it keeps the unread count and the delegate. */
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Support {
    public static final String ACTION_FAQS = "com.helpshift.support.FAQS";
    public static final String ACTION_FAQ_SECTION = "com.helpshift.support.FAQ_SECTION";
    public static final String ACTION_CONVERSATION = "com.helpshift.support.CONVERSATION";

    public enum EnableContactUs { ALWAYS, AFTER_VIEWING_FAQS }

    public interface Delegate {
        void sessionBegan();
        void sessionEnded();
        void newConversationStarted(String newConversationMessage);
        void conversationEnded();
        void userRepliedToConversation(String newMessage);
        void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);
        void displayAttachmentFile(File downloadedFile);
        void didReceiveNotification(int newCount);
    }

    private static Delegate delegate = null;
    private static int unreadCount = 0;
    private static boolean inSession = false;

    public static void setDelegate(Delegate d) {
        delegate = d;
    }

    public static int getNotificationCount() {
        return unreadCount;
    }

    public static void showFAQs(Activity activity, Map<String, Object> options) {
        show(activity, new Intent(ACTION_FAQS), options);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, Map<String, Object> options) {
        show(activity, new Intent(ACTION_FAQ_SECTION).putExtra("section", sectionPublishId), options);
    }

    public static void showConversation(Activity activity, Map<String, Object> options) {
        show(activity, new Intent(ACTION_CONVERSATION), options);
    }

    private static void show(Activity activity, Intent screen, Map<String, Object> options) {
        screen.putExtra("options", new HashMap<String, Object>(options));
        activity.startActivity(screen);
        if (!inSession && delegate != null)
            delegate.sessionBegan();
        inSession = true;
    }

    /** For a run: the server has this many unread replies; the delegate hears of it. */
    public static void setNotificationCount(int count) {
        unreadCount = count;
        if (delegate != null)
            delegate.didReceiveNotification(count);
    }

    /** For a run: the user leaves the support screens opened since the last end. */
    public static void endSession() {
        if (inSession && delegate != null)
            delegate.sessionEnded();
        inSession = false;
    }
}
