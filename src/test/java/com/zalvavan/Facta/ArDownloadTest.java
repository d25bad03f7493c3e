/*
 * Drives the download screen that fetches an argame's missing files before its AR scene opens, and
 * checks three outcomes: a full download, a user cancel and a failed file fetch. Each test starts
 * the app first, then builds or launches the download screen for CAT001 and watches its progress
 * wrapper, its bar and the files under the app's files directory. stepUntil advances the main
 * looper one task at a time, so a test can catch in-between states such as a visible wrapper at
 * zero progress before the download ends.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Framework.Activity.ARFArV2Activity;
import com.zalvavan.Facta.Framework.Activity.ARFArsceneV2Activity;
import com.zalvavan.Facta.Stubs.Phone;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class ArDownloadTest extends AppTest {

    /**
     * This is where the download screen stores arnode 101's poster. One test compares it with the
     * server's copy and another checks that cancel removed it.
     */
    private static File poster() {
        return new File(app().getFilesDir(), "arnodes/101/poster.png");
    }

    /**
     * The download screen for the intent, only created: setup() would run the looper, which could let
     * the whole download pass before the test looks.
     */
    private static ARFArV2Activity create(Intent intent) {
        return Robolectric.buildActivity(ARFArV2Activity.class, intent).create().get();
    }

    /**
     * Builds the same kind of intent the detail screen's play button starts, with the argame code
     * in the "code" extra that assertStarted checks.
     */
    private static Intent download(String code) {
        return new Intent(app(), ARFArV2Activity.class).putExtra("code", code);
    }

    /** Runs the main looper one task at a time, waiting for background work to post, until the condition holds. */
    private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // The loop is capped at 2,000 rounds, so a stuck download fails the test instead of
            // hanging it.
            assertTrue("the app did not get there", i < 2_000);
            // An idle looper can still have background work running, so a short sleep gives that
            // work time to post its results before the next check.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    @Test
    public void playDownloadsTheMissingFilesWithProgressThenRecordsTheArgameAndOpensTheScene() throws Exception {
        // The test goes from home to detail to play, so the intent under test is the one the
        // detail screen really starts.
        HomeActivity home = startApp();
        home.goToDetailView("CAT001");
        Activity detail = Phone.follow(home);
        View play = detail.findViewById(R.id.download_btn);
        Phone.runUntil(play::isShown, 5_000);
        click(play);
        Intent intent = started(detail);
        assertStarted(ARFArV2Activity.class, "CAT001", intent);

        ARFArV2Activity screen = create(intent);
        View wrapper = screen.findViewById(R.id.download_progress_wrapper);
        ProgressBar bar = screen.findViewById(R.id.download_progress_bar);
        // Progress is read as soon as the wrapper appears, before any file has arrived, so it must
        // still be 0.
        stepUntil(() -> wrapper.getVisibility() == View.VISIBLE);
        assertEquals(0, bar.getProgress());

        // By the time the scene intent has been started, the download is over, so the bar reads
        // 100 and the wrapper is gone again.
        Intent scene = started(screen);
        assertEquals(ARFArsceneV2Activity.class.getName(), scene.getComponent().getClassName());
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, wrapper.getVisibility());
        // The stored poster must match the server's file byte for byte. The server's path is
        // relative to the directory the tests run from.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/arnodes/101/poster.png")),
                Files.readAllBytes(poster().toPath()));
        // The argame is recorded in the app's loaded list and is also handed to the scene as JSON
        // in targetArgames, whose first entry holds an Argame object with the code.
        assertEquals("CAT001", app().activeReact.getLoadedArgames().get(0).get("code"));
        assertEquals("CAT001", new JSONArray(scene.getStringExtra("targetArgames"))
                .getJSONObject(0).getJSONObject("Argame").getString("code"));
    }

    @Test
    public void cancelLeavesAndRemovesThePartialFiles() throws Exception {
        startApp();
        ARFArV2Activity screen = create(download("CAT001"));
        View wrapper = screen.findViewById(R.id.download_progress_wrapper);
        stepUntil(() -> wrapper.getVisibility() == View.VISIBLE);

        // Cancel finishes the screen at once. The wait for the wrapper to hide covers the clean-up
        // that follows, after which the partial poster is gone, no scene has started and nothing
        // is recorded as loaded.
        click(screen.findViewById(R.id.cancel_download_btn));
        assertTrue(screen.isFinishing());
        Phone.runUntil(() -> wrapper.getVisibility() == View.GONE, 10_000);
        assertFalse(poster().exists());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(app().activeReact.getLoadedArgames().isEmpty());
    }

    /** The poster's URL leads nowhere: its route goes through a proxy that nobody runs. */
    @Test
    public void aBrokenFileUrlEndsInTheLoadError() throws Exception {
        startApp();
        // The JVM-wide default is saved so the finally block can restore it; otherwise later tests
        // in the same JVM would keep sending poster requests to the dead proxy.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Only requests whose path ends with the poster's path go through a proxy on local
                // port 1, where nothing listens. Every other request goes direct, so the argame
                // data itself still loads.
                return List.of(uri.getPath().endsWith("/arnodes/101/poster.png")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            // The notification is ignored, and the connection error still reaches the app.
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // Here the screen is launched fully rather than only created, because only the final
            // dialog matters.
            Activity screen = Phone.launch(download("CAT001"));
            assertEquals(app().getString(R.string.argames_load_error), dialogMessage());
            // The load-error dialog's neutral button closes the screen without opening a scene.
            click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
            assertTrue(screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        } finally {
            ProxySelector.setDefault(direct);
        }
    }
}
