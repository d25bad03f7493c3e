/*
 * Fetches the argames for a code, works out which arnode source files are missing or the wrong
 * size on local storage, downloads them in parallel behind a progress overlay, then records the
 * argames as loaded and opens ARFArsceneV2Activity with them. Control runs from onCreate to
 * loadArgames, then to ArgamesGetApi on a background executor, and back on the main thread to
 * argamesGetFinish. From there it goes either straight to doPresentArsceneView or to
 * downloadArnodes, which starts one DownloadTask per file. Each task reports to downloadFileFinish
 * on the main thread, and when the finished count reaches the target count finishDownloadArnodes
 * decides what happens next. The byte and file counters are fields shared by all tasks, and worker
 * threads update totalBytesDownloaded under the activity's lock.
 */
package com.zalvavan.Facta.Framework.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvavan.Facta.AppDelegate;
import com.zalvavan.Facta.Config.LocaleHelper;
import com.zalvavan.Facta.Framework.Config.ARFAPI;
import com.zalvavan.Facta.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARFArV2Activity extends AppCompatActivity {
    private static String LOG_TAG = "ARFArV2Activity";

    private Context context;
    private Resources resources;

    private JSONArray targetArgames;
    private ArrayList<String> nodeFiles;

    private long totalBytes, totalBytesDownloaded;
    private int targetNumOfFiles, targetNumOfFilesDownloaded;
    private boolean targetDownloadIsFailCase;
    private boolean isShowDownloadMask;
    private ArrayList<DownloadTask> downloadTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set locale
        AppDelegate appDelegate = (AppDelegate) this.getApplicationContext();
        // Any language other than "en" maps to "zh". The returned context is kept so that every
        // string taken from resources uses that locale.
        this.context = LocaleHelper.setLocale(this, ! appDelegate.getLang().equals("en") ? "zh" : "en");
        this.resources = context.getResources();

        setContentView(R.layout.activity_arfar_v2);

        // Get Argames:get by parameters
        Bundle extras = getIntent().getExtras();

        // The "code" extra chooses which argames are fetched. The launching intent must carry
        // extras, or this call fails.
        String targetArgameCode = extras.getString("code");
        this.loadArgames(targetArgameCode);
    }

    //
    // >>> Self Activity Methods >>>
    public void dismissMyView() {
        // Finish & clean Activity
        this.finish();
        // Zero animation ids close the activity without a transition.
        overridePendingTransition(0, 0);
    }

    public void cancelDownload() {
        // downloadTasks is null until downloadArnodes runs, so cancelling before any download
        // simply closes the activity.
        if (this.downloadTasks != null) {
            for (DownloadTask downloadTask : this.downloadTasks) {
                // This only sets each task's flag, and a worker notices it at its next chunk, so
                // writing can run on briefly after the activity has finished.
                downloadTask.stopDownload();
            }
        }

        this.dismissMyView();
    }
    //
    // <<< Self Activity Methods <<<

    // >>> UI Methods >>>
    //

    private void showLoadingMask(String text) {
        // Shows the mask and its spinner and starts the frame animation. The text argument is not
        // used to set anything on screen.
        View loadingMask = findViewById(R.id.loadingMask);

        ImageView loading = findViewById(R.id.loading);
        loading.setImageResource(R.drawable.loading);
        ((AnimationDrawable)loading.getDrawable()).start();

        loadingMask.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoadingMask() {
        View loadingMask = findViewById(R.id.loadingMask);

        ImageView loading = findViewById(R.id.loading);

        loadingMask.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    public void showProgressMask() {
        // After hideProgressMask clears this flag, progress posts still queued from workers do
        // nothing.
        if (this.isShowDownloadMask) {
            RelativeLayout downloadProgressWrapper = this.findViewById(R.id.download_progress_wrapper);
            ProgressBar downloadProgressBar = this.findViewById(R.id.download_progress_bar);

            // The one-time setup of the logo, the cancel button and a zeroed bar runs only on the
            // first call, while the wrapper is still hidden. Later calls only move the bar.
            if (downloadProgressWrapper.getVisibility() != View.VISIBLE) {
                // Set Progress Wrapper
                downloadProgressWrapper.setVisibility(View.VISIBLE);

                // Set Progress Logo
                final ImageView download_progress_loading = this.findViewById(R.id.loading_logo);
                download_progress_loading.setImageResource(R.drawable.loading);
                ((AnimationDrawable) download_progress_loading.getDrawable()).start();

                // Set Button "Cancel download"
                Button cancelDownloadBtn = this.findViewById(R.id.cancel_download_btn);
                cancelDownloadBtn.setText(resources.getString(R.string.argame_download_cancel));
                cancelDownloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelDownload();
                    }
                });

                downloadProgressBar.setProgress(0);
            }

            // Update Progress Bar
            downloadProgressBar.setProgress(totalBytesDownloaded >= totalBytes ? 100 : Math.round((totalBytesDownloaded * 100f) / totalBytes));
        }
    }

    public void hideProgressMask() {
        // The flag is cleared before hiding so that a queued showProgressMask cannot make the
        // wrapper visible again.
        this.isShowDownloadMask = false;

        RelativeLayout downloadProgressWrapper = this.findViewById(R.id.download_progress_wrapper);
        downloadProgressWrapper.setVisibility(View.GONE);
    }
    //
    // <<< UI Methods <<<

    // >>> API Methods >>>
    //

    @Override
    public void onBackPressed() {
        // Override :disable back button here~
    }

    /**
     * Runs the argames request on the shared executor and delivers the result to the activity on
     * the main thread.
     */
    private class ArgamesGetApi {
        private ARFArV2Activity myActivity;
        private String myAppKey;
        private String myCode;

        public ArgamesGetApi(ARFArV2Activity activity, String appKey, String code) {
            this.myActivity = activity;
            this.myAppKey = appKey;
            this.myCode = code;
        }

        public void callApi() {
            this.myActivity.showLoadingMask(this.myActivity.resources.getString(R.string.loading));

            Executor executor = AppDelegate.getExecutor();
            // The handler is bound to the main looper because the callback touches views.
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    JSONArray result = null;

                    try {
                        // On IOException the result stays null, and argamesGetFinish treats null
                        // as a failed load.
                        result = ARFAPI.argamesGet(myActivity, myAppKey, myCode);
                    }
                    catch (IOException e) {
                        Log.i(LOG_TAG, "ArgamesGetApi > EXCEPTION > " + e.getMessage());
                    }

                    // Call back to UI thread
                    final JSONArray finalResult = result;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is hidden before the result is handled, whichever path
                            // is taken.
                            myActivity.hideLoadingMask();
                            myActivity.argamesGetFinish(finalResult);
                        }
                    });
                }
            });
        }
    }
    //
    // <<< API Methods <<<

    // >>> Actions Methods >>>
    //

    private void loadArgames(String argameCode) {
        // The counters are reset before each load because downloadFileFinish compares them to
        // decide when the batch is done.
        this.totalBytes = 0;
        this.totalBytesDownloaded = 0;
        this.targetNumOfFiles = 0;
        this.targetNumOfFilesDownloaded = 0;
        this.targetDownloadIsFailCase = false;

        // The key is passed exactly as written here.
        ArgamesGetApi argamesGetApi = new ArgamesGetApi(this, "YOUR_APP_KEY", argameCode);
        argamesGetApi.callApi();
    }

    public void argamesGetFinish(JSONArray resultData) {
        if (resultData != null) {
            // The raw array is kept for the hand-off to the scene and for recording loaded argames
            // later.
            this.targetArgames = resultData;

            // Traveler on all 'arnodes' download
            this.nodeFiles = new ArrayList<String>();

            // Loop for argames
            for (int q = 0; q < resultData.length(); ++q) {
                // A JSONException skips the rest of that argame, but files queued from it before
                // the failure stay queued.
                try {
                    JSONObject data = resultData.getJSONObject(q);
                    JSONArray arnodes = data.getJSONArray("arnodes");

                    // Loop for arnodes
                    for (int r = 0; r < arnodes.length(); ++r) {
                        JSONObject arnode = arnodes.getJSONObject(r);

                        JSONArray sourceFileUrls = null;
                        JSONArray sourceFileBytes = null;

                        if (arnode.has("source_file_url")) {
                            sourceFileUrls = arnode.getJSONArray("source_file_url");
                        }

                        if (arnode.has("source_file_byte")) {
                            sourceFileBytes = arnode.getJSONArray("source_file_byte");
                        }

                        // An arnode needs both arrays. If either is missing, the arnode is skipped
                        // and none of its files are counted.
                        if (sourceFileUrls != null && sourceFileBytes != null) {
                            // Loop for urls
                            for (int s = 0; s < sourceFileUrls.length(); ++s) {
                                String fileUrl = sourceFileUrls.getString(s);
                                // The sizes line up with the URLs by index, and each size is
                                // stored as a string.
                                long fileBytes = Long.parseLong(sourceFileBytes.getString(s));

                                int fileArnodeId = 0;

                                String[] splitPaths = fileUrl.split("/");

                                // The arnode id is the path segment after "arnodes"
                                boolean willTakeArnodeId = false;
                                // For example, ".../arnodes/42/model.obj" gives id 42. With no
                                // "arnodes" segment the id stays 0.
                                for (String path : splitPaths) {
                                    if (willTakeArnodeId) {
                                        fileArnodeId = Integer.parseInt(path);
                                        break;
                                    }

                                    if (path.equals("arnodes")) {
                                        willTakeArnodeId = true;
                                    }
                                }

                                // Save location in the arnode's folder
                                String arnodeFolderPath = getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + fileArnodeId + "/";

                                File arnodeFolder = new File(arnodeFolderPath);
                                // The folder is created before the download starts, and nothing
                                // happens if it already exists.
                                arnodeFolder.mkdirs();

                                // The file keeps the last URL segment as its name, so the example
                                // above is saved as <filesDir>/arnodes/42/model.obj.
                                String filePath = arnodeFolderPath + fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

                                // If missing or incomplete: add to download list
                                File file = new File(filePath);

                                // Only files queued here add to targetNumOfFiles and totalBytes,
                                // so the counts cover just the files still to fetch.
                                if (! file.exists()) {
                                    this.nodeFiles.add(fileUrl);
                                    ++this.targetNumOfFiles;
                                    this.totalBytes += fileBytes;
                                }
                                else if (file.length() != fileBytes) {
                                    this.nodeFiles.add(fileUrl);
                                    ++this.targetNumOfFiles;
                                    this.totalBytes += fileBytes;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.i(LOG_TAG, ">> JSONException: " + e.getMessage());
                }
            }

            // When every file is already present at its expected size, the scene opens at once. No
            // argames are recorded as loaded on this path.
            if (nodeFiles.size() > 0) {
                this.downloadArnodes();
            } else {
                this.doPresentArsceneView();
            }
        }
        else {
            // A failed fetch shows an error dialog, and its OK button closes the activity.
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("");
            alert.setMessage(resources.getString(R.string.argames_load_error));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    finish();
                    overridePendingTransition(0, 0);
                }
            });

            alert.show();
        }
    }

    public void downloadArnodes() {
        // The flag must be set first because showProgressMask draws only when it is true.
        this.isShowDownloadMask = true;
        this.showProgressMask();

        this.downloadTasks = new ArrayList<DownloadTask>();

        // Loop for download list of 'arnodes'
        for (String fileUrl : nodeFiles) {
            int fileArnodeId = 0;

            String[] splitPaths = fileUrl.split("/");

            // The same id rule as in argamesGetFinish, so the target path matches the folder that
            // was created there.
            boolean willTakeArnodeId = false;
            for (int b = 0; b < splitPaths.length; ++b) {
                String path = splitPaths[b];

                if (willTakeArnodeId) {
                    fileArnodeId = Integer.parseInt(path);

                    break;
                }

                if (path.equals("arnodes")) {
                    willTakeArnodeId = true;
                }
            }

            // Save location in the arnode's folder
            String arnodeFolderPath = getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + fileArnodeId + "/";

            String filePath = arnodeFolderPath + fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
            Log.i(LOG_TAG, "> FilePath: " + filePath);

            DownloadTask downloadTask = new DownloadTask(this, fileUrl, filePath);
            // All tasks start at once and run in parallel on the shared executor.
            downloadTask.startDownload();

            this.downloadTasks.add(downloadTask);
        }
    }

    public void doPresentArsceneView() {
        Log.i(LOG_TAG, ">> doPresentArsceneView");

        Intent intent = new Intent(this, ARFArsceneV2Activity.class);
        // The argames travel to the next activity as a JSON string.
        intent.putExtra("targetArgames", this.targetArgames.toString());
        startActivity(intent);

        // This activity finishes so it does not stay in the back stack.
        finish();
    }

    public void downloadFileFinish(boolean isSuccessful, boolean isCancel) {
        Log.i(LOG_TAG, "> downloadFileFinish called");

        if (! isSuccessful) {
            // One failed file marks the whole batch as failed.
            this.targetDownloadIsFailCase = true;
        }

        // Failures and cancellations count as finished too, so the batch always reaches its target
        // count.
        ++this.targetNumOfFilesDownloaded;

        Log.i(LOG_TAG, "> " + (! isSuccessful ? "[FAILED]" : "") + "targetNumOfFiles:" + this.targetNumOfFiles + " targetNumOfFilesDownloaded:" + this.targetNumOfFilesDownloaded);

        // The cancel flag passed on is the one reported by the task that finishes last.
        if (this.targetNumOfFiles == this.targetNumOfFilesDownloaded) {
            this.finishDownloadArnodes(isCancel);
        }
    }

    public void finishDownloadArnodes(boolean isCancel) {
        Log.i(LOG_TAG, "> finishDownloadArnodes called");

        this.hideProgressMask();

        // All Download Completed.

        if (this.targetDownloadIsFailCase && ! isCancel) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("");
            alert.setMessage(resources.getString(R.string.argames_load_error));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    dismissMyView();
                }
            });

            alert.show();
        }
        else {
            if (isCancel) {
                dismissMyView();
            } else {
                // Store Loaded Argames
                AppDelegate appDelegate = (AppDelegate) this.getApplicationContext();

                for (int argameIdx = 0; argameIdx < this.targetArgames.length(); ++argameIdx) {
                    try {
                        JSONObject data = this.targetArgames.getJSONObject(argameIdx);
                        JSONObject argame = data.getJSONObject("Argame");

                        String state = argame.getString("state");
                        // Only argames whose state is "normal" are recorded, but all of them are
                        // still passed to the scene.
                        if (state.equals("normal")) {
                            // A repeated id replaces the earlier stored entry rather than adding a
                            // duplicate.
                            appDelegate.activeReact.addLoadedArgame(data);
                        }
                    } catch (JSONException e) {
                    }
                }

                this.doPresentArsceneView();
            }
        }
    }

    private class DownloadTask {
        private ARFArV2Activity myActivity;
        private String myUrlToDownload;
        private String myFilePath;

        /**
         * The flag is set from the main thread by stopDownload and read by the worker and by the
         * completion callback.
         */
        private boolean isStopDownload = false;

        public DownloadTask(ARFArV2Activity activity, String urlToDownload, String filePath) {
            this.myActivity = activity;
            this.myUrlToDownload = urlToDownload;
            this.myFilePath = filePath;
        }

        public void stopDownload() {
            this.isStopDownload = true;
        }

        public void startDownload() {
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;

                    try {
                        URL url = new URL(myUrlToDownload);

                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();

                        urlConnection.getContentLength();

                        // The stream is read through an 8 KB buffer in 1 KB chunks.
                        InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);
                        OutputStream outputStream = new FileOutputStream(myFilePath);

                        byte[] dataBuffer = new byte[1024];
                        int byteCount;

                        while ((byteCount = inputStream.read(dataBuffer)) != -1) {
                            // The flag is checked before counting and writing, so the chunk read
                            // after a stop is thrown away.
                            if (isStopDownload) {
                                break;
                            }

                            // Several downloads add to the counter at once.
                            synchronized (myActivity) {
                                totalBytesDownloaded += byteCount;
                            }

                            // Each chunk posts a progress refresh to the UI thread.
                            myActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Update Download Process
                                    myActivity.showProgressMask();
                                }
                            });

                            outputStream.write(dataBuffer, 0, byteCount);
                        }

                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();

                        // Check is Download Failed
                        if (! isStopDownload) {
                            result = true;
                        }
                    } catch (Exception e) {
                        // Any exception from the network or from file writing ends the task with
                        // result false.
                        Log.i(LOG_TAG, "DownloadTask > EXCEPTION > " + e.getMessage());
                    }

                    boolean finalResult = result;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A stopped download's partial file is deleted, so the next run finds
                            // it missing and fetches it again.
                            if (isStopDownload) {
                                // Delete File
                                File file = new File(myFilePath);

                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            // This runs on the main thread, so the activity's counters are updated
                            // on that thread alone.
                            myActivity.downloadFileFinish(finalResult, isStopDownload);
                        }
                    });
                }
            });
        }
    }
    //
    // <<< Actions Methods <<<
}
