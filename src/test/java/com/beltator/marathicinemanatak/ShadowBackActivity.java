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
 * runs the platform's own onBackPressed instead, which pops the fragment back stack as a phone does.
 */
@Implements(Activity.class)
public class ShadowBackActivity extends ShadowActivity {

    @RealObject
    Activity realObject;

    @Implementation
    protected void onBackPressed() {
        reflector(ActivityReflector.class, realObject).onBackPressed();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onBackPressed();
    }
}
