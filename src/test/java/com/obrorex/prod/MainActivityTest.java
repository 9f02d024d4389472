/*
 * Drives MainActivity through the hooks a page reaches: the WebViewClient's error, start and
 * finish callbacks, the JavaScript bridge registered as android, the chrome client's file chooser,
 * the download listener, incoming app-link intents, activity results and the back dispatcher. Each
 * test starts a screen in BOS or API_365 mode over one or two test domains. It then checks the URL
 * the WebView loaded, the script it evaluated last, the dialogs and toasts shown, and the shared
 * sd settings. Requests the screen sends on its own are read back from the recorded requests list.
 * Timers are run by idling the main looper for simulated time.
 */
package com.obrorex.prod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrorex.prod.Main.MainActivity;
import com.obrorex.prod.Main.ScannerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class MainActivityTest extends AppTest {

    /**
     * Data URL that the bridge test passes as base64qr; the test expects it to be written out as
     * exactly one png file.
     */
    private static final String PNG = "data:application/octet-stream;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * A minimal error carrying only a code, so the screen's error handling can be triggered for a
     * chosen code without any real network failure.
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + code;
            }
        };
    }

    static void send(WebView webView, String json) throws Exception {
        // The bridge is reached only through its registered name and the method name send, so it
        // is called by reflection; setAccessible lets the call through even if the bridge class is
        // not public.
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        java.lang.reflect.Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, json);
        // Idling runs the work the bridge posted to the main looper, so the asserts see its
        // effects.
        idle();
    }

    private static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void firstRunLoadsTheDomainWithMarkerBehindThePreloadAndStartsTheReport() throws Exception {
        MainActivity main = main("BOS", null, "http://a.test", "http://b.test").get();
        WebView webView = webView(main);

        assertTrue(lastUrl(webView).matches("http://a\\.test\\?ts=\\d+&pf=android"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("android"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The preload dialog stays up until onPageFinished is called below, while the first-run
        // flag is already set and a getDomain request has gone out.
        assertTrue(main.preloadDialog.dialog.isShowing());
        assertTrue(sd.getIsFirstTimeDone(app));
        runUntil(() -> !requests.isEmpty());
        assertEquals("/apis/getDomain", requests.get(0).getTarget());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, lastUrl(webView));
        idle();
        assertFalse(main.preloadDialog.dialog.isShowing());
    }

    @Test
    public void laterRunsCheckTheVersionAndTellThePageOnResume() throws Exception {
        sd.setIsFirstTimeDone(app, true);
        MainActivity main = main("API_365", null, "http://a.test/a").get();

        // A later run in API_365 mode uses the app_platform marker, tells the page on resume
        // through onInAppBrowserClose, and asks app_check_version with the app version and
        // platform instead of getDomain.
        assertTrue(lastUrl(webView(main)).matches("http://a\\.test/a\\?ts=\\d+&app_platform=android"));
        assertEquals("window.document.onInAppBrowserClose()", shadowOf(webView(main)).getLastEvaluatedJavascript());
        runUntil(() -> !requests.isEmpty());
        assertEquals("/app_check_version?app_version=3.1.4.0&app_platform=android", requests.get(0).getTarget());
    }

    @Test
    public void hostLookupOnFirstLoadMovesToTheNextDomainThenFails() {
        MainActivity main = main("BOS", null, "http://a.test", "http://b.test").get();
        WebView webView = webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A lookup failure for a resource on another host leaves the domain index at 0; only a
        // failure of the loaded domain itself moves to the next domain, which is loaded with a new
        // ts.
        client.onReceivedError(webView, request("http://cdn.test/a.js", false, false), error(WebViewClient.ERROR_HOST_LOOKUP));
        idle();
        assertEquals(0, sd.getDomainIndex(app));

        client.onReceivedError(webView, request("http://a.test", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        idle();
        assertEquals(1, sd.getDomainIndex(app));
        assertTrue(lastUrl(webView).matches("http://b\\.test\\?ts=\\d+&pf=android"));

        // With the last domain failing as well there is no domain left to move to, so the
        // load-failed alert shows.
        client.onReceivedError(webView, request("http://b.test", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        idle();
        assertEquals(main.getString(R.string.loadFailed), message(latestAlert()));
    }

    @Test
    public void noNetworkGivesARetryHintThatReloads() {
        MainActivity main = main("BOS", null, "http://a.test").get();
        WebView webView = webView(main);
        // With the default network inactive, the connect error gets the retry hint; its button
        // reloads once and releases the dialog guard.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);

        shadowOf(webView).getWebViewClient().onReceivedError(webView, request("http://a.test", false), error(WebViewClient.ERROR_CONNECT));
        idle();
        assertEquals(main.getString(R.string.retryWebviewLoad), message(latestAlert()));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(sd.isNotAllowShowDialog);
    }

    @Test
    public void loadTimerOffersTheNextDomainKeepingPathAndQueryThenCloses() {
        MainActivity main = main("BOS", null, "http://a.test", "http://b.test").get();
        WebView webView = webView(main);
        // currentURL is set before onPageStarted so the timer knows the full address. After 60
        // simulated seconds the alert gives 10005 and the current domain, and accepting it loads
        // b.test with the same path and query.
        main.currentURL = "http://a.test/games/list?id=7&pf=android";
        shadowOf(webView).getWebViewClient().onPageStarted(webView, main.currentURL, null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("10005\nhttp://a.test\n" + main.getString(R.string.timeOutMsg), message(latestAlert()));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://b.test/games/list?id=7&pf=android", lastUrl(webView));

        // A second timeout with no domain left offers only a forced close, and its button ends the
        // app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(main.getString(R.string.forceCloseMsg), message(latestAlert()));
        assertExits(() -> click(latestAlert(), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void continueDismissesTheChangeDomainDialog() {
        MainActivity main = main("BOS", null, "http://a.test", "http://b.test").get();
        // Starting the timer directly, then choosing the negative button, dismisses the dialog,
        // keeps domain index 0 and releases the guard.
        main.webViewTimer(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(latestAlert().isShowing());
        assertEquals(0, sd.getDomainIndex(app));
        assertFalse(sd.isNotAllowShowDialog);
    }

    @Test
    public void bridgeSavesTheQrImageToPicturesAndTheGallery() throws Exception {
        MainActivity main = main("BOS", null, "http://a.test").get();
        send(webView(main), "{\"base64qr\":\"" + PNG + "\"}");

        // The saved file is found by name prefix and .png suffix in the public Pictures directory;
        // the last broadcast must be a media scan of that same file.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles((dir, name) -> name.startsWith("obrorex_") && name.endsWith(".png"));
        assertEquals(1, saved.length);
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals(main.getString(R.string.imageSaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeChangesLanguageRoutesReloadsAndStartsSocialLogin() throws Exception {
        MainActivity main = main("BOS", null, "http://a.test").get();
        WebView webView = webView(main);

        // In BOS mode, choosing ja stores jp as the default language and ja as the selected and
        // display language, and does not reload the page.
        send(webView, "{\"lang\":\"ja\"}");
        assertEquals("jp", sd.getDefaultLanguage(app));
        assertEquals("ja", sd.getSelectedLanguage(app));
        assertEquals("ja", sd.getDisplayLanguage(app));
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // A route is resolved against the current domain and gets the marker; reload is a plain
        // WebView reload; the login action opens the current domain's call page in a view intent
        // whose redirect uses the app's own link scheme.
        send(webView, "{\"route\":\"/promo?x=1\"}");
        assertEquals("http://a.test/promo?x=1&pf=android", lastUrl(webView));

        send(webView, "{\"reload\":1}");
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        send(webView, "{\"action\":\"google_login\"}");
        assertEquals("http://a.test/firebase-web-call-page?method=google&redirect_url=obrorex://social_media_login",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void languageChangeReloadsOutsideBos() throws Exception {
        WebView webView = webView(main("API_365", null, "http://a.test").get());
        // Outside BOS the same message reloads once, and zh-TW is stored as zh.
        send(webView, "{\"lang\":\"zh-TW\"}");
        assertEquals("zh", sd.getDefaultLanguage(app));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void appLinkWithTokenAndEmailSignsInOnThePageOnce() {
        main("BOS", null, "http://a.test");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("obrorex://social_media_login?token=t1&email=a@b.c"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).create();
        WebView webView = webView(controller.get());
        // The token and email from the link are passed as quoted arguments to the page's sign-in
        // function during create. The resume that follows evaluates only onInAppBrowserClose, so
        // the sign-in is not run again on resume.
        assertEquals("window.document.firebaseLoginFromApp(\"t1\", \"a@b.c\")", shadowOf(webView).getLastEvaluatedJavascript());
        controller.start().resume();
        assertEquals("window.document.onInAppBrowserClose()", shadowOf(webView).getLastEvaluatedJavascript());

        // A new link reaching the running screen signs in again with its own token, and the next
        // resume again evaluates only the close notice.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obrorex://social_media_login?token=t2&email=a@b.c")));
        assertEquals("window.document.firebaseLoginFromApp(\"t2\", \"a@b.c\")", shadowOf(webView).getLastEvaluatedJavascript());
        controller.pause().resume();
        assertEquals("window.document.onInAppBrowserClose()", shadowOf(webView).getLastEvaluatedJavascript());

        // Without an email there is no sign-in, so the last script is the resume notice.
        Intent noEmail = new Intent(Intent.ACTION_VIEW, Uri.parse("obrorex://social_media_login?token=t1"));
        assertEquals("window.document.onInAppBrowserClose()",
                shadowOf(webView(main("BOS", noEmail, "http://a.test").get())).getLastEvaluatedJavascript());
    }

    @Test
    public void qrScannerResultGoesToThePageAndCancelToasts() throws Exception {
        MainActivity main = main("BOS", null, "http://a.test").get();
        // The qrscanner route starts ScannerActivity for a result. The scan text comes back in
        // getAppScannerData with its inner quotes backslash-escaped, and a cancelled scan gives a
        // toast instead.
        send(webView(main), "{\"route\":\"qrscanner\"}");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "code \"1\""));
        assertEquals("window.document.getAppScannerData(\"code \\\"1\\\"\")", shadowOf(webView(main)).getLastEvaluatedJavascript());

        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.scanCancelled), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only the mode and the accept types carry values; title, filename hint and intent are null,
     * and capture is off.
     */
    static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return types;
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /** Opens the page's file input and returns what the page gets back for the chooser's answer. */
    static Uri[][] upload(Activity activity, String accept, String type, int result, Intent data) {
        WebView webView = webView(activity);
        // Seeded with Uri.EMPTY so a callback that never runs can be told apart from one that
        // answers null.
        Uri[][] answer = {new Uri[]{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = uris -> answer[0] = uris;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, accepting(accept));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The screen must launch a GET_CONTENT picker for a result, with the type taken from the
        // accept list.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals(type, chooser.getType());
        shadowOf(activity).receiveResult(chooser, result, data);
        return answer;
    }

    @Test
    public void uploadsAnswerTheChosenFilesOrNull() {
        MainActivity main = main("BOS", null, "http://a.test").get();
        Uri one = Uri.parse("content://files/1");

        assertArrayEquals(new Uri[]{one}, upload(main, "image/png", "image/*", Activity.RESULT_OK, new Intent().setData(one))[0]);

        Intent many = new Intent();
        Uri two = Uri.parse("content://files/2");
        many.setClipData(android.content.ClipData.newRawUri("files", one));
        many.getClipData().addItem(new android.content.ClipData.Item(two));
        assertArrayEquals(new Uri[]{one, two}, upload(main, ".pdf", "*/*", Activity.RESULT_OK, many)[0]);

        assertNull(upload(main, "", "*/*", Activity.RESULT_CANCELED, null)[0]);
    }

    @Test
    public void downloadsAreQueuedToDownloadsUnderTheGuessedName() {
        MainActivity main = main("BOS", null, "http://a.test").get();
        // The content disposition names the file: the queued request keeps the URL, targets
        // report.pdf in the public Downloads directory, and a downloading toast shows.
        shadowOf(webView(main)).getDownloadListener().onDownloadStart("http://a.test/files/report.pdf", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);

        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse("http://a.test/files/report.pdf"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertEquals(main.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWarnsThenAsksToExitWithinTwoSeconds() {
        MainActivity main = main("BOS", null, "http://a.test").get();
        // The first back press only shows a warning toast; a second one soon after opens the exit
        // dialog, whose OK ends the app.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(main.getString(R.string.returnWarn), ShadowToast.getTextOfLatestToast());
        assertNull(latestAlert());

        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(main.getString(R.string.exitAppMsg), message(latestAlert()));
        assertExits(() -> click(latestAlert(), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void backAfterTwoSecondsWarnsAgain() {
        MainActivity main = main("BOS", null, "http://a.test").get();
        main.getOnBackPressedDispatcher().onBackPressed();
        // After two simulated seconds the second press is treated like a first one again, so no
        // dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(latestAlert());
    }
}
