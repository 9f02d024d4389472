/*
 * Checks how MainActivity routes a URL and the helpers that routing rests on. Each test builds a
 * main screen in BOS or API_365 mode over the domains a.test, b.test and c.test. It then feeds
 * URLs to urlHandling and reads back either the activity the screen started or the URL its WebView
 * last loaded. The routing code changes the shared sd object, whose fullscreenMode and currentMode
 * are read and set here. Helpers such as checkDomain, urlAddPf, domainSwap and getDeviceLangCode
 * are called directly with edge inputs.
 */
package com.obrorex.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obrorex.prod.Main.ChildActivity;
import com.obrorex.prod.Main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Link routing (BaseWebViewActivity.urlHandling) and the URL rules it rests on. */
public class LinkRulesTest extends AppTest {

    /**
     * Set by main(String) and read by route and loaded, so every test must call main(String)
     * before either of them.
     */
    private MainActivity main;

    private MainActivity main(String mode) {
        main = main(mode, null, "http://a.test", "http://b.test", "http://c.test").get();
        // Drops whatever the screen launched while starting up, so route sees only the activity
        // started for the URL under test.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private Intent route(String url) {
        main.urlHandling(url);
        // Gives null when urlHandling kept the URL in the WebView instead of starting an activity;
        // the in-place cases below assert on that null.
        return shadowOf(main).getNextStartedActivity();
    }

    private String loaded() {
        return shadowOf(webView(main)).getLastLoadedUrl();
    }

    @Test
    public void externalLinksOpenTheBrowserOrToastWhenNothingOpensThem() {
        main("BOS");
        assertEquals("tel:123", route("tel:123").getDataString());
        assertEquals(Intent.ACTION_VIEW, route("http://a.test/x?external=1").getAction());

        // checkActivities(true) makes the shadow application refuse intents that nothing resolves,
        // so the market link cannot start and the invalid-URL toast shows instead.
        shadowOf(app).checkActivities(true);
        route("market://details?id=x");
        assertEquals(main.getString(R.string.invalidUrl), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bosSetsFullscreenOpensChildrenAndLoadsOwnLinksInPlace() {
        main("BOS");
        // fs=1 on an own domain turns fullscreen on and loads in place with pf=android appended;
        // the c.test link also carries cs=1, and with it fullscreen ends off.
        assertNull(route("http://a.test/p?fs=1"));
        assertTrue(sd.fullscreenMode);
        assertEquals("http://a.test/p?fs=1&pf=android", loaded());
        route("http://c.test/p?cs=1&fs=1");
        assertFalse(sd.fullscreenMode);
        assertEquals("http://c.test/p?cs=1&fs=1&pf=android", loaded());

        // child=1 on an own domain opens ChildActivity with the marked URL in finalUrl, while a
        // foreign host is passed on in finalUrl without the marker.
        Intent child = route("http://a.test/p?child=1");
        assertEquals(ChildActivity.class.getName(), child.getComponent().getClassName());
        assertEquals("http://a.test/p?child=1&pf=android", child.getStringExtra("finalUrl"));
        assertEquals("http://other.test/x", route("http://other.test/x").getStringExtra("finalUrl"));

        // Routing the URL that is already loaded counts as exactly one reload.
        int reloads = shadowOf(webView(main)).getReloadInvocations();
        route(loaded());
        assertEquals(reloads + 1, shadowOf(webView(main)).getReloadInvocations());
    }

    @Test
    public void the365FlagsPickTheBrowserOrFullscreen() {
        main("API_365");
        // In API_365 mode the integer f parameter picks the route and the marker is
        // app_platform=android: f=2 opens a browser view of the marked URL, f=16 also starts a
        // view intent, f=8 loads in place in fullscreen, f=1 loads in place without it, and f=1 on
        // a foreign host opens ChildActivity.
        assertEquals("http://a.test/p?f=2&app_platform=android", route("http://a.test/p?f=2").getDataString());
        assertEquals(Intent.ACTION_VIEW, route("http://a.test/p?f=16").getAction());

        assertNull(route("http://a.test/p?f=8"));
        assertTrue(sd.fullscreenMode);
        assertEquals("http://a.test/p?f=8&app_platform=android", loaded());
        assertNull(route("http://a.test/p?f=1"));
        assertFalse(sd.fullscreenMode);
        assertEquals(ChildActivity.class.getName(), route("http://other.test/?f=1").getComponent().getClassName());
    }

    @Test
    public void fValueIsTheIntegerQueryParameterOrZero() {
        main("API_365");
        assertEquals(24, main.getURLfValue("http://a.test/?f=24"));
        // Both a non-numeric value and a missing parameter give 0 rather than an error.
        assertEquals(0, main.getURLfValue("http://a.test/?f=abc"));
        assertEquals(0, main.getURLfValue("http://a.test/"));
    }

    @Test
    public void ownDomainsAreEveryListedHostAndTheOldList() {
        main("BOS");
        // Host matching ignores case and covers every listed domain, not just the first; a
        // relative path has no host and does not match.
        assertTrue(main.checkDomain("http://A.TEST/x"));
        assertTrue(main.checkDomain("https://c.test/last"));
        assertFalse(main.checkDomain("http://d.test/"));
        assertFalse(main.checkDomain("/relative"));

        // Hosts from the stored old domain list count as own domains too.
        sd.setOldDomainList(app, "[\"http://old.test\"]");
        assertTrue(main.checkDomain("http://old.test/x"));
    }

    @Test
    public void markerIsAddedOnceAndOnlyOnOwnDomains() {
        main("BOS");
        // The marker joins with ? when there is no query and with & otherwise; a URL that already
        // carries pf=android comes back unchanged, and so does a foreign host.
        assertEquals("http://a.test?pf=android", main.urlAddPf("http://a.test"));
        assertEquals("http://c.test/?q=1&pf=android", main.urlAddPf("http://c.test/?q=1"));
        assertEquals("http://b.test/?pf=android&q=1", main.urlAddPf("http://b.test/?pf=android&q=1"));
        assertEquals("http://d.test/", main.urlAddPf("http://d.test/"));
    }

    @Test
    public void domainSwapKeepsPathAndQueryOfOwnUrls() {
        main("BOS");
        // Own URLs keep their path and query under the new domain, foreign URLs are returned as
        // they are, and a relative path is appended to the new domain.
        assertEquals("http://b.test/p/q?x=1", main.domainSwap("http://c.test/p/q?x=1", "http://b.test"));
        assertEquals("http://b.test/p", main.domainSwap("http://a.test/p", "http://b.test"));
        assertEquals("http://d.test/p", main.domainSwap("http://d.test/p", "http://b.test"));
        assertEquals("http://b.test/home", main.domainSwap("/home", "http://b.test"));
    }

    @Test
    public void onlyHttpSchemesCount() {
        main("BOS");
        // The scheme check ignores case; any other scheme is rejected, and so is a string with no
        // scheme at all.
        assertTrue(main.isHTTPScheme("http://a.test"));
        assertTrue(main.isHTTPScheme("HTTPS://a.test"));
        assertFalse(main.isHTTPScheme("ftp://a.test"));
        assertFalse(main.isHTTPScheme("not a url"));
    }

    @Test
    public void deviceLanguagesMapToTheAppsCodes() {
        main("BOS");
        // Hant, TW and HK tags give zh; Hans, SG and CN give cn; ms-MY gives bm and ja-JP gives
        // jp; fr-CA keeps only its language part, fr.
        assertEquals("zh", main.getDeviceLangCode("zh-Hant-HK"));
        assertEquals("zh", main.getDeviceLangCode("zh-TW"));
        assertEquals("cn", main.getDeviceLangCode("zh-Hans-CN"));
        assertEquals("cn", main.getDeviceLangCode("zh-SG"));
        assertEquals("cn", main.getDeviceLangCode("zh-CN"));
        assertEquals("bm", main.getDeviceLangCode("ms-MY"));
        assertEquals("jp", main.getDeviceLangCode("ja-JP"));
        assertEquals("fr", main.getDeviceLangCode("fr-CA"));
        // In API_365 mode the same tag comes back unchanged.
        sd.currentMode = "API_365";
        assertEquals("zh-CN", main.getDeviceLangCode("zh-CN"));
    }

    @Test
    public void onlyOneGuardedDialogShowsAtATime() {
        main("BOS");
        // The first dialog's button listener clears isNotAllowShowDialog itself, so the guard
        // stays set until that button is pressed. Until then the second request is dropped, and
        // the third shows only after the click.
        main.showHintMessage(main, "first", false, (dialog, which) -> sd.isNotAllowShowDialog = false);
        idle();
        main.showErrorMessage(main, "second", false);
        idle();
        assertEquals("first", message(latestAlert()));

        click(latestAlert(), android.content.DialogInterface.BUTTON_POSITIVE);
        main.showErrorMessage(main, "third", false);
        idle();
        assertEquals("third", message(latestAlert()));
    }
}
