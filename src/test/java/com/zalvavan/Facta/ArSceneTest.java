/*
 * Exercises the AR scene screen that the download screen opens. It covers video, layered video and
 * image-swap arnodes, fetching of missing content files, the reset panel when two targets show at
 * once, and taking a photo. Each scene intent comes from a real run of the download screen, and
 * sceneWith can merge a second argame's JSON into it. open then calls the surface callbacks on a
 * separate thread named GLThread and joins it before the test goes on. drawUntil draws frames on
 * that thread until a view, player or renderer reaches the state under test, while private fields
 * such as videoRenderers, imageRenderer and isDownloadingArgame are read by reflection.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavan.Facta.Config.API;
import com.zalvavan.Facta.Framework.Activity.ARFArV2Activity;
import com.zalvavan.Facta.Framework.Activity.ARFArsceneV2Activity;
import com.zalvavan.Facta.Stubs.Phone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Registering Textures replaces Robolectric's GLES20 for every test in this class, so each texture
 * upload lands in Textures.pixels.
 */
@Config(shadows = ArSceneTest.Textures.class)
public class ArSceneTest extends AppTest {

    /** GLES20 as Robolectric has it, keeping the pixels of the last texture uploaded. */
    @Implements(GLES20.class)
    public static class Textures extends ShadowGLES20 {
        /**
         * The field is static and overwritten by each upload, so it holds only the most recent
         * texture.
         */
        static ByteBuffer pixels;

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                int border, int format, int type, Buffer data) {
            // The cast expects the app to upload from a ByteBuffer. ByteBuffer.equals compares the
            // remaining bytes, which is how tests match this against pixels().
            pixels = (ByteBuffer) data;
        }
    }

    /**
     * Holds every MediaPlayer the app creates during one test, in creation order, as the create
     * listener adds them.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void cameraAllowedAndVideosPlayable() {
        // Camera permission is granted before any scene opens.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric's player needs media info for a data source, and this provider returns an
        // empty MediaInfo for any source so the app's videos can be set up.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The scene that the download screen opens for the code. */
    private static Intent sceneFor(String code) throws Exception {
        // Runs the download screen for the code and returns the scene intent it starts, which
        // carries the argame JSON in targetArgames.
        return started(Phone.launch(new Intent(app(), ARFArV2Activity.class).putExtra("code", code)));
    }

    /** The first code's scene, with the second code's argame added to it. */
    private static Intent sceneWith(String first, String second) throws Exception {
        Intent intent = sceneFor(first);
        // Appends the first argame entry from the second code's scene intent to the first code's
        // array, so the scene gets two targets.
        JSONArray both = new JSONArray(intent.getStringExtra("targetArgames"))
                .put(new JSONArray(sceneFor(second).getStringExtra("targetArgames")).get(0));
        return intent.putExtra("targetArgames", both.toString());
    }

    /** Opens the scene and sets its surface up, as the GL thread does. */
    private static ARFArsceneV2Activity open(Intent intent) throws Exception {
        ARFArsceneV2Activity scene = (ARFArsceneV2Activity) Phone.launch(intent);
        // Both surface callbacks run in one GLThread pass with null GL objects and a 720x1280
        // portrait size, before any frame is drawn.
        gl(() -> {
            scene.onSurfaceCreated(null, null);
            scene.onSurfaceChanged(null, 720, 1280);
        });
        return scene;
    }

    private static void gl(Runnable work) {
        Thread thread = new Thread(work, "GLThread");
        thread.start();
        try {
            // The thread is joined at once, so the main thread resumes only after the GL work is
            // done. An interrupt while waiting fails the test.
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws frames, as the GL thread does, until the condition holds. */
    private static void drawUntil(ARFArsceneV2Activity scene, BooleanSupplier condition) {
        // Each evaluation draws one frame on a fresh GLThread before testing the condition, so
        // drawing goes on for as long as Phone.runUntil keeps checking.
        Phone.runUntil(() -> {
            gl(() -> scene.onDrawFrame(null));
            return condition.getAsBoolean();
        }, 20_000);
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not at inherited fields. A
            // wrong name fails the test instead of returning null.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> renderers(ARFArsceneV2Activity scene) {
        // The tests below expect keys such as "101" for a video arnode, and "102_0" and "102_1"
        // for each layer of a layered arnode.
        return (Map<String, Object>) field(scene, "videoRenderers");
    }

    private static File file(int arnodeid, String name) {
        // Mirrors the server's arnodes/<id>/<name> layout under the app's files directory.
        return new File(app().getFilesDir(), "arnodes/" + arnodeid + "/" + name);
    }

    private static boolean shown(ARFArsceneV2Activity scene, int id) {
        return scene.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The file's pixels as the app uploads them. */
    private static ByteBuffer pixels(int arnodeid, String name) {
        Bitmap image = BitmapFactory.decodeFile(file(arnodeid, name).getPath());
        // The buffer is sized from the bitmap's own byte count, so it holds the pixels in the same
        // layout the app decodes.
        ByteBuffer pixels = ByteBuffer.allocate(image.getByteCount());
        image.copyPixelsToBuffer(pixels);
        // Rewinding puts the position back at 0, so equals compares the whole buffer rather than
        // the empty remainder.
        return pixels.rewind();
    }

    @Test
    public void videoArnodeLocksShowsItsMessageAndPlaysItsFile() throws Exception {
        startApp();
        ARFArsceneV2Activity scene = open(sceneFor("CAT001"));
        // The first created player shows that the video renderer has been built.
        drawUntil(scene, () -> !players.isEmpty());
        assertTrue(shown(scene, R.id.msg_panel));
        assertEquals("Keep the poster in view to watch the cat.",
                ((TextView) scene.findViewById(R.id.msg_content)).getText().toString());
        // Only arnode 101 has a renderer, and it is keyed by its id alone.
        assertEquals(Set.of("101"), renderers(scene).keySet());
        MediaPlayer player = players.get(0);
        // The renderer's own player is the one that was created, and it is set to the downloaded
        // clip, playing and looping.
        assertSame(player, field(renderers(scene).get("101"), "player"));
        assertEquals(DataSource.toDataSource(file(101, "clip.mp4").getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
    }

    @Test
    public void videolayerArnodeBuildsOneRendererPerLayerWithItsChromaColour() throws Exception {
        startApp();
        ARFArsceneV2Activity scene = open(sceneFor("CAT002"));
        // Two layers give two renderers, keyed by the arnode id and the layer index.
        drawUntil(scene, () -> renderers(scene).size() == 2);
        Object room = renderers(scene).get("102_0"), cats = renderers(scene).get("102_1");
        // The room layer has no chroma key. The cats layer keys out pure green {0, 1, 0} with
        // accuracy 0.6 × 160 / 190 ≈ 0.5053, compared within 1e-6.
        assertEquals(false, field(room, "isAlphaChannel"));
        assertEquals(true, field(cats, "isAlphaChannel"));
        assertArrayEquals(new float[] {0, 1, 0}, (float[]) field(cats, "alphaColor"), 0);
        assertEquals(0.6 * (190 - 30) / 190, (float) field(cats, "accuracy"), 1e-6);
        assertEquals(DataSource.toDataSource(file(102, "cats.mp4").getPath()),
                shadowOf((MediaPlayer) field(cats, "player")).getDataSource());
    }

    @Test
    public void imageswapArnodeShowsTheActionPanelAndAnOptionThenAnIconRebuildTheImageWithThatOverlay() throws Exception {
        startApp();
        ARFArsceneV2Activity scene = open(sceneFor("CAT003"));
        // The action panel appears once the base image is up, and by then the last texture upload
        // is the pixels of cat.png.
        drawUntil(scene, () -> shown(scene, R.id.action_panel));
        Object base = field(scene, "imageRenderer");
        assertEquals(pixels(103, "cat.png"), Textures.pixels);
        LinearLayout options = scene.findViewById(R.id.action_scrollview_top_content);
        // The top row holds two options. Choosing the first fills the bottom row with two icons,
        // and the second icon rebuilds the image with hat_blue.png as the last upload.
        assertEquals(2, options.getChildCount());

        click(options.getChildAt(0));
        LinearLayout icons = scene.findViewById(R.id.action_scrollview_bottom_content);
        assertEquals(2, icons.getChildCount());
        click(icons.getChildAt(1));
        drawUntil(scene, () -> field(scene, "imageRenderer") != null);
        // The rebuilt renderer is a new object, not the base one.
        assertNotSame(base, field(scene, "imageRenderer"));
        assertEquals(pixels(103, "hat_blue.png"), Textures.pixels);
    }

    @Test
    public void missingContentFilesAreFetchedFromTheServerAndDownloaded() throws Exception {
        startApp();
        ARFArsceneV2Activity scene = open(sceneFor("CAT003"));
        Path served = Paths.get("stubs/server/data/files/arnodes/103");
        // cat.png is not on disk when the scene opens, so the first frame can build no image
        // renderer and instead starts fetching the missing files.
        assertFalse(file(103, "cat.png").exists());
        gl(() -> scene.onDrawFrame(null));
        assertNull(field(scene, "imageRenderer"));
        drawUntil(scene, () -> field(scene, "imageRenderer") != null);
        // Afterwards every file the server holds for arnode 103 must exist locally with identical
        // bytes. The file path is the failure message.
        try (Stream<Path> files = Files.list(served)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                assertArrayEquals(f.toString(), Files.readAllBytes(f), Files.readAllBytes(file(103, f.getFileName().toString()).toPath()));
            }
        }
    }

    /** A removed argame, then a reply that lacks an arnode's id: each lets the scene draw and fetch again. */
    @Test
    public void aFailedFetchOfMissingFilesReleasesTheDownloadGuard() throws Exception {
        startApp();
        Intent intent = sceneFor("CAT003");
        JSONArray argames = new JSONArray(intent.getStringExtra("targetArgames"));
        // The code is changed to one the server does not know, so the fetch of missing files gets
        // the removed-argame reply.
        argames.getJSONObject(0).getJSONObject("Argame").put("code", "GONE99");
        ARFArsceneV2Activity scene = open(intent.putExtra("targetArgames", argames.toString()));
        drawUntil(scene, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app().getString(R.string.argame_removed_msg), dialogMessage());
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        Phone.run(2_000);
        // Once the dialog is closed, the guard must be false so that a later frame can fetch
        // again.
        assertEquals(false, field(scene, "isDownloadingArgame"));

        JSONObject reply = API.argameGet(app(), "YOUR_APP_KEY", app().activeReact.client.auth, "CAT003");
        // A real reply for CAT003 is taken through the API, and its first arnode then loses its
        // arnodeid.
        reply.getJSONArray("arnodes").getJSONObject(0).remove("arnodeid");
        Field guard = ARFArsceneV2Activity.class.getDeclaredField("isDownloadingArgame");
        guard.setAccessible(true);
        // The guard is set by reflection to act as a fetch in flight. The malformed reply is then
        // passed straight to the finish callback, which must clear the guard.
        guard.set(scene, true);
        scene.argameGetFinish(reply);
        Phone.run(2_000);
        assertEquals(false, field(scene, "isDownloadingArgame"));
    }

    @Test
    public void twoImagesAtOnceRaiseTheResetPanelAndConfirmClearsTheTarget() throws Exception {
        startApp();
        ARFArsceneV2Activity scene = open(sceneWith("CAT001", "CAT002"));
        // Two targets in view at once raise the reset panel alongside the message panel.
        drawUntil(scene, () -> shown(scene, R.id.reset_panel));
        assertTrue(shown(scene, R.id.msg_panel));
        click(scene.findViewById(R.id.msg_panel_close_btn));

        // Confirming hides the reset panel and drops the locked target. Further frames bring the
        // message panel back for a new lock.
        click(scene.findViewById(R.id.confirm_reset_btn));
        assertFalse(shown(scene, R.id.reset_panel));
        assertNull(field(scene, "targetArnode"));
        drawUntil(scene, () -> shown(scene, R.id.msg_panel));
    }

    @Test
    public void confirmingAResetLetsTheImageswapTargetRebuildItsImageAndPanel() throws Exception {
        startApp();
        // The image-swap argame comes first. After confirm its action panel hides, and later
        // frames rebuild the panel along with a new image renderer.
        ARFArsceneV2Activity scene = open(sceneWith("CAT003", "CAT001"));
        drawUntil(scene, () -> shown(scene, R.id.action_panel) && shown(scene, R.id.reset_panel));
        Object before = field(scene, "imageRenderer");

        click(scene.findViewById(R.id.confirm_reset_btn));
        Phone.run(1_000);
        assertFalse(shown(scene, R.id.action_panel));
        drawUntil(scene, () -> shown(scene, R.id.action_panel));
        assertNotSame(before, field(scene, "imageRenderer"));
    }

    @Test
    public void shotSavesAPhotoWithTheWatermarkIntoTheAlbumAndStopLeaves() throws Exception {
        startApp();
        ARFArsceneV2Activity scene = open(sceneFor("CAT001"));
        ShadowContentResolver resolver = shadowOf(app().getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The URI matches what the shadow resolver returns for the first inserted row, so the PNG
        // the app writes there lands in this in-memory stream.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);

        click(scene.findViewById(R.id.shot_btn));
        Phone.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10_000);
        assertEquals(app().getString(R.string.argame_shot_image_save_success),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // The saved photo's insert places it under Pictures/Facta.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/Facta", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        Bitmap photo = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // The top-left corner stays transparent, while the pixel 51 px in from the bottom-right
        // corner, where the test expects the watermark, has some alpha.
        assertEquals(Color.TRANSPARENT, photo.getPixel(0, 0));
        assertNotEquals(0, Color.alpha(photo.getPixel(photo.getWidth() - 51, photo.getHeight() - 51)));

        // Stop finishes the scene.
        click(scene.findViewById(R.id.stop_btn));
        assertTrue(scene.isFinishing());
    }
}
