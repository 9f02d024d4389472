/*
 * Works only as a started service: onBind returns null, which refuses binding, and onTaskRemoved
 * does all the work.
 */
package com.obrorex.prod.Util;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started once by the first screen. When the app's task is removed, it clears the app's
 * notifications and stops.
 */
public class KillNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, and stopSelf then ends the
        // service so it does not stay around after its task is gone.
        notificationManager.cancelAll();
        stopSelf();
    }
}
