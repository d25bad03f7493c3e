/*
 * Checks the argame detail screen against the server's data: the fields and lists it shows,
 * fallback between languages, the play button's wording from the loaded list, sharing, and the
 * removed-argame dialog. open goes from home through goToDetailView and follows the started
 * intent. It then waits until a dialog appears or the name field has text, so it returns for both
 * known and unknown codes. The last test only creates the screen, so the user can go back while
 * the reply is still pending.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavan.Facta.Activity.DetailActivity;
import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Config.API;
import com.zalvavan.Facta.Stubs.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DetailTest extends AppTest {

    private static DetailActivity open(String code) throws Exception {
        HomeActivity home = startApp();
        home.goToDetailView(code);
        DetailActivity detail = (DetailActivity) Phone.follow(home);
        // Either outcome ends the wait, so a code the server lacks still returns a screen.
        Phone.runUntil(() -> ShadowDialog.getLatestDialog() != null || text(detail, R.id.argame_name).length() > 0, 5_000);
        return detail;
    }

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static int count(DetailActivity detail, int id) {
        return ((LinearLayout) detail.findViewById(id)).getChildCount();
    }

    @Test
    public void showsTheArgameAndARelatedTapReloadsInPlace() throws Exception {
        DetailActivity detail = open("CAT001");
        assertEquals("Cat Park", text(detail, R.id.argame_name));
        assertEquals("A cat poster comes to life.", text(detail, R.id.description));
        assertEquals(app().getString(R.string.category_2d), text(detail, R.id.category));
        // The view count is shown with thousands separators.
        assertEquals("12,345", text(detail, R.id.view_count));
        assertEquals("Meow Works", text(detail, R.id.provider_name));
        assertEquals(2, count(detail, R.id.image_list));
        // The screen shows four other argames from the same provider and three recently viewed
        // ones.
        assertEquals(4, count(detail, R.id.provider_argames_content));
        assertEquals(3, count(detail, R.id.viewed_argames_content));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.download_btn).getVisibility());

        // Tapping the second viewed argame reloads this screen with its data instead of starting a
        // new activity. That argame offers no download, so the button turns invisible and a
        // statement shows instead.
        click(((LinearLayout) detail.findViewById(R.id.viewed_argames_content)).getChildAt(1));
        Phone.runUntil(() -> text(detail, R.id.argame_name).equals("Dog Run"), 5_000);
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.download_btn).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.download_na_statement).getVisibility());
    }

    @Test
    public void emptyTextFallsBackToTheOtherLanguage() throws Exception {
        // The app language is switched before the screen opens. CAT005's name shows in Chinese,
        // while its empty Chinese description falls back to English.
        app().doChangeLang("zh");
        DetailActivity detail = open("CAT005");
        assertEquals("招財貓", text(detail, R.id.argame_name));
        assertEquals("A waving cat brings luck.", text(detail, R.id.description));
    }

    @Test
    public void buttonSaysDownloadUpdateOrPlayFromTheLoadedList() throws Exception {
        DetailActivity detail = open("CAT002");
        assertEquals(app().getString(R.string.argame_download_and_play), text(detail, R.id.download_btn));

        JSONObject loaded = API.argameGet(app(), "YOUR_APP_KEY", app().activeReact.client.auth, "CAT002");
        // Recording the server's own reply as loaded makes the button read Play after a reload.
        app().activeReact.addLoadedArgame(loaded);
        detail.reloadDetailView("CAT002");
        settle(detail.findViewById(R.id.download_btn));
        assertEquals(app().getString(R.string.argame_play), text(detail, R.id.download_btn));

        // Once the loaded copy's launch time differs from the server's, the button offers to
        // update first.
        loaded.getJSONObject("Argame").put("launch", "2020-01-01 00:00:00");
        app().activeReact.addLoadedArgame(loaded);
        detail.reloadDetailView("CAT002");
        settle(detail.findViewById(R.id.download_btn));
        assertEquals(app().getString(R.string.argame_download_update_and_play), text(detail, R.id.download_btn));
    }

    @Test
    public void shareSendsTheLinkInTheAppLanguage() throws Exception {
        DetailActivity detail = open("CAT003");
        click(detail.findViewById(R.id.share_btn));
        Intent chooser = started(detail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the argame's web link, ending in its code and the app language "en".
        assertEquals("https://www.example.com/argame/CAT003/en", send.getStringExtra(Intent.EXTRA_TEXT));

        click(detail.findViewById(R.id.back_btn));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void unknownCodeShowsTheRemovedDialogAndOkLeaves() throws Exception {
        DetailActivity detail = open("GONE99");
        assertEquals(app().getString(R.string.argame_removed_msg), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.run(200);
        assertTrue(detail.isFinishing());
    }

    /** Only created, so the reply is still on its way when the user goes back. */
    @Test
    public void goingBackBeforeARemovedArgameLoadsShowsNoDialog() throws Exception {
        HomeActivity home = startApp();
        home.goToDetailView("GONE99");
        // Home's next started intent is taken and the screen is only created, so no reply has been
        // handled yet.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(home).getNextStartedActivity()).create().get();
        click(detail.findViewById(R.id.back_btn));
        Phone.run(1_000);
        assertTrue(detail.isFinishing());
        // No dialog appears for the removed argame once the screen is finishing.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
