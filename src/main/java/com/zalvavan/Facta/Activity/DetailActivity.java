/*
 * Shows the details of one argame chosen by the "code" intent extra and lets the user play it,
 * share it, or jump to related argames. onCreate sets up localized resources and the button
 * listeners, then calls loadArgame. loadArgame runs ArgameGetApi, which fetches the record on a
 * background executor while a loading mask is shown. The result is posted back to the main thread,
 * where argameGetFinish stores it in the data field and refreshArgameView rebuilds every view from
 * it. Tapping an item in the related rows calls loadArgame again in this same activity, so code
 * and data always describe the most recently requested argame.
 */
package com.zalvavan.Facta.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalvavan.Facta.AppDelegate;
import com.zalvavan.Facta.Config.API;
import com.zalvavan.Facta.Config.LocaleHelper;
import com.zalvavan.Facta.Config.Utility;
import com.zalvavan.Facta.Framework.Activity.ARFArV2Activity;
import com.zalvavan.Facta.Helper.DataImageView;
import com.zalvavan.Facta.R;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance can show many argames in turn, because related-item taps reload it in place; views
 * are cleared and refilled on each refresh rather than inflated once.
 */
public class DetailActivity extends AppCompatActivity {

    private static String LOG_TAG = "DetailActivity";
    private Context context;
    private Resources resources;
    /**
     * The last non-null fetch result, read by refreshArgameView and showSharePanel. It is expected
     * to hold "Argame" and "Provider" objects and a "category" string, and it may hold
     * "view_count", "providerArgames", "viewedArgames" and "share_url". It stays null until the
     * first fetch succeeds.
     */
    private JSONObject data;
    /**
     * Set by loadArgame before the request starts and passed on by playArgameV2, so play always
     * uses the last requested code.
     */
    private String code;

    /**
     * Compared only against each other in refreshArgameView to pick the download button label, so
     * the values only need to be distinct.
     */
    static final int TAG_DOWNLOAD_STATE_YES = 102;
    static final int TAG_DOWNLOAD_STATE_NO = 103;
    static final int TAG_DOWNLOAD_STATE_UPDATE = 104;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        String strLang = appDelegate.getLang();
        // Any language other than "en" becomes "zh", so "fr", for example, gives "zh".
        strLang = strLang.equals("en") ? strLang : "zh";

        // Every label on this screen is read from these resources rather than from the activity's
        // own, so the text follows the app's language setting.
        context = LocaleHelper.setLocale(this, strLang);
        resources = context.getResources();

        setContentView(R.layout.activity_detail);

        Button downloadCancelButton = findViewById(R.id.cancel_download_btn);
        downloadCancelButton.setText(resources.getString(R.string.general_cancel));

        Button downloadConfirmButton = findViewById(R.id.confirm_download_btn);
        downloadConfirmButton.setText(resources.getString(R.string.general_confirm));

        downloadCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDownloadPanel();
            }
        });

        ImageView backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ImageView shareButton = findViewById(R.id.share_btn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSharePanel();
            }
        });

        // Load Argame API Trigger:
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with a "code" extra. This local variable shadows the field, and loadArgame is what
        // stores the value.
        String code = bundle.getString("code");
        loadArgame(code);
    }

    /**
     * Also called from the removed-argame dialog and before opening the search screen, so every
     * exit plays the slide-back transition.
     */
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
    }

    /**
     * Storing the code before the request lets playArgameV2 use the new code even while the fetch
     * is still running. The auth token comes from the app's active client, and each call starts a
     * new, independent request.
     */
    public void loadArgame(String code) {
        this.code = code;
        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        ArgameGetApi argameGetApi = new ArgameGetApi(this, "YOUR_APP_KEY", appDelegate.activeReact.client.auth, this.code);
        argameGetApi.callApi();
    }

    /**
     * Bundles the request parameters so that callApi can run the blocking call off the main thread
     * and hand the result back to the activity on the main thread.
     */
    private class ArgameGetApi {
        private DetailActivity myActivity;
        private String myAppKey;
        private String myAuth;
        private String myCode;
        public ArgameGetApi (DetailActivity activity, String appKey, String auth, String code) {
            myActivity = activity;
            myAppKey = appKey;
            myAuth = auth;
            myCode = code;
        }
        public void callApi () {
            // This is called on the main thread, because it touches views before any background
            // work starts.
            myActivity.showLoadingMask(myActivity.resources.getString(R.string.loading));

            Executor executor = AppDelegate.getExecutor();
            // A Handler bound to the main looper makes sure argameGetFinish runs on the UI thread,
            // which is the only thread that may change views.
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject result = null;
                    try {
                        // A blocking network call that runs on the executor thread.
                        result = API.argameGet(myActivity, myAppKey, myAuth, myCode);
                    } catch (IOException e) {
                        // An IOException leaves result null, so a network failure reaches
                        // argameGetFinish in the same way as an argame that no longer exists.
                        Log.i(LOG_TAG, "ArgameGetApi > EXCEPTION > " + e.getMessage());
                    }

                    // Copied into a final variable so that the inner Runnable can capture it.
                    final JSONObject finalResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The mask is hidden before the result is handled, for both null and
                            // non-null results.
                            myActivity.hideLoadingMask();
                            myActivity.argameGetFinish(finalResult);
                        }
                    });
                }
            });
        }
    }

    /**
     * A null result shows the removed dialog, and OK leaves the screen; a screen already left
     * shows none. A non-null result replaces the data field that later taps and sharing read.
     */
    public void argameGetFinish (JSONObject result) {
        if (result != null) {
            data = result;
            refreshArgameView();
        } else if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(resources.getString(R.string.argame_removed));
            alertDialog.setMessage(resources.getString(R.string.argame_removed_msg));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onBackPressed();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Rebuilds the whole screen from data. Any JSONException, such as a missing required key, is
     * swallowed and stops the refresh at that point. Views filled before the error keep their new
     * content, and the rest keep whatever they showed before. Text keys use "en" for English and
     * "ct" for every other language.
     */
    public void refreshArgameView () {
        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        String strLang = appDelegate.getLang();
        String textLang = "ct";
        if (strLang.equals("en")) {
            textLang = "en";
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // Worked example for a 1080 px wide screen: itemSpace is 1080/4 = 270, interItemSpace is
        // 270/8 = 33 (integer division), so each related item ends up 303 px wide. That fits about
        // three and a half items across.
        int itemSpace = screenWidth / 4;
        int interItemSpace = itemSpace / 8;
        itemSpace += interItemSpace;

        try {
            JSONObject argame = data.getJSONObject("Argame");
            JSONObject provider = data.getJSONObject("Provider");
            final Button downloadButton = findViewById(R.id.download_btn);
            TextView downloadNaStatement = findViewById(R.id.download_na_statement);

            downloadNaStatement.setText(resources.getString(R.string.download_na));
            // Only "2d" argames show the download button. "3d" and any other category show the
            // not-available statement instead. INVISIBLE keeps the layout space of the hidden
            // view.
            if (data.getString("category").equals("2d")) {
                downloadButton.setVisibility(View.VISIBLE);
                downloadNaStatement.setVisibility(View.INVISIBLE);
            } else if (data.getString("category").equals("3d")) {
                downloadButton.setVisibility(View.INVISIBLE);
                downloadNaStatement.setVisibility(View.VISIBLE);
            } else {
                downloadButton.setVisibility(View.INVISIBLE);
                downloadNaStatement.setVisibility(View.VISIBLE);
            }

            // ===== COVER ==================================
            String cover = argame.getString("cover");
            ImageView coverView = findViewById(R.id.cover);
            // An empty cover URL falls back to the bundled default image. Otherwise the image
            // loads asynchronously on the shared executor.
            if (cover.isEmpty()) {
                coverView.setImageResource(R.drawable.argame_default_image);
            } else {
                Utility.downloadImage(AppDelegate.getExecutor(), coverView, cover);
            }

            // ===== NAME ===================================
            JSONObject name = new JSONObject(argame.getString("name"));
            String strName = name.getString(textLang);
            if (strName.isEmpty()) {
                if (textLang.equals("ct")) {
                    strName = name.getString("en");
                } else if (textLang.equals("en")) {
                    strName = name.getString("ct");
                }
            }

            // ===== DESCRIPTION ============================
            JSONObject description = new JSONObject(argame.getString("description"));
            String strDescription = description.getString(textLang);
            if (strDescription.isEmpty()) {
                if (textLang.equals("ct")) {
                    strDescription = description.getString("en");
                } else if (textLang.equals("en")) {
                    strDescription = description.getString("ct");
                }
            }

            // ===== CATEGORY ===============================
            String strCategory;
            if (data.getString("category").equals("2d")) {
                strCategory = resources.getString(R.string.category_2d);
            } else if (data.getString("category").equals("3d")) {
                strCategory = resources.getString(R.string.category_3d);
            } else {
                strCategory = resources.getString(R.string.category_other);
            }

            // ===== VIEW COUNT =============================
            int view_count = 0;
            // The view count is optional and shows 0 when it is absent.
            if (data.has("view_count")) {
                view_count = data.getInt("view_count");
            }

            TextView categoryText;
            TextView nameText;
            TextView providerNameText;
            TextView descriptionText;
            categoryText = findViewById(R.id.category);
            categoryText.setText(strCategory);
            nameText = findViewById(R.id.argame_name);
            nameText.setText(strName);
            providerNameText = findViewById(R.id.provider_name);
            providerNameText.setText(provider.getString("name"));
            descriptionText = findViewById(R.id.description);
            descriptionText.setText(strDescription);
            TextView viewCountText = findViewById(R.id.view_count);
            // Always uses US grouping, whatever the app language, so 1234567 is shown as
            // "1,234,567".
            viewCountText.setText(NumberFormat.getNumberInstance(Locale.US).format(view_count));

            // ===== DETAIL IMAGE LIST ======================
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout detailImageListLayout = findViewById(R.id.image_list);
            // Cleared first so that reloading another argame does not stack its images after the
            // previous argame's images.
            detailImageListLayout.removeAllViews();
            if (argame.has("imageList")) {
                JSONArray imageList = argame.getJSONArray("imageList");
                for (int i = 0; i < imageList.length(); i++) {
                    JSONObject currImage = imageList.getJSONObject(i);
                    String currImageURL = currImage.getString("url");
                    // Entries with an empty URL are skipped, so no empty image frame is added.
                    if (!currImageURL.isEmpty()) {
                        View layout = inflater.inflate(R.layout.detail_image, null);
                        ImageView img = layout.findViewById(R.id.detail_image);
                        Utility.downloadImage(AppDelegate.getExecutor(), img, currImageURL);
                        detailImageListLayout.addView(layout);
                    }
                }
            }

            final TextView providerOtherTitle = findViewById(R.id.provider_other_title);
            final TextView providerMore = findViewById(R.id.provider_more);
            final HorizontalScrollView providerArgamesScroll = findViewById(R.id.provider_argames);
            final LinearLayout providerArgamesLayout = findViewById(R.id.provider_argames_content);
            final JSONArray providerArgameList;
            // The related list is optional, and a missing list hides the whole provider section.
            if (data.has("providerArgames")) {
                providerArgameList = data.getJSONArray("providerArgames");
            } else {
                providerArgameList = null;
            }

            // Shown only when the list holds an argame other than the current one
            boolean hasOtherProviderArgame = false;
            if (providerArgameList != null && providerArgameList.length() > 0) {
                for (int i = 0; i < providerArgameList.length(); i++) {
                    JSONObject currArgameWrapper = providerArgameList.getJSONObject(i);
                    JSONObject currArgame = currArgameWrapper.getJSONObject("Argame");
                    // Argames are compared by their "code" string, so a list holding only the
                    // current argame counts as empty.
                    if (!argame.getString("code").equals(currArgame.getString("code"))) {
                        hasOtherProviderArgame = true;
                        break;
                    }
                }
            }

            if (!hasOtherProviderArgame) {
                providerOtherTitle.setVisibility(View.GONE);
                providerMore.setVisibility(View.GONE);
                providerArgamesScroll.setVisibility(View.GONE);
            } else {
                providerOtherTitle.setText(provider.getString("name") + " " + resources.getString(R.string.provider_other_argames));
                providerMore.setText(resources.getString(R.string.general_show_more));
                providerMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The provider id is read when the user taps. If it is missing, the
                            // exception is ignored and the tap does nothing.
                            tapProviderView(provider.getString("providerid"));
                        } catch (JSONException e) {
                        }
                    }
                });

                // Cleared before filling, because this method runs again after each related-item
                // reload.
                providerArgamesLayout.removeAllViews();
                for (int i = 0; i < providerArgameList.length(); i++) {
                    JSONObject currArgameWrapper = providerArgameList.getJSONObject(i);
                    JSONObject currArgameData = currArgameWrapper.getJSONObject("Argame");

                    // Skips the current argame so the row lists only the provider's other argames.
                    if (argame.getString("code").equals(currArgameData.getString("code"))) {
                        continue;
                    }

                    String strCurrIcon = currArgameData.getString("icon");

                    JSONObject currName = new JSONObject(currArgameData.getString("name"));
                    String strCurrName = currName.getString(textLang);
                    if (strCurrName.isEmpty()) {
                        if (textLang.equals("ct")) {
                            strCurrName = currName.getString("en");
                        } else if (textLang.equals("en")) {
                            strCurrName = currName.getString("ct");
                        }
                    }

                    // Each item is itemSpace pixels wide, for example 303 px on a 1080 px screen.
                    View layout = inflater.inflate(R.layout.detail_content_item, null);
                    RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(itemSpace, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(itemParams);

                    // A tap reloads this same activity with the tapped code instead of opening a
                    // new detail screen.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                tapContentWrapper(currArgameData.getString("code"));
                            } catch (JSONException e) {
                            }
                        }
                    });

                    final DataImageView img = layout.findViewById(R.id.argame_image);
                    int widthInDp = 20;
                    // Converts 20 dp to pixels for the current density. At density 3.0 this is 60
                    // px, so with itemSpace 303 the icon becomes a 243 px square.
                    int widthInPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, resources.getDisplayMetrics()));
                    RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(itemSpace - widthInPx, itemSpace - widthInPx);
                    img.setLayoutParams(imgParams);
                    img.setClipToOutline(true);
                    if (strCurrIcon.isEmpty()) {
                        img.setImageResource(R.drawable.argame_default_icon);
                    } else {
                        Utility.downloadImage(AppDelegate.getExecutor(), img, strCurrIcon);
                    }

                    TextView nameView = layout.findViewById(R.id.argame_name);
                    nameView.setText(strCurrName);
                    providerArgamesLayout.addView(layout);
                }

                // After refilling, the row scrolls back to its start so a reload does not keep the
                // old scroll position.
                providerArgamesScroll.scrollTo(0, 0);
            }

            // The recently viewed row follows the same steps as the provider row, but it has no
            // show-more link.
            final TextView viewedTitle = findViewById(R.id.viewed_title);
            final HorizontalScrollView viewedArgamesScroll = findViewById(R.id.viewed_argames);
            final LinearLayout viewedArgamesLayout = findViewById(R.id.viewed_argames_content);
            final JSONArray viewedArgameList;
            if (data.has("viewedArgames")) {
                viewedArgameList = data.getJSONArray("viewedArgames");
            } else {
                viewedArgameList = null;
            }

            boolean hasOtherViewedArgame = false;
            if (viewedArgameList != null && viewedArgameList.length() > 0) {
                for (int i = 0; i < viewedArgameList.length(); i++) {
                    JSONObject currArgameWrapper = viewedArgameList.getJSONObject(i);
                    JSONObject currArgame = currArgameWrapper.getJSONObject("Argame");
                    if (!argame.getString("code").equals(currArgame.getString("code"))) {
                        hasOtherViewedArgame = true;
                        break;
                    }
                }
            }

            if (!hasOtherViewedArgame) {
                viewedTitle.setVisibility(View.GONE);
                viewedArgamesScroll.setVisibility(View.GONE);
            } else {
                viewedTitle.setText(resources.getString(R.string.viewed_argames));

                viewedArgamesLayout.removeAllViews();
                for (int i = 0; i < viewedArgameList.length(); i++) {
                    JSONObject currArgameWrapper = viewedArgameList.getJSONObject(i);
                    JSONObject currArgameData = currArgameWrapper.getJSONObject("Argame");

                    if (argame.getString("code").equals(currArgameData.getString("code"))) {
                        continue;
                    }

                    String strCurrIcon = currArgameData.getString("icon");

                    JSONObject currName = new JSONObject(currArgameData.getString("name"));
                    String strCurrName = currName.getString(textLang);
                    if (strCurrName.isEmpty()) {
                        if (textLang.equals("ct")) {
                            strCurrName = currName.getString("en");
                        } else if (textLang.equals("en")) {
                            strCurrName = currName.getString("ct");
                        }
                    }

                    View layout = inflater.inflate(R.layout.detail_content_item, null);
                    RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(itemSpace, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(itemParams);

                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                tapContentWrapper(currArgameData.getString("code"));
                            } catch (JSONException e) {
                            }
                        }
                    });

                    final DataImageView img = layout.findViewById(R.id.argame_image);
                    int widthInDp = 20;
                    int widthInPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, resources.getDisplayMetrics()));
                    RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(itemSpace - widthInPx, itemSpace - widthInPx);
                    img.setLayoutParams(imgParams);
                    img.setClipToOutline(true);
                    if (strCurrIcon.isEmpty()) {
                        img.setImageResource(R.drawable.argame_default_icon);
                    } else {
                        Utility.downloadImage(AppDelegate.getExecutor(), img, strCurrIcon);
                    }

                    TextView nameView = layout.findViewById(R.id.argame_name);
                    nameView.setText(strCurrName);
                    viewedArgamesLayout.addView(layout);
                }
                viewedArgamesScroll.scrollTo(0, 0);
            }

            // Starts as not downloaded. Loaded argames are matched by numeric argameid, and the
            // first match decides the state: the same "launch" value means ready to play, and a
            // different value means an update is needed.
            int tagForDownload = TAG_DOWNLOAD_STATE_NO;
            List <HashMap<String, String>> argames = appDelegate.activeReact.getLoadedArgames();
            for (HashMap<String, String> loadedArgame : argames) {
                int loadedArgameId = Integer.parseInt(loadedArgame.get("argameid"));
                if (loadedArgameId == argame.getInt("argameid")) {
                    if (loadedArgame.get("launch").equals(argame.getString("launch"))) {
                        tagForDownload = TAG_DOWNLOAD_STATE_YES;
                    } else {
                        tagForDownload = TAG_DOWNLOAD_STATE_UPDATE;
                    }
                    break;
                }
            }

            // All three download states call playArgameV2 directly, so only the button label
            // differs between them.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playArgameV2();
                }
            });

            if (tagForDownload == TAG_DOWNLOAD_STATE_YES) {
                downloadButton.setText(resources.getString(R.string.argame_play));
            } else if (tagForDownload == TAG_DOWNLOAD_STATE_UPDATE) {
                downloadButton.setText(resources.getString(R.string.argame_download_update_and_play));
            } else {
                downloadButton.setText(resources.getString(R.string.argame_download_and_play));
            }

            final ScrollView scrollView = findViewById(R.id.detail_scrollview);
            // Scrolls to the top so that a reload through a related item shows the new argame from
            // its start.
            scrollView.scrollTo(0, 0);

        } catch (JSONException e) {
        }
    }

    /**
     * Related-item taps go through reloadDetailView to loadArgame, so a tap follows the same
     * fetch, mask and refresh path as the first load.
     */
    public void tapContentWrapper(String code) {
        reloadDetailView(code);
    }

    public void reloadDetailView(String code) {
        loadArgame(code);
    }

    /**
     * The loading view is given the frame-animation drawable before it is cast and started. This
     * only works if R.drawable.loading is an AnimationDrawable; any other drawable type would
     * throw a ClassCastException.
     */
    private void showLoadingMask(String message) {
        View loadingMask = findViewById(R.id.loadingMask);
        ImageView loading = findViewById(R.id.loading);
        loading.setImageResource(R.drawable.loading);
        ((AnimationDrawable) loading.getDrawable()).start();
        loadingMask.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoadingMask() {
        View loadingMask = findViewById(R.id.loadingMask);
        ImageView loading = findViewById(R.id.loading);
        loadingMask.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    /**
     * Sends the code field to the AR activity. That is the last requested code, even if its fetch
     * has not finished yet.
     */
    public void playArgameV2 () {
        Log.i(LOG_TAG, ">> playArgameV2");
        Intent intent = new Intent(this, ARFArV2Activity.class);
        intent.putExtra("code", code);
        startActivity(intent);
    }

    /**
     * Slides the panel up from an offset equal to its own height to its resting position over 150
     * ms.
     */
    private void showDownloadPanel () {
        ConstraintLayout downloadPanel = findViewById(R.id.download_panel);
        downloadPanel.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, downloadPanel.getHeight(), 0);
        animate.setDuration(150);
        downloadPanel.startAnimation(animate);
    }

    /**
     * Runs a 150 ms translation from the panel's resting position down by its own height, starting
     * right after the panel is set to GONE.
     */
    private void hideDownloadPanel () {
        ConstraintLayout downloadPanel = findViewById(R.id.download_panel);
        downloadPanel.setVisibility(View.GONE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, downloadPanel.getHeight());
        animate.setDuration(150);
        downloadPanel.startAnimation(animate);
    }

    /**
     * The shared text is the "share_url" value with "/en" or "/ct" appended, chosen by the app
     * language. A missing key is ignored, and then no chooser opens.
     */
    private void showSharePanel() {
        try {
            AppDelegate appDelegate = (AppDelegate) getApplicationContext();
            String strLang = appDelegate.getLang();
            strLang = strLang.equals("en") ? strLang : "ct";

            String shareUrl = data.getString("share_url") + "/" + strLang;

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
            startActivity(Intent.createChooser(intent, resources.getString(R.string.share)));

        } catch (JSONException e) {
        }
    }

    /**
     * Opens the search screen filtered by provider, with an empty keyword.
     */
    private void tapProviderView(String providerid) {
        goToSearchViewWithKeyword("", providerid);
    }

    /**
     * The search parameters are stored in static AppDelegate fields before leaving this screen.
     * onBackPressed finishes this activity first. CLEAR_TOP together with SINGLE_TOP brings back
     * an existing HomeActivity in the task and delivers the intent to it instead of creating a new
     * copy. overridePendingTransition(0, 0) turns off the transition animation for that start.
     */
    private void goToSearchViewWithKeyword(String keyword, String providerid) {
        AppDelegate.searchKeyword = keyword;
        AppDelegate.searchProviderid = providerid;

        onBackPressed();

        Intent intent = new Intent (this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        overridePendingTransition(0, 0);
    }

}
