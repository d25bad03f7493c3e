/*
 * Runs the app's home screen. It fetches a home feed off the main thread, builds a horizontal menu
 * and a content area from the feed's banners and named groups, and opens detail or AR screens when
 * items are tapped. A search view pages through results: each page is requested by SearchApi and
 * appended by doSearchFinish, and a keyword history is kept in shared preferences. A QR code, from
 * the camera or from a picked image, is looked up through ArgameGetApi before the AR screen opens.
 * The three inner Api classes share one pattern: show the loading mask, run the request on the
 * shared executor, then post the result to the main thread, where a finish method updates the
 * activity's fields and views.
 */
package com.zalvavan.Facta.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvavan.Facta.AppDelegate;
import com.zalvavan.Facta.Config.API;
import com.zalvavan.Facta.Config.LocaleHelper;
import com.zalvavan.Facta.Config.Utility;
import com.zalvavan.Facta.Framework.Activity.ARFArV2Activity;
import com.zalvavan.Facta.Framework.Config.ARFAPI;
import com.zalvavan.Facta.Helper.DataImageView;
import com.zalvavan.Facta.Helper.SearchResultAdapter;
import com.zalvavan.Facta.R;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemClickListener so that taps on the search result list reach onItemClick;
 * onCreate registers the activity as that list's listener.
 */
public class HomeActivity
        extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Tag for every Log call in the activity and its inner Api classes.
     */
    private static String LOG_TAG = "HomeActivity";

    /**
     * Context returned by LocaleHelper.setLocale for the chosen display language; its resources
     * below supply every visible string.
     */
    private Context context;
    private Resources resources;

    /**
     * Counts onResume calls. The first one comes right after onCreate, which has already called
     * arriveHome, so only later resumes, with a count above zero, ask for a refresh.
     */
    private int activeTimes = 0;
    /**
     * Set by doSearch when a page request is sent and cleared by doSearchFinish or by a new
     * search. While it is set, reaching the end of the list sends no further request.
     */
    private boolean refreshLock = false;
    /**
     * Time in milliseconds of the last home rebuild; 0 means never, which makes arriveHome fetch
     * at once.
     */
    private long lastRefreshTime = 0;
    /**
     * Last home feed reply, read by refreshHome, showHomeContentMain and showHomeContentList. It
     * is null when the request failed.
     */
    private JSONObject homeData;
    /**
     * The current search. Either value may be empty, but refreshSearch and doSearch do nothing
     * when both are. SearchApi compares its own copies with these to drop replies to an earlier
     * query.
     */
    private String searchKeyword, searchProviderid;
    /**
     * Next page to request. It starts at 1, is reset by refreshSearch and is raised by
     * doSearchFinish after each parsed reply.
     */
    private int pagenum = 1;
    /**
     * Turned false by the first empty page, so paging stops until refreshSearch resets it.
     */
    private boolean hasNextPage = true;
    private SearchResultAdapter searchResultAdapter;

    /**
     * Rows shown by the search list. Each map holds targetValue, itemName, providerName and
     * imageUrl. A single empty map is added when a search finds nothing, and onItemClick ignores
     * it. The adapter is built on this same list, so it is cleared and filled in place, followed
     * by notifyDataSetChanged.
     */
    ArrayList<HashMap<String,Object>> searchResult=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the locale and label texts, wires every listener, sets up the search list and its
        // paging, starts the home fetch, and follows any code left pending in
        // AppDelegate.targetArcode.
        super.onCreate(savedInstanceState);

        AppDelegate appDelegate = (AppDelegate) this.getApplicationContext();
        String displayLang = appDelegate.getLang();
        // Any stored language other than "en" is displayed with the "zh" locale.
        if (displayLang.equals("en")) {
            displayLang = "en";
        } else {
            displayLang = "zh";
        }
        // The layout is inflated only after the locale is set, and all text below is read through
        // these localized resources.
        this.context = LocaleHelper.setLocale(this, displayLang);
        this.resources = this.context.getResources();

        setContentView(R.layout.activity_home);

        EditText searchBox = findViewById(R.id.search_box);
        searchBox.setHint(this.resources.getString(R.string.argame_search_keyword));

        Button btnUsage = findViewById(R.id.infobtn_usage);
        btnUsage.setText(this.resources.getString(R.string.info_usage));

        Button btnFaq = findViewById(R.id.infobtn_faq);
        btnFaq.setText(this.resources.getString(R.string.info_faq));

        Button btnPrivacy = findViewById(R.id.infobtn_privacy);
        btnPrivacy.setText(this.resources.getString(R.string.info_privacy));

        Button btnContact = findViewById(R.id.infobtn_contact);
        btnContact.setText(this.resources.getString(R.string.info_contact));

        // The version label is the localized word followed by a fixed number.
        String verText= this.resources.getString(R.string.general_version);
        TextView tv_ver=findViewById(R.id.version);
        tv_ver.setText(verText+" 1.0");

        Button btnSearchHistoryClear = findViewById(R.id.search_history_clear_btn);
        btnSearchHistoryClear.setText(this.resources.getString(R.string.argame_search_keyword_clear_history));

        Button btnScan = findViewById(R.id.scan_scan_btn);
        btnScan.setText(this.resources.getString(R.string.scan_scan));

        Button btnFile = findViewById(R.id.scan_file_btn);
        btnFile.setText(this.resources.getString(R.string.scan_file));

        // A new instance starts its resume count at zero, so the first onResume does not repeat
        // the fetch that onCreate starts.
        this.activeTimes = 0;

        {
            // The scan button only opens the panel; the panel's own buttons start a camera scan or
            // an image pick.
            final RelativeLayout scanBtn = findViewById(R.id.scan_button);
            scanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScanPanel();
                }
            });

            final RelativeLayout userBtn = findViewById(R.id.user_button);
            userBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUserView();
                }
            });

            final ImageView settingBtn = findViewById(R.id.setting_btn);
            settingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingPanel();
                }
            });

            // Tapping the mask behind the setting panel closes the panel.
            final RelativeLayout settingpanelMask = findViewById(R.id.setting_panel_mask);
            settingpanelMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSettingPanel();
                }
            });

            // The button for the active language gets the "on" background and white text; the
            // other gets the "off" background and grey text.
            final Button chiBtn = findViewById(R.id.langbtn_chi);
            final Button engBtn = findViewById(R.id.langbtn_eng);
            // Only the button for the other language gets a click listener, so tapping the active
            // one does nothing. A stored language that is neither "zh" nor "en" leaves both
            // buttons unstyled and without a listener.
            if (appDelegate.getLang().equals("zh")) {
                chiBtn.setBackgroundResource(R.drawable.lang_button_on);
                chiBtn.setTextColor(Color.parseColor("#ffffff"));
                engBtn.setBackgroundResource(R.drawable.lang_button_off);
                engBtn.setTextColor(Color.parseColor("#404040"));
                engBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeLang("en");
                    }
                });
            } else if (appDelegate.getLang().equals("en")) {
                engBtn.setBackgroundResource(R.drawable.lang_button_on);
                engBtn.setTextColor(Color.parseColor("#ffffff"));
                chiBtn.setBackgroundResource(R.drawable.lang_button_off);
                chiBtn.setTextColor(Color.parseColor("#404040"));
                chiBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeLang("zh");
                    }
                });
            }

            // Each info button passes a type string, which showInfoWebPanel turns into a page path
            // under the current language code.
            btnUsage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoWebPanel("usage");
                }
            });

            btnFaq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoWebPanel("faq");
                }
            });

            btnPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoWebPanel("privacy");
                }
            });

            btnContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoWebPanel("contact");
                }
            });

            final ImageView infoWebPanelCloseBtn = findViewById(R.id.info_web_panel_close_btn);
            infoWebPanelCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideInfoWebPanel();
                }
            });

            // Closing the search view only hides it; the results and query are kept until the next
            // search replaces them.
            final ImageView closeSearchBtn = findViewById(R.id.close_search_btn);
            closeSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSearchView();
                }
            });

            btnSearchHistoryClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSearchHistory();
                }
            });

            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goScanQRCode();
                }
            });

            btnFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goChooseFile();
                }
            });

            // Tapping outside the scan panel closes it without scanning.
            final RelativeLayout scanPanelMask = findViewById(R.id.scan_panel_mask);
            scanPanelMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideScanPanel();
                }
            });

            // The history list shows while the search box has focus and hides when focus leaves.
            // callSearch clears focus, so the history closes whenever a search starts.
            searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showSearchHistoryView();
                    } else {
                        hideSearchHistoryView();
                    }
                }
            });

            searchBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter starts a search. The keyboard is hidden first,
                    // then the trimmed text goes to callSearch with no provider filter. Returning
                    // true consumes that event; every other key event returns false and passes
                    // through.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        String searchKeyword = searchBox.getText().toString().trim();
                        callSearch(searchKeyword, "");
                        return true;
                    } else {
                        return false;
                    }
                }

            });


        }

        // The adapter wraps the same searchResult list that doSearchFinish appends to and
        // refreshSearch clears.
        this.searchResultAdapter=new SearchResultAdapter(this,this.resources,this.searchResult);
        ListView searchResults = findViewById(R.id.search_result_list);
        searchResults.setAdapter(this.searchResultAdapter);
        searchResults.setOnItemClickListener(this);
        // Reaching the last row asks for the next page. The same guards as doSearch's are checked
        // first, so that a list already at its end does not slide the search view in again.
        searchResults.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!refreshLock && hasNextPage && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    doSearch();
                }
            }
        });

        // First home fetch. The onResume that follows skips its own call because activeTimes is
        // still 0.
        this.arriveHome();

        // A code left in the static AppDelegate.targetArcode opens its detail screen once;
        // clearing the field stops a later creation of this activity from opening it again.
        if (AppDelegate.targetArcode!=null) {
            this.goToDetailView(AppDelegate.targetArcode);
            AppDelegate.targetArcode=null;
        }
    }

    @Override
    public void onResume() {
        // Refreshes the home feed when returning to this screen, within arriveHome's 30-minute
        // rule, and runs a search handed over through the static AppDelegate.searchKeyword and
        // searchProviderid. Either may be null and is then passed as an empty string. Both are
        // cleared so the handed-over search runs only once.
        super.onResume();

        if (activeTimes>0) {
            arriveHome();
        }
        ++activeTimes;

        if (AppDelegate.searchKeyword!=null||AppDelegate.searchProviderid!=null) {
            this.callSearch(AppDelegate.searchKeyword!=null?AppDelegate.searchKeyword:"",AppDelegate.searchProviderid!=null?AppDelegate.searchProviderid:"");
            AppDelegate.searchKeyword=null;
            AppDelegate.searchProviderid=null;
        }
    }

    /**
     * The override does not call super, so the Back key does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Fetches the home feed when no rebuild has happened yet or the last one was more than 30 * 60
     * * 1000 = 1,800,000 ms (30 minutes) ago; otherwise the current screen is kept. refreshHome
     * stamps the time even when the feed is null, so after a failed fetch the next try from here
     * also waits out the interval.
     */
    public void arriveHome() {
        if (lastRefreshTime == 0 || (System.currentTimeMillis() - lastRefreshTime) > 30 * 60 * 1000) {
            (new HomeGetApi(this, "YOUR_APP_KEY")).callApi();
        }
    }

    /**
     * Called on the main thread by HomeGetApi with the reply, or with null after an IOException.
     * The reply replaces homeData, and the menu and content are rebuilt from it.
     */
    public void homeGetFinish(JSONObject homeData) {
        this.homeData = homeData;
        this.refreshHome();
    }

    public void refreshHome() {
        // The time is stamped before anything is built, so arriveHome's 30-minute window starts
        // here whether or not the feed holds data.
        this.lastRefreshTime = System.currentTimeMillis();

        LinearLayout scrollMenu = findViewById(R.id.home_menu_content);
        scrollMenu.removeAllViews();

        // The two reads whose results are dropped still throw when their key is absent. In that
        // case the catch leaves namedArgames null, and only the home item is added to the menu.
        JSONArray namedArgames = null;
        if (this.homeData != null) {
            try {
                this.homeData.getJSONArray("banners");
                this.homeData.getJSONArray("highlightedArgames");
                namedArgames = this.homeData.getJSONArray("namedArgames");
            } catch (JSONException e) {
            }
        }

        // The home item is always added first, at menu index 0. refreshScrollMenu and
        // showHomeContentList depend on this position.
        LayoutInflater inflater = LayoutInflater.from(this);
        View homeMenuItem = inflater.inflate(R.layout.home_menu_item, null);
        TextView homeMenuText = homeMenuItem.findViewById(R.id.menu_item_text);
        homeMenuText.setText(this.resources.getString(R.string.home_menu_home));
        homeMenuText.setTypeface(Typeface.DEFAULT);
        homeMenuText.setBackground(null);
        homeMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHomeContentMain();
            }
        });
        scrollMenu.addView(homeMenuItem);

        if (namedArgames != null && namedArgames.length() > 0) {
            for (int i = 0; i < namedArgames.length(); ++i) {
                try {
                    String menuName = namedArgames.getJSONObject(i).getString("name");
                    // Only the group names "hit" and "latest" get localized labels; any other name
                    // from the server is shown exactly as sent.
                    if (menuName.equals("hit")) {
                        menuName = this.resources.getString(R.string.home_menu_hit);
                    } else if (menuName.equals("latest")) {
                        menuName = this.resources.getString(R.string.home_menu_latest);
                    }

                    View menuItem = inflater.inflate(R.layout.home_menu_item, null);
                    TextView menuText = menuItem.findViewById(R.id.menu_item_text);
                    menuText.setText(menuName);
                    menuText.setTypeface(Typeface.DEFAULT);
                    menuText.setBackground(null);
                    // the tag holds the index into namedArgames
                    menuItem.setTag(Integer.valueOf(i));
                    // The menu item for group i opens showHomeContentList(i), which highlights
                    // menu child i + 1 because the home item occupies child 0.
                    menuItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHomeContentList((Integer) v.getTag());
                        }
                    });
                    scrollMenu.addView(menuItem);
                } catch (JSONException e) {
                }
            }
        }

        // After every rebuild the main content is shown with the home item highlighted.
        this.showHomeContentMain();
    }

    /**
     * Bolds the child at selectedIndex and gives it the selected background, and resets every
     * other child. An index outside the range leaves all items plain. The cast requires the root
     * view of home_menu_item to be a RelativeLayout.
     */
    public void refreshScrollMenu(int selectedIndex) {
        LinearLayout scrollMenu = findViewById(R.id.home_menu_content);
        for (int i = 0; i < scrollMenu.getChildCount(); ++i) {
            RelativeLayout scrollMenuItem = (RelativeLayout) scrollMenu.getChildAt(i);
            TextView scrollMenuText = scrollMenuItem.findViewById(R.id.menu_item_text);
            scrollMenuText.setTypeface(i == selectedIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            if (i == selectedIndex) {
                scrollMenuText.setBackgroundResource(R.drawable.home_menu_item_selected);
            } else {
                scrollMenuText.setBackground(null);
            }
        }
    }

    /**
     * Builds the main content (first banner, highlighted row, and the hit and latest rows) and
     * replaces whatever the scroll view held.
     */
    public void showHomeContentMain() {
        this.refreshScrollMenu(0);

        ScrollView barsView = findViewById(R.id.home_content_scroll_view);
        barsView.removeAllViews();

        AppDelegate appDelegate = (AppDelegate) this.getApplicationContext();
        // Server text is keyed "en" for English and "ct" for every other language, e.g. "image_ct"
        // for a banner or name["ct"] for an item.
        final String langCode = appDelegate.getLang().equals("en") ? "en" : "ct";

        JSONArray banners = null;
        JSONArray highlightedArgames = null;
        JSONArray namedArgames = null;
        // All three arrays are read in one try. A missing "banners" leaves the other two null as
        // well, hiding every section; a missing "highlightedArgames" leaves namedArgames null.
        if (this.homeData != null) {
            try {
                banners = this.homeData.getJSONArray("banners");
                highlightedArgames = this.homeData.getJSONArray("highlightedArgames");
                namedArgames = this.homeData.getJSONArray("namedArgames");
            } catch (JSONException e) {
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: on a screen 1080 pixels wide the column is 1080 / 4 = 270 and each item is 270
        // + 270 / 8 = 270 + 33 = 303 pixels wide, so about 3.5 items fit across a row.
        int argameVerticalWidth = displayMetrics.widthPixels / 4;
        int argameVerticalItemWidth = argameVerticalWidth + (argameVerticalWidth / 8);

        LayoutInflater inflater = LayoutInflater.from(this);
        View mainView = inflater.inflate(R.layout.home_content_main, null);
        {
            DataImageView banner = mainView.findViewById(R.id.banner);
            // Only the first banner is used here; showHomeContentList picks others by menu
            // position. A missing array, an empty array, or an empty image value for the language
            // hides the banner view.
            if (banners == null || banners.length() == 0) {
                banner.setVisibility(View.GONE);
            } else {
                try {
                    JSONObject currBanner = banners.getJSONObject(0);

                    String currBannerImage = currBanner.getString("image_" + langCode);
                    if (currBannerImage.isEmpty()) {
                        banner.setVisibility(View.GONE);
                    } else {
                        Utility.downloadImage(AppDelegate.getExecutor(), banner, currBannerImage);

                        // The target type and value are stored on the view itself so that
                        // tapHomeBanner can read them from the tapped view.
                        banner.targetType = currBanner.getString("app_target");
                        banner.targetValue = currBanner.getString("app_value");
                        banner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tapHomeBanner(v);
                            }
                        });
                    }
                } catch (JSONException e) {
                }
            }

            TextView highlightedArgameCaption = mainView.findViewById(R.id.highlighted_argames_caption);
            HorizontalScrollView highlightedArgameContainer = mainView.findViewById(R.id.highligted_argames);
            LinearLayout highlightedArgame = mainView.findViewById(R.id.highligted_argames_content);
            if (highlightedArgames == null || highlightedArgames.length() == 0) {
                highlightedArgameCaption.setVisibility(View.GONE);
                highlightedArgameContainer.setVisibility(View.GONE);
            } else {
                highlightedArgameCaption.setText(this.resources.getString(R.string.home_highlighted) + " AR");
                highlightedArgame.removeAllViews();
                for (int i = 0; i < highlightedArgames.length(); ++i) {
                    // Each entry has its own try, so a malformed entry is skipped and the rest of
                    // the row is still added.
                    try {
                        // Each entry wraps its data in an "Argame" object whose "name" is itself a
                        // JSON string keyed by language, so it is parsed a second time.
                        final JSONObject currArgameData = highlightedArgames.getJSONObject(i).getJSONObject("Argame");
                        String currArgameImage = currArgameData.getString("icon");
                        JSONObject currArgameName = new JSONObject(currArgameData.getString("name"));
                        String currArgameNameStr = currArgameName.getString(langCode);
                        // An empty name in the display language falls back to the other language.
                        // For example, with langCode "ct" and {"ct":"","en":"Cat"}, "Cat" is
                        // shown. A missing key throws and skips the entry.
                        if (currArgameNameStr.isEmpty()) {
                            if (langCode.equals("ct")) {
                                currArgameNameStr = currArgameName.getString("en");
                            } else if (langCode.equals("en")) {
                                currArgameNameStr = currArgameName.getString("ct");
                            }
                        }

                        View currArgameItem = inflater.inflate(R.layout.home_content_main_item, null);
                        {
                            RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(argameVerticalItemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            currArgameItem.setLayoutParams(itemParams);

                            currArgameItem.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        tapContentWrapper(currArgameData.getString("code"));
                                    } catch (JSONException e) {
                                    }
                                }
                            });

                            DataImageView argameImage = currArgameItem.findViewById(R.id.argame_image);
                            {
                                DisplayMetrics metrics = resources.getDisplayMetrics();
                                // The image is a square 20dp narrower than its item. At a density
                                // of 3, 20dp is 60px, so a 303px item holds a 243px image.
                                int paddingPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
                                int imageWidth = argameVerticalItemWidth - paddingPx;

                                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
                                argameImage.setLayoutParams(imageParams);
                                argameImage.setClipToOutline(true);

                                // An empty icon value uses the bundled default icon; otherwise the
                                // image is downloaded on the shared executor.
                                if (currArgameImage.isEmpty()) {
                                    argameImage.setImageResource(R.drawable.argame_default_icon);
                                } else {
                                    Utility.downloadImage(AppDelegate.getExecutor(), argameImage, currArgameImage);
                                }

                                TextView argameName = currArgameItem.findViewById(R.id.argame_name);
                                argameName.setText(currArgameNameStr);

                                highlightedArgame.addView(currArgameItem);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            TextView hitArgameCaption = mainView.findViewById(R.id.hit_argames_caption);
            HorizontalScrollView hitArgameContainer = mainView.findViewById(R.id.hit_argames);
            LinearLayout hitArgame = mainView.findViewById(R.id.hit_argames_content);
            TextView latestArgameCaption = mainView.findViewById(R.id.latest_argames_caption);
            HorizontalScrollView latestArgameContainer = mainView.findViewById(R.id.latest_argames);
            LinearLayout latestArgame = mainView.findViewById(R.id.latest_argames_content);
            // Both named rows hide together only when namedArgames is missing or empty. If the
            // array exists but has no "hit" or no "latest" group, that row keeps its caption and
            // stays empty.
            if (namedArgames == null || namedArgames.length() == 0) {
                hitArgameCaption.setVisibility(View.GONE);
                hitArgameContainer.setVisibility(View.GONE);
                latestArgameCaption.setVisibility(View.GONE);
                latestArgameContainer.setVisibility(View.GONE);
            } else {
                hitArgameCaption.setText(this.resources.getString(R.string.home_menu_hit) + " AR");
                hitArgame.removeAllViews();

                latestArgameCaption.setText(this.resources.getString(R.string.home_menu_latest) + " AR");
                latestArgame.removeAllViews();

                // Only groups named "hit" and "latest" are drawn here. Other groups still get menu
                // items and are reached through showHomeContentList. Two groups with the same name
                // both add their items to the same row.
                for (int i = 0; i < namedArgames.length(); ++i) {
                    try {
                        JSONObject currNamedArgame = namedArgames.getJSONObject(i);
                        String currNamedArgameName = currNamedArgame.getString("name");
                        JSONArray currNamedArgameArgames = currNamedArgame.getJSONArray("argames");

                        // The name and argames array are read before this test, so a group lacking
                        // either one is skipped by the outer catch even if it would not be drawn.
                        if (!currNamedArgameName.equals("hit") && !currNamedArgameName.equals("latest")) {
                            continue;
                        }

                        for (int j = 0; j < currNamedArgameArgames.length(); ++j) {
                            // Entries have their own try inside the group's try, so one bad entry
                            // drops only itself, not the rest of its group.
                            try {
                                final JSONObject currArgameData = currNamedArgameArgames.getJSONObject(j).getJSONObject("Argame");
                                String currArgameImage = currArgameData.getString("icon");
                                JSONObject currArgameName = new JSONObject(currArgameData.getString("name"));
                                String currArgameNameStr = currArgameName.getString(langCode);
                                if (currArgameNameStr.isEmpty()) {
                                    if (langCode.equals("ct")) {
                                        currArgameNameStr = currArgameName.getString("en");
                                    } else if (langCode.equals("en")) {
                                        currArgameNameStr = currArgameName.getString("ct");
                                    }
                                }

                                View currArgameItem = inflater.inflate(R.layout.home_content_main_item, null);
                                {
                                    RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(argameVerticalItemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    currArgameItem.setLayoutParams(itemParams);

                                    currArgameItem.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                tapContentWrapper(currArgameData.getString("code"));
                                            } catch (JSONException e) {
                                            }
                                        }
                                    });

                                    DataImageView argameImage = currArgameItem.findViewById(R.id.argame_image);
                                    {
                                        DisplayMetrics metrics = resources.getDisplayMetrics();
                                        int paddingPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
                                        int imageWidth = argameVerticalItemWidth - paddingPx;

                                        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
                                        argameImage.setLayoutParams(imageParams);
                                        argameImage.setClipToOutline(true);

                                        if (currArgameImage.isEmpty()) {
                                            argameImage.setImageResource(R.drawable.argame_default_icon);
                                        } else {
                                            Utility.downloadImage(AppDelegate.getExecutor(), argameImage, currArgameImage);
                                        }

                                        TextView argameName = currArgameItem.findViewById(R.id.argame_name);
                                        argameName.setText(currArgameNameStr);

                                        // The row is chosen by the group name checked above, so
                                        // every item lands in either the hit or the latest row.
                                        if (currNamedArgameName.equals("hit")) {
                                            hitArgame.addView(currArgameItem);
                                        } else if (currNamedArgameName.equals("latest")) {
                                            latestArgame.addView(currArgameItem);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            barsView.addView(mainView);
        }
    }

    /**
     * Shows one named group as a vertical list that includes provider names, under a banner chosen
     * by menu position.
     */
    public void showHomeContentList(int index) {
        // Menu child 0 is the home item, so group index i sits at menu position i + 1.
        int scrollMenuIndex = index + 1;

        this.refreshScrollMenu(scrollMenuIndex);

        ScrollView barsView = findViewById(R.id.home_content_scroll_view);
        barsView.removeAllViews();

        AppDelegate appDelegate = (AppDelegate) this.getApplicationContext();
        final String langCode = appDelegate.getLang().equals("en") ? "en" : "ct";

        JSONArray banners = null;
        JSONArray namedArgames = null;
        // There is no null check on homeData here. Menu items that lead here exist only when
        // refreshHome read namedArgames from a non-null homeData, and refreshHome rebuilds the
        // menu whenever homeData is replaced.
        try {
            banners = this.homeData.getJSONArray("banners");
            namedArgames = this.homeData.getJSONArray("namedArgames");
        } catch (JSONException e) {
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View listView = inflater.inflate(R.layout.home_content_sub, null);
        {
            DataImageView banner = listView.findViewById(R.id.banner);
            if (banners == null || banners.length() == 0) {
                banner.setVisibility(View.GONE);
            } else {
                try {
                    // Wraps the menu position around the banner count, like a modulo. For example,
                    // with 3 banners, group index 4 is menu position 5 and uses banner 5 - 3 = 2,
                    // while group index 0 uses banner 1.
                    int bannerIndex = scrollMenuIndex;
                    while (bannerIndex >= banners.length()) {
                        bannerIndex -= banners.length();
                    }
                    JSONObject currBanner = banners.getJSONObject(bannerIndex);
                    String currBannerImage = currBanner.getString("image_" + langCode);
                    if (currBannerImage.isEmpty()) {
                        banner.setVisibility(View.GONE);
                    } else {
                        Utility.downloadImage(AppDelegate.getExecutor(), banner, currBannerImage);

                        banner.targetType = currBanner.getString("app_target");
                        banner.targetValue = currBanner.getString("app_value");
                        banner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tapHomeBanner(v);
                            }
                        });
                    }
                } catch (JSONException e) {
                }
            }

            LinearLayout listViewContent = listView.findViewById(R.id.list_argames_content);
            listViewContent.removeAllViews();
            // One try covers the whole loop, so the first malformed entry ends the list and later
            // entries are not shown. This differs from showHomeContentMain, where each entry is
            // caught separately.
            try {
                JSONArray currItemArgames = namedArgames.getJSONObject(index).getJSONArray("argames");

                for (int j = 0; j < currItemArgames.length(); ++j) {
                    JSONObject currArgameSetData = currItemArgames.getJSONObject(j);
                    final JSONObject currArgameData = currArgameSetData.getJSONObject("Argame");
                    // Each entry also carries a "Provider" object whose "name" is shown with the
                    // item. An entry without one throws and ends the list here.
                    JSONObject currArgameProviderData = currArgameSetData.getJSONObject("Provider");

                    String currArgameImage = currArgameData.getString("icon");
                    JSONObject currArgameName = new JSONObject(currArgameData.getString("name"));
                    String currArgameNameStr = currArgameName.getString(langCode);
                    if (currArgameNameStr.isEmpty()) {
                        if (langCode.equals("ct")) {
                            currArgameNameStr = currArgameName.getString("en");
                        } else if (langCode.equals("en")) {
                            currArgameNameStr = currArgameName.getString("ct");
                        }
                    }

                    View currArgameItem = inflater.inflate(R.layout.home_content_sub_item, null);
                    {
                        currArgameItem.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    tapContentWrapper(currArgameData.getString("code"));
                                } catch (JSONException e) {
                                }
                            }
                        });

                        DataImageView argameImage = currArgameItem.findViewById(R.id.argame_image);
                        {
                            argameImage.setClipToOutline(true);

                            if (currArgameImage.isEmpty()) {
                                argameImage.setImageResource(R.drawable.argame_default_icon);
                            } else {
                                Utility.downloadImage(AppDelegate.getExecutor(), argameImage, currArgameImage);
                            }

                            TextView argameProvider = currArgameItem.findViewById(R.id.provider_name);
                            argameProvider.setText(currArgameProviderData.getString("name"));

                            TextView argameName = currArgameItem.findViewById(R.id.argame_name);
                            argameName.setText(currArgameNameStr);

                            listViewContent.addView(currArgameItem);
                        }
                    }
                }
            } catch (JSONException e) {
            }

            barsView.addView(listView);
        }
    }

    /**
     * Handles a banner tap. Type "argame" opens the detail screen for targetValue; "web" and
     * "webext" both hand targetValue to an external viewer; any other type does nothing.
     */
    public void tapHomeBanner(View v) {
        DataImageView banner = (DataImageView) v;

        if (banner.targetType.equals("argame")) {
            this.goToDetailView(banner.targetValue);
        } else if (banner.targetType.equals("web") || banner.targetType.equals("webext")) {
            this.openExternalWeb(banner.targetValue);
        }
    }

    public void tapContentWrapper(String code) {
        this.goToDetailView(code);
    }

    /**
     * Shared by banners, home items, search results and the pending code from onCreate. The code
     * travels as the extra "code", with slide transitions.
     */
    public void goToDetailView(String code) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("code", code);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_to_1, R.anim.slide_to_2);
    }

    /**
     * Hands the URL to whichever installed app handles ACTION_VIEW for it.
     */
    public void openExternalWeb(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void goToArView(String code) {
    }

    /**
     * Starts the frame animation each time the mask is shown and shows the mask and the indicator
     * together. Every Api class calls this before its request and hides the mask when the reply is
     * posted.
     */
    private void showLoadingMask(String text) {
        View loadingMaskBlock = findViewById(R.id.loadingMask);
        ImageView loadingIndicator = findViewById(R.id.loading);
        {
            loadingIndicator.setImageResource(R.drawable.loading);
            ((AnimationDrawable) loadingIndicator.getDrawable()).start();
        }

        loadingMaskBlock.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void hideLoadingMask() {
        View loadingMaskBlock = findViewById(R.id.loadingMask);
        ImageView loadingIndicator = findViewById(R.id.loading);

        loadingMaskBlock.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * The panel is made visible, then slides up from one panel height below its place over 150 ms.
     * The other panels use the same pattern.
     */
    private void showSettingPanel() {
        final ConstraintLayout settingPanel=findViewById(R.id.setting_panel);
        settingPanel.setVisibility(View.VISIBLE);

        TranslateAnimation menuAnimation = new TranslateAnimation(0,0,settingPanel.getHeight(),0);
        menuAnimation.setDuration(150);
        settingPanel.startAnimation(menuAnimation);
    }

    /**
     * The panel is set to GONE at once, then given a 150 ms animation downward by its height.
     */
    private void hideSettingPanel() {
        final ConstraintLayout settingPanel=findViewById(R.id.setting_panel);
        settingPanel.setVisibility(View.GONE);

        TranslateAnimation menuAnimation = new TranslateAnimation(0,0,0,settingPanel.getHeight());
        menuAnimation.setDuration(150);
        settingPanel.startAnimation(menuAnimation);
    }

    /**
     * The new language goes to AppDelegate.doChangeLang. The activity is then finished and
     * restarted with its own intent and no transition, so onCreate runs again and reads every
     * string in the new language.
     */
    private void changeLang(String lang) {
        AppDelegate appDelegate = (AppDelegate) this.getApplicationContext();
        appDelegate.doChangeLang(lang);

        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
    }

    /**
     * Picks a page path from the type and the language code; an unknown type loads the site root.
     * The URL is logged before loading.
     */
    private void showInfoWebPanel(String type) {
        AppDelegate appDelegate = (AppDelegate) this.getApplicationContext();
        final String langCode = appDelegate.getLang().equals("en") ? "en" : "ct";

        String webUrl = "https://www.arapp.example/";
        if (type.equals("usage")) {
            webUrl = "https://www.arapp.example/" + langCode + "/usage";
        } else if (type.equals("faq")) {
            webUrl = "https://www.arapp.example/" + langCode + "/faq";
        } else if (type.equals("privacy")) {
            webUrl = "https://www.arapp.example/" + langCode + "/privacy";
        } else if (type.equals("contact")) {
            webUrl = "https://www.arapp.example/" + langCode + "/contact";
        }
        Log.i(LOG_TAG, ">>> url: " + webUrl);

        final WebView webView = findViewById(R.id.info_web_view);
        // Returning false from shouldOverrideUrlLoading keeps link navigation inside this WebView
        // rather than handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(webUrl);

        final ConstraintLayout infoWebPanel = findViewById(R.id.info_web_panel);
        infoWebPanel.setVisibility(View.VISIBLE);

        TranslateAnimation menuAnimation = new TranslateAnimation(0, 0, infoWebPanel.getHeight(), 0);
        menuAnimation.setDuration(150);
        infoWebPanel.startAnimation(menuAnimation);
    }

    private void hideInfoWebPanel() {
        final ConstraintLayout infoWebPanel = findViewById(R.id.info_web_panel);
        infoWebPanel.setVisibility(View.GONE);

        TranslateAnimation menuAnimation = new TranslateAnimation(0, 0, 0, infoWebPanel.getHeight());
        menuAnimation.setDuration(150);
        infoWebPanel.startAnimation(menuAnimation);
    }

    /**
     * Rebuilds the history list from preferences each time it is shown, in stored order (newest
     * first), and scrolls back to the top.
     */
    private void showSearchHistoryView() {
        RelativeLayout historyView=findViewById(R.id.search_history_view);
        historyView.setVisibility(View.VISIBLE);

        LinearLayout keywordsContent=findViewById(R.id.search_history_content);
        keywordsContent.removeAllViews();

        // History is a JSON array of strings stored under "keywords" in the private "FactaPrefs"
        // file. refreshSearch writes it and clearSearchHistory removes it.
        SharedPreferences sharedPreferences=this.getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE);
        ArrayList<String> keywords;
        if (sharedPreferences.contains("keywords")) {
            String keywordsJson=sharedPreferences.getString("keywords",null);
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();

            keywords=gson.fromJson(keywordsJson,type);
        } else {
            keywords=new ArrayList<String>();
        }

        if (keywords.size()>0) {
            LayoutInflater inflater = LayoutInflater.from(this);

            for (final String currKeyword:keywords) {
                View keywordView = inflater.inflate(R.layout.search_keyword, null);
                TextView keywordText=keywordView.findViewById(R.id.keyword);
                keywordText.setText(currKeyword);
                // Tapping a keyword hides the keyboard and searches it with no provider filter.
                keywordView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        callSearch(currKeyword,"");
                    }
                });
                keywordsContent.addView(keywordView);
            }
        }

        ScrollView historyContentScrollView=findViewById(R.id.search_history_content_scrollview);
        historyContentScrollView.scrollTo(0,0);
    }

    private void hideSearchHistoryView() {
        RelativeLayout historyView=findViewById(R.id.search_history_view);
        historyView.setVisibility(View.GONE);
    }

    /**
     * Every search starts here. The box shows the keyword, focus is dropped (which hides the
     * history view), the query fields are replaced, and refreshSearch starts again from page 1.
     */
    public void callSearch(String keyword,String providerid) {
        EditText searchBox = findViewById(R.id.search_box);
        searchBox.setText(keyword);
        searchBox.clearFocus();
        this.searchKeyword=keyword;
        this.searchProviderid=providerid;
        this.refreshSearch();
    }

    private void refreshSearch() {
        // With both fields empty nothing happens, and the previous results stay on screen.
        if (searchKeyword.isEmpty()&&searchProviderid.isEmpty()) return;

        {
            this.searchResult.clear();
            this.searchResultAdapter.notifyDataSetChanged();
        }

        this.pagenum=1;
        this.hasNextPage=true;
        // Clearing the lock lets the new first page be sent while a reply to an older query may
        // still be pending. SearchApi drops that reply when its keyword, provider or page no
        // longer match.
        this.refreshLock=false;

        // Searches by provider only, with an empty keyword, are not recorded in the history.
        if (!this.searchKeyword.isEmpty()) {
            SharedPreferences sharedPreferences=this.getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE);

            ArrayList<String> keywords;
            if (sharedPreferences.contains("keywords")) {
                String keywordsJson=sharedPreferences.getString("keywords",null);
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<String>>(){}.getType();

                keywords=gson.fromJson(keywordsJson,type);
            } else {
                keywords=new ArrayList<String>();
            }

            // A new keyword goes to the front, and one already stored keeps its place. If adding
            // it makes more than 30 entries, the oldest is dropped, so the list holds at most 30.
            // The list is written back even when unchanged.
            if (!keywords.contains(this.searchKeyword)) {
                keywords.add(0,this.searchKeyword);
                if (keywords.size()>30) {
                    keywords.remove(keywords.size()-1);
                }
            }

            SharedPreferences.Editor editor=sharedPreferences.edit();
            Gson gson = new Gson();
            String value = gson.toJson(keywords);
            editor.putString("keywords", value);
            editor.apply();
        }

        doSearch();
    }

    /**
     * Requests page pagenum unless the query is empty, a request is outstanding, or an empty page
     * has already ended paging.
     */
    private void doSearch() {
        if (this.searchKeyword.isEmpty()&&this.searchProviderid.isEmpty()) return;

        // The search view slides in on every call that has a query, even when the guards below
        // then stop the request.
        this.showSearchView();

        if (refreshLock || !hasNextPage) return;
        refreshLock = true;

        (new SearchApi(this, "YOUR_APP_KEY", this.searchKeyword, this.searchProviderid, this.pagenum)).callApi();
    }

    /**
     * Appends one page. A non-empty page adds rows and keeps paging on. An empty page turns paging
     * off and, if nothing was found at all, adds one empty map that onItemClick ignores. A null
     * reply from a failed request changes nothing, including pagenum, so the next time the list
     * end is reached the same page is asked for again.
     */
    private void doSearchFinish(JSONArray argames) {
        AppDelegate appDelegate = (AppDelegate) this.getApplicationContext();
        final String langCode = appDelegate.getLang().equals("en") ? "en" : "ct";

        if (argames!=null) {
            // A JSONException part-way through keeps the rows already added and skips the pagenum
            // increase, so the same page can be requested again and its earlier rows appended a
            // second time.
            try {
                if (argames.length()>0) {
                    for (int i = 0; i < argames.length(); ++i) {
                        HashMap<String,Object> currResult=new HashMap<String,Object>();

                        JSONObject currArgameSetData = argames.getJSONObject(i);
                        JSONObject currArgameData = currArgameSetData.getJSONObject("Argame");
                        JSONObject currProviderData = currArgameSetData.getJSONObject("Provider");

                        JSONObject currArgameName = new JSONObject(currArgameData.getString("name"));
                        String currArgameNameStr = currArgameName.getString(langCode);
                        if (currArgameNameStr.isEmpty()) {
                            if (langCode.equals("ct")) {
                                currArgameNameStr = currArgameName.getString("en");
                            } else if (langCode.equals("en")) {
                                currArgameNameStr = currArgameName.getString("ct");
                            }
                        }

                        // targetValue is the code that onItemClick passes to goToDetailView.
                        currResult.put("targetValue",currArgameData.getString("code"));
                        currResult.put("itemName",currArgameNameStr);
                        currResult.put("providerName",currProviderData.getString("name"));
                        currResult.put("imageUrl",currArgameData.getString("icon"));

                        this.searchResult.add(currResult);
                    }

                    hasNextPage = true;
                } else {
                    if (this.searchResult.size()==0) {
                        HashMap<String,Object> currResult=new HashMap<String,Object>();
                        this.searchResult.add(currResult);
                    }

                    hasNextPage=false;
                }

                // pagenum advances after every parsed reply, empty ones included. For example,
                // pages 1 and 2 with rows and an empty page 3 leave pagenum at 4 and hasNextPage
                // false.
                ++this.pagenum;
            } catch (JSONException e) {
            }
        }

        // The list is redrawn and the lock released even after a failed or malformed reply, so
        // paging can resume later.
        this.searchResultAdapter.notifyDataSetChanged();

        refreshLock = false;
    }

    /**
     * The search view slides in from the right by its own width; hideSearchView reverses the
     * movement.
     */
    private void showSearchView() {
        final ConstraintLayout searchView=findViewById(R.id.search_view);
        searchView.setVisibility(View.VISIBLE);

        TranslateAnimation menuAnimation = new TranslateAnimation(searchView.getWidth(),0,0,0);
        menuAnimation.setDuration(150);
        searchView.startAnimation(menuAnimation);
    }

    private void hideSearchView() {
        final ConstraintLayout searchView=findViewById(R.id.search_view);
        searchView.setVisibility(View.GONE);

        TranslateAnimation menuAnimation = new TranslateAnimation(0,searchView.getWidth(),0,0);
        menuAnimation.setDuration(150);
        searchView.startAnimation(menuAnimation);
    }

    /**
     * Removes the stored list when it exists and rebuilds the history view, which leaves the view
     * visible and empty. With no stored history nothing happens.
     */
    private void clearSearchHistory() {
        SharedPreferences sharedPreferences=this.getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE);

        if (sharedPreferences.contains("keywords")) {
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.remove("keywords");
            editor.apply();

            this.showSearchHistoryView();
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MypageActivity in the task is brought forward and
     * the activities above it are removed, instead of a new instance being stacked.
     */
    private void goToUserView() {
        Intent intent = new Intent(this, MypageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void showScanPanel() {
        final ConstraintLayout scanPanel=findViewById(R.id.scan_panel);
        scanPanel.setVisibility(View.VISIBLE);

        TranslateAnimation menuAnimation = new TranslateAnimation(0,0,scanPanel.getHeight(),0);
        menuAnimation.setDuration(150);
        scanPanel.startAnimation(menuAnimation);
    }

    private void hideScanPanel() {
        final ConstraintLayout scanPanel=findViewById(R.id.scan_panel);
        scanPanel.setVisibility(View.GONE);

        TranslateAnimation menuAnimation = new TranslateAnimation(0,0,0,scanPanel.getHeight());
        menuAnimation.setDuration(150);
        scanPanel.startAnimation(menuAnimation);
    }

    /**
     * The panel closes before the scanner opens, so it is gone when the scan returns.
     */
    private void goScanQRCode() {
        hideScanPanel();
        doScanQRCode();
    }

    /**
     * Asks for a JPEG or PNG through ACTION_PICK after closing the panel; the chosen image comes
     * back to chooseFileActivityResultLauncher.
     */
    private void goChooseFile() {
        hideScanPanel();

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        chooseFileActivityResultLauncher.launch(intent);
    }

    /**
     * Configures a QR-only scan with camera 0, no beep, a saved barcode image and locked
     * orientation; the decoded text comes back to barcodeLauncher.
     */
    private void doScanQRCode() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt(this.resources.getString(R.string.scan_qr_notice));
        options.setCameraId(0);  // Use a specific camera of the device
        options.setBeepEnabled(false);
        options.setBarcodeImageEnabled(true);
        options.setOrientationLocked(true);
        barcodeLauncher.launch(options);
    }

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed, before it starts, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> chooseFileActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled pick, with a result other than RESULT_OK, does nothing.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // There are no request codes
                            Intent data = result.getData();
                            Uri uri = data.getData();
                            try {
                                ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
                                Bitmap bitmap = ImageDecoder.decodeBitmap(source);
                                // The decoded image is copied into a mutable RGBA_F16 bitmap
                                // before Utility.scanQRImage reads it. A non-empty result goes to
                                // parseQRCodeString; null or empty text shows an OK-only alert. An
                                // IOException while decoding is dropped with no message.
                                bitmap = bitmap.copy(Bitmap.Config.RGBA_F16, true);
                                String stringValue=Utility.scanQRImage(bitmap);
                                if (stringValue!=null&&!stringValue.isEmpty()) {
                                    parseQRCodeString(stringValue);
                                } else {
                                    AlertDialog alertDialog=new AlertDialog.Builder(HomeActivity.this).create();
                                    alertDialog.setMessage(resources.getString(R.string.scan_qr_file_invalid));
                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, resources.getString(R.string.general_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                });

    /**
     * A cancelled scan gives null contents and is ignored, so only decoded text reaches
     * parseQRCodeString.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                if(result.getContents() != null) {
                    parseQRCodeString(result.getContents());
                }
            });

    /**
     * The text from either scan path is logged and used unchanged as the code to look up.
     */
    private void parseQRCodeString(String stringValue) {
        Log.i(LOG_TAG,">> parseQRCodeString called");
        Log.i(LOG_TAG,">> stringValue: "+stringValue);
        goToArV2View(stringValue);
    }

    /**
     * Looks the code up with the auth value held by the application's client; argameGetFinish
     * receives the reply on the main thread.
     */
    private void goToArV2View(String code) {
        AppDelegate appDelegate = (AppDelegate) this.getApplicationContext();
        (new ArgameGetApi(this, "YOUR_APP_KEY", appDelegate.client.auth, code)).callApi();
    }

    /**
     * A reply with an "Argame" object opens ARFArV2Activity with that object's "code". A null
     * reply, which is also what an IOException leaves, shows the OK-only "removed" alert. A reply
     * without the expected fields is only logged, and no screen opens.
     */
    public void argameGetFinish(JSONObject argameData) {
        Log.i(LOG_TAG, "> argameGetFinish called");
        if (argameData!=null) {
            try {
                JSONObject argame=argameData.getJSONObject("Argame");

                Intent intent = new Intent(this, ARFArV2Activity.class);
                intent.putExtra("code", argame.getString("code"));
                startActivity(intent);
            } catch (JSONException e) {
                Log.i(LOG_TAG,"> JSONException: "+e.getMessage());
            }
        } else {
            AlertDialog alertDialog=new AlertDialog.Builder(this).create();
            alertDialog.setTitle(this.resources.getString(R.string.argame_removed));
            alertDialog.setMessage(this.resources.getString(R.string.argame_removed_msg));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.resources.getString(R.string.general_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        int adapterViewId=adapterView.getId();

        if (adapterViewId==R.id.search_result_list) {
            HashMap<String,Object> currResult=this.searchResult.get(index);
            if (currResult!=null&&!currResult.isEmpty()) {
                this.goToDetailView((String)currResult.get("targetValue"));
            }
        }
    }

    /**
     * Loads the home feed. The mask is shown on the calling main thread, API.homeGet runs on the
     * shared executor, and hideLoadingMask and homeGetFinish are then posted to the main looper.
     * An IOException is logged and delivered as null.
     */
    private class HomeGetApi {
        private HomeActivity myActivity;
        private String myAppKey;

        public HomeGetApi(HomeActivity homeActivity, String appKey) {
            this.myActivity = homeActivity;
            this.myAppKey = appKey;
        }

        public void callApi() {
            myActivity.showLoadingMask(myActivity.resources.getString(R.string.loading));

            Executor executor = AppDelegate.getExecutor();
            // The handler is bound to the main looper so the finish methods, which change views,
            // run on the UI thread rather than on the executor's thread.
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject homeData = null;
                    try {
                        homeData = API.homeGet(myActivity, myAppKey);
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "HomeGetApi > EXCEPTION > " + e.getMessage());
                    }

                    final JSONObject finalHomeData = homeData;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            myActivity.hideLoadingMask();
                            myActivity.homeGetFinish(finalHomeData);
                        }
                    });
                }
            });
        }
    }

    /**
     * Same pattern as HomeGetApi for one code lookup. The auth value goes to ARFAPI.argameGet, and
     * the result, or null after an IOException, goes to argameGetFinish.
     */
    private class ArgameGetApi {
        private HomeActivity myActivity;
        private String myAppKey;
        private String myAuth;
        private String myCode;

        public ArgameGetApi(HomeActivity homeActivity, String appKey, String auth, String code) {
            this.myActivity = homeActivity;
            this.myAppKey = appKey;
            this.myAuth = auth;
            this.myCode= code;
        }

        public void callApi() {
            myActivity.showLoadingMask(myActivity.resources.getString(R.string.loading));

            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject argameData = null;
                    try {
                        argameData = ARFAPI.argameGet(myActivity, myAppKey, myAuth,myCode);
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "ArgameGetApi > EXCEPTION > " + e.getMessage());
                    }

                    final JSONObject finalArgameData = argameData;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            myActivity.hideLoadingMask();
                            myActivity.argameGetFinish(finalArgameData);
                        }
                    });
                }
            });
        }
    }

    /**
     * Same pattern for one search page. The keyword, provider and page are captured at
     * construction so the reply can be matched against the activity's query when it arrives.
     */
    private class SearchApi {
        private HomeActivity myActivity;
        private String myAppKey;
        private String myKeyword;
        private String myProviderid;
        private int myPagenum;

        public SearchApi(HomeActivity homeActivity, String appKey, String keyword, String providerid, int pagenum) {
            this.myActivity = homeActivity;
            this.myAppKey = appKey;
            this.myKeyword = keyword;
            this.myProviderid = providerid;
            this.myPagenum = pagenum;
        }

        public void callApi() {
            myActivity.showLoadingMask(myActivity.resources.getString(R.string.loading));

            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    JSONArray argames = null;
                    try {
                        argames = API.argameSearch(myActivity, myAppKey, myKeyword, myProviderid, myPagenum);
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "SearchApi > EXCEPTION > " + e.getMessage());
                    }

                    final JSONArray finalArgames = argames;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The mask is hidden for every reply, including one dropped by the
                            // check below.
                            myActivity.hideLoadingMask();
                            // A reply to an earlier search or page is dropped, so that it is not
                            // mixed into the current results.
                            if (myKeyword.equals(myActivity.searchKeyword)
                                    && myProviderid.equals(myActivity.searchProviderid)
                                    && myPagenum == myActivity.pagenum) {
                                myActivity.doSearchFinish(finalArgames);
                            }
                        }
                    });
                }
            });
        }
    }
}
