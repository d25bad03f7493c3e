package com.zalvavan.Facta.Framework.Config;

import android.content.Context;

import com.zalvavan.Facta.Config.API;
import com.zalvavan.Facta.Config.Setting;
import com.zalvavan.Facta.Config.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking calls of the AR framework, in the style of API: the default (null) when offline or when
 * the reply is not the expected JSON, IOException on I/O and HTTP failures.
 */
public class ARFAPI {

    /**
     * Returns the "argames" array for the code when state is 1, otherwise null.
     */
    public static JSONArray argamesGet(Context ctx, String appKey, String code) throws IOException {

        JSONArray data = null;

        if (Utility.isNetworkAvailable(ctx)) {

            long timestamp = System.currentTimeMillis();
            String urlString = Setting.API_BASE_URL + "app_get_argames/" + appKey + "/" + code + "?ts=" + timestamp;

            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(Setting.READ_TIMEOUT_INTERVAL);
            urlConnection.setConnectTimeout(Setting.CONNECTION_TIMEOUT_INTERVAL);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            InputStream stream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder stringBuilder = new StringBuilder();

            String read;
            while ((read = reader.readLine()) != null) {
                stringBuilder.append(read + "\n");
            }

            reader.close();

            try {

                JSONObject response = new JSONObject(stringBuilder.toString());

                int state = Integer.parseInt(response.getString("state"));
                if (state == 1) {
                    data = response.getJSONArray("argames");
                }

            } catch (JSONException e) {

            }

        }

        return data;
    }

    /**
     * The argame with its arnodes for the code: the same lookup as API.argameGet.
     */
    public static JSONObject argameGet(Context ctx, String appKey, String auth, String code) throws IOException {
        return API.argameGet(ctx, appKey, auth, code);
    }
}
