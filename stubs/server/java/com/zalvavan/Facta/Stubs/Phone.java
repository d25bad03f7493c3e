/*
 * Stand-in for the phone: Robolectric plays the device. It launches the manifest's launcher
 * activity (or a facta:// link), opens each screen the app starts, and runs the main looper while
 * the app's background work talks to the stand-in server. It does nothing more.
 *
 * Start command (README): mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 * [-Dfacta.link=facta://?arcode=CODE]
 */
package com.zalvavan.Facta.Stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** The start command: from the launcher (or the link) to the home screen, then its texts and a PNG. */
    @Test
    public void start() throws Exception {
        FactaServer.start();
        String link = System.getProperty("facta.link");
        Intent intent = link == null
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity screen = launch(intent);
        String target = link == null ? "HomeActivity" : "DetailActivity";
        for (int i = 0; i < 10 && !screen.getClass().getSimpleName().equals(target); i++) {
            Activity shown = screen;
            runUntil(() -> shadowOf(shown).peekNextStartedActivity() != null, 30_000);
            screen = follow(screen);
        }
        run(3_000);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        File png = new File("target/facta-start.png");
        screenshot(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Opens the activity that the intent names or resolves to, as the phone would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        run(200);
        return activity;
    }

    /** Opens the screen that the activity started last, or returns null when it started none. */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : launch(next);
    }

    /** Runs the main looper for this much app time, letting background work post back. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; fails after that much app time. */
    public static void runUntil(BooleanSupplier condition, long millis) {
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            if (t > millis) {
                throw new AssertionError("the app did not get there in " + millis + " ms");
            }
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the shown TextViews (buttons included), in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen's view tree into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
