// Stand-in for the YouTube Android Player API, which no registry serves: the activity that hosts
// YouTubePlayerViews. A plain Activity here.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * No player lifecycle handling here.
 */
public class YouTubeBaseActivity extends Activity {
}
