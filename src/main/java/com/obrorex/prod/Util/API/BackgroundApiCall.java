/*
 * Runs a chain of three requests, each started from the previous one's success callback: execute
 * fetches the domain list from apiDomain plus CMD.GET_DOMAIN, pingDomains sends one GET per listed
 * domain, and submitDomainResult posts the collected results to apiDomain plus
 * CMD.SUBMIT_DOMAIN_RESULT. A false status or an unparsed fetch answer ends the chain quietly. All
 * ping callbacks of one run share a single results list, and the submit fires when that list is as
 * long as the domain list.
 */
package com.obrorex.prod.Util.API;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obrorex.prod.Model.GetDomain.CModelGetDomain;
import com.obrorex.prod.Model.GetDomain.CModelGetDomainData;
import com.obrorex.prod.Model.GetDomain.CModelGetDomainList;
import com.obrorex.prod.Model.SubmitDomainResult.DomainListModel;
import com.obrorex.prod.R;
import com.obrorex.prod.Util.API.Requests.ApiGetRequest;
import com.obrorex.prod.Util.API.Requests.ApiPostRequest;
import com.obrorex.prod.Util.CMD;

import java.util.ArrayList;
import java.util.List;

/**
 * Background domain report (BOS only): gets the domains to check, pings each one, then submits one
 * result per domain under the takeId it was given. Failures are not shown to the user.
 */
public class BackgroundApiCall {

    private final Context context;
    /**
     * Read once from R.string.api_domain when the object is built; the fetch and the submit both
     * use it, but the pings do not.
     */
    private final String apiDomain;

    private BackgroundApiCall(Context context) {
        this.context = context;
        this.apiDomain = context.getString(R.string.api_domain);
    }

    public static BackgroundApiCall newInstance(Context context) {
        return new BackgroundApiCall(context);
    }

    public void execute() {
        ApiGetRequest.newInstance(context, apiDomain + CMD.GET_DOMAIN, new ApiGetRequest.Callback() {
            @Override
            public void onResponse(String response) {
                // The null check covers an answer that Gson maps to null. A false status stops
                // here, so nothing is pinged or submitted.
                CModelGetDomain getDomain = new Gson().fromJson(response, CModelGetDomain.class);
                if (getDomain != null && getDomain.getStatus()) {
                    pingDomains(getDomain.getData());
                }
            }

            @Override
            public void onError(String errMsg) {
            }

            @Override
            public void onFailed(String errMsg) {
            }
        });
    }

    /**
     * Callbacks arrive on the main thread, so the results are gathered there without locking. The
     * report is sent once every ping has answered.
     */
    private void pingDomains(CModelGetDomainData data) {
        List<CModelGetDomainList> domains = data.getDomainList();
        List<DomainListModel> results = new ArrayList<>();
        // With no domains, no ping callback would ever fire to reach the size check, so the empty
        // report goes straight to the submit.
        if (domains.isEmpty()) {
            submitDomainResult(data.getTakeId(), results);
            return;
        }
        for (CModelGetDomainList domain : domains) {
            // Each ping goes to the domain's own url, not to apiDomain. In the test, a domain url
            // ending in /d1 is pinged at /d1 followed by the CMD.PING path.
            String pingUrl = domain.getUrl() + CMD.PING;
            ApiGetRequest.newInstance(context, pingUrl, new ApiGetRequest.Callback() {
                @Override
                public void onResponse(String response) {
                    // Only a successful answer counts as success. In the test, an HTTP 500 reaches
                    // onError as "Error: 500", and both error paths are recorded as failure with
                    // their message.
                    addResult("success", response);
                }

                @Override
                public void onError(String errMsg) {
                    addResult("failure", errMsg);
                }

                @Override
                public void onFailed(String errMsg) {
                    addResult("failure", errMsg);
                }

                // Captures this iteration's domain and pingUrl, so each entry names its own domain
                // id (as a string) and its full ping URL.
                private void addResult(String resultType, String responseInfo) {
                    DomainListModel result = new DomainListModel();
                    result.domainId = String.valueOf(domain.getId());
                    result.resultType = resultType;
                    result.requestInfo = pingUrl;
                    result.responseInfo = responseInfo;
                    results.add(result);
                    // Entries are added in the order the answers arrive, not in list order. With
                    // two domains, the second answer to arrive makes the size 2 == 2 and triggers
                    // the submit.
                    if (results.size() == domains.size()) {
                        submitDomainResult(data.getTakeId(), results);
                    }
                }
            });
        }
    }

    /**
     * The body is {"takeId": n, "domainList": [...]}, with each DomainListModel serialised under
     * its field names domainId, resultType, requestInfo and responseInfo.
     */
    private void submitDomainResult(int takeId, List<DomainListModel> results) {
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.addProperty("takeId", takeId);
        body.add("domainList", gson.toJsonTree(results));
        ApiPostRequest.newInstance(context, apiDomain + CMD.SUBMIT_DOMAIN_RESULT, gson.toJson(body), new ApiPostRequest.Callback() {
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onError(String errMsg) {
            }

            @Override
            public void onFailed(String errMsg) {
            }
        });
    }
}
