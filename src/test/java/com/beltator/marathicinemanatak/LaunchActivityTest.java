/*
 * Tests that launching syncs the server's content into the local table and keeps it across
 * launches. records reads the rows that match one column value. Stream rows are named with their
 * branch prefix, items point at their stream's id through the foreign key column, and extra2 holds
 * the like mark.
 */
package com.beltator.marathicinemanatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.fragments.FragmentCategories;
import com.beltator.marathicinemanatak.globals.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends AppRunner {

    @Test
    public void syncStoresTheServersStreamsAndOpensMain() {
        MainActivity main = launch();
        ArrayList<HashMap<String, String>> streams = records(main, Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        // Seven stream rows: Terms first, then Cinema_Classics, whose 18 items are found by its id
        // in the foreign key column.
        assertEquals(7, streams.size());
        assertEquals("Terms", streams.get(0).get(Globals.DB_COL_NAME));
        assertEquals("Cinema_Classics", streams.get(1).get(Globals.DB_COL_NAME));
        assertEquals(18, records(main, Globals.DB_COL_FOREIGN_KEY, streams.get(1).get(Globals.DB_COL_ID)).size());
        assertEquals("Watch the trailer", records(main, Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL).get(0).get(Globals.DB_COL_CAPTION));
        assertTrue(texts(root(main)).contains("Classics"));
    }

    @Test
    public void secondSyncKeepsLikesCategoryAndIndexMark() {
        MainActivity main = launch();
        like(main, "1303");
        back(main);
        tap(find(main.llTopTabs, "Natak"));

        // The second launch must keep the like mark set on 1303 and the Natak tab chosen before
        // it, and it shows no table of contents.
        MainActivity again = launch();
        assertEquals("_", item(again, "1303").get(Globals.DB_COL_EXTRA_2));
        assertEquals("", item(again, "1302").get(Globals.DB_COL_EXTRA_2));
        assertEquals(7, records(again, Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM).size());
        assertEquals(Arrays.asList(FragmentCategories.NAME), stack(again));
        assertEquals(Arrays.asList("Comedy", "Drama"), texts(screen(again, FragmentCategories.NAME)));
    }

    @Test
    public void serverDownKeepsTheStoredContent() throws Exception {
        launch();
        // With the server stopped, the relaunch must fall back to what the first launch stored;
        // the server is restarted in finally for later tests.
        stopServer();
        try {
            MainActivity main = launch();
            assertEquals(7, records(main, Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM).size());
            back(main);
            assertEquals(Arrays.asList("Classics", "New Releases"), texts(screen(main, FragmentCategories.NAME)));
        } finally {
            startServer();
        }
    }
}
