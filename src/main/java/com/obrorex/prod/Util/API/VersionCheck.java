/*
 * Works out the app's version status and its list of server domains, then stores the domains in
 * SharedData before handing an AppVersion to the caller. The current mode picks the path. SSL_365
 * builds the result from a string resource without any network call. BOS queries the version-check
 * command, and every other mode queries the app-check command. Each parsed reply is mapped into
 * the same AppVersion shape, and handleSuccessData stores the result.
 */
package com.obrorex.prod.Util.API;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrorex.prod.Model.AppVersion;
import com.obrorex.prod.Model.CModelAppCheckVersion;
import com.obrorex.prod.Model.CModelVersionCheck;
import com.obrorex.prod.R;
import com.obrorex.prod.Util.API.Requests.ApiGetRequest;
import com.obrorex.prod.Util.CMD;
import com.obrorex.prod.Util.MODE;
import com.obrorex.prod.Util.SharedData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;

public class VersionCheck {

    private final static SharedData sd = SharedData.sharedInstance();

    public static void executeRequest(Context context, String urlCheck, String version, Callback callback) {

        // This check runs before the URL is built, so in SSL_365 mode urlCheck and version are not
        // used.
        if (sd.currentMode.equalsIgnoreCase(MODE.SSL_365)) {
            handle365ssl(context, callback);
            return;
        }

        String url;
        String param1;
        String param2;

        if (!sd.currentMode.equalsIgnoreCase(MODE.BOS)) {
            url = urlCheck + CMD.APP_CHECK_VERSION;
            param1 = "app_version";
            param2 = "app_platform";
        } else {
            url = urlCheck + CMD.VERSION_CHECK;
            param1 = "vers";
            param2 = "pf";
        }

        // An unparseable URL makes requireNonNull throw here on the caller's thread instead of
        // reaching the callback.
        HttpUrl.Builder builder = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder();
        builder.addQueryParameter(param1, version);
        builder.addQueryParameter(param2, "android");

        ApiGetRequest.newInstance(context, builder.build().toString(), new ApiGetRequest.Callback() {
            @Override
            public void onResponse(String response) {
                // The mode is read again when the reply arrives. If it changed while the request
                // was in flight, the reply is parsed with the other mapper.
                if (sd.currentMode.equalsIgnoreCase(MODE.BOS)) {
                    handleBOS(response, context, callback);
                } else {
                    handle365api(response, context, callback);
                }
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public void onFailed(String message) {
                callback.onFailed(message);
            }
        });

    }

    public static void handleBOS(String response, Context context, Callback callback) {
        Gson gson = new Gson();
        // Any exception while parsing or mapping goes to onError.
        try {
            CModelVersionCheck requestData = gson.fromJson(response, CModelVersionCheck.class);

            AppVersion appVersion = new AppVersion();
            // The text status is turned into the numeric one the API path uses: "success" in any
            // letter case gives 1, and anything else gives 0.
            appVersion.setStatus(requestData.getStatus().equalsIgnoreCase("success") ? 1 : 0);
            appVersion.setUpdateFlag(requestData.getUpdateFlag());
            appVersion.setMsg(requestData.getMsg());
            appVersion.setMobileDownloadLink(requestData.getMobileDownloadLink());
            appVersion.setDomainList(requestData.getDomainList());
            appVersion.setLang(requestData.getLang());

            // handleSuccessData, and the caller's onResponse inside it, run within this try. An
            // exception thrown there is also reported as onError.
            handleSuccessData(appVersion, context, callback);

        } catch (Exception e) {
            callback.onError(context.getString(R.string.error));
        }

    }

    public static void handle365api(String response, Context context, Callback callback) {
        Gson gson = new Gson();
        try {
            CModelAppCheckVersion requestData = gson.fromJson(response, CModelAppCheckVersion.class);

            // The single SSL domain is added three times, giving a three-entry list like the one
            // the SSL_365 path builds.
            List<String> domain = new ArrayList<>();
            domain.add(requestData.getAppSslDomain());
            domain.add(requestData.getAppSslDomain());
            domain.add(requestData.getAppSslDomain());

            AppVersion appVersion = new AppVersion();
            appVersion.setStatus(requestData.getStatus());
            appVersion.setUpdateFlag(requestData.getAppUpdateFlag());
            appVersion.setMsg(requestData.getAppUpdateMsg());
            appVersion.setMobileDownloadLink(requestData.getAppDownloadLink());
            appVersion.setDomainList(domain);
            appVersion.setLang(sd.getDefaultLanguage(context));

            handleSuccessData(appVersion, context, callback);

        } catch (Exception e) {
            callback.onError(context.getString(R.string.error));
        }

    }

    private static void handle365ssl(Context context, Callback callback) {
        List<String> domain = new ArrayList<>();
        // A value containing a comma is read as a JSON array of strings. Otherwise the one domain
        // is repeated three times. For example, a value of a.com gives [a.com, a.com, a.com].
        if (context.getString(R.string.ssl_domain).contains(",")) {
            Gson gson = new Gson();
            String json = context.getString(R.string.ssl_domain);

            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            domain = gson.fromJson(json, listType);
        } else {
            domain.add(context.getString(R.string.ssl_domain));
            domain.add(context.getString(R.string.ssl_domain));
            domain.add(context.getString(R.string.ssl_domain));
        }

        AppVersion appVersion = new AppVersion();
        // Fixed values give a successful status with no update flag, message or download link.
        appVersion.setStatus(1);
        appVersion.setUpdateFlag(0);
        appVersion.setMsg("");
        appVersion.setMobileDownloadLink("");
        appVersion.setDomainList(domain);
        appVersion.setLang(sd.getDefaultLanguage(context));

        handleSuccessData(appVersion, context, callback);
    }

    public static void handleSuccessData(AppVersion appVersion, Context context, Callback callback) {
        Gson gson = new Gson();

        // The download link is stored whatever happens to the domain list below.
        sd.downloadLink = appVersion.getMobileDownloadLink();
        String listDomain = gson.toJson(appVersion.getDomainList());
        // An empty stored list takes the new JSON and resets the index to 0. A different list is
        // first saved as the old list and then replaced, also resetting the index. A list that
        // matches, ignoring case, leaves the current index as it is.
        if (sd.getDomainList(context).isEmpty()) {
            sd.setDomainList(context, listDomain);
            sd.setDomainIndex(context, 0);
        } else {
            if (!sd.getDomainList(context).equalsIgnoreCase(listDomain)) {
                sd.setOldDomainList(context, sd.getDomainList(context));
                sd.setDomainList(context, listDomain);
                sd.setDomainIndex(context, 0);
            }
        }
        callback.onResponse(appVersion);
    }

    public interface Callback {
        void onResponse(AppVersion appVersion);

        void onError(String errMsg);

        void onFailed(String errMsg);
    }
}
