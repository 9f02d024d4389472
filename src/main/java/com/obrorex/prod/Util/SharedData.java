/*
 * Process-wide app state. A single instance holds in-memory flags and values, and its getters and
 * setters keep settings in preferences. Each stored value lives in its own private preferences
 * file, whose name matches its key. Reads return a default (empty string, false or 0) until a
 * value is written. The setters use apply(), which updates the in-memory copy at once and writes
 * to disk in the background, so a read right after a set sees the new value. Plain fields are lost
 * when the process restarts.
 */
package com.obrorex.prod.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedData {

    private static SharedData mInstance;

    private SharedData(){}

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static SharedData sharedInstance()
    {
        if(mInstance == null)
        {
            mInstance = new SharedData();
        }
        return mInstance;
    }

    //for task change control
    public boolean isOnPause = false;
    /**
     * Plain public flags with no logic attached; they last only as long as the process.
     */
    public boolean sentLastScreen = false;
    public boolean isNotAllowShowDialog = false;
    public boolean isFirstLoad = true;

    public void setLastActivityName(String lastScreen, Context mContext)
    {
        // Stores the last screen name; the getter returns an empty string until it is set.
        SharedPreferences sf = mContext.getSharedPreferences("LAST_ACT_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString("LAST_ACT_NAME", lastScreen);
        editor.apply();
    }

    public String getLastActivityName(Context mContext)
    {
        SharedPreferences sf = mContext.getSharedPreferences("LAST_ACT_NAME", Context.MODE_PRIVATE);
        return sf.getString("LAST_ACT_NAME",  "");
    }

    //check first time running
    public boolean getIsFirstTimeDone(Context mContext)
    {
        // Returns false until setIsFirstTimeDone stores true.
        SharedPreferences sf = mContext.getSharedPreferences("IS_FIRST_TIME_DONE", Context.MODE_PRIVATE);
        return sf.getBoolean("IS_FIRST_TIME_DONE",  false);
    }

    public void setIsFirstTimeDone(Context mContext, boolean isFirstTimeDone)
    {
        SharedPreferences sf = mContext.getSharedPreferences("IS_FIRST_TIME_DONE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean("IS_FIRST_TIME_DONE", isFirstTimeDone);
        editor.apply();
    }

    //fcm token
    public String fcmToken = "";

    //download link
    public String downloadLink = "";

    //domain manage
    public String currentDomain = "";

    //domain list
    public String getDomainList(Context mContext)
    {
        // The whole list is kept as one string, empty until set; nothing here checks its format.
        SharedPreferences sf = mContext.getSharedPreferences("DOMAIN_LIST", Context.MODE_PRIVATE);
        return sf.getString("DOMAIN_LIST",  "");
    }

    public void setDomainList(Context mContext, String domainList)
    {
        SharedPreferences sf = mContext.getSharedPreferences("DOMAIN_LIST", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString("DOMAIN_LIST", domainList);
        editor.apply();
    }

    //old domain list
    public String getOldDomainList(Context mContext)
    {
        // A second, separately stored list string, also empty until set.
        SharedPreferences sf = mContext.getSharedPreferences("OLD_DOMAIN_LIST", Context.MODE_PRIVATE);
        return sf.getString("OLD_DOMAIN_LIST",  "");
    }

    public void setOldDomainList(Context mContext, String domainList)
    {
        SharedPreferences sf = mContext.getSharedPreferences("OLD_DOMAIN_LIST", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString("OLD_DOMAIN_LIST", domainList);
        editor.apply();
    }

    //domain index
    public int getDomainIndex(Context mContext)
    {
        // Index into the domain list, 0 until set; it is not compared with the list length here.
        SharedPreferences sf = mContext.getSharedPreferences("DOMAIN_INDEX", Context.MODE_PRIVATE);
        return sf.getInt("DOMAIN_INDEX",  0);
    }

    public void setDomainIndex(Context mContext, int domainIndex)
    {
        SharedPreferences sf = mContext.getSharedPreferences("DOMAIN_INDEX", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putInt("DOMAIN_INDEX", domainIndex);
        editor.apply();
    }

    //all language list
    public String[] supportedLang = new String[]{};

    public String getDefaultLanguage(Context mContext)
    {
        // Default language code, empty until set.
        SharedPreferences sf = mContext.getSharedPreferences("DEFAULT_LANGUAGE", Context.MODE_PRIVATE);
        return sf.getString("DEFAULT_LANGUAGE",  "");
    }

    public void setDefaultLanguage(Context mContext, String defaultLanguage)
    {
        SharedPreferences sf = mContext.getSharedPreferences("DEFAULT_LANGUAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString("DEFAULT_LANGUAGE", defaultLanguage);
        editor.apply();
    }

    //used for handling resources and website
    public String getSelectedLanguage(Context mContext)
    {
        // Selected language code, empty until set.
        SharedPreferences sf = mContext.getSharedPreferences("SELECTED_LANGUAGE", Context.MODE_PRIVATE);
        return sf.getString("SELECTED_LANGUAGE",  "");
    }

    public void setSelectedLanguage(Context mContext, String selectedLanguage)
    {
        SharedPreferences sf = mContext.getSharedPreferences("SELECTED_LANGUAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString("SELECTED_LANGUAGE", selectedLanguage);
        editor.apply();
    }

    //used for handling display language list (selected)
    public String getDisplayLanguage(Context mContext)
    {
        // Display language tag. LocaleManager writes it and then reads it back to build the
        // Locale, which works because apply() updates the in-memory copy immediately.
        SharedPreferences sf = mContext.getSharedPreferences("DISPLAY_LANGUAGE", Context.MODE_PRIVATE);
        return sf.getString("DISPLAY_LANGUAGE",  "");
    }

    public void setDisplayLanguage(Context mContext, String displayLanguage)
    {
        SharedPreferences sf = mContext.getSharedPreferences("DISPLAY_LANGUAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString("DISPLAY_LANGUAGE", displayLanguage);
        editor.apply();
    }

    //mode BOS/API_365/SSL_365/UNKNOWN
    public String currentMode = MODE.UNKNOWN;

    //full display webview
    public boolean fullscreenMode = false;

    //define BOS webview
    public String[] childWebValuesBOS = new String[] {};

    //define 365 webview
    public String[] childWebValues365 = new String[]{};

    //define BOS external browser
    public String[] externalBrowserValuesBOS = new String[] {};

    //define 365 external browser
    public String[] externalBrowserValues365 = new String[] {};

}
