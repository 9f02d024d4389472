/*
 * Turns incoming Firebase messages that carry a notification payload into a system notification;
 * tapping it broadcasts to PushNotificationReceiver. sendNotification is static and builds the
 * notification, creating its channel first on Android 8 and later.
 */
package com.obrorex.prod.PushNotification.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obrorex.prod.R;

public class PushNotificationService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Only hands the token to the superclass; it is not stored or sent anywhere here.
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Data-only messages carry no notification payload
        if (message.getNotification() == null) {
            return;
        }

        // Explicit intent to the receiver. Request code 1 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for every message, and FLAG_IMMUTABLE is required when targeting Android
        // 12 or later.
        Intent intent = new Intent(this, PushNotificationReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // Fixed id 1 means each new message replaces the notification already shown instead of
        // stacking.
        sendNotification(
                this,
                1,
                "msg_channel",
                "Msg Channel",
                message.getNotification().getTitle(),
                message.getNotification().getBody(),
                pendingIntent);
    }

    public static void sendNotification(
            Context mContext,
            int notificationId,
            String channelId,
            String channelName,
            String title,
            String body,
            PendingIntent pendingIntent) {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext, channelId)
                        .setSmallIcon(R.mipmap.appicon)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentIntent(pendingIntent);

        // Channels exist only from API 26, and creating one with an existing id leaves its
        // importance unchanged. Below API 26 the builder priority is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }
}
