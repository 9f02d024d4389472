package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush Android SDK's client, which no registry here serves: push needs JPush's
 * server and host, which this project can't have. It only records the calls the app makes.
 */
public class JPushInterface {

    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        // The flag only appears in the init log line here, whereas JPush's setDebugMode turns on
        // the SDK's debug logging.
        debugMode = debug;
    }

    public static void init(Context context) {
        Log.i("JPush", "stand-in initialised for " + context.getPackageName() + ", debug " + debugMode);
    }
}
