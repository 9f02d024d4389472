/*
 * Acts as the process-wide Application: on creation it stores itself and its resources in static
 * fields, turns on Firebase with Crashlytics collection, requests an FCM token, starts JPush and
 * wraps the default uncaught-exception handler. It also receives its own activity lifecycle
 * callbacks to track foreground state. Resuming an activity records it and reports a foreground
 * entry at once, while pausing clears the record and checks again 750 ms later, so a quick
 * hand-off between two activities does not count as leaving.
 */
package com.obrorex.prod;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obrorex.prod.Util.SharedData;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppDelegate extends Application implements Application.ActivityLifecycleCallbacks, Thread.UncaughtExceptionHandler {

    private static AppDelegate mInstance;
    /**
     * Starts true so the first resumed activity is reported as a foreground entry.
     */
    private final static AtomicBoolean applicationBackgrounded = new AtomicBoolean(true);
    /**
     * Delay in milliseconds between a pause and the background check; another activity must resume
     * within this window to keep the app counted as foreground.
     */
    private static final long INTERVAL_BACKGROUND_STATE_CHANGE = 750;
    private static int resumed, paused, started, stopped;
    private static Resources res;
    static boolean isAppStarted = false;

    /**
     * Last resumed activity, or null after any pause; the delayed check reads null as no activity
     * running. Weak so this static field does not keep a finished activity alive.
     */
    private static WeakReference<Activity> currentActivityReference;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
        res = getResources();

        registerActivityLifecycleCallbacks(this);

        FirebaseApp.initializeApp(this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed fetch is only logged and fcmToken keeps its current value.
                        if (!task.isSuccessful()) {
                            Log.w("Debug FCM", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // 確保不會被覆蓋
                        if (SharedData.sharedInstance().fcmToken.isEmpty()) {
                            SharedData.sharedInstance().fcmToken = token;
                        }
                    }
                });

        // 初始化並啟動極光推播
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        // Captures the handler installed before this point so crashes still reach it once the
        // wrapper below replaces it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
                AppDelegate.this.uncaughtException(thread, throwable);
            }
        });
    }

    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        defaultHandler.uncaughtException(thread, throwable);
    }

    /**
     * Returns the instance stored in onCreate, or null if called before the Application has been
     * created.
     */
    public static Context getAppContext() {
        return mInstance;
    }

    private void determineForegroundStatus(@NonNull Activity activity) {
        // Fires only on the change from backgrounded, so resuming a second activity while already
        // in the foreground does nothing.
        if (applicationBackgrounded.get()) {
            // App entering foreground!
            onEnterForeground(activity);
            applicationBackgrounded.set(false);
        }
    }

    private void determineBackgroundStatus() {
        // A Handler built with no Looper uses the calling thread's Looper; lifecycle callbacks run
        // on the main thread, so the delayed check runs there too.
        Handler handler = new Handler();
        // A small delay is used to mitigate false-positive background events
        // triggered by activity transitions within the same application
        handler.postDelayed(new Runnable() {
            @Override
            public void run() { // If no activities are in a run state, app is backgrounded
                // Example: activity A pauses at 0 ms and B resumes at 200 ms, setting the
                // reference again, so at 750 ms it is non-null and nothing changes; if nothing
                // resumes, it is still null and the app flips to background.
                if (!applicationBackgrounded.get() && currentActivityReference == null) {
                    // App entering background
                    applicationBackgrounded.set(true);
                    onEnterBackground();
                }
            }
        }, INTERVAL_BACKGROUND_STATE_CHANGE);
    }

    // App entering foreground
    public static void onEnterForeground(Activity activity) {
    }

    // App entering background
    public static void onEnterBackground() {
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        resumed++;
        currentActivityReference = new WeakReference<>(activity);
        // Notify app of foreground status if entering foreground from background
        determineForegroundStatus(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        paused++;
        currentActivityReference = null;
        // Notify app of background status if entering background
        determineBackgroundStatus();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        stopped++;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
