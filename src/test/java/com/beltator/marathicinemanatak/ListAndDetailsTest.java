/*
 * Tests of the item list, its likes, and the details screen, whose arrows move through items and
 * across streams. The helpers open the Classics list, scroll a list to its end, open details from
 * a search, and empty a stream directly in the local table. Emptying streams lets edge cases be
 * built from the shared content. Classics holds 18 items, and the list shows them in blocks of
 * fifteen, adding the next block after scrolling.
 */
package com.beltator.marathicinemanatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.fragments.FragmentCategories;
import com.beltator.marathicinemanatak.fragments.FragmentDetails;
import com.beltator.marathicinemanatak.fragments.FragmentList;
import com.beltator.marathicinemanatak.fragments.FragmentPlayer;
import com.beltator.marathicinemanatak.fragments.FragmentSearched;
import com.beltator.marathicinemanatak.globals.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListAndDetailsTest extends AppRunner {

    static View openClassics(MainActivity main) {
        // Pops the table of contents shown after launch so that the categories screen is on top.
        back(main);
        tap(find(screen(main, FragmentCategories.NAME), "Classics"));
        return screen(main, FragmentList.NAME);
    }

    static void scrollToBottom(View list) {
        // The view with id sv is measured and laid out at a fixed 480 by 800 pixels so that it has
        // a size to scroll within. The large offset then moves it to its end, and idle gives the
        // next block time to load.
        View sv = list.findViewById(R.id.sv);
        sv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        sv.layout(0, 0, 480, 800);
        sv.scrollTo(0, 100000);
        idle(300);
    }

    /** Searches and opens the details of the found row with the given title. */
    static View searchDetails(MainActivity main, String query, String title) {
        search(main, query);
        tap(find(screen(main, FragmentSearched.NAME), title));
        return screen(main, FragmentDetails.NAME);
    }

    /** Deletes every item of the named stream from the local table. */
    static void emptyStream(MainActivity main, String name) {
        // Rows are matched on both type and foreign key, so the stream row itself stays; the name
        // must match a stored row, or get(0) throws.
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        where.put(Globals.DB_COL_FOREIGN_KEY, records(main, Globals.DB_COL_NAME, name).get(0).get(Globals.DB_COL_ID));
        main.dbC.deleteRecord(where);
    }

    @Test
    public void listShowsFifteenRowsThenTheNextBlockAndOpensPlayerOrDetails() {
        MainActivity main = launch();
        View list = openClassics(main);
        assertEquals("Classics", main.tvTitle.getText().toString());
        List<String> rows = texts(list);
        // Dhumdhadaka is within the first fifteen rows, while Ashi Hi Banwa Banwi comes only with
        // the next block.
        assertTrue(rows.containsAll(Arrays.asList("Raja Harishchandra", "1913", "Dhumdhadaka")));
        assertFalse(rows.contains("Ashi Hi Banwa Banwi"));
        scrollToBottom(list);
        assertTrue(texts(list).containsAll(Arrays.asList("Ashi Hi Banwa Banwi", "Gammat Jammat", "Bhingri")));

        // Raja Harishchandra opens the player and Shejari opens the details, each pushed as the
        // third screen.
        tap(find(list, "Raja Harishchandra"));
        assertEquals(FragmentPlayer.NAME, stack(main).get(2));
        back(main);
        tap(find(list, "Shejari"));
        assertEquals(FragmentDetails.NAME, stack(main).get(2));
    }

    @Test
    public void aSixteenthItemIsShownAfterScrolling() {
        MainActivity main = launch();
        // Removing two of Classics' 18 items leaves 16, so the block after the first fifteen holds
        // a single row.
        for (String id : new String[]{"1117", "1118"}) {
            HashMap<String, String> where = new HashMap<>();
            where.put(Globals.DB_COL_ID, item(main, id).get(Globals.DB_COL_ID));
            main.dbC.deleteRecord(where);
        }
        View list = openClassics(main);
        scrollToBottom(list);
        assertTrue(texts(list).contains("Ashi Hi Banwa Banwi"));
    }

    @Test
    public void aStreamWithNoItemsOpensAnEmptyListAndHidesTheLoader() {
        MainActivity main = launch();
        // With its items gone, the Youtube Videos list must still open and hide the loader.
        emptyStream(main, "Youtube Videos");
        back(main);
        tap(main.tvBotLeft);
        assertEquals(Arrays.asList(FragmentCategories.NAME, FragmentList.NAME), stack(main));
        assertEquals(View.GONE, main.rlLoading.getVisibility());
    }

    @Test
    public void theHeartLikesAndUnlikesTheItem() {
        MainActivity main = launch();
        View list = openClassics(main);
        // The first like glyph in the list belongs to item 1101, and each tap flips its extra2
        // between _ and empty.
        TextView heart = find(list, String.valueOf(Globals.FONT_CHAR_LIKE));
        tap(heart);
        assertEquals(String.valueOf(Globals.FONT_CHAR_LIKED), heart.getText().toString());
        assertEquals("_", item(main, "1101").get(Globals.DB_COL_EXTRA_2));
        tap(heart);
        assertEquals(String.valueOf(Globals.FONT_CHAR_LIKE), heart.getText().toString());
        assertEquals("", item(main, "1101").get(Globals.DB_COL_EXTRA_2));
    }

    @Test
    public void detailsShowTheItemAndTheArrowsMoveThroughTheStream() {
        MainActivity main = launch();
        tap(find(openClassics(main), "Shejari"));
        assertTrue(texts(screen(main, FragmentDetails.NAME)).containsAll(Arrays.asList("Shejari", "Two neighbours, Hindu and Muslim, and their village.")));
        // The right arrow replaces the shown item with the next one in the stream, and the left
        // arrow returns to it; neither pushes a screen, as the stack check shows.
        tap(find(screen(main, FragmentDetails.NAME), String.valueOf(Globals.FONT_CHAR_RIGHT)));
        assertTrue(texts(screen(main, FragmentDetails.NAME)).containsAll(Arrays.asList("Ramshastri", "Historical")));
        tap(find(screen(main, FragmentDetails.NAME), String.valueOf(Globals.FONT_CHAR_LEFT)));
        assertTrue(texts(screen(main, FragmentDetails.NAME)).contains("Shejari"));
        assertEquals(Arrays.asList(FragmentCategories.NAME, FragmentList.NAME, FragmentDetails.NAME), stack(main));
    }

    @Test
    public void arrowsCrossToTheNextStreamAndStopAtTheEnds() {
        MainActivity main = launch();
        back(main);
        // Raja Harishchandra is the first item, so it has no left arrow; the two Backs pop the
        // details and the search results.
        View first = searchDetails(main, "PHALKE", "Raja Harishchandra");
        assertFalse(find(first, String.valueOf(Globals.FONT_CHAR_LEFT)).isShown());
        back(main);
        back(main);

        // Bhingri is Classics' last item, so its right arrow moves into the next stream. The stack
        // then reads categories, list, details, with no search results screen.
        tap(find(searchDetails(main, "village romance", "Bhingri"), String.valueOf(Globals.FONT_CHAR_RIGHT)));
        assertEquals(Arrays.asList(FragmentCategories.NAME, FragmentList.NAME, FragmentDetails.NAME), stack(main));
        View details = screen(main, FragmentDetails.NAME);
        assertTrue(texts(details).containsAll(Arrays.asList("Pahat Nava", "Watch the trailer")));
        // The url row's caption opens the player on that url's video.
        tap(find(details, "Watch the trailer"));
        idle(300);
        assertTrue(texts(screen(main, FragmentPlayer.NAME)).contains("\u25B6 Zx9Yw8Vu7Ts"));
        back(main);
        back(main);
        back(main);

        // Sangeet Sharda is the last item of all, so its right arrow is hidden.
        View last = searchDetails(main, "Sangeet Sharda", "Sangeet Sharda");
        assertFalse(find(last, String.valueOf(Globals.FONT_CHAR_RIGHT)).isShown());
    }

    @Test
    public void arrowsHideBesideAStreamWithNoItems() {
        MainActivity main = launch();
        back(main);
        // With New Releases emptied, Bhingri's right arrow is hidden, and Moruchi Mavshi shows
        // only its right arrow.
        emptyStream(main, "Cinema_New Releases");
        View last = searchDetails(main, "village romance", "Bhingri");
        assertFalse(find(last, String.valueOf(Globals.FONT_CHAR_RIGHT)).isShown());
        back(main);
        back(main);
        View first = searchDetails(main, "Moruchi", "Moruchi Mavshi");
        assertFalse(find(first, String.valueOf(Globals.FONT_CHAR_LEFT)).isShown());
        assertTrue(find(first, String.valueOf(Globals.FONT_CHAR_RIGHT)).isShown());
    }
}
