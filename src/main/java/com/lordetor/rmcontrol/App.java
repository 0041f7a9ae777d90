/*
 * Sets up application-wide state and the saved display language. When the base context is
 * attached, it is wrapped with the stored language. Once the app is created, the instance is kept
 * in static fields for global access and the language is applied. The language is applied again on
 * every configuration change. The static getters return null until onCreate has run.
 */
package com.lordetor.rmcontrol;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.lordetor.rmcontrol.tools.LangUtils;

public class App extends Application {
    public static App getApp() {
        return myApp;
    }
    private static App myApp;
    private static final String TAG = "rmtag";

        private static final String PROCESS_NAME = "com.lordetor";
    private static Context sContext;
    private static App sInstances;
    public static App getInstances() {
        return sInstances;
    }
    public static Context getContext() {
        return sContext;
    }
    @Override
    public void onCreate() {
        // The three static references are assigned before the language call, so code reached from
        // it can already use them.
        super.onCreate();
        sInstances = this;
        sContext = this;
        myApp =this;
        onLanguageChange();
    }

    // 使用已保存的语言包装基础Context
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangUtils.attachBaseContext(base,LangUtils.getLang(base)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the stored language again after the system hands over a new configuration, so
        // the chosen language stays in force.
        onLanguageChange();
    }
    private void onLanguageChange(){
        LangUtils.changeLanguage(this,LangUtils.getLang(this));
    }

}
