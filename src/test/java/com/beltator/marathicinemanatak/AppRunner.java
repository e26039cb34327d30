package com.beltator.marathicinemanatak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltator.marathicinemanatak.activities.LaunchActivity;
import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.globals.Globals;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stub content server once, starts the app from LaunchActivity the way
 * the launcher does, and runs the main looper while the app's threads work.
 */
public abstract class AppRunner {

    /**
     * Has to match the port in Globals.SERVER.
     */
    static final int PORT = 8642;
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server process serves every test class; a new one starts only when none is running.
        if (server == null || !server.isAlive()) {
            server = new ProcessBuilder("python3", "stubs/content_server.py", String.valueOf(PORT))
                    .directory(new File(System.getProperty("user.dir"))).inheritIO().start();
            // Ends the server process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        // Polls up to 100 times, 100 ms apart (about 10 s), until the port accepts a connection.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("content server did not start");
    }

    static void stopServer() throws Exception {
        server.destroy();
        // Waits for the process to end so its port is free before a new server starts.
        server.waitFor();
    }

    /** Runs the main looper for the given time, so that background threads can post their results. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Under Robolectric the main looper is paused, so messages from the app's threads run
            // only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        // One last pass runs messages posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most ten seconds, and tells whether it held. */
    static boolean waitFor(BooleanSupplier done) {
        // 200 rounds of at least 50 ms each is the ten-second limit.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) idle(50);
        return done.getAsBoolean();
    }

    /** Searches with the right menu's search bar and waits for the results. */
    static void search(MainActivity main, String text) {
        tap(main.tvRight);
        tap(main.llSearchOption);
        main.editSearch.setText(text);
        main.butSearch.performClick();
        // A short idle first lets the search show its loading view before waitFor waits for it to
        // go.
        idle(100);
        waitFor(() -> main.rlLoading.getVisibility() == View.GONE);
    }

    /** Starts LaunchActivity, waits for its sync and returns the MainActivity it opens. */
    static MainActivity launch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Waits up to 500 rounds of at least 20 ms for handlerDone to finish LaunchActivity.
        for (int i = 0; i < 500 && !launch.isFinishing(); i++) idle(20);
        // Robolectric only records the started intent, so MainActivity is built from it here.
        Intent next = shadowOf(launch).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(300);
        return main;
    }

    /** Every text shown under the given view, depth first. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The first visible view under root that shows exactly the given text. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The view of the fragment that the app added under the given tag. */
    static View screen(MainActivity main, String tag) {
        return main.fragMgr.findFragmentByTag(tag).getView();
    }

    /** Taps the view, or the nearest parent that listens for taps, as a finger on it would. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle(300);
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        idle(200);
    }

    static List<String> stack(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < main.fragMgr.getBackStackEntryCount(); i++) names.add(main.fragMgr.getBackStackEntryAt(i).getName());
        return names;
    }

    static ArrayList<HashMap<String, String>> records(MainActivity main, String column, String value) {
        HashMap<String, String> where = new HashMap<>();
        where.put(column, value);
        return main.dbC.retrieveRecords(where);
    }

    /** Stores the like of an item as its heart does. */
    static void like(MainActivity main, String serverId) {
        HashMap<String, String> like = new HashMap<>();
        like.put(Globals.DB_COL_EXTRA_2, "_");
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_ID, item(main, serverId).get(Globals.DB_COL_ID));
        // The update matches by _id alone.
        main.dbC.updateRecord(like, where);
    }

    static HashMap<String, String> item(MainActivity main, String serverId) {
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        where.put(Globals.DB_COL_SRV_ID, serverId);
        // get(0) throws when no item has that server id.
        return main.dbC.retrieveRecords(where).get(0);
    }
}
