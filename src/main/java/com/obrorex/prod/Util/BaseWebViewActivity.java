/*
 * Base activity for screens that host a WebView. It configures the view and its downloads, runs a
 * one-minute load watchdog, moves to another stored domain when loading stalls, and rewrites URLs
 * onto the current domain. The watchdog (webViewTimer) posts timerReachedAction, which is an empty
 * hook here, on the shared handler. When checkDomainCount is called, it either reports that no
 * domain is left or opens the reload dialog in changeDomain. Reload advances the stored domain
 * index, moves currentURL onto the new domain, sends it through urlHandling to the BOS or 365 hook
 * picked by sd.currentMode, and restarts the watchdog.
 */
package com.obrorex.prod.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrorex.prod.R;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

public class BaseWebViewActivity extends BaseActivity {

    public BaseWebViewActivity()
    {

    }

    /**
     * True while a watchdog run is pending, so webViewTimer(true) does not post a second runnable.
     * It is cleared when the run fires, when it is cancelled, or when a domain dialog button is
     * pressed.
     */
    public boolean antiTimerSpam = false;

    /**
     * Holds the last value passed to webViewTimer. It is set before the duplicate check, so it
     * reads true even when a start request was ignored.
     */
    public boolean isTimer = false;

    /**
     * The URL that changeDomain moves onto the new domain. domainSwap treats a non-HTTP value as a
     * path, so while this is still empty the result is just the new domain.
     */
    public String currentURL = "";

    /**
     * Built with the looper of the thread that constructs the activity; the watchdog runnable is
     * posted to it and removed from it.
     */
    public final Handler handler = new Handler();

    /**
     * The most recent watchdog runnable, kept so webViewTimer(false) can remove it before it
     * fires.
     */
    public Runnable webviewRetryDialogRunnable;

    //region webview setting

    public void setWebViewSetting(WebView webview)
    {
        // Applies the common WebView settings and installs a download listener. Remote debugging
        // of web contents is switched on only when the app is built debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = webview.getSettings();

        // Script may run and may open windows without a user action, and DOM storage gives pages
        // local and session storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowContentAccess(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // The compatibility mode, set last, is the value that stays in effect and replaces the
        // always-allow value from the line above.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //mixed content

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Text zoom is fixed at 100 percent, and pinch and on-screen zoom controls are turned off.
        webSettings.setTextZoom(100);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);

        // Uses the page's viewport meta tag and, for pages without one, zooms out to fit the
        // content width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        //setup download
        webview.setClickable(true);
        webview.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {

            // Each download is handed to the system DownloadManager. URLUtil.guessFileName builds
            // the file name from the Content-Disposition header or the URL, and the URL's
            // extension is used to look up the MIME type.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String fileName = URLUtil.guessFileName(url, contentDisposition, extension);

            // The file is saved in the public Downloads folder and scanned into the media store,
            // and its notification stays after the download completes.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);

            // The toast only confirms that the request was queued; the system notification reports
            // completion.
            Toast.makeText(getApplicationContext(), getString(R.string.downloading), Toast.LENGTH_LONG).show();

        });

    }

    //endregion

    //region check loading timer

    public void webViewTimer(boolean isTimerStart)
    {
        // Starts (true) or cancels (false) a one-minute watchdog. When it fires, it clears
        // antiTimerSpam and runs timerReachedAction on the handler's thread. A start while a run
        // is pending is ignored instead of restarting the countdown, so the deadline is measured
        // from the first start.
        isTimer = isTimerStart;
        if(isTimerStart) {

            if(antiTimerSpam)
            {
                return;
            }

            antiTimerSpam = true;
            webviewRetryDialogRunnable = () -> {
                antiTimerSpam = false;
                timerReachedAction();
            };
            // 60 * 1000 = 60000 ms, which is one minute.
            handler.postDelayed(webviewRetryDialogRunnable, 60 * 1000);
        }
        else
        {
            // Removes the pending run so that the next start can post a new one.
            handler.removeCallbacks(webviewRetryDialogRunnable);
            antiTimerSpam = false;
        }
    }

    /**
     * Empty hook that runs when the one-minute watchdog expires without being cancelled.
     */
    public void timerReachedAction()
    {

    }

    //endregion

    //region checkDomainCount

    public void checkDomainCount(Activity callingActivity)
    {
        // Chooses between giving up and offering another domain. The stored list must parse as a
        // JSON array of strings. With three stored domains, index 2 (size - 1) calls domainRunOut,
        // while index 0 or 1 calls changeDomain.
        ArrayList<String> domainList = new Gson().fromJson(sd.getDomainList(mContext), new TypeToken<ArrayList<String>>(){}.getType());

        if (sd.getDomainIndex(mContext) == (domainList.size() - 1)) {
            domainRunOut(callingActivity);
        } else {
            changeDomain(callingActivity);
        }
    }

    /**
     * Passes the force-close message and true to showErrorMessage once no further domain remains.
     */
    public void domainRunOut(Activity callingActivity) {
        //domain runout
        showErrorMessage(callingActivity, getString(R.string.forceCloseMsg), true);
    }

    /**
     * Builds a non-cancelable dialog on the UI thread that shows the current domain. Reload moves
     * to the next stored domain, moves currentURL onto it, loads it through urlHandling and
     * restarts the watchdog. Continue only closes the dialog.
     */
    public void changeDomain(Activity callingActivity) {

        runOnUiThread(() -> {

            ArrayList<String> domainList = new Gson().fromJson(sd.getDomainList(mContext), new TypeToken<ArrayList<String>>(){}.getType());

            AlertDialog.Builder networkAlertDialog = new AlertDialog.Builder(callingActivity);
            networkAlertDialog.setCancelable(false);
            networkAlertDialog.setTitle(getString(R.string.hint))
                    .setMessage("10005\n" + sd.currentDomain + "\n" + getString(R.string.timeOutMsg))
                    .setPositiveButton(getString(R.string.reload), (dialog, id) -> {

                        // Pressing either button clears the flag that was set when the dialog was
                        // shown.
                        sd.isNotAllowShowDialog = false;

                        //change domain here first
                        if (sd.getDomainIndex(mContext) == 0) {

                            // Index 0 is a special case. If the first entry is already the current
                            // domain, the index moves to 1; otherwise it stays at 0 so the first
                            // entry is tried. With the list [a, b, c]: index 0 and current a gives
                            // b, index 0 and current x gives a, and index 1 gives c.
                            if(domainList.get(0).equalsIgnoreCase(sd.currentDomain))
                            {
                                sd.setDomainIndex(mContext,(sd.getDomainIndex(mContext) + 1));
                            }
                            else
                            {
                                sd.setDomainIndex(mContext,0);
                            }

                        } else {
                            // Other indices advance by one; checkDomainCount is where the last
                            // entry is handled.
                            sd.setDomainIndex(mContext,(sd.getDomainIndex(mContext) + 1));
                        }

                        // The in-memory current domain follows the newly stored index.
                        sd.currentDomain = domainList.get(sd.getDomainIndex(mContext));

                        String newURL = domainSwap(currentURL, sd.currentDomain);

                        //handle url on the new domain
                        urlHandling(newURL);

                        // Cleared first so that the webViewTimer(true) call below posts a fresh
                        // one-minute run instead of being ignored.
                        antiTimerSpam = false;
                        //reset timer
                        webViewTimer(true);

                    })
                    .setNegativeButton(getString(R.string.continues), (dialog, which) -> {
                        sd.isNotAllowShowDialog = false;
                        antiTimerSpam = false;
                        dialog.dismiss();
                    });

            // The flag is raised before showing, so later dialog requests that check it skip their
            // dialog until a button clears it. If show throws, the flag is cleared so that later
            // dialogs are not blocked.
            if (!sd.isNotAllowShowDialog) {
                try {
                    sd.isNotAllowShowDialog = true;
                    networkAlertDialog.show();
                } catch (Exception ex) {
                    sd.isNotAllowShowDialog = false;
                }
            }
        });
    }

    //endregion

    //region url handling

    public void urlHandling(String url)
    {
        // URLs that are http or https and not marked external by isNavigateToExternal go to a mode
        // hook. When sd.currentMode equals BOS (ignoring case) that hook is urlHandlingBOS;
        // otherwise it is urlHandling365 with the f query value. Everything else, including
        // strings that cannot be parsed, goes to navigateToExternalBrowser.
        if (isHTTPScheme(url) && !isNavigateToExternal(url)) {
            if(sd.currentMode.equalsIgnoreCase(MODE.BOS))
            {
                //bos
                urlHandlingBOS(url);
            }
            else
            {
                //365
                int fValue = getURLfValue(url);
                // The f value is read here and passed to the 365 hook.
                urlHandling365(url,fValue);
            }
        }
        else
        {
            //external navigation
            navigateToExternalBrowser(url);
        }
    }

    /**
     * Empty hook that receives a URL and its f query value.
     */
    public void urlHandling365(String url, int fValue)
    {

    }

    /**
     * Empty hook that receives a URL in BOS mode.
     */
    public void urlHandlingBOS(String url)
    {

    }

    //region get url value

    public int getURLfValue(String url)
    {
        // Reads the f query parameter as an int, so ?f=3 gives 3. A missing value, a non-numeric
        // one such as f=abc, or a number outside the int range gives 0.
        Uri uri = Uri.parse(url);
        String fattribute = uri.getQueryParameter("f");
        if(fattribute == null)
        {
            return 0;
        }
        else
        {
            int fInt = 0;
            try
            {
                fInt = Integer.parseInt(fattribute);
            }
            catch (NumberFormatException ex)
            {
                fInt = 0;
            }
            return fInt;
        }
    }

    //endregion

    //endregion

    //region domain check

    public boolean checkDomain(String url)
    {
        //check domain is same or not
        String domain = getHost(url);
        // Returns true when the URL's host appears in either stored domain list, checking the old
        // list first whenever it is stored. A URL that cannot be parsed has an empty host and
        // gives false.
        if(domain.isEmpty())
        {
            return false;
        }

        //check old domain list first
        if(!sd.getOldDomainList(mContext).isEmpty())
        {
            ArrayList<String> oldDomainList = new Gson().fromJson(sd.getOldDomainList(mContext), new TypeToken<ArrayList<String>>(){}.getType());
            if(checkDomainList(domain, oldDomainList))
            {
                return true;
            }
        }

        //then check current domain list
        {
            // The current list is consulted whenever the old list is unset or has no match.
            ArrayList<String> currentDomainList = new Gson().fromJson(sd.getDomainList(mContext), new TypeToken<ArrayList<String>>(){}.getType());
            return checkDomainList(domain, currentDomainList);
        }
    }

    /**
     * Compares the host, ignoring case, with the host of each entry, so entries must be full URLs.
     * An entry like example.com without a scheme yields an empty host and never matches. Any
     * exception while looping gives false.
     */
    public boolean checkDomainList(String domain, ArrayList<String> domainList)
    {
        if(domainList.isEmpty())
        {
            return false;
        }
        boolean domainSame = false;
        try
        {
            for(int i = 0; i < domainList.size(); i++)
            {
                String spiderDomain = domainList.get(i);
                String spiderHost = getHost(spiderDomain);
                if(domain.equalsIgnoreCase(spiderHost))
                {
                    domainSame = true;
                    break;
                }
            }
            return domainSame;
        }
        catch (Exception ex)
        {
            return false;
        }
    }


    /**
     * Returns the host part of a URL, or an empty string when java.net.URL cannot parse it, for
     * example when the protocol is missing or unknown.
     */
    public String getHost(String url)
    {
        try
        {
            return new URL(url).getHost();
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    //endregion

    //region HTTP Scheme

    public boolean isHTTPScheme(String url)
    {
        // Accepts only http and https, ignoring case. The string is parsed with URL and then
        // converted to URI, so a string that URL accepts but URI rejects, such as one with a
        // space, also returns false.
        try
        {
            URL urlRequest = new URL(url);
            URI urlRequestURI = urlRequest.toURI();
            String scheme = urlRequestURI.getScheme();
            return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    //endregion

    //region domain swap

    public String domainSwap(String url, String newDomain)
    {
        if(isHTTPScheme(url))
        {
            //swap domain
            if(!checkDomain(url))
            {
                return url;
            }
            try
            {
                URL oldUrl = new URL(url);
                return newDomain + oldUrl.getPath() + (oldUrl.getQuery() == null || oldUrl.getQuery().isEmpty() ? "" : "?"+oldUrl.getQuery());
            }
            catch (Exception ex)
            {
                return url;
            }
        }
        else
        {
            return newDomain + url;
        }
    }

    //endregion

    //region add pf name

    public String urlAddPf(String url)
    {
        boolean isBOSMode = sd.currentMode.equalsIgnoreCase(MODE.BOS);

        if(checkDomain(url))
        {
            if(url.contains(isBOSMode ? "pf=android" : "app_platform=android"))
            {
                return url;
            }
            else
            {
                if(url.contains("?"))
                {
                    url += (isBOSMode ? "&pf=android" : "&app_platform=android");
                    return url;
                }
                else
                {
                    url += (isBOSMode ? "?pf=android" : "?app_platform=android");
                    return url;
                }
            }
        }
        return url;
    }

    //endregion

    //region webview loading

    public void webViewLoad(WebView view, String url)
    {
        // The load runs at once when called on the UI thread; from any other thread it is queued
        // and runs after this method returns.
        runOnUiThread(() -> view.loadUrl(url));
    }

    //endregion

    //region exit dialog

    protected void exitDialog(Boolean isExitAPP, Activity callingActivity)
    {
        // Shows a non-cancelable confirmation on the UI thread, asking whether to leave the app
        // (isExitAPP true) or just this page. Confirming a page exit clears fullscreen mode and
        // the dialog flag and cancels the watchdog before finish(), so no timeout action runs for
        // the closed screen. Cancel only clears the dialog flag.
        runOnUiThread(() -> {

            String title, message;

            if(isExitAPP)
            {
                title = getString(R.string.exitApp);
                message = getString(R.string.exitAppMsg);
            }
            else
            {
                title = getString(R.string.exitPage);
                message = getString(R.string.exitPageMsg);
            }

            AlertDialog.Builder exitAlertDialog = new AlertDialog.Builder(callingActivity);
            exitAlertDialog.setCancelable(false);
            exitAlertDialog.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok), (dialog, id) -> {

                        if (isExitAPP)
                        {
                            exitApp();
                        }
                        else
                        {
                            sd.fullscreenMode = false;
                            sd.isNotAllowShowDialog = false;

                            webViewTimer(false);

                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel),
                            (dialog, which) -> {
                                sd.isNotAllowShowDialog = false;
                                dialog.dismiss();
                            });


            // The same single-dialog guard as in changeDomain.
            if (!sd.isNotAllowShowDialog) {
                try {
                    sd.isNotAllowShowDialog = true;
                    exitAlertDialog.show();
                } catch (Exception ex) {
                    sd.isNotAllowShowDialog = false;
                }
            }

        });
    }

    //endregion

}
