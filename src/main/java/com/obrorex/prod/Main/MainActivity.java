/*
 * Hosts the main web view: it picks a domain from a stored JSON list and index, builds a start
 * URL, loads it, and sends each later navigation into this view, into ChildActivity, or to the
 * external browser. Pages call back through the "android" JavaScript interface, whose send method
 * can save a QR image, change language, open the QR scanner, reload, or start a social login.
 * Results go back to the page by evaluating window.document functions for scanner data, sign-in
 * tokens from app links, and in-app browser close. At start it runs the background call directly
 * on first launch, or a version check that may show an update prompt before it. Host lookup
 * failures during the first load step through the domain list until it runs out.
 */
package com.obrorex.prod.Main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obrorex.prod.BuildConfig;
import com.obrorex.prod.Model.AppVersion;
import com.obrorex.prod.Model.JavascriptModel;
import com.obrorex.prod.R;
import com.obrorex.prod.Util.API.BackgroundApiCall;
import com.obrorex.prod.Util.API.VersionCheck;
import com.obrorex.prod.Util.BaseWebViewActivity;
import com.obrorex.prod.Util.InternetConnection;
import com.obrorex.prod.Util.LocaleManager;
import com.obrorex.prod.Util.MODE;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/*
 *  This activity includes screen layout, webviews, all override functions
 *  Override functions which apply to ChildActivity webview please add to BaseWebViewActivity
 */
public class MainActivity extends BaseWebViewActivity {

    //Scanner request code constant
    private static final int SCANNER_REQUEST_CODE = 222;

    /**
     * Created in setupWebView and set to null in onDestroy; the lifecycle methods assume it is
     * set.
     */
    private WebView contentWV;
    /**
     * Set from the JS action and cleared again after every action, so an action that matches
     * neither login case never reuses a previous login type.
     */
    private String loginType = "";
    /**
     * Armed by the first back press and cleared by a delayed task; a second press while it is set
     * opens the exit dialog.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSystemUI(null, null, sd.fullscreenMode);
        detectNotchHandling();

        // Each press, whether it warns or opens the dialog, posts its own reset 2000 ms after that
        // press.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (doubleBackToExitPressedOnce) {
                    exitDialog(true, MainActivity.this);
                } else {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(mContext, R.string.returnWarn, Toast.LENGTH_SHORT).show();
                }
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
        });

        // The preload stays visible until the first onPageFinished sees sd.isFirstLoad and hides
        // it.
        showPreload();
        setupWebView();
        // On first launch the flag is stored and the version check is skipped. Every later launch
        // goes through versionCheckAPI, which reaches backgroundAPI only on a successful response.
        if(!sd.getIsFirstTimeDone(mContext)){
            sd.setIsFirstTimeDone(mContext, true);
            backgroundAPI();
        }else{
            versionCheckAPI();
        }
        // Handles a link that launched the activity; getAppLink clears the data, so later resumes
        // do not replay it.
        getAppLink(getIntent());
    }

    @Override
    protected void onPause() {
        // The web view's own pause and timer pause run before super.onPause.
        contentWV.onPause();
        contentWV.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        contentWV.resumeTimers();
        contentWV.onResume();
        //Reload locale
        LocaleManager.setNewLocale(mContext, sd.getDisplayLanguage(mContext));
        // onCreate always sets this flag before the first onResume, so the page's
        // onInAppBrowserClose is called on every resume, including the first.
        if(sd.getIsFirstTimeDone(mContext)) {
            runOnUiThread(() -> {
                //Notify the web page that the in-app browser was closed
                contentWV.evaluateJavascript( "window.document.onInAppBrowserClose()", null);
            });
        }
        // getIntent() keeps the launching intent, because onNewIntent does not replace it; its
        // data was already cleared, so this only acts on a link not yet consumed.
        getAppLink(getIntent());
    }

    @Override
    protected void onDestroy() {
        // The view is destroyed before the reference is dropped; any call on contentWV after this
        // would throw.
        contentWV.destroy();
        contentWV = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is read directly, since getIntent() would still return the original one.
        getAppLink(intent);
    }

    /**
     * Both query parameters must be present and non-empty. For example, a link with
     * token=t1&email=e1 calls thirdPartySignIn("t1", "e1"), while a link with only token=t1 is
     * cleared and ignored.
     */
    private void getAppLink(Intent i) {
        Uri uri = i.getData();
        if (uri != null) {
            String token = uri.getQueryParameter("token");
            String email = uri.getQueryParameter("email");
            //Use each link once, so a resume or a later link does not sign in with it again
            i.setData(null);

            if(token != null && email != null && !token.isEmpty() && !email.isEmpty() ) {
                thirdPartySignIn(token, email);
            }
        }
    }

    private void setupWebView() {
        contentWV = findViewById(R.id.contentWV);
        setWebViewSetting(contentWV);
        System.setProperty("javax.net.debug", "all");//Verbose Java Security Socket Engine debugging
        contentWV.setWebViewClient(new webViewClient());
        contentWV.setWebChromeClient(new webChromeClient());

        //Include JavascriptModel.Class
        contentWV.addJavascriptInterface(new JsInterface(mContext), "android");

        contentWV.resumeTimers();
        // With MIXED_CONTENT_NEVER_ALLOW, an https page cannot load http subresources.
        contentWV.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        contentWV.getSettings().setDomStorageEnabled(true);
        Gson gson = new Gson();
        // The stored list is a JSON array of domain strings, and the stored index must be inside
        // it or get throws. The timestamp is in whole seconds.
        ArrayList<String> domain = gson.fromJson(sd.getDomainList(mContext), new TypeToken<ArrayList<String>>() {
        }.getType());
        //Domain assignment
        sd.currentDomain = domain.get(sd.getDomainIndex(mContext));
        //Append time stamp to force reload domain
        String ts = Long.toString(System.currentTimeMillis() / 1000L);
        if (!getString(R.string.agent_code).isEmpty())
            currentURL = urlAddPf(sd.currentDomain + "/a/" + getString(R.string.agent_code) + "?ts=" + ts);
        else
            currentURL = urlAddPf(sd.currentDomain + "?ts=" + ts);
        //Load Basic setting -> Assignment Url -> Load Url
        webViewLoad(contentWV, currentURL);
    }

    @Override
    public void timerReachedAction(){
        super.timerReachedAction();
        // After the base timer action runs, checkDomainCount is run for this activity.
        checkDomainCount(this);
    }

    @Override
    public void urlHandlingBOS(String finalUrl) {
        super.urlHandlingBOS(finalUrl);
        // cs=1 always forces normal mode, even if fs=1 is also present. For example, "…?fs=1&cs=1"
        // is not fullscreen, and "…?fs=1" is.
        String urlValidation = urlAddPf(finalUrl);
        runOnUiThread(() -> {
            //FULLSCREEN Validation -> If new mode is not same as current mode-> switch mode
            //This validation cannot be move or remove.
            if(urlValidation.contains("cs=1")){
                sd.fullscreenMode = false;
                setSystemUI(null, null, false);
            }else{
                sd.fullscreenMode = urlValidation.contains("fs=1");
                setSystemUI(null, null, sd.fullscreenMode);
            }
            // A URL that isNavigateToChild accepts, or that fails checkDomain, opens in
            // ChildActivity with no transition animation. Any other URL stays in this view.
            if (isNavigateToChild(urlValidation) || !checkDomain(urlValidation)) {
                intent = new Intent(mContext, ChildActivity.class);
                intent.putExtra("finalUrl", urlValidation);
                startActivity(intent);
                overridePendingTransition(0,0);
            } else {
                // The prepared URL is compared with the loaded one, ignoring case; a match reloads
                // instead of loading again.
                if(urlValidation.equalsIgnoreCase(contentWV.getUrl())){
                    contentWV.reload();
                }else{
                    webViewLoad(contentWV, urlValidation);
                }
            }
        });
    }

    @Override
    public void urlHandling365(String finalUrl, int fValue) {
        super.urlHandling365(finalUrl, fValue);
        String urlValidation = urlAddPf(finalUrl);
        runOnUiThread(() -> {
            //Bits 0x02 and 0x10 open the url in the external browser
            if (fValue != 0 && ((fValue & 2) > 0 ||
                    (fValue & 0x10) > 0)){
                navigateToExternalBrowser(urlValidation);
            }else {
                //FULLSCREEN Validation -> If new mode is not same as current mode-> switch mode
                //This validation cannot be move or remove.
                sd.fullscreenMode = fValue != 0 && (fValue & 8) > 0;
                setSystemUI(null, null, sd.fullscreenMode);
                if (isNavigateToChild(urlValidation) || !checkDomain(urlValidation)) {
                    intent = new Intent(mContext, ChildActivity.class);
                    intent.putExtra("finalUrl", urlValidation);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else {
                    if (urlValidation.equalsIgnoreCase(contentWV.getUrl())) {
                        contentWV.reload();
                    } else {
                        webViewLoad(contentWV, urlValidation);
                    }
                }
            }
        });
    }

    /*
     * Launch the QR code scanner; the result arrives in onActivityResult
     */
    private void openScanner(){
        // The fixed request code lets onActivityResult pick out the scan result. The scanner uses
        // ScannerActivity with its orientation locked.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(ScannerActivity.class);
        integrator.setRequestCode(SCANNER_REQUEST_CODE);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == SCANNER_REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            // Null contents means the scan was cancelled, so a toast is shown. An empty scan is
            // ignored. Any other text is passed through JSONObject.quote so quotes or newlines in
            // it stay inside one JS string argument.
            if (result.getContents() == null) {
                Toast.makeText(this, getString(R.string.scanCancelled), Toast.LENGTH_LONG).show();
            } else {
                if (!result.getContents().isEmpty()) {
                    runOnUiThread(() -> contentWV.evaluateJavascript( "window.document.getAppScannerData("+ JSONObject.quote(result.getContents()) +")", null));

                }
            }
        }
    }

    private void versionCheckAPI() {
        VersionCheck.executeRequest(mContext, mContext.getString(R.string.api_domain), BuildConfig.VERSION_NAME, new VersionCheck.Callback() {
            @Override
            public void onResponse(AppVersion appVersion) {
                // The server language is mapped by getDeviceLangCode and kept only if it is in
                // sd.supportedLang; otherwise "en" is stored.
                if(!appVersion.getLang().isEmpty()) {
                    sd.setDefaultLanguage(mContext, Arrays.asList(sd.supportedLang).contains(getDeviceLangCode(appVersion.getLang()))?
                            getDeviceLangCode(appVersion.getLang()): "en");
                }
                // An update prompt needs both flag 1 and a non-empty link, and backgroundAPI then
                // runs only from the dialog's button. onError and onFailed do nothing, so a failed
                // check never reaches backgroundAPI.
                if(appVersion.getUpdateFlag() == 1 && !appVersion.getMobileDownloadLink().isEmpty()) {
                    showUpdateMessage(MainActivity.this, appVersion.getMsg(), appVersion.getMobileDownloadLink(), (dialog, which) -> {
                        sd.isNotAllowShowDialog = false;
                        dialog.dismiss();
                        backgroundAPI();
                    });
                }else{
                    backgroundAPI();
                }
            }

            @Override
            public void onError(String message) {}
            @Override
            public void onFailed(String message) {}
        });
    }

    /*
        Only call this API in BOS Mode
     */
    private void backgroundAPI() {
        // Runs only when sd.currentMode equals MODE.BOS, ignoring case; in other modes nothing is
        // sent.
        if(sd.currentMode.equalsIgnoreCase(MODE.BOS)) {
            BackgroundApiCall.newInstance(mContext).execute();
        }
    }

    /*
     * Do not modify this function unless well known
     */
    private void thirdPartySignIn(String token, String email) {
        // Both values are quoted into JS string literals, so characters in the link parameters
        // cannot break the call.
        runOnUiThread(() -> contentWV.evaluateJavascript( "window.document.firebaseLoginFromApp("+ JSONObject.quote(token) + ", "+ JSONObject.quote(email) +")", null));
    }

    /*
     *  Do not modify any function unless experienced
     */
    private class webViewClient extends WebViewClient {
        /*
         *  Do not add extra functions in onPageStarted
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The timer starts at a page start unless it is already running, and onPageFinished
            // stops it. If it expires first, timerReachedAction runs checkDomainCount.
            if(!isTimer)
                webViewTimer(true);
        }

        /*
         * Do not add extra functions in onPageFinished
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webViewTimer(false);
            // sd.isFirstLoad is cleared here, so the preload is hidden only once, and the domain
            // fallback in onReceivedError applies only before this point.
            if (sd.isFirstLoad) {
                sd.isFirstLoad = false;
                hidePreload();
            }
        }

        /*
         * Do not modify any function unless experienced
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String newURL = request.getUrl().toString();
            // Redirects keep loading in this view. Every other navigation goes to urlHandling and
            // returns true, so the view does not load it itself.
            if (request.isRedirect()) {
                return false;
            }else {
                urlHandling(newURL);
            }
            return true; // Returning True means that application wants to leave the current WebView and handle the url itself, otherwise return false
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load, so a page with a certificate problem never shows.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if(error != null) {
                // A null error is ignored, and error codes without a case here do nothing.
                switch (error.getErrorCode()) {
                    case ERROR_CONNECT:
                        // A connect error shows the retry dialog only when the device has no
                        // connection; otherwise nothing happens.
                        if (InternetConnection.isNotConnecting(MainActivity.this)){
                            webViewTimer(false);
                            showHintMessage(MainActivity.this, getString(R.string.retryWebviewLoad), true,
                                    (dialog, which) -> {
                                        sd.isNotAllowShowDialog = false;
                                        view.reload();
                                    });
                        }
                        break;
                    case ERROR_PROXY_AUTHENTICATION:
                    case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    case ERROR_HOST_LOOKUP:
                        // With no connection, the same retry dialog is shown. Otherwise, only
                        // while the first page is still loading and the error is for the main
                        // frame, the next domain is tried.
                        if (InternetConnection.isNotConnecting(MainActivity.this)) {
                            webViewTimer(false);
                            showHintMessage(MainActivity.this, getString(R.string.retryWebviewLoad), true,
                                    (dialog, which) -> {
                                        sd.isNotAllowShowDialog = false;
                                        view.reload();
                                    });
                        } else if(sd.isFirstLoad && request.isForMainFrame()) {
                            //Try the next domain in the list
                            ArrayList<String> domain = new Gson().fromJson(sd.getDomainList(mContext), new TypeToken<ArrayList<String>>() {
                            }.getType());
                            // The advanced index is saved, so later launches start from it. With
                            // three domains, failures move the index 0→1→2, and a failure at index
                            // 2 shows the load-failed message. The URL is rebuilt exactly as in
                            // setupWebView.
                            if (sd.getDomainIndex(mContext) < domain.size() - 1) {
                                sd.setDomainIndex(mContext, sd.getDomainIndex(mContext) + 1);
                                //Domain assignment
                                sd.currentDomain = domain.get(sd.getDomainIndex(mContext));
                                //Append time stamp to force reload domain
                                String ts = Long.toString(System.currentTimeMillis() / 1000L);
                                if (!getString(R.string.agent_code).isEmpty())
                                    currentURL = urlAddPf(sd.currentDomain + "/a/" + getString(R.string.agent_code) + "?ts=" + ts);
                                else
                                    currentURL = urlAddPf(sd.currentDomain + "?ts=" + ts);
                                //Load Basic setting -> Assignment Url -> Load Url
                                webViewLoad(contentWV, currentURL);
                            } else {
                                showErrorMessage(MainActivity.this, getString(R.string.loadFailed), true);
                            }
                        }
                        break;
                }
            }
        }
    }

    /*
     *  Do not add extra functions here
     */
    private class webChromeClient extends WebChromeClient {
        //Override onCreateWindow to intercept launching new window
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Create dynamically a new web view
            WebView newWebView = new WebView(MainActivity.this);
            // The popup view gets the same settings and page client as the main view. It is handed
            // to the page through the transport message, and returning true tells WebView that the
            // window was created.
            setWebViewSetting(newWebView);
            newWebView.setWebViewClient(new webViewClient());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Do not add extra functions here
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            //Intercept onShowFileChooser to initial file chooser
            fileSelectionArrCallback = filePathCallback;
            // The callback is stored in fileSelectionArrCallback for the chooser result. If any
            // accept type contains "image", for example [".pdf", "image/png"], only images are
            // offered; otherwise any type is allowed.
            String mime;
            if ( Arrays.toString(fileChooserParams.getAcceptTypes()).contains("image"))
                mime = "image/*";
            else
                mime = "*/*";
            openFileChooserActivity(mime);
            return true;
        }
    }

    /*
     * To support WEB FE to communicate with native Android codes
     * Example:  window.android.send(event arguments in JavascriptModel)
     *
     * Do not add any extra functions for JS use unless well known
     */
    private class JsInterface {
        /**
         * Keeps the context passed in; the field name hides the activity's own mContext inside
         * this class.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        JsInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void send(String data) {
            // WebView calls this on a background thread, so view work is posted with
            // runOnUiThread. Gson gives null for empty or "null" input, which ends the call.
            // Fields are handled in order: QR image, language, route, reload, action.
            JavascriptModel jsModel = new Gson().fromJson(data, JavascriptModel.class);
            if(jsModel == null)
                return;

            //Save QrCode image to the device
            if(!jsModel.getBase64qr().isEmpty())
                saveBase64Image(jsModel.getBase64qr());

            //Change Lang
            if(!jsModel.getLang().isEmpty() && !jsModel.getLang().equalsIgnoreCase(sd.getSelectedLanguage(mContext))) {
                sd.setDefaultLanguage(mContext, Arrays.asList(sd.supportedLang).contains(getDeviceLangCode(jsModel.getLang()))?
                        getDeviceLangCode(jsModel.getLang()): "en");
                sd.setSelectedLanguage(mContext, jsModel.getLang());
                LocaleManager.setNewLocale(mContext, sd.getDefaultLanguage(mContext));
                runOnUiThread(() -> {
                    if(!sd.currentMode.equalsIgnoreCase(MODE.BOS)) {
                        contentWV.reload();
                    }
                });
            }

            //Handle banner Route/QR scanner
            if(!jsModel.getRoute().isEmpty()) {
                String route = jsModel.getRoute();
                // The scanner route returns at once, so reload and action in the same message are
                // skipped.
                if(route.equalsIgnoreCase("qrscanner")) {
                    openScanner();
                    return;
                }
                // A route that is not http(s) is treated as a path on the current domain. For
                // example, "/promo" becomes sd.currentDomain + "/promo" before urlHandling.
                urlHandling(isHTTPScheme(route)? route: sd.currentDomain + route);
            }

            //Is Reload
            if(jsModel.getReload() == 1)
                runOnUiThread(() -> contentWV.reload());

            // Open 3rd APP
            if(!jsModel.getAction().isEmpty()){
                String action = jsModel.getAction();
                switch (action){
                    // Only the two login actions set a type. The login page URL is built on the
                    // domain at the stored index, with a redirect back to the app's scheme.
                    case JavascriptModel.GOOGLE_LOGIN :
                        loginType = "google";
                        break;
                    case JavascriptModel.FACEBOOK_LOGIN :
                        loginType = "facebook";
                        break;
                }
                if(!loginType.isEmpty()){
                    Gson gson = new Gson();
                    ArrayList<String> domain = gson.fromJson(sd.getDomainList(mContext), new TypeToken<ArrayList<String>>(){}.getType());
                    navigateToExternalBrowser(domain.get(sd.getDomainIndex(mContext))+ "/firebase-web-call-page?method=" + loginType + "&redirect_url=" + getString(R.string.scheme)+"://social_media_login");
                }
                loginType = "";
            }
        }
    }
}
