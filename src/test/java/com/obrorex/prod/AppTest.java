/*
 * Before each test, this base class resets the SharedData singleton in place and starts a
 * MockWebServer on port 8080. The server's dispatcher records every request and answers from the
 * answers map, keyed by path. After each test the server is closed. The helpers launch
 * MainActivity as the splash would leave it, build WebResourceRequests, step the main looper while
 * worker threads answer, read alerts, and catch calls to System.exit.
 */
package com.obrorex.prod;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.obrorex.prod.Main.MainActivity;
import com.obrorex.prod.Util.SharedData;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

/**
 * Shared set-up: a fresh SharedData, and a local server where api_domain points (port 8080) that
 * answers the paths a test gives it and 404 to the rest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected SharedData sd;
    protected MockWebServer server;
    /**
     * Both collections are concurrent because the dispatcher fills them on server threads while
     * the test thread reads them.
     */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    /**
     * Android ends the process on an uncaught exception. This JVM has no default handler, and
     * Crashlytics, which the app hands on to, exits the JVM when it finds none: print instead, as
     * the JVM would.
     */
    @BeforeClass
    public static void setDefaultUncaughtExceptionHandler() {
        // Set once for the whole class and JVM-wide, so it covers worker threads as well as the
        // test thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> throwable.printStackTrace());
    }

    @Before
    public void setUpAppTest() throws Exception {
        // Classes keep the instance in static fields: reset its in-memory state in place.
        sd = SharedData.sharedInstance();
        // A second instance made through the private constructor supplies the default values.
        // Copying each non-static field onto the existing singleton resets it while every stored
        // reference to it stays valid; static fields are left as they are.
        java.lang.reflect.Constructor<SharedData> constructor = SharedData.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        SharedData fresh = constructor.newInstance();
        for (java.lang.reflect.Field field : SharedData.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(sd, field.get(fresh));
            }
        }
        startServer();
    }

    protected void startServer() throws java.io.IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // The lookup uses only the encoded path, so query strings are ignored and a path
                // must match exactly; anything else gets 404.
                MockResponse answer = answers.get(request.getUrl().encodedPath());
                return answer != null ? answer : new MockResponse.Builder().code(404).build();
            }
        });
        // The port is fixed so that code reading api_domain reaches this server; if the port is
        // taken, start throws and the set-up fails.
        server.start(8080);
    }

    @After
    public void tearDownAppTest() {
        server.close();
    }

    protected static MockResponse json(String body) {
        return new MockResponse.Builder().code(200).body(body).build();
    }

    protected void storeDomains(String... domains) {
        sd.setDomainList(app, new Gson().toJson(Arrays.asList(domains)));
    }

    /** What SplashScreenActivity leaves for MainActivity: the mode, the lists and a domain list. */
    protected ActivityController<MainActivity> main(String mode, Intent intent, String... domains) {
        // These are all set before the activity is built, because setup() runs it through create,
        // start and resume straight away.
        sd.currentMode = mode;
        sd.supportedLang = app.getResources().getStringArray(R.array.SupportedLanguage);
        sd.childWebValuesBOS = app.getResources().getStringArray(R.array.ChildWebValuesBOS);
        sd.childWebValues365 = app.getResources().getStringArray(R.array.ChildWebValues365);
        sd.externalBrowserValuesBOS = app.getResources().getStringArray(R.array.ExternalBrowserValuesBOS);
        sd.externalBrowserValues365 = app.getResources().getStringArray(R.array.ExternalBrowserValues365);
        storeDomains(domains);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected static WebView webView(android.app.Activity activity) {
        return activity.findViewById(R.id.contentWV);
    }

    /**
     * Builds a main-frame request.
     */
    protected static WebResourceRequest request(String url, boolean redirect) {
        return request(url, redirect, true);
    }

    protected static WebResourceRequest request(String url, boolean redirect, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return redirect;
            }

            // Always reports a gesture, GET and no headers, so only the URL, the main-frame flag
            // and the redirect flag vary between tests.
            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until done, while worker threads answer. */
    protected static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is 30 seconds of wall-clock time. Each round moves the looper clock on by 100
        // ms, then sleeps 20 ms so worker threads can post their results, which makes looper time
        // run about five times faster than real time.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Returns the most recently created alert, whether or not it is still showing.
     */
    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void click(AlertDialog dialog, int which) {
        // Idles after the click so the handlers the click posted get to run.
        dialog.getButton(which).performClick();
        idle();
    }

    /** Runs the action and asserts that it calls System.exit. */
    protected static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, including restoring the previous manager in finally.
        // checkExit throws ExitCalled, so System.exit never ends the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
        try {
            action.run();
            fail("System.exit was not called");
        } catch (RuntimeException e) {
            // The exit may arrive wrapped in another exception, so the whole cause chain is
            // searched, and any other exception is thrown on. If the action returns normally,
            // fail's AssertionError is an Error, so this catch does not swallow it.
            Throwable cause = e;
            while (cause != null && !(cause instanceof ExitCalled)) cause = cause.getCause();
            if (cause == null) throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * Extends SecurityException, so it is a RuntimeException and reaches the catch above.
     */
    static class ExitCalled extends SecurityException {
    }
}
