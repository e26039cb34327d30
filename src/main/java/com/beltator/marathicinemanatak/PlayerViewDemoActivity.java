/*
 * Shows a YouTube player in a window that is not touch-modal and does not close on outside
 * touches, cueing one fixed video once the player initializes. onCreate sets the layout, then
 * calls storeContext, storeUIHandles, assignUIListeners and formatUI in that order. formatUI
 * depends on the view handle stored by storeUIHandles to start player initialization. storeContext
 * also writes the screen size and the files directory path into shared Globals fields for other
 * code to read.
 */
package com.beltator.marathicinemanatak;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.beltator.marathicinemanatak.db.DbConnection;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.globals.ZCApplication;

import java.io.File;

/**
 * An example of using the YouTubePlayerView. Note
 * that a lot of the setup code is inherited from YouTubeFailureRecoveryActivity
 */
public class PlayerViewDemoActivity extends YouTubeFailureRecoveryActivity implements ZCActivityLifecycle{

	public ZCApplication zc;
	public Context context;
	public DbConnection dbC;
	
	ScrollView scView;
	YouTubePlayerView youTubeView;
	LinearLayout llContainer,llTextContainer;
	/**
	 * 0 means the window is at full size; onBackPressed sets it to 1 after collapsing, and nothing
	 * shown sets it back.
	 */
	int STATE=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
		        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		setContentView(R.layout.playerview_demo);
		storeContext();
		storeUIHandles();
		assignUIListeners();
		formatUI();
		this.setFinishOnTouchOutside(false);
		// Resets the shared IS_CLICKED flag on the application object each time this activity is
		// created.
		zc.IS_CLICKED=false;

	}
	
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Cueing only on a fresh start keeps a restored player's state; cueVideo loads the video
        // without starting playback.
        if (!wasRestored) {
            player.cueVideo("wKJ9KzGQq0w"); 
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // The superclass asks for the provider here; it is the same view stored in youTubeView.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }
    
	

	@Override
	public void storeUIHandles() {
		scView=(ScrollView)findViewById(R.id.scView);
		youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		llContainer=(LinearLayout)findViewById(R.id.llContainer);
		llTextContainer=(LinearLayout)findViewById(R.id.llTextContainer);
		
	}

	@Override
	public void assignUIListeners() {
		
	}

	@Override
	public void formatUI() {
		
		// Initialization finishes asynchronously and reports back to this activity through
		// onInitializationSuccess.
		youTubeView.initialize(DeveloperKey.DEVELOPER_KEY, this);
		expandUI();
		
	}
	void collapseUI(){
		// Width and height are in pixels.
		getWindow().setLayout(200,200);
	}
	void expandUI(){
		
	}



	 @Override
     public void onBackPressed() {
		 // The first Back shrinks the window to 200 by 200 pixels; the next one finishes.
		 if(STATE==0){
			 collapseUI();
			 STATE=1;
		 }
		 else
			 super.onBackPressed();
     }

	@Override
	public void storeContext() {
		zc = (ZCApplication) getApplicationContext();
		context = this;
		dbC = zc.conn;

		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		// Display.getSize only exists from API 13 (HONEYCOMB_MR2); older devices fall back to
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			try {
				display.getSize(size);
				Globals.SCREEN_WIDTH = size.x;
				Globals.SCREEN_HEIGHT = size.y;
			} catch (NoSuchMethodError e) { // For compatibility
				Globals.SCREEN_WIDTH = display.getWidth();
				Globals.SCREEN_HEIGHT = display.getHeight();
			}
		}
		else {
			Globals.SCREEN_WIDTH = display.getWidth();
			Globals.SCREEN_HEIGHT = display.getHeight();
		}
		
		//store path for data storage
		Globals.STORAGE_PATH=getFilesDir().getAbsolutePath()+"/";
		File f=new File(Globals.STORAGE_PATH);
		if(!f.exists())
			f.mkdir();
		
	}

}
