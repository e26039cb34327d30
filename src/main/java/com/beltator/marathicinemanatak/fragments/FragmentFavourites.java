/*
 * Shows the items marked as favourites in the local database as rows of thumbnail, title lines and
 * a heart icon, grouped under category tabs taken from stream names. onCreateView fills in the
 * sizes and view handles, then calls loadLocal, which builds one tab per distinct name prefix and
 * clicks either the tab stored as the last choice or the first tab. A tab click stores the choice
 * and sets catagory, then posts to clickHandler, which runs loadLocalCatagory to rebuild every
 * row. Thumbnails come from files under Globals.STORAGE_PATH. When a file is missing or too short,
 * a DownloadImageTask fetches the image, finds its view again by the numeric id assigned while
 * building, and writes the image back to that file. catagory, cellWidth, cellHeight and the view
 * ids are shared by all these steps.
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
import android.widget.ScrollView;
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
import java.util.LinkedHashSet;

/**
 * Bound to MainActivity through the ZCActivityLifecycle callbacks, which onCreateView calls itself
 * in the order storeContext, storeUIHandles, assignUIListeners, formatUI.
 */
public class FragmentFavourites extends Fragment implements ZCActivityLifecycle {

    public static String NAME = "favourites";
    /**
     * Base for the ids of the thumbnail ImageViews, which DownloadImageTask uses to find its
     * target view again; the first item gets 3000, the next 3001, and so on.
     */
    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;
    /**
     * Base for the ids of the category tabs: tab i gets 5000 + i, which the tab click handlers and
     * loadLocal use with findViewById.
     */
    public static int TXT_PREFIX = 5000;


    MainActivity activity;
    View v;
    LinearLayout llContainer;
    /**
     * Filled by storeContext. factor 7 splits the screen width into sevenths, and cellWidth and
     * cellHeight are the largest square that the centre crops keep.
     */
    int factor, ivSpace, cellWidth, cellHeight;
    /**
     * Holds the selected category label with each single quote doubled, as written by the tab
     * click handler or read back from the stored category record.
     */
    String catagory = "";
    public String lastTitle = "";


    LinearLayout llTabsFav;
    ScrollView sv;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in v because later lookups by id (tabs, thumbnails) search from
        // it.
        v = inflater.inflate(R.layout.fragment_favourites, container, false);
        MLog.log("inlist");
        // Must run before loadLocal, since the row layout divides by factor and the crops use
        // cellWidth and cellHeight.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        // Builds the category tabs and, through a tab click, the item list; the activity's tabs
        // are hidden only after this.
        loadLocal();
        activity.hideBottomTabs();
        activity.hideTopTabs();
        activity.setNav(1, "Favourites");
        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes what onCreateView did to the activity: the title goes back to the app name and
        // both tab bars reappear.
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showBottomTabs();
        activity.showTopTabs();
    }


    /**
     * Rebuilds the list from a queued message instead of inside the tab's click callback, so the
     * rebuild happens in a later pass of the handler's message loop.
     */
    Handler clickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MLog.log("Catagory Click Performed : " + catagory);
            activity.handlerLoading.sendEmptyMessage(1);
            loadLocalCatagory();
        }
    };

    /**
     * Rebuilds the whole favourites list for the current catagory. It queries every stream record,
     * keeps those whose name matches the category, and for each one queries its items whose
     * EXTRA_2 value is "_". For each item it adds a row, a thumbnail and, for rows without a video
     * id, a separator. The loading indicator is turned on with message 1 and turned off with
     * message 0 only after a non-empty stream query.
     */
    public void loadLocalCatagory() {

        activity.handlerLoading.sendEmptyMessage(1);

        // Every call starts from an empty container, so the favourite toggle can simply call this
        // method again to refresh the list.
        llContainer.removeAllViews();

        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);

        ArrayList<HashMap<String, String>> records = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailale();
            records = activity.dbC.retrieveRecords(map);
        }

        // With no stream records, or a closed database, the container stays empty and nothing
        // below runs, including the final loading message 0.
        if (records != null && records.size() >= 1) {

            // Counts the listed items across all streams, so every image view gets its own id.
            int itemCount = 0;
            for (int i = 0; i < records.size(); i++) {

                HashMap<String, String> map1 = records.get(i);

                //Initialise Data Vars
                final String streamName = map1.get(Globals.DB_COL_NAME);
                // A stream is shown when its name starts with the chosen category and "_"; an
                // empty catagory matches every stream.
                if (catagory.length() == 0 || streamName.startsWith(catagory + "_")) {


                    // Kept in finals because the click listeners created for each item capture
                    // them; idStream and streamNameFinal go to the detail fragments and the
                    // analytics event.
                    final String idStream = map1.get(Globals.DB_COL_SRV_ID);
                    final String streamNameFinal = streamName;
                    final String _idStream = map1.get(Globals.DB_COL_ID);

                    // Item query: records of item type whose foreign key is this stream's local id
                    // and whose EXTRA_2 value is "_", the same marker the heart toggle writes to
                    // mark a favourite.
                    HashMap<String, String> mapItems = new HashMap<>();
                    mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                    mapItems.put(Globals.DB_COL_FOREIGN_KEY, _idStream);
                    mapItems.put(Globals.DB_COL_EXTRA_2, "_");

                    ArrayList<HashMap<String, String>> recordsItems = null;
                    if (activity.dbC != null && activity.dbC.isOpen()) {
                        activity.dbC.isAvailale();
                        recordsItems = activity.dbC.retrieveRecords(mapItems);
                    }


                    if (recordsItems != null && recordsItems.size() >= 1) {

                        for (int j = 0; j < recordsItems.size(); j++) {

                            // Side of the square thumbnail: a seventh of the screen width minus
                            // the margin in pixels. For example, with a 1080-pixel screen and a
                            // 16-pixel margin, 1080 / 7 = 154 by integer division, and 154 − 16 =
                            // 138.
                            final int ZC_COORDINATES = Globals.SCREEN_WIDTH / factor - activity.dpToPixels(Globals.MARGIN);
                            ivSpace = 2;

                            //Identity Assignments
                            int index = j;
                            // itemCount is not reset for each stream, so with two items in the
                            // first matching stream, the first item of the second stream gets id
                            // 3002.
                            int ivId = IMG_PREFIX + itemCount++;

                            HashMap<String, String> mapItems1 = recordsItems.get(index);
                            final String title = mapItems1.get(Globals.DB_COL_TITLE);
                            final String idVideo = mapItems1.get(Globals.DB_COL_EXTRA_1);
                            final String _idItem = mapItems1.get(Globals.DB_COL_ID);
                            final String idItem = mapItems1.get(Globals.DB_COL_SRV_ID);
                            final String extra2 = mapItems1.get(Globals.DB_COL_EXTRA_2);
                            final String subTitle = mapItems1.get(Globals.DB_COL_SUB);

                            MLog.log("Title = " + title);

                            //Picture Search Params
                            HashMap<String, String> map1_1 = new HashMap<>();
                            // Picture records hang off the item's local id; only the first one
                            // found is used, its thumbnail path deciding whether a picture exists
                            // and its processed path naming the file to show.
                            map1_1.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                            map1_1.put(Globals.DB_COL_FOREIGN_KEY, _idItem);

                            ArrayList<HashMap<String, String>> recordsPictures = null;
                            if (activity.dbC != null && activity.dbC.isOpen()) {
                                activity.dbC.isAvailale();
                                recordsPictures = activity.dbC.retrieveRecords(map1_1);
                            }


                            // Empty defaults mean that, with no picture record, only a YouTube id
                            // can give the row a thumbnail column.
                            String picture = "";
                            HashMap<String, String> mapPictures = new HashMap<>();
                            if (recordsPictures != null && recordsPictures.size() > 0) {
                                mapPictures = recordsPictures.get(0);
                                picture = recordsPictures.get(0).get(Globals.DB_COL_PATH_TH);
                            }

                            // One horizontal row per item: an optional thumbnail column, a text
                            // column and a heart column, each with its own weight.
                            final LinearLayout llRow = new LinearLayout(activity.context);
                            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llRow.setLayoutParams(lParams);
                            llRow.setOrientation(LinearLayout.HORIZONTAL);

                            // Opens the player when the item has a video id, and the details
                            // screen otherwise; both are added over R.id.flMain with a back stack
                            // entry.
                            llRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // activity.zc.IS_CLICKED lets only one open go through
                                        // until it is cleared again; loadLocal sets it back to
                                        // false, and a failed commit clears it in the catch below.
                                        if (!activity.zc.IS_CLICKED) {

                                            activity.zc.IS_CLICKED = true;

                                            if (idVideo.length() > 0) {

                                                //YouTube Video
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
                                                // The details screen receives the activity's current
                                                // title text so it can put it back later.
                                                fragment.lastTitle = activity.tvTitle.getText().toString();
                                                fragmentTransaction.add(R.id.flMain, fragment, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();
                                            }


                                        }
                                    } catch (IllegalStateException e) {
                                        // A commit that throws IllegalStateException clears the
                                        // flag so that a later tap can try again.
                                        activity.zc.IS_CLICKED = false;
                                    }
                                }
                            });

                            // The row is attached before its columns are filled, so the row stays
                            // even if the thumbnail step below skips the rest of this item.
                            llContainer.addView(llRow);

                            LinearLayout llCol1 = new LinearLayout(activity.context);

                            LinearLayout.LayoutParams lParams1;

                            // A row with a thumbnail source gets a column one seventh of the
                            // screen wide. The other branch only sets sizes on a column that is
                            // never added, because the addView below has the same condition.
                            if (idVideo.length() > 0 || picture.length() > 0) {
                                lParams1 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH / factor, LinearLayout.LayoutParams.WRAP_CONTENT);
                                lParams1.weight = 1;
                                llCol1.setLayoutParams(lParams1);
                            } else {
                                lParams1 = new LinearLayout.LayoutParams(activity.dpToPixels(Globals.SPACING), activity.dpToPixels(Globals.SPACING) + ZC_COORDINATES);
                                lParams1.weight = 1;
                                llCol1.setLayoutParams(lParams1);
                            }

                            llCol1.setOrientation(LinearLayout.VERTICAL);
                            if (idVideo.length() > 0 || picture.length() > 0)
                                llRow.addView(llCol1);

                            ImageView iv = new ImageView(activity.context);
                            // Square image of ZC_COORDINATES on each side, offset by the margin
                            // from the top and left; the rounded background shows through the
                            // 2-pixel padding set on it.
                            LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(ZC_COORDINATES, ZC_COORDINATES);
                            lParams2.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0, 0);
                            iv.setLayoutParams(lParams2);
                            iv.setId(ivId);
                            iv.setBackground(getResources().getDrawable(R.drawable.rounder_corner_small));
                            iv.setPadding(ivSpace, ivSpace, ivSpace, ivSpace);
                            iv.setCropToPadding(true);
                            if (idVideo.length() > 0 || picture.length() > 0)
                                llCol1.addView(iv);


                            LinearLayout llCol2 = new LinearLayout(activity.context);
                            // The text column is the screen width minus two sevenths. With a
                            // 1080-pixel screen that is 1080 − 154 × 2 = 772 pixels, and its
                            // height matches the thumbnail plus spacing.
                            LinearLayout.LayoutParams lParams3 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH - (Globals.SCREEN_WIDTH / factor) * 2, activity.dpToPixels(Globals.SPACING) + ZC_COORDINATES);
                            lParams3.weight = 7;
                            llCol2.setLayoutParams(lParams3);
                            llCol2.setOrientation(LinearLayout.VERTICAL);
                            llRow.addView(llCol2);

                            // With a subtitle, each of the two lines gets half the thumbnail
                            // height (138 gives 69 each). With a null or empty subtitle, the
                            // single line gets the full 138.
                            int assigner = ZC_COORDINATES / 2;
                            if (subTitle == null)
                                assigner = ZC_COORDINATES;
                            if (subTitle != null && subTitle.equals(""))
                                assigner = ZC_COORDINATES;

                            TextView tvTitle = new TextView(activity.context);
                            lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, assigner);
                            // When EXTRA_2, trimmed, equals "1", the top margin is dropped; any
                            // other value keeps the full margin above the first line.
                            if (extra2.trim().equals("1")) {
                                lParams1.setMargins(activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN), 0);
                            } else {
                                lParams1.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0);
                            }
                            tvTitle.setLayoutParams(lParams1);
                            tvTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                            tvTitle.setTextColor(getResources().getColor(R.color.tv_text_color));
                            // Globals.SHOW_SUBTITLE_TOP swaps which string goes on the first line;
                            // tvName below does the opposite, so title and subtitle both appear
                            // once.
                            if (Globals.SHOW_SUBTITLE_TOP) {
                                tvTitle.setText(subTitle);
                            } else {
                                tvTitle.setText(title);
                            }
                            tvTitle.setMaxLines(1);
                            tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            // The first line is shown only for a non-empty subtitle, so a row
                            // without a subtitle has just tvName, at full height.
                            if (subTitle != null) {
                                if (!subTitle.equals(""))
                                    llCol2.addView(tvTitle);
                            }

                            TextView tvName = new TextView(activity.context);
                            lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, assigner);
                            if (extra2.trim().equals("1")) {
                                lParams1.setMargins(activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN), 0);
                            } else {
                                lParams1.setMargins(activity.dpToPixels(Globals.MARGIN), 0, activity.dpToPixels(Globals.MARGIN), 0);
                            }
                            tvName.setLayoutParams(lParams1);
                            // tvName uses small text when it sits under a subtitle line, and
                            // medium text when it is the only line.
                            if (subTitle != null) {
                                if (!subTitle.equals("")) {
                                    tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                                } else {
                                    tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                                }
                            } else {
                                tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                            }
                            tvName.setTextColor(getResources().getColor(R.color.tv_text_color));
                            if (Globals.SHOW_SUBTITLE_TOP) {
                                tvName.setText(title);
                            } else {
                                tvName.setText(subTitle);
                            }
                            tvName.setMaxLines(1);
                            tvName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            llCol2.addView(tvName);

                            LinearLayout llCol3 = new LinearLayout(activity.context);
                            // The heart column takes one seventh of the width and the full row
                            // height.
                            LinearLayout.LayoutParams lParams4 = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH / factor, LinearLayout.LayoutParams.MATCH_PARENT);
                            lParams4.weight = 1;
                            llCol3.setLayoutParams(lParams4);
                            llCol3.setOrientation(LinearLayout.VERTICAL);
                            llRow.addView(llCol3);


                            final TextView tvFav = new TextView(activity.context);
                            lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            lParams1.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2));
                            tvFav.setLayoutParams(lParams1);
                            tvFav.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);


                            tvFav.setTextColor(getResources().getColor(R.color.tv_text_color));
                            // The heart uses the activity's icon font, so FONT_CHAR_LIKED and
                            // FONT_CHAR_LIKE draw as filled and empty hearts rather than as
                            // letters.
                            tvFav.setTypeface(activity.tfIcomoon);

                            // Any "_" in EXTRA_2 counts as liked; on this list every item was
                            // queried with that marker, so rows start with the liked glyph.
                            if (extra2.contains("_")) {
                                tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKED));
                            } else {

                                tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKE));
                            }

                            tvFav.setMaxLines(1);
                            tvFav.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            llCol3.addView(tvFav);

                            tvFav.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    // The current glyph, not the database, decides the direction
                                    // of the toggle: a liked glyph means this tap removes the
                                    // favourite.
                                    Boolean FLAG_LIKED = false;
                                    if (tvFav.getText().toString().equals(
                                            Character.toString(Globals.FONT_CHAR_LIKED)
                                    )) {
                                        FLAG_LIKED = true;
                                    }


                                    // The update is keyed on the item's local id. EXTRA_2 becomes
                                    // "" to unlike or "_" to like, the value the item query
                                    // filters on.
                                    HashMap<String, String> mapWhere = new HashMap<>();
                                    mapWhere.put(Globals.DB_COL_ID, _idItem);

                                    HashMap<String, String> mapUpdate = new HashMap<>();
                                    if (FLAG_LIKED) {
                                        mapUpdate.put(Globals.DB_COL_EXTRA_2, "");
                                    } else {
                                        mapUpdate.put(Globals.DB_COL_EXTRA_2, "_");
                                    }

                                    // With the database closed nothing changes, not even the
                                    // glyph, so the screen never shows a state that was not
                                    // written.
                                    if (activity.dbC != null && activity.dbC.isOpen()) {
                                        activity.dbC.isAvailale();
                                        activity.dbC.updateRecord(mapUpdate, mapWhere);

                                        if (FLAG_LIKED) {
                                            tvFav.setText(
                                                    Character.toString(Globals.FONT_CHAR_LIKE)
                                            );
                                            Toast.makeText(activity, "Removed from Favourites", Toast.LENGTH_SHORT)
                                                    .show();
                                            // The rebuild drops this row, because its EXTRA_2 no
                                            // longer matches "_".
                                            loadLocalCatagory();
                                        } else {

                                            // Adding a favourite logs a standard Firebase
                                            // Analytics add-to-wishlist event with the stream name
                                            // as category and "stream-item" server ids as the item
                                            // id.
                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamNameFinal);
                                            bundle.putString("item_id", idStream + "-" + idItem);
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                                            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1L);
                                            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);


                                            Toast.makeText(activity, "Added to Favourites", Toast.LENGTH_SHORT)
                                                    .show();
                                            tvFav.setText(
                                                    Character.toString(Globals.FONT_CHAR_LIKED)
                                            );
                                            // The rebuild after a like brings the list back in
                                            // line with the database.
                                            loadLocalCatagory();
                                        }
                                    }
                                }
                            });

                            // Video thumbnails are cached under the video id as file name and
                            // fetched from the YouTube thumbnail address built from the prefix, id
                            // and postfix in Globals.
                            if (idVideo.length() > 0) {
                                String pictureFile = idVideo;
                                String picturePath = Globals.STORAGE_PATH + pictureFile;
                                String urlPicture = Globals.YOUTUBE_TH_PREFIX + idVideo + Globals.YOUTUBE_TH_POSTFIX;

                                // The task expects exactly three strings: the URL, the view id as
                                // text and the file name to save under. doInBackground ignores any
                                // other count.
                                String[] downloadParams = new String[3];
                                downloadParams[0] = urlPicture;
                                downloadParams[1] = ivId + "";
                                downloadParams[2] = pictureFile;
                                MLog.log("File path " + picturePath);
                                try {
                                    File file = new File(picturePath);
                                    if (file.exists()) {

                                        MLog.log("File path exists");

                                        // A cached file of 10 bytes or fewer is deleted and
                                        // downloaded again. A longer file that does not decode is
                                        // only deleted, so the download happens on the next
                                        // rebuild.
                                        if (file.length() > 10) {

                                            ImageProcessingFunctions imf = new ImageProcessingFunctions();
                                            Bitmap bmp = imf.decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                            if (bmp != null) {

                                                iv.setImageBitmap(bmp);
                                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                if (Build.VERSION.SDK_INT >= 16)
                                                    iv.setCropToPadding(true);
                                            } else {
                                                // No download is started here; the next call to
                                                // loadLocalCatagory finds no file and downloads it.
                                                file.delete();
                                            }
                                        } else {
                                            file.delete();
                                            DownloadImageTask download = new DownloadImageTask();
                                            download.execute(downloadParams);
                                        }
                                    } else {

                                        // Download
                                        DownloadImageTask download = new DownloadImageTask();
                                        download.execute(downloadParams);
                                    }
                                } catch (OutOfMemoryError e) {
                                }
                            } else if (picture.length() > 0) {

                                // Uploaded pictures are cached under their processed path and
                                // fetched from Globals.UPLOADS joined to that path with "/".
                                String pictureFile = mapPictures.get(Globals.DB_COL_PATH_PROC);
                                String picturePath = Globals.STORAGE_PATH + pictureFile;
                                String urlPicture = Globals.UPLOADS + "/" + pictureFile;

                                String[] downloadParams = new String[3];
                                downloadParams[0] = urlPicture;
                                downloadParams[1] = ivId + "";
                                downloadParams[2] = pictureFile;
                                MLog.log("File path " + picturePath);

                                try {
                                    File file = new File(picturePath);
                                    if (file.exists()) {

                                        MLog.log("File path exists");

                                        if (file.length() > 10) {

                                            ImageProcessingFunctions imf = new ImageProcessingFunctions();
                                            Bitmap bmp = imf.decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                            if (bmp != null) {

                                                // Taller than wide: a square with side min(width,
                                                // cellWidth) is cut from the vertical middle,
                                                // starting at x = 0. For a 200×300 bitmap and a
                                                // cellWidth of 138, the side is 138 and the cut
                                                // starts at y = (300 − 138) / 2 = 81.
                                                if (bmp.getHeight() > bmp.getWidth()) {

                                                    Bitmap dstBmp = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - Math.min(bmp.getWidth(), cellWidth)) / 2, Math.min(bmp.getWidth(), cellWidth), Math.min(bmp.getWidth(), cellWidth));
                                                    MLog.log("Downloaded Bitmap Width : " + dstBmp.getWidth() + " Bitmap Height : " + dstBmp.getHeight());
                                                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), dstBmp);
                                                    dr.setCornerRadius(activity.dpToPixels(4));
                                                    dr.setAntiAlias(true);

                                                    iv.setImageDrawable(dr);
                                                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                    if (Build.VERSION.SDK_INT >= 16)
                                                        iv.setCropToPadding(true);

                                                } else {

                                                    // Wider than tall, or square: the side is
                                                    // min(height, cellHeight) and the cut is centred
                                                    // horizontally. For 300×200 with a cellHeight of
                                                    // 138, it starts at x = 81, y = 0.
                                                    Bitmap dstBmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - Math.min(bmp.getHeight(), cellHeight)) / 2, 0, Math.min(bmp.getHeight(), cellHeight), Math.min(bmp.getHeight(), cellHeight));
                                                    MLog.log("Downloaded Bitmap Width : " + dstBmp.getWidth() + " Bitmap Height : " + dstBmp.getHeight());

                                                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), dstBmp);
                                                    dr.setCornerRadius(activity.dpToPixels(4));
                                                    dr.setAntiAlias(true);

                                                    iv.setImageDrawable(dr);
                                                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                    if (Build.VERSION.SDK_INT >= 16)
                                                        iv.setCropToPadding(true);
                                                }
                                            } else {
                                                // A file that does not decode is removed, and
                                                // continue skips the separator for this item; the
                                                // row added earlier stays in the list.
                                                file.delete();
                                                continue;
                                            }
                                        } else {
                                            file.delete();
                                            DownloadImageTask download = new DownloadImageTask();
                                            download.execute(downloadParams);
                                        }
                                    } else {
                                        // Download
                                        DownloadImageTask download = new DownloadImageTask();
                                        download.execute(downloadParams);
                                    }
                                } catch (OutOfMemoryError e) {
                                }
                            }

                            View view1 = new View(activity.context);
                            LinearLayout.LayoutParams view1Params;
                            // A 2-pixel separator follows only rows without a video id.
                            view1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
                            view1.setBackgroundColor(getResources().getColor(R.color.tv_text_seperator));
                            view1.setLayoutParams(view1Params);
                            if (idVideo.length() == 0)
                                llContainer.addView(view1);

                        }
                    }
                }
            }

            // A 30-density-pixel spacer after the last row, then message 0 hides the loading
            // indicator.
            View view = new View(activity.context);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPixels(30));
            view.setLayoutParams(viewParams);
            llContainer.addView(view);

            activity.handlerLoading.sendEmptyMessage(0);

        }

    }

    /**
     * Builds the category tabs and then picks one. The stored parent-category record is clicked
     * when a label matches it, and the first tab is clicked when nothing is stored. Each tab click
     * stores its label and queues the list rebuild.
     */
    void loadLocal() {

        // Clears the open guard, so rows can be tapped again after returning to this screen.
        activity.zc.IS_CLICKED = false;

        llTabsFav.removeAllViews();


        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);

        // Starts as an empty list, so a closed database gives no tabs rather than a null list.
        ArrayList<HashMap<String, String>> recordStreams = new ArrayList<HashMap<String, String>>();
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailale();
            recordStreams = activity.dbC.retrieveRecords(map);
        }

        ArrayList<String> names = new ArrayList<String>();

        // Starts at index 1, so the first stream record never contributes a tab; with the
        // database closed there are no records and no tabs.
        for (int i = 1; i < recordStreams.size(); i++) {

            HashMap<String, String> map1 = recordStreams.get(i);

            MLog.log(map1.toString());

            // Only names containing "_" give a category: the part before the first "_". For
            // example, "Drama_Old" gives "Drama".
            if (map1.get(Globals.DB_COL_NAME).contains("_")) {
                names.add(map1.get(Globals.DB_COL_NAME).split("_")[0]);
            }


        }
        MLog.log("Catagories Names : " + names.toString());


        // The LinkedHashSet drops repeats but keeps first-seen order, so [Drama, Comedy, Drama]
        // becomes [Drama, Comedy], and tab i matches list index i.
        ArrayList<String> list = new ArrayList<String>(new LinkedHashSet<String>(names));
        MLog.log("Catagories: " + list.toString());

        // With no categories there are no tabs and no click, so loadLocalCatagory is never called
        // and the list stays empty.
        if (list.size() > 0) {

            for (int i = 0; i < list.size(); i++) {


                final TextView tvTab = new TextView(activity.context);
                // Zero width with weight 1 gives every tab an equal share of the bar.
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                tabParams.weight = 1f;
                tabParams.setMargins(0, 0, 0, 0);
                tvTab.setLayoutParams(tabParams);
                tvTab.setPadding(activity.dpToPixels(Globals.SPACING / 2), activity.dpToPixels(Globals.SPACING / 2), activity.dpToPixels(Globals.SPACING / 2), activity.dpToPixels(Globals.SPACING / 2));
                tvTab.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);

                tvTab.setBackgroundColor(getResources().getColor(R.color.title_bg));

                tvTab.setTextColor(getResources().getColor(R.color.title_text));
                tvTab.setGravity(Gravity.CENTER);
                // Doubled quotes are shown as single ones; the click handler doubles them again
                // before storing or matching.
                tvTab.setText(list.get(i).replace("''", "'"));
                tvTab.setId(TXT_PREFIX + i);

                llTabsFav.addView(tvTab);

                MLog.log("Adding Tab : " + list.get(i));

                // The list is captured so the handler can visit every sibling tab by id.
                final ArrayList<String> listFinal = list;

                tvTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // The selected tab gets a 2-density-pixel bottom margin and every other
                        // tab is set back to 0, which marks the selection in the tab bar.
                        LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams) tvTab.getLayoutParams();
                        tabParams.setMargins(0, 0, 0, activity.dpToPixels(2));
                        tvTab.setLayoutParams(tabParams);


                        for (int j = 0; j < listFinal.size(); j++) {

                            if (!(TXT_PREFIX + j == tvTab.getId())) {
                                // Sibling tabs are found from the fragment root by their 5000 + j
                                // ids, which works only while every tab built by this loop is
                                // still attached.
                                TextView tv = (TextView) FragmentFavourites.this.v.findViewById(TXT_PREFIX + j);
                                LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
                                tvParams.setMargins(0, 0, 0, 0);
                                tv.setLayoutParams(tvParams);
                            }
                        }


                        // Deleting every parent-category record before inserting one leaves a
                        // single stored choice, which loadLocal reads back next time.
                        HashMap<String, String> map = new HashMap<>();
                        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PARENT_CATAGORY);

                        if (activity.dbC != null && activity.dbC.isOpen()) {
                            activity.dbC.isAvailale();

                            activity.dbC.deleteRecord(map);
                            // The label is stored with single quotes doubled, the same form used
                            // for catagory.
                            map.put(Globals.DB_COL_NAME, tvTab.getText().toString().replace("'", "''"));
                            activity.dbC.insertRecord(map);
                        }

                        catagory = tvTab.getText().toString().replace("'", "''");
                        MLog.log("Selected Catagory : " + catagory);

                        // The list is rebuilt by clickHandler, which calls loadLocalCatagory with
                        // the category just set.
                        clickHandler.sendEmptyMessage(0);
                    }
                });
            }
            // Reads the stored choice to decide which tab to click on open.
            HashMap<String, String> map1 = new HashMap<>();
            map1.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PARENT_CATAGORY);

            ArrayList<HashMap<String, String>> recordCatagory = new ArrayList<HashMap<String, String>>();
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailale();
                recordCatagory = activity.dbC.retrieveRecords(map1);
            }

            // recordCatagory stays empty if the database is not open.
            MLog.log("Catagory record Found : " + recordCatagory.size());
            if (recordCatagory.size() > 0) {

                HashMap<String, String> map2 = recordCatagory.get(0);
                // catagory is set from the stored record even when no tab label matches it; in
                // that case no tab is clicked and the list is not built here.
                catagory = map2.get(Globals.DB_COL_NAME);

                MLog.log("Catagory : " + catagory);

                for (int i = 0; i < list.size(); i++) {

                    // Only the tab whose label equals the stored category is clicked.
                    if (list.get(i).equals(catagory)) {
                        final TextView tvTab = (TextView) v.findViewById(TXT_PREFIX + i);
                        if (tvTab != null)
                            tvTab.performClick();
                    }
                }

            } else {

                // With nothing stored, the first tab (id 5000) is clicked, which stores it as the
                // choice.
                final TextView tvTab = (TextView) v.findViewById(TXT_PREFIX + 0);
                if (tvTab != null) {
                    MLog.log("TV_TAB found");
                    tvTab.performClick();
                }
            }
        }


    }

    @Override
    public void storeContext() {

        // The activity must be a MainActivity; the cast fails otherwise.
        this.activity = (MainActivity) getActivity();
        factor = 7;
        ivSpace = 2;
        // Both cell sizes equal ZC_COORDINATES in loadLocalCatagory, so thumbnails are cropped to
        // squares that fit the image view.
        cellWidth = (Globals.SCREEN_WIDTH / factor - activity.dpToPixels(Globals.MARGIN));
        cellHeight = (Globals.SCREEN_WIDTH / factor - activity.dpToPixels(Globals.MARGIN));

    }

    @Override
    public void storeUIHandles() {

        this.llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        this.llTabsFav = (LinearLayout) v.findViewById(R.id.top_tabs_fav);
        // The scroll view is looked up as the app's ZCScrollView but held as a plain ScrollView.
        this.sv = (ZCScrollView) v.findViewById(R.id.sv);
    }

    @Override
    public void assignUIListeners() {

    }

    @Override
    public void formatUI() {


    }

    /**
     * Downloads one thumbnail off the main thread, then shows it on the view with the given id and
     * saves it as a PNG, so later rebuilds read it from disk. url, filename and id are set in
     * doInBackground and read in onPostExecute.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        String filename;
        String url;
        int id;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String... params) {

            // The view id arrives as text and is parsed back to an int; a non-numeric value would
            // throw NumberFormatException.
            if (params != null && params.length == 3) {

                url = params[0];
                filename = params[2];
                id = Integer.parseInt(params[1]);
                MLog.log("Background Params : " + params);

                Bitmap mIcon11 = null;
                try {
                    ImageProcessingFunctions imf = new ImageProcessingFunctions();
                    // An OutOfMemoryError during decoding is caught and leaves the result null, so
                    // onPostExecute does nothing.
                    mIcon11 = imf.decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                } catch (OutOfMemoryError e) {
                }
                return mIcon11;

            }
            return null;
        }

        /**
         * Runs on the main thread. The view is looked up afresh from the root at this time,
         * because the list may have been rebuilt while the download ran.
         */
        protected void onPostExecute(Bitmap bmp) {

            super.onPostExecute(bmp);
            if (bmp != null) {
                // Ids restart at 3000 on each rebuild, so this finds whichever view holds the id
                // now; if there is none, the picture is still saved.
                final ImageView iv = (ImageView) v.findViewById(id);
                if (iv != null) {
                    try {

                        // Uses the same centred square crop as the cached-file path in
                        // loadLocalCatagory, but with CENTER_CROP scaling.
                        if (bmp.getHeight() > bmp.getWidth()) {

                            Bitmap dstBmp = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - Math.min(bmp.getWidth(), cellWidth)) / 2, Math.min(bmp.getWidth(), cellWidth), Math.min(bmp.getWidth(), cellWidth));
                            MLog.log("Bitmap Width : " + dstBmp.getWidth() + " Bitmap Height : " + dstBmp.getHeight());
                            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), dstBmp);
                            dr.setCornerRadius(activity.dpToPixels(4));
                            dr.setAntiAlias(true);

                            iv.setImageDrawable(dr);
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= 16)
                                iv.setCropToPadding(true);

                        } else {

                            Bitmap dstBmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - Math.min(bmp.getHeight(), cellHeight))/ 2, 0, Math.min(bmp.getHeight(), cellHeight), Math.min(bmp.getHeight(), cellHeight));
                            MLog.log("Bitmap Width : " + dstBmp.getWidth() + " Bitmap Height : " + dstBmp.getHeight());

                            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), dstBmp);
                            dr.setCornerRadius(activity.dpToPixels(4));
                            dr.setAntiAlias(true);

                            iv.setImageDrawable(dr);
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= 16)
                                iv.setCropToPadding(true);
                        }


                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                // The file name becomes a full path under Globals.STORAGE_PATH, the same path
                // loadLocalCatagory checks for a cached file.
                filename = Globals.STORAGE_PATH + filename;
                MLog.log("Writing to file path " + filename);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(filename);
                    // Saved at PNG quality 100, whatever format was downloaded; a failed write is
                    // only printed.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally, whether or not the write succeeded.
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
