package com.zalvavan.Facta.Config;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    /**
     * A context whose resources speak the given language ("en" or "zh").
     */
    public static Context setLocale(Context context, String lang) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(lang));
        return context.createConfigurationContext(configuration);
    }
}
