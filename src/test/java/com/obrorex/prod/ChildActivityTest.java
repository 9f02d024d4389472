/*
 * Each test builds a ChildActivity through child() and then calls its WebView's client or chrome
 * client directly, as the WebView would, checking the loads, alerts and finish state that follow.
 * Dialogs are answered with AppTest's click, and load timeouts are reached by moving the main
 * looper's clock.
 */
package com.obrorex.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrorex.prod.Main.ChildActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class ChildActivityTest extends AppTest {

    /**
     * Two domains are stored, while finalUrl points at other.test, which is not in that list.
     */
    private ChildActivity child(String mode) {
        sd.currentMode = mode;
        storeDomains("http://a.test", "http://b.test");
        Intent intent = new Intent(app, ChildActivity.class).putExtra("finalUrl", "http://other.test/x");
        return Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
    }

    @Test
    public void childLoadsItsUrlAndKeepsLinksInside() {
        ChildActivity child = child("BOS");
        WebView webView = webView(child);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals("http://other.test/x", shadowOf(webView).getLastLoadedUrl());

        // A plain link onto a listed domain is taken over (true) and loaded by the activity
        // itself. A redirect is left to the WebView (false), and in BOS mode it shows no alert.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://a.test/next", false)));
        idle();
        assertEquals("http://a.test/next", shadowOf(webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://a.test/moved", true)));
        idle();
        assertNull(latestAlert());
    }

    @Test
    public void outsideBosARedirectBackOntoTheSiteAsksToCloseThePage() {
        // In API_365 mode, a redirect onto a listed domain shows the exit-page alert. Confirming
        // it finishes the child and clears fullscreenMode and isNotAllowShowDialog.
        ChildActivity child = child("API_365");
        sd.fullscreenMode = true;
        WebView webView = webView(child);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("http://b.test/back", true)));
        idle();

        assertEquals(child.getString(R.string.exitPageMsg), message(latestAlert()));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(child.isFinishing());
        assertFalse(sd.fullscreenMode);
        assertFalse(sd.isNotAllowShowDialog);
    }

    @Test
    public void backAndTheCloseButtonAskToCloseThePage() {
        ChildActivity child = child("BOS");
        // Back goes through the OnBackPressedDispatcher. Cancelling keeps the child open and
        // clears isNotAllowShowDialog, so the close button can then show the dialog again.
        child.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(child.getString(R.string.exitPage), shadowOf(latestAlert()).getTitle().toString());
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(child.isFinishing());
        assertFalse(sd.isNotAllowShowDialog);

        child.findViewById(R.id.closeBtn).performClick();
        idle();
        assertTrue(latestAlert().isShowing());
    }

    @Test
    public void aJsAlertShowsAHintWhoseOkClosesTheChild() {
        ChildActivity child = child("BOS");
        WebView webView = webView(child);
        boolean[] confirmed = {false};
        // The JsResult records r.getResult(), so confirmed being true shows that the hint's OK
        // confirmed the JS alert.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());

        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://other.test/x", "Bye", result));
        idle();
        assertEquals("Bye", message(latestAlert()));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(child.isFinishing());
        assertTrue(confirmed[0]);
    }

    @Test
    public void popupsGetANewWebView() {
        WebView webView = webView(child("BOS"));
        // Mimics the message the WebView sends for a new window. Returning true means the popup
        // was handled, with a new WebView that has its own client placed in the transport.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        assertNotNull(transport.getWebView());
        assertNotNull(shadowOf(transport.getWebView()).getWebViewClient());
    }

    @Test
    public void theLoadTimerOffersReloadOrCancel() {
        ChildActivity child = child("BOS");
        WebView webView = webView(child);
        // onPageStarted starts the load timer, and 60 s of looper time lets it run out. Reload
        // calls reload once and sets isTimer; the next 60 s bring the alert back, and cancelling
        // it finishes the child.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://other.test/x", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(child.getString(R.string.childWebviewFailed), message(latestAlert()));

        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(child.isTimer);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(child.isFinishing());
    }

    @Test
    public void closeButtonReturnsToItsTopMarginOnRotation() {
        ChildActivity child = child("BOS");
        android.view.View close = child.findViewById(R.id.closeBtn);
        close.setY(300);
        // A configuration change moves the close button back to its top margin, undoing the drag
        // to y 300.
        child.onConfigurationChanged(new Configuration(child.getResources().getConfiguration()));
        assertEquals(((ViewGroup.MarginLayoutParams) close.getLayoutParams()).topMargin, close.getY(), 0);
    }
}
