/*
 * Wraps each server endpoint in one blocking static call that builds a URL from
 * Setting.API_BASE_URL, an endpoint path, path arguments and a ts query value, sends a GET or a
 * form-style POST, reads the whole body and parses it as a JSON object. Every call first checks
 * Utility.isNetworkAvailable and, when that check fails, returns its default of 0, null or false
 * without sending a request. Except for checkAppVer, which returns the raw state, each method
 * yields its result only when the response's state equals 1. A JSONException leaves the default in
 * place, while I/O failures reach the caller. No state is kept between calls, and clientGet packs
 * its authID argument and two parsed fields into a Client.
 */
package com.zalvavan.Facta.Config;

import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import com.zalvavan.Facta.Framework.Config.ARFUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {


    /**
     * Returns the server's state integer as sent, without mapping it to a meaning. A result of 0
     * also covers no network and a body that is not JSON or lacks a state field, so callers cannot
     * tell those cases from a server reply of 0.
     */
    public static int checkAppVer(Context ctx) throws IOException {

        int state = 0;

        if (Utility.isNetworkAvailable(ctx)) {

            long timestamp = System.currentTimeMillis();
            String urlString = Setting.API_BASE_URL + "app_version_check/"
                    + Setting.DEVICE + "/" + Setting.APP_VERSION + "?ts=" + timestamp;

            try {

                URL url = new URL(urlString);
                // The request blocks the calling thread. On Android, network I/O on the main
                // thread throws NetworkOnMainThreadException, so every method here has to run on a
                // background thread.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 30000 ms from Setting. A stalled connect or read throws
                // SocketTimeoutException, which is an IOException, so the caller receives it
                // rather than a 0 result.
                urlConnection.setReadTimeout(Setting.READ_TIMEOUT_INTERVAL);
                urlConnection.setConnectTimeout(Setting.CONNECTION_TIMEOUT_INTERVAL);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                urlConnection.connect();

                // getInputStream throws an IOException for an error status such as 404 or 500, so
                // a failed HTTP reply propagates to the caller instead of returning the default.
                // The same holds for every method here.
                InputStream stream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder stringBuilder = new StringBuilder();

                String read;
                // readLine strips line terminators, so each line gets a newline back. The JSON
                // parser ignores this whitespace, so the rebuilt text parses the same as the
                // original body.
                while ((read = reader.readLine()) != null) {
                    stringBuilder.append(read + "\n");
                }

                reader.close();

                try {

                    JSONObject data = new JSONObject(stringBuilder.toString());

                    // getInt accepts a number or a numeric string. A missing or non-numeric state
                    // throws JSONException, which is caught below, and state stays 0.
                    state = data.getInt("state");

                } catch (JSONException e) {
                }

            } finally {

            }

        }


        return state;
    }


    /**
     * Returns a Client only when state is 1 and both client.Client.clientid and
     * client.Device.is_push are present. The authID argument is stored as given and is not read
     * from the response.
     */
    public static Client clientGet(Context ctx, String deviceID, String authID) throws IOException {

        Client client = null;

        if (Utility.isNetworkAvailable(ctx)) {

            long timestamp = System.currentTimeMillis();
            // Produces .../client_get/{deviceID}/{authID}/1.0?ts=<millis>. The IDs are
            // concatenated without URL encoding, so characters such as / or ? in them change the
            // path or the query.
            String urlString = Setting.API_BASE_URL + "client_get/" + deviceID + "/"
                    + authID + "/" + Setting.APP_VERSION + "?ts=" + timestamp;

            try {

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

                    JSONObject data = new JSONObject(stringBuilder.toString());

                    // state is read as a string and then parsed. A value that is not a decimal
                    // integer throws NumberFormatException, which the JSONException catch does not
                    // cover, so it reaches the caller; the same applies in every method below.
                    int state = Integer.parseInt(data.getString("state"));

                    if (state == 1) {
                        // The expected shape is
                        // {"state":"1","client":{"Client":{"clientid":7},"Device":{"is_push":1}}}.
                        // If any level is missing, a JSONException is thrown and the method
                        // returns null.
                        JSONObject clientData = data.getJSONObject("client").getJSONObject("Client");
                        JSONObject deviceData = data.getJSONObject("client").getJSONObject("Device");
                        // Only an is_push of exactly 1 maps to true; 0, 2 or any other integer
                        // gives false. This is the same 1/0 coding that deviceUpdatePush sends.
                        client = new Client(authID, clientData.getInt("clientid"), deviceData.getInt("is_push") == 1);
                    }

                } catch (JSONException e) {

                }

            } finally {

            }

        }


        return client;
    }


    /**
     * POSTs the device type and app version for a device ID and returns the auth string from a
     * state-1 reply, or null in every other case.
     */
    public static String clientCreate(Context ctx, String deviceID) throws IOException {

        String authID = null;

        if (Utility.isNetworkAvailable(ctx)) {

            long timestamp = System.currentTimeMillis();
            String urlString = Setting.API_BASE_URL + "client_create/" + deviceID
                    + "?ts=" + timestamp;

            try {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(Setting.READ_TIMEOUT_INTERVAL);
                urlConnection.setConnectTimeout(Setting.CONNECTION_TIMEOUT_INTERVAL);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                // setDoOutput(true) has to be set before getOutputStream, which otherwise throws
                // ProtocolException.
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                ContentValues values = new ContentValues();
                values.put("device", Setting.DEVICE);
                values.put("app_ver", Setting.APP_VERSION);

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writter = new BufferedWriter(new OutputStreamWriter(outputStream,
                        "UTF-8"));
                // The body text comes from ARFUtility.getQuery, while the other POST calls use
                // Utility.getQuery. The body is fully written and closed before getInputStream
                // reads the reply.
                writter.write(ARFUtility.getQuery(values));
                writter.flush();
                writter.close();
                outputStream.close();

                // getOutputStream has already opened the connection, so this call is ignored. The
                // same holds in the other POST methods.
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

                    JSONObject data = new JSONObject(stringBuilder.toString());

                    int state = Integer.parseInt(data.getString("state"));

                    if (state == 1) {
                        // A state of 1 without an auth key throws JSONException, and the method
                        // still returns null.
                        authID = data.getString("auth");
                    }

                } catch (JSONException e) {

                }

            } finally {

            }

        }


        return authID;
    }


    /**
     * On state 1, returns the whole parsed response, including its state field, so callers read
     * their own keys from it. Any other state gives null.
     */
    public static JSONObject homeGet(Context ctx, String deviceID) throws IOException {

        JSONObject home = null;

        if (Utility.isNetworkAvailable(ctx)) {

            long timestamp = System.currentTimeMillis();
            // Produces .../app_get_home/{deviceID}?ts=<millis>, with the device ID unencoded.
            String urlString = Setting.API_BASE_URL + "app_get_home/" + deviceID + "?ts=" + timestamp;

            try {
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

                    JSONObject data = new JSONObject(stringBuilder.toString());

                    int state = Integer.parseInt(data.getString("state"));
                    if (state == 1) {
                        home = data;
                    }

                } catch (JSONException e) {

                }

            } finally {

            }

        }


        return home;
    }


    /**
     * Returns the "argame" object for the given device, auth and code, or null. All three go into
     * the path unencoded.
     */
    public static JSONObject argameGet(Context ctx, String deviceID, String authID, String code) throws IOException {

        JSONObject data = null;

        if (Utility.isNetworkAvailable(ctx)) {

            long timestamp = System.currentTimeMillis();
            String urlString = Setting.API_BASE_URL + "app_get_argame/" + deviceID + "/" + authID + "/" + code + "?ts=" + timestamp;

            try {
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
                        // A state-1 reply whose argame value is missing or is not an object throws
                        // JSONException, which leaves null.
                        data = response.getJSONObject("argame");
                    }

                } catch (JSONException e) {

                }

            } finally {

            }

        }


        return data;
    }

    /**
     * POSTs the search criteria for one page and returns the argames array of a state-1 reply, or
     * null. The text, category and page travel only in the body, not in the URL.
     */
    public static JSONArray argameSearch(Context ctx, String deviceID, String text, String category, int page) throws IOException {

        JSONArray data = null;

        if (Utility.isNetworkAvailable(ctx)) {

            long timestamp = System.currentTimeMillis();

            // Unlike argameGet, only the device ID is in the path:
            // .../app_search_argame/{deviceID}?ts=<millis>.
            String urlString = Setting.API_BASE_URL + "app_search_argame/" + deviceID + "?ts=" + timestamp;

            try {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(Setting.READ_TIMEOUT_INTERVAL);
                urlConnection.setConnectTimeout(Setting.CONNECTION_TIMEOUT_INTERVAL);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                JSONObject json = new JSONObject();

                try {
                    // org.json's put with a null value removes the key, so a null text or category
                    // is left out of the criteria rather than sent as null.
                    json.put("keyword", text);
                    json.put("providerid", category);
                    // For example, text "cat", category "2d" and page 2 give an object holding
                    // keyword cat, providerid 2d and page 2 before encoding.
                    json.put("page", page);
                } catch (JSONException e) {
                }

                // Search criteria are sent as Base64-encoded JSON
                String jsonStr = Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

                // Base64.DEFAULT inserts a newline after every 76 output characters and at the
                // end, so the criteria value carries those newlines into Utility.getQuery.
                ContentValues values = new ContentValues();
                values.put("criteria", jsonStr);

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writter = new BufferedWriter(new OutputStreamWriter(outputStream,
                        "UTF-8"));
                writter.write(Utility.getQuery(values));
                writter.flush();
                writter.close();
                outputStream.close();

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
                        // A missing argames key or a non-array value throws JSONException, and
                        // null is returned.
                        data = response.getJSONArray("argames");
                    }

                } catch (JSONException e) {

                }

            } finally {

            }

        }


        return data;
    }


    /**
     * POSTs the token as push_token for the device and auth pair and returns true only on a
     * state-1 reply. No network, an unparseable body or any other state all give false.
     */
    public static boolean deviceSetPushToken(Context ctx, String deviceID, String authID, String token) throws IOException {

        boolean result = false;

        if (Utility.isNetworkAvailable(ctx)) {

            long timestamp = System.currentTimeMillis();
            // Produces .../device_set_push_token/{deviceID}/{authID}?ts=<millis>. The token goes
            // in the body, not in the path.
            String urlString = Setting.API_BASE_URL + "device_set_push_token/" + deviceID + "/" + authID
                    + "?ts=" + timestamp;

            try {

                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(Setting.READ_TIMEOUT_INTERVAL);
                urlConnection.setConnectTimeout(Setting.CONNECTION_TIMEOUT_INTERVAL);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                ContentValues values = new ContentValues();
                values.put("push_token", token);

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writter = new BufferedWriter(new OutputStreamWriter(outputStream,
                        "UTF-8"));
                writter.write(Utility.getQuery(values));
                writter.flush();
                writter.close();
                outputStream.close();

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

                    JSONObject data = new JSONObject(stringBuilder.toString());

                    int state = Integer.parseInt(data.getString("state"));

                    if (state == 1) {
                        result = true;
                    }

                } catch (JSONException e) {

                }

            } finally {

            }

        }


        return result;
    }


    /**
     * Sends the push on/off switch and returns true only when the server replies with state 1. A
     * false result does not show whether the request reached the server.
     */
    public static boolean deviceUpdatePush(Context ctx, String deviceID, String authID, boolean isOpen) throws IOException {
        boolean result = false;

        if (Utility.isNetworkAvailable(ctx)) {

            long timestamp = System.currentTimeMillis();
            String urlString = Setting.API_BASE_URL + "device_update_push/" + deviceID + "/" + authID
                    + "?ts=" + timestamp;

            try {

                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(Setting.READ_TIMEOUT_INTERVAL);
                urlConnection.setConnectTimeout(Setting.CONNECTION_TIMEOUT_INTERVAL);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                ContentValues values = new ContentValues();
                // true becomes 1 and false becomes 0, the same coding that clientGet reads back
                // into Client.isPush.
                values.put("is_push", isOpen ? 1 : 0);

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writter = new BufferedWriter(new OutputStreamWriter(outputStream,
                        "UTF-8"));
                writter.write(Utility.getQuery(values));
                writter.flush();
                writter.close();
                outputStream.close();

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

                    JSONObject data = new JSONObject(stringBuilder.toString());

                    int state = Integer.parseInt(data.getString("state"));

                    if (state == 1) {
                        result = true;
                    }

                } catch (JSONException e) {

                }

            } finally {

            }

        }


        return result;
    }
}
