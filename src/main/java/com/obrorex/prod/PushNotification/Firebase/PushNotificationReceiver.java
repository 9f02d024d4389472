/*
 * When the broadcast arrives, clears every notification this app has posted. Then, if a callback
 * was registered, tells it that a notification was tapped.
 */
package com.obrorex.prod.PushNotification.Firebase;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushNotificationReceiver extends BroadcastReceiver {

    public interface PushNotificationReceiverCallback {
        void notificationTapped();
    }

    /**
     * Single static slot: registering replaces any earlier callback, and registering null disables
     * it.
     */
    public static PushNotificationReceiverCallback mCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        if (mCallback != null)
            mCallback.notificationTapped();
    }

    public static void registerCallback(PushNotificationReceiverCallback callback) {
        mCallback = callback;
    }
}
