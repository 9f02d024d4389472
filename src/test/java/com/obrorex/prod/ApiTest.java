/*
 * Each test writes what a callback receives into the answer array, then polls that array with
 * runUntil while requests are answered on the server's threads. The background report is driven
 * through MainActivity's launch, while VersionCheck's handlers are called directly or against the
 * port-8080 server set up by AppTest.
 */
package com.obrorex.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrorex.prod.Model.AppVersion;
import com.obrorex.prod.Util.API.Requests.ApiGetRequest;
import com.obrorex.prod.Util.API.VersionCheck;

import org.junit.Test;

import java.util.Arrays;

import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;
import mockwebserver3.SocketEffect;

/** The background domain report, the version check's rules and the GET request's error paths. */
public class ApiTest extends AppTest {

    /**
     * A new test instance starts with all three slots null, so null means that callback has not
     * been called.
     */
    private final String[] answer = new String[3];

    /** Records what a version check or a GET request answers: response, error, failure. */
    private class Answers implements VersionCheck.Callback, ApiGetRequest.Callback {
        @Override
        public void onResponse(AppVersion appVersion) {
            answer[0] = String.valueOf(appVersion.getDomainList());
        }

        @Override
        public void onResponse(String response) {
            answer[0] = response;
        }

        @Override
        public void onError(String errMsg) {
            answer[1] = errMsg;
        }

        @Override
        public void onFailed(String errMsg) {
            answer[2] = errMsg;
        }
    }

    private final Answers callback = new Answers();

    @Test
    public void backgroundReportPingsEachDomainAndSubmitsTheResults() throws Exception {
        String d1 = server.url("/d1").toString();
        String d2 = server.url("/d2").toString();
        // Both listed domains point back at this server, so the pings reach the dispatcher too: d1
        // answers 200 "pong" and d2 answers 500.
        answers.put("/apis/getDomain", json("{\"status\":true,\"message\":\"\",\"data\":{\"takeId\":7,\"domainList\":["
                + "{\"id\":1,\"url\":\"" + d1 + "\"},{\"id\":2,\"url\":\"" + d2 + "\"}]}}"));
        answers.put("/d1/9ixlnnug512d/ping", json("pong"));
        answers.put("/d2/9ixlnnug512d/ping", new MockResponse.Builder().code(500).build());
        // Launching MainActivity in BOS mode is what starts the report; the test never calls
        // BackgroundApiCall itself.
        main("BOS", null, "http://a.test");

        runUntil(() -> requests.stream().anyMatch(r -> r.getTarget().equals("/apis/submitDomainResult")));
        // The submit is the last recorded request, because it is sent only after both pings have
        // answered.
        RecordedRequest submit = requests.get(requests.size() - 1);
        assertEquals("POST", submit.getMethod());
        JsonObject report = JsonParser.parseString(submit.getBody().utf8()).getAsJsonObject();
        assertEquals(7, report.get("takeId").getAsInt());
        JsonArray results = report.getAsJsonArray("domainList");
        assertEquals(2, results.size());
        // Entries come in answer order, so each one is matched by its domainId rather than by its
        // position.
        for (int i = 0; i < 2; i++) {
            JsonObject result = results.get(i).getAsJsonObject();
            boolean first = result.get("domainId").getAsString().equals("1");
            assertEquals((first ? d1 : d2) + "/9ixlnnug512d/ping", result.get("requestInfo").getAsString());
            assertEquals(first ? "success" : "failure", result.get("resultType").getAsString());
            assertEquals(first ? "pong" : "Error: 500", result.get("responseInfo").getAsString());
        }
    }

    @Test
    public void otherModesTakeTheSslDomainThreeTimes() throws Exception {
        // In API_365 mode the check goes to /app_check_version, and the single app_ssl_domain
        // comes back as a list holding it three times.
        sd.currentMode = "API_365";
        answers.put("/app_check_version", json("{\"status\":1,\"app_update_flag\":0,\"app_update_msg\":\"\","
                + "\"app_download_link\":\"\",\"app_ssl_domain\":\"https://s.test\"}"));
        VersionCheck.executeRequest(app, "http://localhost:8080", "3.1.4.0", callback);
        runUntil(() -> answer[0] != null);
        assertEquals("[https://s.test, https://s.test, https://s.test]", answer[0]);
    }

    @Test
    public void unreadableVersionAnswersGoToOnError() {
        // A BOS answer without the expected fields and a 365 answer that is not JSON both end in
        // onError with "Error", and onResponse is never called.
        VersionCheck.handleBOS("{\"update_flag\":0}", app, callback);
        assertEquals("Error", answer[1]);
        answer[1] = null;
        VersionCheck.handle365api("not json", app, callback);
        assertEquals("Error", answer[1]);
        assertNull(answer[0]);
    }

    /**
     * Wraps app so that only R.string.ssl_domain returns the given value; every other resource is
     * read as usual.
     */
    private Context sslDomain(String value) {
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.ssl_domain ? value : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void ssl365ReadsAJsonArrayOrOneDomainWithoutACall() {
        sd.currentMode = "SSL_365";
        // In SSL_365 mode the domains come from that resource. A JSON array is used as it is,
        // while a single URL is repeated three times and stored in SharedData. Neither case sends
        // a request, so requests stays empty.
        VersionCheck.executeRequest(sslDomain("[\"https://x.test\",\"https://y.test\"]"), "", "3.1.4.0", callback);
        assertEquals("[https://x.test, https://y.test]", answer[0]);

        VersionCheck.executeRequest(sslDomain("https://z.test"), "", "3.1.4.0", callback);
        assertEquals("[https://z.test, https://z.test, https://z.test]", answer[0]);
        assertEquals("[\"https://z.test\",\"https://z.test\",\"https://z.test\"]", sd.getDomainList(app));
        assertTrue(requests.isEmpty());
    }

    /**
     * Builds the AppVersion by hand and passes it straight to handleSuccessData, with no network
     * involved.
     */
    private void succeed(String... domains) {
        AppVersion version = new AppVersion();
        version.setMobileDownloadLink("link");
        version.setDomainList(Arrays.asList(domains));
        VersionCheck.handleSuccessData(version, app, callback);
    }

    @Test
    public void aChangedDomainListKeepsTheOldOneAndResetsTheIndex() {
        succeed("http://a.com");
        assertEquals("[\"http://a.com\"]", sd.getDomainList(app));
        sd.setDomainIndex(app, 1);

        // A list that differs only in letter case counts as unchanged: the index 1 set above
        // survives, and no old list is saved.
        succeed("http://A.com");
        assertEquals(1, sd.getDomainIndex(app));
        assertEquals("", sd.getOldDomainList(app));

        // A real change stores the previous list as the old list, saves the new list, resets the
        // index to 0 and takes the download link.
        succeed("http://b.com");
        assertEquals("[\"http://a.com\"]", sd.getOldDomainList(app));
        assertEquals("[\"http://b.com\"]", sd.getDomainList(app));
        assertEquals(0, sd.getDomainIndex(app));
        assertEquals("link", sd.downloadLink);
    }

    @Test
    public void getRequestTriesFiveTimesThenFails() throws Exception {
        // Every answer cuts the connection, so each attempt fails at the transport level. The
        // request gives up after 5 attempts and reports a failure whose text starts with
        // "10002-0\n[", with no error callback.
        answers.put("/drop", new MockResponse.Builder().onResponseStart(SocketEffect.ShutdownConnection.INSTANCE).build());
        ApiGetRequest.newInstance(app, server.url("/drop").toString(), callback);
        runUntil(() -> answer[2] != null);
        assertTrue(answer[2].startsWith("10002-0\n["));
        assertEquals(5, requests.size());
        assertNull(answer[1]);
    }

    @Test
    public void anHttpErrorGoesToOnErrorWithoutRetries() throws Exception {
        // An unknown path gets the dispatcher's 404, which is reported once through onError with
        // no retry.
        ApiGetRequest.newInstance(app, server.url("/missing").toString(), callback);
        runUntil(() -> answer[1] != null);
        assertEquals("Error: 404", answer[1]);
        assertEquals(1, requests.size());
        assertNull(answer[2]);
    }
}
