/*
 * Tests of the player screen: what it shows, which item plays next, how Back leaves fullscreen,
 * and how the main layout resizes around it. openPlayer opens Raja Harishchandra from Classics,
 * which the list opens in the player. Each played video is identified by the text the player view
 * shows for it. The last test covers the separate demo activity, which floats and shrinks on Back.
 */
package com.beltator.marathicinemanatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.fragments.FragmentCategories;
import com.beltator.marathicinemanatak.fragments.FragmentList;
import com.beltator.marathicinemanatak.fragments.FragmentPlayer;
import com.beltator.marathicinemanatak.globals.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppRunner {

    static MainActivity openPlayer() {
        MainActivity main = launch();
        tap(find(ListAndDetailsTest.openClassics(main), "Raja Harishchandra"));
        return main;
    }

    @Test
    public void playerLoadsTheVideoShowsTheItemThePromotedAppAndTheStreamsItems() {
        MainActivity main = openPlayer();
        List<String> shown = texts(screen(main, FragmentPlayer.NAME));
        assertTrue(shown.containsAll(Arrays.asList("\u25B6 aB3dE5gH7jK", "Raja Harishchandra",
                "Dadasaheb Phalke's silent film, the first Indian feature film.", "More from Beltator", "Related Videos", "Bhingri")));
        // While the player shows, the banner is hidden and flMain takes the screen height less one
        // bar, converted from dp.
        assertEquals(View.GONE, main.banner.getVisibility());
        int bar = main.dpToPixels(Globals.BAR_HEIGHT);
        assertEquals(Globals.SCREEN_HEIGHT - bar, main.flMain.getLayoutParams().height);

        // Picking a related item plays its video in place, without pushing another screen.
        tap(find(screen(main, FragmentPlayer.NAME), "Sant Tukaram"));
        assertTrue(texts(screen(main, FragmentPlayer.NAME)).contains("\u25B6 Tk9mQ2wLp4s"));
        assertEquals(Arrays.asList(FragmentCategories.NAME, FragmentList.NAME, FragmentPlayer.NAME), stack(main));
    }

    @Test
    public void theEndOfAVideoPlaysTheNextItemAndAfterTheLastTheFirst() {
        // onVideoEnded is called directly below in place of a real video end, and the stream's
        // next item, Sant Tukaram, then plays.
        MainActivity main = openPlayer();
        ((FragmentPlayer) main.fragMgr.findFragmentByTag(FragmentPlayer.NAME)).onVideoEnded();
        idle(300);
        assertTrue(texts(screen(main, FragmentPlayer.NAME)).contains("\u25B6 Tk9mQ2wLp4s"));
        // After the stream's last item, Bhingri, the end wraps to the first item, and the stack
        // still holds three screens.
        tap(find(screen(main, FragmentPlayer.NAME), "Bhingri"));
        ((FragmentPlayer) main.fragMgr.findFragmentByTag(FragmentPlayer.NAME)).onVideoEnded();
        idle(300);
        assertTrue(texts(screen(main, FragmentPlayer.NAME)).contains("\u25B6 aB3dE5gH7jK"));
        assertEquals(3, stack(main).size());
    }

    @Test
    public void backInFullscreenLeavesFullscreenAndThenThePlayer() {
        MainActivity main = openPlayer();
        // The first Back only leaves fullscreen. The second pops the player, after which the
        // banner shows its Ad text and flMain loses a second bar's height.
        main.yPlayer.setFullscreen(true);
        back(main);
        assertFalse(main.fullScreen);
        assertEquals(FragmentPlayer.NAME, stack(main).get(2));
        back(main);
        assertEquals(Arrays.asList(FragmentCategories.NAME, FragmentList.NAME), stack(main));
        assertEquals(View.VISIBLE, main.banner.getVisibility());
        assertEquals(Globals.SCREEN_HEIGHT - 2 * main.dpToPixels(Globals.BAR_HEIGHT), main.flMain.getLayoutParams().height);
        assertEquals("Ad", main.banner.getText().toString());
    }

    @Test
    public void demoScreenFloatsCuesItsVideoAndShrinksOnBackAndClosesOnTheNextBack() {
        // setup runs the activity through its start-up lifecycle.
        PlayerViewDemoActivity demo = Robolectric.buildActivity(PlayerViewDemoActivity.class).setup().get();
        // Not exported, so it only ever opens above the app's own screens.
        shadowOf(demo).setIsTaskRoot(false);
        idle(100);
        // The demo opens as a floating window with its video cued.
        assertTrue(demo.getWindow().isFloating());
        assertTrue(texts(root(demo)).contains("\u25B6 wKJ9KzGQq0w"));
        // The first Back shrinks the window to 200 by 200 pixels instead of closing it; only the
        // second Back finishes it.
        demo.onBackPressed();
        WindowManager.LayoutParams size = demo.getWindow().getAttributes();
        assertEquals(200, size.width);
        assertEquals(200, size.height);
        assertFalse(demo.isFinishing());
        demo.onBackPressed();
        assertTrue(demo.isFinishing());
    }
}
