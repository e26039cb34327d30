/*
 * Builds a scrolling gallery screen for one stream record read from the local database. The screen
 * shows the stream's items, each with a title row, a grid of thumbnails three to a row, and an
 * optional link row. onCreateView makes sure the storage directory exists, runs the
 * ZCActivityLifecycle hooks, then calls loadLocal and loadBlock. loadBlock queries the stream,
 * then its items by foreign key, then each item's pictures and URLs. A thumbnail is read from the
 * storage directory when a usable file is there; otherwise DownloadImageTask fetches it, puts it
 * into the ImageView it finds by id, and saves it as PNG under the same name so the next load
 * reads it locally. onDetach restores the title and tab bars that creation changed.
 */
package com.beltator.marathicinemanatak.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathicinemanatak.R;
import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.activities.ZoomImageActivity;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.util.ImageProcessingFunctions;
import com.beltator.marathicinemanatak.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The four ZCActivityLifecycle hooks are called in onCreateView, and storeContext runs first.
 */
public class FragmentGallery extends Fragment implements ZCActivityLifecycle {
    public static String NAME = "gallery";
    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX=4000;
    /**
     * Base for the thumbnail view ids, which count up from here in creation order across all
     * items: 100, 101, 102 and so on.
     */
    public static int IMG_ID_BUCKET = 100;
    /**
     * Set by storeContext and null before it. loadBlock, onDetach and the click listeners all read
     * it.
     */
    MainActivity activity;
    LinearLayout llContainer, llTextContainer;
    /**
     * Root of the inflated layout; DownloadImageTask looks up thumbnails in it by view id.
     */
    View v;
    /**
     * Server id of the stream to show. It must be set before the view is created, because
     * loadBlock matches DB_COL_SRV_ID against it; it is also the first half of the analytics item
     * id.
     */
    public String idStream;
    ScrollView sv;
    /**
     * Passed unchanged as the zoomable extra to ZoomImageActivity; it stays empty in this class.
     */
    String zoomableStr="";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_list, container, false);

        MLog.log("inlist");
        // The directory is created here because both cached thumbnails and downloads use paths
        // built as STORAGE_PATH plus a file name.
        File dir = new File(Globals.STORAGE_PATH);
        if (!dir.exists()) {
            // mkdir creates only the last directory of the path; the second log below shows
            // whether the directory exists afterwards.
            dir.mkdir();
        }
        MLog.log("Globals Storage Path : " + Globals.STORAGE_PATH);
        MLog.log("Globals Storage Path Exists : " + dir.exists());

        // Order matters: storeContext sets activity, storeUIHandles needs v from the inflate
        // above, and loadLocal needs both activity and llContainer.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();

        loadLocal();
        // Both tab bars stay hidden while this screen is shown; onDetach shows them again.
        activity.hideBottomTabs();
        activity.hideTopTabs();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Level 0 with the app name undoes the setNav(1, streamName) made in loadBlock.
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showBottomTabs();
        activity.showTopTabs();
    }


    /**
     * Builds every row synchronously on the calling thread, using three nested query levels:
     * stream, items, then pictures and URLs per item. Each query runs only when dbC exists and is
     * open; otherwise its result stays null and that level adds nothing.
     */
    public void loadBlock() {
        // Message 1 turns on the loading indicator; message 0 at the end clears it, with or
        // without items.
        activity.handlerLoading.sendEmptyMessage(1);

        //retrieve stream
        HashMap<String, String> vals = new HashMap<String, String>();
        // Filter: a stream-type record whose server id equals idStream; only the first match is
        // used.
        vals.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        vals.put(Globals.DB_COL_SRV_ID, idStream);

        ArrayList<HashMap<String, String>> records = null;
        if (activity.dbC != null)
            if (activity.dbC.isOpen()) {
                activity.dbC.isAvailale();
                records = activity.dbC.retrieveRecords(vals);
            }


        if (records != null && records.size() >= 1) {
            final HashMap<String, String> map1 = records.get(0);

            String streamName = map1.get(Globals.DB_COL_NAME);
            // The row's DB_COL_ID, not its server id, is what child records store in
            // DB_COL_FOREIGN_KEY.
            String _idStream = map1.get(Globals.DB_COL_ID);



            // Only the part between the first and any second underscore is shown as the title,
            // e.g. "3_Posters" becomes "Posters".
            if (streamName.contains("_")) {
                // The -1 limit keeps trailing empty parts, so "Posters_" yields an empty title,
                // while "3_Posters_x" yields "Posters".
                streamName = streamName.split("_", -1)[1];
            }
            // Level 1 carries the stream title, and onDetach resets it to level 0.
            activity.setNav(1, streamName);


            //retrieve items
            HashMap<String, String> vals1 = new HashMap<String, String>();
            vals1.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
            vals1.put(Globals.DB_COL_FOREIGN_KEY, _idStream);

            ArrayList<HashMap<String, String>> records1 = null;
            if (activity.dbC != null)
                if (activity.dbC.isOpen()) {
                    activity.dbC.isAvailale();
                    records1 = activity.dbC.retrieveRecords(vals1);
                }


            if (records1 != null && records1.size() >= 1) {
                int iter = 0;
                // Counts the pictures of all items, so every image view gets its own id.
                int pictureCount = 0;
                for (iter = 0; iter < records1.size(); iter++) {
                    int startImages;
                    // These sizes do not depend on the item, so every row is identical. With
                    // SCREEN_WIDTH 1080 and 5dp = 15px: width 1080/3 - 15 = 345, height 345*13/9 =
                    // 498 with integer division, title row 345/3 = 115.
                    final int spacingImage = activity.dpToPixels(5);
                    int imagesPerRow = 3;
                    final int imageWidth = Globals.SCREEN_WIDTH / (imagesPerRow ) - spacingImage;
                    final int imageHeight = imageWidth*13 /9 ;
                    final int imageTitle = imageWidth / 3;


                    final HashMap<String, String> map = records1.get(iter);
                    // idItem (server id) goes only into the analytics id, while _idItem (row id)
                    // links pictures and URLs to this item.
                    final String idItem = map.get(Globals.DB_COL_SRV_ID);
                    final String title = map.get(Globals.DB_COL_TITLE);
                    final String _idItem = map.get(Globals.DB_COL_ID);

                    final HashMap<String, String> vals2 = new HashMap<String, String>();
                    vals2.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                    vals2.put(Globals.DB_COL_FOREIGN_KEY, _idItem);

                    ArrayList<HashMap<String, String>> records2 = null;
                    if (activity.dbC != null)
                        if (activity.dbC.isOpen()) {
                            activity.dbC.isAvailale();
                            records2 = activity.dbC.retrieveRecords(vals2);
                        }

                    // An item without pictures is skipped entirely, including its title, link row
                    // and spacer.
                    if (records2 == null || records2.size() == 0)
                        continue;

                    LinearLayout llTitle = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams llTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageTitle);
                    llTitle.setLayoutParams(llTitleParams);
                    llTitle.setOrientation(LinearLayout.HORIZONTAL);
                    llContainer.addView(llTitle);

                    TextView tvTitle = new TextView(activity.context);
                    LinearLayout.LayoutParams tvTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    tvTitle.setLayoutParams(tvTitleParams);
                    tvTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvTitle.setTextColor(getResources().getColor(R.color.tv_text_color));
                    tvTitle.setText(title);
                    tvTitle.setSingleLine(true);
                    tvTitle.setPadding(spacingImage*2, 0, 0, 0);
                    tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    llTitle.addView(tvTitle);


                    // Each pass builds one row of up to three images; with 7 pictures, rows start
                    // at 0, 3 and 6, and the last row holds one image.
                    for (startImages = 0; startImages < records2.size(); startImages += imagesPerRow) {
                        MLog.log("Title = " + title);

                        LinearLayout llImage = new LinearLayout(activity.context);
                        // Row height is the image height plus spacing/2, which is about the
                        // spacingImage/4 top and bottom margins of the images.
                        LinearLayout.LayoutParams llImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spacingImage / 2 + imageHeight);
                        llImage.setLayoutParams(llImageParams);
                        llImage.setOrientation(LinearLayout.HORIZONTAL);
                        llImage.setGravity(Gravity.CENTER_VERTICAL);
                        llContainer.addView(llImage);

                        for (int innerLoop = startImages; innerLoop < (startImages + imagesPerRow); innerLoop++) {
                            // Stops the last row early when the pictures run out.
                            if (innerLoop >= records2.size()) {
                                break;
                            }

                            // view id used by DownloadImageTask to find this image again
                            final int next = IMG_ID_BUCKET + pictureCount++;
                            ImageView iv = new ImageView(activity.context);
                            LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);

                            // The first column gets s left and s/2 right, the last gets s/2 left
                            // and s right, and the middle gets none. Three widths of W/3 - s plus
                            // these 3s of margins fill the screen width W, with an s/2 gap on each
                            // side of the middle image.
                            if (innerLoop - startImages == 0 ) {
                                ivParams.setMargins(spacingImage, spacingImage / 4 ,spacingImage / 2, spacingImage / 4);
                            } else if (innerLoop - startImages == imagesPerRow - 1 ) {
                                ivParams.setMargins(spacingImage / 2, spacingImage / 4, spacingImage , spacingImage / 4);
                            }
                            iv.setLayoutParams(ivParams);

                            // The placeholder stays until a cached or downloaded bitmap replaces
                            // it, or for good if neither succeeds.
                            iv.setImageDrawable(getResources().getDrawable(R.mipmap.no_thumbnail));
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            // The background color and 2px padding draw a thin frame, and
                            // cropToPadding keeps the cropped image inside it.
                            iv.setBackgroundColor(getResources().getColor(R.color.tv_text_color));
                            iv.setPadding(2, 2, 2, 2);

                            iv.setCropToPadding(true);

                            // The id is set before any download starts, so onPostExecute can find
                            // this view with findViewById.
                            iv.setId(next);
                            llImage.addView(iv);

                            final HashMap<String, String> map3 = records2.get(innerLoop);
                            final String picture = map3.get(Globals.DB_COL_PATH_TH);
                            final String pictureOrig = map3.get(Globals.DB_COL_PATH_ORIG);
                            // streamName is reassigned above, so a final copy is needed for the
                            // anonymous listener.
                            final String streamNameFinal = streamName;

                            // A tap logs an ADD_TO_CART event whose item id joins stream and item
                            // server ids, e.g. "12-45", then opens ZoomImageActivity with the
                            // full-size picture path.
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + idItem);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Wallpaper");
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamNameFinal);
                                    bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
                                    activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);

                                    Intent in = new Intent(activity, ZoomImageActivity.class);
                                    in.putExtra(ZoomImageActivity.IMAGE_INTENT_KEY, pictureOrig);
                                    in.putExtra(ZoomImageActivity.IMAGE_INTENT_TRYOUT, false);
                                    in.putExtra(ZoomImageActivity.IMAGE_INTENT_ZOOMABLE, zoomableStr);
                                    startActivity(in);
                                }
                            });

                            // Picture download part here
                            if (picture.length() > 0) {
                                String pictureFile = picture;
                                // The local file and the download URL share the same name, which
                                // is what lets a saved download be found here on the next load.
                                String picturePath = Globals.STORAGE_PATH + pictureFile;
                                final String urlPicture = Globals.UPLOADS + "/" + pictureFile;

                                // Order is URL, view id as text, file name, which doInBackground
                                // reads as url[0], parseInt(url[1]) and url[2].
                                String[] addPar = {urlPicture, next + "", pictureFile};
                                MLog.log("File path " + picturePath);
                                try {
                                    File f = new File(picturePath);
                                    if (f.exists()) {
                                        MLog.log("File path exists");
                                        // A file of 10 bytes or less counts as broken: it is
                                        // deleted and downloaded again. A larger file that fails
                                        // to decode is deleted, and the placeholder stays until
                                        // the next load downloads it.
                                        if (f.length() > 10) {
                                            Bitmap bitmap = new ImageProcessingFunctions().decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                                            if (bitmap == null) {
                                                f.delete();
                                            } else {
                                                iv.setImageBitmap(bitmap);
                                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    iv.setCropToPadding(true);
                                                }
                                            }
                                        } else {
                                            f.delete();
                                            new DownloadImageTask().execute(addPar);
                                        }
                                    } else {
                                        new DownloadImageTask().execute(addPar);
                                    }
                                } catch (OutOfMemoryError o) {

                                }
                            }
                        }
                    }
                    // URL records hang off the same item row id; only the first one becomes a link
                    // row.
                    final HashMap<String, String> vals3 = new HashMap<String, String>();
                    vals3.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL);
                    vals3.put(Globals.DB_COL_FOREIGN_KEY, _idItem);

                    ArrayList<HashMap<String, String>> records3 = null;
                    if (activity.dbC != null)
                        if (activity.dbC.isOpen()) {
                            activity.dbC.isAvailale();
                            records3 = activity.dbC.retrieveRecords(vals3);
                        }

                    if(records3.size()>0) {
                        HashMap<String, String> hm = records3.get(0);
                        String url = hm.get(Globals.DB_COL_URL);
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        final String link = url;

                        LinearLayout ll = new LinearLayout(activity.context);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ll.setGravity(Gravity.CENTER);

                        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llParams.setMargins(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);
                        ll.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                        ll.setLayoutParams(llParams);
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_VIEW lets whichever installed app handles the URI open
                                // it.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                 startActivity(browserIntent);
                            }
                        });

                        TextView tvIcon = new TextView(activity.context);
                        // Width 0 with weights 1 and 7 splits the row 1/8 for the icon and 7/8 for
                        // the text.
                        LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvIconParams.weight = 1;
                        tvIcon.setLayoutParams(tvIconParams);
                        tvIcon.setPadding(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);
                        tvIcon.setTextColor(getResources().getColor(R.color.tv_text_color));
                        tvIcon.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                        tvIcon.setText(Character.toString(Globals.FONT_CHAR_RIGHT));
                        // FONT_CHAR_RIGHT is drawn with the tfIcomoon typeface, so the character
                        // appears as an icon.
                        tvIcon.setTypeface(activity.tfIcomoon);
                        tvIcon.setGravity(Gravity.CENTER);
                        ll.addView(tvIcon);

                        TextView tvText = new TextView(activity.context);
                        LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvTextParams.weight = 7;
                        tvText.setLayoutParams(tvTextParams);
                        tvText.setPadding(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);
                        tvText.setTextColor(getResources().getColor(R.color.tv_text_color));
                        tvText.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);

                        // An empty caption falls back to a fixed prompt.
                        if(hm.get(Globals.DB_COL_CAPTION).length()>0)
                        tvText.setText(hm.get(Globals.DB_COL_CAPTION));
                        else
                            tvText.setText("click here to view the video");

                        tvText.setGravity(Gravity.CENTER);
                        // Two fixed lines keep every link row the same height whatever the caption
                        // length.
                        tvText.setLines(2);
                        ll.addView(tvText);

                        llContainer.addView(ll);
                    }

                    // 10dp gap after each item shown.
                    View demo = new View(activity.context);
                    LinearLayout.LayoutParams demoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPixels(10));
                    demo.setLayoutParams(demoParams);
                    llContainer.addView(demo);
                }

                // A 30dp gap after the last item, added once when the item query returned rows.
                View demo = new View(activity.context);
                LinearLayout.LayoutParams demoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPixels(30));
                demo.setLayoutParams(demoParams);
                llContainer.addView(demo);
            }

        }
        // Sent on every path, including when no stream matches, so the indicator never stays on.
        activity.handlerLoading.sendEmptyMessage(0);
    }

    /**
     * Runs from onCreateView; every view is built before the fragment returns its root.
     */
    void loadLocal() {
        activity.zc.IS_CLICKED = false;
        loadBlock();
    }

    @Override
    public void storeContext() {
        // The fragment must be hosted by MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void storeUIHandles() {
        // Reads from v, so this must run after the inflate in onCreateView.
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        llTextContainer = (LinearLayout) v.findViewById(R.id.llTextContainer);
        sv = (ScrollView) v.findViewById(R.id.sv);
    }

    /**
     * Required by ZCActivityLifecycle; the thumbnail and link listeners are attached in loadBlock.
     */
    @Override
    public void assignUIListeners() {

    }

    /**
     * Required by ZCActivityLifecycle; sizing and styling are done while loadBlock builds the
     * rows.
     */
    @Override
    public void formatUI() {

    }

    /**
     * Downloads one thumbnail on a worker thread, then on the UI thread shows it and saves it.
     * Like any AsyncTask, each instance runs once, so loadBlock creates a new one per picture.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        /**
         * Copied from the parameters in doInBackground so onPostExecute can use them.
         */
        String url;
        String filename;
        int id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(String... url) {
            // Any argument count other than three returns null, and onPostExecute then does
            // nothing.
            if (url == null || url.length != 3) {
                return null;
            }
            this.url = url[0];
            this.filename = url[2];
            this.id = Integer.parseInt(url[1]);
            MLog.log("Background Params : " + url[0] + " " + url[1] + " " + url[2]);
            Bitmap bitmap = null;
            try {
                // Scaled to IMG_TH_MAX_SIZE like local thumbnails; an out-of-memory failure
                // returns null, so nothing is shown or saved.
                bitmap = new ImageProcessingFunctions().decodeSampledBitmapFromStream(url[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
            } catch (OutOfMemoryError e) {
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // Null when the view is no longer in v; the bitmap is still saved below.
                ImageView iv = (ImageView) v.findViewById(id);
                if (iv != null) {
                    iv.setImageBitmap(bitmap);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        iv.setCropToPadding(true);
                    }
                }
                File dir = new File(Globals.STORAGE_PATH);
                MLog.log("Globals Storage Path : " + Globals.STORAGE_PATH);
                MLog.log("Globals Storage Path Exists : " + dir.exists());
                // This gives the same STORAGE_PATH plus file name that loadBlock checks, so the
                // next load uses the cached file.
                filename = Globals.STORAGE_PATH + filename;
                MLog.log("Writing to file path " + filename);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(filename);
                    // PNG is lossless, so the 100 quality value has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            // Closed in finally so the file handle is released even when compress
                            // throws.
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
