/*
 * Runs an ARCore scene that recognises printed reference images and overlays each one with a
 * video, a stack of chroma-keyed video layers, or a user-assembled stack of images, downloading
 * any missing media on demand. The intent supplies a JSON array of games, each with an "arnodes"
 * list; onCreate parses it, initArsceneObject flattens the nodes and collects cached reference
 * bitmaps, and initOrResumeSession builds the session, writes the image database to a file and
 * reads it back into the config. Drawing happens on the GL thread in onDrawFrame and
 * drawAugmentedImages, while panels, dialogs, the API call and download callbacks run on the main
 * thread. The two threads share targetArnode, videoRenderers, imageRenderer, augmentedImageMap and
 * the isDownloadingArgame, isSessionReady and isActionPanelReady flags. Every file lives under
 * files/arnodes/<arnodeid>/, the layout that both the renderers and the downloader build.
 */
package com.zalvavan.Facta.Framework.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.zalvavan.Facta.AppDelegate;
import com.zalvavan.Facta.Config.LocaleHelper;
import com.zalvavan.Facta.Framework.Config.ARFAPI;
import com.zalvavan.Facta.Framework.Config.ARFUtility;
import com.zalvavan.Facta.Framework.Helper.BackgroundRenderer;
import com.zalvavan.Facta.Framework.Helper.CameraPermissionHelper;
import com.zalvavan.Facta.Framework.Helper.DisplayRotationHelper;
import com.zalvavan.Facta.Framework.Helper.FullScreenHelper;
import com.zalvavan.Facta.Framework.Helper.ImageRenderer;
import com.zalvavan.Facta.Framework.Helper.TrackingStateHelper;
import com.zalvavan.Facta.Framework.Helper.VideoRenderer;
import com.zalvavan.Facta.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the Renderer of its own GLSurfaceView, so the GL-thread callbacks and the
 * UI-thread handlers below are methods of one object and read and write the same fields without
 * locking, except the downloaded-byte counter.
 */
public class ARFArsceneV2Activity extends AppCompatActivity implements GLSurfaceView.Renderer {

    /**
     * A locale-wrapped context; resources is taken from it so every user-facing string follows the
     * app's language setting rather than the system one.
     */
    private Context context;
    private Resources resources;
    private static String LOG_TAG = "ARFArsceneV2Activity";

    // Session
    private Session mSession;
    /**
     * Replaced with a fresh Config on every resetArsceneview, so the focus mode and image database
     * must be set again each time.
     */
    private Config mConfig;

    // Layout
    private GLSurfaceView surfaceView;

    // state
    private boolean mUserRequestedInstall = true;

    // Renderer
    private DisplayRotationHelper displayRotationHelper;
    /**
     * Built at construction time; each frame passes it the camera tracking state to toggle the
     * keep-screen-on flag.
     */
    private final TrackingStateHelper trackingStateHelper = new TrackingStateHelper(this);
    private BackgroundRenderer backgroundRenderer;
    private ImageRenderer imageRenderer;
    /**
     * Keyed by the augmented image name for "video" nodes and by name + "_" + layer index for
     * "videolayer" nodes; resetArsceneview releases every player and empties the map.
     */
    private HashMap<String, VideoRenderer> videoRenderers = new HashMap<>();

    // Arsceneview Information
    private HashMap<Integer, Integer> imageswapOptions = new HashMap<>();

    private JSONArray targetArgames; // argames Information with AR nodes information
    private ArrayList<JSONObject> targetArnodes; // parse JSON AR nodes information
    /**
     * Set by the first tracked image whose name matches a node, and cleared only by confirmReset;
     * while it is set, images of other nodes are skipped during drawing.
     */
    private JSONObject targetArnode; // target nodes which was detected
    private ArrayList<String> trackedArnodeids; // node ids which already shown guide on AR
    private ArrayList<String> placedArnodeids; // node ids which already placed objects on the floor

    /**
     * Defaults to 200 and is overwritten by replace_width * 10 for each "place" node with a
     * non-zero width; e.g. replace_width 30 gives 300.
     */
    private int planeLength;
    private int colorIndex;
    /**
     * optionIndex and iconIndex hold the selected top-row option and bottom-row icon, with -1
     * meaning nothing is selected yet.
     */
    private int optionIndex;
    private int iconIndex;

    /**
     * Scratch matrix shared by every draw call on the GL thread; each use first overwrites it with
     * toMatrix, so no value carries over between images or frames.
     */
    private float[] mAnchorMatrix = new float[16];
    /**
     * Alpha of unselected panel items; the selected item is raised to 0.95.
     */
    private final float ALPHA_FACTOR = 0.6f;

    /**
     * Gates onDrawFrame: false while resetArsceneview reconfigures the session and after a failed
     * resume.
     */
    private boolean isSessionReady;
    private boolean isActionPanelReady = false;
    private boolean isRequestCameraPermission;
    private boolean isDownloadingArgame;
    private boolean isPlaneDetection;
    /**
     * True from the moment the reset panel is requested until two seconds after it is hidden, so
     * one detection raises at most one prompt at a time.
     */
    private boolean isArsceneviewResetPrompt = false;

    // Target arnodes
    private ArrayList<ArRefImage> storedImages; // for initial augmentedImageDb
    /**
     * Keyed by AugmentedImage.getIndex(); an anchor is created only the first time an index
     * reaches TRACKING, and the entry is dropped when that image reports STOPPED or the scene is
     * reset.
     */
    private final Map<Integer, Pair<AugmentedImage, Anchor>> augmentedImageMap = new HashMap<>();
    private String selectedObjectName;
    private HashMap<String, MediaPlayer> videoPlayers;

    /** shot mode. */
    private static final int TAG_SHOT_MODE_PHOTO = 101;
    /**
     * shotArsceneview acts only in photo mode, the initial value of shotMode.
     */
    private static final int TAG_SHOT_MODE_VIDEO = 102;
    private int shotMode = TAG_SHOT_MODE_PHOTO;
    private boolean isRecording = false;

    /**
     * While true, showProgressMask updates the progress bar; hideProgressMask clears it so
     * progress posts that arrive late do nothing.
     */
    private boolean isShowDownloadMask;
    /**
     * targetNumOfFiles is the number of files queued for the batch; when the finished count equals
     * it, finishDownloadArnodes runs once.
     */
    private int targetNumOfFiles, targetNumOfFilesDownloaded;
    /**
     * totalBytes is summed from the server-reported sizes, totalBytesDownloaded from bytes
     * actually read; worker threads add to the latter under a lock on the activity.
     */
    private long totalBytes, totalBytesDownloaded;
    private boolean targetDownloadIsFailCase;
    private ArrayList<DownloadTask> downloadTasks;
    private ArrayList<String> nodeFiles;

    /**
     * Wires the buttons, sets up the GL surface, then parses the intent extra; a parse failure
     * closes the activity before any session is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppDelegate app = (AppDelegate) getApplicationContext();
        // Any app language other than "en" is mapped to "zh".
        context = LocaleHelper.setLocale(this, (app.getLang().equals("en") ? "en" : "zh"));
        resources = context.getResources();

        setContentView(R.layout.activity_arfarscene_v2);

        TextView actionPanelMsg = findViewById(R.id.confirm_reset_statement);
        actionPanelMsg.setText(resources.getString(R.string.arsceneview_reset_statement));

        Button leftButton = findViewById(R.id.cancel_reset_btn);
        leftButton.setText(resources.getString(R.string.arsceneview_reset_cancel));
        Button rightButton = findViewById(R.id.confirm_reset_btn);
        rightButton.setText(resources.getString(R.string.arsceneview_reset_confirm));

        ImageView stopBtn = findViewById(R.id.stop_btn);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismissMyView();
            }
        });

        ImageView shotBtn = findViewById(R.id.shot_btn);
        shotBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                shotArsceneview();
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                cancelReset();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                confirmReset();
            }
        });

        // Surface view
        surfaceView = findViewById(R.id.surfaceview);

        // Set up preserve EGL context when paused
        surfaceView.setPreserveEGLContextOnPause(true);
        // Set up renderer
        surfaceView.setEGLContextClientVersion(2);
        // Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil buffer.
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        surfaceView.setRenderer(this);
        // Continuous mode calls onDrawFrame repeatedly; with ARCore's default blocking update,
        // this runs at the camera frame rate.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        surfaceView.setWillNotDraw(false);
        // Set up display rotation helper
        displayRotationHelper = new DisplayRotationHelper(this);

        // Expects the "targetArgames" extra to hold a JSON array string; a missing or malformed
        // value ends in the JSONException branch.
        final Bundle extras = getIntent().getExtras();
        String targetArgamesData = extras.getString("targetArgames");

        try {
            this.targetArgames = new JSONArray(targetArgamesData);
            // Starts the scene only after targetArgames is set, since initArsceneObject iterates
            // it.
            this.startArscene();
        } catch (JSONException e) {
            Log.i(LOG_TAG, ">>> targetArgames: parse json string error");
            this.dismissMyView();
        }

    }

    /**
     * The order matters: initArsceneObject must fill storedImages before initOrResumeSession
     * builds the image database from them.
     */
    public void startArscene()
    {
        this.initArsceneObject();
        this.initOrResumeSession();
    }

    /**
     * Flattens every node of every game into targetArnodes; "track" nodes with a cached "image"
     * source become reference images, and "place" nodes turn on isPlaneDetection and may set
     * planeLength.
     */
    public void initArsceneObject()
    {
        Log.i(LOG_TAG, ">>> initArsceneObject called");
        this.trackedArnodeids = new ArrayList<>();
        this.placedArnodeids = new ArrayList<>();
        this.targetArnode = null;
        this.selectedObjectName = null;
        this.storedImages = new ArrayList<>();
        this.isPlaneDetection = false;
        this.planeLength = 200;
        this.targetArnodes = new ArrayList<>();

        // The try wraps a whole game, so a JSONException on one node (e.g. a missing "type") skips
        // the remaining nodes of that game but not later games.
        for (int i=0; i<this.targetArgames.length(); i++)
        {
            try
            {
                JSONObject argame = this.targetArgames.getJSONObject(i);
                JSONArray arnodes = argame.getJSONArray("arnodes");

                for (int j=0; j<arnodes.length(); j++)
                {
                    JSONObject arnode = arnodes.getJSONObject(j);
                    this.targetArnodes.add(arnode);

                    if (arnode.getString("type").equals("track"))
                    {
                        if (arnode.getString("source_type").equals("image"))
                        {
                            // load augmentedImages for initial Session
                            File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + arnode.getString("arnodeid") + "/");
                            String targetImage = cacheFile.getAbsolutePath() + "/" + arnode.getString("source_file");
                            File file = new File(targetImage);

                            // Reference images whose file has not been downloaded are left out, so
                            // that node cannot be detected until the database is rebuilt in a
                            // later session.
                            if (file.exists())
                            {
                                int targetAugmentedImageWidth = arnode.getInt("source_width");
                                Bitmap targetAugmentedImageBmp = ARFUtility.loadImageBitmap(targetImage);
                                // The node id becomes the AugmentedImage name used for all
                                // matching later; every image gets the same physical width 10f /
                                // 100 = 0.1, which ARCore takes in metres.
                                ArRefImage newArRefImage = new ArRefImage(arnode.getString("arnodeid"), targetAugmentedImageBmp, 10f / 100);
                                this.storedImages.add(newArRefImage);
                            }
                        }
                        else if (arnode.getString("source_type").equals("3d"))
                        {
                        }
                    }
                    else if (arnode.getString("type").equals("place"))
                    {
                        // check plane detection
                        this.isPlaneDetection = true;

                        if (arnode.getInt("replace_width") != 0)
                        {
                            // A zero width keeps the previous value, and with several "place"
                            // nodes the last non-zero one wins.
                            this.planeLength = arnode.getInt("replace_width") * 10;
                        }
                    }

                }
            }
            catch (JSONException e) {}
        }

    }

    /**
     * Called from onCreate and from every onResume; the first successful call creates and
     * configures the session, later calls only resume it and reset the scene.
     */
    public void initOrResumeSession()
    {
        Log.i(LOG_TAG, ">>> initOrResumeSession called");

        // Create a session if it does not already exist
        if (this.mSession == null)
        {
            try
            {
                // INSTALL_REQUESTED means ARCore's install flow has been started; returning here
                // leaves the activity waiting, and the onResume that follows the install calls
                // this method again.
                switch (ArCoreApk.getInstance().requestInstall(this, !mUserRequestedInstall))
                {
                    case INSTALL_REQUESTED:
                        this.mUserRequestedInstall = true;
                        return;
                    default:
                    {
                        // The permission request is made at most once per activity instance;
                        // onRequestPermissionsResult finishes on denial, and on a grant the next
                        // onResume reaches session creation.
                        if (!CameraPermissionHelper.hasCameraPermission(this))
                        {
                            if (!this.isRequestCameraPermission)
                            {
                                this.isRequestCameraPermission = true;
                                CameraPermissionHelper.requestCameraPermission(this);
                            }
                            return;
                        }

                        this.mSession = new Session(this);
                        this.mConfig = new Config(this.mSession);
                        this.mConfig.setFocusMode(Config.FocusMode.AUTO);

                        // The database is serialized to a file and then deserialized, so the
                        // config uses the copy read from disk; if writing fails, whatever file
                        // exists from before is read, and if none exists the config keeps no image
                        // database.
                        this.initAugmentedImageDb();
                        AugmentedImageDatabase augmentedImageDb = this.retrieveAugmentedImageDb();
                        if (augmentedImageDb != null)
                        {
                            this.mConfig.setAugmentedImageDatabase(augmentedImageDb);
                        }

                        // Configure must follow the database assignment, otherwise the session
                        // would start without reference images.
                        this.mSession.configure(this.mConfig);
                    }
                }

            }
            catch (
                    UnavailableArcoreNotInstalledException |
                            UnavailableApkTooOldException |
                            UnavailableDeviceNotCompatibleException|
                            UnavailableSdkTooOldException |
                            UnavailableUserDeclinedInstallationException e
            )
            {
                // Any ARCore availability failure shows a message and closes the activity when the
                // user taps OK.
                AlertDialog alert = new AlertDialog.Builder(ARFArsceneV2Activity.this).create();
                alert.setTitle("");
                alert.setMessage(this.resources.getString(R.string.argame_arcore_install_required));
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, this.resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                alert.show();

                return;
            }
        }

        try
        {
            // isSessionReady becomes true only after resume succeeds, so onDrawFrame never calls
            // update on a session that is not running.
            this.mSession.resume();
            this.isSessionReady = true;
        }
        catch (CameraNotAvailableException e)
        {
            AlertDialog alert = new AlertDialog.Builder(ARFArsceneV2Activity.this).create();
            alert.setTitle("");
            alert.setMessage(this.resources.getString(R.string.argame_camera_needed));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, this.resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alert.show();

            this.mSession = null;
            this.isSessionReady = false;

            return;
        }

        // The GL view and rotation helper resume only after the session is running, so the first
        // frame sees a live session.
        surfaceView.onResume();
        displayRotationHelper.onResume();

        // Resumes any players that exist before resetArsceneview, which then releases and clears
        // all video renderers and anchors so content is rebuilt from later frames.
        if (this.videoRenderers != null && !this.videoRenderers.isEmpty())
        {
            for (Map.Entry<String, VideoRenderer> element : this.videoRenderers.entrySet())
            {
                VideoRenderer vr = element.getValue();
                vr.resumePlayer();
            }
        }
        this.resetArsceneview();
    }

    /**
     * Builds an ARCore database from storedImages, which initArsceneObject sets to a list,
     * possibly empty; an empty list still writes an empty database.
     */
    public void initAugmentedImageDb()
    {
        Log.i(LOG_TAG, "> initAugmentedImageDb called ");

        if (this.storedImages != null)
        {
            AugmentedImageDatabase augmentedImageDb = new AugmentedImageDatabase(this.mSession);

            for (ArRefImage image : this.storedImages)
            {
                augmentedImageDb.addImage(image.name, image.bitmap, image.width);
            }

            try
            {
                // save serialize database relation file
                File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/augmentedImageDatabase/");
                // mkdirs does nothing when the directory exists, so repeated runs overwrite the
                // same serializeDB file.
                cacheFile.mkdirs();
                String serializeDBPath = cacheFile.getAbsolutePath() + "/serializeDB";
                OutputStream outStream = new FileOutputStream(serializeDBPath);
                augmentedImageDb.serialize(outStream);
                outStream.close();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Returns null when the file is missing or cannot be parsed for this session; both callers
     * then leave the database unset on the config.
     */
    public AugmentedImageDatabase retrieveAugmentedImageDb()
    {
        AugmentedImageDatabase augmentedImageDb = null;

        File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/augmentedImageDatabase/");
        String serializeDBPath = cacheFile.getAbsolutePath() + "/serializeDB";

        try
        {
            InputStream inputStream = new FileInputStream(serializeDBPath);
            augmentedImageDb = AugmentedImageDatabase.deserialize(this.mSession, inputStream);
            inputStream.close();
        }
        catch (Exception e) {}

        return augmentedImageDb;
    }

    // method overwrite

    public void dismissMyView() {
        // Closes the activity with the enter and exit transition animations turned off.
        super.finish();
        this.overridePendingTransition(0,0);
    }

    /**
     * Runs after onCreate too, so on first launch the session is already built and this call
     * resumes it and resets the scene.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.initOrResumeSession();

    }

    @Override
    protected void onDestroy() {
        // Closes the session before releasing players, and nulls it so no later call touches a
        // closed session.
        if (this.mSession != null)
        {
            this.mSession.close();
            this.mSession = null;
        }

        if (this.videoRenderers != null && !this.videoRenderers.isEmpty())
        {
            for (HashMap.Entry<String, VideoRenderer> entry : this.videoRenderers.entrySet())
            {
                VideoRenderer vr = entry.getValue();
                vr.releasePlayer();
            }
        }

        super.onDestroy();
    }

    /**
     * Once a session exists, leaving the screen closes the activity; before that, during the
     * install or permission prompts, a pause keeps the activity alive so onResume can continue
     * setup.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (this.mSession != null)
        {
            this.dismissMyView();
        }
    }

    /**
     * Ignores requestCode and checks the permission directly; on denial it shows a toast, opens
     * app settings when the system will no longer prompt, and finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        if (!CameraPermissionHelper.hasCameraPermission(this))
        {
            Toast.makeText(this, this.resources.getString(R.string.argame_camera_needed), Toast.LENGTH_LONG).show();
            if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                    CameraPermissionHelper.launchPermissionSettings(this);
            }
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies full-screen mode whenever the window regains focus.
        FullScreenHelper.setFullScreenOnWindowFocusChanged(this, hasFocus);
    }

    /**
     * GL thread: creates the camera texture that onDrawFrame hands to the session; a shader read
     * failure is only logged.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

        // Prepare the rendering objects. This involves reading shaders, so may throw an IOException.
        try {
            // Create the texture and pass it to ARCore session to be filled during update().
            this.backgroundRenderer = new BackgroundRenderer();
            this.backgroundRenderer.createOnGlThread(/*context=*/this);

        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to read an asset file", e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Lets the rotation helper report the new size to the session on the next frame, and
        // resizes the GL viewport to match.
        this.displayRotationHelper.onSurfaceChanged(width, height);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Per frame: clear, feed the camera texture, update the session, draw the camera background,
     * compute matrices, then draw overlays unless a download is running.
     */
    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Clear screen to notify driver it should not load any pixels from previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // No session yet (install, permission or failure paths): only the cleared screen is shown.
        if (this.mSession == null)
        {
            return;
        }

        if (this.isSessionReady)
        {
            // Notify ARCore session that the view size changed so that the perspective matrix and
            // the video background can be properly adjusted.
            this.displayRotationHelper.updateSessionIfNeeded(this.mSession);

            try
            {
                // The texture name is set before update so ARCore writes this frame's camera image
                // into the texture the background renderer draws.
                this.mSession.setCameraTextureName(this.backgroundRenderer.getTextureId());

                // Obtain the current frame from ARSession. When the configuration is set to
                // UpdateMode.BLOCKING (it is by default), this will throttle the rendering to the
                // camera framerate.
                Frame frame = this.mSession.update();
                Camera camera = frame.getCamera();

                // Keep the screen unlocked while tracking, but allow it to lock when tracking stops.
                this.trackingStateHelper.updateKeepScreenOnFlag(camera.getTrackingState());

                // Draw background.
                this.backgroundRenderer.draw(frame);

                // Get projection matrix.
                float[] projmtx = new float[16];
                // Near and far clip planes of 0.1 and 100, in ARCore's metre units.
                camera.getProjectionMatrix(projmtx, 0, 0.1f, 100.0f);

                // Get camera matrix and draw.
                float[] viewmtx = new float[16];
                camera.getViewMatrix(viewmtx, 0);

                // Compute lighting from average intensity of the image.
                final float[] colorCorrectionRgba = new float[4];
                frame.getLightEstimate().getColorCorrection(colorCorrectionRgba, 0);

                // Overlays are hidden from the moment a download starts until two seconds after it
                // ends, while the camera background keeps drawing.
                if (!isDownloadingArgame)
                {
                    // Visualize augmented image
                    this.drawAugmentedImages(frame, projmtx, viewmtx, colorCorrectionRgba);
                }

            }
            catch (Throwable t) {
                // Avoid crashing the application due to unhandled exceptions.
                Log.e(LOG_TAG, "Exception on the OpenGL thread", t);
            }
        }
    }

    // VIEW

    private void drawAugmentedImages(Frame frame, float[] projMatrix, float[] viewMatrix, float[] colorCorrectionRgba)
    {
        // Catch detected image and show reset panel
        Collection<AugmentedImage> updatedAugmentedImages = frame.getUpdatedTrackables(AugmentedImage.class);

        // Pass one raises the reset prompt; it runs only when this frame updates two or more
        // images, each new name is recorded once, and names seen while a prompt is already up are
        // not recorded, so they can raise it later.
        if (updatedAugmentedImages.size() > 1)
        {
            for (AugmentedImage img : updatedAugmentedImages)
            {
                String detectedImgArnodeId = img.getName();

                if (!this.trackedArnodeids.contains(detectedImgArnodeId))
                {
                    if (!this.isArsceneviewResetPrompt)
                    {
                        this.trackedArnodeids.add(detectedImgArnodeId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResetPanel();
                            }
                        });
                    }
                }
            }
        }

        // Iterate to update augmentedImageMap, remove elements we care about removing.
        for (AugmentedImage augmentedImage : updatedAugmentedImages)
        {
            // Pass two keeps augmentedImageMap in step with tracking: PAUSED leaves the entry,
            // STOPPED removes it, and TRACKING adds it the first time.
            switch (augmentedImage.getTrackingState())
            {
                case PAUSED:
                    break;

                case STOPPED:
                    this.augmentedImageMap.remove(augmentedImage.getIndex());
                    break;

                case TRACKING:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                        }
                    });

                    if (!this.augmentedImageMap.containsKey(augmentedImage.getIndex()))
                    {
                        // The anchor is created at the image center and stored with the image;
                        // drawing below reads the image's current center pose instead.
                        Anchor tmpCenterPoseAnchor = augmentedImage.createAnchor(augmentedImage.getCenterPose());
                        this.augmentedImageMap.put(augmentedImage.getIndex(), Pair.create(augmentedImage, tmpCenterPoseAnchor));
                    }
                    break;
            }
        }

        // Draw all images in augmentedImageMap
        for (Pair<AugmentedImage, Anchor> pair : this.augmentedImageMap.values())
        {
            AugmentedImage augmentedImage = pair.first;

            switch (augmentedImage.getTrackingState())
            {
                case PAUSED:
                    break;

                case STOPPED:
                    break;

                case TRACKING:
                    boolean isTargetArnodeRecognized = false;

                    // An image only passes when its name equals a node's arnodeid; the first such
                    // image claims targetArnode, and afterwards only the node with the same
                    // numeric id is drawn, e.g. target "7" and image "12" is skipped.
                    for (int i=0; i < this.targetArnodes.size(); i++)
                    {
                        JSONObject arnode = this.targetArnodes.get(i);

                        // each arnode is handled on its own, a failure only skips this arnode
                        try
                        {
                            if (augmentedImage.getName().equals(arnode.getString("arnodeid")))
                            {
                                // Claiming a target resets the image-swap selections and shows the
                                // node's replace_msg once, if it is non-empty.
                                if (this.targetArnode == null)
                                {
                                    this.targetArnode = arnode;

                                    if (this.targetArnode.getString("replace_type").equals("imageswap"))
                                    {
                                        this.optionIndex = -1;
                                        this.iconIndex = -1;
                                        this.imageswapOptions.clear();
                                    }

                                    String replaceMsg = this.targetArnode.getString("replace_msg");

                                    if (!replaceMsg.isEmpty())
                                    {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showMsgPanel(replaceMsg);
                                            }
                                        });
                                    }

                                    isTargetArnodeRecognized = true;
                                }
                                else
                                {
                                    // Ids compare as integers, so "07" matches "7"; a non-numeric
                                    // id throws NumberFormatException, caught by the generic
                                    // handler below.
                                    if (Integer.parseInt(arnode.getString("arnodeid")) == Integer.parseInt(this.targetArnode.getString("arnodeid")))
                                    {
                                        isTargetArnodeRecognized = true;
                                    }
                                    else
                                    {
                                        isTargetArnodeRecognized = false;
                                    }
                                }
                            }
                            else
                            {
                                continue;
                            }

                            if (!isTargetArnodeRecognized)
                            {
                                continue;
                            }

                            /*
                             * begin game logic here
                             */

                            boolean isReadyToReplace = false;

                            // Video: if a renderer exists it is drawn; else, if the file is
                            // cached, a renderer is created and started, drawn from the next frame
                            // on; otherwise the node's game is downloaded.
                            if (arnode.getString("replace_type").equals("video"))
                            {
                                if (this.videoRenderers.containsKey(augmentedImage.getName()))
                                {
                                    VideoRenderer tmpVideoRenderer = this.videoRenderers.get(augmentedImage.getName());
                                    augmentedImage.getCenterPose().toMatrix(this.mAnchorMatrix, 0);

                                    // Show current video on the image.
                                    Matrix.rotateM(this.mAnchorMatrix, 0, -90.0f, 1f, 0, 0);
                                    tmpVideoRenderer.update(this.mAnchorMatrix, augmentedImage.getExtentX(), augmentedImage.getExtentZ());
                                    tmpVideoRenderer.draw(viewMatrix, projMatrix);
                                }
                                else
                                {
                                    File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + arnode.getString("arnodeid") + "/");
                                    String replacefile = cacheFile.getAbsolutePath() + "/" + arnode.getString("replace_file");
                                    File file = new File(replacefile);

                                    if (file.exists())
                                    {
                                        VideoRenderer tmpVideoRenderer = new VideoRenderer();
                                        tmpVideoRenderer.createOnGlThread();
                                        tmpVideoRenderer.play(replacefile, ARFArsceneV2Activity.this);
                                        this.videoRenderers.put(augmentedImage.getName(), tmpVideoRenderer);
                                    }
                                    else
                                    {
                                        // Finds the code of the game that lists this node; the
                                        // inner break leaves only the node loop, so if several
                                        // games list the id the last one's code is kept.
                                        String argameCode = "";

                                        for (int index=0; index < this.targetArgames.length(); index++)
                                        {
                                            try
                                            {
                                                JSONObject argame = this.targetArgames.getJSONObject(index);
                                                JSONArray arnodes = argame.getJSONArray("arnodes");

                                                try
                                                {
                                                    for (int j=0; j<arnodes.length(); j++)
                                                    {
                                                        JSONObject argameArnode = arnodes.getJSONObject(j);

                                                        int arnodeid = Integer.parseInt(argameArnode.getString("arnodeid"));
                                                        int currentArnodeid = Integer.parseInt(arnode.getString("arnodeid"));

                                                        if (arnodeid == currentArnodeid)
                                                        {
                                                            argameCode = argame.getJSONObject("Argame").getString("code");
                                                            break;
                                                        }
                                                    }
                                                }
                                                catch (JSONException e) {}
                                            }
                                            catch (JSONException e) {}
                                        }

                                        if (!argameCode.isEmpty())
                                        {
                                            // downloadArgame ignores calls while a download is
                                            // running, so this branch firing every frame issues
                                            // one request.
                                            this.downloadArgame(argameCode);
                                        }
                                    }
                                }
                            }
                            else if (arnode.getString("replace_type").equals("videolayer"))
                            {
                                // videolayer means multiple videos display on the image.
                                JSONArray videolayers = new JSONArray(arnode.getString("replace_file"));

                                boolean hasAllReplaceFile = true;

                                // Drawing starts only when every layer index 0..n-1 has a
                                // renderer; otherwise files are checked and renderers built below.
                                for (int j=0; j < videolayers.length(); j++)
                                {
                                    JSONObject videolayer = videolayers.getJSONObject(j);

                                    if (!this.videoRenderers.containsKey(augmentedImage.getName() + "_" + j))
                                    {
                                        hasAllReplaceFile = false;
                                    }
                                }

                                if (hasAllReplaceFile)
                                {
                                    for (int j=0; j < videolayers.length(); j++)
                                    {
                                        JSONObject videolayer = videolayers.getJSONObject(j);
                                        VideoRenderer tmpVideoRenderer = this.videoRenderers.get(augmentedImage.getName() + "_" + j);

                                        augmentedImage.getCenterPose().toMatrix(this.mAnchorMatrix, 0);

                                        // Show current video on the image.
                                        Matrix.rotateM(this.mAnchorMatrix, 0, -90.0f, 1f, 0, 0);

                                        float zOffset = 0;

                                        if (videolayer.has("offset"))
                                        {
                                            // The offset is divided by 100 and applied along Z
                                            // after the rotation, e.g. "5" lifts that layer 0.05
                                            // units off the image.
                                            zOffset = Float.parseFloat(videolayer.getString("offset")) / 100f;
                                        }

                                        Matrix.translateM(this.mAnchorMatrix, 0, 0, 0, zOffset);
                                        tmpVideoRenderer.update(this.mAnchorMatrix, augmentedImage.getExtentX(), augmentedImage.getExtentZ());
                                        tmpVideoRenderer.draw(viewMatrix, projMatrix);
                                    }
                                }
                                else
                                {
                                    // check that all video layer files are downloaded
                                    boolean hasAllLayerFiles = true;

                                    // Every layer file must be present; one missing file sends the
                                    // whole node to download.
                                    for (int j=0; j < videolayers.length(); j++)
                                    {
                                        JSONObject videolayer = videolayers.getJSONObject(j);
                                        File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + arnode.getString("arnodeid") + "/");
                                        File file = new File(cacheFile.getAbsolutePath() + "/" + videolayer.getString("file"));

                                        if (!file.exists())
                                        {
                                            hasAllLayerFiles = false;
                                        }
                                    }

                                    if (!hasAllLayerFiles)
                                    {
                                        String argameCode = "";

                                        for (int index=0; index < this.targetArgames.length(); index++)
                                        {
                                            try
                                            {
                                                JSONObject argame = this.targetArgames.getJSONObject(index);
                                                JSONArray arnodes = argame.getJSONArray("arnodes");

                                                for (int k=0; k<arnodes.length(); k++)
                                                {
                                                    JSONObject argameArnode = arnodes.getJSONObject(k);

                                                    int arnodeid = Integer.parseInt(argameArnode.getString("arnodeid"));
                                                    int currentArnodeid = Integer.parseInt(arnode.getString("arnodeid"));

                                                    if (arnodeid == currentArnodeid)
                                                    {
                                                        argameCode = argame.getJSONObject("Argame").getString("code");
                                                        break;
                                                    }
                                                }
                                            }
                                            catch (JSONException e) {}
                                        }

                                        if (!argameCode.isEmpty())
                                        {
                                            this.downloadArgame(argameCode);
                                        }
                                    }
                                    else
                                    {
                                        // All files exist: one renderer per layer is created and
                                        // started here, and the next frame finds every key and
                                        // draws them.
                                        for (int j=0; j < videolayers.length(); j++)
                                        {
                                            JSONObject videolayer = videolayers.getJSONObject(j);

                                            VideoRenderer tmpVideoRenderer = new VideoRenderer();

                                            String color = "";
                                            // Default hue range when a layer gives none.
                                            float threshold = 20;

                                            if (videolayer.has("color"))
                                            {
                                                color = videolayer.getString("color");
                                            }

                                            if (videolayer.has("hue_range"))
                                            {
                                                threshold = Float.parseFloat(videolayer.getString("hue_range"));
                                            }

                                            File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + arnode.getString("arnodeid") + "/");
                                            String replacefile = cacheFile.getAbsolutePath() + "/" + videolayer.getString("file");

                                            // color must be six hex digits RRGGBB, e.g. "00FF00"
                                            // gives (0, 255, 0); a shorter string throws and is
                                            // caught per node below.
                                            if (!color.isEmpty())
                                            {
                                                int alphaR = Integer.valueOf(color.substring(0,2), 16);
                                                int alphaG = Integer.valueOf(color.substring(2,4), 16);
                                                int alphaB = Integer.valueOf(color.substring(4,6), 16);

                                                // tune the accuracy and alpha factor
                                                double accuracy = 0.6f * ((190f-threshold)/190f);

                                                tmpVideoRenderer.setIsAlphaChannel(true);
                                                tmpVideoRenderer.setAlphaColor(alphaR, alphaG, alphaB);
                                                tmpVideoRenderer.setAccuracy(accuracy);
                                            }

                                            tmpVideoRenderer.createOnGlThread();
                                            tmpVideoRenderer.play(replacefile, ARFArsceneV2Activity.this);
                                            this.videoRenderers.put(augmentedImage.getName() + "_" + j, tmpVideoRenderer);
                                        }
                                    }
                                }
                            }
                            else if (arnode.getString("replace_type").equals("imageswap"))
                            {
                                // Image swap: with no renderer, files are checked and a renderer
                                // is built or the game downloaded; with one, it is drawn below.
                                // Selecting an icon or releasing the panel nulls it to force a
                                // rebuild.
                                if (this.imageRenderer == null)
                                {
                                    File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + arnode.getString("arnodeid") + "/");
                                    String replaceImage = cacheFile.getAbsolutePath() + "/" + arnode.getString("replace_file");
                                    File file = new File(replaceImage);

                                    boolean hasAllReplaceFile = true;

                                    if (!file.exists())
                                    {
                                        hasAllReplaceFile = false;
                                    }

                                    // replace_option lists the selectable options; the base file
                                    // and every option's "option" file must exist before anything
                                    // is built.
                                    JSONArray imageswaps = new JSONArray(this.targetArnode.getString("replace_option"));

                                    for (int j=0; j < imageswaps.length(); j++)
                                    {
                                        JSONObject imageswap = imageswaps.getJSONObject(j);
                                        File f = new File(cacheFile.getAbsolutePath() + "/" + imageswap.getString("option"));

                                        if (!f.exists())
                                        {
                                            hasAllReplaceFile = false;
                                        }
                                    }

                                    if (hasAllReplaceFile)
                                    {
                                        // The action panel is built once per target on the UI
                                        // thread; releaseActionPanel clears the flag.
                                        if (!this.isActionPanelReady)
                                        {
                                            this.isActionPanelReady = true;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initActionPanel();
                                                }
                                            });
                                        }

                                        // Layers stack as base image first, then, for each option
                                        // with a choice, the overlay at the chosen index; e.g.
                                        // choices {0→1, 2→0} give [base, overlay0[1],
                                        // overlay2[0]].
                                        ArrayList<String> fileLists = new ArrayList<>();
                                        fileLists.add(cacheFile.getAbsolutePath() + "/" + arnode.getString("replace_file"));

                                        for (int k=0; k < imageswaps.length(); k++)
                                        {
                                            if (this.imageswapOptions.containsKey(k))
                                            {
                                                JSONObject currentImageswap = imageswaps.getJSONObject(k);
                                                String[] overlays = currentImageswap.getString("overlay").split(",");

                                                // A chosen index past the end of that option's
                                                // overlay list is skipped rather than failing.
                                                if (overlays.length > this.imageswapOptions.get(k))
                                                {
                                                    fileLists.add(cacheFile.getAbsolutePath() + "/" + overlays[this.imageswapOptions.get(k)]);
                                                }
                                            }
                                        }

                                        // Built on the GL thread; isReadyToReplace stays false
                                        // this frame, so the new renderer is first drawn on the
                                        // next frame.
                                        this.imageRenderer = new ImageRenderer();
                                        this.imageRenderer.createOnGlThread(/*context=*/ARFArsceneV2Activity.this, fileLists);
                                    }
                                    else
                                    {
                                        String argameCode = "";

                                        for (int index=0; index < this.targetArgames.length(); index++)
                                        {
                                            try
                                            {
                                                JSONObject argame = this.targetArgames.getJSONObject(index);
                                                JSONArray arnodes = argame.getJSONArray("arnodes");

                                                for (int j=0; j<arnodes.length(); j++)
                                                {
                                                    JSONObject argameArnode = arnodes.getJSONObject(j);

                                                    int arnodeid = Integer.parseInt(argameArnode.getString("arnodeid"));
                                                    int currentArnodeid = Integer.parseInt(arnode.getString("arnodeid"));

                                                    if (arnodeid == currentArnodeid)
                                                    {
                                                        argameCode = argame.getJSONObject("Argame").getString("code");
                                                        break;
                                                    }
                                                }
                                            }
                                            catch (JSONException e) {}
                                        }

                                        if (!argameCode.isEmpty())
                                        {
                                            this.downloadArgame(argameCode);
                                        }
                                    }
                                }
                                else
                                {
                                    isReadyToReplace = true;
                                }
                            }

                            // Shared drawing step for image swap, using the same flattening
                            // rotation as the video branches.
                            if (isReadyToReplace)
                            {
                                // render imageBuilder objects on the anchor
                                augmentedImage.getCenterPose().toMatrix(this.mAnchorMatrix, 0);
                                Matrix.rotateM(this.mAnchorMatrix, 0, -90.0f, 1f, 0, 0);
                                this.imageRenderer.update(this.mAnchorMatrix, augmentedImage.getExtentX(), augmentedImage.getExtentZ());
                                this.imageRenderer.draw(viewMatrix, projMatrix);
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.i(LOG_TAG, ">>>> JSONException: " + e.getMessage());
                        }
                        catch (Exception e)
                        {
                            Log.i(LOG_TAG, ">>>> Exception: " + e.getMessage());
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Requires a non-null session; clears video renderers and anchors and reconfigures with the
     * image database re-read from the file written at session creation, so detection starts over.
     */
    public void resetArsceneview()
    {
        Log.i(LOG_TAG, "> resetArsceneview called");
        // Drawing pauses while the config is rebuilt and resumes when configure returns.
        this.isSessionReady = false;

        // clear video renderer
        if (this.videoRenderers != null && !this.videoRenderers.isEmpty())
        {
            for (HashMap.Entry<String, VideoRenderer> entry : this.videoRenderers.entrySet())
            {
                VideoRenderer vr = entry.getValue();
                vr.releasePlayer();
            }
            this.videoRenderers.clear();
        }

        this.augmentedImageMap.clear();
        this.mConfig = new Config(this.mSession);
        // A new Config starts from defaults, so auto focus is set again here.
        this.mConfig.setFocusMode(Config.FocusMode.AUTO);

        AugmentedImageDatabase augmentedImageDb = this.retrieveAugmentedImageDb();
        if (augmentedImageDb != null)
        {
            this.mConfig.setAugmentedImageDatabase(augmentedImageDb);
        }

        this.mSession.configure(this.mConfig);
        this.isSessionReady = true;
    }

    /**
     * Handler() binds to the calling thread's looper, so this must run on the main thread; the
     * delay keeps overlays hidden and new requests blocked for two more seconds.
     */
    public void resetDownloadingState()
    {
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // reset 2 seconds after downloading is completed
                isDownloadingArgame = false;
            }
        }, 2000);
    }

    /**
     * The delayed hide also clears imageRenderer, so the next imageswap target rebuilds both
     * renderer and panel.
     */
    public void releaseActionPanel()
    {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isActionPanelReady becomes false only after the panel is hidden, one second
                // after the request. Dropping the image makes the next imageswap target rebuild it
                // and show its panel again.
                ConstraintLayout panel = findViewById(R.id.action_panel);
                panel.setVisibility(View.GONE);
                isActionPanelReady = false;
                imageRenderer = null;
            }
        }, 1000);
    }

    /**
     * UI thread: fills the top row with one dimmed view per replace_option entry, tagged with its
     * index, empties the bottom row and shows the panel; a JSON error leaves it hidden.
     */
    public void initActionPanel()
    {
        try
        {
            JSONArray optionArray = new JSONArray(this.targetArnode.getString("replace_option"));

            LayoutInflater inflater = LayoutInflater.from(this);
            HorizontalScrollView scrollViewTop = findViewById(R.id.action_scrollview_top);
            scrollViewTop.setVisibility(View.VISIBLE);

            // clear top object list
            LinearLayout topContent = findViewById(R.id.action_scrollview_top_content);
            topContent.removeAllViews();

            for (int i=0; i < optionArray.length(); i++)
            {
                JSONObject optionObj = optionArray.getJSONObject(i);
                View child = inflater.inflate(R.layout.action_panel_object,null);
                child.setTag(i);
                child.setAlpha(ALPHA_FACTOR);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gameImageswapSelectOption(view);
                    }
                });

                File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + this.targetArnode.getString("arnodeid") + "/");
                String optionFile = cacheFile.getAbsolutePath() + "/" + optionObj.getString("option");

                ImageView imageView = child.findViewById(R.id.obj_image);
                // Each option's thumbnail is its cached "option" file, the same file checked
                // before the panel was requested.
                imageView.setImageURI(Uri.parse(optionFile));

                topContent.addView(child);
            }
            scrollViewTop.scrollTo(0,0);

            // clear object list
            LinearLayout bottomContent = findViewById(R.id.action_scrollview_bottom_content);
            bottomContent.removeAllViews();
            HorizontalScrollView scrollViewBottom = findViewById(R.id.action_scrollview_bottom);
            scrollViewBottom.setVisibility(View.VISIBLE);

            ConstraintLayout constraintLayout = findViewById(R.id.action_panel);
            constraintLayout.setVisibility(View.VISIBLE);
        }
        catch (JSONException e)
        {

        }
    }

    /**
     * Reads the option index from the tapped view's tag, clears the icon choice, highlights that
     * option and fills the bottom row from its comma-separated "icon" list.
     */
    private void gameImageswapSelectOption(View view)
    {
        this.optionIndex = Integer.parseInt(view.getTag().toString());
        this.iconIndex = -1;

        try
        {
            LinearLayout topContent = findViewById(R.id.action_scrollview_top_content);

            // highlight the selected option, dim the others
            for (int i=0; i<topContent.getChildCount(); i++)
            {
                View child = topContent.getChildAt(i);

                if (Integer.parseInt(child.getTag().toString()) == this.optionIndex)
                {
                    child.setAlpha(0.95f);
                }
                else
                {
                    child.setAlpha(ALPHA_FACTOR);
                }
            }

            HorizontalScrollView scrollViewBottom = findViewById(R.id.action_scrollview_bottom);

            // clear bottom object list
            LinearLayout bottomContent = findViewById(R.id.action_scrollview_bottom_content);
            bottomContent.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);

            JSONArray optionArray = new JSONArray(this.targetArnode.getString("replace_option"));

            // Guards against a tag past the option list.
            if (optionArray.length() > this.optionIndex)
            {
                JSONObject optionObj = optionArray.getJSONObject(this.optionIndex);
                // e.g. "a.png,b.png" produces two icon views tagged 0 and 1, whose indices select
                // overlays in the same option.
                String[] icons = optionObj.getString("icon").split(",");

                for (int i=0; i < icons.length; i++)
                {
                    String icon = icons[i];
                    View child = inflater.inflate(R.layout.action_panel_object,null);
                    child.setTag(i);
                    child.setAlpha(ALPHA_FACTOR);
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gameImageswapSelectIcon(view);
                        }
                    });

                    File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + this.targetArnode.getString("arnodeid") + "/");
                    String iconFile = cacheFile.getAbsolutePath() + "/" + icon;
                    ImageView imageView = child.findViewById(R.id.obj_image);
                    imageView.setImageURI(Uri.parse(iconFile));

                    bottomContent.addView(child);
                }
                scrollViewBottom.scrollTo(0,0);
            }

        } catch (JSONException e)
        {

        }
    }

    /**
     * Records the chosen icon for the current option, replacing any earlier choice for it, and
     * nulls imageRenderer so the GL thread rebuilds the image stack on the next frame.
     */
    private void gameImageswapSelectIcon(View view)
    {
        this.iconIndex = Integer.parseInt(view.getTag().toString());

        // return if not completed to select options
        if (this.optionIndex == -1 || this.iconIndex == -1)
        {
            return;
        }

        LinearLayout bottomContent = findViewById(R.id.action_scrollview_bottom_content);

        // highlight the selected icon, dim the others
        for (int i=0; i<bottomContent.getChildCount(); i++)
        {
            View child = bottomContent.getChildAt(i);
            if (Integer.parseInt(child.getTag().toString()) == this.iconIndex)
            {
                child.setAlpha(0.95f);
            }
            else
            {
                child.setAlpha(ALPHA_FACTOR);
            }
        }

        Log.i(LOG_TAG, ">> Option Index: " + this.optionIndex);
        Log.i(LOG_TAG, ">> Icon Index: " + this.iconIndex);
        this.imageswapOptions.put(this.optionIndex, this.iconIndex);
        this.imageRenderer = null;
    }

    /**
     * Called from the GL thread; the flag is set at once so later frames neither draw overlays nor
     * start another request, and the API call is handed to the UI thread.
     */
    public void downloadArgame(String targetArgameCode)
    {
        Log.i(LOG_TAG, "> downloadArgame called");

        if (!this.isDownloadingArgame)
        {
            this.isDownloadingArgame = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    AppDelegate appDelegate = (AppDelegate) getApplicationContext();
                    ArgameGetApi api = new ArgameGetApi(ARFArsceneV2Activity.this, "YOUR_APP_KEY", appDelegate.client.auth, targetArgameCode);
                    api.callApi();
                }
            });
        }
    }

    /**
     * Main thread: collects the files of the target node that are missing or whose size differs
     * from the server's, then downloads them or resets at once if none are needed.
     */
    public void argameGetFinish(JSONObject response)
    {
        Log.i(LOG_TAG, "> argameGetFinish called");

        // Counters and the file list are reset only for a non-null response. A null response shows
        // the removed dialog and resets the scene and the download guard when it is dismissed.
        if (response != null)
        {
            this.totalBytes = 0;
            this.totalBytesDownloaded = 0;
            this.targetNumOfFiles = 0;
            this.targetNumOfFilesDownloaded = 0;
            this.targetDownloadIsFailCase = false;

            this.nodeFiles = new ArrayList<>();

            try
            {
                JSONArray arnodes = response.getJSONArray("arnodes");

                for (int j=0; j<arnodes.length(); j++)
                {
                    JSONObject arnode = arnodes.getJSONObject(j);

                    // Only the response node with the same numeric id as targetArnode is examined.
                    int supposedArnodeid = Integer.parseInt(this.targetArnode.getString("arnodeid"));
                    int responseArnodeid = Integer.parseInt(arnode.getString("arnodeid"));

                    if (supposedArnodeid == responseArnodeid)
                    {
                        JSONArray replaceFileUrls = (arnode.has("replace_file_url") ? arnode.getJSONArray("replace_file_url") : null);
                        JSONArray replaceFileBytes = (arnode.has("replace_file_byte") ? arnode.getJSONArray("replace_file_byte") : null);

                        if (replaceFileUrls != null && replaceFileBytes != null)
                        {
                            for (int k=0; k < replaceFileUrls.length(); k++)
                            {
                                String url = replaceFileUrls.getString(k);
                                // The size list is parallel to the URL list by index; a shorter
                                // size list throws and ends in the catch below.
                                long byte_size = Long.parseLong(replaceFileBytes.getString(k));

                                // check existence
                                String[] paths = url.split("/");

                                // The directory id is the path segment after "arnodes", e.g.
                                // ".../arnodes/12/clip.mp4" gives files/arnodes/12/clip.mp4; with
                                // no such segment it stays 0.
                                int targetArnodeid = 0;
                                boolean isCollecting = false;

                                for (int index=0; index<paths.length; index++)
                                {
                                    String path = paths[index];

                                    if (isCollecting)
                                    {
                                        targetArnodeid = Integer.parseInt(path);
                                        break;
                                    }

                                    if (path.equals("arnodes"))
                                    {
                                        isCollecting = true;
                                    }
                                }

                                File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + targetArnodeid + "/");
                                cacheFile.mkdirs();
                                String cacheFilePath = cacheFile.getAbsolutePath() + "/" + url.substring(url.lastIndexOf("/") + 1);
                                File file = new File(cacheFilePath);

                                // A file with the exact expected size is skipped; missing or
                                // different-size files are queued and counted.
                                if (!file.exists())
                                {
                                    this.nodeFiles.add(url);
                                    this.targetNumOfFiles += 1;
                                    this.totalBytes += byte_size;
                                }
                                else if (file.length() != byte_size)
                                {
                                    // file exists but with incorrect byte size, re-download
                                    this.nodeFiles.add(url);
                                    this.targetNumOfFiles += 1;
                                    this.totalBytes += byte_size;
                                }
                            }
                        }

                        // Option files are checked the same way as replace files.
                        JSONArray replaceOptionFileUrls = (arnode.has("replace_option_file_url") ? arnode.getJSONArray("replace_option_file_url") : null);
                        JSONArray replaceOptionFileBytes = (arnode.has("replace_option_file_byte") ? arnode.getJSONArray("replace_option_file_byte") : null);

                        if (replaceOptionFileUrls != null && replaceOptionFileBytes != null)
                        {
                            for (int k=0; k < replaceOptionFileUrls.length(); k++)
                            {
                                String url = replaceOptionFileUrls.getString(k);
                                long byte_size = Long.parseLong(replaceOptionFileBytes.getString(k));

                                // check existence
                                String[] paths = url.split("/");

                                int targetArnodeid = 0;
                                boolean isCollecting = false;

                                for (int index=0; index<paths.length; index++)
                                {
                                    String path = paths[index];

                                    if (isCollecting)
                                    {
                                        targetArnodeid = Integer.parseInt(path);
                                        break;
                                    }

                                    if (path.equals("arnodes"))
                                    {
                                        isCollecting = true;
                                    }
                                }

                                File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + targetArnodeid + "/");
                                cacheFile.mkdirs();
                                String cacheFilePath = cacheFile.getAbsolutePath() + "/" + url.substring(url.lastIndexOf("/") + 1);
                                File file = new File(cacheFilePath);

                                if (!file.exists())
                                {
                                    this.nodeFiles.add(url);
                                    this.targetNumOfFiles += 1;
                                    this.totalBytes += byte_size;
                                }
                                else if (file.length() != byte_size)
                                {
                                    // file exists but with incorrect byte size, re-download
                                    this.nodeFiles.add(url);
                                    this.targetNumOfFiles += 1;
                                    this.totalBytes += byte_size;
                                }
                            }
                        }
                    }
                }

                // Nothing to fetch: the scene resets so the now-present files are found, and the
                // download guard is released after the delay.
                if (this.nodeFiles.size() > 0)
                {
                    this.downloadArnodes();
                }
                else
                {
                    this.resetArsceneview();
                    this.resetDownloadingState();
                }

            }
            catch (JSONException e) {

                Log.i(LOG_TAG, "> JSONException: " + e.getMessage());
                // Nothing is downloaded, so drawing and later requests resume after the guard.
                this.resetDownloadingState();
            }

        }
        else
        {
            AlertDialog alert = new AlertDialog.Builder(ARFArsceneV2Activity.this).create();
            alert.setTitle(this.resources.getString(R.string.argame_removed));
            alert.setMessage(this.resources.getString(R.string.argame_removed_msg));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, this.resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    resetArsceneview();
                    resetDownloadingState();
                }
            });
            alert.show();
        }
    }

    /**
     * Shows the progress mask and starts one task per queued URL; they run at once on the shared
     * executor and report back via downloadFileFinish.
     */
    public void downloadArnodes()
    {
        Log.i(LOG_TAG, "> downloadArnodes called");

        this.isShowDownloadMask = true;
        this.showProgressMask();

        this.downloadTasks = new ArrayList<>();

        for (String url : this.nodeFiles) {

            // get path
            String[] paths = url.split("/");

            int targetArnodeid = 0;
            boolean isCollecting = false;

            // Same path derivation as argameGetFinish, so each file lands where the renderers look
            // for it.
            for (int index=0; index<paths.length; index++)
            {
                String path = paths[index];

                if (isCollecting)
                {
                    targetArnodeid = Integer.parseInt(path);
                    break;
                }

                if (path.equals("arnodes"))
                {
                    isCollecting = true;
                }
            }

            File cacheFile = new File(getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + targetArnodeid + "/");
            String cacheFilePath = cacheFile.getAbsolutePath() + "/" + url.substring(url.lastIndexOf("/") + 1);

            Log.i(LOG_TAG, "> FilePath: " + cacheFilePath);

            DownloadTask dt = new DownloadTask(ARFArsceneV2Activity.this, url, cacheFilePath);
            dt.startDownload();
            this.downloadTasks.add(dt);
        }
    }

    /**
     * Main thread, once per task; one failure marks the whole batch, e.g. three files with one
     * failure still finish after the third report, with an error.
     */
    public void downloadFileFinish(boolean isSuccessfullDownload, boolean isManualStopped)
    {
        Log.i(LOG_TAG, "> downloadFileFinish called");

        if (!isSuccessfullDownload)
        {
            this.targetDownloadIsFailCase = true;
        }

        this.targetNumOfFilesDownloaded += 1;

        Log.i(LOG_TAG, "> " + (!isSuccessfullDownload ? "[FAILED]" : "") + "targetNumOfFiles:" + this.targetNumOfFiles + " targetNumOfFilesDownloaded:" + this.targetNumOfFilesDownloaded);

        // isManualStopped comes from whichever task reports last.
        if (this.targetNumOfFiles == this.targetNumOfFilesDownloaded)
        {
            this.finishDownloadArnodes(isManualStopped);
        }

    }

    /**
     * Hides the mask, shows an error unless the user cancelled, then resets the scene so new files
     * are picked up and releases the guard two seconds later.
     */
    public void finishDownloadArnodes(boolean isManualStopped)
    {
        Log.i(LOG_TAG, "> finishDownloadArnodes called");

        this.hideProgressMask();

        // show failure message unless the download was stopped manually
        if (this.targetDownloadIsFailCase && !isManualStopped)
        {
            // display message on screen
            AlertDialog alert = new AlertDialog.Builder(ARFArsceneV2Activity.this).create();
            alert.setTitle("");
            alert.setMessage(this.resources.getString(R.string.argames_load_error));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, this.resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.show();
        }

        this.resetArsceneview();
        this.resetDownloadingState();
    }

    // MASK

    private void showLoadingMask(String title)
    {
        // Starts the loading animation and shows the full-screen mask; hideLoadingMask reverses
        // only the visibility.
        View loadingMask = this.findViewById(R.id.loadingMask);
        ImageView loadingImageView = this.findViewById(R.id.loading);

        loadingImageView.setImageResource(R.drawable.loading);
        AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImageView.getDrawable();
        loadingAnimation.start();

        loadingMask.setVisibility(View.VISIBLE);
        loadingImageView.setVisibility(View.VISIBLE);
    }

    private void hideLoadingMask()
    {
        View loadingMask = this.findViewById(R.id.loadingMask);
        ImageView loadingImageView = this.findViewById(R.id.loading);

        loadingMask.setVisibility(View.GONE);
        loadingImageView.setVisibility(View.GONE);
    }

    /**
     * The first call while the mask is hidden shows it, starts its animation, wires Cancel and
     * zeroes the bar; later calls only update the percentage.
     */
    public void showProgressMask()
    {
        if (this.isShowDownloadMask)
        {
            RelativeLayout progressWrapper = findViewById(R.id.download_progress_wrapper);
            ProgressBar progressBar = findViewById(R.id.download_progress_bar);

            if (progressWrapper.getVisibility() != View.VISIBLE)
            {
                progressWrapper.setVisibility(View.VISIBLE);

                ImageView loadingImageView = this.findViewById(R.id.loading_logo);

                loadingImageView.setImageResource(R.drawable.loading);
                AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImageView.getDrawable();
                loadingAnimation.start();

                Button cancelBtn = findViewById(R.id.cancel_download_btn);
                cancelBtn.setText(this.resources.getString(R.string.argame_download_cancel));
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelDownload();
                    }
                });

                progressBar.setProgress(0);
            }

            // avoid invalid progress data.
            int progress;

            // Covers totalBytes of 0 and overshoot: e.g. 3,000,000 of 12,000,000 gives 25, and
            // anything at or over the total gives 100 without dividing.
            if (this.totalBytesDownloaded >= this.totalBytes)
            {
                progress = 100;
            }
            else
            {
                progress = Math.round(this.totalBytesDownloaded * 100.0f / this.totalBytes);
            }

            progressBar.setProgress(progress);
        }
    }

    public void hideProgressMask()
    {
        // Clearing the flag first makes progress posts still queued from worker threads return
        // without touching the views.
        this.isShowDownloadMask = false;
        RelativeLayout progressWrapper = findViewById(R.id.download_progress_wrapper);
        progressWrapper.setVisibility(View.GONE);
    }

    /**
     * Each worker checks its flag before its next chunk, stops, deletes its partial file and
     * reports as manually stopped.
     */
    public void cancelDownload()
    {
        if (this.downloadTasks != null)
        {
            for (DownloadTask task : this.downloadTasks)
            {
                task.stopDownload();
            }
        }
    }

    private void shotArsceneview()
    {
        // Video mode has no action here.
        if (this.shotMode == TAG_SHOT_MODE_PHOTO)
        {
            saveImageToAlbum();
        }
    }

    /**
     * Copies the GL surface into a bitmap with PixelCopy, stamps a watermark, saves it and reports
     * the result; the copy callback runs on a dedicated HandlerThread and all UI work is posted
     * back to the main thread.
     */
    private void saveImageToAlbum()
    {
        try
        {
            this.showLoadingMask(this.resources.getString(R.string.argame_shot_image_saving));

            // Create a bitmap the size of the scene view.
            final Date now = new Date();
            DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
            // The bitmap matches the surface size, as PixelCopy requires a destination to copy the
            // whole view into.
            final Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(),
                    surfaceView.getHeight(), Bitmap.Config.ARGB_8888);

            // Create a handler thread to offload the processing of the image.
            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
            handlerThread.start();

            // Make the request to copy.
            PixelCopy.request(surfaceView, bitmap, (copyResult) -> {

                if (copyResult == PixelCopy.SUCCESS) {

                    Log.i(LOG_TAG, "PixelCopy success");

                    Canvas canvas = new Canvas(bitmap);

                    // add watermark
                    Bitmap watermark = ARFUtility.getBitmapFromAsset(ARFArsceneV2Activity.this, "watermark.png");
                    if (watermark != null)
                    {
                        int watermarkWidth, watermarkHeight;
                        // Watermark width is a quarter of the shorter side, with height kept in
                        // proportion; e.g. a 1080×2340 capture and a 200×100 mark give 270×135.
                        watermarkWidth = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth()/4 : bitmap.getHeight()/4;
                        watermarkHeight = (int) ((float) watermark.getHeight() / watermark.getWidth() * watermarkWidth);
                        watermark = ARFUtility.getResizedBitmap(watermark, watermarkWidth, watermarkHeight);

                        // Placed 50 pixels in from the right and bottom edges.
                        canvas.drawBitmap(watermark, bitmap.getWidth()-watermark.getWidth() - 50, bitmap.getHeight() - watermark.getHeight()  - 50, null);
                    }

                    // The name embeds Date.toString(), so it contains spaces and colons.
                    String filename = "Facta-AR-" + now + ".png";

                    try
                    {
                        if (ARFUtility.saveImage(ARFArsceneV2Activity.this, bitmap, "Facta", filename) != null) {
                            Log.i(LOG_TAG, "Saved Image success");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingMask();
                                    showSaveImageToAlbumResultAlert(true);
                                }
                            });

                        } else {
                            Log.i(LOG_TAG, "Fail save image");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingMask();
                                    showSaveImageToAlbumResultAlert(false);
                                }
                            });
                        }

                    }
                    catch (IOException e)
                    {
                        Log.e("Error", e.getMessage());
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingMask();
                                showSaveImageToAlbumResultAlert(false);
                            }
                        });
                    }
                }
                else {

                    Log.i(LOG_TAG, "PixelCopy failed");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingMask();
                            showSaveImageToAlbumResultAlert(false);
                        }
                    });
                }

                // Ends the per-capture thread after the callback finishes, so each shot starts its
                // own thread.
                handlerThread.quitSafely();
            }, new Handler(handlerThread.getLooper()));
        }
        catch (Throwable e)
        {
            // Failures before the copy starts are on the main thread, so the mask and alert are
            // handled directly.
            Log.e("Error", e.getMessage());
            e.printStackTrace();

            hideLoadingMask();
            this.showSaveImageToAlbumResultAlert(false);
        }
    }

    private void showSaveImageToAlbumResultAlert(boolean isSuccess)
    {
        // Both branches show a title-only dialog that just closes on OK.
        if (isSuccess)
        {
            AlertDialog alert = new AlertDialog.Builder(ARFArsceneV2Activity.this).create();
            alert.setTitle(this.resources.getString(R.string.argame_shot_image_save_success));
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
        else
        {
            AlertDialog alert = new AlertDialog.Builder(ARFArsceneV2Activity.this).create();
            alert.setTitle(this.resources.getString(R.string.argame_shot_image_save_fail));
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    private void showResetPanel() {

        // Set before showing, on the UI thread, so the GL thread stops queueing further prompts.
        this.isArsceneviewResetPrompt = true;
        ConstraintLayout panel = findViewById(R.id.reset_panel);

        panel.setVisibility(View.VISIBLE);
        // Slides the panel up from one panel height below its place over 150 ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0, panel.getHeight(), 0);
        animation.setDuration(150);
        panel.startAnimation(animation);

    }

    private void hideResetPanel() {

        // The prompt flag stays set for two seconds after hiding, so a detection in that window
        // raises no new prompt.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                isArsceneviewResetPrompt = false;
            }
        }, 2000);

        ConstraintLayout panel = findViewById(R.id.reset_panel);

        panel.setVisibility(View.GONE);
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, panel.getHeight());
        animation.setDuration(150);
        panel.startAnimation(animation);
    }

    /**
     * Cancelling keeps trackedArnodeids, so names already seen do not raise the prompt again.
     */
    private void cancelReset()
    {
        this.hideResetPanel();
    }

    /**
     * Resets the session, drops the action panel and target, and forgets seen names, so any image
     * can claim the scene again.
     */
    private void confirmReset()
    {
        this.hideResetPanel();

        // reset AR scene
        this.resetArsceneview();

        // reset action panel if needed
        if (this.isActionPanelReady)
        {
            this.releaseActionPanel();
        }

        // reset targetNode
        this.targetArnode = null;

        // reset tracked nodeid
        this.trackedArnodeids.clear();
    }

    public void showMsgPanel(String msg)
    {
        TextView statement = findViewById(R.id.msg_content);
        statement.setText(msg);

        Button leftButton = findViewById(R.id.msg_panel_close_btn);
        leftButton.setText(this.resources.getString(R.string.general_close));
        // The listener is replaced on each call, so one handler is attached however often the
        // panel is shown.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                hideMsgPanel();
            }
        });

        ConstraintLayout panel = findViewById(R.id.msg_panel);
        panel.setVisibility(View.VISIBLE);
    }

    public void hideMsgPanel()
    {
        ConstraintLayout panel = findViewById(R.id.msg_panel);
        panel.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    // SUBCLASS
    private class ArgameGetApi {

        /**
         * Holds what one game-lookup request needs; callApi runs the request off the main thread
         * and always hands the result, or null, to argameGetFinish on the main thread.
         */
        private ARFArsceneV2Activity myActivity;
        private String myAppKey;
        private String myAuth;
        private String myCode;

        public ArgameGetApi(ARFArsceneV2Activity activity, String appKey, String auth, String code)
        {
            this.myActivity = activity;
            this.myAppKey = appKey;
            this.myAuth = auth;
            this.myCode = code;
        }

        public void callApi()
        {
            // The loading mask stays until the main-thread callback hides it.
            this.myActivity.showLoadingMask(myActivity.resources.getString(R.string.loading));
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run()
                {
                    JSONObject response = null;

                    try
                    {
                        response = ARFAPI.argameGet(myActivity, myAppKey, myAuth, myCode);

                    } catch (IOException e) {
                        // An IOException leaves the response null, which argameGetFinish handles
                        // as a removed game.
                        Log.i(LOG_TAG, "ArgameGetApi > EXCEPTION > " + e.getMessage());
                    }

                    final JSONObject result = response;

                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            myActivity.hideLoadingMask();
                            myActivity.argameGetFinish(result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Downloads one URL to one file path on the shared executor, publishing progress per chunk and
     * reporting completion to the activity on the main thread.
     */
    private class DownloadTask {

        private String myUrlToDownload;
        private String myFilePath;
        private ARFArsceneV2Activity myActivity;
        /**
         * Set by stopDownload from the main thread and read by the worker loop before each chunk.
         */
        private boolean isStopDownload;

        public DownloadTask(ARFArsceneV2Activity activity, String urlToDownload, String filePath) {
            this.isStopDownload = false;
            this.myActivity = activity;
            this.myUrlToDownload = urlToDownload;
            this.myFilePath = filePath;
        }

        public void stopDownload() {
            this.isStopDownload = true;
        }

        /**
         * Each call submits a new job; the activity calls it once per task.
         */
        public void startDownload() {

            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {

                    boolean isSuccessfullDownload = false;

                    try {
                        URL url = new URL(myUrlToDownload);
                        URLConnection conection = url.openConnection();
                        conection.connect();
                        conection.getContentLength();

                        // Reads through an 8 KB buffered stream in 1 KB chunks straight into the
                        // target file, overwriting any earlier copy.
                        BufferedInputStream in = new BufferedInputStream(url.openStream(), 8192);
                        OutputStream output = new FileOutputStream(myFilePath);

                        byte[] data = new byte[1024];
                        int count;
                        // Stops at end of stream or at the first check after a cancel; a cancelled
                        // download leaves a partial file for the completion step to delete.
                        while ((count = in.read(data)) != -1 && !isStopDownload) {
                            // Several downloads add to the counter at once.
                            synchronized (myActivity) {
                                // Several tasks add to this counter at once, so updates are
                                // serialized on the activity object.
                                totalBytesDownloaded += count;
                            }

                            // publishing the progress....
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgressMask();
                                }
                            });

                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();
                        in.close();

                        // A stream read to the end counts as success only if no cancel arrived.
                        isSuccessfullDownload = !isStopDownload;


                    } catch (Exception e) {
                        Log.i(LOG_TAG, "DownloadTask > EXCEPTION > " + e.getMessage());
                    }

                    final boolean result = isSuccessfullDownload;
                    // Runs on the main thread whether the download succeeded, failed or was
                    // cancelled, so every task advances the batch counter exactly once.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isStopDownload) {
                                File file = new File(myFilePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            myActivity.downloadFileFinish(result, isStopDownload);
                        }
                    });
                }
            });
        }
    }

    /**
     * A reference image for the database: name is the arnodeid, which becomes the AugmentedImage
     * name used for matching, and width is the physical width in metres.
     */
    private class ArRefImage {
        public String name;
        public Bitmap bitmap;
        public float width;

        public ArRefImage(String name, Bitmap bitmap, float width)
        {
            this.name = name;
            this.bitmap = bitmap;
            this.width = width;
        }
    }
}
