/*
 * Tests of the table of contents, favourites, search, the side menu, and the Back and exit flow.
 * alert reads the latest dialog's message, and found runs a search and returns every text in the
 * main container. thumbnails collects the favourites' item images by their view ids. Several tests
 * toggle like marks and read extra2 back from the local table to check that the change reached
 * storage.
 */
package com.beltator.marathicinemanatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.fragments.FragmentCategories;
import com.beltator.marathicinemanatak.fragments.FragmentDetails;
import com.beltator.marathicinemanatak.fragments.FragmentFavourites;
import com.beltator.marathicinemanatak.fragments.FragmentIndex;
import com.beltator.marathicinemanatak.fragments.FragmentList;
import com.beltator.marathicinemanatak.fragments.FragmentMenu;
import com.beltator.marathicinemanatak.fragments.FragmentPlayer;
import com.beltator.marathicinemanatak.fragments.FragmentSearched;
import com.beltator.marathicinemanatak.globals.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenusTest extends AppRunner {

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static List<String> found(MainActivity main, String text) {
        search(main, text);
        return texts(main.findViewById(R.id.flMain));
    }

    /** The item thumbnails of the favourites screen, by their id range. */
    static void thumbnails(View view, List<ImageView> found) {
        // Only ImageViews with ids from IMG_PREFIX up to, but not including, ZC_IMG_PREFIX are
        // kept. Groups are walked depth first through every child.
        if (view instanceof ImageView && view.getId() >= FragmentFavourites.IMG_PREFIX && view.getId() < FragmentFavourites.ZC_IMG_PREFIX) found.add((ImageView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) thumbnails(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void tableOfContentsShowsOnTheFirstStartAndOpensBranchesStreamsAndItems() {
        MainActivity main = launch();
        // Launch opens the table of contents above the categories screen.
        assertEquals(Arrays.asList(FragmentCategories.NAME, FragmentIndex.NAME), stack(main));
        View index = screen(main, FragmentIndex.NAME);
        assertTrue(texts(index).containsAll(Arrays.asList("Cinema", "Classics", "Raja Harishchandra", "Drama", "Natsamrat")));
        // The first up glyph is the Cinema branch's toggle. Tapping it collapses the branch,
        // hiding its items and showing the down glyph, and a second tap expands it again.
        TextView cinema = find(index, String.valueOf(Globals.FONT_CHAR_UP));
        tap(cinema);
        assertEquals(String.valueOf(Globals.FONT_CHAR_DOWN), cinema.getText().toString());
        assertFalse(texts(index).contains("Raja Harishchandra"));
        tap(cinema);
        assertTrue(texts(index).contains("Raja Harishchandra"));

        // Each entry opens its own screen above the index: Natsamrat the player on its video,
        // Moruchi Mavshi the details, and Comedy a list.
        tap(find(index, "Natsamrat"));
        assertTrue(texts(screen(main, FragmentPlayer.NAME)).contains("\u25B6 Ns5aT7mRt1P"));
        back(main);
        tap(find(index, "Moruchi Mavshi"));
        assertEquals(FragmentDetails.NAME, stack(main).get(2));
        back(main);
        tap(find(index, "Comedy"));
        assertEquals(FragmentList.NAME, stack(main).get(2));
        back(main);
        // Two Backs pop the list and the index, and the menu's index option then reopens the
        // index.
        back(main);
        tap(main.tvRight);
        tap(main.llIndexOption);
        assertEquals(Arrays.asList(FragmentCategories.NAME, FragmentIndex.NAME), stack(main));
    }

    @Test
    public void leavingTheIndexBeforeItHasLoadedKeepsTheAppRunning() {
        MainActivity main = launch();
        back(main);
        tap(main.tvRight);
        // performClick and executePendingTransactions attach the index at once, so the Back that
        // follows removes it before its content has loaded; idle lets any work still running
        // finish.
        main.llIndexOption.performClick();
        main.fragMgr.executePendingTransactions();
        main.onBackPressed();
        idle(500);
        assertEquals(Arrays.asList(FragmentCategories.NAME), stack(main));
        assertEquals(View.GONE, main.rlLoading.getVisibility());
    }

    @Test
    public void favouritesListLikedItemsByCategoryAndUnlikingRemovesThem() {
        MainActivity main = launch();
        // The thumbnail count expects 1101 and 1202 under Cinema and 1301 under Natak. Only the
        // chosen category's items get thumbnails, two here.
        like(main, "1101");
        like(main, "1301");
        like(main, "1202");
        back(main);
        tap(main.tvRight);
        tap(main.llFavouritesOption);
        View favourites = screen(main, FragmentFavourites.NAME);
        List<ImageView> thumbnails = new ArrayList<>();
        thumbnails(favourites, thumbnails);
        assertEquals(2, thumbnails.size());
        // waitFor polls until every thumbnail has a drawable.
        assertTrue(waitFor(() -> thumbnails.stream().allMatch(thumbnail -> thumbnail.getDrawable() != null)));
        assertEquals("Favourites", main.tvTitle.getText().toString());
        assertTrue(texts(favourites).containsAll(Arrays.asList("Cinema", "Natak", "Raja Harishchandra")));
        assertFalse(texts(favourites).contains("Moruchi Mavshi"));
        tap(find(favourites, "Natak"));
        assertTrue(texts(favourites).contains("Moruchi Mavshi"));
        tap(find(favourites, "Moruchi Mavshi"));
        assertEquals(FragmentDetails.NAME, stack(main).get(2));
        back(main);
        // With Natak shown, the liked glyph found first is Moruchi Mavshi's. Unliking it removes
        // the row and clears 1301's mark.
        tap(find(favourites, String.valueOf(Globals.FONT_CHAR_LIKED)));
        assertFalse(texts(favourites).contains("Moruchi Mavshi"));
        assertEquals("", item(main, "1301").get(Globals.DB_COL_EXTRA_2));
    }

    @Test
    public void searchListsTheServersMatchesOrNoItemsFound() {
        MainActivity main = launch();
        back(main);
        List<String> found = found(main, "RAJA");
        assertEquals("Search Results - 'RAJA'", main.tvTitle.getText().toString());
        assertTrue(found.containsAll(Arrays.asList("Raja Harishchandra", "Raja Rani Cha Gondhal")));
        assertFalse(found.contains("Natsamrat"));
        // A heart on the results screen likes the item in the local table, here the first match,
        // 1101.
        tap(find(screen(main, FragmentSearched.NAME), String.valueOf(Globals.FONT_CHAR_LIKE)));
        assertEquals("_", item(main, "1101").get(Globals.DB_COL_EXTRA_2));
        back(main);
        assertTrue(found(main, "zzqxy").contains("No Items Found"));
    }

    @Test
    public void aSearchWithTheServerDownGivesUpAndHidesTheLoading() throws Exception {
        MainActivity main = launch();
        back(main);
        stopServer();
        try {
            search(main, "RAJA");
            // The loading overlay must already be hidden when search returns, and after a wait no
            // thread whose name starts with search; may still be alive.
            assertEquals(View.GONE, main.rlLoading.getVisibility());
            idle(500);
            assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("search;")));
        } finally {
            startServer();
        }
    }

    @Test
    public void searchNeedsThreeCharacters() {
        MainActivity main = launch();
        back(main);
        // Surrounding spaces don't count: four characters with only two letters are refused with
        // an alert and push no screen, while three letters open the results.
        search(main, " ab ");
        assertEquals("3 or more characters are required!", alert());
        assertEquals(Arrays.asList(FragmentCategories.NAME), stack(main));
        search(main, "abh");
        assertEquals(FragmentSearched.NAME, stack(main).get(1));
    }

    @Test
    public void menuSharesTheAppShowsTheTermsAndTheVersion() {
        MainActivity main = launch();
        back(main);
        tap(main.tvMenu);
        View menu = screen(main, FragmentMenu.NAME);
        assertTrue(texts(menu).contains("Version 1.0"));
        tap(find(menu, "Share This App"));
        // The share action starts a chooser whose EXTRA_INTENT carries the ACTION_SEND intent,
        // with the subject and a text ending in the market link for this package.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Globals.SHARE_SUBJECT, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(Globals.MARKET_URL_PREFIX_2 + "com.beltator.marathicinemanatak"));
        tap(find(menu, "Terms of Use"));
        assertEquals("All videos belong to their owners.\nVideos are played from YouTube.\nUse of this app means you accept these terms.", alert());
    }

    @Test
    public void backPopsScreensAsksBeforeExitAndShowsTheInterstitialEveryThirdCount() {
        // The counter is static and outlives other tests, so it is reset before counting.
        Globals.INTERSTITIAL_CLIKS = 0;
        MainActivity main = launch();
        back(main);
        assertEquals(Arrays.asList(FragmentCategories.NAME), stack(main));
        // Each Back raises the counter, which wraps to zero at three: popping the index gives 1,
        // the exit prompt 2 and the next Back 0.
        assertEquals(1, Globals.INTERSTITIAL_CLIKS);
        back(main);
        assertEquals(2, Globals.INTERSTITIAL_CLIKS);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Exit", shadowOf(exit).getTitle().toString());
        // The negative button dismisses the prompt and keeps the activity; the third Back prompts
        // again, and the positive button finishes it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        back(main);
        assertEquals(0, Globals.INTERSTITIAL_CLIKS);
        assertFalse(main.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(main.isFinishing());
    }
}
