/*
 * Shows one item of a stream as a video screen: it reads the stream and item records from the
 * activity's local database, starts the YouTube player with the item's video id, and fills
 * llListContainer with the item's text, one promoted app row and a list of the stream's items.
 * onCreateView stores the activity and view handles, then calls loadLocal, which ends by calling
 * loadLocalList. Thumbnails come from a file cache under Globals.STORAGE_PATH, or else from a
 * DownloadImageTask that decodes the image in the background, puts it into the ImageView found by
 * id, and writes it to the cache. The fragment shares yPlayer, idVideo and the zc.IS_CLICKED flag
 * with MainActivity. Once IS_CLICKED is set, later taps and video-end events open nothing until a
 * new screen clears the flag in onCreateView.
 */
package com.beltator.marathicinemanatak.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathicinemanatak.R;
import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.util.ImageProcessingFunctions;
import com.beltator.marathicinemanatak.util.MLog;
import com.beltator.marathicinemanatak.util.ZonConApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Callers must set idStream and idItem on a new instance before adding it, as the row click
 * handlers and onVideoEnded do, because onCreateView queries the database with them straight away.
 */
public class FragmentPlayer extends Fragment implements ZCActivityLifecycle, YouTubePlayer.PlayerStateChangeListener {
    /**
     * Used as both the fragment tag and the back stack entry name whenever a player screen is
     * added.
     */
    public static String NAME = "player";
    /**
     * Base for the ImageView ids of the item rows: row j gets IMG_PREFIX + j, for example 3002 for
     * the third record, so DownloadImageTask can find the view again by id.
     */
    public static int IMG_PREFIX = 3000;
    /**
     * Fixed id of the single promoted-app icon; it stays clear of the row ids 3000 + j while the
     * list has fewer than 1000 records.
     */
    public static int ZC_IMG_PREFIX = 4000;

    /**
     * Set in storeContext; every database query, navigation title, ad call and player reference
     * goes through this activity.
     */
    MainActivity activity;
    View rootView;

    /**
     * Server ids, matched against Globals.DB_COL_SRV_ID in the queries, not the local DB_COL_ID
     * values.
     */
    public String idItem, idStream;
    /**
     * Read in onDetach to restore the navigation title; when it is null or empty, the activity's
     * current title text is used instead.
     */
    public String lastTitle;

    /**
     * Becomes true only when the video id was taken from a linked URL record; it then changes the
     * list heading, drops the thumbnail column and makes row taps open FragmentDetails instead of
     * another player.
     */
    Boolean FROM_DETAILS = false;
    ScrollView scView;
    YouTubePlayerView youTubeView;
    LinearLayout llContainer;
    LinearLayout llListContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The steps run in this order because storeContext sets activity, and storeUIHandles sets
        // youTubeView and llListContainer, before loadLocal uses all three.
        rootView = inflater.inflate(R.layout.fragment_player, container, false);
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();

        loadLocal();

        // Clears the tap guard after the screen is built, so a row tap or video end here can open
        // the next screen.
        activity.zc.IS_CLICKED = false;
        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Runs when the screen leaves its activity. It stops the shared player, puts back a
        // navigation title and shows the ad that loadLocal hid.
        try {
            // Pauses and releases the shared player when this screen goes away, and forgets it, so
            // the next player screen can initialize it again.
            if (activity.yPlayer != null) {
                activity.yPlayer.pause();
                activity.yPlayer.release();
                activity.yPlayer = null;
            }
            // Title choice: a non-empty lastTitle wins; a null or empty one falls back to whatever
            // the activity's title view shows now.
            if (lastTitle != null) {
                if (lastTitle.length() > 0)
                    activity.setNav(1, lastTitle);
                else
                    activity.setNav(1, activity.tvTitle.getText().toString());
            } else {
                activity.setNav(1, activity.tvTitle.getText().toString());
            }
            // Pairs with hideAd at the start of loadLocal, so the ad is hidden only while this
            // screen is attached.
            activity.showAd();
        } catch (IllegalStateException ise){

        }

    }
    /**
     * Registers this fragment for player state events, which is what makes onVideoEnded fire. It
     * does nothing until the activity holds a player.
     */
    public void assignPlayerListener() {
        if (activity != null && activity.yPlayer != null) {
            activity.yPlayer.setPlayerStateChangeListener(this);
        }
    }

    /**
     * Two chained lookups: the stream record by its server id, then the item whose foreign key is
     * the stream's local DB_COL_ID and whose server id is idItem. If either lookup finds nothing,
     * the ad stays hidden and the screen stays empty.
     */
    void loadLocal() {
        activity.zc.IS_CLICKED = false;
        activity.hideAd();
        HashMap<String, String> keyVal = new HashMap<>();
        keyVal.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        keyVal.put(Globals.DB_COL_SRV_ID, idStream);
        ArrayList<HashMap<String, String>> records = null;
        if (activity.dbC != null && (activity.dbC.isOpen())) {
            activity.dbC.isAvailale();
            records = activity.dbC.retrieveRecords(keyVal);

        }
        // Only the first matching stream record is used.
        if (records != null && records.size() >= 1) {
            HashMap<String, String> map = records.get(0);

            String title = map.get(Globals.DB_COL_NAME);
            String idStreamDb = map.get(Globals.DB_COL_ID);
            // Keeps the part after the first underscore. For example "12_Songs" gives "Songs" and
            // "a_b_c" gives "b"; the limit -1 keeps empty pieces, so "x_" gives "".
            if (title.contains("_")) {
                title = title.split("_", -1)[1];
            }
            activity.setNav(1, title);

            keyVal = new HashMap<>();
            keyVal.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
            // The item's foreign key holds the stream's local id, so idStreamDb is used here, not
            // idStream.
            keyVal.put(Globals.DB_COL_FOREIGN_KEY, idStreamDb);
            keyVal.put(Globals.DB_COL_SRV_ID, idItem);

            ArrayList<HashMap<String, String>> records2 = null;
            if (activity.dbC != null && (activity.dbC.isOpen())) {
                activity.dbC.isAvailale();
                records2 = activity.dbC.retrieveRecords(keyVal);

            }
            if (records2 != null && records2.size() >= 1) {
                HashMap<String, String> map2 = records2.get(0);

                String titleItm = map2.get(Globals.DB_COL_TITLE);
                String subTitleItm = map2.get(Globals.DB_COL_SUB);
                // Line-break tags become newlines for the TextView; the item record needs a
                // content value because replace is called on it.
                String contentItm = map2.get(Globals.DB_COL_CONTENT).replace("<br />", "\n");
                String idVideo = map2.get(Globals.DB_COL_EXTRA_1);
                String idItemDb = map2.get(Globals.DB_COL_ID);

                // Picks the video source: a non-empty DB_COL_EXTRA_1 is used as the video id
                // directly, while an empty or missing one leads to a URL record linked by the
                // item's local id.
                if (idVideo != null) {
                    if (idVideo.length() > 0) {
                        activity.idVideo = idVideo;
                        MLog.log("ID Video : " + activity.idVideo);
                        // The video id is stored on the activity before initialize, and the
                        // activity itself is passed as the initialization listener.
                        youTubeView.initialize("YOUR_YOUTUBE_API_KEY", activity);
                    } else {
                        keyVal = new HashMap<>();
                        keyVal.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL);
                        keyVal.put(Globals.DB_COL_FOREIGN_KEY, idItemDb);
                        ArrayList<HashMap<String, String>> records4 = null;
                        if (activity.dbC != null && (activity.dbC.isOpen())) {
                            activity.dbC.isAvailale();
                            records4 = activity.dbC.retrieveRecords(keyVal);
                        }
                        MLog.log("ID Video Records found : " + records4.size());
                        if (records4.size() > 0) {
                            keyVal = records4.get(0);
                            String idVideoUrl = keyVal.get(Globals.DB_COL_URL);
                            MLog.log("ID Video url = " + idVideoUrl);

                            // Takes the text after the first "v=" up to the first "&". For example
                            // "watch?v=abc123&t=10s" gives "abc123". Without "v=", no player is
                            // initialized and FROM_DETAILS stays false.
                            if (idVideoUrl.contains("v=")) {
                                String urlSuffix = idVideoUrl.substring(idVideoUrl.indexOf("v=") + 2);
                                if (urlSuffix.contains("&")) {
                                    urlSuffix = urlSuffix.substring(0, urlSuffix.indexOf("&"));
                                }
                                MLog.log("ID Video requiredString : " + urlSuffix);
                                FROM_DETAILS = true;
                                activity.idVideo = urlSuffix;
                                MLog.log("ID Video : " + activity.idVideo);
                                youTubeView.initialize("YOUR_YOUTUBE_API_KEY", activity);
                            }
                        }
                    }
                } else {
                    // Same URL-record path as the empty-id case above, for an item that has no
                    // DB_COL_EXTRA_1 value at all.
                    keyVal = new HashMap<>();
                    keyVal.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL);
                    keyVal.put(Globals.DB_COL_FOREIGN_KEY, idItemDb);
                    ArrayList<HashMap<String, String>> records4 = null;
                    if (activity.dbC != null && (activity.dbC.isOpen())) {
                        activity.dbC.isAvailale();
                        records4 = activity.dbC.retrieveRecords(keyVal);
                    }
                    MLog.log("ID Video Records found : " + records4.size());
                    if (records4.size() > 0) {
                        keyVal = records4.get(0);
                        String idVideoUrl = keyVal.get(Globals.DB_COL_URL);
                        MLog.log("ID Video url = " + idVideoUrl);

                        if (idVideoUrl.contains("v=")) {
                            String urlSuffix = idVideoUrl.substring(idVideoUrl.indexOf("v=") + 2);
                            if (urlSuffix.contains("&")) {
                                urlSuffix = urlSuffix.substring(0, urlSuffix.indexOf("&"));
                            }
                            MLog.log("ID Video requiredString : " + urlSuffix);
                            FROM_DETAILS = true;
                            activity.idVideo = urlSuffix;
                            MLog.log("ID Video : " + activity.idVideo);
                            youTubeView.initialize("YOUR_YOUTUBE_API_KEY", activity);
                        }
                    }
                }

                // Logs an analytics event every time an item is opened. The item id joins the
                // stream and item server ids with a hyphen, for example "5-12", and the stream
                // title is the category.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + idItem);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, titleItm);
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, title);
                params.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, params);

                // Clears the list container first, so views from an earlier load do not stack
                // under the new ones.
                llListContainer.removeAllViews();

                TextView tvTitleI = new TextView(activity.context);
                LinearLayout.LayoutParams paramsTvRowInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvTitleI.setLayoutParams(paramsTvRowInner);
                tvTitleI.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0);
                tvTitleI.setText(titleItm);
                tvTitleI.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                tvTitleI.setTextColor(getResources().getColor(R.color.tv_text_color));
                llListContainer.addView(tvTitleI);

                // The subtitle line is added only when the subtitle is non-empty.
                // Globals.SHOW_SUBTITLE_TOP swaps the texts so the subtitle shows in the larger
                // title view.
                if (subTitleItm != null) {
                    if (subTitleItm.length() > 0) {
                        TextView tvSubTitleI = new TextView(activity.context);
                        LinearLayout.LayoutParams paramsTvSubRowInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvSubTitleI.setLayoutParams(paramsTvSubRowInner);
                        tvSubTitleI.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0);
                        if (Globals.SHOW_SUBTITLE_TOP) {
                            tvTitleI.setText(subTitleItm);
                            tvSubTitleI.setText(titleItm);
                        } else {
                            tvTitleI.setText(titleItm);
                            tvSubTitleI.setText(subTitleItm);
                        }
                        tvSubTitleI.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                        tvSubTitleI.setTextColor(getResources().getColor(R.color.tv_text_color));
                        llListContainer.addView(tvSubTitleI);
                    }
                }


                // The content value cannot be null here, since replace was already called on it;
                // only the empty check decides whether the body text is shown.
                if (contentItm != null) {
                    if (contentItm.length() > 0) {
                        TextView tvContentI = new TextView(activity.context);
                        LinearLayout.LayoutParams paramsTvContentRowInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvContentI.setLayoutParams(paramsTvContentRowInner);
                        tvContentI.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0);
                        tvContentI.setText(contentItm);
                        tvContentI.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault);
                        tvContentI.setTextColor(getResources().getColor(R.color.tv_text_color));
                        llListContainer.addView(tvContentI);
                    }
                }

                // Icon size is one seventh of the screen width minus the margin in pixels. For
                // example, a width of 1080 with a 16 px margin gives 154 - 16 = 138.
                int colWeight1 = 7;
                int ivSize = (Globals.SCREEN_WIDTH / colWeight1) - activity.dpToPixels(Globals.MARGIN);
                final int idIv = ZC_IMG_PREFIX ;
                LinearLayout linLZc;
                if(activity.zcList.size()>0) {
                    // Promote one randomly chosen app from the list
                    final int min = 0;
                    final int max = activity.zcList.size()-1;
                    final Random random = new Random(System.currentTimeMillis());
                    // nextInt(max - min + 1) equals nextInt(size), so the index falls in
                    // 0..size-1. For example, a size of 3 gives 0, 1 or 2.
                    int random1 = random.nextInt(max - min + 1) + min;
                    final ZonConApp zc = activity.zcList.get(random1);
                    MLog.log("ZC List Size "+activity.zcList.size());
                    linLZc = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams paramsLinLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsLinLeft.setMargins(0, Globals.SPACING / 2, 0, 0);
                    linLZc.setLayoutParams(paramsLinLeft);
                    linLZc.setOrientation(LinearLayout.HORIZONTAL);
                    final String packName = activity.getPackageName();
                    // The row is attached only when the download URL does not contain this app's
                    // package name. Otherwise it is still built and its icon still fetched, but it
                    // never appears.
                    if(!zc.urlDownload.contains(packName))
                        llListContainer.addView(linLZc);

                    linLZc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap hands the download URL to whatever app handles ACTION_VIEW for
                            // it.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(zc.urlDownload));
                            startActivity(browserIntent);
                        }
                    });

                    LinearLayout linLeft1 = new LinearLayout(activity.context);
                    // The icon column takes one sixth of the screen width and the text column the
                    // other five sixths.
                    LinearLayout.LayoutParams paramsLinLeft1 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH/6, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linLeft1.setLayoutParams(paramsLinLeft1);
                    linLeft1.setOrientation(LinearLayout.VERTICAL);
                    linLZc.addView(linLeft1);

                    ImageView ivTList = new ImageView(activity.context);
                    LinearLayout.LayoutParams paramsIv = new LinearLayout.LayoutParams(ivSize, ivSize);
                    paramsIv.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0, 0);
                    ivTList.setLayoutParams(paramsIv);
                    ivTList.setId(idIv);
                    ivTList.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
                    ivTList.setPadding(2, 2, 2, 2);
                    ivTList.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ivTList.setCropToPadding(true);
                    linLeft1.addView(ivTList);


                    LinearLayout linRight = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams paramsLinRight = new LinearLayout.LayoutParams(5*Globals.SCREEN_WIDTH/6, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linRight.setLayoutParams(paramsLinRight);
                    linRight.setOrientation(LinearLayout.VERTICAL);
                    linRight.setPadding(Globals.SPACING/2, Globals.SPACING / 2, Globals.SPACING / 2, Globals.SPACING / 2);
                    linLZc.addView(linRight);

                    TextView tvBrief = new TextView(activity.context);
                    LinearLayout.LayoutParams paramstvKey = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tvBrief.setLayoutParams(paramstvKey);
                    tvBrief.setGravity(Gravity.LEFT);
                    tvBrief.setText("More from " + Globals.CUSTOMER_NAME);
                    tvBrief.setTextColor(getResources().getColor(R.color.bottom_tab_text));
                    tvBrief.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                    tvBrief.setMaxLines(2);
                    tvBrief.setEllipsize(TextUtils.TruncateAt.END);
                    linRight.addView(tvBrief);

                    TextView tvvalName = new TextView(activity.context);
                    LinearLayout.LayoutParams paramstvvalName = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tvvalName.setLayoutParams(paramstvvalName);
                    tvvalName.setGravity(Gravity.LEFT);
                    tvvalName.setText(zc.name);
                    tvvalName.setTextColor(getResources().getColor(R.color.bottom_tab_text));
                    tvvalName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvvalName.setMaxLines(2);
                    tvvalName.setEllipsize(TextUtils.TruncateAt.END);
                    linRight.addView(tvvalName);

                    // The extra line appears only for a non-empty extra2, with " Special!"
                    // appended.
                    if(zc.extra2 !=null)
                    if (zc.extra2.length()>0) {

                        TextView tvvalSpecial = new TextView(activity.context);
                        LinearLayout.LayoutParams paramstvvalSpecial = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvvalSpecial.setLayoutParams(paramstvvalSpecial);
                        tvvalSpecial.setGravity(Gravity.LEFT);
                        tvvalSpecial.setText(zc.extra2+" Special!");
                        tvvalSpecial.setTextColor(getResources().getColor(R.color.bottom_tab_text));
                        tvvalSpecial.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                        tvvalSpecial.setMaxLines(2);
                        tvvalSpecial.setEllipsize(TextUtils.TruncateAt.END);
                        linRight.addView(tvvalSpecial);
                    }

                    // The cache file name is the last path segment of the icon URL. For example
                    // "a/b/icon.png" gives "icon.png".
                    String[] strPict = zc.urlIcon.split("/");
                    String pictureFile = strPict[strPict.length-1] ;
                    MLog.log("ZC Picture = "+pictureFile);
                    final String filePath = Globals.STORAGE_PATH + pictureFile;
                    String zcPictUrl = zc.urlIcon;
                    String downloadParams[] = {zcPictUrl, idIv + "", pictureFile};
                    MLog.log("File path " + filePath);
                    try {
                        final File file = new File(filePath);
                        // Cache rule: a file over 10 bytes is decoded and shown, a smaller one is
                        // deleted and fetched again, and a missing one is fetched.
                        if (file.exists()) {
                            MLog.log("File path exists");
                            if (file.length() > 10) {

                                ImageProcessingFunctions imageFunctions = new ImageProcessingFunctions();
                                Bitmap bitmap = imageFunctions.decodeSampledBitmapFromFile(filePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                // A file that fails to decode is deleted so the next visit
                                // downloads it again. Passing the null bitmap leaves the icon
                                // blank for now.
                                if (bitmap == null) {
                                    file.delete();
                                }
                                ivTList.setImageBitmap(bitmap);
                                ivTList.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    ivTList.setCropToPadding(true);
                                }
                            } else {
                                file.delete();
                                DownloadImageTask DITask = new DownloadImageTask();
                                DITask.execute(downloadParams);
                            }
                        } else {
                            DownloadImageTask DITask = new DownloadImageTask();
                            DITask.execute(downloadParams);
                        }
                    } catch (OutOfMemoryError oom) {

                    }
                }
                // Reached only when both the stream and the item record were found.
                loadLocalList();

            }


        }
    }
    /**
     * Adds a heading and one tappable row for every item of the stream, the current item included.
     * It repeats the stream lookup and sets the navigation title again.
     */
    void loadLocalList() {


        TextView tvTitleI = new TextView(activity.context);
        LinearLayout.LayoutParams paramsTvRowInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvTitleI.setLayoutParams(paramsTvRowInner);
        tvTitleI.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0);
        // The heading text depends on whether the video id came from a linked URL record.
        if(FROM_DETAILS)
        tvTitleI.setText("Other Bhajans");
        else
            tvTitleI.setText("Related Videos");

        tvTitleI.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
        tvTitleI.setTextColor(getResources().getColor(R.color.tv_text_color));
        tvTitleI.setTypeface(null, Typeface.BOLD);
        llListContainer.addView(tvTitleI);

        HashMap<String, String> keyVal = new HashMap<>();
        keyVal.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        keyVal.put(Globals.DB_COL_SRV_ID, idStream);
        ArrayList<HashMap<String, String>> records = null;
        if (activity.dbC != null && (activity.dbC.isOpen())) {
            activity.dbC.isAvailale();
            records = activity.dbC.retrieveRecords(keyVal);

        }
        if (records != null && records.size() >= 1) {
            HashMap<String, String> map = records.get(0);

            String title = map.get(Globals.DB_COL_NAME);
            String idStreamDb = map.get(Globals.DB_COL_ID);
            if (title.contains("_")) {
                title = title.split("_", -1)[1];
            }
            activity.setNav(1, title);

            keyVal = new HashMap<>();
            keyVal.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
            keyVal.put(Globals.DB_COL_FOREIGN_KEY, idStreamDb);

            records = null;
            if (activity.dbC != null && (activity.dbC.isOpen())) {
                activity.dbC.isAvailale();
                records = activity.dbC.retrieveRecords(keyVal);

            }
            if (records != null && records.size() >= 1) {

                // The outer loop steps by two and the inner one covers i and i + 1 within bounds,
                // so each record is visited exactly once in order. For example, five records give
                // the pairs (0,1), (2,3) and (4).
                for (int i = 0; i < records.size(); i += 2) {
                    for (int j = i; j <= i + 1 && j < records.size(); j++) {

                        HashMap<String, String> map2 = records.get(j);

                        final String titleI = map2.get(Globals.DB_COL_TITLE);
                        final String idVideoI = map2.get(Globals.DB_COL_EXTRA_1);
                        final String idEventI = map2.get(Globals.DB_COL_SRV_ID);
                        final String subI = map2.get(Globals.DB_COL_SUB);
                        final String extra2Filter = map2.get(Globals.DB_COL_EXTRA_2);
                        MLog.log("Title = " + titleI);
                        LinearLayout llRowInner = new LinearLayout(activity.context);
                        LinearLayout.LayoutParams paramsLLRowInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llRowInner.setLayoutParams(paramsLLRowInner);
                        llRowInner.setOrientation(LinearLayout.HORIZONTAL);
                        // A tap pops this screen and adds either a details screen or a new player
                        // for the tapped item, in the same stream. If the transaction throws
                        // IllegalStateException, the guard is cleared so a later tap can try
                        // again.
                        llRowInner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if (!activity.zc.IS_CLICKED) {
                                        activity.zc.IS_CLICKED = true;
                                        activity.fragMgr.popBackStack();
                                        if (FROM_DETAILS) {

                                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                            FragmentDetails FragDetail = new FragmentDetails();
                                            FragDetail.idStream = idStream;
                                            FragDetail.idItem = idEventI;
                                            fragmentTransaction.add(R.id.flMain, FragDetail, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();
                                        } else {

                                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                            FragmentPlayer FragPlayer = new FragmentPlayer();
                                            FragPlayer.idStream = idStream;
                                            FragPlayer.idItem = idEventI;
                                            fragmentTransaction.add(R.id.flMain, FragPlayer, FragmentPlayer.NAME).addToBackStack(FragmentPlayer.NAME).commit();
                                        }
                                    }
                                } catch (IllegalStateException ise) {
                                    activity.zc.IS_CLICKED = false;
                                }
                            }
                        });
                        llListContainer.addView(llRowInner);

                        int colWeight = 7;
                        // The thumbnail column is one seventh of the screen width with weight 1,
                        // and the text column takes the rest with weight 7. With FROM_DETAILS the
                        // thumbnail column is left out and the text column takes the full width.
                        LinearLayout llLeft = new LinearLayout(activity.context);
                        LinearLayout.LayoutParams paramsLLLeft = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH / colWeight, ViewGroup.LayoutParams.WRAP_CONTENT);
                        paramsLLLeft.weight = 1;
                        llLeft.setLayoutParams(paramsLLLeft);
                        llLeft.setOrientation(LinearLayout.VERTICAL);
                        if(!FROM_DETAILS)
                            llRowInner.addView(llLeft);

                        LinearLayout llRight = new LinearLayout(activity.context);
                        LinearLayout.LayoutParams paramsLLRight;
                        if(FROM_DETAILS)
                            paramsLLRight = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
                        else
                        paramsLLRight = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH - (Globals.SCREEN_WIDTH / colWeight), ViewGroup.LayoutParams.WRAP_CONTENT);
                        paramsLLRight.weight = colWeight;
                        llRight.setLayoutParams(paramsLLRight);
                        llRight.setOrientation(LinearLayout.VERTICAL);
                        llRowInner.addView(llRight);


                        int colWeight1 = 7;
                        int ivSize = (Globals.SCREEN_WIDTH / colWeight1) - activity.dpToPixels(Globals.MARGIN);
                        // Unique per row, so each download result lands in the right thumbnail.
                        int idIv = IMG_PREFIX + j;
                        ImageView ivTList = new ImageView(activity.context);
                        LinearLayout.LayoutParams paramsIv = new LinearLayout.LayoutParams(ivSize, ivSize);
                        paramsIv.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0, 0);
                        ivTList.setLayoutParams(paramsIv);
                        ivTList.setId(idIv);
                        ivTList.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
                        ivTList.setPadding(2, 2, 2, 2);
                        ivTList.setCropToPadding(true);
                        llLeft.addView(ivTList);

                        // Each of the two text lines is half the thumbnail height, so together
                        // they match it.
                        int tvHeight = ivSize / 2;
                        TextView tvKey = new TextView(activity.context);
                        LinearLayout.LayoutParams paramstvKey = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tvHeight);
                        // A filter value of "1", after trimming spaces, drops the top margin of
                        // the subtitle line; the record needs a DB_COL_EXTRA_2 value because trim
                        // is called on it.
                        if (extra2Filter.trim().equals("1"))
                            paramstvKey.setMargins(activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN), 0);
                        else
                            paramstvKey.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0);
                        tvKey.setLayoutParams(paramstvKey);
                        tvKey.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                        tvKey.setTextColor(getResources().getColor(R.color.tv_text_color));
                        tvKey.setText(subI);
                        tvKey.setMaxLines(1);
                        tvKey.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        llRight.addView(tvKey);

                        TextView tvName = new TextView(activity.context);
                        LinearLayout.LayoutParams paramstvName = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tvHeight);
                        if (extra2Filter.trim().equals("1"))
                            paramstvName.setMargins(activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN), 0);
                        else
                            paramstvName.setMargins(activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN), 0);
                        tvName.setLayoutParams(paramstvName);
                        tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                        tvName.setTextColor(getResources().getColor(R.color.tv_text_color));
                        tvName.setText(titleI);
                        tvName.setMaxLines(1);
                        tvName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        llRight.addView(tvName);


                        // Thumbnails are cached under the video id, and their URL is built as
                        // YOUTUBE_TH_PREFIX + id + YOUTUBE_TH_POSTFIX.
                        String pictureFile = idVideoI;
                        final String filePath = Globals.STORAGE_PATH + pictureFile;
                        String zcPictUrl = Globals.YOUTUBE_TH_PREFIX + idVideoI + Globals.YOUTUBE_TH_POSTFIX;
                        String params[] = {zcPictUrl, idIv + "", pictureFile};
                        MLog.log("File path " + filePath);
                        try {
                            final File file = new File(filePath);
                            if (file.exists()) {
                                MLog.log("File path exists");
                                if (file.length() > 10) {

                                    ImageProcessingFunctions imageFunctions = new ImageProcessingFunctions();
                                    Bitmap bitmap = imageFunctions.decodeSampledBitmapFromFile(filePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                    // An undecodable cached file is deleted and the view is left
                                    // untouched, so the thumbnail is fetched on the next load.
                                    if (bitmap == null) {
                                        file.delete();
                                    } else {
                                        ivTList.setImageBitmap(bitmap);
                                        ivTList.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            ivTList.setCropToPadding(true);
                                        }
                                    }
                                } else {
                                    file.delete();
                                    DownloadImageTask DITask = new DownloadImageTask();
                                    DITask.execute(params);
                                }
                            } else {
                                DownloadImageTask DITask = new DownloadImageTask();
                                DITask.execute(params);
                            }
                        } catch (OutOfMemoryError oom) {

                        }
                    }
                }
            }

        }
    }

    // params: image url, target ImageView id, cache file name
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        /**
         * These fields are filled from the params in doInBackground and read back in
         * onPostExecute.
         */
        int id;
        String filename;
        String url;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Works only with exactly three params. It fetches and decodes the image from the URL,
         * scaled down toward IMG_TH_MAX_SIZE, and returns null on wrong params or when memory runs
         * out.
         */
        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;
            if (params != null && params.length == 3) {
                url = params[0];
                filename = params[2];
                // The id always comes from an int turned into a string by the callers, so it
                // parses back to the same view id.
                id = Integer.parseInt(params[1]);
                try {
                    ImageProcessingFunctions imageFunctions = new ImageProcessingFunctions();
                    bitmap = imageFunctions.decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                } catch (OutOfMemoryError oom) {

                }
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread. The view is looked up by id inside rootView, so an image for a
         * view that was never attached is skipped but still written to the cache.
         */
        @Override
        protected void onPostExecute(Bitmap result) {

            super.onPostExecute(result);
            if (result != null) {
                ImageView iv = (ImageView) rootView.findViewById(id);
                if (iv != null) {
                    iv.setImageBitmap(result);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        iv.setCropToPadding(true);
                    }
                }
                // The bare file name from the params becomes the full cache path here.
                filename = Globals.STORAGE_PATH + filename;
                MLog.log("Writing to file path " + filename);

                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(filename);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the stream even when compressing fails; errors are only printed.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * The player state callbacks other than onVideoEnded do nothing here.
     */
    @Override
    public void onLoading() {

    }

    @Override
    public void onLoaded(String s) {

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {

    }

    // Opens the next item of the stream, wrapping around to the first one
    @Override
    public void onVideoEnded() {
        // Looks up the stream's local id, lists its items, and finds the current item's position
        // by server id; the next position wraps to 0 after the last one. For example, with 4
        // items, position 1 leads to 2 and position 3 leads to 0.
        HashMap<String, String> keyVal = new HashMap<>();
        ArrayList<HashMap<String, String>> records = null;

        keyVal = new HashMap<>();
        keyVal.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        keyVal.put(Globals.DB_COL_SRV_ID, String.valueOf(idStream));
        String idStreamDb = null;
        if (activity.dbC != null && (activity.dbC.isOpen())) {
            activity.dbC.isAvailale();
            idStreamDb = activity.dbC.retrieveId(keyVal);
            records = activity.dbC.retrieveRecords(keyVal);

        }
        HashMap<String, String> map2 = records.get(0);
        keyVal = new HashMap<>();
        keyVal.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        keyVal.put(Globals.DB_COL_FOREIGN_KEY, idStreamDb);
        records = null;
        if (activity.dbC != null && (activity.dbC.isOpen())) {
            activity.dbC.isAvailale();
            records = activity.dbC.retrieveRecords(keyVal);

        }
        // When idItem matches no record, this stays 0 and the first item of the stream opens.
        int idItemNext = 0;
        for (int i = 0; i < records.size(); i++) {
            HashMap<String, String> map3 = records.get(i);
            // The comparison is done on strings, so a null idItem becomes "null" and matches
            // nothing.
            if (("" + idItem).equals(map3.get(Globals.DB_COL_SRV_ID))) {
                if (i == records.size() - 1) {
                    idItemNext = 0;
                } else {
                    idItemNext = i + 1;
                }
            }
        }
        HashMap<String, String> map3 = records.get(idItemNext);


        // Uses the same tap guard as the list rows, then replaces this player with a new one for
        // the next item of the same stream.
        try {
            if (!activity.zc.IS_CLICKED) {
                activity.zc.IS_CLICKED = true;
                activity.fragMgr.popBackStack();
                FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                FragmentPlayer FragPlayer = new FragmentPlayer();
                FragPlayer.idStream = idStream;
                FragPlayer.idItem = map3.get(Globals.DB_COL_SRV_ID);
                fragmentTransaction.add(R.id.flMain, FragPlayer, NAME).addToBackStack(NAME).commit();
            }
        } catch (IllegalStateException ise) {
            activity.zc.IS_CLICKED = false;
        }

    }

    /**
     * Player errors are ignored, and the screen stays as it is.
     */
    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {

    }


    /**
     * The host activity must be a MainActivity, or this cast throws.
     */
    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
    }

    /**
     * Finds the views by their ids inside rootView, so it must run after inflate in onCreateView.
     */
    @Override
    public void storeUIHandles() {
        scView = (ScrollView) rootView.findViewById(R.id.scView);
        youTubeView = (YouTubePlayerView) rootView.findViewById(R.id.youtube_view);
        llContainer = (LinearLayout) rootView.findViewById(R.id.llContainer);
        llListContainer = (LinearLayout) rootView.findViewById(R.id.llListContainer);
    }

    /**
     * Nothing to wire here; the row and promo listeners are set while loadLocal builds those
     * views.
     */
    @Override
    public void assignUIListeners() {

    }

    /**
     * No extra formatting; each dynamic view is styled where loadLocal or loadLocalList creates
     * it.
     */
    @Override
    public void formatUI() {
    }

}
