/*
 * Hosts the app's single screen: a title bar, a right-hand menu behind an overlay, a search bar,
 * optional top and bottom tab strips, a banner ad and a frame (flMain) into which content
 * fragments are stacked. onCreate runs storeContext, storeUIHandles, assignUIListeners and
 * formatUI in that order, because each later step reads the context, screen size or view handles
 * stored by an earlier one. It then prepares the interstitial ad and loads the categories fragment
 * as the root of the back stack. Public methods set the title bar mode, resize flMain as tab
 * strips and the banner appear or disappear, and a message handler toggles the loading view. Back
 * presses and fresh player starts advance one shared counter in Globals that decides when an
 * interstitial is shown, and the back-stack depth decides when the exit dialog appears instead of
 * a pop.
 */
package com.beltator.marathicinemanatak.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathicinemanatak.R;
import com.beltator.marathicinemanatak.YouTubeFailureRecoveryActivity;
import com.beltator.marathicinemanatak.db.DbConnection;
import com.beltator.marathicinemanatak.fragments.FragmentCategories;
import com.beltator.marathicinemanatak.fragments.FragmentFavourites;
import com.beltator.marathicinemanatak.fragments.FragmentIndex;
import com.beltator.marathicinemanatak.fragments.FragmentMenu;
import com.beltator.marathicinemanatak.fragments.FragmentPlayer;
import com.beltator.marathicinemanatak.fragments.FragmentSearched;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.globals.ZCApplication;
import com.beltator.marathicinemanatak.util.MLog;
import com.beltator.marathicinemanatak.util.ZonConApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends the failure-recovery activity, supplying its player provider and initialization
 * callback, and implements ZCActivityLifecycle through storeContext, storeUIHandles,
 * assignUIListeners and formatUI.
 */
public class MainActivity extends YouTubeFailureRecoveryActivity implements ZCActivityLifecycle {

    /**
     * Set to this activity in storeContext and used for dialogs and dpToPixels, so storeContext
     * must run before formatUI.
     */
    public Context context;
    public ZCApplication app;
    /**
     * The application object cast from getApplicationContext in storeContext; its conn field
     * becomes dbC.
     */
    public ZCApplication zc;
    /**
     * Taken from zc.conn; loadTerms checks it for null and for being open before each query.
     */
    public DbConnection dbC;
    public ArrayList<ZonConApp> zcList;
    public FrameLayout flMain;
    /**
     * Framework fragment manager set in storeUIHandles; every content fragment is added to flMain
     * through it with its own back-stack entry.
     */
    public FragmentManager fragMgr;

    /**
     * Icon font loaded from assets; icons are drawn by setting single characters from Globals as
     * text in this typeface.
     */
    public Typeface tfIcomoon;

    public LinearLayout llTopTabs, llBotTabs;
    public TextView tvTitle, tvMenu, tvRight, tvBotLeft, tvBotRight;
    public TextView tvSearch, tvSearchLabel, tvSearchCancel;
    public TextView tvIndex, tvIndexLabel, tvFavourites, tvFaouritesLabel;
    public LinearLayout llIndexOption, llSearchOption, llFavouritesOption;
    public LinearLayout llRightMenu;
    public RelativeLayout rlOverlay, rlLoading;
    public InterstitialAd mInterstitialAd;


    public Button butSearch;

    //Search layout
    public LinearLayout llSearch;
    public EditText editSearch;

    /**
     * Mirrors the player's fullscreen state through the listener set in onInitializationSuccess;
     * onBackPressed reads it to leave fullscreen instead of popping a fragment.
     */
    public Boolean fullScreen = false;
    public Boolean rightMenuVanish = false;

    /**
     * Gates showBottomTabs: while false that method does nothing.
     */
    public Boolean isYoutubeWallpapers = false;
    /**
     * Video id that onInitializationSuccess loads, so it must be set before the player finishes
     * initializing.
     */
    public String idVideo;

    /**
     * Null until the first fresh player initialization; while null, onBackPressed never takes the
     * fullscreen path.
     */
    public YouTubePlayer yPlayer;

    public AdView banner;

    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Messages whose what is neither 0 nor 1 are ignored, and the null checks make messages that
     * arrive before storeUIHandles has run do nothing. Built with the no-argument constructor, it
     * is bound to the looper of the thread that constructs the activity.
     */
    public Handler handlerLoading = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //0 hides the loading view, 1 shows it
            if (msg.what == 0) {
                if (rlLoading != null) {
                    rlLoading.setVisibility(View.GONE);
                }
            } else if (msg.what == 1 && rlLoading != null) {
                rlLoading.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window; the flag is set before the content view is
        // inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        zcList = new ArrayList<ZonConApp>();
        // Must come first: it stores context and Globals.SCREEN_HEIGHT, which formatUI needs for
        // dpToPixels and the frame height.
        storeContext();
        // Looks up the views and the fragment manager; assignUIListeners and formatUI dereference
        // these handles and loadCategories needs fragMgr.
        storeUIHandles();
        assignUIListeners();
        formatUI();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Globals.INTERSTITIAL_UNIT);

        // Reloading after each close keeps an ad in preparation for the next show call, since one
        // loaded interstitial serves a single showing.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                super.onAdClosed();
                //After closing Interstitial trigger new once
                requestNewInterstitial();
            }
        });

        //Store first interstitial
        requestNewInterstitial();
        // Runs last because it needs fragMgr; it leaves categories as the only back-stack entry.
        loadCategories();
    }

    /**
     * Builds a default request and starts loading into the single interstitial object; called at
     * start-up, after each close, and when the click counter finds no ad ready.
     */
    public void requestNewInterstitial() {
        MLog.log("Requesting new Interstitial");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the banner and shrinks flMain to make room: top margin of one action-bar height and
     * height of the screen minus two bar heights. With a 1920-pixel screen and 150-pixel bars the
     * frame is 1920 - 300 = 1620 pixels tall.
     */
    public void showAd() {
        banner.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
        rParams.setMargins(0, actionBarHeight(), 0, 0);
        rParams.height = Globals.SCREEN_HEIGHT - dpToPixels(Globals.BAR_HEIGHT) * 2;
        flMain.setLayoutParams(rParams);
    }

    /**
     * Counterpart of showAd: same top margin, but only one bar height is taken from the screen
     * height, so with a 1920-pixel screen and 150-pixel bars the frame grows to 1770 pixels.
     */
    public void hideAd() {
        banner.setVisibility(View.GONE);
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
        rParams.setMargins(0, actionBarHeight(), 0, 0);
        rParams.height = Globals.SCREEN_HEIGHT - dpToPixels(Globals.BAR_HEIGHT);
        flMain.setLayoutParams(rParams);
    }

    /**
     * Asks for confirmation; Yes shows the interstitial and then finishes the activity, Cancel
     * just closes the dialog.
     */
    public void exitApp() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Confirm Exit");
        alert.setMessage("Are you sure you wish to exit the app?");
        alert.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Show Interstitial on Exit
                        mInterstitialAd.show();
                        finish();
                    }
                });
        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        alert.show();
    }

    @Override
    public void onBackPressed() {

        //Controlling when interstitial will be shown
        Globals.INTERSTITIAL_CLIKS++;
        MLog.log("Inter Count : " + Globals.INTERSTITIAL_CLIKS + " Inter Freq : " + Globals.INTERSTITIAL_FREQ);
        // The counter is shared with onInitializationSuccess. With a frequency of 3: press one
        // reaches 1 and only preloads if no ad is ready; press two does nothing; press three shows
        // a loaded ad and resets to 0, or, if none is loaded, requests one and leaves the count at
        // 3 so the next press tries again.
        if (Globals.INTERSTITIAL_CLIKS == 1) {
            if (!mInterstitialAd.isLoaded())
                requestNewInterstitial();


        } else if (Globals.INTERSTITIAL_CLIKS >= Globals.INTERSTITIAL_FREQ) {
            if (mInterstitialAd.isLoaded()) {
                Globals.INTERSTITIAL_CLIKS = 0;
                mInterstitialAd.show();
            } else
                requestNewInterstitial();
        }

        // Depth 1 means only the root categories fragment from loadCategories is left, so the exit
        // dialog is shown instead of popping it; other depths fall through to super.onBackPressed,
        // which pops the top fragment.
        if (fragMgr != null) {
            int fragmentCount = fragMgr.getBackStackEntryCount();
            MLog.log("Count = " + fragmentCount);
            if (fragmentCount == 1)
                exitApp();
            else {
                if (yPlayer != null) {
                    // While the player is fullscreen, back shows the interstitial, pauses and
                    // leaves fullscreen, and the fragment stays on the stack.
                    if (fullScreen) {
                        mInterstitialAd.show();
                        yPlayer.pause();
                        yPlayer.setFullscreen(false);
                    } else
                        super.onBackPressed();
                } else
                    super.onBackPressed();
            }
        } else
            super.onBackPressed();
    }

    /**
     * Resets navigation: popping with a null name and the inclusive flag clears the whole back
     * stack, then categories is added as its single entry, which the depth-1 exit check in
     * onBackPressed relies on. If the transaction throws IllegalStateException nothing is loaded
     * and only the log line runs.
     */
    public void loadCategories() {
        try {
            fragMgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
            FragmentCategories fragment = new FragmentCategories();
            fragmentTransaction.add(R.id.flMain, fragment, FragmentCategories.NAME).addToBackStack(FragmentCategories.NAME).commit();
        } catch (IllegalStateException e) {

        }
        MLog.log("Categories loaded");
    }

    /**
     * Adds the menu fragment over the current content in flMain rather than replacing it, with its
     * own back-stack entry so back returns to what was showing; an IllegalStateException from the
     * transaction is dropped.
     */
    public void loadMenu() {
        try {
            FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
            FragmentMenu fragment = new FragmentMenu();
            fragmentTransaction.add(R.id.flMain, fragment, FragmentMenu.NAME).addToBackStack(FragmentMenu.NAME).commit();
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Shows the terms in two queries: first all records of the stream type, then the item records
     * whose foreign key is the first stream's id. Nothing is shown unless the connection is open,
     * at least two stream records come back and at least one item matches; the first item's
     * content becomes the dialog text.
     */
    public void loadTerms() {
        //Query db for Stream Name and required stream
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        ArrayList<HashMap<String, String>> records = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            records = dbC.retrieveRecords(map);
        }
        if (records != null && records.size() >= 2) {
            HashMap<String, String> stream = records.get(0);
            String streamId = stream.get(Globals.DB_COL_ID);

            HashMap<String, String> mapItems = new HashMap<String, String>();
            mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
            mapItems.put(Globals.DB_COL_FOREIGN_KEY, streamId);
            ArrayList<HashMap<String, String>> recordsItems = null;
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                recordsItems = dbC.retrieveRecords(mapItems);
            }
            //Dialog with info
            if (recordsItems != null && recordsItems.size() != 0) {
                HashMap<String, String> item = recordsItems.get(0);
                String content = item.get(Globals.DB_COL_CONTENT);
                // The stored text uses HTML line breaks; they are turned into newlines because
                // setMessage with a String shows it as plain text.
                content = content.replace("<br />", "\n");

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Terms of Use");
                alert.setMessage(content);
                alert.setPositiveButton("Agree",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                alert.show();
            }
        }
    }

    /**
     * Configures the title bar: 0 is the root layout, where the left icon opens the menu and the
     * right icon opens the right-hand menu; 1 is a child screen, where the left icon becomes a
     * back arrow and the right icon is hidden. Any other value changes nothing, and each call
     * replaces the listeners set by the previous one.
     */
    public void setNav(int value, String txt) {
        switch (value) {
            case 0:
                tvTitle.setText(txt);
                tvMenu.setText(String.valueOf(Globals.FONT_CHAR_MENU));
                tvMenu.setTypeface(tfIcomoon);
                tvMenu.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        //Load menu
                        loadMenu();
                    }
                });
                tvRight.setText(String.valueOf(Globals.FONT_CHAR_RIGHT_MENU));
                tvRight.setTypeface(tfIcomoon);
                tvRight.setVisibility(View.VISIBLE);
                tvRight.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        //Load Right menu
                        rlOverlay.setVisibility(View.VISIBLE);
                        llRightMenu.setVisibility(View.VISIBLE);
                        // The overlay's listener is installed here, so the rlOverlay.performClick
                        // calls in the menu-option listeners hide the menu through it; tapping the
                        // overlay closes both the overlay and the menu.
                        rlOverlay.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                rlOverlay.setVisibility(View.GONE);
                                llRightMenu.setVisibility(View.GONE);
                            }
                        });
                    }
                });


                break;
            case 1:
                tvTitle.setText(txt);
                tvMenu.setText(String.valueOf(Globals.FONT_CHAR_LEFT));
                tvMenu.setTypeface(tfIcomoon);
                // The back arrow goes through onBackPressed, so it also advances the interstitial
                // counter and can reach the exit dialog.
                tvMenu.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        //Go back
                        onBackPressed();
                    }
                });
                // INVISIBLE keeps the icon's space in the layout, unlike GONE, and the listener is
                // cleared so no old action stays attached.
                tvRight.setOnClickListener(null);
                tvRight.setVisibility(View.INVISIBLE);

                //Dismiss the search option on left click
                llSearch.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void storeUIHandles() {
        // Must run before assignUIListeners and formatUI, which dereference every handle stored
        // here.
        flMain = (FrameLayout) findViewById(R.id.flMain);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvMenu = (TextView) findViewById(R.id.tvMenu);
        tvRight = (TextView) findViewById(R.id.tv_right);

        llRightMenu = (LinearLayout) findViewById(R.id.ll_right_menu);
        rlOverlay = (RelativeLayout) findViewById(R.id.rl_overlay);

        llSearchOption = (LinearLayout) findViewById(R.id.ll_search_option);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        tvSearchLabel = (TextView) findViewById(R.id.tv_search_label);

        llIndexOption = (LinearLayout) findViewById(R.id.ll_index_option);
        tvIndex = (TextView) findViewById(R.id.tv_index);
        tvIndexLabel = (TextView) findViewById(R.id.tv_index_label);

        llFavouritesOption = (LinearLayout) findViewById(R.id.ll_fav_option);
        tvFavourites = (TextView) findViewById(R.id.tv_fav);
        tvFaouritesLabel = (TextView) findViewById(R.id.tv_fav_label);

        llTopTabs = (LinearLayout) findViewById(R.id.top_tabs);

        fragMgr = getFragmentManager();

        // Loaded once from assets and reused for every icon set in formatUI and setNav.
        tfIcomoon = Typeface.createFromAsset(getAssets(), "icomoon.ttf");

        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);

        //Search layout
        llSearch = (LinearLayout) findViewById(R.id.ll_search);
        editSearch = (EditText) findViewById(R.id.edit_search);
        butSearch = (Button) findViewById(R.id.but_search);
        tvSearchCancel = (TextView) findViewById(R.id.tv_search_close);

        llBotTabs = (LinearLayout) findViewById(R.id.bot_tabs);
        tvBotLeft = (TextView) findViewById(R.id.bot_tab_left);
        tvBotRight = (TextView) findViewById(R.id.bot_tab_right);

        // The banner starts loading as soon as its handle is found; showAd and hideAd only change
        // its visibility and the frame size.
        banner = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        banner.loadAd(adRequest);

    }

    @Override
    public void assignUIListeners() {
        // Each menu option first clicks the overlay, which runs the listener from setNav case 0
        // and closes the menu before acting.
        llSearchOption.setOnClickListener(new View.OnClickListener() {
                                              public void onClick(View view) {
                                                  //Dismiss menu
                                                  rlOverlay.performClick();
                                                  //Perform Search action
                                                  llSearch.setVisibility(View.VISIBLE);
                                              }
                                          }
        );

        llIndexOption.setOnClickListener(new View.OnClickListener() {
                                             public void onClick(View view) {
                                                 rlOverlay.performClick();
                                                 // The index screen opens only when
                                                 // Globals.SHOW_INDEX is true; formatUI hides this
                                                 // option in the other case.
                                                 if (Globals.SHOW_INDEX) {
                                                     FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
                                                     FragmentIndex fragmentLoc = new FragmentIndex();
                                                     fragmentTransaction.add(R.id.flMain, fragmentLoc, FragmentIndex.NAME).addToBackStack(FragmentIndex.NAME).commit();
                                                 }
                                             }
                                         }
        );

        llFavouritesOption.setOnClickListener(new View.OnClickListener() {
                                                  public void onClick(View view) {
                                                      rlOverlay.performClick();
                                                      FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
                                                      FragmentFavourites fragmentLoc = new FragmentFavourites();
                                                      fragmentTransaction.add(R.id.flMain, fragmentLoc, FragmentFavourites.NAME).addToBackStack(FragmentFavourites.NAME).commit();
                                                  }
                                              }
        );

        //Search Click listeners
        tvSearchCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                llSearch.setVisibility(View.GONE);
            }
        });

        butSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The trimmed length must be at least 3: for example '  ab ' trims to 'ab', length
                // 2, and shows the alert instead of searching.
                String text = editSearch.getText().toString().trim();
                if (text.length() >= 3) {
                    //Dismiss keyboard
                    View view1 = getCurrentFocus();
                    if (view1 != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                    }
                    //Set Nav & then fragment
                    setNav(1, "Search Results - '" + text + "'");
                    //Load Searched fragment
                    FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();
                    FragmentSearched fragmentLoc = new FragmentSearched();
                    // The search text is set on the fragment before the commit, so it is in place
                    // when the fragment starts.
                    fragmentLoc.searchString = text;
                    fragmentTransaction.add(R.id.flMain, fragmentLoc, FragmentSearched.NAME).addToBackStack(FragmentSearched.NAME).commit();
                } else {
                    //Alert msg : Min 3 characters search only
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage("3 or more characters are required!");
                    alert.setTitle("Alert");
                    alert.setPositiveButton("Okay", null);
                    alert.show();
                }
            }
        });

    }

    /**
     * Applies the initial layout and icon styling: the frame starts with the same size showAd
     * gives it, and the bottom tabs are hidden at the end.
     */
    @Override
    public void formatUI() {

        RelativeLayout.LayoutParams rParams;
        rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
        rParams.setMargins(0, actionBarHeight(), 0, 0);
        rParams.height = Globals.SCREEN_HEIGHT - dpToPixels(Globals.BAR_HEIGHT) * 2;
        flMain.setLayoutParams(rParams);

        //Title formatting
        tvTitle.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        // setTextAppearance also applies the style's text color, so each setTextColor must come
        // after it to take effect.
        tvTitle.setTextColor(getResources().getColor(R.color.title_text));

        //Menu formatting
        tvMenu.setText(String.valueOf(Globals.FONT_CHAR_MENU));
        tvMenu.setTypeface(tfIcomoon);
        tvMenu.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvMenu.setTextColor(getResources().getColor(R.color.title_text));

        tvRight.setText(String.valueOf(Globals.FONT_CHAR_RIGHT_MENU));
        tvRight.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvRight.setTypeface(tfIcomoon);
        tvRight.setTextColor(getResources().getColor(R.color.title_text));

        tvSearch.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvSearch.setText(String.valueOf(Globals.FONT_CHAR_SEARCH));
        tvSearch.setTypeface(tfIcomoon);
        tvSearch.setTextColor(getResources().getColor(R.color.title_text));
        tvSearchLabel.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvSearchLabel.setTextColor(getResources().getColor(R.color.title_text));

        tvIndex.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvIndex.setText(String.valueOf(Globals.FONT_CHAR_INDEX));
        tvIndex.setTypeface(tfIcomoon);
        tvIndex.setTextColor(getResources().getColor(R.color.title_text));
        tvIndexLabel.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvIndexLabel.setTextColor(getResources().getColor(R.color.title_text));

        tvFavourites.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvFavourites.setText(String.valueOf(Globals.FONT_CHAR_LIKED));
        tvFavourites.setTypeface(tfIcomoon);
        tvFavourites.setTextColor(getResources().getColor(R.color.title_text));
        tvFaouritesLabel.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        tvFaouritesLabel.setTextColor(getResources().getColor(R.color.title_text));

        //Search layout
        tvSearchCancel.setText(String.valueOf(Globals.FONT_CHAR_CLOSE));
        tvSearchCancel.setTypeface(tfIcomoon);
        // setTextSize with a single float reads the value as scaled pixels.
        tvSearchCancel.setTextSize(Globals.TEXT_SIZE_TITLE);
        tvSearchCancel.setTextColor(getResources().getColor(R.color.title_bg));

        llSearch.setVisibility(View.GONE);

        // Hides the index option when the index screen is disabled, matching the guard in its
        // listener.
        if (Globals.SHOW_INDEX == false) {
            llIndexOption.setVisibility(View.GONE);
        } else
            llIndexOption.setVisibility(View.VISIBLE);

        MLog.log("Action bar height = " + actionBarHeight() + "," + rParams.height + "," + dpToPixels(50) + "," + Globals.SCREEN_HEIGHT);

        hideBottomTabs();

    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 if the identifier
     * is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts it to pixels for the current
     * display, returning 0 if the theme does not define it. The layout methods use it as flMain's
     * top margin, doubled when the top tabs are shown.
     */
    public int actionBarHeight() {
        // Calculate ActionBar height
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 50 dp at density 2.0 gives
     * 100.5, stored as 100; 33 dp at density 1.5 gives 49.5 + 0.5 = 50. It reads the stored
     * context, so storeContext must run first.
     */
    public int dpToPixels(int dps) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (dps * scale + 0.5f);
        return pixels;
    }

    /**
     * Stores the application, context and database connection, measures the display into
     * Globals.SCREEN_WIDTH and SCREEN_HEIGHT, and prepares the storage directory.
     */
    @Override
    public void storeContext() {
        zc = (ZCApplication) getApplicationContext();
        context = this;
        dbC = zc.conn;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // getSize exists from API 13; older releases, and devices where the call is missing, fall
        // back to the older width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                display.getSize(size);
                Globals.SCREEN_WIDTH = size.x;
                Globals.SCREEN_HEIGHT = size.y;
            } catch (NoSuchMethodError ignore) { // Older device
                Globals.SCREEN_WIDTH = display.getWidth();
                Globals.SCREEN_HEIGHT = display.getHeight();
            }
        } else {
            Globals.SCREEN_WIDTH = display.getWidth();
            Globals.SCREEN_HEIGHT = display.getHeight();
        }

        // The trailing slash lets callers append file names directly; mkdir is attempted only when
        // the directory is absent.
        Globals.STORAGE_PATH = getFilesDir().getAbsolutePath() + "/";
        File dir = new File(Globals.STORAGE_PATH);
        if (!dir.exists()) {
            dir.mkdir();
        }

        MLog.log("Global Storage Path : " + Globals.STORAGE_PATH);
        MLog.log("Global Storage Path Exists : " + dir.exists());
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Supplies the layout's player view to the base class through this override.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Setup runs only on a fresh initialization; when wasRestored is true, yPlayer and the
        // listeners are left unchanged.
        if (!wasRestored) {
            yPlayer = player;
            if (yPlayer != null) {
                // Each fresh player start advances the same interstitial counter as a back press,
                // with the same rules traced in onBackPressed.
                Globals.INTERSTITIAL_CLIKS++;
                MLog.log("Inter Count : " + Globals.INTERSTITIAL_CLIKS + " Inter Freq : " + Globals.INTERSTITIAL_FREQ);
                if (Globals.INTERSTITIAL_CLIKS == 1) {
                    if (!mInterstitialAd.isLoaded())
                        requestNewInterstitial();

                } else if (Globals.INTERSTITIAL_CLIKS >= Globals.INTERSTITIAL_FREQ) {
                    if (mInterstitialAd.isLoaded()) {
                        Globals.INTERSTITIAL_CLIKS = 0;
                        mInterstitialAd.show();
                    } else
                        requestNewInterstitial();
                }

                // Starts loading idVideo, then asks the player fragment, found by its NAME tag, to
                // attach its listeners; that fragment must already be in the manager under that
                // tag.
                player.loadVideo(idVideo);
                FragmentPlayer fragment = (FragmentPlayer) fragMgr.findFragmentByTag(FragmentPlayer.NAME);
                fragment.assignPlayerListener();

                // Keeps fullScreen in step with the player so onBackPressed can leave fullscreen.
                yPlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean fullscreen) {
                        fullScreen = fullscreen;
                    }
                });

            }
        }
    }

    /**
     * Acts only when isYoutubeWallpapers is true, and then also shows the top strip and resizes
     * the frame for it.
     */
    public void showBottomTabs() {
        if (isYoutubeWallpapers) {
            MLog.log("Showing Bottom Tabs");
            llBotTabs.setVisibility(View.VISIBLE);
            showTopTabs();
        }
    }

    /**
     * Hides the strip without resizing flMain.
     */
    public void hideBottomTabs() {
        MLog.log("Hiding Bottom Tabs");
        llBotTabs.setVisibility(View.GONE);
    }

    /**
     * Both branches set the same frame: top margin of two action-bar heights and the screen minus
     * three bar heights, e.g. 1920 - 3 × 150 = 1470 pixels.
     */
    public void showTopTabs() {
        MLog.log("Showing Top Tabs");
        llTopTabs.setVisibility(View.VISIBLE);
        if (isYoutubeWallpapers) {
            RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
            rParams.setMargins(0, actionBarHeight() * 2, 0, 0);
            rParams.height = Globals.SCREEN_HEIGHT - dpToPixels(Globals.BAR_HEIGHT) * 3;
            flMain.setLayoutParams(rParams);
        } else {
            RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
            rParams.setMargins(0, actionBarHeight() * 2, 0, 0);
            rParams.height = Globals.SCREEN_HEIGHT - dpToPixels(Globals.BAR_HEIGHT) * 3;
            flMain.setLayoutParams(rParams);
        }
    }

    /**
     * Restores the two-bar frame that formatUI and showAd use: margin of one action-bar height and
     * the screen minus two bar heights.
     */
    public void hideTopTabs() {
        MLog.log("Hiding Top Tabs");
        llTopTabs.setVisibility(View.GONE);

        //Change margin
        //Controlling flMain
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flMain.getLayoutParams();
        rParams.setMargins(0, actionBarHeight(), 0, 0);
        rParams.height = Globals.SCREEN_HEIGHT - dpToPixels(Globals.BAR_HEIGHT) * 2;
        flMain.setLayoutParams(rParams);
    }
}
