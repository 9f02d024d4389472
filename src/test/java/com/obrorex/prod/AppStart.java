/*
 * Runs the whole launch path once, to be watched by eye. It starts ApiServer from
 * stubs/api-server/settings.properties, launches the manifest's launcher activity, answers the
 * notification permission request, then follows SplashScreenActivity to MainActivity and prints
 * what each screen shows. The server is stopped in a finally block however the run ends.
 */
package com.obrorex.prod;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.obrorex.prod.Main.MainActivity;
import com.obrorex.prod.SplashScreen.SplashScreenActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;

import apiserver.ApiServer;

/**
 * The app's start (README): the API stand-in, then the app in its host, Robolectric, as a phone
 * would run it. Not a test: surefire leaves it out unless asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void setDefaultUncaughtExceptionHandler() {
        // Installs the same crash handler as AppTest, because this class does not extend it.
        AppTest.setDefaultUncaughtExceptionHandler();
    }

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(Path.of("stubs/api-server/settings.properties")).start();
        try {
            // The launcher is looked up from the manifest, so the class printed is whichever
            // activity the manifest declares.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(BuildConfig.class.getPackage().getName());
            System.out.println("Launcher: " + launch.getComponent().getClassName());
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
            System.out.println("Splash shows: " + ((TextView) splash.findViewById(R.id.versionTV)).getText());
            // The system's answer to the notification permission request.
            splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Intent[] next = new Intent[1];
            // getNextStartedActivity removes the intent it returns, so each poll keeps it in
            // next[0]. The loop ends when the splash either starts MainActivity or shows an alert,
            // whichever comes first.
            AppTest.runUntil(() -> isMain(next[0] = shadowOf(splash).getNextStartedActivity()) || AppTest.latestAlert() != null);
            printDialog();
            // When the splash stopped on an alert instead, MainActivity is never built.
            if (!isMain(next[0])) return;
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
            WebView contentWV = main.findViewById(R.id.contentWV);
            System.out.println("Main WebView loads: " + shadowOf(contentWV).getLastLoadedUrl());
            // Waits until ApiServer's reports list has at least one entry, which gives
            // MainActivity's background requests time to run.
            AppTest.runUntil(() -> !server.reports.isEmpty());
            printDialog();
        } finally {
            server.stop();
        }
    }

    private static boolean isMain(Intent intent) {
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    private static void printDialog() {
        AlertDialog dialog = AppTest.latestAlert();
        // The latest alert may be one that was already dismissed, so only a dialog that is still
        // showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + AppTest.message(dialog));
        }
    }
}
