/*
 * Checks the startup screen from launch to MainActivity. launch builds SplashScreenActivity from
 * the package's launcher intent, grant answers its notification permission request, and nextScreen
 * drains started intents until it finds MainActivity. The tests that expect a version_check
 * request call grant first. From the reply the screen stores the domain list, the download link
 * and the language, or shows an update prompt, an error or a retry hint, before opening
 * MainActivity. When a last screen, first-run flag and domains are already stored, the screen
 * skips the server.
 */
package com.obrorex.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.prod.Main.MainActivity;
import com.obrorex.prod.SplashScreen.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import mockwebserver3.RecordedRequest;

public class SplashScreenTest extends AppTest {

    /**
     * Reply for version_check; %d fills update_flag, with 0 where the screen should go straight on
     * and 1 where the update prompt is expected.
     */
    private static final String BOS_ANSWER = "{\"status\":\"success\",\"msg\":\"New version\",\"update_flag\":%d,"
            + "\"mobile_download_link\":\"http://localhost:8080/app.apk\",\"lang\":\"ms-MY\","
            + "\"domain_list\":[\"http://a.test\",\"http://b.test\"]}";

    private SplashScreenActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
    }

    /** The system's answer to the first run's notification permission request. */
    private void grant(SplashScreenActivity splash) {
        // 101 must match the request code the screen asked with, which the first test asserts.
        splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private Intent nextScreen(SplashScreenActivity splash) {
        Intent intent;
        // Skips started intents for other components and gives null once the queue is empty.
        while ((intent = shadowOf(splash).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void splashShowsVersionLoadsListsPicksModeAndAsksForNotifications() {
        SplashScreenActivity splash = launch();

        // The version label, a looping animation, five supported languages and one BOS child value
        // are in place right after launch; with no saved choice, the default and selected language
        // are en and the default launcher alias is enabled.
        assertEquals("v3.1.4.0", ((TextView) splash.findViewById(R.id.versionTV)).getText().toString());
        AnimationDrawable loading = (AnimationDrawable) ((ImageView) splash.findViewById(R.id.loadingIndicatorIV)).getBackground();
        assertTrue(loading.isRunning());
        assertFalse(loading.isOneShot());
        assertEquals(5, sd.supportedLang.length);
        assertEquals(1, sd.childWebValuesBOS.length);
        assertEquals("BOS", sd.currentMode);
        assertEquals("en", sd.getDefaultLanguage(app));
        assertEquals("en", sd.getSelectedLanguage(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, "com.obrorex.prod.ActivityAlias.Default")));
        // Without grant the permission request is still pending and nothing has reached the
        // server.
        assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertTrue(requests.isEmpty());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void firstRunTakesTheDeviceLanguageWhenListed() {
        launch();
        // A Japanese device stores jp as the default language and ja as the display language; a
        // French device falls back to en because French is not listed.
        assertEquals("jp", sd.getDefaultLanguage(app));
        assertEquals("ja", sd.getDisplayLanguage(app));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void firstRunFallsBackToEnglishForAnUnlistedLanguage() {
        launch();
        assertEquals("en", sd.getDefaultLanguage(app));
    }

    @Test
    public void lastScreenIsLoggedOnceAndStoredDomainsGoStraightToMain() {
        // With a last screen recorded, first run done and domains stored, the screen logs the last
        // screen once, opens MainActivity and finishes without any request.
        sd.setLastActivityName("MainActivity", app);
        sd.setIsFirstTimeDone(app, true);
        storeDomains("http://a.test");

        SplashScreenActivity splash = launch();

        assertTrue(sd.sentLastScreen);
        assertTrue(nextScreen(splash) != null);
        assertTrue(splash.isFinishing());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void versionCheckStoresTheDomainsAndLanguageThenOpensMain() throws Exception {
        answers.put("/apis/version_check", json(String.format(BOS_ANSWER, 0)));
        SplashScreenActivity splash = launch();
        grant(splash);
        // The one-slot array lets the polling lambda hand out the intent it found.
        Intent[] main = new Intent[1];
        runUntil(() -> (main[0] = nextScreen(splash)) != null);

        RecordedRequest request = requests.get(0);
        // The request carries the version and platform; the reply's domain list is stored as given
        // with index 0, its link is kept, and ms-MY becomes bm.
        assertEquals("/apis/version_check?vers=3.1.4.0&pf=android", request.getTarget());
        assertEquals("[\"http://a.test\",\"http://b.test\"]", sd.getDomainList(app));
        assertEquals(0, sd.getDomainIndex(app));
        assertEquals("http://localhost:8080/app.apk", sd.downloadLink);
        assertEquals("bm", sd.getDefaultLanguage(app));
    }

    @Test
    public void updatePromptCancelGoesOnAndOkOpensTheLinkAndExits() throws Exception {
        answers.put("/apis/version_check", json(String.format(BOS_ANSWER, 1)));
        SplashScreenActivity splash = launch();
        grant(splash);
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = latestAlert();
        assertEquals("New version", message(prompt));

        // Cancel still opens MainActivity and releases the dialog guard. A second launch then
        // waits for a different dialog object, and its OK starts a view of the download link
        // before the app ends within one simulated second.
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(nextScreen(splash) != null);
        assertFalse(sd.isNotAllowShowDialog);

        SplashScreenActivity again = launch();
        grant(again);
        runUntil(() -> latestAlert() != prompt);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(again).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(view.getAction())) view = shadowOf(again).getNextStartedActivity();
        assertEquals("http://localhost:8080/app.apk", view.getDataString());
        assertExits(() -> shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)));
    }

    @Test
    public void httpErrorShowsTheErrorDialogWhoseOkExits() throws Exception {
        // A 500 reply puts the status code above the domain-load message, and OK ends the app.
        answers.put("/apis/version_check", new mockwebserver3.MockResponse.Builder().code(500).build());
        SplashScreenActivity splash = launch();
        grant(splash);
        runUntil(() -> latestAlert() != null);

        assertEquals("Error: 500\n\n" + splash.getString(R.string.domainLoadFailed), message(latestAlert()));
        assertExits(() -> click(latestAlert(), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void networkFailureIsTriedFiveTimesThenRetryChecksAgain() throws Exception {
        // With the server closed every attempt fails; the hint starts with 10002-0 and a bracket,
        // its button reads retry, no MainActivity has started, and at least 8000 ms of uptime have
        // passed.
        server.close();
        SplashScreenActivity splash = launch();
        long start = android.os.SystemClock.uptimeMillis();
        grant(splash);
        runUntil(() -> latestAlert() != null);
        AlertDialog hint = latestAlert();
        assertTrue(message(hint).startsWith("10002-0\n["));
        assertEquals(splash.getString(R.string.retry), hint.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(nextScreen(splash));
        assertTrue(android.os.SystemClock.uptimeMillis() - start >= 8000);

        // The failed attempts never reached a running server, so after a restart and retry exactly
        // one request is recorded and MainActivity opens.
        startServer();
        answers.put("/apis/version_check", json(String.format(BOS_ANSWER, 0)));
        click(hint, DialogInterface.BUTTON_POSITIVE);
        runUntil(() -> nextScreen(splash) != null);
        assertEquals(1, requests.size());
    }
}
