/*
 * Keeps the app's list of loaded argames in the "FactaPrefs" SharedPreferences under the key
 * "ARFLoadedArgames", stored as Gson JSON of a list of string maps. getLoadedArgames is the single
 * read path, and it writes an empty list the first time it runs. removeLoadedArgame and
 * addLoadedArgame each read the whole list through it, build a new list filtered by "argameid",
 * and write the whole list back with apply. initClient separately creates the ARFClient kept in
 * the public client field.
 */
package com.zalvavan.Facta.Framework;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvavan.Facta.Framework.Config.ARFClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveReact {
    private static String LOG_TAG = "ActiveReact";

    private Application parentApplication;
    private String appKey;
    private String lang;

    /**
     * Stays null until initClient is called.
     */
    public ARFClient client;

    public ActiveReact(Application parentApplication, String appKey, String lang) {
        this.parentApplication = parentApplication;
        this.appKey = appKey;
        this.lang = lang;
    }

    // >>> Initialization Methods >>>
    //

    public void initClient(String clientHost, int clientPort, boolean useSSL) {
        // A second call replaces the earlier client.
        this.client = new ARFClient(clientHost, clientPort, useSSL);
    }

    //
    // <<< Initialization Methods <<<

    // >>> Data Methods >>>
    //

    public ArrayList<HashMap<String, String>> getLoadedArgames() {
        // Get current app preferences
        SharedPreferences prefs = this.parentApplication.getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE);

        ArrayList<HashMap<String, String>> loadedArgames;

        // Checking for the key tells a list that was never saved apart from a saved empty list, so
        // the seeding below runs only once.
        boolean isArgamesSetUp = prefs.contains("ARFLoadedArgames");

        if (isArgamesSetUp) {
            // The TypeToken lets Gson rebuild the generic list of maps, with every value read back
            // as a String.
            loadedArgames = new Gson().fromJson(prefs.getString("ARFLoadedArgames", null), new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
        }
        else {
            // First use: store an empty list
            loadedArgames = new ArrayList<HashMap<String, String>>();

            // The empty list is written so later calls take the branch above, and apply saves it
            // in the background.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ARFLoadedArgames", new Gson().toJson(loadedArgames));
            editor.apply();
        }

        return loadedArgames;
    }

    public void removeLoadedArgame(int targetArgameId) {
        // Get loaded Argames
        ArrayList<HashMap<String, String>> loadedArgames = this.getLoadedArgames();

        // Remove if exists
        ArrayList<HashMap<String, String>> filteredLoadedArgames = new ArrayList<HashMap<String, String>>();

        for (HashMap<String, String> loadedArgame : loadedArgames) {
            // Ids are compared as ints, so every stored entry must hold a numeric "argameid".
            if (Integer.parseInt( loadedArgame.get("argameid") ) != targetArgameId) {
                filteredLoadedArgames.add(loadedArgame);
            }
        }

        // Get current app preferences
        SharedPreferences prefs = this.parentApplication.getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE);

        // Execute and save changes
        SharedPreferences.Editor editor = prefs.edit();
        // The whole filtered list replaces the stored one, even when no entry matched and nothing
        // was removed.
        editor.putString("ARFLoadedArgames", new Gson().toJson(filteredLoadedArgames));
        editor.apply();
    }

    public void addLoadedArgame(JSONObject dataArgame) {
        try {
            JSONObject argame = dataArgame.getJSONObject("Argame");
            JSONObject provider = dataArgame.getJSONObject("Provider");

            // Get loaded Argames
            ArrayList<HashMap<String, String>> loadedArgames = this.getLoadedArgames();

            // Remove if exists
            ArrayList<HashMap<String, String>> loadedArgamesUpdated = new ArrayList<HashMap<String, String>>();

            for (HashMap<String, String> loadedArgame : loadedArgames) {
                // An existing entry with the same id is dropped here, so adding id 7 twice leaves
                // one entry for 7, moved to the end of the list.
                if (Integer.parseInt(loadedArgame.get("argameid")) != argame.getInt("argameid")) {
                    loadedArgamesUpdated.add(loadedArgame);
                }
            }

            // Append this Argame to loaded Argames
            HashMap<String, String> appendArgame = new HashMap<String, String>();
            // Every field is stored as a string, and the JSON "total_bytes" is saved under
            // "totalBytes".
            appendArgame.put("argameid", argame.getString("argameid"));
            appendArgame.put("launch", argame.getString("launch"));
            appendArgame.put("code", argame.getString("code"));
            appendArgame.put("icon", argame.getString("icon"));
            appendArgame.put("name", argame.getString("name"));
            appendArgame.put("totalBytes", argame.getString("total_bytes"));
            // The provider name comes from the sibling "Provider" object, not from the argame.
            appendArgame.put("providerName", provider.getString("name"));

            loadedArgamesUpdated.add(appendArgame);

            // Get current app preferences
            SharedPreferences prefs = this.parentApplication.getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE);

            // Execute and save changes
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ARFLoadedArgames", new Gson().toJson(loadedArgamesUpdated));
            editor.apply();
        }
        catch (JSONException e) {
            // A missing key or object aborts the method before anything is written, so the stored
            // list stays unchanged.
            return;
        }
    }
}
