/*
 * Runs the startup flow. The first launch creates a client and stores its auth under auth in
 * FactaPrefs, and a later launch gets the same client back. A facta link with an arcode opens
 * Detail once Home is reached. A step that fails offline is retried until the network returns.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.zalvavan.Facta.Activity.DetailActivity;
import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Activity.StartupActivity;
import com.zalvavan.Facta.Stubs.Phone;

import org.junit.Test;

public class StartupTest extends AppTest {

    @Test
    public void firstLaunchCreatesTheClientAndALaterLaunchGetsItBack() throws Exception {
        startApp();
        // The auth saved in FactaPrefs must match the one held by activeReact's client, and
        // clientid must be positive.
        String auth = app().getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE).getString("auth", null);
        assertEquals(auth, app().activeReact.client.auth);
        int clientid = app().activeReact.client.clientid;
        assertTrue(clientid > 0);

        // Clearing activeReact makes the next startApp go through startup again, now with the
        // stored auth, so the same auth and clientid must come back.
        app().activeReact = null;
        startApp();
        assertEquals(auth, app().activeReact.client.auth);
        assertEquals(clientid, app().activeReact.client.clientid);
    }

    @Test
    public void linkOpensItsArgameOnceHomeIsReached() throws Exception {
        // The link's arcode, CAT002, must open Detail from Home, after which
        // AppDelegate.targetArcode is null so it isn't opened again.
        Activity startup = Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("facta://?arcode=CAT002")));
        Activity home = next(startup);
        assertTrue(home instanceof HomeActivity);
        assertStarted(DetailActivity.class, "CAT002", started(home));
        assertNull(AppDelegate.targetArcode);
    }

    @Test
    public void aStepThatFailsOfflineIsRetriedUntilTheNetworkIsBack() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        Activity startup = Phone.launch(new Intent(app(), StartupActivity.class));
        View loading = startup.findViewById(R.id.loadingMask);
        // Waits for the loading mask to hide, then drops the network and runs 10000. No activity
        // may start and no auth may be saved in that time.
        Phone.runUntil(() -> loading.getVisibility() != View.VISIBLE, 5_000);
        shadowOf(manager).setActiveNetworkInfo(null);
        Phone.run(10_000);
        assertNull(shadowOf(startup).peekNextStartedActivity());
        assertFalse(app().getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE).contains("auth"));

        // Restoring the network lets the retried step succeed and Home start without the test
        // launching anything again.
        shadowOf(manager).setActiveNetworkInfo(network);
        assertTrue(next(startup) instanceof HomeActivity);
    }
}
