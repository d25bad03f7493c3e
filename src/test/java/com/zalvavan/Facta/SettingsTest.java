/*
 * Checks the settings panel on Home. It opens from the settings button, closes from its mask,
 * shows the version, switches language and opens info pages in a WebView panel. A language change
 * starts a new Home, so the test follows it and compares texts with strings read from a context
 * set to zh by LocaleHelper.setLocale.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Config.LocaleHelper;
import com.zalvavan.Facta.Stubs.Phone;

import org.junit.Test;

public class SettingsTest extends AppTest {

    @Test
    public void panelOpensClosesAndShowsTheVersion() throws Exception {
        HomeActivity home = startApp();
        click(home.findViewById(R.id.setting_btn));
        assertEquals(View.VISIBLE, home.findViewById(R.id.setting_panel).getVisibility());
        // The version text is the general_version string, a space, then the version name, here
        // 1.0.
        assertEquals(app().getString(R.string.general_version) + " 1.0",
                ((TextView) home.findViewById(R.id.version)).getText().toString());
        click(home.findViewById(R.id.setting_panel_mask));
        assertEquals(View.GONE, home.findViewById(R.id.setting_panel).getVisibility());
    }

    @Test
    public void languageButtonRebuildsTheScreenInChineseAndBack() throws Exception {
        HomeActivity home = startApp();
        click(home.findViewById(R.id.setting_btn));
        // Choosing Chinese sets the app language at once and starts a new Home, so texts are
        // checked on the activity followed from the old one.
        click(home.findViewById(R.id.langbtn_chi));
        assertEquals("zh", app().getLang());
        HomeActivity chinese = (HomeActivity) Phone.follow(home);
        // A context set to zh gives the expected Chinese strings whatever locale the test itself
        // runs in.
        Context zh = LocaleHelper.setLocale(app(), "zh");
        assertEquals(zh.getString(R.string.argame_search_keyword),
                ((EditText) chinese.findViewById(R.id.search_box)).getHint().toString());
        assertEquals(zh.getString(R.string.info_faq),
                ((TextView) chinese.findViewById(R.id.infobtn_faq)).getText().toString());

        // Going back to English from the Chinese screen starts yet another Home, whose FAQ label
        // matches app()'s English string.
        click(chinese.findViewById(R.id.langbtn_eng));
        assertEquals("en", app().getLang());
        HomeActivity english = (HomeActivity) Phone.follow(chinese);
        assertEquals(app().getString(R.string.info_faq),
                ((TextView) english.findViewById(R.id.infobtn_faq)).getText().toString());
    }

    @Test
    public void infoButtonLoadsItsPageInThePanelsWebView() throws Exception {
        HomeActivity home = startApp();
        click(home.findViewById(R.id.setting_btn));
        click(home.findViewById(R.id.infobtn_privacy));
        assertEquals(View.VISIBLE, home.findViewById(R.id.info_web_panel).getVisibility());
        WebView web = home.findViewById(R.id.info_web_view);
        // The page URL carries the current language, en, before privacy; shadowOf(web) reports the
        // last URL asked for.
        assertEquals("https://www.arapp.example/en/privacy", shadowOf(web).getLastLoadedUrl());
        click(home.findViewById(R.id.info_web_panel_close_btn));
        assertEquals(View.GONE, home.findViewById(R.id.info_web_panel).getVisibility());
    }
}
