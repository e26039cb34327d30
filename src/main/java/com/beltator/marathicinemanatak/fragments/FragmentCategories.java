/*
 * Builds the home screen of categories from locally stored stream records, and fetches a weighted
 * promotion list in the background. onCreateView fills the activity's top tab bar with one tab per
 * stream-name prefix, then restores or picks a selected tab. Each tab click goes through
 * clickHandler to loadLocalCatagory, which lays out a two-column grid of that category's streams
 * with thumbnails read from disk or fetched by DownloadImageTask. Streams named for YouTube or
 * wallpapers become the activity's two bottom tabs instead. A worker thread running run() posts to
 * the new-streams API and appends ZonConApp entries to the activity's zcList. All of it uses the
 * hosting MainActivity's database, fragment manager, tab bars and loading handler, so storeContext
 * must run before any other step.
 */
package com.beltator.marathicinemanatak.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltator.marathicinemanatak.R;
import com.beltator.marathicinemanatak.activities.LaunchActivity;
import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.globals.ZCRunnable;
import com.beltator.marathicinemanatak.util.ImageProcessingFunctions;
import com.beltator.marathicinemanatak.util.MLog;
import com.beltator.marathicinemanatak.util.ZonConApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the Runnable handed to thMain, because onCreateView passes this to new
 * Thread, and run() checks the thread name before doing anything.
 */
public class FragmentCategories extends Fragment implements ZCActivityLifecycle, ZCRunnable{
    //fields
    public static String NAME = "categories";
    /**
     * View id bases. Tab i gets TXT_PREFIX + i and the image of stream record j gets IMG_PREFIX +
     * j, so tab 0 is 2000 and record 5's image is 3005. The two ranges stay apart while there are
     * fewer than 1000 tabs. Tabs are found again through activity.findViewById and images through
     * the fragment view.
     */
    public static int IMG_PREFIX = 3000, TXT_PREFIX = 2000;
    //flags
    Boolean RUN_FLAG = false;
    //UI Handles
    View v;
    /**
     * Host activity, cast in storeContext. Every database, tab bar, loading and fragment
     * transaction call goes through it, so it must be set before loadLocal or loadBotttomTabs run.
     */
    MainActivity activity;
    /**
     * Vertical container inside sv that receives the grid rows. loadLocal and loadLocalCatagory
     * both clear it at the start.
     */
    LinearLayout llContainer;
    /**
     * Gets a 50dp bottom margin from setSvBotMargin once any bottom tab is shown.
     */
    ScrollView sv;
    //data variables
    Thread thMain;
    /**
     * Pixel sizes set in storeContext. cellWidth and cellHeight both equal SCREEN_WIDTH/2 minus
     * six margins, txtHeight is a fifth of that, and ivSpace is a 2px image padding. With a 1080px
     * screen and a 16px margin, cells are 444px and the text strip is 88px.
     */
    int cellWidth, cellHeight, txtHeight, ivSpace;
    /**
     * Selected category name with single quotes doubled, as stored in the database.
     * loadLocalCatagory shows only streams whose names start with this value plus '_'.
     */
    String catagory;
    /**
     * Server ids of the YouTube and wallpaper streams found by loadBotttomTabs. The bottom tab
     * listeners read these fields at click time, so the last matching stream in the scan is the
     * one opened.
     */
    String idStreamYoutube, idStreamWallpaper;


    /**
     * Runs the lifecycle steps in a fixed order, because loadLocal and loadBotttomTabs need
     * activity, the cell sizes and llContainer. The grid is not built inside this method: the tab
     * click made by loadLocal only queues a message, so loadLocalCatagory runs after this method
     * has returned.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        v = inflater.inflate(R.layout.fragment_categories, container, false);

        MLog.log("incategories");
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();

        // Runs after loadLocal. The empty rows it adds to llContainer are removed when a queued
        // tab click reaches loadLocalCatagory, which clears the container first.
        loadBotttomTabs();
        // With SHOW_INDEX on, FragmentIndex is stacked over this screen until an index-first
        // record exists. A closed database leaves records null, which also shows the index. An
        // open database with at least one such record skips it.
        if (Globals.SHOW_INDEX) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_INDEX_FIRST);
            ArrayList<HashMap<String, String>> records = null;
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailale();
                records = activity.dbC.retrieveRecords(map);
            }
            if (records != null) {
                if (records.size() <= 0) {
                    // The index is added on top and placed on the back stack, so Back removes it
                    // and returns to this screen, which stays in place underneath.
                    FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                    FragmentIndex fragment = new FragmentIndex();
                    fragmentTransaction.add(R.id.flMain, fragment, FragmentIndex.NAME)
                            .addToBackStack(FragmentIndex.NAME)
                            .commit();
                }
            } else {
                FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                FragmentIndex fragment = new FragmentIndex();
                fragmentTransaction.add(R.id.flMain, fragment, FragmentIndex.NAME)
                        .addToBackStack(FragmentIndex.NAME)
                        .commit();
            }
        }

        // run() does its work only when the thread carries this name, so the name must be set
        // before start().
        thMain = new Thread(this);
        thMain.setName(Globals.TH_NAME_THREAD_MAIN);
        thMain.start();
        return v;
    }


    /**
     * Builds one top tab per distinct category prefix of the stored stream names, then selects the
     * saved tab or the first one. For names Drama_A, Comedy_B and Drama_C the tabs are Drama and
     * Comedy, in first-seen order, with ids 2000 and 2001.
     */
    void loadLocal () {

        activity.setNav(0, getResources().getString(R.string.app_display_name));
        llContainer.removeAllViews();
        // The top tabs live in the activity, not in the fragment view, so they are cleared here
        // and later found with activity.findViewById.
        activity.llTopTabs.removeAllViews();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        // Starts as an empty list so that a closed database yields no tabs instead of a null.
        ArrayList<HashMap<String, String>> recordStreams = new ArrayList<HashMap<String, String>>();
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailale();
            recordStreams = activity.dbC.retrieveRecords(map);
        }
        int i = 0;
        ArrayList<String> names = new ArrayList<String>();
        // Starts at index 1, so the first stream record never contributes a category. Names
        // without '_' are skipped, and for the rest only the text before the first '_' is kept.
        for (i = 1; i < recordStreams.size(); i++) {
            HashMap<String, String> map1 = recordStreams.get(i);
            MLog.log(map1.toString());
            if (map1.get(Globals.DB_COL_NAME).contains("_")) {
                names.add(map1.get(Globals.DB_COL_NAME).split("_")[0]);
            }
        }
        MLog.log("Catagories Names : "+names.toString());
        // LinkedHashSet drops repeated prefixes but keeps first-seen order. That order fixes both
        // the tab order and the index each tab id is built from.
        ArrayList<String> list = new ArrayList<String>(new LinkedHashSet<String>(names));
        MLog.log("Catagories: " + list.toString());
        // With no prefixed names there are no tabs, no selection and no grid load.
        if (list.size() > 0) {
            activity.showTopTabs();
            for (i = 0; i < list.size(); i++) {
                final TextView tvTab = new TextView(activity.context);
                // Zero width with weight 1 gives every tab an equal share of the bar's width.
                final LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                tabParams.weight = 1;
                tabParams.setMargins(0,0,0,0);
                tvTab.setLayoutParams(tabParams);
                tvTab.setPadding(activity.dpToPixels(Globals.SPACING/2), activity.dpToPixels(Globals.SPACING/2), activity.dpToPixels(Globals.SPACING/2), activity.dpToPixels(Globals.SPACING/2));
                tvTab.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                tvTab.setBackgroundColor(getResources().getColor(R.color.title_bg));
                tvTab.setTextColor(getResources().getColor(R.color.title_text));
                tvTab.setGravity(Gravity.CENTER);
                // List entries keep quotes doubled, as stored, while the label shows single
                // quotes. The click handler doubles them again before saving or matching.
                tvTab.setText(list.get(i).replace("''", "'"));
                // This id lets the click handler and the restore step below find tab i again
                // through activity.findViewById(TXT_PREFIX + i).
                tvTab.setId(TXT_PREFIX + i);
                activity.llTopTabs.addView(tvTab);
                MLog.log("Adding Tab : "+list.get(i));
                // The listener needs the tab count to walk every tab id.
                final ArrayList<String> listFinal = list;
                tvTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The clicked tab gets a 6dp bottom margin, which shortens it within the
                        // bar. Every other tab, found by its TXT_PREFIX id, is reset to no margin,
                        // so only the clicked tab keeps the marker.
                        final LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams)tvTab.getLayoutParams();
                        tabParams.setMargins(0, 0, 0, activity.dpToPixels(6));
                        tvTab.setLayoutParams(tabParams);
                        for(int j = 0; j < listFinal.size(); j++){
                            if ((TXT_PREFIX +j) != tvTab.getId()){
                                TextView tv = (TextView)activity.findViewById(TXT_PREFIX + j);
                                LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams)tv.getLayoutParams();
                                tvParams.setMargins(0, 0, 0, 0);
                                tv.setLayoutParams(tvParams);
                            }
                        }
                        // The same map serves first as the filter for deleting by type, and then,
                        // with the name added, as the record inserted. This stores the chosen
                        // category for the next launch.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PARENT_CATAGORY);
                        if (activity.dbC != null && activity.dbC.isOpen()) {
                            activity.dbC.isAvailale();
                            activity.dbC.deleteRecord(map);
                            map.put(Globals.DB_COL_NAME, tvTab.getText().toString().replace("'", "''"));
                            activity.dbC.insertRecord(map);
                        }
                        // catagory is set even when the database is closed, so the grid still
                        // loads for this session.
                        catagory = tvTab.getText().toString().replace("'", "''");
                        MLog.log("Selected Catagory : "+catagory);
                        // The message is queued instead of loading at once, so loadLocalCatagory
                        // runs on a later pass of the handler's looper. When the click comes from
                        // loadLocal, that is after onCreateView has returned.
                        clickHandler.sendEmptyMessage(0);
                    }
                });
            }
            // Restores the last saved selection. Only the first record of the parent-category type
            // is used.
            HashMap<String, String> map1 = new HashMap<String, String>();
            map1.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PARENT_CATAGORY);
            ArrayList<HashMap<String, String>> recordCatagory = new ArrayList<HashMap<String, String>>();
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailale();
                recordCatagory = activity.dbC.retrieveRecords(map1);
            }
            MLog.log("Catagory record Found : "+recordCatagory.size());
            // The tab whose category equals the saved name is clicked; both hold their quotes
            // doubled.
            if(recordCatagory.size() > 0){
                // catagory is set from the saved name before the click, and the click sets it
                // again from the tab label with its quotes doubled again.
                HashMap<String, String> map2 = recordCatagory.get(0);
                catagory = map2.get(Globals.DB_COL_NAME);
                MLog.log("Catagory : "+catagory);
                // The list entries are distinct, so at most one tab is clicked. A saved name that
                // matches no tab leaves the grid unloaded.
                for(i = 0; i < list.size(); i++){
                    if(list.get(i).equals(catagory)){
                        TextView tvTab = (TextView)activity.findViewById(TXT_PREFIX + i);
                        if(tvTab != null){
                            tvTab.performClick();
                        }
                    }
                }
            } else {
                // Without a saved selection the first tab, with id TXT_PREFIX, is clicked. The
                // click also saves that tab as the selection.
                TextView tvTab = (TextView)activity.findViewById(TXT_PREFIX + 0);
                if(tvTab != null){
                    MLog.log("TV_TAB found");
                    tvTab.performClick();
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that creates the fragment, because it is a field
     * initializer using the no-argument Handler constructor. Each message, whatever its what,
     * sends 1 to the activity's loading handler and then rebuilds the grid for catagory.
     */
    Handler clickHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MLog.log("Catagory Click Performed : "+catagory);
            activity.handlerLoading.sendEmptyMessage(1);
            loadLocalCatagory();
        }
    };

    /**
     * Fills llContainer with a two-column grid of the streams whose name starts with catagory
     * and "_". Streams named with "wallpaper" or "youtube" are skipped, since those belong to the
     * bottom tabs. Each cell shows the first picture of the stream's first item, or that item's
     * video thumbnail.
     */
    void loadLocalCatagory () {
        llContainer.removeAllViews();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        ArrayList<HashMap<String, String>> records = null;
        // A closed database leaves records null, and then the only effect of the method is the
        // cleared container.
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailale();
            records = activity.dbC.retrieveRecords(map);
        }
        if(records != null){
            // Records below NUM_INIT_STREAMS are never shown. With fewer records than that,
            // nothing is built and no message goes to handlerLoading.
            if(records.size() >= Globals.NUM_INIT_STREAMS){
                File dir = new File(Globals.STORAGE_PATH);
                MLog.log("Globals Storage Path : " + Globals.STORAGE_PATH);
                MLog.log("Globals Storage Path Exists : " + dir.exists());
                //Loading list streams
                for (int i = Globals.NUM_INIT_STREAMS; i < records.size(); i+=2) {
                    LinearLayout llRow = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llRow.setLayoutParams(lParams);
                    llRow.setOrientation(LinearLayout.HORIZONTAL);
                    llContainer.addView(llRow);
                    for (int j = i; j <= i + 1 && j < records.size(); j++) {
                        HashMap<String, String> map1 = records.get(j);
                        //Load stream description from DB
                        final String name = map1.get(Globals.DB_COL_NAME);
                        final String id = map1.get(Globals.DB_COL_SRV_ID);
                        if(!name.toLowerCase().contains("wallpaper") && !name.toLowerCase().contains("youtube")) {
                            // catagory keeps quotes doubled, like the stored names. The added '_'
                            // stops a category Drama from matching a stream named DramaKids_X.
                            if (name.startsWith(catagory + "_")) {
                                final String _id = map1.get(Globals.DB_COL_ID);
                                String[] tempName = new String[2];
                                // The text under the cell is the part between the first '_' and
                                // any second one. For "Drama_Title" it is "Title".
                                if (name.contains("_")) {
                                    // Splitting with limit -1 keeps trailing empty parts. Because
                                    // the name starts with catagory plus '_', there is always a
                                    // second part, so tempName[1] exists; the name Drama_ gives an
                                    // empty label.
                                    tempName = name.split("_", -1);
                                }
                                //Load Stream items
                                MLog.log("Name = " + name + "," + Globals.SCREEN_WIDTH + "," + id);
                                // Items link to the stream through its local DB_COL_ID, while the
                                // cell click opens FragmentList with the server id.
                                HashMap<String, String> mapItems = new HashMap<String, String>();
                                mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                                mapItems.put(Globals.DB_COL_FOREIGN_KEY, _id);
                                ArrayList<HashMap<String, String>> recordsItems = null;
                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailale();
                                    recordsItems = activity.dbC.retrieveRecords(mapItems);
                                }
                                // Only the stream's first item is used. A stream with no items
                                // gets no cell, although its row was already created.
                                if (recordsItems != null && recordsItems.size() != 0) {
                                    HashMap<String, String> mapItems1 = recordsItems.get(0);
                                    final String _idItem = mapItems1.get(Globals.DB_COL_ID);
                                    // The first item's EXTRA_1 value is the video id used for the
                                    // thumbnail when the item has no picture.
                                    final String idVideo = mapItems1.get(Globals.DB_COL_EXTRA_1);
                                    //Load Picture(s) for each item
                                    HashMap<String, String> map2 = new HashMap<String, String>();
                                    map2.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                                    map2.put(Globals.DB_COL_FOREIGN_KEY, _idItem);
                                    ArrayList<HashMap<String, String>> recordsPictures = null;
                                    if (activity.dbC != null && activity.dbC.isOpen()) {
                                        activity.dbC.isAvailale();
                                        recordsPictures = activity.dbC.retrieveRecords(map2);
                                    }
                                    //Create column in row
                                    LinearLayout llCol = new LinearLayout(activity.context);
                                    // Weight 1 makes the columns share the row equally.
                                    final LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lParams1.weight = 1;
                                    llCol.setLayoutParams(lParams1);
                                    llCol.setOrientation(LinearLayout.VERTICAL);
                                    // IS_CLICKED on the activity's shared ZonConApp blocks a
                                    // second FragmentList while one is being opened. The flag is
                                    // set before the transaction, and in this listener it is
                                    // cleared only when commit throws IllegalStateException, so a
                                    // failed open does not lock out later taps.
                                    llCol.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                if (!activity.zc.IS_CLICKED) {
                                                    activity.zc.IS_CLICKED = true;
                                                    FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                                    FragmentList fragment = new FragmentList();
                                                    fragment.idStream = id;
                                                    fragmentTransaction.add(R.id.flMain, fragment, FragmentList.NAME)
                                                            .addToBackStack(FragmentList.NAME)
                                                            .commit();
                                                }
                                            } catch (IllegalStateException e){
                                                activity.zc.IS_CLICKED = false;
                                            }
                                        }
                                    });
                                    llRow.addView(llCol);
                                    RelativeLayout rlCell = new RelativeLayout(activity.context);
                                    // The cell is half the screen minus two margins wide and holds
                                    // the image plus the text strip. Even j gets a full left
                                    // margin and a half right margin, and odd j the reverse, so
                                    // neighbours share one margin. The parity comes from the
                                    // record index j, not from the cell's position in its row.
                                    LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH / 2 - activity.dpToPixels(Globals.MARGIN) * 2, cellHeight + txtHeight);
                                    if (j % 2 == 0) {
                                        lParams2.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2), 0);
                                    } else {
                                        lParams2.setMargins(activity.dpToPixels(Globals.MARGIN) / 2, activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0);
                                    }
                                    rlCell.setLayoutParams(lParams2);
                                    llCol.addView(rlCell);
                                    ImageView iv = new ImageView(activity.context);
                                    // The image is ivSpace smaller than the cell and pinned to the
                                    // bottom with a bottom margin of txtHeight, so it sits just
                                    // above the name. iv.getId() is still View.NO_ID (-1) here,
                                    // which equals RelativeLayout.TRUE, so the rules take effect;
                                    // calling setId before these lines would change them.
                                    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(cellWidth - ivSpace, cellHeight - ivSpace);
                                    rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, iv.getId());
                                    rParams.addRule(RelativeLayout.CENTER_HORIZONTAL, iv.getId());
                                    rParams.setMargins(0, 0, 0, txtHeight);
                                    iv.setLayoutParams(rParams);
                                    // DownloadImageTask uses this id to find the cell's image in
                                    // the fragment view.
                                    iv.setId(IMG_PREFIX + j);
                                    iv.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
                                    iv.setPadding(ivSpace, ivSpace, ivSpace, ivSpace);
                                    iv.setCropToPadding(true);
                                    rlCell.addView(iv);
                                    TextView tvName = new TextView(activity.context);
                                    RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(cellWidth - ivSpace, txtHeight);
                                    // tvName never gets an id, so getId() is -1, which
                                    // RelativeLayout reads as TRUE for both rules.
                                    rParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, tvName.getId());
                                    rParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, tvName.getId());
                                    tvName.setLayoutParams(rParams1);
                                    tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                                    tvName.setTextColor(getResources().getColor(R.color.tv_text_color));
                                    tvName.setText(tempName[1]);
                                    tvName.setLines(1);
                                    tvName.setEllipsize(TextUtils.TruncateAt.END);
                                    tvName.setPadding(0, 0, 0, 0);
                                    tvName.setGravity(Gravity.CENTER);
                                    rlCell.addView(tvName);
                                    // The thumbnail comes from the first picture record when there
                                    // is one, and otherwise from the item's video thumbnail. With
                                    // neither, the cell keeps only its rounded background.
                                    if (recordsPictures != null) {
                                        if (recordsPictures.size() > 0) {
                                            HashMap<String, String> recordsPicture = recordsPictures.get(0);
                                            // The processed-picture path names both the cache file
                                            // under STORAGE_PATH and the download path under
                                            // UPLOADS, so a downloaded picture is saved where the
                                            // next build looks for it.
                                            String pictureFile = recordsPicture.get(Globals.DB_COL_PATH_PROC);
                                            String picturePath = Globals.STORAGE_PATH + pictureFile;
                                            String urlPicture = Globals.UPLOADS + "/" + pictureFile;
                                            MLog.log("File path " + picturePath);
                                            try {
                                                File file = new File(picturePath);
                                                if (file.exists()) {
                                                    MLog.log("File path exists");
                                                    // Files of 10 bytes or less count as failed
                                                    // downloads and are deleted and fetched again. A
                                                    // larger file that does not decode is deleted
                                                    // without a new download; the next grid build finds
                                                    // no file and downloads it then.
                                                    if (file.length() > 10) {
                                                        ImageProcessingFunctions fObj = new ImageProcessingFunctions();
                                                        // IMG_TH_MAX_SIZE is passed as both the target width
                                                        // and the target height of the sampled decode.
                                                        Bitmap bmp = fObj.decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                                        if (bmp == null) {
                                                            file.delete();
                                                        } else if (bmp.getHeight() > bmp.getWidth()) {
                                                            // Portrait: the code takes a square of side
                                                            // min(width, cellWidth) from the left edge, centred
                                                            // vertically. A 300x500 picture with cellWidth 444
                                                            // gives side 300 starting at y 100. A 600x800
                                                            // picture gives side 444 starting at x 0, y 178.
                                                            Bitmap cropped = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - Math.min(bmp.getWidth(), cellWidth)) / 2, Math.min(bmp.getWidth(), cellWidth), Math.min(bmp.getWidth(), cellWidth));
                                                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                                                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), cropped);
                                                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                                                            roundedBitmapDrawable.setAntiAlias(true);
                                                            iv.setImageDrawable(roundedBitmapDrawable);
                                                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                            if (Build.VERSION.SDK_INT >= 16) {
                                                                iv.setCropToPadding(true);
                                                            }
                                                        } else {
                                                            // Landscape or square: the code takes a square of
                                                            // side min(height, cellHeight) from the top edge,
                                                            // centred horizontally. A 640x360 picture with
                                                            // cellHeight 444 gives side 360 starting at x 140.
                                                            Bitmap cropped = Bitmap.createBitmap(bmp, (bmp.getWidth() - Math.min(bmp.getHeight(), cellHeight)) / 2, 0, Math.min(bmp.getHeight(), cellHeight), Math.min(bmp.getHeight(), cellHeight));
                                                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                                                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), cropped);
                                                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                                                            roundedBitmapDrawable.setAntiAlias(true);
                                                            iv.setImageDrawable(roundedBitmapDrawable);
                                                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                            if (Build.VERSION.SDK_INT >= 16) {
                                                                iv.setCropToPadding(true);
                                                            }
                                                        }
                                                    } else {
                                                        file.delete();
                                                        // The task gets the URL, the target ImageView id as
                                                        // text and the file name to cache under, in the
                                                        // order doInBackground reads them.
                                                        new DownloadImageTask().execute(urlPicture, "" + (IMG_PREFIX + j), pictureFile);
                                                    }
                                                } else {
                                                    new DownloadImageTask().execute(urlPicture, "" + (IMG_PREFIX + j), pictureFile);
                                                }
                                            } catch (OutOfMemoryError e) {
                                            }
                                        } else {
                                            // With no picture records the video thumbnail is used.
                                            // It is cached as the video id plus _full and fetched
                                            // from YOUTUBE_TH_PREFIX + id +
                                            // YOUTUBE_TH_POSTFIX_LARGE. An empty or missing id
                                            // leaves the image blank.
                                            if (idVideo != null && !idVideo.equals("")) {
                                                String pictureFile = idVideo + "_full";
                                                String picturePath = Globals.STORAGE_PATH + pictureFile;
                                                String urlPicture = Globals.YOUTUBE_TH_PREFIX + idVideo + Globals.YOUTUBE_TH_POSTFIX_LARGE;
                                                MLog.log("File path " + picturePath);
                                                try {
                                                    File file = new File(picturePath);
                                                    if (file.exists()) {
                                                        MLog.log("File path exists");
                                                        if (file.length() > 10) {
                                                            ImageProcessingFunctions fObj = new ImageProcessingFunctions();
                                                            Bitmap bmp = fObj.decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                                            if (bmp == null) {
                                                                file.delete();
                                                            } else if (bmp.getHeight() > bmp.getWidth()) {
                                                                Bitmap cropped = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - Math.min(bmp.getWidth(), cellWidth)) / 2, Math.min(bmp.getWidth(), cellWidth), Math.min(bmp.getWidth(), cellWidth));
                                                                MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                                                                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), cropped);
                                                                roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                                                                roundedBitmapDrawable.setAntiAlias(true);
                                                                iv.setImageDrawable(roundedBitmapDrawable);
                                                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                                if (Build.VERSION.SDK_INT >= 16) {
                                                                    iv.setCropToPadding(true);
                                                                }
                                                            } else {
                                                                Bitmap cropped = Bitmap.createBitmap(bmp, (bmp.getWidth() - Math.min(bmp.getHeight(), cellHeight)) / 2, 0, Math.min(bmp.getHeight(), cellHeight), Math.min(bmp.getHeight(), cellHeight));
                                                                MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                                                                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), cropped);
                                                                roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                                                                roundedBitmapDrawable.setAntiAlias(true);
                                                                iv.setImageDrawable(roundedBitmapDrawable);
                                                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                                if (Build.VERSION.SDK_INT >= 16) {
                                                                    iv.setCropToPadding(true);
                                                                }
                                                            }
                                                        } else {
                                                            file.delete();
                                                            new DownloadImageTask().execute(urlPicture, "" + (IMG_PREFIX + j), pictureFile);
                                                        }
                                                    } else {
                                                        new DownloadImageTask().execute(urlPicture, "" + (IMG_PREFIX + j), pictureFile);
                                                    }
                                                } catch (OutOfMemoryError e) {
                                                }
                                            }
                                        }
                                    } else {
                                        // recordsPictures is null only when the database was
                                        // closed. That case takes the same video-thumbnail steps
                                        // as an empty picture list.
                                        if (idVideo != null && !idVideo.equals("")) {
                                            String pictureFile = idVideo + "_full";
                                            String picturePath = Globals.STORAGE_PATH + pictureFile;
                                            String urlPicture = Globals.YOUTUBE_TH_PREFIX + idVideo + Globals.YOUTUBE_TH_POSTFIX_LARGE;
                                            MLog.log("File path " + picturePath);
                                            try {
                                                File file = new File(picturePath);
                                                if (file.exists()) {
                                                    MLog.log("File path exists");
                                                    if (file.length() > 10) {
                                                        ImageProcessingFunctions fObj = new ImageProcessingFunctions();
                                                        Bitmap bmp = fObj.decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                                        if (bmp == null) {
                                                            file.delete();
                                                        } else if (bmp.getHeight() > bmp.getWidth()) {
                                                            Bitmap cropped = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - Math.min(bmp.getWidth(), cellWidth)) / 2, Math.min(bmp.getWidth(), cellWidth), Math.min(bmp.getWidth(), cellWidth));
                                                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                                                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), cropped);
                                                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                                                            roundedBitmapDrawable.setAntiAlias(true);
                                                            iv.setImageDrawable(roundedBitmapDrawable);
                                                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                            if (Build.VERSION.SDK_INT >= 16) {
                                                                iv.setCropToPadding(true);
                                                            }
                                                        } else {
                                                            Bitmap cropped = Bitmap.createBitmap(bmp, (bmp.getWidth() - Math.min(bmp.getHeight(), cellHeight)) / 2, 0, Math.min(bmp.getHeight(), cellHeight), Math.min(bmp.getHeight(), cellHeight));
                                                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                                                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), cropped);
                                                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                                                            roundedBitmapDrawable.setAntiAlias(true);
                                                            iv.setImageDrawable(roundedBitmapDrawable);
                                                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                            if (Build.VERSION.SDK_INT >= 16) {
                                                                iv.setCropToPadding(true);
                                                            }
                                                        }
                                                    } else {
                                                        file.delete();
                                                        new DownloadImageTask().execute(urlPicture, "" + (IMG_PREFIX + j), pictureFile);
                                                    }
                                                } else {
                                                    new DownloadImageTask().execute(urlPicture, "" + (IMG_PREFIX + j), pictureFile);
                                                }
                                            } catch (OutOfMemoryError e) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                //Blank spacer view at the end of the container
                View view = new View(activity.context);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPixels(Globals.MARGIN));
                view.setLayoutParams(viewParams);
                llContainer.addView(view);
                // This message 0 follows the message 1 that clickHandler sent before building.
                activity.handlerLoading.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Scans the streams from NUM_INIT_STREAMS for names containing youtube or wallpaper, ignoring
     * case, and sets up the matching bottom tab. youtube is tested first, so a name containing
     * both words becomes the YouTube tab. Each match also sets the activity's isYoutubeWallpapers
     * flag.
     */
    public void loadBotttomTabs(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        ArrayList<HashMap<String, String>> records = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailale();
            records = activity.dbC.retrieveRecords(map);
        }
        if(records != null) {
            if (records.size() >= Globals.NUM_INIT_STREAMS) {

                File dir = new File(Globals.STORAGE_PATH);
                MLog.log("Globals Storage Path : " + Globals.STORAGE_PATH);
                MLog.log("Globals Storage Path Exists : " + dir.exists());
                //Loading list streams
                for (int i = Globals.NUM_INIT_STREAMS; i < records.size(); i++) {
                    // These rows get no children in this method.
                    LinearLayout llRow = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llRow.setLayoutParams(lParams);
                    llRow.setOrientation(LinearLayout.VERTICAL);
                    llContainer.addView(llRow);
                    HashMap<String, String> map1 = records.get(i);
                    //Load stream description from DB
                    final String name = map1.get(Globals.DB_COL_NAME);
                    final String id = map1.get(Globals.DB_COL_SRV_ID);
                    if (name.toLowerCase().contains("youtube")) {
                        activity.isYoutubeWallpapers = true;
                        idStreamYoutube = id;
                        activateBotTab(true);
                    } else if (name.toLowerCase().contains("wallpaper")) {
                        activity.isYoutubeWallpapers = true;
                        idStreamWallpaper = id;
                        activateBotTab(false);
                    }
                }
            }
        }
    }

    /**
     * true sets up the left tab, which opens FragmentList on idStreamYoutube. false sets up the
     * right tab, which opens FragmentGallery on idStreamWallpaper. Both cases show the bottom bar
     * and reserve the scroll margin, and a repeated call for the same side replaces the tab's
     * listener with an identical one.
     */
    public void activateBotTab(Boolean LEFT){
        activity.showBottomTabs();
        setSvBotMargin();
        if(LEFT) {
            activity.tvBotLeft.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            activity.tvBotLeft.setText("Youtube Videos");
            activity.tvBotLeft.setTextColor(getResources().getColor(R.color.bottom_tab_text));
            activity.tvBotLeft.setGravity(Gravity.CENTER);
            activity.tvBotLeft.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
            activity.tvBotLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is added over this screen and put on the back stack, so Back
                    // returns to the categories.
                    FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                    FragmentList fragment = new FragmentList();
                    fragment.idStream = idStreamYoutube;
                    fragmentTransaction.add(R.id.flMain, fragment, FragmentList.NAME)
                            .addToBackStack(FragmentList.NAME)
                            .commit();
                }
            });
        } else {
            activity.tvBotRight.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            activity.tvBotRight.setText("Wallpapers");
            activity.tvBotRight.setTextColor(getResources().getColor(R.color.bottom_tab_text));
            activity.tvBotRight.setGravity(Gravity.CENTER);
            activity.tvBotRight.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
            activity.tvBotRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                    FragmentGallery fragment = new FragmentGallery();
                    fragment.idStream = idStreamWallpaper;
                    fragmentTransaction.add(R.id.flMain, fragment, FragmentGallery.NAME)
                            .addToBackStack(FragmentGallery.NAME)
                            .commit();
                }
            });
        }
    }

    /**
     * sv's layout params are cast to LinearLayout.LayoutParams, so sv's parent in
     * fragment_categories must be a LinearLayout.
     */
    public void setSvBotMargin(){
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) sv.getLayoutParams();
        lParams.setMargins(0, 0, 0, activity.dpToPixels(50));
        sv.setLayoutParams(lParams);
    }

    /**
     * Must run first, because every later step reads activity and the cell sizes. getActivity is
     * cast to MainActivity, so only that activity can host this fragment.
     */
    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
        // Width and height use the same formula, so cells are square. With SCREEN_WIDTH 720 and a
        // 10px margin each is 300px, and txtHeight is 60px.
        cellWidth = Globals.SCREEN_WIDTH / 2 - activity.dpToPixels(Globals.MARGIN)*6;
        cellHeight = Globals.SCREEN_WIDTH / 2 - activity.dpToPixels(Globals.MARGIN)*6;
        txtHeight = cellHeight / 5;
        ivSpace = 2;
    }

    /**
     * Looks up views in the inflated v, so it must run after inflation in onCreateView.
     */
    @Override
    public void storeUIHandles() {
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        sv = (ScrollView) v.findViewById(R.id.sv);
    }

    @Override
    public void assignUIListeners() {

    }

    @Override
    public void formatUI() {

    }

    /**
     * Hides the two tab bars that loadLocal and activateBotTab showed on the shared activity, so
     * the next screen starts without them.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity.hideBottomTabs();
        activity.hideTopTabs();
    }

    /**
     * Runs on thMain. Looper.prepare lets code on this thread create Handlers, although this
     * method never starts the loop. The body runs only for the thread named TH_NAME_THREAD_MAIN.
     */
    @Override
    public void run() {
            Looper.prepare();
            Thread t = Thread.currentThread();
            String tName = t.getName();
            if (tName.equals(Globals.TH_NAME_THREAD_MAIN)) {
                // The connection and socket timeouts come from LaunchActivity, so an unreachable
                // server ends the call within those limits instead of holding the thread.
                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = LaunchActivity.CONN_TIMEOUT;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = LaunchActivity.SOCK_TIMEOUT;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httppost = new HttpPost(Globals.API_NEW_STREAMS);
                // The request is one form field named params. It holds a JSON array with a single
                // object: the project id from Globals plus fixed country, state and city ids.
                String jsonStr =
                        "[{\"idProject\": \"" + Globals.PID_PROJECTS + "\", " +
                                "\"idCountry\": \"1\", " +
                                "\"idState\": \"13\", " +
                                "\"idCity\": \"147\"}]";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
                MLog.log("Projects API=" + jsonStr);
                String responseString = null;
                // Any failure here leaves responseString null, and the parsing below is then
                // skipped entirely.
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httppost);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // ByteArrayOutputStream.toString decodes the bytes with the platform default
                    // charset.
                    responseString = out.toString();
                    MLog.log("Projects result = " + responseString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
                if (responseString != null) {
                    JSONObject jsonObj = null;
                    try {
                        jsonStr = responseString;
                        jsonObj = new JSONObject(jsonStr);
                        // The expected reply has result equal to success and a value field whose
                        // text is parsed a second time as a JSON array.
                        if (jsonObj.getString("result").equals("success")) {
                            String valueStr = jsonObj.getString("value");
                            JSONArray jsonArr = new JSONArray(valueStr);
                            for (int i = 0; i < jsonArr.length(); i++) {
                                jsonObj = jsonArr.getJSONObject(i);
                                if (jsonObj.has("productstream")) {
                                    JSONObject jsonObjStream = jsonObj.getJSONObject("productstream");
                                    String idStream = jsonObjStream.getString("idProductstreamContainer");
                                    String nameStream = jsonObjStream.getString("name");

                                    MLog.log("Namestream " + nameStream);
                                    // Only product streams whose name contains CUSTOMER_NAME,
                                    // ignoring case, are read. Every item of such a stream becomes
                                    // one ZonConApp.
                                    if (nameStream.toLowerCase().contains(Globals.CUSTOMER_NAME.toLowerCase())) {
                                        JSONArray jsonArrProductItems = jsonObj.getJSONArray("productitems");
                                        for (int j = 0; j < jsonArrProductItems.length(); j++) {
                                            // Each product item must carry items, pictures and
                                            // urls. A missing key throws JSONException, which ends
                                            // the whole parse, but entries already added to zcList
                                            // stay there.
                                            JSONObject jsonObjItems = jsonArrProductItems.getJSONObject(j).getJSONObject("items");
                                            JSONArray jsonArrPictures = jsonArrProductItems.getJSONObject(j).getJSONArray("pictures");
                                            JSONArray jsonArrUrls = jsonArrProductItems.getJSONObject(j).getJSONArray("urls");

                                            String idItem = jsonObjItems.getString("idProductitems");
                                            String title = jsonObjItems.getString("title");
                                            String subtitle = jsonObjItems.getString("subtitle");
                                            String content = jsonObjItems.getString("content");
                                            String extra1 = jsonObjItems.getString("extra1");
                                            String extra2 = jsonObjItems.getString("extra2");

                                            // A new ZonConApp is made for each item, and its name
                                            // and extra1 come straight from the item.
                                            ZonConApp zc = new ZonConApp();
                                            zc.name = title;
                                            zc.extra1 = extra1;
                                            // numEntries counts how many times this item is added
                                            // to zcList. It starts at 1, and each matching date
                                            // check adds 2.
                                            int numEntries = 1;
                                            //extra1 holds ';'-separated dd/mm-dd/mm periods; a period covering today adds entries and picks the matching extra2 value
                                            String[] periods = extra1.split(";");
                                            String[] extra2Values = extra2.split(";");
                                            // Periods and extra2 values pair up by position. If
                                            // their counts differ, no period is checked,
                                            // numEntries stays 1 and extra2 is left unset.
                                            if (periods.length == extra2Values.length) {
                                                for (int k = 0; k < periods.length; k++) {
                                                    if (periods[k].length() > 0) {
                                                        String dd1 = "", dd2 = "", mm1 = "", mm2 = "";
                                                        String period = periods[k];
                                                        String[] periodDates = period.split("-");
                                                        if (periodDates.length == 2) {
                                                            String date1 = periodDates[0];
                                                            String date2 = periodDates[1];
                                                            String[] dayMonth = date1.split("/");
                                                            if (dayMonth.length == 2) {
                                                                dd1 = dayMonth[0];
                                                                mm1 = dayMonth[1];
                                                            }
                                                            dayMonth = date2.split("/");
                                                            if (dayMonth.length == 2) {
                                                                dd2 = dayMonth[0];
                                                                mm2 = dayMonth[1];
                                                            }
                                                        }
                                                        Calendar c = Calendar.getInstance();
                                                        Date d = c.getTime();
                                                        // getDate and getMonth return the local day of the
                                                        // month and a zero-based month, hence the +1.
                                                        int day = d.getDate();
                                                        int month = d.getMonth() + 1;
                                                        MLog.log("ZC " + dd1 + "/" + mm1 + "-" + dd2 + "/" + mm2);
                                                        MLog.log("ZC " + day + "/" + month);
                                                        try {
                                                            // A period within one month matches when today lies
                                                            // between dd1 and dd2. A period over several months
                                                            // matches only in its start month from dd1 on and in
                                                            // its end month up to dd2, so 25/02-05/04 does not
                                                            // match on 15 March. A period whose end month is
                                                            // before its start month matches no day. For
                                                            // 01/03-10/03 on 3 March, numEntries becomes 3 and
                                                            // extra2 takes that period's value.
                                                            if (Integer.parseInt(mm2) > Integer.parseInt(mm1)) {
                                                                if (month == Integer.parseInt(mm1) && day >= Integer.parseInt(dd1)) {
                                                                    numEntries += 2;
                                                                    zc.extra2 = extra2Values[k];
                                                                }
                                                                if (month == Integer.parseInt(mm2) && day <= Integer.parseInt(dd2)) {
                                                                    numEntries += 2;
                                                                    zc.extra2 = extra2Values[k];
                                                                }
                                                            } else if (Integer.parseInt(mm2) == Integer.parseInt(mm1)) {
                                                                if (month == Integer.parseInt(mm1) && day >= Integer.parseInt(dd1) && day <= Integer.parseInt(dd2)) {
                                                                    numEntries += 2;
                                                                    zc.extra2 = extra2Values[k];
                                                                }
                                                            }
                                                        } catch (NumberFormatException e) {
                                                            // A period not in the dd/mm-dd/mm form matches no day.
                                                        }
                                                    }
                                                }
                                            }
                                            // Only the first picture is read, and its thumbnail
                                            // path becomes urlIcon.
                                            if (jsonArrPictures.length() > 0) {
                                                for (int k = 0; k < 1; k++) {
                                                    JSONObject jsonObjPicture = jsonArrPictures.getJSONObject(k);
                                                    String pathOrig = jsonObjPicture.getString("pathOriginal");
                                                    String pathProc = jsonObjPicture.getString("pathProcessed");
                                                    String pathTh = jsonObjPicture.getString("pathThumbnail");
                                                    zc.urlIcon = pathTh;
                                                }
                                            }
                                            // Every url is visited, but each one overwrites
                                            // urlDownload, so the last one is kept.
                                            if (jsonArrUrls.length() > 0) {
                                                for (int k = 0; k < jsonArrUrls.length(); k++) {
                                                    JSONObject jsonObjUrl = jsonArrUrls.getJSONObject(k);
                                                    String caption = jsonObjUrl.getString("caption");
                                                    String value = jsonObjUrl.getString("value");
                                                    zc.urlDownload = value;
                                                }
                                            }
                                            // Items whose download link contains this app's own
                                            // package name are left out. The same object is added
                                            // numEntries times, so an item in its date period
                                            // appears more often; the 3-entry example above
                                            // appears three times.
                                            String packName = activity.getPackageName();
                                            if (!zc.urlDownload.contains(packName)) {
                                                for (int k = 0; k < numEntries; k++) {
                                                    MLog.log("Adding ZC Name = " + zc.name);
                                                    activity.zcList.add(zc);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
    }

    @Override
    public void setRunFlag(Boolean value) {
        RUN_FLAG = value;
    }

    /**
     * Fetches one picture for a grid cell off the UI thread. Then, on the UI thread, it crops the
     * picture into the cell's ImageView and caches the whole decoded bitmap as PNG, so the next
     * grid build reads it from disk. The parameters are the URL, the ImageView id as text and the
     * cache file name, in that order.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        /**
         * Filled from the parameters in doInBackground and read in onPostExecute, where filename
         * gets STORAGE_PATH put in front.
         */
        String filename = "", url = "";
        int id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Any other argument count yields null, and onPostExecute then does nothing. The id
            // text must parse as an int, since parseInt throws NumberFormatException otherwise.
            if(params != null && params.length == 3){
                url = params[0];
                filename = params[2];
                id = Integer.parseInt(params[1]);
                try {
                    ImageProcessingFunctions fObj = new ImageProcessingFunctions();
                    // Running out of memory while decoding leaves bitmap null, which is handled
                    // the same way as a failed download.
                    bitmap = fObj.decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                } catch (OutOfMemoryError e){

                }
            }
            return  bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp){
            super.onPostExecute(bmp);
            if (bmp != null) {
                // The view is looked up in the fragment view by IMG_PREFIX + j. If that cell no
                // longer exists, nothing is shown, but the file is still written below.
                ImageView iv = (ImageView) v.findViewById(id);
                if(iv != null) {
                    try {
                        // This is the same centred-square crop as in loadLocalCatagory, based on
                        // cellWidth for portrait and cellHeight otherwise.
                        if (bmp.getHeight() > bmp.getWidth()) {
                            Bitmap cropped = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - Math.min(bmp.getWidth(), cellWidth)) / 2, Math.min(bmp.getWidth(), cellWidth), Math.min(bmp.getWidth(), cellWidth));
                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                            // FragmentCategories.this is needed because inside the task this
                            // refers to the task, not the fragment.
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(FragmentCategories.this.getResources(), cropped);
                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                            roundedBitmapDrawable.setAntiAlias(true);
                            iv.setImageDrawable(roundedBitmapDrawable);
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= 16) {
                                iv.setCropToPadding(true);
                            }
                        } else {
                            Bitmap cropped = Bitmap.createBitmap(bmp, (bmp.getWidth() - Math.min(bmp.getHeight(), cellHeight)) / 2, 0, Math.min(bmp.getHeight(), cellHeight), Math.min(bmp.getHeight(), cellHeight));
                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(FragmentCategories.this.getResources(), cropped);
                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                            roundedBitmapDrawable.setAntiAlias(true);
                            iv.setImageDrawable(roundedBitmapDrawable);
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= 16) {
                                iv.setCropToPadding(true);
                            }
                        }
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (Build.VERSION.SDK_INT >= 16) {
                            iv.setCropToPadding(true);
                        }
                    } catch (IllegalStateException e) {
                        //Fragment not attached to the activity
                        e.printStackTrace();
                    }
                }
                // The full decoded bitmap is saved, not the crop, so the cached file goes through
                // the same crop when it is read back.
                filename = Globals.STORAGE_PATH + filename;
                MLog.log("Writing to file path "+filename);
                FileOutputStream out = null;
                try {
                    // Failures to open or write are only printed. If no file is left, the next
                    // grid build downloads the picture again.
                    out = new FileOutputStream(filename);
                    // PNG is a lossless format, the compression factor (100) is ignored
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally whether or not compress succeeded.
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
}
