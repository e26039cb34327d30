/*
 * Builds a collapsible table of contents with three levels (category, stream, item) from the local
 * database, and turns taps on its titles into navigation to other screens. onCreateView sets up
 * the fragment, then loadLocal makes sure an index-first record exists and starts a worker thread.
 * That thread's run reads stream and item records, groups streams into categories by the text
 * before the first underscore in their name, and fills indexData. When run finishes it messages
 * handlerDisplay, which rebuilds llContainer from indexData on the handler's thread and ends the
 * loading state that loadLocal began. Each title tap first stores the enclosing category name as
 * the single parent-category record, then adds the next fragment.
 */
package com.beltator.marathicinemanatak.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltator.marathicinemanatak.R;
import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.globals.ZCRunnable;
import com.beltator.marathicinemanatak.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Serves as the Runnable of its own load thread. indexData is written by that thread and read by
 * handlerDisplay only once run posts its message.
 */
public class FragmentIndex extends Fragment implements ZCActivityLifecycle, ZCRunnable {
    public static String NAME = "index";
    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;

    /**
     * Root of the inflated layout. storeUIHandles looks up its children here, so onCreateView
     * assigns it before calling storeUIHandles.
     */
    View v;

    /**
     * Assigned in storeContext. The database connection, loading handler, fragment manager, title
     * view and tab controls are all reached through it, so storeContext must run before any other
     * method here.
     */
    MainActivity activity;

    Boolean RUN_FLAG = false;

    Thread thLoad;
    /**
     * run compares the current thread's name with this value and only loads when they match, so
     * the name given in loadLocal and this field must stay identical.
     */
    String thNameLoad = "loadThread";

    /**
     * Filled in storeContext. factor divides the screen width into cells.
     */
    int factor, ivSpace, cellWidth, cellHeight;

    public int START = 0, BLOCK_SIZE = 15, RECORD_SIZE;
    public String idStream;

    /**
     * Tree built by run. Top-level entries are categories, their subItems are streams, and a
     * stream's subItems are items.
     */
    ArrayList<IndexRecord> indexData;
    /**
     * llContainer receives every row that handlerDisplay builds. Each pass clears it first, so a
     * redraw replaces the tree instead of appending to it.
     */
    LinearLayout llContainer, llTextContainer;
    ScrollView sv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The order below matters: storeContext sets activity and a fresh indexData,
        // storeUIHandles needs v, and loadLocal starts the thread that fills indexData and later
        // draws into llContainer.
        v = inflater.inflate(R.layout.fragment_index, container, false);
        MLog.log("inindex");
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();

        loadLocal();

        // Hides both tab bars and puts the nav in state 1 with a fixed title. onDetach reverses
        // all three calls.
        activity.hideBottomTabs();
        activity.hideTopTabs();

        activity.setNav(1, "Table of Contents");
        return v;
    }

    @Override
    public void onDetach() {
        // Restores the nav to state 0 with the app's display name and shows both tab bars again,
        // undoing the changes made in onCreateView.
        super.onDetach();

        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showBottomTabs();
        activity.showTopTabs();
    }

    /**
     * Runs on the calling thread. It turns the loading state on, makes sure one index-first record
     * exists, then hands the actual loading to a new thread so the database reads in run stay off
     * this thread.
     */
    void loadLocal() {

        activity.zc.IS_CLICKED = false;
        // Message 1 starts the loading state. handlerDisplay always sends message 0 at the end,
        // whether or not it drew anything, so the two are paired.
        activity.handlerLoading.sendEmptyMessage(1);

        HashMap<String, String> map = new HashMap<>();
        // The same map serves as the lookup filter and as the inserted row, so an inserted record
        // carries only the index-first type.
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_INDEX_FIRST);

        ArrayList<HashMap<String, String>> records = null;

        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailale();
            records = activity.dbC.retrieveRecords(map);
        }

        // Both branches insert when nothing was found: null covers a failed or skipped lookup, and
        // size 0 covers an empty result. If the database is closed, nothing is inserted and the
        // thread still starts.
        if (records == null) {//No Red Index ; Insert One
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailale();
                activity.dbC.insertRecord(map);
            }
        } else if (records.size() == 0) {//No Red Index ; Insert One
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailale();
                activity.dbC.insertRecord(map);
            }
        }

        // The fragment itself is the Runnable. The thread gets its name before start so that run
        // recognises it.
        thLoad = new Thread(this);
        thLoad.setName(thNameLoad);
        thLoad.start();
    }

    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();

        // factor 7 splits the width into seven columns. ivSpace is a fixed gap of 2.
        factor = 7;
        ivSpace = 2;
        // Integer division happens before the subtraction. For example, a 1080 px wide screen and
        // a margin of 24 px give 1080 / 7 = 154, then 154 - 24 = 130 px. Height uses the same
        // width-based formula, so cells are square.
        cellWidth = Globals.SCREEN_WIDTH / factor - activity.dpToPixels(Globals.MARGIN);
        cellHeight = Globals.SCREEN_WIDTH / factor - activity.dpToPixels(Globals.MARGIN);

        // A new list on every onCreateView, so a recreated view never shows entries left over from
        // an earlier load.
        indexData = new ArrayList<>();
    }

    @Override
    public void storeUIHandles() {
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        llTextContainer = (LinearLayout) v.findViewById(R.id.llTextContainer);
        sv = (ScrollView) v.findViewById(R.id.sv);
    }

    @Override
    public void assignUIListeners() {

    }

    @Override
    public void formatUI() {

    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Messages sent from the load thread are therefore handled there, and
     * all view building below runs on that thread instead of the load thread.
     */
    Handler handlerDisplay = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A screen left before the load ends draws nothing.
            if (isAdded() && indexData.size() > 0) {
                // When indexData is empty this whole block is skipped and the inflated layout
                // stays as it is, but the loading state is still ended below.
                llContainer.removeAllViews();

                // Header row with the padded title text. Category rows are added to llContainer
                // after it, as siblings, not inside it.
                final LinearLayout llRowTop = new LinearLayout(activity.context);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llRowTop.setLayoutParams(lParams);
                llRowTop.setOrientation(LinearLayout.VERTICAL);
                llRowTop.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN));
                llContainer.addView(llRowTop);

                TextView tvTop = new TextView(activity.context);
                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvTop.setLayoutParams(lParams1);
                tvTop.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                tvTop.setTextColor(getResources().getColor(R.color.tv_text_color));
                tvTop.setText("Content in this App:");
                tvTop.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                llRowTop.addView(tvTop);

                for (int i = 0; i < indexData.size(); i++) {
                    // Only category entries are drawn at this level. Streams and items are reached
                    // through the nested subItems loops, not through this outer list.
                    if (indexData.get(i).type.equals(Globals.DB_RECORD_TYPE_PARENT_CATAGORY)) {
                        final LinearLayout llParentTitle = new LinearLayout(activity.context);
                        LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        llParentTitle.setLayoutParams(lParams2);
                        llParentTitle.setOrientation(LinearLayout.HORIZONTAL);
                        llParentTitle.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN));
                        llContainer.addView(llParentTitle);

                        final TextView tvParentArrow = new TextView(activity.context);
                        // Zero width with weights 1 and 8 splits the row so that the arrow gets
                        // one ninth of the width and the title eight ninths. The stream and item
                        // rows use the same split.
                        LinearLayout.LayoutParams lParams3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lParams3.weight = 1;
                        tvParentArrow.setLayoutParams(lParams3);
                        tvParentArrow.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                        tvParentArrow.setTypeface(activity.tfIcomoon);
                        tvParentArrow.setTextColor(getResources().getColor(R.color.tv_text_color));
                        // The arrow starts as the "up" glyph because the child container is
                        // created visible. The click handler keeps glyph and visibility in step.
                        tvParentArrow.setText(String.valueOf(Globals.FONT_CHAR_UP));
                        tvParentArrow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        llParentTitle.addView(tvParentArrow);

                        final TextView tvParentTitle = new TextView(activity.context);
                        LinearLayout.LayoutParams lParams4 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lParams4.weight = 8;
                        tvParentTitle.setLayoutParams(lParams4);
                        tvParentTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                        tvParentTitle.setTextColor(getResources().getColor(R.color.tv_text_color));
                        tvParentTitle.setText(indexData.get(i).title);
                        tvParentTitle.setTypeface(tvParentTitle.getTypeface(), Typeface.BOLD);
                        tvParentTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        llParentTitle.addView(tvParentTitle);

                        final LinearLayout llParentContainer = new LinearLayout(activity.context);
                        LinearLayout.LayoutParams lParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        llParentContainer.setLayoutParams(lParams5);
                        llParentContainer.setOrientation(LinearLayout.VERTICAL);
                        // Left padding of twice the margin indents the children under their
                        // category. The stream container uses the same value, so each level sits
                        // one step further right.
                        llParentContainer.setPadding(activity.dpToPixels(Globals.MARGIN) * 2, 0, 0, activity.dpToPixels(Globals.MARGIN));
                        llContainer.addView(llParentContainer);

                        //OnClick Listeners With In Loop
                        tvParentArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Toggles only this category's container, which the listener
                                // captured when it was created. Collapsing also hides every stream
                                // and item inside it, because they are its children.
                                if (llParentContainer.getVisibility() == View.GONE) {
                                    llParentContainer.setVisibility(View.VISIBLE);
                                    tvParentArrow.setText(String.valueOf(Globals.FONT_CHAR_UP));
                                } else {
                                    llParentContainer.setVisibility(View.GONE);
                                    tvParentArrow.setText(String.valueOf(Globals.FONT_CHAR_DOWN));
                                }
                            }
                        });

                        tvParentTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Deleting every parent-category record and then inserting one
                                // leaves exactly one such row, holding the most recently tapped
                                // category name.
                                HashMap<String, String> map = new HashMap<>();
                                map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PARENT_CATAGORY);

                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailale();
                                    activity.dbC.deleteRecord(map);

                                    // Single quotes are doubled, the SQL way of escaping a quote
                                    // inside a string literal. For example, Children's becomes
                                    // Children''s before it is stored.
                                    map.put(Globals.DB_COL_NAME, tvParentTitle.getText().toString().replace("'", "''"));
                                    activity.dbC.insertRecord(map);
                                }

                                // add keeps this fragment and its views in place under the new
                                // one, and addToBackStack lets the back button remove the new
                                // fragment and show this one again.
                                FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                FragmentCategories fragment = new FragmentCategories();
                                fragmentTransaction.add(R.id.flMain, fragment, fragment.NAME).addToBackStack(fragment.NAME).commit();
                            }
                        });

                        // Each stream's title row and its item container go inside the category's
                        // container, so they follow its collapse state.
                        for (int j = 0; j < indexData.get(i).subItems.size(); j++) {
                            final IndexRecord tempStream = indexData.get(i).subItems.get(j);

                            MLog.log("Stream Index : " + j + " Stream Title : " + tempStream.title);

                            LinearLayout llStreamTitle = new LinearLayout(activity.context);
                            LinearLayout.LayoutParams lParams6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            llStreamTitle.setLayoutParams(lParams6);
                            llStreamTitle.setOrientation(LinearLayout.HORIZONTAL);
                            llStreamTitle.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN));
                            llParentContainer.addView(llStreamTitle);

                            final TextView tvStreamArrow = new TextView(activity.context);
                            LinearLayout.LayoutParams lParams7 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lParams7.weight = 1;
                            tvStreamArrow.setLayoutParams(lParams7);
                            tvStreamArrow.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                            tvStreamArrow.setTypeface(activity.tfIcomoon);
                            tvStreamArrow.setTextColor(getResources().getColor(R.color.tv_text_color));
                            tvStreamArrow.setText(String.valueOf(Globals.FONT_CHAR_UP));
                            tvStreamArrow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            llStreamTitle.addView(tvStreamArrow);

                            final TextView tvStreamTitle = new TextView(activity.context);
                            LinearLayout.LayoutParams lParams8 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lParams8.weight = 8;
                            tvStreamTitle.setLayoutParams(lParams8);
                            tvStreamTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                            tvStreamTitle.setTextColor(getResources().getColor(R.color.tv_text_color));
                            tvStreamTitle.setText(tempStream.title);
                            tvStreamTitle.setTypeface(tvStreamTitle.getTypeface(), Typeface.BOLD);
                            llStreamTitle.addView(tvStreamTitle);

                            final LinearLayout llStreamContainer = new LinearLayout(activity.context);
                            LinearLayout.LayoutParams lParams9 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            llStreamContainer.setLayoutParams(lParams9);
                            llStreamContainer.setOrientation(LinearLayout.VERTICAL);
                            llStreamContainer.setPadding(activity.dpToPixels(Globals.MARGIN) * 2, 0, 0, activity.dpToPixels(Globals.MARGIN));
                            llParentContainer.addView(llStreamContainer);

                            //OnClick Listeners With In Loop
                            tvStreamArrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Same toggle as the category arrow, but limited to this
                                    // stream's item list.
                                    if (llStreamContainer.getVisibility() == View.GONE) {
                                        llStreamContainer.setVisibility(View.VISIBLE);
                                        tvStreamArrow.setText(String.valueOf(Globals.FONT_CHAR_UP));
                                    } else {
                                        llStreamContainer.setVisibility(View.GONE);
                                        tvStreamArrow.setText(String.valueOf(Globals.FONT_CHAR_DOWN));
                                    }
                                }
                            });

                            tvStreamTitle.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PARENT_CATAGORY);

                                    if (activity.dbC != null && activity.dbC.isOpen()) {
                                        activity.dbC.isAvailale();
                                        activity.dbC.deleteRecord(map);

                                        // Stores the enclosing category's title, not the stream's,
                                        // so the parent-category record always names a top-level
                                        // entry.
                                        map.put(Globals.DB_COL_NAME, tvParentTitle.getText().toString().replace("'", "''"));
                                        activity.dbC.insertRecord(map);
                                    }

                                    FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                    FragmentList fragment = new FragmentList();
                                    // The next screen receives the stream's server id. lastTitle
                                    // records the nav title shown at the moment of the tap, which
                                    // onCreateView set.
                                    fragment.idStream = tempStream.idStream;
                                    fragment.lastTitle = activity.tvTitle.getText().toString();
                                    fragmentTransaction.add(R.id.flMain, fragment, fragment.NAME).addToBackStack(fragment.NAME).commit();
                                }
                            });

                            // Items carry no arrow or container. Each row is a bullet and a title,
                            // and only the title responds to taps.
                            for (int k = 0; k < tempStream.subItems.size(); k++) {

                                final IndexRecord tempItem = tempStream.subItems.get(k);

                                MLog.log("Item Index : " + k + " Item Title : " + tempItem.title);

                                LinearLayout llItemTitle = new LinearLayout(activity.context);
                                LinearLayout.LayoutParams lParams10 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                llItemTitle.setLayoutParams(lParams10);
                                llItemTitle.setOrientation(LinearLayout.HORIZONTAL);
                                llItemTitle.setPadding(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN));
                                llStreamContainer.addView(llItemTitle);

                                TextView tvItemArrow = new TextView(activity.context);
                                LinearLayout.LayoutParams lParams11 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lParams11.weight = 1;
                                tvItemArrow.setLayoutParams(lParams11);
                                tvItemArrow.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                                tvItemArrow.setTextColor(getResources().getColor(R.color.tv_text_color));
                                tvItemArrow.setText("\u2022");
                                tvItemArrow.setGravity(Gravity.CENTER);
                                llItemTitle.addView(tvItemArrow);

                                TextView tvItemTitle = new TextView(activity.context);
                                LinearLayout.LayoutParams lParams12 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lParams12.weight = 8;
                                tvItemTitle.setLayoutParams(lParams12);
                                tvItemTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                                tvItemTitle.setTextColor(getResources().getColor(R.color.tv_text_color));
                                tvItemTitle.setText(tempItem.title);
                                llItemTitle.addView(tvItemTitle);

                                //Iterated Linea Layout Listener - tvItemTitle
                                tvItemTitle.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PARENT_CATAGORY);

                                        if (activity.dbC != null && activity.dbC.isOpen()) {
                                            activity.dbC.isAvailale();
                                            activity.dbC.deleteRecord(map);

                                            // Like the stream handler, this records the category
                                            // that contains the item.
                                            map.put(Globals.DB_COL_NAME, tvParentTitle.getText().toString().replace("'", "''"));
                                            activity.dbC.insertRecord(map);
                                        }

                                        // An item with an empty video id (taken from
                                        // DB_COL_EXTRA_1 in run) opens FragmentDetails. Any other
                                        // value opens FragmentPlayer. Both receive the same stream
                                        // id, item id and last title.
                                        if (tempItem.idVideo.equals("")) {
                                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                            FragmentDetails fragment = new FragmentDetails();
                                            fragment.idStream = tempStream.idStream;
                                            fragment.idItem = tempItem.idItem;
                                            fragment.lastTitle = activity.tvTitle.getText().toString();
                                            fragmentTransaction.add(R.id.flMain, fragment, fragment.NAME).addToBackStack(fragment.NAME).commit();
                                        } else {
                                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                            FragmentPlayer fragment = new FragmentPlayer();
                                            fragment.idStream = tempStream.idStream;
                                            fragment.idItem = tempItem.idItem;
                                            fragment.lastTitle = activity.tvTitle.getText().toString();
                                            fragmentTransaction.add(R.id.flMain, fragment, fragment.NAME).addToBackStack(fragment.NAME).commit();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // Runs even when nothing was drawn, for example when the fragment is no longer added,
            // so the loading state from loadLocal always ends.
            activity.handlerLoading.sendEmptyMessage(0);
        }
    };

    @Override
    public void run() {
        // Gives this worker thread its own looper.
        Looper.prepare();
        Thread t = Thread.currentThread();
        String tName = t.getName();

        // Only the thread named in loadLocal performs the load. A call to run on any other thread
        // does nothing.
        if (tName.equals(thNameLoad)) {
            HashMap<String, String> map = new HashMap<>();
            map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);

            // Starts as an empty list, so when the database is closed both loops below simply do
            // no work.
            ArrayList<HashMap<String, String>> recordStreams = new ArrayList<>();

            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailale();
                recordStreams = activity.dbC.retrieveRecords(map);
            }

            ArrayList<String> names = new ArrayList<>();
            for (int i = 1; i < recordStreams.size(); i++) { // 1 to skip first row of index
                HashMap<String, String> map1 = recordStreams.get(i);
                MLog.log(map1.toString());

                // Only names containing an underscore define a category, and the category is the
                // text before the first one. For example, Drama_Classics contributes Drama, while
                // a name with no underscore is left out.
                if (map1.get(Globals.DB_COL_NAME).contains("_")) {
                    names.add(map1.get(Globals.DB_COL_NAME).split("_")[0]);
                }
            }

            MLog.log("Catagories Names : " + names.toString());

            // LinkedHashSet drops repeated category names but keeps the order of first appearance.
            // For example, [Drama, Comedy, Drama] becomes [Drama, Comedy].
            ArrayList<String> list = new ArrayList<>(new LinkedHashSet<>(names));

            MLog.log("Catagories: " + list.toString());

            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {

                    IndexRecord tempIndex = new IndexRecord();
                    tempIndex.type = Globals.DB_RECORD_TYPE_PARENT_CATAGORY;
                    tempIndex.title = list.get(i);
                    tempIndex.idStream = "";
                    tempIndex.idItem = "";
                    tempIndex.idVideo = "";

                    ArrayList<IndexRecord> tempStreamsList = new ArrayList<>();
                    // This pass starts at row 0, so the first row is attached to a category
                    // whenever its name begins with a prefix that a later row supplied.
                    for (int j = 0; j < recordStreams.size(); j++) {
                        HashMap<String, String> map1 = recordStreams.get(j);

                        // The underscore is part of the match, so category Drama picks up
                        // Drama_Classics but not Dramatic_Hits.
                        if (map1.get(Globals.DB_COL_NAME).startsWith(list.get(i) + "_")) {

                            IndexRecord tempIndexStream = new IndexRecord();
                            tempIndexStream.type = Globals.DB_RECORD_TYPE_STREAM;
                            // The stream title is the second underscore-separated part only. For
                            // example, Drama_Classics_Old gives Classics. The -1 limit keeps
                            // trailing empty parts, so Drama_ yields an empty title instead of an
                            // out-of-range index.
                            tempIndexStream.title = map1.get(Globals.DB_COL_NAME).split("_", -1)[1];
                            tempIndexStream.idStream = map1.get(Globals.DB_COL_SRV_ID);
                            tempIndexStream.idItem = "";
                            tempIndexStream.idVideo = "";

                            //Find Items Per Streams
                            HashMap<String, String> mapItems = new HashMap<>();
                            mapItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                            // Items are linked to a stream by its local DB_COL_ID, while the ids
                            // stored in the records are server ids taken from DB_COL_SRV_ID.
                            mapItems.put(Globals.DB_COL_FOREIGN_KEY, map1.get(Globals.DB_COL_ID));

                            ArrayList<HashMap<String, String>> recordsItems = new ArrayList<>();

                            if (activity.dbC != null && activity.dbC.isOpen()) {
                                activity.dbC.isAvailale();
                                // One query per matching stream, all on this thread. Without an
                                // open database the stream gets no items.
                                recordsItems = activity.dbC.retrieveRecords(mapItems);
                            }

                            ArrayList<IndexRecord> tempItemsList = new ArrayList<>();
                            for (int k = 0; k < recordsItems.size(); k++) {
                                HashMap<String, String> mapItems1 = recordsItems.get(k);

                                IndexRecord tempIndexItem = new IndexRecord();
                                tempIndexItem.type = Globals.DB_RECORD_TYPE_ITEM;
                                tempIndexItem.title = mapItems1.get(Globals.DB_COL_TITLE);
                                // Each item keeps its stream's server id, so the screens opened
                                // from an item tap receive both ids together.
                                tempIndexItem.idStream = map1.get(Globals.DB_COL_SRV_ID);
                                tempIndexItem.idItem = mapItems1.get(Globals.DB_COL_SRV_ID);
                                tempIndexItem.idVideo = mapItems1.get(Globals.DB_COL_EXTRA_1);  //DB_COL_EXTRA_1 holds the video id

                                tempItemsList.add(tempIndexItem);
                            }

                            tempIndexStream.subItems = tempItemsList;

                            tempStreamsList.add(tempIndexStream);
                        }
                    }

                    // A category with no matching stream is still added, with an empty list, and
                    // is drawn as a title with an empty container.
                    tempIndex.subItems = tempStreamsList;

                    indexData.add(tempIndex);
                }
            }

            MLog.log("Updated Index Record : " + indexData.size());

            // indexData is complete only at this point. handlerDisplay reads it once this message
            // arrives.
            handlerDisplay.sendEmptyMessage(0);
        }
    }

    @Override
    public void setRunFlag(Boolean value) {
        // Stores the flag set by the caller through ZCRunnable.
        RUN_FLAG = value;
    }
}
