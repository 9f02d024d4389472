/*
 * Launches the app's screens and services under Robolectric and checks their side effects on the
 * shadow notification manager, the locale configuration, view positions and window insets. Private
 * AppDelegate fields are reached by reflection, to swap the crash handler it saved and to watch
 * its static background flag. The main looper clock is stepped with idleFor, so delayed work can
 * be timed exactly.
 */
package com.obrorex.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.obrorex.prod.Main.MainActivity;
import com.obrorex.prod.PushNotification.Firebase.PushNotificationReceiver;
import com.obrorex.prod.PushNotification.Firebase.PushNotificationService;
import com.obrorex.prod.Util.KillNotificationService;
import com.obrorex.prod.Util.LocaleManager;
import com.obrorex.prod.Util.MovableFloatingActionButton;
import com.obrorex.prod.Util.MovableImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** The application's start, push, the notification service, language, movable buttons and system bars. */
public class AppPartsTest extends AppTest {

    @Test
    public void launchInitialisesFirebaseAndJPushAndTracksForeground() throws Exception {
        assertTrue(app instanceof AppDelegate);
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertFalse(ShadowLog.getLogsForTag("JPush").isEmpty());

        // Replaces the handler that AppDelegate saved at start with a recorder, then raises a
        // crash through the current default handler. Getting the same throwable back at the
        // recorder shows that AppDelegate's handler passes crashes on to the one it saved.
        java.lang.reflect.Field saved = AppDelegate.class.getDeclaredField("defaultHandler");
        saved.setAccessible(true);
        Throwable[] reported = {null};
        saved.set(app, (Thread.UncaughtExceptionHandler) (thread, throwable) -> reported[0] = throwable);
        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, reported[0]);

        // applicationBackgrounded is a static AtomicBoolean. Launching an activity clears it, and
        // after a pause it turns true only between 700 and 800 ms of looper time later.
        java.lang.reflect.Field field = AppDelegate.class.getDeclaredField("applicationBackgrounded");
        field.setAccessible(true);
        AtomicBoolean backgrounded = (AtomicBoolean) field.get(null);
        backgrounded.set(true);
        ActivityController<MainActivity> main = main("BOS", null, "http://a.test");
        assertFalse(backgrounded.get());
        main.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(backgrounded.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(backgrounded.get());
    }

    /**
     * With the notification keys the message carries a title and a body; without them it carries
     * no notification.
     */
    private static RemoteMessage message(boolean withNotification) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Title");
            bundle.putString("gcm.n.body", "Body");
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushPostsTheNotificationAndTappingItClearsAndTellsTheScreen() throws Exception {
        MainActivity main = main("BOS", null, "http://a.test").get();
        assertSame(main, PushNotificationReceiver.mCallback);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();

        // A message without a notification posts nothing. One with a notification is posted under
        // id 1 on channel msg_channel.
        service.onMessageReceived(message(false));
        assertEquals(0, shadowOf(notifications).size());
        service.onMessageReceived(message(true));
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("msg_channel", posted.getChannelId());
        assertEquals("Title", shadowOf(posted).getContentTitle().toString());

        boolean[] tapped = {false};
        PushNotificationReceiver.registerCallback(() -> tapped[0] = true);
        // Sending the notification's content intent runs the registered callback and clears all
        // notifications. The callback was MainActivity's own until the test replaced it.
        posted.contentIntent.send();
        idle();
        assertTrue(tapped[0]);
        assertEquals(0, shadowOf(notifications).size());

        // With no callback registered, a tap must still go through; the test only needs idle to
        // finish without throwing.
        PushNotificationReceiver.registerCallback(null);
        posted.contentIntent.send();
        idle();
    }

    @Test
    public void killServiceStartsWithTheFirstScreenAndClearsOnTaskRemoval() {
        main("BOS", null, "http://a.test");
        // Launching MainActivity queues a start of KillNotificationService. The service is then
        // built separately, because Robolectric does not run started services on its own.
        assertEquals(KillNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(5, new Notification());
        KillNotificationService service = Robolectric.buildService(KillNotificationService.class).create().get();
        service.onTaskRemoved(new Intent());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private Locale locale() {
        return app.getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void languageCodesMapToLocalesAppliedOnResumeAndConfigurationChange() {
        // Each app language code maps to a language tag: cn to zh-CN, zh to zh-TW, bm to ms, jp to
        // ja, en to en. setNewLocale both stores the tag and applies it to the application's
        // configuration.
        String[][] cases = {{"cn", "zh-CN"}, {"zh", "zh-TW"}, {"bm", "ms"}, {"jp", "ja"}, {"en", "en"}};
        for (String[] c : cases) {
            LocaleManager.setNewLocale(app, c[0]);
            assertEquals(c[1], sd.getDisplayLanguage(app));
            assertEquals(Locale.forLanguageTag(c[1]), locale());
        }

        // The stored language is applied again when MainActivity starts and on every
        // onConfigurationChanged, even one given an empty Configuration.
        sd.setDisplayLanguage(app, "ja");
        ActivityController<MainActivity> main = main("BOS", null, "http://a.test");
        assertEquals(Locale.JAPANESE, locale());
        sd.setDisplayLanguage(app, "ms");
        main.get().onConfigurationChanged(new Configuration());
        assertEquals(new Locale("ms"), locale());
    }

    /**
     * Sends one touch at x 10 and the given y, then idles so any work the view posts gets to run.
     */
    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
        idle();
    }

    /**
     * The parent is 200x400 and the button 50x50, with a top margin of 20 and a bottom margin of
     * 30. The button is laid out at y 20; a drag from 40 to 140 moves it by 100 to y 120. Moves
     * are held between 20 and 400-50-30=320. Lifting the finger after a drag does not click, but a
     * 9-pixel move from 40 to 49 still counts as a click.
     */
    private static void dragsVerticallyWithinItsParent(View button) {
        FrameLayout parent = new FrameLayout(button.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 50);
        params.setMargins(0, 20, 0, 30);
        parent.addView(button, params);
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 400);
        boolean[] clicked = {false};
        button.setOnClickListener(v -> clicked[0] = true);

        touch(button, MotionEvent.ACTION_DOWN, 40);
        touch(button, MotionEvent.ACTION_MOVE, 140);
        assertEquals(120, button.getY(), 0.5);
        touch(button, MotionEvent.ACTION_MOVE, 1000);
        assertEquals(400 - 50 - 30, button.getY(), 0.5);
        touch(button, MotionEvent.ACTION_MOVE, -500);
        assertEquals(20, button.getY(), 0.5);
        touch(button, MotionEvent.ACTION_UP, 60);
        assertFalse(clicked[0]);

        touch(button, MotionEvent.ACTION_DOWN, 40);
        touch(button, MotionEvent.ACTION_UP, 49);
        assertTrue(clicked[0]);
    }

    @Test
    public void movableButtonsDragVerticallyAndClickOnSmallMoves() {
        // The buttons are built on the app theme because the floating action button reads theme
        // attributes when it is created.
        Context themed = new ContextThemeWrapper(app, R.style.Theme_Prod_and);
        dragsVerticallyWithinItsParent(new MovableImageButton(themed));
        dragsVerticallyWithinItsParent(new MovableFloatingActionButton(themed));
    }

    @Test
    public void fullscreenHidesTheSystemBarsAndNormalModeShowsThem() {
        MainActivity main = main("BOS", null, "http://a.test").get();
        // Only the status and navigation bar bits of the requested visible types are compared: 0
        // means both are hidden, and all bits set means both are shown.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        main.setSystemUI(null, null, true);
        assertEquals(0, main.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        main.setSystemUI(null, null, false);
        assertEquals(bars, main.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
    }
}
