/*
 * Holds app-wide constants: the identity sent to the server, the API and web base addresses with
 * page paths, network timeouts, the preferences name, language codes and category codes.
 */
package com.zalvavan.Facta.Config;

public class Setting {

    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_VERSION = "1.0";
    public static final String DEVICE = "android";
    /**
     * The value is read once from the system property facta.api, falling back to the given
     * address. API appends endpoint paths directly, so any override must end with a slash.
     */
    public static final String API_BASE_URL = System.getProperty("facta.api", "https://api.arservice.example/api/");
    public static final String WEB_BASE_URL = "https://www.arservice.example/";
    public static final String WEB_INFO_CONTACT_PATH = "contact";
    public static final String WEB_INFO_FAQ_PATH = "faq";
    public static final String WEB_INFO_USAGE_PATH = "usage";
    public static final String WEB_INFO_PRIVACY_PATH = "privacy";
    /**
     * The timeouts are in milliseconds, as HttpURLConnection expects, so each one is 30 seconds
     * per request.
     */
    public static final int CONNECTION_TIMEOUT_INTERVAL = 30000;
    public static final int READ_TIMEOUT_INTERVAL = 30000;
    public static final String FACTA_PREFERENCES = "FactaPrefs";
    public static final double DOWNLOAD_PROMPT_MARGIN_MB = 50;
    public static final String LANG_EN = "en";
    public static final String LANG_ZH = "zh";
    public static final String CATEGORY_2D = "2d";
    public static final String CATEGORY_3D = "3d";
}
