/*
 * Shows one web page in a WebView, starting from the "finalUrl" intent extra and sending it and
 * each non-redirect navigation through the inherited urlHandling, whose mode callbacks load the
 * page on the UI thread. A page start arms the load timer unless it is already running, and page
 * finish disarms it; if it expires, a dialog offers reload or exit. Back presses and the close
 * button both go through exitDialog. sd.isNotAllowShowDialog is shared by the dialogs so only one
 * shows at a time.
 */
package com.obrorex.prod.Main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import com.obrorex.prod.R;
import com.obrorex.prod.Util.BaseWebViewActivity;
import com.obrorex.prod.Util.InternetConnection;
import com.obrorex.prod.Util.LocaleManager;
import com.obrorex.prod.Util.MODE;
import com.obrorex.prod.Util.MovableImageButton;

import java.util.Arrays;

public class ChildActivity extends BaseWebViewActivity {

    private WebView contentWV;
    private MovableImageButton closeBtn;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child);
        setSystemUI(null, null, sd.fullscreenMode);
        detectNotchHandling();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitDialog(false, ChildActivity.this);
            }
        });

        closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(view -> {
            exitDialog(false, this);
        });

        setupWebView();

        currentURL = getIntent().getStringExtra("finalUrl");

        urlHandling(currentURL);
    }

    @Override
    protected void onPause() {
        contentWV.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one; onResume resumes them.
        contentWV.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        contentWV.resumeTimers();
        contentWV.onResume();

        // 設定多國語系
        LocaleManager.setNewLocale(mContext, sd.getDisplayLanguage(mContext));
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, then the field is cleared so the released WebView is
        // no longer referenced.
        contentWV.destroy();
        contentWV = null;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 旋轉螢幕後按鈕回到維持 X 坐標、歸零 Y 坐標位置
        MarginLayoutParams layoutParams = (MarginLayoutParams) closeBtn.getLayoutParams();
        // setY takes the layout's top margin, so any earlier Y offset is dropped while the X
        // position is left as it was.
        closeBtn.setY(layoutParams.topMargin);
    }

    private void setupWebView() {
        contentWV = findViewById(R.id.contentWV);
        setWebViewSetting(contentWV);
        contentWV.setWebViewClient(new webViewClient());
        contentWV.setWebChromeClient(new webChromeClient());
    }

    private void exitChild() {
        // Resets the flags shared with the base class and SharedData so the next screen starts
        // with fullscreen off and dialogs allowed; the timer is stopped before finishing.
        antiTimerSpam = false;
        sd.fullscreenMode = false;
        sd.isNotAllowShowDialog = false;
        webViewTimer(false);
        finish();
    }

    private class webViewClient extends WebViewClient {
        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(final WebView web, final SslErrorHandler handler, final SslError error) {
            // Cancels the load on any certificate error, so the page fails instead of loading.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Keeps a second page start, such as one after a redirect, from restarting a timer
            // that is already counting.
            if (!isTimer) {
                webViewTimer(true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            webViewTimer(false);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Redirects stay inside this WebView by returning false; outside BOS mode, a redirect
            // for which checkDomain is true also opens the exit dialog. Any other navigation is
            // cancelled here by returning true and handed to urlHandling.
            if (request.isRedirect()) {
                if (!sd.currentMode.equalsIgnoreCase(MODE.BOS) && checkDomain(url)) {
                    exitDialog(false, ChildActivity.this);
                }

                return false;
            } else {
                urlHandling(url);
                return true;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (error != null) {
                int errorCode = error.getErrorCode();
                // 網路不穩定、被阻擋、無網路
                if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    // Only connection and DNS failures while the device reports no connection lead
                    // to the retry prompt; other errors are left to the timer.
                    if (InternetConnection.isNotConnecting(ChildActivity.this)) {
                        webViewTimer(false);
                        showHintMessage(ChildActivity.this, getString(R.string.retryWebviewLoad), true, (dialog, which) -> {
                            sd.isNotAllowShowDialog = false;
                            view.reload();
                        });
                    }
                }
            }
        }
    }

    private class webChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // A pop-up gets a fresh WebView with the same settings and client, handed back through
            // the transport object; sendToTarget lets the WebView load the new window into it.
            WebView newWebView = new WebView(ChildActivity.this);
            setWebViewSetting(newWebView);
            newWebView.setWebViewClient(new webViewClient());

            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Kept so the chosen files can be returned later; returning true tells the WebView the
            // callback will be answered.
            fileSelectionArrCallback = filePathCallback;
            // 直接開啟檔案管理器
            String type = "*/*";
            if (Arrays.toString(fileChooserParams.getAcceptTypes()).contains("image")) {
                type = "image/*";
            }
            openFileChooserActivity(type);
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Replaces the default JavaScript alert; the button leaves the screen and then
            // confirms the result so the page's alert call returns.
            showHintMessage(ChildActivity.this, message, false, (dialog, which) ->
            {
                exitChild();
                result.confirm();
            });
            return true;
        }
    }

    @Override
    public void timerReachedAction() {
        super.timerReachedAction();

        runOnUiThread(() -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.childWebviewFailed))
                    .setPositiveButton(getString(R.string.reload), (dialog, which) -> {
                        // Reload clears antiTimerSpam and the dialog guard, then restarts the
                        // timer so another stall prompts again.
                        antiTimerSpam = false;
                        sd.isNotAllowShowDialog = false;
                        contentWV.reload();
                        webViewTimer(true);
                    }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                        exitChild();
                    });

            if (!sd.isNotAllowShowDialog) {
                try {
                    // The guard is set before show and reset if show throws, so a failed show does
                    // not block every later dialog.
                    sd.isNotAllowShowDialog = true;
                    alertDialog.show();
                } catch (Exception e) {
                    sd.isNotAllowShowDialog = false;
                }
            }
        });
    }


    @Override
    public void urlHandlingBOS(String url) {
        super.urlHandlingBOS(url);

        runOnUiThread(() -> {
            // Runs after the base handling; the load is posted to the UI thread because WebView
            // methods must be called there.
            webViewLoad(contentWV, url);
        });
    }

    @Override
    public void urlHandling365(String url, int fValue) {
        super.urlHandling365(url, fValue);

        // fValue is used only by the base method; the load itself matches the BOS path.
        runOnUiThread(() -> {
            webViewLoad(contentWV, url);
        });
    }
}
