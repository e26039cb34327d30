package com.beltator.marathicinemanatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.globals.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends AppRunner {

    static ArrayList<HashMap<String, String>> records(MainActivity main, String type) {
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, type);
        return main.dbC.retrieveRecords(where);
    }

    @Test
    public void syncStoresTheServersStreamsAndOpensMain() {
        MainActivity main = launch();
        ArrayList<HashMap<String, String>> streams = records(main, Globals.DB_RECORD_TYPE_STREAM);
        assertEquals("Terms", streams.get(0).get(Globals.DB_COL_NAME));
        assertEquals("Cinema_Classics", streams.get(1).get(Globals.DB_COL_NAME));
        assertEquals(7, streams.size());
        assertTrue(texts(root(main)).contains("Classics"));
    }
}
