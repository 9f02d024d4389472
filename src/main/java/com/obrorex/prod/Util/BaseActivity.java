/*
 * Base class for the app's activities that gives them shared state through the sd object,
 * lifecycle bookkeeping and common helpers. onCreate binds mContext, creates the preload dialog,
 * starts KillNotificationService if it is not running and registers the screen as the
 * push-notification callback, which onDestroy undoes. isRunning, kept by onStart and onStop, gates
 * the three dialog helpers. These helpers also share sd.isNotAllowShowDialog, so at most one of
 * their dialogs is open at a time. Other helpers manage the system bars and notch margins, file
 * picking for a pending Uri callback, URL routing by mode, language-tag mapping and saving Base64
 * images to the gallery.
 */
package com.obrorex.prod.Util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.obrorex.prod.PushNotification.Firebase.PushNotificationReceiver;
import com.obrorex.prod.R;
import com.obrorex.prod.Util.Dialog.PreloadDialog;

import java.io.File;
import java.io.FileOutputStream;

public class BaseActivity extends AppCompatActivity implements PushNotificationReceiver.PushNotificationReceiverCallback {
    public SharedData sd;
    /**
     * Static, so it outlives any one instance. onCreate points it at the newest screen, and
     * onDestroy clears it only if it still points at the screen being destroyed.
     */
    public static PushNotificationReceiver.PushNotificationReceiverCallback pushNotificationCallback;

    public View mView;
    public Context mContext;
    public PreloadDialog preloadDialog;
    public RelativeLayout mainContainer;
    public Intent intent;

    /**
     * Read once when the activity object is built. It holds the BCP 47 tag of the system's first
     * locale, such as "zh-Hant-TW" or "en-US", which getDeviceLangCode maps to an app language
     * code.
     */
    public String deviceLang = Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag();
    /**
     * Holds a pending file-chooser callback. It receives either Uris or null and is then set to
     * null, either by fileSelectionResult or by the cancel branch of imageResultLauncher.
     */
    public ValueCallback<Uri[]> fileSelectionArrCallback;

    /**
     * True between onStart and onStop. The dialog helpers return without building anything while
     * it is false.
     */
    public boolean isRunning = false;

    public BaseActivity() {
        // Fetched in the constructor rather than in onCreate, so field initializers and subclasses
        // can use sd before any lifecycle call.
        sd = SharedData.sharedInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getWindow().getDecorView();
        mContext = getBaseContext();
        preloadDialog = new PreloadDialog(this);
        // The service is started only when isServiceRunning finds no running service with its
        // class name.
        if (!isServiceRunning(KillNotificationService.class)) {
            startService(new Intent(BaseActivity.this, KillNotificationService.class));
        }
        //Register push notification callback
        pushNotificationCallback = this;
        PushNotificationReceiver.registerCallback(this);
    }

    @Override
    protected void onDestroy() {
        //Unregister push notification callback, so the static fields do not keep this screen
        if (PushNotificationReceiver.mCallback == this) PushNotificationReceiver.registerCallback(null);
        // Checking identity first means that destroying an older screen does not erase a newer
        // screen's registration.
        if (pushNotificationCallback == this) pushNotificationCallback = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set here and cleared at the end of onResume, so during a switch between screens of this
        // base it is true from one screen's pause until the next screen's resume.
        sd.isOnPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stores this screen's simple class name, which SplashScreenActivity sends to analytics on
        // the next launch.
        sd.setLastActivityName(this.getClass().getSimpleName(), this);

        // Applied again on every resume and every time focus returns, so the fullscreen setting in
        // sd.fullscreenMode is restored after other windows have been on top.
        setSystemUI(null, null, sd.fullscreenMode);

        sd.isOnPause = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setSystemUI(null, null, sd.fullscreenMode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the stored display language to mContext again after each configuration change.
        LocaleManager.setNewLocale(mContext, sd.getDisplayLanguage(mContext));
    }

    //Modify systemUI of current activity
    public void setSystemUI(View v, Window w, boolean b) {
        //Apply on decorView of activity or fragment
        int flag = 0;
        // On Android 11 and above only w is used, with null meaning this activity's window, and v
        // is ignored. The status and navigation bars are hidden when b is true and shown when b is
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (w == null) {
                w = getWindow();
            }
            w.setDecorFitsSystemWindows(true);
            WindowInsetsController controller = w.getInsetsController();
            if(b) {
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                if (controller != null) {
                    controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
        } else {
            // Below Android 11 only v is used, with null meaning this window's decor view. For
            // example, b true gives HIDE_NAVIGATION|FULLSCREEN and b false gives
            // LAYOUT_STABLE|IMMERSIVE_STICKY.
            if(b) {
                flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            if (v == null) {
                v = getWindow().getDecorView();
            }
            v.setSystemUiVisibility(flag);
            View finalV = v;
            int finalFlag = flag;
            // Each time the system reports a visibility change, the same flags are set again, so
            // bars revealed by the user are hidden again while fullscreen is on.
            v.setOnSystemUiVisibilityChangeListener(visibility -> finalV.setSystemUiVisibility(finalFlag));
        }
    }

    //Call in onCreate of child activity class to detect the height of notch for create Padding compat with Android versions
    public void detectNotchHandling() {
        // Requires the current layout to contain a view with id mainContainer whose layout params
        // are margin params, because the listener below casts them.
        mainContainer = findViewById(R.id.mainContainer);
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { //Apply notch padding for version 9 or lesser only
            mainContainer.setOnApplyWindowInsetsListener((v, insets) -> {
                // On Android 9 and below the top margin tracks the status bar inset; for example,
                // an 80 px inset gives margins (0, 80, 0, 0). Newer versions get no listener here.
                int statusBarHeight = insets.getSystemWindowInsetTop();
                ((ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams()).setMargins(0, statusBarHeight, 0, 0);
                return insets;
            });
        }
    }

    //Check the availability of running service
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against each entry the ActivityManager returns.
        // Integer.MAX_VALUE asks for the list with no size limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void navigateToExternalBrowser(String url) {
        runOnUiThread(() -> {
            try{
                // Any failure to start a viewer, such as no app handling the parsed URL, is caught
                // and shown as an invalid-URL toast.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } catch (Exception e) {
                Toast.makeText(mContext, R.string.invalidUrl, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //Launch file picker for media selection
    public void openFileChooserActivity(String mimeType) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mimeType);
        // The picker's result arrives in imageResultLauncher, which hands it on to
        // fileSelectionArrCallback.
        imageResultLauncher.launch(i);
    }

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. A successful pick is forwarded only when a callback is
     * waiting. A cancel answers a waiting callback with null so the caller still gets a reply.
     * Other result codes do nothing.
     */
    ActivityResultLauncher<Intent> imageResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if( fileSelectionArrCallback == null) return;
                        fileSelectionResult(result.getResultCode(), result.getData());
                    } else if(result.getResultCode() == Activity.RESULT_CANCELED) {
                        if( fileSelectionArrCallback != null) {
                            // send arrCallBack result
                            fileSelectionArrCallback.onReceiveValue(null);
                            fileSelectionArrCallback = null;
                        }
                    }
                }
            });

    //Process of File Selection for array allowed
    public void fileSelectionResult(int resultCode, Intent data) {
        // Multiple picks arrive as ClipData and fill one array slot per item, but a non-null data
        // string replaces that array with a single Uri. For example, three picks with no data
        // string give a length-3 array, while a pick that also carries a data string gives a
        // length-1 array.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString  = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString  != null)
                    results = new Uri[]{Uri.parse(dataString )};
            }
        }
        // A non-OK result code or null data delivers null. The callback is cleared after use so
        // that a later result cannot answer it a second time.
        fileSelectionArrCallback.onReceiveValue(results);
        fileSelectionArrCallback = null;
    }

    //Standard prompt with per message or one button
    public void showHintMessage(final Activity context, String message, Boolean showRetryButton, DialogInterface.OnClickListener listener) {
        runOnUiThread(() -> {
            if(!isRunning) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog cannot be cancelled, so only the positive button closes it;
            // showRetryButton decides whether its label is Retry or OK.
            builder.setTitle(getString(R.string.hint))
                    .setMessage(message)
                    .setPositiveButton(showRetryButton ? getResources().getString(R.string.retry) : getResources().getString(R.string.ok), listener)
                    .setCancelable(false);
            // The dialog is shown only when no other helper dialog holds the flag. The flag stays
            // set until a button handler clears it, and for this dialog that handler is the
            // caller's listener.
            if( !sd.isNotAllowShowDialog) {
                try{
                    sd.isNotAllowShowDialog = true;
                    builder.show();
                }catch (Exception e) {
                    // If show throws, the flag is released so that later dialogs are not blocked.
                    sd.isNotAllowShowDialog = false;
                }
            }
        });
    }

    //Standard prompt for update version with two buttons Ok & Cancel
    public void showUpdateMessage(final Activity context, String message, String downloadLink, DialogInterface.OnClickListener cancelListener) {
        runOnUiThread(() -> {
            if(!isRunning) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.hint))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok), (dialog, i) -> {
                        // OK releases the flag, opens the download link in a viewer and then calls
                        // exitApp 1000 ms later. Cancel runs the caller's listener, which is
                        // responsible for releasing the flag.
                        sd.isNotAllowShowDialog = false;
                        Uri uri = Uri.parse(downloadLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        intent.setData(Uri.parse(downloadLink));
                        startActivity(intent);
                        new Handler().postDelayed(this::exitApp,1000);
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), cancelListener)
                    .setCancelable(false);
            if( !sd.isNotAllowShowDialog) {
                try{
                    sd.isNotAllowShowDialog = true;
                    builder.show();
                }catch (Exception e) {
                    sd.isNotAllowShowDialog = false;
                }
            }
        });
    }

    //Standard prompt for Error w/ OK button & optional appExit
    public void showErrorMessage(final Activity context, String message, boolean appExit) {
        runOnUiThread(() -> {
            if(!isRunning) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.error))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> {
                        // When appExit is true, OK ends the app and leaves the flag set. Otherwise
                        // it releases the flag and dismisses the dialog.
                        if(appExit) {
                            exitApp();
                        } else {
                            sd.isNotAllowShowDialog = false;
                            dialog.dismiss();
                        }

                    })
                    .setCancelable(false);
            if( !sd.isNotAllowShowDialog) {
                try{
                    sd.isNotAllowShowDialog = true;
                    builder.show();
                }catch (Exception e) {
                    sd.isNotAllowShowDialog = false;
                }
            }
        });
    }

    //App exit implementation using modern & legacy method
    public void exitApp() {
        // finish closes the screen, finishAndRemoveTask also removes its task from recents, and
        // System.exit(0) then ends the process.
        finish();
        finishAndRemoveTask();
        System.exit(0);
    }

    //Handle logoutPUSH notification received
    @Override
    public void notificationTapped() {

    }

    public void showPreload() {
        // Skipped once the activity is finishing; otherwise the call is posted to the UI thread so
        // it can be made from background callbacks.
        if (!isFinishing()) runOnUiThread(() -> {
            preloadDialog.showPreload();
        });
    }

    public void hidePreload() {
        if (!isFinishing()) runOnUiThread(() -> {
            preloadDialog.hidePreload();
        });
    }

    public boolean isNavigateToChild(String url) {
        String[] items;
        // sd.currentMode is compared as a string, with case ignored. BOS selects the BOS list and
        // any other mode selects the 365 list. The method returns true when the URL contains any
        // listed entry as a substring; for example, if the list held "/help", every URL containing
        // "/help" would match.
        if(sd.currentMode.equalsIgnoreCase(MODE.BOS)) items = sd.childWebValuesBOS;
        else items = sd.childWebValues365;
        for(String string : items) {
            if(url.contains(string)) return true;
        }
        return false;

    }

    public boolean isNavigateToExternal(String url) {
        String[] items;
        // Uses the same mode choice and substring match as isNavigateToChild. An empty list always
        // gives false.
        if(sd.currentMode.equalsIgnoreCase(MODE.BOS)) items = sd.externalBrowserValuesBOS;
        else items = sd.externalBrowserValues365;
            for(String string : items) {
            if(url.contains(string)) return true;
        }
        return false;
    }

    public String getDeviceLangCode(String deviceLang) {
        // Script and region markers are checked before the two-letter prefix. For example,
        // "zh-Hant-TW" and "zh-HK" give "zh", while "zh-Hans-CN" and "zh-SG" give "cn".
        if(deviceLang.contains("Hant") || deviceLang.contains("zh-HK") || deviceLang.contains("zh-TW") || deviceLang.contains("zh-MO")) {
            return "zh";
        } else if(deviceLang.contains("Hans") || deviceLang.contains("zh-SG") || deviceLang.contains("zh-MY")) {
            return "cn";
        } else {
            switch(deviceLang.substring(0, 2)) {
                case "zh" :
                    // Chinese tags not matched above, such as "zh-CN", give "cn" in BOS mode and
                    // are returned unchanged in the other modes. "ms-MY" gives "bm" and "ja-JP"
                    // gives "jp".
                    return sd.currentMode.equals(MODE.BOS) ? "cn" : deviceLang;
                case "ms" :
                    return "bm";
                case "ja" :
                    return "jp";
                default:
                    break;
            }
            // Every other tag keeps its first two letters; for example, "fr-FR" gives "fr" and
            // "en-US" gives "en".
            return deviceLang.substring(0, 2);
        }
    }

    public void saveBase64Image(String base64Image) {
        // Decoding and writing run on the calling thread. The file name is the prefix string, an
        // underscore, the current time in milliseconds and ".png", so saves made in different
        // milliseconds do not collide.
        Bitmap bitmap = decodeBase64ToBitmap(base64Image);

        // Generate a unique file name from the current time
        String fileName = getString(R.string.prefix) + "_" + System.currentTimeMillis() + ".png";

        // Save bitmap to external storage
        saveBitmapToStorage(bitmap, fileName);
    }

    /**
     * Only that exact octet-stream prefix is stripped, so any other data-URI prefix stays in the
     * string passed to Base64.decode. Base64.decode throws IllegalArgumentException for invalid
     * input, and BitmapFactory returns null when the bytes do not form an image.
     */
    public Bitmap decodeBase64ToBitmap(String base64Image) {
        // Remove the prefix "data:application/octet-stream;base64," if present
        String base64WithoutPrefix = base64Image.replace("data:application/octet-stream;base64,", "");

        // Decode the Base64 string
        byte[] decodedBytes = Base64.decode(base64WithoutPrefix, Base64.DEFAULT);

        // Convert the decoded bytes to a Bitmap
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public void saveBitmapToStorage(Bitmap bitmap, String fileName) {
        // Get the public pictures directory on external storage
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        // Writes into the shared public Pictures directory without creating it. If the directory
        // is missing, opening the stream fails and the catch below handles it.
        File myDir = new File(root);

        // Create the file in the external storage directory
        File file = new File(myDir, fileName);

        // Any failure, including a null bitmap, is caught and shown as an error toast.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {

            // Compress the bitmap and write it to the file
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            // Flush the stream to ensure data is saved
            outputStream.flush();

            // Close the output stream
            outputStream.close();

            // Add the image to the gallery
            addImageToGallery(file.getAbsolutePath());
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    public void addImageToGallery(String imagePath) {
        // Broadcast a media scanner intent to update the gallery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Asks the media scanner to index the new file so gallery apps list it, then confirms the
        // save with a toast.
        mediaScanIntent.setData(Uri.fromFile(new File(imagePath)));
        sendBroadcast(mediaScanIntent);
        Toast.makeText(mContext, R.string.imageSaved, Toast.LENGTH_SHORT).show();
    }
}
