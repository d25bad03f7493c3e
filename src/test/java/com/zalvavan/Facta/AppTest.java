package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Activity.StartupActivity;
import com.zalvavan.Facta.Stubs.FactaServer;
import com.zalvavan.Facta.Stubs.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user does: from the launcher, against the stand-in server, on Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServerAndClearHandOvers() {
        FactaServer.start();
        AppDelegate.targetArcode = null;
        AppDelegate.searchKeyword = null;
        AppDelegate.searchProviderid = null;
    }

    protected static AppDelegate app() {
        return (AppDelegate) RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher and waits until home shows the server's data. */
    protected static HomeActivity startApp() throws Exception {
        Activity startup = Phone.launch(new Intent(app(), StartupActivity.class));
        HomeActivity home = (HomeActivity) next(startup);
        LinearLayout menu = home.findViewById(R.id.home_menu_content);
        Phone.runUntil(() -> menu.getChildCount() > 1, 10_000);
        return home;
    }

    /** Waits until the activity starts another screen, and opens it. */
    protected static Activity next(Activity activity) throws Exception {
        Phone.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30_000);
        return Phone.follow(activity);
    }

    /** The intent the activity started last, after waiting for it. */
    protected static Intent started(Activity activity) {
        Phone.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10_000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the app for a while, then until the view's screen hides its loading mask, so that a
     * reply from the server has come in even on a slow machine.
     */
    protected static void settle(View view) {
        Phone.run(1_000);
        View mask = view.getRootView().findViewById(R.id.loadingMask);
        Phone.runUntil(() -> mask.getVisibility() != View.VISIBLE, 10_000);
    }

    protected static void click(View view) {
        view.performClick();
        Phone.run(300);
    }

    /** Waits for a dialog and returns its message. */
    protected static String dialogMessage() {
        Phone.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10_000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void assertStarted(Class<?> screen, String code, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(code, intent.getStringExtra("code"));
    }
}
