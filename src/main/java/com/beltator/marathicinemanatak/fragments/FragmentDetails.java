/*
 * Builds a detail screen for one item of one stream entirely from the host activity's local
 * database. It shows a title row with previous and next arrows, an optional picture, the subtitle,
 * the body text, an optional play button and a bottom spacer. The creator sets idItem and idStream
 * before adding the fragment. onCreateView stores the activity and container views, then calls
 * loadLocal, which runs loadBlock on the UI thread to query records and add views to llContainer.
 * Pictures are read from local storage or fetched by DownloadImageTask, which finds the ImageView
 * by the IMG_PREFIX id and saves the bitmap for later visits.
 */
package com.beltator.marathicinemanatak.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_CAPTION;
import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_CONTENT;
import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_FOREIGN_KEY;
import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_ID;
import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_NAME;
import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_PATH_ORIG;
import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_SRV_ID;
import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_SUB;
import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_TITLE;
import static com.beltator.marathicinemanatak.globals.Globals.DB_COL_URL;

public class FragmentDetails extends Fragment implements ZCActivityLifecycle {

    /**
     * Tag and back-stack name used for this fragment, including the replacement screens that the
     * arrow listeners add.
     */
    public static String NAME = "details";
    /**
     * View id given to the picture ImageView; loadBlock passes it as a string to
     * DownloadImageTask, which parses it back to find the view. Only one picture view is built per
     * screen, so a fixed id is enough.
     */
    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;
    /**
     * Root view inflated in onCreateView; storeUIHandles and DownloadImageTask.onPostExecute both
     * search it by id.
     */
    View v;
    LinearLayout llContainer, llTextContainer;
    /**
     * When it holds a non-empty string, onDetach restores it as the navigation title; when it is
     * null or empty, the activity's current title text is reused instead.
     */
    public String lastTitle;
    /**
     * Server-side ids, which must be set before the fragment is attached; loadBlock matches them
     * against DB_COL_SRV_ID, not against the local DB_COL_ID.
     */
    public String idItem,idStream;
    /**
     * Targets for the arrow buttons, filled by loadBlock's navigation search; they stay null when
     * the matching case is not reached or an arrow is hidden.
     */
    String idItemNext,idStreamNext,idItemPrev,idStreamPrev;
    /**
     * Host activity cast in storeContext; supplies the database, fragment manager, analytics, ad
     * object and loading handler that the rest of the class uses.
     */
    MainActivity activity;
    ZCScrollView sv;

    /**
     * The call order matters: storeContext must run before loadLocal because loadBlock
     * dereferences activity, and storeUIHandles must run first so llContainer exists when
     * loadBlock adds views to it. Ad pacing runs after the content is built.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_details, container, false);


        MLog.log("indetails");

        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();

        loadLocal();

        // Every details screen counts as one click. The first screen only preloads an ad if none
        // is loaded. From then on, once the count reaches INTERSTITIAL_FREQ a loaded ad is shown
        // and the count resets to 0; if none is loaded, one is requested and the count keeps
        // growing, so the next screen checks again. With a frequency of 4, screens 2 and 3 do
        // nothing, screen 4 shows the ad, and the next screen counts 1 and preloads.
        Globals.INTERSTITIAL_CLIKS++;

        MLog.log("Inter Count : "+Globals.INTERSTITIAL_CLIKS+" Inter Freq : "+Globals.INTERSTITIAL_FREQ);

        if(Globals.INTERSTITIAL_CLIKS==1) {
            if (!activity.mInterstitialAd.isLoaded()) {
                activity.requestNewInterstitial();
            }
        } else{
            if(Globals.INTERSTITIAL_CLIKS>=Globals.INTERSTITIAL_FREQ){
                if(activity.mInterstitialAd.isLoaded()) {
                    Globals.INTERSTITIAL_CLIKS=0;
                    activity.mInterstitialAd.show();
                }else{
                    activity.requestNewInterstitial();
                }
            }
        }

        return v;
    }

    /**
     * Resets the activity's navigation level 1 title when this screen leaves, preferring lastTitle
     * and falling back to the text already in tvTitle.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if(lastTitle!=null) {
            if (lastTitle.length() > 0) {
                activity.setNav(1, lastTitle);
            } else {
                activity.setNav(1, activity.tvTitle.getText().toString());
            }
        } else {
            activity.setNav(1, activity.tvTitle.getText().toString());
        }
    }

    /**
     * Resolves the stream record by its server id, then the item by the stream's local id plus the
     * item's server id, and builds the whole screen only when exactly one item matches. Handler
     * message 1 is sent first; message 0 is sent after the picture setup and again at the very end
     * of the build path. BEGIN is passed by loadLocal as 0.
     */
    public void loadBlock(int BEGIN){

        activity.handlerLoading.sendEmptyMessage(1);

        HashMap<String, String> map = new HashMap<>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        map.put(Globals.DB_COL_SRV_ID, idStream);

        ArrayList<HashMap<String, String>> records = null;

        // Each query is skipped while the database handle is null or closed, leaving the result
        // list null so the size checks below decide what is built.
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailale();
            records = activity.dbC.retrieveRecords(map);
        }

        if(records!=null && records.size()>=1) {
            HashMap<String, String> map1 = records.get(0);
            String streamName=map1.get(DB_COL_NAME);
            String streamId=map1.get(DB_COL_ID);

            // Keeps only the segment after the first underscore and before any second one. For
            // example, "12_Drama" becomes "Drama" and "a_b_c" becomes "b"; the -1 limit keeps
            // trailing empty segments, so "abc_" becomes an empty string.
            if(streamName.contains("_"))
                streamName = streamName.split("_", -1)[1];

            // If a categories screen is still in the fragment manager, it is reloaded and the top
            // and bottom tab bars are hidden so this screen shows without them.
            Fragment fragment = activity.fragMgr.findFragmentByTag(FragmentCategories.NAME);
            if (fragment != null) {
                FragmentCategories frag = (FragmentCategories) fragment;
                frag.loadLocal();
                activity.hideBottomTabs();
                activity.hideTopTabs();
            }

            activity.setNav(1,streamName);

            // The item filter joins three conditions: the item record type, a foreign key equal to
            // the stream's local DB_COL_ID, and the item's server id.
            HashMap<String, String> mapItems = new HashMap<>();
            mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
            mapItems.put(DB_COL_FOREIGN_KEY, streamId);
            mapItems.put(DB_COL_SRV_ID, idItem);

            ArrayList<HashMap<String, String>> recordsItems = null;
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailale();
                recordsItems = activity.dbC.retrieveRecords(mapItems);
            }

            if(recordsItems!=null && recordsItems.size()==1){
                final HashMap<String, String> mapItems1 = recordsItems.get(0);
                String title = mapItems1.get(DB_COL_TITLE);
                final String subtitle = mapItems1.get(DB_COL_SUB);
                String content = mapItems1.get(DB_COL_CONTENT);
                final String itemId = mapItems1.get(DB_COL_ID);
                // This local idItem shadows the field; the analytics id, the navigation match and
                // the play button listener below all read the value taken from the record.
                final String idItem = mapItems1.get(DB_COL_SRV_ID);

                MLog.log("Title = "+title);

                // All sizes come from the screen dimensions with integer division. With a 1080 by
                // 1920 screen: imageCont is 810, imageMarg is 67 (1080/16 truncated), imageWidth
                // is 1080 - 134 = 946, headHeight is 192, and the title row's top padding is 67 +
                // 19 = 86.
                int imageCont = Globals.SCREEN_WIDTH * 3/4;
                int imageMarg = Globals.SCREEN_WIDTH/16;
                int imageWidth = Globals.SCREEN_WIDTH - (imageMarg*2);
                int headHeight = Globals.SCREEN_HEIGHT/10;

                Bundle bundle = new Bundle();
                // The view-item event identifies the item as "stream-item" by server ids, with the
                // title as name and the cleaned stream name as category.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, idStream+"-"+idItem);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamName);
                activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                // The title row splits its width 1:6:1 by weight, so each arrow takes one eighth
                // and the centred, ellipsized title takes six eighths.
                LinearLayout llTitle = new LinearLayout(activity.context);
                LinearLayout.LayoutParams llTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llTitle.setLayoutParams(llTitleParams);
                llTitle.setOrientation(LinearLayout.HORIZONTAL);
                llTitle.setPadding(0, imageMarg + (headHeight/10), 0, imageMarg);
                llTitle.setGravity(Gravity.CENTER);

                llContainer.addView(llTitle);

                TextView tvPrev = new TextView(activity.context);
                LinearLayout.LayoutParams tvPrevParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                tvPrevParams.weight=1;
                tvPrev.setLayoutParams(tvPrevParams);
                tvPrev.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                tvPrev.setTextColor(getResources().getColor(R.color.tv_text_color));
                tvPrev.setTypeface(activity.tfIcomoon);
                // The arrow glyph is a character in the activity's icon typeface, so tfIcomoon
                // must be loaded for it to draw as an arrow.
                tvPrev.setText(Character.toString(Globals.FONT_CHAR_LEFT));
                tvPrev.setGravity(Gravity.CENTER);

                llTitle.addView(tvPrev);

                TextView tvHead = new TextView(activity.context);
                tvHead.setText(title);

                LinearLayout.LayoutParams paramsLLHead = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsLLHead.weight = 6;

                tvHead.setLayoutParams(paramsLLHead);
                tvHead.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                tvHead.setTextColor(getResources().getColor(R.color.tv_text_color));
                tvHead.setEllipsize(TextUtils.TruncateAt.END);
                tvHead.setGravity(Gravity.CENTER);

                llTitle.addView(tvHead);

                TextView tvNext = new TextView(activity.context);
                LinearLayout.LayoutParams tvNextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                tvNextParams.weight=1;
                tvNext.setLayoutParams(tvNextParams);
                tvNext.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                tvNext.setTextColor(getResources().getColor(R.color.tv_text_color));
                tvNext.setTypeface(activity.tfIcomoon);
                tvNext.setText(Character.toString(Globals.FONT_CHAR_RIGHT));
                tvNext.setGravity(Gravity.CENTER);

                llTitle.addView(tvNext);

                // Lists every item of the current stream, in the order the database returns it, so
                // the current item's neighbours can be found by position.
                HashMap<String, String> map2 = new HashMap<>();
                map2.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                map2.put(DB_COL_FOREIGN_KEY, streamId);

                ArrayList<HashMap<String, String>> recordsItemsNav = null;

                if (activity.dbC != null && activity.dbC.isOpen()) {
                    activity.dbC.isAvailale();
                    recordsItemsNav = activity.dbC.retrieveRecords(map2);
                }

                MLog.log("Current Items Size : "+recordsItemsNav.size());

                // Finds position l of the current item and picks the neighbours from it. Middle
                // items use l-1 and l+1 in the same stream; a last item takes its next from the
                // following stream; a first item takes its previous from the preceding stream. For
                // a stream of 3 items, l=0 looks back across streams and moves forward to item 1,
                // while l=2 moves back to item 1 and looks forward across streams. An item that is
                // both first and last does both cross-stream lookups.
                for(int l=0;l<recordsItemsNav.size();l++){
                    HashMap<String, String> map3 = recordsItemsNav.get(l);

                    if(map3.get(DB_COL_SRV_ID).equals(String.valueOf(idItem))){
                        MLog.log("Current Item : "+l);

                        if(l!=0){
                            idItemPrev=recordsItemsNav.get(l-1).get(DB_COL_SRV_ID);
                            idStreamPrev = idStream;

                            if(l==recordsItemsNav.size()-1){

                                HashMap<String, String> map4 = new HashMap<>();
                                map4.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);

                                // Reuses records for the full stream list; the scan starts at
                                // Globals.NUM_INIT_STREAMS, so streams below that index are
                                // neither matched as the current stream nor chosen as neighbours.
                                records = null;
                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailale();
                                    records = activity.dbC.retrieveRecords(map4);
                                }

                                for(int m=Globals.NUM_INIT_STREAMS;m<records.size();m++){
                                    HashMap<String, String> map5 = records.get(m);

                                    if(map5.get(DB_COL_SRV_ID).equals(String.valueOf(idStream))){

                                        // The current stream is the last in the list, so there is
                                        // no next stream and the arrow is hidden.
                                        if(m==records.size()-1){
                                            tvNext.setVisibility(View.INVISIBLE);
                                        } else{

                                            // A following stream whose name contains "youtube" or
                                            // "wallpaper", in any case, is not skipped over; the
                                            // next arrow is simply hidden.
                                            if(records.get(m+1).get(DB_COL_NAME).toLowerCase().contains("youtube") || records.get(m+1).get(DB_COL_NAME).toLowerCase().contains("wallpaper")){
                                                tvNext.setVisibility(View.INVISIBLE);
                                            } else {
                                                // The next stream's server id goes to the navigation
                                                // field, while its local id is what item records use
                                                // as their foreign key.
                                                idStreamNext = records.get(m + 1).get(DB_COL_SRV_ID);

                                                String tempStreamId = records.get(m+1).get(DB_COL_ID);

                                                MLog.log("Next Item IdStream : " + tempStreamId + " IdStreamNext: " + idStreamNext);

                                                HashMap<String, String> map6 = new HashMap<>();
                                                map6.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                                                map6.put(DB_COL_FOREIGN_KEY, tempStreamId);

                                                ArrayList<HashMap<String, String>> recordsItemsNext = null;

                                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                                    activity.dbC.isAvailale();
                                                    recordsItemsNext = activity.dbC.retrieveRecords(map6);
                                                }

                                                // The next item in the following stream is that
                                                // stream's first item record; a stream with no
                                                // item records hides the arrow.
                                                if (recordsItemsNext.size() > 0)
                                                    idItemNext = recordsItemsNext.get(0).get(DB_COL_SRV_ID);
                                                else
                                                    tvNext.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }

                            } else{
                                // Middle or first-of-many case inside this stream: the next item
                                // is simply the following entry of the same list.
                                MLog.log("Current Item Next : "+l);

                                idItemNext=recordsItemsNav.get(l+1).get(DB_COL_SRV_ID);
                                idStreamNext = idStream;
                            }

                        } else {
                            // First item of this stream: the previous one is the last item of the preceding stream
                            HashMap<String, String> map4 = new HashMap<>();
                            map4.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);

                            records = null;
                            if (activity.dbC != null && activity.dbC.isOpen()) {
                                activity.dbC.isAvailale();
                                records = activity.dbC.retrieveRecords(map4);
                            }

                            for (int m = Globals.NUM_INIT_STREAMS; m < records.size(); m++) {
                                HashMap<String, String> map5 = records.get(m);

                                if (map5.get(DB_COL_SRV_ID).equals(String.valueOf(idStream))) {

                                    // The first eligible stream has no preceding stream, and a
                                    // preceding "youtube" or "wallpaper" stream is no valid
                                    // target, so the previous arrow is hidden.
                                    if (m == Globals.NUM_INIT_STREAMS || records.get(m - 1).get(DB_COL_NAME).toLowerCase().contains("youtube") || records.get(m - 1).get(DB_COL_NAME).toLowerCase().contains("wallpaper")) {
                                        tvPrev.setVisibility(View.INVISIBLE);
                                    } else {

                                        // The server id is kept for navigation; the local id below
                                        // is used to look up the preceding stream's items.
                                        idStreamPrev = records.get(m - 1).get(DB_COL_SRV_ID);

                                        String tempStreamId = records.get(m - 1).get(DB_COL_ID);

                                        MLog.log("Prev Item IdStream : " + tempStreamId + " IdStreamNext: " + idStreamPrev);

                                        HashMap<String, String> map6 = new HashMap<>();
                                        map6.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                                        map6.put(DB_COL_FOREIGN_KEY, tempStreamId);

                                        ArrayList<HashMap<String, String>> recordsItemsPrev = null;

                                        if (activity.dbC != null && activity.dbC.isOpen()) {
                                            activity.dbC.isAvailale();
                                            recordsItemsPrev = activity.dbC.retrieveRecords(map6);
                                        }

                                        // The previous item is the last item record of the
                                        // preceding stream; a stream with no items hides the
                                        // arrow.
                                        if (recordsItemsPrev.size() > 0)
                                            idItemPrev = recordsItemsPrev.get(recordsItemsPrev.size() - 1).get(DB_COL_SRV_ID);
                                        else
                                            tvPrev.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }

                            // A first item that is also the last item, that is the only item in
                            // its stream, also needs its next target taken from the following
                            // stream.
                            if (l == recordsItemsNav.size() - 1) {

                                HashMap<String, String> map5 = new HashMap<>();
                                map5.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);

                                records = null;
                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailale();
                                    records = activity.dbC.retrieveRecords(map5);
                                }

                                for (int m = Globals.NUM_INIT_STREAMS; m < records.size(); m++) {
                                    HashMap<String, String> map6 = records.get(m);

                                    // Same forward search as the last-item case above: hide the
                                    // arrow at the end of the list, before a "youtube" or
                                    // "wallpaper" stream, or when the next stream has no items.
                                    if (map6.get(DB_COL_SRV_ID).equals(String.valueOf(idStream))) {

                                        if (m == records.size() - 1) {
                                            tvNext.setVisibility(View.INVISIBLE);
                                        } else {

                                            if (records.get(m + 1).get(DB_COL_NAME).toLowerCase().contains("youtube") || records.get(m + 1).get(DB_COL_NAME).toLowerCase().contains("wallpaper")) {
                                                tvNext.setVisibility(View.INVISIBLE);
                                            } else {

                                                idStreamNext = records.get(m + 1).get(DB_COL_SRV_ID);

                                                String tempStreamId = records.get(m + 1).get(DB_COL_ID);

                                                HashMap<String, String> map7 = new HashMap<>();
                                                map7.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                                                map7.put(DB_COL_FOREIGN_KEY, tempStreamId);

                                                ArrayList<HashMap<String, String>> recordsItemsNext = null;

                                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                                    activity.dbC.isAvailale();
                                                    recordsItemsNext = activity.dbC.retrieveRecords(map7);
                                                }

                                                if (recordsItemsNext.size() > 0)
                                                    idItemNext = recordsItemsNext.get(0).get(DB_COL_SRV_ID);
                                                else
                                                    tvNext.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }
                            } else {
                                MLog.log("Current Item Next : " + l);
                                MLog.log("Current Item Next : " + recordsItemsNav.get(l + 1).toString());

                                // The first item of a longer stream moves forward to the second
                                // entry of the same list.
                                idItemNext = recordsItemsNav.get(l + 1).get(DB_COL_SRV_ID);
                                idStreamNext = idStream;
                            }
                        }
                    }
                }

                // Logs a level-up event with level 0 and "Previous". It then pops this details
                // screen from the back stack. Within the same stream, a new details screen for the
                // previous item is added to this view's parent container. Across streams, a second
                // pop also removes the list screen beneath. A list screen for the other stream is
                // then added, with the new details on top, so Back returns to that stream's list.
                tvPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MLog.log("Previous Item : "+idItemPrev);

                        Bundle bundle = new Bundle();
                        bundle.putLong(FirebaseAnalytics.Param.LEVEL, 0);
                        bundle.putString(FirebaseAnalytics.Param.CHARACTER, "Previous");
                        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);

                        activity.fragMgr.popBackStack();

                        if(idStreamPrev==idStream){

                            FragmentDetails fragInsert = new FragmentDetails();
                            fragInsert.idItem = idItemPrev;
                            fragInsert.idStream=idStreamPrev;
                            // The container id is read from this fragment's current parent view at
                            // click time, so the new screen lands in the same container this one
                            // occupies.
                            activity.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(),fragInsert,NAME).addToBackStack(NAME).commit();

                        } else {

                            activity.fragMgr.popBackStack();

                            FragmentList fragDetail = new FragmentList();
                            fragDetail.idStream=idStreamPrev;
                            activity.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(),fragDetail,FragmentList.NAME).addToBackStack(FragmentList.NAME).commit();

                            FragmentDetails fragInsert = new FragmentDetails();
                            fragInsert.idItem = idItemPrev;
                            fragInsert.idStream=idStreamPrev;
                            activity.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(),fragInsert,NAME).addToBackStack(NAME).commit();
                        }

                    }
                });

                // Mirrors the previous-arrow listener with level 1 and "Next", using idItemNext
                // and idStreamNext, including the extra pop and the new list screen when the next
                // item belongs to another stream.
                tvNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MLog.log("Next Item : "+idItemNext);

                        Bundle bundle = new Bundle();
                        bundle.putLong(FirebaseAnalytics.Param.LEVEL, 1);
                        bundle.putString(FirebaseAnalytics.Param.CHARACTER, "Next");
                        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);

                        activity.fragMgr.popBackStack();

                        if(idStreamNext==idStream){

                            FragmentDetails fragInsert = new FragmentDetails();
                            fragInsert.idItem = idItemNext;
                            fragInsert.idStream=idStreamNext;
                            activity.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(),fragInsert,NAME).addToBackStack(NAME).commit();

                        } else {

                            activity.fragMgr.popBackStack();

                            FragmentList fragDetail = new FragmentList();
                            fragDetail.idStream=idStreamNext;
                            activity.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(),fragDetail,FragmentList.NAME).addToBackStack(FragmentList.NAME).commit();

                            FragmentDetails fragInsert = new FragmentDetails();
                            fragInsert.idItem = idItemNext;
                            fragInsert.idStream=idStreamNext;
                            activity.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(),fragInsert,NAME).addToBackStack(NAME).commit();
                        }

                    }
                });

                // Created whether or not a picture exists, but only added to the layout when a
                // picture record is found; without one, the view never appears.
                ImageView ivProduct = new ImageView(activity.context);

                HashMap<String, String> map3 = new HashMap<>();
                map3.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                map3.put(DB_COL_FOREIGN_KEY, itemId);

                ArrayList<HashMap<String, String>> recordsPictures = null;

                if (activity.dbC.isOpen()) {
                    activity.dbC.isAvailale();
                    recordsPictures = activity.dbC.retrieveRecords(map3);

                }

                // Builds a bordered frame: the outer layout is imageWidth by imageCont with the
                // text colour as background, and the image is 2 pixels smaller with 1 pixel
                // margins, leaving a one-pixel border. On a 1080-wide screen that is a 946 by 810
                // frame holding a 944 by 808 image, showing the placeholder until a bitmap
                // arrives.
                if(recordsPictures.size()>0){

                    LinearLayout lProductC = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams paramsProductC = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsProductC.setMargins(0, imageMarg, 0, 0);
                    lProductC.setLayoutParams(paramsProductC);
                    lProductC.setOrientation(LinearLayout.VERTICAL);
                    llContainer.addView(lProductC);

                    RelativeLayout rBorderC = new RelativeLayout(activity.context);
                    LinearLayout.LayoutParams paramsBorderC = new LinearLayout.LayoutParams(imageWidth, imageCont);
                    paramsBorderC.setMargins(imageMarg, 0, imageMarg, 0);
                    rBorderC.setLayoutParams(paramsBorderC);
                    rBorderC.setBackgroundColor(getResources().getColor(R.color.tv_text_color));

                    lProductC.addView(rBorderC);

                    RelativeLayout.LayoutParams paramsIvProduct = new RelativeLayout.LayoutParams(imageWidth - 2, imageCont - 2);
                    paramsIvProduct.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    paramsIvProduct.setMargins(1, 1, 1, 1);
                    ivProduct.setPadding(2, 2, 2, 2);
                    ivProduct.setLayoutParams(paramsIvProduct);
                    ivProduct.setId(IMG_PREFIX);
                    ivProduct.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ivProduct.setImageDrawable(getResources().getDrawable(R.mipmap.no_thumbnail));
                    // setCropToPadding exists only from API 16; on older platforms the
                    // NoSuchMethodError is caught and the image keeps its padding without
                    // cropping.
                    try {
                        ivProduct.setCropToPadding(true);
                    }catch(NoSuchMethodError e){

                    }
                    rBorderC.addView(ivProduct);

                }

                // The subtitle is always given exactly two lines of height, whatever its length.
                TextView tvDesc = new TextView(activity.context);
                tvDesc.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                tvDesc.setTextColor(getResources().getColor(R.color.tv_text_color));
                tvDesc.setText(subtitle);
                tvDesc.setPadding(imageMarg, imageMarg, imageMarg, 0);
                tvDesc.setLineSpacing(0, 1.2f);
                tvDesc.setLines(2);

                llContainer.addView(tvDesc);

                // Only the literal "<br />" sequence becomes a newline; any other markup in the
                // content is shown as plain text.
                content = content.replace("<br />","\n");

                TextView tvContent = new TextView(activity.context);
                tvContent.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                tvContent.setTextColor(getResources().getColor(R.color.tv_text_color));
                tvContent.setText(content);
                tvContent.setPadding(imageMarg, Globals.SPACING, imageMarg, Globals.SPACING*2);
                tvContent.setLineSpacing(0, 1.5f);

                llContainer.addView(tvContent);

                // Only the first picture record is used. The local copy is read from STORAGE_PATH
                // plus the file name, and the remote one from UPLOADS, a slash, and the same name.
                // The parameter order of url, view id and file name matches the indexes
                // DownloadImageTask reads.
                if(recordsPictures.size()>0) {

                    HashMap<String, String> mapPictures = recordsPictures.get(0);

                    String pictureFile = mapPictures.get(DB_COL_PATH_ORIG);

                    String picturePath = Globals.STORAGE_PATH + pictureFile;
                    String urlPicture = Globals.UPLOADS + "/" + pictureFile;

                    String[] downloadParams = {urlPicture, IMG_PREFIX + "", pictureFile};

                    MLog.log("File path " + picturePath);

                    activity.handlerLoading.sendEmptyMessage(0);

                    try {
                        File file = new File(picturePath);
                        // Three cases: a file larger than 10 bytes is decoded at thumbnail size
                        // and shown at once; a file of 10 bytes or fewer is deleted and downloaded
                        // again; a missing file is downloaded. An OutOfMemoryError during any of
                        // this is swallowed and the placeholder stays.
                        if (file.exists()) {

                            MLog.log("File path exists");

                            if (file.length() > 10) {

                                ImageProcessingFunctions imageProcess = new ImageProcessingFunctions();

                                Bitmap bmp = imageProcess.decodeSampledBitmapFromFile(picturePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);

                                // A file that exists but fails to decode is deleted so the next
                                // visit downloads it again; the URL button and the bottom spacer
                                // still follow.
                                if (bmp == null) {
                                    file.delete();
                                } else {
                                    ivProduct.setImageBitmap(bmp);
                                    ivProduct.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        ivProduct.setCropToPadding(true);
                                    }
                                }

                            } else {
                                file.delete();
                                new DownloadImageTask().execute(downloadParams);
                            }

                        } else {
                            new DownloadImageTask().execute(downloadParams);
                        }
                    }catch(OutOfMemoryError e){

                    }

                }

                // Only the first URL record of the item is read; if there is none, no play button
                // is added and the screen ends with the spacer.
                HashMap<String, String> map4 = new HashMap<>();
                map4.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL);
                map4.put(DB_COL_FOREIGN_KEY, itemId);

                ArrayList<HashMap<String, String>> recordsUrls = null;

                if (activity.dbC != null && activity.dbC.isOpen()) {
                    activity.dbC.isAvailale();
                    recordsUrls = activity.dbC.retrieveRecords(map4);
                }

                if(recordsUrls.size()>0){

                    HashMap<String, String> map5 = recordsUrls.get(0);

                    String url = map5.get(DB_COL_URL);

                    if(!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;

                    LinearLayout llButton = new LinearLayout(activity.context);
                    llButton.setOrientation(LinearLayout.HORIZONTAL);
                    llButton.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llButtonParams.setMargins(Globals.SPACING,Globals.SPACING,Globals.SPACING,Globals.SPACING);
                    llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                    llButton.setLayoutParams(llButtonParams);

                    // Opens the player screen in R.id.flMain over this one, passing the stream
                    // field and the record's item server id; Back returns here.
                    llButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                            FragmentPlayer fragIns = new FragmentPlayer();
                            fragIns.idStream=idStream;
                            fragIns.idItem=idItem;
                            fragmentTransaction.add(R.id.flMain, fragIns, FragmentPlayer.NAME).addToBackStack(FragmentPlayer.NAME).commit();
                        }
                    });

                    TextView tvIcon = new TextView(activity.context);
                    LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvIconParams.weight=1;   //play button width ratio : text width ration ==> 1:6
                    tvIcon.setLayoutParams(tvIconParams);
                    tvIcon.setPadding(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);
                    tvIcon.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvIcon.setTextColor(getResources().getColor(R.color.tv_text_color));
                    tvIcon.setText(Character.toString(Globals.FONT_CHAR_FILM));
                    tvIcon.setTypeface(activity.tfIcomoon);
                    tvIcon.setGravity(Gravity.CENTER);

                    llButton.addView(tvIcon);

                    TextView tvText = new TextView(activity.context);
                    LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvTextParams.weight=6;
                    tvText.setLayoutParams(tvTextParams);
                    tvText.setPadding(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);
                    tvText.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvText.setTextColor(getResources().getColor(R.color.tv_text_color));

                    // A non-empty caption from the URL record labels the button; an empty caption
                    // falls back to a fixed prompt.
                    if(map5.get(DB_COL_CAPTION).length()>0){
                        tvText.setText(map5.get(DB_COL_CAPTION));
                    } else {
                        tvText.setText("click here to view the video");
                    }

                    tvText.setGravity(Gravity.CENTER);
                    tvText.setLines(2);

                    llButton.addView(tvText);

                    llContainer.addView(llButton);
                }

                // A 30dp empty view at the bottom keeps the last element from sitting against the
                // lower edge of the scroll area.
                View view = new View(activity.context);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPixels(30));
                view.setLayoutParams(viewParams);
                llContainer.addView(view);

                activity.handlerLoading.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Clears IS_CLICKED on activity.zc and then builds the screen from the database; it is called
     * once from onCreateView.
     */
    void loadLocal(){
        activity.zc.IS_CLICKED=false;
        loadBlock(0);
    }

    @Override
    public void storeContext() {
        // Must run before anything that reads activity; the cast assumes the host is MainActivity.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void storeUIHandles() {
        // Looks these views up in the freshly inflated root, so it depends on v having been set in
        // onCreateView.
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        llTextContainer = (LinearLayout) v.findViewById(R.id.llTextContainer);
        sv = (ZCScrollView) v.findViewById(R.id.sv);
    }

    @Override
    public void assignUIListeners() {
    }

    @Override
    public void formatUI() {
    }

    /**
     * Fetches one picture off the UI thread and, on success, shows it in the view with the given
     * id and saves it locally. The parameters must be, in order, the URL, the view id as a decimal
     * string and the storage file name.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        String filename, url;
        int id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;

            // Any other parameter count skips the download and returns null, so onPostExecute does
            // nothing and the placeholder stays.
            if(params!=null && params.length ==3) {

                url = params[0];
                filename = params[2];
                id = Integer.parseInt(params[1]);

                MLog.log("Background Params : "+params);

                try {
                    ImageProcessingFunctions imageProcess = new ImageProcessingFunctions();
                    // Decodes straight from the URL with sampling to at most IMG_TH_MAX_SIZE in
                    // each dimension; running out of memory returns null instead of crashing the
                    // task.
                    bitmap = imageProcess.decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);

                } catch (OutOfMemoryError e) {
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap s) {
            super.onPostExecute(s);

            // A null bitmap, from a failed download or decode, leaves both the placeholder and the
            // storage untouched.
            if (s != null) {

                // The view is looked up by id in this fragment's root; if the screen no longer
                // contains it, the image is skipped but the file is still written.
                ImageView iv = (ImageView) v.findViewById(id);
                if (iv != null) {
                    try {
                        iv.setImageBitmap(s);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (Build.VERSION.SDK_INT >= 16) {
                            iv.setCropToPadding(true);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                // The file name becomes a full path under STORAGE_PATH, the same path loadBlock
                // checks, so the next visit to this item loads the picture locally.
                filename = Globals.STORAGE_PATH + filename;

                MLog.log("Writing to file path " + filename);

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(filename);
                    // Saved as PNG, which is lossless, so the quality argument of 100 has no
                    // effect; write errors are printed and the stream is closed in the finally
                    // block.
                    s.compress(Bitmap.CompressFormat.PNG, 100, out);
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
}
