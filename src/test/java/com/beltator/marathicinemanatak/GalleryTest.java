/*
 * Robolectric tests of the wallpaper gallery and the zoom screen, run against the stub server
 * started by AppRunner. openFirstWallpaper drives the app from launch to the gallery, checks the
 * category names and the "Download more wallpapers" link, and returns the intent sent by the first
 * thumbnail. One test opens that intent, waits for the original picture to be cached and pinches
 * the picture with synthetic multi-touch events built by touch. The other opens a file name the
 * server does not have and expects the layout's placeholder to remain.
 */
package com.beltator.marathicinemanatak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.activities.ZoomImageActivity;
import com.beltator.marathicinemanatak.fragments.FragmentGallery;
import com.beltator.marathicinemanatak.globals.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppRunner {

    static ImageView firstThumbnail(View view) {
        // Depth-first search: the first clickable ImageView found is taken as the first thumbnail.
        if (view instanceof ImageView && view.hasOnClickListeners()) return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = firstThumbnail(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static Intent openFirstWallpaper() {
        MainActivity main = launch();
        // Pressing back once comes before the bottom bar tap.
        back(main);
        tap(main.tvBotRight);
        idle(500);
        View gallery = screen(main, FragmentGallery.NAME);
        assertTrue(texts(gallery).containsAll(java.util.Arrays.asList("Classic Posters", "Natak Stage", "Festival Colours")));
        // The thumbnail file in the cache shows that the gallery has finished loading its
        // pictures.
        assertTrue(waitFor(() -> new File(Globals.STORAGE_PATH + "purple_th.png").length() > 10));
        firstThumbnail(gallery).performClick();
        // Robolectric's getNextStartedActivity removes the intent from its queue, so the zoom
        // intent is taken first and the next call returns the link's intent.
        Intent zoom = shadowOf(main).getNextStartedActivity();
        tap(find(gallery, "Download more wallpapers"));
        assertEquals("http://www.example.com/wallpapers", shadowOf(main).getNextStartedActivity().getDataString());
        return zoom;
    }

    static MotionEvent touch(int action, float... xy) {
        // The arguments are x,y pairs, one per pointer; pointer ids run from 0 upward in argument
        // order.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the pointers come meta state 0, button state 0, x and y precision 1, then device
        // id, edge flags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aWallpaperThumbnailOpensItsOriginalPictureWhichZooms() {
        Intent intent = openFirstWallpaper();
        assertEquals(ZoomImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("red_orig.png", intent.getStringExtra(ZoomImageActivity.IMAGE_INTENT_KEY));

        ZoomImageActivity zoom = Robolectric.buildActivity(ZoomImageActivity.class, intent).setup().get();
        idle(500);
        ImageView picture = zoom.findViewById(R.id.ivZoom);
        assertTrue(waitFor(() -> new File(Globals.STORAGE_PATH + "red_orig.png").length() > 10));
        // The width depends on how the picture is sampled for the screen size set at start.
        assertEquals(480, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The action is POINTER_DOWN for pointer index 1, shifted into the index bits.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 300));
        // The second finger moves from 300,300 out to 600,600 in steps of 60, so the gap to the
        // first finger grows from about 283 to 707 pixels; the detector reports factors above 1,
        // and the view's scale rises within the 1 to 5 clamp.
        for (int step = 1; step <= 5; step++) picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300 + 60 * step, 300 + 60 * step));
        assertTrue(picture.getScaleX() > 1f);
    }

    @Test
    public void aPictureTheServerDoesNotHoldLeavesThePlaceholder() {
        // Run first so the app's start has filled in STORAGE_PATH and the screen size that the
        // zoom screen reads.
        openFirstWallpaper();
        Intent intent = new Intent().putExtra(ZoomImageActivity.IMAGE_INTENT_KEY, "missing.png");
        ZoomImageActivity zoom = Robolectric.buildActivity(ZoomImageActivity.class, intent).setup().get();
        idle(500);
        ImageView picture = zoom.findViewById(R.id.ivZoom);
        // The fetch of the unknown file yields no bitmap, so onPostExecute returns early and the
        // layout's no_thumbnail drawable stays.
        assertEquals(R.mipmap.no_thumbnail, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
