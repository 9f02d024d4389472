/*
 * Turns an app language code into a locale tag, saves it as the display language, and applies that
 * locale to the given context's resources.
 */
package com.obrorex.prod.Util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleManager {

    public static void setNewLocale(Context mContext, String language) {

        // Only cn, zh, bm and jp are renamed; any other code passes through unchanged.
        String lang = language;

        switch (language)
        {
            case "cn":
                lang = "zh-CN";
                break;
            case "zh":
                lang = "zh-TW";
                break;
            case "bm":
                lang = "ms";
                break;
            case "jp":
                lang = "ja";
                break;
        }

        SharedData.sharedInstance().setDisplayLanguage(mContext, lang);

        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();

        if (SharedData.sharedInstance().getDisplayLanguage(mContext).contains("-"))
        {
            // A tag containing a dash is split into language and country, so zh-TW gives
            // Locale("zh", "TW"). A tag without a dash, such as ja, gives a language-only Locale.
            String[] locale = SharedData.sharedInstance().getDisplayLanguage(mContext).split("-");
            Locale localeOne = new Locale(locale[0], locale[1]);

            configuration.setLocale(localeOne);
        }
        else
        {
            configuration.setLocale(new Locale(SharedData.sharedInstance().getDisplayLanguage(mContext)));
        }

        // Writes the changed configuration back into this context's Resources.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
