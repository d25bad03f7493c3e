package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.zalvavan.Facta.Activity.DetailActivity;
import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Activity.StartupActivity;
import com.zalvavan.Facta.Stubs.Phone;

import org.junit.Test;

public class StartupTest extends AppTest {

    @Test
    public void firstLaunchCreatesTheClientAndALaterLaunchGetsItBack() throws Exception {
        startApp();
        String auth = app().getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE).getString("auth", null);
        assertEquals(auth, app().activeReact.client.auth);
        int clientid = app().activeReact.client.clientid;
        assertTrue(clientid > 0);

        app().activeReact = null;
        startApp();
        assertEquals(auth, app().activeReact.client.auth);
        assertEquals(clientid, app().activeReact.client.clientid);
    }

    @Test
    public void linkOpensItsArgameOnceHomeIsReached() throws Exception {
        Activity startup = Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("facta://?arcode=CAT002")));
        Activity home = next(startup);
        assertTrue(home instanceof HomeActivity);
        assertStarted(DetailActivity.class, "CAT002", started(home));
        assertNull(AppDelegate.targetArcode);
    }

    @Test
    public void offlineStartRetriesUntilTheNetworkIsBack() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity startup = Phone.launch(new Intent(app(), StartupActivity.class));
        Phone.run(10_000);
        assertNull(shadowOf(startup).peekNextStartedActivity());

        shadowOf(manager).setActiveNetworkInfo(network);
        assertTrue(next(startup) instanceof HomeActivity);
    }
}
