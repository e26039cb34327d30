package com.beltator.marathicinemanatak;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test helper: Robolectric's ShadowActivity turns Activity.onBackPressed into finish(). This shadow
 * runs the platform's own onBackPressed instead, which pops the fragment back stack as a phone does,
 * and then finishes a screen that is not its task's root, as the system does.
 */
@Implements(Activity.class)
public class ShadowBackActivity extends ShadowActivity {

    /**
     * The activity this shadow stands beside. Calls on it reach the real code.
     */
    @RealObject
    Activity realObject;

    @Implementation
    protected void onBackPressed() {
        // Taken before Back runs, so a pop shows up as a lower count.
        int entries = realObject.getFragmentManager().getBackStackEntryCount();
        reflector(ActivityReflector.class, realObject).onBackPressed();
        // With nothing popped the platform hands Back to the system, which finishes an activity
        // that is not the root of its task.
        if (realObject.getFragmentManager().getBackStackEntryCount() == entries && !realObject.isTaskRoot()) realObject.finish();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onBackPressed();
    }
}
