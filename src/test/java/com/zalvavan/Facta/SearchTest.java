/*
 * Drives the search box on Home. Typing a keyword and pressing Enter fills the result list, and
 * reaching the list's end asks for the next page. Each search is kept in a keyword history shown
 * while the box has focus. Helpers read item names from the adapter's maps under itemName and
 * keywords from the history layout's rows. One test seeds that history as a JSON list under
 * keywords in FactaPrefs. The last test follows Detail's provider link back to a new Home that
 * searches by provider.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvavan.Facta.Activity.DetailActivity;
import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Stubs.Phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class SearchTest extends AppTest {

    /**
     * Focus comes first, then the text, then an Enter key-down. Settling the box afterwards lets
     * the results arrive before the caller reads them.
     */
    private static void search(HomeActivity home, String keyword) {
        EditText box = home.findViewById(R.id.search_box);
        box.requestFocus();
        box.setText(keyword);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle(box);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> names(HomeActivity home) {
        ListView list = home.findViewById(R.id.search_result_list);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((HashMap<String, Object>) list.getItemAtPosition(i)).get("itemName"));
        }
        return names;
    }

    /**
     * Reads keywords in layout order, which is the order shown: newest first.
     */
    private static List<String> history(HomeActivity home) {
        LinearLayout words = home.findViewById(R.id.search_history_content);
        List<String> history = new ArrayList<>();
        for (int i = 0; i < words.getChildCount(); i++) {
            history.add(((TextView) words.getChildAt(i).findViewById(R.id.keyword)).getText().toString());
        }
        return history;
    }

    /**
     * Selecting the last row is what brings the list to its end and asks for the next page.
     */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        settle(list);
    }

    @Test
    public void enterSearchesAndTheListEndAsksForTheNextPageUntilAnEmptyOne() throws Exception {
        HomeActivity home = startApp();
        search(home, "cat");
        ListView list = home.findViewById(R.id.search_result_list);
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_view).getVisibility());
        // subList(0, 5) checks the first five names in the order shown, which is not alphabetical.
        assertEquals(Arrays.asList("Cat Park", "Cat Cafe", "Cat Dress-up", "Catch the Moon", "Lucky Cat"),
                names(home).subList(0, 5));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Meow Works", ((TextView) row.findViewById(R.id.provider_name)).getText().toString());

        // Two scrolls bring in the remaining pages, giving seven names appended after the first
        // five with no duplicates.
        scrollToEnd(list);
        scrollToEnd(list);
        assertEquals(Arrays.asList("Cat Park", "Cat Cafe", "Cat Dress-up", "Catch the Moon", "Lucky Cat",
                "Cat Lanterns", "Space Cat"), names(home));
        // pagenum is private and read by reflection, so renaming that field in HomeActivity breaks
        // this test.
        Field pagenum = HomeActivity.class.getDeclaredField("pagenum");
        pagenum.setAccessible(true);
        assertEquals(4, pagenum.getInt(home));
        // After two scrolls pagenum is 4, and a third scroll leaves it at 4, so paging doesn't
        // advance past the empty page.
        scrollToEnd(list);
        assertEquals(4, pagenum.getInt(home));

        // Row 0 is Cat Park, and tapping it opens Detail for CAT001, so each item carries its code
        // as well as its name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertStarted(DetailActivity.class, "CAT001", started(home));
    }

    @Test
    public void noMatchShowsTheNoResultRow() throws Exception {
        HomeActivity home = startApp();
        search(home, "zebra");
        ListView list = home.findViewById(R.id.search_result_list);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app().getString(R.string.argame_search_no_result),
                ((TextView) row.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void historyKeepsNewestFirstWithoutDuplicatesSearchesAgainAndClears() throws Exception {
        HomeActivity home = startApp();
        // The searches run cat, moon, then cat again. Moon goes ahead of cat, and the second cat
        // neither adds an entry nor moves cat up, so the history reads moon, cat.
        search(home, "cat");
        search(home, "moon");
        search(home, "cat");
        // Focus is requested again before checking that the history view shows.
        home.findViewById(R.id.search_box).requestFocus();
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_history_view).getVisibility());
        assertEquals(Arrays.asList("moon", "cat"), history(home));

        // Clicking row 0 (moon) puts that keyword in the box and searches it again, so the results
        // become just Catch the Moon.
        click(((LinearLayout) home.findViewById(R.id.search_history_content)).getChildAt(0));
        settle(home.findViewById(R.id.search_box));
        assertEquals("moon", ((EditText) home.findViewById(R.id.search_box)).getText().toString());
        assertEquals(Arrays.asList("Catch the Moon"), names(home));

        // Focus is requested again so the history and its clear button are showing before the
        // clear click.
        home.findViewById(R.id.search_box).requestFocus();
        click(home.findViewById(R.id.search_history_clear_btn));
        assertEquals(0, history(home).size());
    }

    @Test
    public void historyDropsTheOldestPastThirty() throws Exception {
        // The loop builds word30 down to word1, so word30 is newest and word1, last, is oldest.
        // Home reads this list from FactaPrefs when it starts.
        List<String> words = new ArrayList<>();
        for (int i = 30; i > 0; i--) {
            words.add("word" + i);
        }
        app().getSharedPreferences("FactaPrefs", Context.MODE_PRIVATE).edit()
                .putString("keywords", new Gson().toJson(words)).apply();
        HomeActivity home = startApp();
        // Adding cat to a full list of 30 puts cat first and drops word1, leaving 30 entries that
        // end with word2.
        search(home, "cat");
        home.findViewById(R.id.search_box).requestFocus();
        List<String> history = history(home);
        assertEquals(30, history.size());
        assertEquals("cat", history.get(0));
        assertEquals("word2", history.get(29));
    }

    @Test
    public void detailsProviderMoreSearchesThatProviderOnHome() throws Exception {
        HomeActivity home = startApp();
        home.goToDetailView("CAT002");
        Activity detail = Phone.follow(home);
        // Waits up to 10000 until provider_more has a click listener, since clicking before it is
        // attached would start nothing.
        Phone.runUntil(() -> detail.findViewById(R.id.provider_more).hasOnClickListeners(), 10_000);
        click(detail.findViewById(R.id.provider_more));
        Intent back = started(detail);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());

        // The provider link's intent is launched as a fresh Home that searches by provider.
        // Mid-Autumn Lanterns, which doesn't contain cat, shows the results are not a keyword
        // match.
        HomeActivity searched = (HomeActivity) Phone.launch(back);
        Phone.runUntil(() -> !names(searched).isEmpty(), 10_000);
        assertEquals(Arrays.asList("Cat Park", "Cat Cafe", "Lucky Cat", "Space Cat", "Mid-Autumn Lanterns"),
                names(searched));
    }
}
