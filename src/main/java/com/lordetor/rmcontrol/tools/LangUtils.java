/*
 * Maps short language codes to Locale objects, stores the user's chosen code in shared preferences
 * and applies it to resource configurations. onChangeLanguage saves the code with setLang, then
 * rewrites the locale of both the given activity's resources and the application context's
 * resources through changeLanguage. On Android N and later, attachBaseContext instead wraps a base
 * context in a new configuration context that carries the locale. Codes outside the supported
 * table resolve through getLocaleByLanguage, which falls back to the device default or to English.
 */
package com.lordetor.rmcontrol.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.lordetor.rmcontrol.App;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 实现切换多语言的方法
 */
@SuppressLint("ApplySharedPref")
public class LangUtils {

    private static final String TAG = "colin";
    public static final String LANG = "lang";
    public static final String ENGLISH = "en";
    public static final String CHINESE = "zh";
    public static final String JAPANESE = "ja";
    public static final String KOREAN = "ko";
    public static final String SPANISH = "es";
    public static final String RUSSIAN = "ru";

    /**
     * Display names shown to the user, each mapped to its language code; the LinkedHashMap keeps
     * insertion order for listing.
     */
    private static Map<String, String> mLang = new LinkedHashMap<String, String>() {
        {
            put("English", ENGLISH);
            put("中文", CHINESE);
            put("Espanol", SPANISH);
            put("\u0420\u0443\u0441\u043a\u0456\u044f", RUSSIAN);
            put("한국어", KOREAN);
            put("にほんご", JAPANESE);
        }
    };

    /**
     * Supported code to Locale; any code absent here is treated as unsupported. Spanish and
     * Russian are built from the bare code with an empty country because Locale has no constants
     * for them.
     */
    private static HashMap<String, Locale> mLangMap = new HashMap<String, Locale>() {
        {
            put(ENGLISH, Locale.ENGLISH);
            put(CHINESE, Locale.CHINESE);
            put(SPANISH, new Locale(SPANISH, ""));
            put(RUSSIAN, new Locale(RUSSIAN, ""));
            put(KOREAN, Locale.KOREAN);
            put(JAPANESE, Locale.JAPANESE);
        }
    };

    public static void changeLanguage(Context context, String language) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        Locale currentLocale = getLocaleByLanguage(language);
        // Before API 17 Configuration has no setLocale, so the public locale field is assigned
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(currentLocale);
        } else {
            config.locale = currentLocale;
        }
        // Writes the modified configuration back so this Resources object resolves resources for
        // the new locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static boolean isSupportLanguage(String language) {
        return mLangMap.containsKey(language);
    }

    /**
     * Returns the code unchanged when it is in the supported table, otherwise "en", so an unknown
     * or null code never leaves this method.
     */
    public static String getSupportLanguage(String language) {
        if (isSupportLanguage(language)) {
            return language;
        }
        return ENGLISH;
    }

    /**
     * @param language zh, en
     * @return Locale.CHINESE,Locale.ENGLISH
     */
    public static Locale getLocaleByLanguage(String language) {
        // For an unsupported code, the device default is returned as is, country included, if its
        // language matches any supported entry; for example "fr" on a device set to zh_TW yields
        // zh_TW. Otherwise English.
        if (isSupportLanguage(language)) {
            return mLangMap.get(language);
        }

        Locale locale = Locale.getDefault();
        Iterator<String> iterator = mLangMap.keySet().iterator();
        while (iterator.hasNext()) {
            String likelyCurrentLangue = iterator.next();
            Locale likelyLocale = mLangMap.get(likelyCurrentLangue);
            if (TextUtils.equals(likelyLocale.getLanguage(), locale.getLanguage())) {
                return locale;
            }
        }
        return Locale.ENGLISH;
    }

    public static Context attachBaseContext(Context base, String lan) {
        // Below Android N the base context is returned unchanged and no locale is applied here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(base, lan);
        }
        return base;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Locale locale = getLocaleByLanguage(language);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Sets the locale list too, so the chosen locale is its only entry; the returned context
        // must be used in place of the original to see it.
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

    /**
     * 获取语言
     */
    public static String getLang(Context context) {
        // Stored in a private preferences file named "lang" under the key "lang"; a missing or
        // empty value falls back to the device default language, which is not checked against the
        // supported table.
        String lang = context.getSharedPreferences(LANG, Context.MODE_PRIVATE).getString(LANG, "");
        if (TextUtils.isEmpty(lang))
            lang = Locale.getDefault().getLanguage();
        return lang;
    }

    /**
     * 保存语言到sp
     */
    public static void setLang(Context context, String language) {
        SharedPreferences sp = context.getSharedPreferences(LANG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LANG, language);
        // commit writes synchronously, so a getLang call right after this sees the new value; the
        // lint suppression on the class covers this.
        editor.commit();
    }

    /**
     * 改变语言
     */
    public static void onChangeLanguage(Activity activity, String language) {
        // Persists first, then updates both the activity's resources and the application context's
        // resources so both resolve the new locale.
        setLang(activity, language);
        changeLanguage(activity, language);
        changeLanguage(App.getContext(), language);
    }

    /**
     * Returns the live display-name map itself, so changes made by a caller are seen by every
     * later caller.
     */
    public static Map<String, String> getLangMap() {
        return mLang;
    }

    public static String getLocalLang() {
        // Reads the application's current configuration, so it reflects the last changeLanguage
        // applied to the app context.
        Locale locale = App.getContext().getResources().getConfiguration().locale;
        return locale.getLanguage();
    }
}
