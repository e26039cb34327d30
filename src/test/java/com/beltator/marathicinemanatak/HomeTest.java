/*
 * Robolectric tests of the home screen, built on the AppRunner helpers and the shared test server.
 * Each test launches MainActivity and leaves the screen shown on top with one Back. It then taps
 * tabs and tiles and checks the visible texts, the fragment stack and the title. The last test
 * runs the promoted-apps fetch by hand against its own HTTP server. For that it swaps the static
 * Globals.API_NEW_STREAMS and restores it in a finally block, so later tests still reach the
 * shared server.
 */
package com.beltator.marathicinemanatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.fragments.FragmentCategories;
import com.beltator.marathicinemanatak.fragments.FragmentGallery;
import com.beltator.marathicinemanatak.fragments.FragmentList;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.util.ZonConApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppRunner {

    @Test
    public void homeShowsCategoryTabsAndTheChosenCategorysGrid() {
        MainActivity main = launch();
        // Launch leaves the table of contents over the categories screen, and this Back pops it.
        back(main);
        assertEquals(Arrays.asList("Cinema", "Natak"), texts(main.llTopTabs));
        // The grid reference is kept and read again after the tab change, so the same view must
        // refill in place rather than be replaced.
        View grid = screen(main, FragmentCategories.NAME);
        assertEquals(Arrays.asList("Classics", "New Releases"), texts(grid));
        // Waits until the named file under the storage path holds more than 10 bytes, and only
        // then checks that the loading overlay is gone.
        assertTrue(waitFor(() -> new File(Globals.STORAGE_PATH + "red_proc.png").length() > 10));
        assertEquals(View.GONE, main.rlLoading.getVisibility());

        tap(find(main.llTopTabs, "Natak"));
        assertEquals(Arrays.asList("Comedy", "Drama"), texts(grid));
        assertTrue(waitFor(() -> new File(Globals.STORAGE_PATH + "Ns5aT7mRt1P_full").length() > 10));
        // Opening a category pushes a list screen over the categories, titled with the category's
        // name.
        tap(find(grid, "Drama"));
        assertEquals(Arrays.asList(FragmentCategories.NAME, FragmentList.NAME), stack(main));
        assertEquals("Drama", main.tvTitle.getText().toString());
        assertTrue(texts(screen(main, FragmentList.NAME)).contains("Natsamrat"));
    }

    @Test
    public void bottomTabsOpenTheYoutubeListAndTheWallpapers() {
        MainActivity main = launch();
        back(main);
        assertEquals(Arrays.asList("Youtube Videos", "Wallpapers"), texts(main.llBotTabs));
        tap(main.tvBotLeft);
        assertEquals("Youtube Videos", main.tvTitle.getText().toString());
        assertTrue(texts(screen(main, FragmentList.NAME)).contains("Lavani Dance"));
        // Back pops the Youtube list so that the right tab opens from the categories screen.
        back(main);
        tap(main.tvBotRight);
        assertEquals("Wallpapers", main.tvTitle.getText().toString());
        assertTrue(texts(screen(main, FragmentGallery.NAME)).contains("Natak Stage"));
    }

    @Test
    public void promotedAppsComeFromTheAppsProjectWithoutThisApp() {
        MainActivity main = launch();
        List<String> names = new ArrayList<>();
        // zcList holds the promoted apps loaded during launch; only their names are compared.
        for (ZonConApp app : main.zcList) names.add(app.name);
        assertTrue(names.contains("Marathi Songs"));
        assertTrue(names.contains("Marathi Recipes"));
        assertTrue(!names.contains("Marathi Cinema Natak") && !names.contains("Cricket Scores"));
    }

    /**
     * Builds one product item in the shape the apps stream delivers. extra1 carries the date
     * periods and extra2 the specials, and the title doubles as the item id. One picture and one
     * url are attached, and the Self case below relies on the url ending in this app's package.
     */
    static JSONObject app(String title, String extra1, String extra2, String url) throws Exception {
        return new JSONObject().put("items", new JSONObject().put("idProductitems", title).put("title", title)
                        .put("subtitle", "").put("content", "").put("extra1", extra1).put("extra2", extra2))
                .put("pictures", new JSONArray().put(new JSONObject().put("pathOriginal", "a/icon.png")
                        .put("pathProcessed", "a/icon.png").put("pathThumbnail", "a/icon.png")))
                .put("urls", new JSONArray().put(new JSONObject().put("caption", "").put("value", url)));
    }

    @Test
    public void promotedAppsCountThreeTimesInTheirPeriodAndTakeItsSpecial() throws Exception {
        Calendar today = Calendar.getInstance();
        // Day and month without zero padding, with Calendar's zero-based month moved up by one: 5
        // March gives 5/3.
        String day = today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1);
        // The following month, with December wrapping to January. In March MONTH is 2, so (2 + 1)
        // % 12 + 1 = 4 gives /4, and in December (11 + 1) % 12 + 1 = 1. It never equals the
        // current month, so no period built on it holds today.
        String otherMonth = "/" + ((today.get(Calendar.MONTH) + 1) % 12 + 1);
        // Today has two periods, the second holding today, and two specials; Elsewhere covers only
        // next month; Unpaired holds today but lists two specials for its one period; Anytime uses
        // always; Self's url ends in this app's package.
        JSONArray apps = new JSONArray()
                .put(app("Today", "01" + otherMonth + "-02" + otherMonth + ";" + day + "-" + day, "New Year;Festival", "https://store/a"))
                .put(app("Elsewhere", "01" + otherMonth + "-28" + otherMonth, "Off", "https://store/b"))
                .put(app("Unpaired", day + "-" + day, "One;Two", "https://store/c"))
                .put(app("Anytime", "always", "Sale", "https://store/e"))
                .put(app("Self", day + "-" + day, "Mine", "https://store/com.beltator.marathicinemanatak"));
        // Two streams, of which only the Beltator Apps items are expected in the result, so Other
        // must not appear.
        JSONArray value = new JSONArray()
                .put(new JSONObject().put("productstream", new JSONObject().put("idProductstreamContainer", "1").put("name", "Beltator Apps")).put("productitems", apps))
                .put(new JSONObject().put("productstream", new JSONObject().put("idProductstreamContainer", "2").put("name", "Others")).put("productitems", new JSONArray().put(app("Other", "", "", "https://store/d"))));
        // The value field holds the streams array serialised to a string inside the outer object,
        // not a nested array.
        byte[] body = new JSONObject().put("result", "success").put("value", value.toString()).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back below through getAddress,
        // and a backlog of 0 takes the default. The handler answers every path with the same 200
        // body and closes the exchange.
        HttpServer apps2 = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        apps2.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        apps2.start();
        // Launching first lets startup finish against the shared server before the URL is
        // redirected.
        MainActivity main = launch();
        String api = Globals.API_NEW_STREAMS;
        try {
            Globals.API_NEW_STREAMS = "http://localhost:" + apps2.getAddress().getPort() + "/";
            // Emptied so that only this fetch fills zcList.
            main.zcList.clear();
            // The categories fragment is the Runnable that performs the fetch. Running it on a
            // plain thread named Globals.TH_NAME_THREAD_MAIN and joining that thread makes the
            // fetch finish before zcList is read.
            Thread fetch = new Thread((FragmentCategories) main.fragMgr.findFragmentByTag(FragmentCategories.NAME), Globals.TH_NAME_THREAD_MAIN);
            fetch.start();
            fetch.join();
        } finally {
            // Globals fields are static and outlive this test, so the URL is restored and the
            // server stopped even if the fetch throws.
            Globals.API_NEW_STREAMS = api;
            apps2.stop(0);
        }
        List<String> names = new ArrayList<>();
        for (ZonConApp app : main.zcList) names.add(app.name + ":" + app.extra2);
        // Today counts three times and takes Festival, the special paired with the period that
        // holds today. Elsewhere, Unpaired and Anytime count once with no special, Self and Other
        // are dropped, and the order follows the stream.
        assertEquals(Arrays.asList("Today:Festival", "Today:Festival", "Today:Festival", "Elsewhere:null", "Unpaired:null", "Anytime:null"), names);
    }
}
