/*
 * Sends a JSON string as the body of an HTTP POST on a background thread and reports the result on
 * the main thread through a three-method Callback. Creating an instance starts the request at
 * once, and execute rebuilds the client and the request each time it runs. A 2xx body goes to
 * onResponse and any other status goes to onError. An exception leads to delayed retries through
 * setRetryAttempt until onFailed is reached.
 */
package com.obrorex.prod.Util.API.Requests;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrorex.prod.R;
import com.obrorex.prod.Util.SharedData;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiPostRequest {

    Context apiContext;
    String urlRequest;
    String apiRequest;
    Callback apiCallback;

    public ApiPostRequest(Context context, String url, String req, Callback callback) {
        apiCallback = callback;
        urlRequest = url;
        apiRequest = req;
        apiContext = context;
        execute();
    }

    public static void newInstance(Context apiContext, String urlRequest, String apiRequest, Callback apiCallback) {
        new ApiPostRequest(apiContext, urlRequest, apiRequest, apiCallback);
    }

    /**
     * The retry count for this instance; setRetryAttempt raises it before each repeat, and it is
     * reset to 0 only after the final failure.
     */
    Integer retryAttempt = 0;

    public void execute() {
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(20, TimeUnit.SECONDS)
                .cache(new Cache(new File("/local/cacheDirectory"),
                        10 * 1024 * 1024))
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .fastFallback(true)
                .build();

        final MediaType JSON = MediaType.get("application/json; charset=utf-8");

        // apiRequest is sent unchanged as the body with a UTF-8 JSON content type, and it is not
        // checked for valid JSON here. urlRequest carries the target address.
        RequestBody body = RequestBody.create(apiRequest, JSON);
        Request request = new Request.Builder()
                .url(urlRequest)
                .addHeader("Accept-Language", SharedData.sharedInstance().getSelectedLanguage(apiContext))
                .post(body)
                .build();

        // Results are posted to the main looper so that callers may touch views inside the
        // callbacks.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    handler.post(() -> apiCallback.onResponse(responseData));
                } else {
                    // The response is closed before the lambda reads its code; the status code is
                    // still readable after the body is released.
                    response.close();
                    handler.post(() -> apiCallback.onError(apiContext.getString(R.string.error) + ": " + response.code()));
                }
            } catch (Exception e) {
                // Failures on attempts one to four queue another run 2 seconds later on the main
                // thread, and execute then starts a new worker thread. The fifth failure calls
                // onFailed.
                if (retryAttempt < 4) {
                    handler.postDelayed(this::setRetryAttempt, 2000);
                } else {
                    retryAttempt = 0;
                    handler.post(() -> apiCallback.onFailed("10002-0\n[" + e.getLocalizedMessage() + "]"));
                }
            }
        }).start();
    }

    public interface Callback {
        void onResponse(String response);

        void onError(String errMsg);

        void onFailed(String errMsg);
    }

    public void setRetryAttempt() {
        retryAttempt += 1;
        execute();
    }
}
