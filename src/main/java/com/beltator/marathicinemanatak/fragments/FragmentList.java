/*
 * Shows one stream's items from the activity's local database as a scrolling list, built fifteen
 * rows at a time. onCreateView caches the activity and cell sizes, binds the layout, connects
 * scrollHandler to the scroll view and calls loadLocal to render the first block. Each later
 * message to scrollHandler renders the next block. START and RECORD_SIZE are shared between
 * loadBlock and the handler to track how far the list has been built. Each row has a thumbnail,
 * one or two text lines and a favourite toggle that writes to the database, and tapping a row
 * opens a player or details fragment. Thumbnails come from files in local storage when present;
 * otherwise DownloadImageTask fetches them, finds the row's ImageView by an id made from the row
 * index, and saves the bitmap for next time.
 */
package com.beltator.marathicinemanatak.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathicinemanatak.R;
import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.ui.ZCScrollView;
import com.beltator.marathicinemanatak.util.ImageProcessingFunctions;
import com.beltator.marathicinemanatak.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * onCreateView runs the ZCActivityLifecycle callbacks storeContext, storeUIHandles,
 * assignUIListeners and formatUI in that order, then calls loadLocal.
 */
public class FragmentList extends Fragment implements ZCActivityLifecycle
{
    public static String NAME = "list";
    /**
     * Base added to an item's index to form its ImageView id. Item 7 gets id 3007, and the same
     * number is passed as text to DownloadImageTask so it can find that view after the download.
     */
    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;
    /**
     * Root of the inflated layout. DownloadImageTask looks up image views through it, so downloads
     * can only reach views of the current layout.
     */
    View v;
    LinearLayout llTextContainer,llContainer;
    ZCScrollView sv;
    MainActivity activity;
    /**
     * Largest side of the square thumbnail crop, set in storeContext to a seventh of the screen
     * width minus the margin. cellHeight gets the same value.
     */
    int cellWidth;
    int cellHeight;
    /**
     * Read by onDetach. An empty string restores the top-level nav bar and tabs; any other value
     * is shown as a level-1 title.
     */
    public String lastTitle = "";
    /**
     * Index of the next item to render. loadBlock increments it once per loop iteration, and
     * nothing in this file resets it.
     */
    public int START = 0;
    /**
     * Maximum number of rows rendered by one loadBlock call.
     */
    public int BLOCK_SIZE = 15;
    /**
     * Total number of items in the stream, refreshed by every successful loadBlock. It is zero
     * until the first load, so the scroll handler does nothing before then.
     */
    public int RECORD_SIZE;
    /**
     * Server id of the stream to list. loadBlock, first called from onCreateView, queries by it,
     * so it must be assigned before the view is created.
     */
    public String idStream;
    /**
     * Divisor of the screen width for the side columns. storeContext sets it to 7, so each side
     * column is a seventh of the width.
     */
    int factor;
    int ivSpace;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment transaction attaches the returned view to its
        // container.
        v = inflater.inflate(R.layout.fragment_list, container, false);
        MLog.log("inlist");
        // storeContext must come first, because the later steps and loadLocal read activity and
        // factor. storeUIHandles must come before formatUI and loadLocal, which use sv and
        // llContainer.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();

        // Tabs stay hidden while the list is shown; onDetach decides whether to bring them back.
        activity.hideBottomTabs();
        activity.hideTopTabs();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(lastTitle.equals("")){
            activity.setNav(0, getResources().getString(R.string.app_display_name));
            activity.showBottomTabs();
            activity.showTopTabs();
        }else {
            activity.setNav(1, lastTitle);
        }
    }

    /**
     * Given to ZCScrollView in formatUI. The message contents are ignored; any message means "load
     * more". The no-argument Handler constructor ties it to the Looper of the thread that
     * constructs the fragment.
     */
    Handler scrollHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Loads the next block only while unread items remain. Once START reaches RECORD_SIZE,
            // further scroll messages do nothing. With 40 items, START stops at 40.
            if(START<RECORD_SIZE) {
                MLog.log("Begin : "+START+", Size : "+RECORD_SIZE);
                loadBlock(START);
            }
        }
    };

    /**
     * Renders items BEGIN to BEGIN+BLOCK_SIZE-1 into llContainer. It reads the stream record by
     * server id, then the stream's items by the stream's local id, then each item's first picture.
     * One row is built per item, and START advances once per iteration. For example, with 40 items
     * and BEGIN 30, it builds rows 30 to 39 and leaves START at 40.
     */
    public void loadBlock(int BEGIN)
    {
        // For later blocks, removes the last child, which is the 30 dp spacer added at the end of
        // the previous block, so new rows follow the earlier ones directly.
        if(BEGIN != 0){
            View view = llContainer.getChildAt(llContainer.getChildCount()-1);
            if(view!=null){
                llContainer.removeView(view);
            }
        }

        // Message 1 shows the loading indicator; message 0 at the end of the block hides it.
        activity.handlerLoading.sendEmptyMessage(1);
        // Query filters are column-to-value maps passed to retrieveRecords.
        HashMap<String,String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        map.put(Globals.DB_COL_SRV_ID,idStream);

        ArrayList<HashMap<String,String>> records = null;
        // Every database call is guarded by a null and isOpen check. If the database is closed,
        // records stays null, nothing is rendered, and the loading indicator is still hidden at
        // the end.
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailale();
            records = activity.dbC.retrieveRecords(map);
        }

        // Only the first matching stream record is used.
        if(records !=null && records.size()>=1){
            HashMap<String, String> map1 = records.get(0);
            String streamName = map1.get(Globals.DB_COL_NAME);
            final String streamNameFinal = streamName;
            String _idStream = map1.get(Globals.DB_COL_ID);
            // For a name with an underscore, the part before the first underscore is stored as a
            // parent-category record, and the part after it becomes the nav title. For example,
            // "Drama_Classics" stores category "Drama" and shows "Classics"; "A_B_C" shows only
            // "B".
            if(streamName.contains("_")){
                HashMap<String,String> mapCatagory = new HashMap<>();
                mapCatagory.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PARENT_CATAGORY);
                if (activity.dbC != null && activity.dbC.isOpen()) {
                    activity.dbC.isAvailale();
                    // Existing parent-category records are deleted before the new one is inserted,
                    // using the same map with only the type set.
                    activity.dbC.deleteRecord(mapCatagory);
                    mapCatagory.put(Globals.DB_COL_NAME,streamName.split("_")[0]);
                    activity.dbC.insertRecord(mapCatagory);

                    // If the categories fragment exists, it reloads so it picks up the new
                    // category. The tabs are then hidden again, so this list keeps them hidden
                    // whatever that reload does.
                    Fragment fragment = activity.fragMgr.findFragmentByTag(FragmentCategories.NAME);
                    if(fragment != null){
                        FragmentCategories frag = (FragmentCategories)fragment;
                        frag.loadLocal();
                        activity.hideBottomTabs();
                        activity.hideTopTabs();
                    }
                }
                streamName = streamName.split("_", -1)[1];
            }
            activity.setNav(1,streamName);

            // Items are linked to the stream by the stream's local _id, not by its server id.
            HashMap<String,String> mapItems = new HashMap<>();
            mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
            mapItems.put(Globals.DB_COL_FOREIGN_KEY, _idStream);

            ArrayList<HashMap<String,String>> recordsItems = null;
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailale();
                recordsItems = activity.dbC.retrieveRecords(mapItems);
            }

            if(recordsItems!=null && recordsItems.size()>=1){
                // Refreshed on every block, so the scroll handler's stop condition follows the
                // current item count.
                RECORD_SIZE = recordsItems.size();
                View viewStart = new View(activity.context);
                LinearLayout.LayoutParams viewStartParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
                viewStart.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
                viewStart.setLayoutParams(viewStartParams);
                // Stops at the end of the items or after BLOCK_SIZE rows, whichever comes first.
                // START is incremented first, so an iteration that ends early through continue
                // still counts.
                for (int i=BEGIN;i< recordsItems.size() && i<BLOCK_SIZE + BEGIN;i++){
                    START ++;
                    // Thumbnail side in pixels, equal to cellWidth. With a screen width of 1080,
                    // 1080/7 is 154, minus the margin in pixels.
                    int ivWidth = (Globals.SCREEN_WIDTH/factor)-activity.dpToPixels(Globals.MARGIN);
                    ivSpace=2;

                    HashMap<String,String> mapItems1 = recordsItems.get(i);
                    final String title = mapItems1.get(Globals.DB_COL_TITLE);
                    // The video id is stored in the first extra column and the favourite marker in
                    // the second. The local _id links pictures and favourite updates, and the
                    // server id is handed to the opened fragment.
                    final String idVideo = mapItems1.get(Globals.DB_COL_EXTRA_1);
                    final String _idItem = mapItems1.get(Globals.DB_COL_ID);
                    final String idItem = mapItems1.get(Globals.DB_COL_SRV_ID);
                    final String extra2 = mapItems1.get(Globals.DB_COL_EXTRA_2);
                    final String subTitle = mapItems1.get(Globals.DB_COL_SUB);

                    MLog.log("Title = " + title);

                    // Pictures are linked to the item by its local _id. Only the first picture is
                    // used, and its thumbnail path decides whether the item counts as having a
                    // picture.
                    HashMap<String,String> map2 = new HashMap<>();
                    map2.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                    map2.put(Globals.DB_COL_FOREIGN_KEY, _idItem);

                    ArrayList<HashMap<String,String>> recordsPictures = null;
                    if (activity.dbC != null && activity.dbC.isOpen()) {
                        activity.dbC.isAvailale();
                        recordsPictures = activity.dbC.retrieveRecords(map2);
                    }

                    String picture = "";
                    HashMap<String,String> mapPictures = new HashMap<>();
                    if(recordsPictures !=null && recordsPictures.size()>0){
                        mapPictures = recordsPictures.get(0);
                        picture = recordsPictures.get(0).get(Globals.DB_COL_PATH_TH);
                    }

                    final LinearLayout llRow = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llRow.setLayoutParams(lParams);
                    llRow.setOrientation(LinearLayout.HORIZONTAL);

                    // IS_CLICKED blocks a second open while a fragment is being added. In this
                    // file it is cleared only by loadLocal or when the transaction throws
                    // IllegalStateException. Items with a video id open FragmentPlayer, and the
                    // rest open FragmentDetails. Both are added over flMain and pushed on the back
                    // stack, so Back returns to this list.
                    llRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if(activity.zc.IS_CLICKED == false) {
                                    activity.zc.IS_CLICKED = true;
                                    if (idVideo.length() > 0) {
                                        FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                        FragmentPlayer fragment = new FragmentPlayer();
                                        fragment.idStream = idStream;
                                        fragment.idItem = idItem;
                                        fragmentTransaction.add(R.id.flMain, fragment, FragmentPlayer.NAME).addToBackStack(FragmentPlayer.NAME).commit();
                                    } else {
                                        FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                        FragmentDetails fragment = new FragmentDetails();
                                        fragment.idStream = idStream;
                                        fragment.idItem = idItem;
                                        fragmentTransaction.add(R.id.flMain, fragment, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();
                                    }
                                }
                            } catch (IllegalStateException ie){
                                activity.zc.IS_CLICKED = false;
                            }
                        }
                    });

                    // The row is attached before its columns are built, so an iteration that ends
                    // early still leaves the row in the list.
                    llContainer.addView(llRow);

                    LinearLayout llCol1 = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams1;
                    if(idVideo.length()>0 || picture.length()>0){
                        lParams1 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH / factor, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lParams1.weight = 1;
                    }else {
                        lParams1 = new LinearLayout.LayoutParams(activity.dpToPixels(Globals.SPACING), activity.dpToPixels(Globals.SPACING) + ivWidth);
                        lParams1.weight = 1;
                    }

                    llCol1.setLayoutParams(lParams1);
                    llCol1.setOrientation(LinearLayout.VERTICAL);
                    if(idVideo.length()>0 || picture.length()>0){
                        llRow.addView(llCol1);
                    }

                    final ImageView iv = new ImageView(activity.context);
                    LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(ivWidth, ivWidth);
                    lParams2.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0, 0);
                    iv.setLayoutParams(lParams2);
                    // This id is what DownloadImageTask later finds with findViewById. A view that
                    // was never added to the layout cannot be found.
                    iv.setId(IMG_PREFIX + i);
                    iv.setBackground(getResources().getDrawable(R.drawable.rounder_corner_small));
                    iv.setPadding(ivSpace, ivSpace, ivSpace, ivSpace);
                    iv.setCropToPadding(true);

                    if(idVideo.length()>0 || picture.length()>0){
                        llCol1.addView(iv);
                    }

                    LinearLayout llCol2 = new LinearLayout(activity.context);
                    // Middle text column, sized to the screen minus two side columns. For example,
                    // 1080 − (154 × 2) = 772. Its weight of 7 against the side columns' weight of
                    // 1 decides how leftover space is shared.
                    LinearLayout.LayoutParams lParams3 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH - (Globals.SCREEN_WIDTH / factor * 2), activity.dpToPixels(Globals.SPACING) + ivWidth);
                    lParams3.weight=7;
                    llCol2.setLayoutParams(lParams3);
                    llCol2.setOrientation(LinearLayout.VERTICAL);
                    llRow.addView(llCol2);

                    // One full-height line when the subtitle is null or empty; two half-height
                    // lines when a subtitle exists. For example, an ivWidth of 130 gives two lines
                    // of 65.
                    int tvHeight=(subTitle==null)?(ivWidth):ivWidth/2;

                    if(subTitle != null && subTitle.equals("")){
                        tvHeight=ivWidth;
                    }

                    TextView tvTitle = new TextView(activity.context);
                    lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tvHeight);
                    // When extra2 is exactly "1" (ignoring surrounding spaces), the top margin of
                    // the first line is dropped.
                    if(extra2.trim().equals("1")){
                        lParams1.setMargins(activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN), 0);
                    }else {
                        lParams1.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0);

                    }
                    tvTitle.setLayoutParams(lParams1);
                    tvTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvTitle.setTextColor(getResources().getColor(R.color.tv_text_color));

                    // SHOW_SUBTITLE_TOP swaps the lines: when true, the subtitle is on top and the
                    // title below.
                    if(Globals.SHOW_SUBTITLE_TOP)
                        tvTitle.setText(subTitle);
                    else
                        tvTitle.setText(title);

                    tvTitle.setMaxLines(1);
                    tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    // The top line is added only when the subtitle is non-empty. Otherwise tvName
                    // is the only text line.
                    if(subTitle != null){
                        if(!subTitle.equals("")){
                            llCol2.addView(tvTitle);
                        }
                    }

                    TextView tvName = new TextView(activity.context);
                    lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tvHeight);
                    if(extra2.trim().equals("1")){
                        lParams1.setMargins(activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN), 0);
                    }else {
                        lParams1.setMargins(activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN), 0);

                    }
                    tvName.setLayoutParams(lParams1);
                    // Small text when tvName is the second of two lines, medium when it stands
                    // alone.
                    if(subTitle != null){
                        if(!subTitle.equals("")){
                            tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                        }else{
                            tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                        }
                    }else {
                        tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    }
                    tvName.setTextColor(getResources().getColor(R.color.tv_text_color));
                    if(Globals.SHOW_SUBTITLE_TOP)
                        tvName.setText(title);
                    else
                        tvName.setText(subTitle);

                    tvName.setMaxLines(1);
                    tvName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    llCol2.addView(tvName);

                    // Right column holding the favourite toggle.
                    LinearLayout llCol3 = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParams4 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH / factor, LinearLayout.LayoutParams.MATCH_PARENT);
                    lParams4.weight = 1;
                    llCol3.setLayoutParams(lParams4);
                    llCol3.setOrientation(LinearLayout.VERTICAL);
                    llRow.addView(llCol3);

                    final TextView tvFav = new TextView(activity.context);
                    LinearLayout.LayoutParams lParams5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    lParams5.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN/2), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN/2));
                    tvFav.setLayoutParams(lParams5);
                    tvFav.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvFav.setTextColor(getResources().getColor(R.color.tv_text_color));
                    // Icon font, so FONT_CHAR_LIKE and FONT_CHAR_LIKED are drawn as glyphs.
                    tvFav.setTypeface(activity.tfIcomoon);

                    // Any underscore in extra2 marks the item as a favourite; the toggle below
                    // writes "_" or "".
                    if(extra2.contains("_")){
                        tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKED));
                    }else {
                        tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKE));
                    }

                    tvFav.setMaxLines(1);
                    tvFav.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    llCol3.addView(tvFav);

                    tvFav.setOnClickListener(new View.OnClickListener() {
                        // The current state is read from the displayed glyph, not from the
                        // database. The update replaces the whole extra2 of the item with the
                        // given local _id, so after a toggle the value is "_" or "" and the "1"
                        // margin check no longer matches on the next load.
                        @Override
                        public void onClick(View view) {
                            Boolean FLAG_LIKED = false;

                            if(tvFav.getText().toString().equals(Character.toString(Globals.FONT_CHAR_LIKED)))
                                FLAG_LIKED = true;

                            HashMap<String,String> mapWhere = new HashMap<>();
                            mapWhere.put(Globals.DB_COL_ID, _idItem);
                            HashMap<String,String> mapUpdate = new HashMap<>();

                            if (FLAG_LIKED) {
                                mapUpdate.put(Globals.DB_COL_EXTRA_2, "");
                            }else {
                                mapUpdate.put(Globals.DB_COL_EXTRA_2, "_");
                            }

                            // If the database is closed, the click changes nothing, not even the
                            // glyph.
                            if (activity.dbC != null && activity.dbC.isOpen()) {
                                activity.dbC.isAvailale();
                                activity.dbC.updateRecord(mapUpdate, mapWhere);

                                if (FLAG_LIKED) {
                                    tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKE));
                                    Toast.makeText(activity, "Removed from Favourites", Toast.LENGTH_SHORT).show();
                                }else{
                                    // An analytics event is logged only when adding. The category
                                    // is the full stream name, read before the underscore split,
                                    // and the item id is "streamId-itemId".
                                    Bundle bundle = new Bundle();
                                    bundle.putString("item_category", streamNameFinal);
                                    bundle.putString("item_id", idStream+"-"+idItem);
                                    bundle.putString("item_name", title);
                                    bundle.putLong("quantity", 1);
                                    FirebaseAnalytics.getInstance(activity).logEvent("add_to_wishlist", bundle);

                                    Toast.makeText(activity, "Added to Favourites", Toast.LENGTH_SHORT).show();
                                    tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKED));
                                }
                            }
                        }
                    });

                    // Video thumbnails are stored under the video id in STORAGE_PATH and
                    // downloaded from a URL made of the YouTube prefix, the id and the postfix.
                    if (idVideo.length() > 0) {
                        String pictureFile = idVideo;
                        String picturePath = Globals.STORAGE_PATH + pictureFile;
                        String urlPicture = Globals.YOUTUBE_TH_PREFIX + idVideo + Globals.YOUTUBE_TH_POSTFIX;

                        // DownloadImageTask needs exactly these three values in this order: URL,
                        // view id as text, and file name.
                        final String[] downloadParams = new String[]{urlPicture, "" + (IMG_PREFIX + i), pictureFile};
                        MLog.log("File path " + picturePath);
                        // An OutOfMemoryError while decoding or cropping is caught and dropped, so
                        // the image view keeps only its background and the row is still finished.
                        try {
                            File file = new File(picturePath);
                            if (file.exists()) {
                                MLog.log("File path exists");
                                // Files of 10 bytes or less are deleted and downloaded again.
                                if (file.length() > 10) {
                                    Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                    if (bmp == null) {
                                        file.delete();
                                        // An undecodable file is deleted, and the rest of this row
                                        // is skipped: no image, no separator. The next load
                                        // downloads the image again.
                                        continue;
                                    } else {
                                        // Crops a centred square. Portrait: the side is min(width,
                                        // cellWidth), taken from the vertical middle at x 0; for
                                        // example, 120×200 with cellWidth 140 gives a 120 square
                                        // at y 40. Otherwise: the side is min(height, cellHeight)
                                        // at y 0; for example, 480×360 with cellHeight 140 gives a
                                        // 140 square at x 170.
                                        if (bmp.getHeight() > bmp.getWidth()) {
                                            bmp = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - Math.min(bmp.getWidth(), cellWidth)) / 2, Math.min(bmp.getWidth(), cellWidth), Math.min(bmp.getWidth(), cellWidth));
                                            MLog.log("Bitmap Width : " + bmp.getWidth() + " Bitmap Height : " + bmp.getHeight());
                                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
                                            // Cached video thumbnails get 12 dp corners; pictures
                                            // and freshly downloaded images get 4 dp.
                                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                                            roundedBitmapDrawable.setAntiAlias(true);
                                            iv.setImageDrawable(roundedBitmapDrawable);
                                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                                iv.setCropToPadding(true);
                                        } else {
                                            bmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - Math.min(bmp.getHeight(), cellHeight)) / 2, 0, Math.min(bmp.getHeight(), cellHeight), Math.min(bmp.getHeight(), cellHeight));
                                            MLog.log("Bitmap Width : " + bmp.getWidth() + " Bitmap Height : " + bmp.getHeight());
                                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
                                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(12));
                                            roundedBitmapDrawable.setAntiAlias(true);
                                            iv.setImageDrawable(roundedBitmapDrawable);
                                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                                iv.setCropToPadding(true);
                                        }
                                    }
                                } else {
                                    file.delete();
                                    new DownloadImageTask().execute(downloadParams);
                                }
                            } else {
                                new DownloadImageTask().execute(downloadParams);
                            }
                        }catch (OutOfMemoryError e){

                        }
                    }else if(picture.length()>0){
                        // Presence was decided by the thumbnail path, but the cache file name and
                        // the download URL both use the processed path under UPLOADS.
                        String pictureFile = mapPictures.get(Globals.DB_COL_PATH_PROC);
                        String picturePath = Globals.STORAGE_PATH + pictureFile;
                        String urlPicture = Globals.UPLOADS + "/" + pictureFile;

                        final String[] downloadParams = new String[]{urlPicture, "" + (IMG_PREFIX + i), pictureFile};
                        MLog.log("File path " + picturePath);

                        try {
                            File file = new File(picturePath);
                        if (file.exists()) {
                            MLog.log("File path exists");
                            if (file.length() > 10) {
                                Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                if (bmp == null) {
                                    file.delete();
                                    continue;
                                } else {
                                    if (bmp.getHeight() > bmp.getWidth()) {
                                        bmp = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - Math.min(bmp.getWidth(),cellWidth))/2, Math.min(bmp.getWidth(),cellWidth), Math.min(bmp.getWidth(),cellWidth));
                                        MLog.log("Downloaded Bitmap Width : " + bmp.getWidth() + " Bitmap Height : " + bmp.getHeight());
                                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
                                        roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                                        roundedBitmapDrawable.setAntiAlias(true);
                                        iv.setImageDrawable(roundedBitmapDrawable);
                                        // Cached pictures use FIT_CENTER, while video thumbnails
                                        // and downloaded images use CENTER_CROP.
                                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                            iv.setCropToPadding(true);
                                    }else {
                                        bmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - Math.min(bmp.getHeight(),cellHeight))/2, 0, Math.min(bmp.getHeight(),cellHeight), Math.min(bmp.getHeight(),cellHeight));
                                        MLog.log("Downloaded Bitmap Width : " + bmp.getWidth() + " Bitmap Height : " + bmp.getHeight());
                                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
                                        roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                                        roundedBitmapDrawable.setAntiAlias(true);
                                        iv.setImageDrawable(roundedBitmapDrawable);
                                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                            iv.setCropToPadding(true);
                                    }
                                }
                            } else {
                                file.delete();
                                new DownloadImageTask().execute(downloadParams);
                            }
                        } else {
                            new DownloadImageTask().execute(downloadParams);
                        }
                        }catch (OutOfMemoryError e){

                        }
                    }

                    // A separator line is added only after rows without a video id.
                    View view1 = new View(activity.context);
                    LinearLayout.LayoutParams view1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
                    view1.setBackgroundColor(getResources().getColor(R.color.tv_text_seperator));
                    view1.setLayoutParams(view1Params);

                    if(idVideo.length()==0){
                        llContainer.addView(view1);
                    }
                }

                View view = new View(activity.context);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPixels(30));
                view.setLayoutParams(viewParams);
                llContainer.addView(view);
            }
        }
        // Reached on every path, including a missing stream or no items, so the indicator shown at
        // the start is always hidden.
        activity.handlerLoading.sendEmptyMessage(0);
    }

    void loadLocal()
    {
        activity.zc.IS_CLICKED = false;
        loadBlock(START);
    }

    /**
     * Fetches one image off the UI thread, then on the UI thread sets it on the matching row's
     * view and saves it to local storage.
     */
    class DownloadImageTask extends AsyncTask<String,String,Bitmap>
    {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background writes
         * visible to onPostExecute.
         */
        String url,filename;
        int id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Anything other than exactly three parameters returns null, and onPostExecute then
            // does nothing.
            if (params != null && params.length == 3) {
                url = params[0];
                filename = params[2];
                // The view id arrives as text; loadBlock always passes IMG_PREFIX plus the row
                // index.
                id = Integer.parseInt(params[1]);
                MLog.log("Background Params : " + params);
                Bitmap bitmap = null;
                try {
                    // decodeSampledBitmapFromStream is given the URL. An OutOfMemoryError leaves
                    // bitmap null, so nothing is shown or saved.
                    bitmap = new ImageProcessingFunctions().decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                }catch (OutOfMemoryError e){

                }
                return bitmap;
            } else
                return null;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            if (bmp != null) {
                // If the view is no longer in the current layout, iv is null and only the display
                // is skipped; the file is still written.
                final ImageView iv = (ImageView) v.findViewById(id);
                if (iv != null) {
                    try {
                        // Same centred-square crop as the cached-file path. Only the cropped copy
                        // is displayed, and the uncropped bitmap is what gets saved.
                        if (bmp.getHeight() > bmp.getWidth()) {
                            Bitmap cropped = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - Math.min(bmp.getWidth(), cellWidth))/2, Math.min(bmp.getWidth(), cellWidth), Math.min(bmp.getWidth(), cellWidth));
                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), cropped);
                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                            roundedBitmapDrawable.setAntiAlias(true);
                            iv.setImageDrawable(roundedBitmapDrawable);
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                iv.setCropToPadding(true);
                        } else {
                            Bitmap cropped = Bitmap.createBitmap(bmp, (bmp.getWidth() - Math.min(bmp.getHeight(), cellHeight))/2, 0, Math.min(bmp.getHeight(), cellHeight), Math.min(bmp.getHeight(), cellHeight));
                            MLog.log("Bitmap Width : " + cropped.getWidth() + " Bitmap Height : " + cropped.getHeight());
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), cropped);
                            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                            roundedBitmapDrawable.setAntiAlias(true);
                            iv.setImageDrawable(roundedBitmapDrawable);
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                iv.setCropToPadding(true);
                        }
                    }catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Saved under STORAGE_PATH plus the given name, which is the same path loadBlock
                // checks next time, so the next load uses the file instead of downloading. Write
                // errors are printed and ignored.
                filename = Globals.STORAGE_PATH+filename;
                MLog.log("Writing to file path "+filename);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(filename);
                    // PNG is a lossless format, the compression factor (100) is ignored
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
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

    @Override
    public void storeContext() {
        activity = (MainActivity)getActivity();
        factor = 7;
        ivSpace = 2;
        cellWidth = (Globals.SCREEN_WIDTH/ factor) - activity.dpToPixels(Globals.MARGIN);
        cellHeight = (Globals.SCREEN_WIDTH/ factor) - activity.dpToPixels(Globals.MARGIN);
    }

    @Override
    public void storeUIHandles() {
        llContainer = (LinearLayout)v.findViewById(R.id.llContainer);
        llTextContainer = (LinearLayout)v.findViewById(R.id.llTextContainer);
        sv = (ZCScrollView)v.findViewById(R.id.sv);
    }

    @Override
    public void assignUIListeners() {

    }

    @Override
    public void formatUI() {
        sv.updateHandler(scrollHandler);
    }
}
