/*
 * Handles incoming GCM broadcasts. It logs send-error and deleted-message types. For other
 * messages it reads the text from "message", or from "text" on API 26+, and shows a notification
 * only when no HorqueActivity instance exists or it is paused. Messages without text go to the
 * Swrve intent service below API 26 when Swrve is enabled. The context field links the steps:
 * onReceive must store it before showNotification reads it.
 */
package com.privera.android.horque;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.privera.android.horque.thirdparty.AndroidSwrveGcmIntentService;

public class GcmReceiver extends WakefulBroadcastReceiver
{
    /**
     * Overwritten on each onReceive and read by showNotification for the system service, resources
     * and intents.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
     
        GoogleCloudMessaging gcm  = GoogleCloudMessaging.getInstance(context);
        // Any type other than the two error types, including null, falls to the final branch and
        // is handled as a normal downstream message.
        String messageType = gcm.getMessageType(intent);

        this.context = context;

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
        {
            Log.e("Horque", "Send error: " + intent.getExtras().toString());
        }
        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
        {
            Log.e("Horque", "Deleted messages on server: " + intent.getExtras().toString());
        }
        else
        {
            // normal downstream message 
            Bundle b = intent.getExtras();
            Log.v("Horque", "got message: " + b.toString());

            String message = b.getString("message");

            // Below API 26 only "message" is read, so a payload carrying just "text" takes the
            // Swrve branch instead of showing a notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && message == null) {
                // On API 26+ the text may arrive under the "text" key
                message = b.getString("text");
            }

            if (message != null){
                // A notification is shown when no activity runs or it is paused. Otherwise the
                // message is dropped.
                if (HorqueActivity.getInstance() == null || HorqueActivity.getInstance().isPaused()) {
                    Log.d("Horque-GCM", "SENDING NOTIFICATION");
                    // The title always comes from ProviderConfig, not the payload; a missing
                    // DeepLink arrives as null and adds no extra.
                    showNotification(ProviderConfig.notificationTitle, message, b.getString("DeepLink"));
                } else {
                    Log.d("Horque-GCM", "NOT SENDING NOTIFICATION");
                }
           } else {
                // The intent is forwarded only when swrveEnabled is 1 and the device is below API
                // 26, retargeted to AndroidSwrveGcmIntentService with a wake lock taken by
                // startWakefulService; in every other case the message is dropped.
                if (ProviderConfig.swrveEnabled == 1) {
                    // If no message, inject to Swrve
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), AndroidSwrveGcmIntentService.class.getName())));
                }
            }
        }

        // On API 26 and later the result code is left as it was.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setResultCode(Activity.RESULT_OK);
        }
    }
 
    
    private void showNotification(String notTitle, String notMess, String deepLink) 
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is looked up by its id and created only when absent, so later calls reuse
        // the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("General Notifications") == null){
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("General Notifications", "General Notifications", importance);
            mChannel.setDescription("General Notifications");
            mChannel.enableVibration(true);
            // Pattern of alternating off/on durations in milliseconds: no delay, then 500 ms of
            // vibration.
            mChannel.setVibrationPattern(new long[]{0, 500});

            notificationManager.createNotificationChannel(mChannel);
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.notification_large);
 
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"General Notifications")
        		.setSmallIcon(R.drawable.notification)
        		.setLargeIcon(icon)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 500})
                .setContentTitle(notTitle)
                .setContentText(notMess)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(notMess));
                
        Intent notificationIntent = new Intent(context, HorqueActivity.class);
        if (deepLink != null) {
            notificationIntent.putExtra("DeepLink", deepLink);
        }

     	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
     	stackBuilder.addParentStack(HorqueActivity.class);
     	stackBuilder.addNextIntent(notificationIntent);
     	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
     	// extras, so tapping opens HorqueActivity with the newest DeepLink, above its declared
     	// parent stack.
     	PendingIntent pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pending);
       
        Notification notification = builder.build();
        // A fixed id of 1 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(1, notification);
     }
}
