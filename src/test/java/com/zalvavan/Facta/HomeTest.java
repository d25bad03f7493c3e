/*
 * Checks the home screen after startup: the menu labels, the highlighted, hit and latest rows, and
 * where the banner, a row item and a menu group lead. texts reads one text view from each child of
 * a row, in order.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavan.Facta.Activity.DetailActivity;
import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Stubs.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HomeTest extends AppTest {

    private static List<String> texts(ViewGroup row, int textId) {
        // The result keeps the children's order, so a wrong order fails the comparisons below.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            texts.add(((TextView) row.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void mainPageShowsMenuBannerAndRowsAndOpensDetail() throws Exception {
        HomeActivity home = startApp();
        // The first three menu items are the app's own labels, and the fourth, Festival, comes
        // from the server.
        assertEquals(Arrays.asList(app().getString(R.string.home_menu_home), app().getString(R.string.home_menu_hit),
                        app().getString(R.string.home_menu_latest), "Festival"),
                texts(home.findViewById(R.id.home_menu_content), R.id.menu_item_text));
        assertEquals(Arrays.asList("Cat Park", "Cat Dress-up", "Dragon Boat Race"),
                texts(home.findViewById(R.id.highligted_argames_content), R.id.argame_name));
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.hit_argames_content)).getChildCount());
        assertEquals(Arrays.asList("Space Cat", "Mid-Autumn Lanterns", "Cat Lanterns", "Catch the Moon"),
                texts(home.findViewById(R.id.latest_argames_content), R.id.argame_name));

        ImageView banner = home.findViewById(R.id.banner);
        // The banner image loads separately, so the test waits for its drawable before tapping it.
        Phone.runUntil(() -> banner.getDrawable() != null, 5_000);
        click(banner);
        // The banner opens CAT001's detail, and the second highlighted item opens CAT003's.
        assertStarted(DetailActivity.class, "CAT001", started(home));

        click(((LinearLayout) home.findViewById(R.id.highligted_argames_content)).getChildAt(1));
        assertStarted(DetailActivity.class, "CAT003", started(home));
    }

    @Test
    public void menuItemOpensItsGroupPageAndWebBannerOpensTheBrowser() throws Exception {
        HomeActivity home = startApp();
        LinearLayout menu = home.findViewById(R.id.home_menu_content);

        // The Festival item fills the list with that group's three argames, each showing its
        // provider, and the second one opens FES002.
        click(menu.getChildAt(3));
        LinearLayout list = home.findViewById(R.id.list_argames_content);
        assertEquals(Arrays.asList("Dragon Boat Race", "Mid-Autumn Lanterns", "Cat Lanterns"), texts(list, R.id.argame_name));
        assertEquals("Paper Lantern Studio", ((TextView) list.getChildAt(0).findViewById(R.id.provider_name)).getText().toString());
        click(list.getChildAt(1));
        assertStarted(DetailActivity.class, "FES002", started(home));

        // After switching to the second menu item, the banner points to a web page, so tapping it
        // starts a view intent for the browser instead of a detail screen.
        click(menu.getChildAt(1));
        click(home.findViewById(R.id.banner));
        Intent browser = started(home);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/events", browser.getDataString());
    }
}
