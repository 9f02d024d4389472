/*
 * Runs the launch screen. It fills the shared sd object with string-array resources, picks the
 * server mode from which domain strings are non-empty, sets a first-run language, and then gates
 * startup on the notification permission. Control passes from checkNotificationPermission to
 * initializeApp, either directly or through the permission result, and initializeApp either opens
 * MainActivity at once or first calls the version-check API. The version-check callbacks end in
 * navigateToMain, an update dialog, an error dialog that exits, or a retry dialog that reruns the
 * check. Dialogs are serialized through sd.isNotAllowShowDialog, which each button handler here
 * resets.
 */
package com.obrorex.prod.SplashScreen;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obrorex.prod.BuildConfig;
import com.obrorex.prod.Main.MainActivity;
import com.obrorex.prod.Model.AppIconModel;
import com.obrorex.prod.Model.AppVersion;
import com.obrorex.prod.R;
import com.obrorex.prod.Util.API.VersionCheck;
import com.obrorex.prod.Util.BaseActivity;
import com.obrorex.prod.Util.LocaleManager;
import com.obrorex.prod.Util.MODE;

import java.util.ArrayList;
import java.util.Arrays;

public class SplashScreenActivity extends BaseActivity {
    TextView versionTV;
    View mDecorView;

    /**
     * Set on the first call and never cleared, so the permission flow and initializeApp start at
     * most once per activity instance even if checkNotificationPermission is called again.
     */
    private boolean isCheckingNotificationPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init Data
        sd.supportedLang = getResources().getStringArray(R.array.SupportedLanguage);
        // These arrays feed isNavigateToExternal and isNavigateToChild in BaseActivity, which
        // choose the BOS or the 365 set by sd.currentMode.
        sd.externalBrowserValuesBOS = getResources().getStringArray(R.array.ExternalBrowserValuesBOS);
        sd.externalBrowserValues365 = getResources().getStringArray(R.array.ExternalBrowserValues365);
        sd.childWebValuesBOS = getResources().getStringArray(R.array.ChildWebValuesBOS);
        sd.childWebValues365 = getResources().getStringArray(R.array.ChildWebValues365);

        // Must come before detectNotchHandling, which looks up mainContainer in this layout with
        // findViewById.
        setContentView(R.layout.activity_splash_screen);
        detectNotchHandling();
        setSystemUI(null, null, sd.fullscreenMode);
        mDecorView = getWindow().getDecorView();
        versionTV = findViewById(R.id.versionTV);
        versionTV.setText(String.format("v%s", BuildConfig.VERSION_NAME));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Define current mode from the configured domains
        boolean API = !getString(R.string.api_domain).isEmpty();
        boolean APPI = !getString(R.string.appi_domain).isEmpty();
        boolean SSL = !getString(R.string.ssl_domain).isEmpty();

        // Only three combinations set a mode: API alone gives BOS, API plus APPI gives API_365,
        // and API plus SSL gives SSL_365. Any other mix, such as all three set or no API domain,
        // leaves sd.currentMode unchanged.
        if (API && !APPI && !SSL) {
            sd.currentMode = MODE.BOS;
        }
        if (API && APPI && !SSL) {
            sd.currentMode = MODE.API_365;
        }
        if (API && !APPI && SSL) {
            sd.currentMode = MODE.SSL_365;
        }

        // Set Default Language
        if(!sd.getIsFirstTimeDone(mContext)) {
            // Runs only before first-time setup is marked done. For example, the device tag
            // "ms-MY" maps to "bm", which becomes the default only if "bm" is listed in
            // SupportedLanguage; otherwise "en" stays. The selected language is then set to the
            // same value and applied to mContext at once.
            String defaultLang = "en";

            boolean isFileOnDevice = Arrays.asList(sd.supportedLang).contains(getDeviceLangCode(deviceLang));

            if(isFileOnDevice) {
                defaultLang = getDeviceLangCode(deviceLang);
            }
            sd.setDefaultLanguage(mContext, defaultLang);
            sd.setSelectedLanguage(mContext, sd.getDefaultLanguage(mContext));
            LocaleManager.setNewLocale(mContext, sd.getDefaultLanguage(mContext));
        }

        // Runs in onCreate, before this screen's onResume replaces the stored name with its own,
        // so the stored name still refers to the screen that was active before the previous exit.
        sendToFirebase();

        setCurrentAppIcon();
        checkNotificationPermission();

        ImageView loadingIndicatorIV = findViewById(R.id.loadingIndicatorIV);
        loadingIndicatorIV.setBackgroundResource(R.drawable.loading_animation);
        // The cast requires loading_animation to be an animation-list drawable; setOneShot(false)
        // makes the frames loop until the screen closes.
        AnimationDrawable loadingAnim = (AnimationDrawable) loadingIndicatorIV.getBackground();
        loadingAnim.setOneShot(false);
        loadingAnim.start();
    }

    /**
     * On Android 13 and above, and only during the first run, requests POST_NOTIFICATIONS with
     * request code 101 when it is not yet granted, and leaves initializeApp to
     * onRequestPermissionsResult. Every other path calls initializeApp right away.
     */
    public void checkNotificationPermission() {
        if (isCheckingNotificationPermission) return;
        isCheckingNotificationPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13 (API level 33) and above
            if (!sd.getIsFirstTimeDone(mContext)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted, request it
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                } else {
                    // Permission is already granted, proceed
                    initializeApp();
                }
            } else {
                initializeApp();
            }
        } else {
            initializeApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Startup continues for request 101 whether the user grants or denies, because
        // grantResults is not inspected.
        if (requestCode == 101) {
            initializeApp();
        }
    }

    private void initializeApp() {
        // The network check is skipped only when a domain list is already stored and first-time
        // setup is done. A first run or an empty domain list always goes through versionCheckAPI.
        if (!sd.getDomainList(mContext).isEmpty() && sd.getIsFirstTimeDone(mContext)) {
            navigateToMain();
        } else {
            versionCheckAPI();
        }
    }

    //Using callback
    private void versionCheckAPI() {
        VersionCheck.executeRequest(mContext, mContext.getString(R.string.api_domain), BuildConfig.VERSION_NAME, new VersionCheck.Callback() {
            @Override
            public void onResponse(AppVersion appVersion) {
                // A language sent by the server replaces only the default language. It is mapped
                // through getDeviceLangCode and checked against SupportedLanguage in the same way
                // as the device tag in onCreate. The selected language set earlier is left as it
                // is.
                if(!appVersion.getLang().isEmpty()) {
                    // Set Default Language
                    String defaultLang = "en";

                    boolean isFileOnDevice = Arrays.asList(sd.supportedLang).contains(getDeviceLangCode(appVersion.getLang()));

                    if(isFileOnDevice) {
                        defaultLang = getDeviceLangCode(appVersion.getLang());
                    }
                    sd.setDefaultLanguage(mContext, defaultLang);
                }
                // The update dialog appears only when the flag equals 1 and a download link is
                // present. Cancel releases the dialog flag and continues to MainActivity; OK is
                // handled inside showUpdateMessage.
                if (appVersion.getUpdateFlag() == 1 && !appVersion.getMobileDownloadLink().isEmpty()) {
                    showUpdateMessage(SplashScreenActivity.this, appVersion.getMsg(), appVersion.getMobileDownloadLink(), (dialog, id) -> {
                        sd.isNotAllowShowDialog = false;
                        dialog.dismiss();
                        navigateToMain();
                    });
                }
                else {
                    navigateToMain();
                }
            }
            @Override
            public void onError(String errorMessage) {
                // Passing true makes the dialog's OK button exit the app, so an error here ends
                // startup.
                showErrorMessage(SplashScreenActivity.this, (errorMessage + "\n\n" + getString(R.string.domainLoadFailed)), true);
            }
            @Override
            public void onFailed(String errorMessage) {
                showHintMessage(SplashScreenActivity.this, errorMessage + "\n\n" + getString(R.string.domainLoadFailed), true, (dialog, id) -> {
                    // The flag is released before the retry so that a dialog from the rerun check
                    // is not suppressed. Each tap on the button reruns the whole check.
                    sd.isNotAllowShowDialog = false;
                    versionCheckAPI();
                });
            }
        });
    }

    private void setCurrentAppIcon() {
        ArrayList<AppIconModel> appIconList = new ArrayList<>();
        appIconList.add(new AppIconModel(R.mipmap.appicon, "com.obrorex.prod.ActivityAlias.Default"));
        appIconList.add(new AppIconModel(R.mipmap.cap_01, "com.obrorex.prod.ActivityAlias.Cap_01"));
        appIconList.add(new AppIconModel(R.mipmap.cap_02, "com.obrorex.prod.ActivityAlias.Cap_02"));
        appIconList.add(new AppIconModel(R.mipmap.cap_03, "com.obrorex.prod.ActivityAlias.Cap_03"));
        // Only the alias at index 0 is enabled. DONT_KILL_APP keeps the process running while the
        // package manager changes the component state.
        ComponentName componentName = new ComponentName(this, appIconList.get(0).getComponentName());
        getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private void navigateToMain() {
        // Posted to the UI thread so it can be called from the version-check callbacks. NEW_TASK
        // together with CLEAR_TASK starts MainActivity in a fresh task, so Back cannot return to
        // the splash screen. The zero transition suppresses the switch animation.
        runOnUiThread(() -> {
            intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0,0);
            finish();
        });
    }

    private void sendToFirebase() {
        // sd.sentLastScreen limits this event to once for as long as the shared object lives, and
        // an empty stored name skips the event.
        if(!sd.sentLastScreen && !sd.getLastActivityName(this).isEmpty()) {
            sd.sentLastScreen = true;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Create a bundle to send the custom event values
            Bundle bundle = new Bundle();
            bundle.putString("last_screen", sd.getLastActivityName(this));

            // Log the custom event
            mFirebaseAnalytics.logEvent("last_screen_before_exit", bundle);
        }
    }
}
