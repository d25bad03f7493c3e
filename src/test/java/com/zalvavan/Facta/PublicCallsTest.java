/*
 * Calls the app's API and framework helpers directly, without going through screens. It covers the
 * language chosen on first and later launch, the ActiveReact loaded-argame list, push settings
 * kept by the server, the defaults calls give with no network, and bitmaps read from assets. Most
 * tests first create a client with API.clientCreate and pass its auth string to the later calls,
 * so those calls depend on that client existing on the server.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalvavan.Facta.Config.API;
import com.zalvavan.Facta.Config.Setting;
import com.zalvavan.Facta.Framework.ActiveReact;
import com.zalvavan.Facta.Framework.Config.ARFAPI;
import com.zalvavan.Facta.Framework.Config.ARFUtility;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class PublicCallsTest extends AppTest {

    @Test
    public void firstLaunchPicksEnglishOnAnEnglishDeviceAndALaterLaunchKeepsTheChoice() {
        // The default test device is English, so the first launch picks en. After
        // doChangeLang("zh"), a second onCreate keeps zh instead of going back to the device
        // locale.
        assertEquals("en", app().getLang());
        app().doChangeLang("zh");
        app().onCreate();
        assertEquals("zh", app().getLang());
    }

    /**
     * Runs with the device locale zh-rTW, so the first launch picks zh rather than en.
     */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void firstLaunchPicksChineseOnAnyOtherDevice() {
        assertEquals("zh", app().getLang());
    }

    @Test
    public void loadedListReplacesTheSameArgameAtTheEndAndRemovesById() throws Exception {
        // Builds its own ActiveReact in en instead of using the app's, so the list starts empty.
        String auth = API.clientCreate(app(), "YOUR_APP_KEY");
        ActiveReact activeReact = new ActiveReact(app(), "YOUR_APP_KEY", "en");
        assertEquals(0, activeReact.getLoadedArgames().size());
        // Loads CAT001, CAT002, then CAT001 again. The repeat replaces the earlier CAT001 and goes
        // to the end, so the list reads CAT002, CAT001 with two entries, not three.
        for (String code : new String[] {"CAT001", "CAT002", "CAT001"}) {
            activeReact.addLoadedArgame(ARFAPI.argameGet(app(), "YOUR_APP_KEY", auth, code));
        }
        List<String> codes = new ArrayList<>();
        for (HashMap<String, String> loaded : activeReact.getLoadedArgames()) {
            codes.add(loaded.get("code"));
        }
        assertEquals(List.of("CAT002", "CAT001"), codes);
        // Each entry is a string map, so even a count such as totalBytes is held as the text 175.
        HashMap<String, String> last = activeReact.getLoadedArgames().get(1);
        assertEquals("Meow Works", last.get("providerName"));
        assertEquals("175", last.get("totalBytes"));

        // removeLoadedArgame takes an argame id, not a list index. With two entries an index of 2
        // would be out of range, yet this call removes CAT002 and leaves CAT001.
        activeReact.removeLoadedArgame(2);
        assertEquals(1, activeReact.getLoadedArgames().size());
        assertEquals("CAT001", activeReact.getLoadedArgames().get(0).get("code"));
    }

    @Test
    public void pushSettingsAreStoredByTheServerAndReadBackWithTheClient() throws Exception {
        String auth = API.clientCreate(app(), "YOUR_APP_KEY");
        // deviceUpdatePush returns true when the server accepts the change, and clientGet then
        // reads isPush back. Both settings, false and true, must round-trip.
        assertTrue(API.deviceUpdatePush(app(), "YOUR_APP_KEY", auth, false));
        assertFalse(API.clientGet(app(), "YOUR_APP_KEY", auth).isPush);
        assertTrue(API.deviceUpdatePush(app(), "YOUR_APP_KEY", auth, true));
        assertTrue(API.clientGet(app(), "YOUR_APP_KEY", auth).isPush);

        // The token holds a space and an ampersand. Reading client_get by URL (base, key, auth,
        // 1.0) checks that the raw stored value under client.Device.push_token is exactly what was
        // sent.
        assertTrue(API.deviceSetPushToken(app(), "YOUR_APP_KEY", auth, "token & more"));
        try (InputStream in = new URL(Setting.API_BASE_URL + "client_get/YOUR_APP_KEY/" + auth + "/1.0").openStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("token & more", reply.getJSONObject("client").getJSONObject("Device").getString("push_token"));
        }
        // An unknown auth makes setting a token return false and clientGet return null rather than
        // throwing.
        assertFalse(API.deviceSetPushToken(app(), "YOUR_APP_KEY", "unknown", "token"));
        assertNull(API.clientGet(app(), "YOUR_APP_KEY", "unknown"));
    }

    @Test
    public void offlineCallsGiveTheirDefaults() throws Exception {
        String auth = API.clientCreate(app(), "YOUR_APP_KEY");
        // Clearing Robolectric's active network makes the device look offline. Every call below
        // must then give its default (0, null or false) instead of failing.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, API.checkAppVer(app()));
        assertNull(API.clientCreate(app(), "YOUR_APP_KEY"));
        assertNull(API.clientGet(app(), "YOUR_APP_KEY", auth));
        assertNull(API.homeGet(app(), "YOUR_APP_KEY"));
        assertNull(API.argameSearch(app(), "YOUR_APP_KEY", "cat", "", 1));
        assertNull(ARFAPI.argamesGet(app(), "YOUR_APP_KEY", "CAT001"));
        assertFalse(API.deviceUpdatePush(app(), "YOUR_APP_KEY", auth, true));
    }

    @Test
    public void missingAssetGivesNoBitmap() {
        // A missing asset gives null rather than an exception, while watermark.png decodes to a
        // bitmap 200 pixels wide.
        assertNull(ARFUtility.getBitmapFromAsset(app(), "missing.png"));
        assertEquals(200, ARFUtility.getBitmapFromAsset(app(), "watermark.png").getWidth());
    }
}
