/*
 * Exercises My page by loading argames through the API into the app's shared ActiveReact list,
 * then opening My page from Home's user button. The tests read rows by building them through the
 * list's adapter. They check three things: loaded argames are listed and a tap opens Detail, an
 * empty list shows a single no-history row, and delete asks for confirmation before removing the
 * entry and the arnode folder on disk.
 */
package com.zalvavan.Facta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavan.Facta.Activity.DetailActivity;
import com.zalvavan.Facta.Activity.HomeActivity;
import com.zalvavan.Facta.Activity.MypageActivity;
import com.zalvavan.Facta.Config.API;
import com.zalvavan.Facta.Stubs.Phone;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;

public class MypageTest extends AppTest {

    /**
     * Loads every code before My page opens, so the page builds its list from them when it starts.
     * It then runs the Phone helper for 500 so the list is filled before it returns.
     */
    private static MypageActivity myPage(String... loadedCodes) throws Exception {
        HomeActivity home = startApp();
        for (String code : loadedCodes) {
            app().activeReact.addLoadedArgame(API.argameGet(app(), "YOUR_APP_KEY", app().activeReact.client.auth, code));
        }
        click(home.findViewById(R.id.user_button));
        MypageActivity myPage = (MypageActivity) Phone.follow(home);
        Phone.run(500);
        return myPage;
    }

    /**
     * Builds a fresh row through the adapter with a null convertView, so the row exists whether or
     * not the list has laid out that child yet.
     */
    private static View row(MypageActivity myPage, int position) {
        ListView list = myPage.findViewById(R.id.content_result_list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsTheLoadedArgamesAndATapOpensDetail() throws Exception {
        // CAT001 is loaded first and CAT003 second, so position 1 is CAT003. That is why the name,
        // provider and Detail launch checked below all belong to CAT003.
        MypageActivity myPage = myPage("CAT001", "CAT003");
        ListView list = myPage.findViewById(R.id.content_result_list);
        assertEquals(2, list.getCount());
        assertEquals("Cat Dress-up", ((TextView) row(myPage, 1).findViewById(R.id.argame_name)).getText().toString());
        assertEquals("Paper Lantern Studio", ((TextView) row(myPage, 1).findViewById(R.id.provider_name)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertStarted(DetailActivity.class, "CAT003", started(myPage));

        // The Home button must then launch HomeActivity as the next started activity.
        click(myPage.findViewById(R.id.home_button));
        assertEquals(HomeActivity.class.getName(), started(myPage).getComponent().getClassName());
    }

    @Test
    public void withNothingLoadedShowsTheNoHistoryRow() throws Exception {
        // With no codes the loaded list is empty, yet the count is 1 because the page shows one
        // message row in place of argames.
        MypageActivity myPage = myPage();
        assertEquals(1, ((ListView) myPage.findViewById(R.id.content_result_list)).getCount());
        assertEquals(app().getString(R.string.argame_history_no_result),
                ((TextView) row(myPage, 0).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void deleteAsksThenRemovesTheArnodeFoldersAndTheEntry() throws Exception {
        // Creates arnodes/101/clips under the files dir before My page opens; mkdirs makes both
        // folders, and assertTrue stops the test if they can't be made.
        File arnode = new File(app().getFilesDir(), "arnodes/101");
        assertTrue(new File(arnode, "clips").mkdirs());
        MypageActivity myPage = myPage("CAT001", "CAT002");

        ListView list = myPage.findViewById(R.id.content_result_list);
        // Tapping delete on row 0, the CAT001 entry, only shows the confirm panel; nothing is
        // removed until the confirm button is clicked.
        click(list.getChildAt(0).findViewById(R.id.delete_btn));
        assertEquals(View.VISIBLE, myPage.findViewById(R.id.confirm_delete_panel).getVisibility());
        click(myPage.findViewById(R.id.confirm_delete_btn));
        // Deletion may not finish within the click, so the test waits up to 5000 for the count to
        // drop from 2 to 1 before checking disk and list.
        Phone.runUntil(() -> list.getCount() == 1, 5_000);

        assertFalse(arnode.exists());
        assertEquals(1, app().activeReact.getLoadedArgames().size());
        // CAT002 was second, so after CAT001 goes it sits at index 0 in both ActiveReact's list
        // and the list view's items, whose maps hold the title under argameName.
        assertEquals("CAT002", app().activeReact.getLoadedArgames().get(0).get("code"));
        assertEquals("Cat Cafe", ((HashMap<?, ?>) list.getItemAtPosition(0)).get("argameName"));
    }
}
