/*
 * Seeds a "lang" preference on first launch from the device locale, lets callers read or change
 * it, and shares one thread pool through a static accessor.
 */
package com.zalvavan.Facta;

import android.app.Application;
import android.content.SharedPreferences;

import com.zalvavan.Facta.Config.Client;
import com.zalvavan.Facta.Framework.ActiveReact;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppDelegate extends Application {

    public static String searchKeyword = null;
    public static String targetArcode = null;
    public static String searchProviderid = null;

    public Client client;
    public ActiveReact activeReact;
    public int activeTimes;

    /**
     * A cached pool creates threads on demand and reuses idle ones, so every caller of getExecutor
     * shares it.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();

        // lang init
        SharedPreferences settings = getSharedPreferences("FactaPrefs", MODE_PRIVATE);
        // Seeding happens only when the key is absent, so a value saved by doChangeLang survives
        // restarts.
        if (!settings.contains("lang")) {
            String lang;
            // Any non-English locale, such as "fr", maps to "zh"; only "en" yields "en".
            if (!Locale.getDefault().getLanguage().equals("en"))
                lang = "zh";
            else
                lang = "en";
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lang", lang);
            editor.apply();
        }

    }

    public String getLang(){
        SharedPreferences settings = getSharedPreferences("FactaPrefs", MODE_PRIVATE);
        // Yields an empty string if the key is missing.
        return settings.getString("lang", "");
    }

    public void doChangeLang(String lang){
        SharedPreferences settings = getSharedPreferences("FactaPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lang", lang);
        editor.apply();
    }

    public static Executor getExecutor(){
        return executorService;
    }


}
