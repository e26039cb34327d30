/*
 * Searches the remote API for a text and lists each matching item as a tappable row with a like
 * toggle. onCreateView shows the loading indicator, then prepareQuery builds a JSON params string
 * and passes it to a new worker thread through the thread's name. run() POSTs that string and
 * hands the response body to queryHandler. queryHandler parses the JSON, rebuilds llContainer, and
 * checks the local database so each row starts with the right like glyph. Failed requests go
 * through retryQuery, which counts them in failedTries and either starts another thread or hides
 * the indicator.
 */
package com.beltator.marathicinemanatak.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathicinemanatak.R;
import com.beltator.marathicinemanatak.activities.LaunchActivity;
import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.globals.ZCRunnable;
import com.beltator.marathicinemanatak.util.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearched extends Fragment implements ZCActivityLifecycle,ZCRunnable {

    public static String NAME = "searched";
    View v;
    int cellWidth, cellHeight, factor, ivSpace;
    MainActivity activity;

    LinearLayout llContainer;

    Thread thQuery;

    Boolean RUN_FLAG = false;
    /**
     * Prefix of the worker thread's name, in the form "search;<query>"; run() does nothing unless
     * the name starts with it.
     */
    String TH_SEARCHED = "search";
    /**
     * Failed requests of this search; after MAX_TRIES of them it gives up.
     */
    int failedTries = 0;
    static final int MAX_TRIES = 3;

    /**
     * Must be set by the code that creates the fragment, before its view is created. It is read
     * again by every retry and by the results heading.
     */
    public String searchString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_searched, container, false);
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        activity.hideTopTabs();
        // Message 1 is sent here before any request. Each ending below (empty string, non-success
        // result, parse error, giving up after retries) sends 0.
        activity.handlerLoading.sendEmptyMessage(1);
        MLog.log("Search String : " + searchString);
        // An empty string sends no request and hides the loading indicator again. A null
        // searchString throws here.
        if (searchString.length() > 0) {
            prepareQuery();
        } else {
            activity.handlerLoading.sendEmptyMessage(0);
        }
        return v;
    }

    @Override
    public void assignUIListeners() {

    }

    @Override
    public void storeUIHandles() {
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
    }

    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
        // The screen width is split into sixths. For example, a SCREEN_WIDTH of 1080 gives 180 px
        // per cell, less MARGIN converted from dp.
        factor = 6;
        ivSpace = 2;
        cellWidth = Globals.SCREEN_WIDTH / factor - (activity.dpToPixels(Globals.MARGIN));
        cellHeight = Globals.SCREEN_WIDTH / factor - (activity.dpToPixels(Globals.MARGIN));
    }

    @Override
    public void formatUI() {

    }

    void prepareQuery() {
        // Builds a one-element JSON array. Newlines become spaces, then JSONObject.quote adds the
        // surrounding quotes and escapes the text, so a searchString of a"b is sent as "a\"b". PID
        // is inserted between literal quotes without escaping.
        String query = "[{\"idProject\": \"" + Globals.PID + "\", \"searchString\": " + JSONObject.quote(searchString.replace("\n", " ")) + "}]";
        MLog.log("Search Query : " + query);
        thQuery = new Thread(this);
        // The thread name is the only way the query reaches run(); its part after the first ';' is
        // the request body.
        thQuery.setName(TH_SEARCHED + ";" + query);
        // Every call, including each retry, starts a new thread and replaces thQuery.
        thQuery.start();
    }

    /*Called when the fragment is no longer in use*/
    @Override
    public void onDetach() {
        // Puts back the app title and both tab bars, even though onCreateView hid only the top
        // tabs. It uses the activity stored in storeContext.
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showTopTabs();
        activity.showBottomTabs();
        super.onDetach();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * since this field initializer runs then. It must be the UI thread, because handleMessage
     * builds and adds views.
     */
    Handler queryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String value;
            JSONObject jsonObj, jsonObj1;
            JSONArray jsonArr;
            LinearLayout.LayoutParams lParams;
            HashMap<String, String> map;
            int ivWidth;
            // If the fragment has been detached, getResources() throws IllegalStateException; the
            // outer catch then drops a late response without touching the views.
            try {
                /*Search Results Heading*/
                TextView tvHead = new TextView(activity.context);
                LinearLayout.LayoutParams lParamsTvHead = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvHead.setLayoutParams(lParamsTvHead);
                tvHead.setPadding(0, (Globals.SPACING / 2), 0, (Globals.SPACING / 2));
                tvHead.setGravity(Gravity.CENTER);
                tvHead.setText("Search Results - '" + searchString + "'");
                tvHead.setTextColor(getResources().getColor(R.color.tv_text_color));
                tvHead.setTextSize(Globals.TEXT_SIZE_TITLE);
                // The raw response body that run() attached to the message.
                String response = (String) msg.obj;
                try {
                    jsonObj = new JSONObject(response);
                    // Only a "success" result rebuilds the list. Any other result leaves the old
                    // views and only hides the loading indicator.
                    if (jsonObj.getString("result").equals("success")){
                        //Searched Streams
                        value = jsonObj.getString("value");
                        MLog.log("Value = " + value);
                        // "value" is read as text and parsed again into an array. Each element
                        // must hold a "productstream" object and a "productitems" array, or
                        // JSONException ends the rendering.
                        jsonArr = new JSONArray(value);
                        // The list is cleared only once a success result has arrived, so an error
                        // response keeps the previous results on screen.
                        llContainer.removeAllViews();
                        llContainer.addView(tvHead);
                        JSONObject jsonObjStream, jsonObjItem;
                        JSONArray jsonArrItems;
                        boolean foundFlag = false;
                        for (int i = 0; i < jsonArr.length(); i++) {
                            jsonObj1 = jsonArr.getJSONObject(i);
                            jsonObjStream = jsonObj1.getJSONObject("productstream");
                            jsonArrItems = jsonObj1.getJSONArray("productitems");
                            // One row per item. A stream with an empty item list adds nothing.
                            for (int j = 0; j < jsonArrItems.length(); j++) {
                                ivWidth = (Globals.SCREEN_WIDTH / factor - activity.dpToPixels(Globals.MARGIN));
                                // The stream id and name are the same for every item of one
                                // stream. They are final so the click listeners below can capture
                                // them.
                                final String idStream = jsonObjStream.getString("idProductstreamContainer");
                                final String streamNameFinal = jsonObjStream.getString("name");

                                jsonObjItem = jsonArrItems.getJSONObject(j);
                                final String idItem = jsonObjItem.getString("idItem");
                                final String title = jsonObjItem.getString("title");
                                // "<br />" becomes a newline, but the view shows only one line of
                                // it.
                                final String content = jsonObjItem.getString("foundString").replace("<br />", "\n");
                                MLog.log("Title = " + title);
                                MLog.log("Foundstring = " + content);

                                // Set by the first item of any stream. When it is still false
                                // after the loops, the "No Items Found" text is added.
                                foundFlag = true;
                                // Two-step lookup. Find the local stream record by type and server
                                // id, then use that record's local id as the foreign key to find
                                // the item. For example, server stream 12 stored locally as row 5
                                // means the item is searched with foreign key 5.
                                map = new HashMap<String, String>();
                                map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
                                map.put(Globals.DB_COL_SRV_ID, idStream);
                                ArrayList<HashMap<String, String>> recordStream = null;
                                // With no database, or a closed one, both lookups are skipped and
                                // the row starts unliked.
                                if (activity.dbC!=null) {
                                    if (activity.dbC.isOpen()) {
                                        activity.dbC.isAvailale();
                                        recordStream = activity.dbC.retrieveRecords(map);
                                    }
                                }
                                // These stay empty when no local record is found. Then the heart
                                // starts as "like" and the like update matches no row.
                                String extra2 = "";
                                String _idItem = "", _idStream = "";

                                if (recordStream != null) {
                                    if (recordStream.size() > 0) {
                                        // Only the first matching record is used, both here and
                                        // for the item below.
                                        HashMap<String, String> map1 = recordStream.get(0);
                                        _idStream = map1.get(Globals.DB_COL_ID);
                                        HashMap<String, String> map2 = new HashMap<String, String>();
                                        map2.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                                        map2.put(Globals.DB_COL_SRV_ID, idItem);
                                        map2.put(Globals.DB_COL_FOREIGN_KEY, _idStream);
                                        ArrayList<HashMap<String, String>> recordItem = null;
                                        if (activity.dbC!=null) {
                                            if (activity.dbC.isOpen()) {
                                                activity.dbC.isAvailale();
                                                recordItem = activity.dbC.retrieveRecords(map2);
                                            }
                                        }

                                        if (recordItem != null) {
                                            if (recordItem.size() > 0) {
                                                HashMap<String, String> map3 = recordItem.get(0);
                                                // The item's like state is kept in extra2: a value
                                                // containing "_" means liked. The toggle below
                                                // writes "_" or "".
                                                extra2 = map3.get(Globals.DB_COL_EXTRA_2);
                                                _idItem = map3.get(Globals.DB_COL_ID);
                                            }
                                        }
                                    }
                                }

                                ivSpace = 2;
                                /*Row containing item title, found text and 'like' button*/
                                MLog.log("Title = " + title);

                                LinearLayout llRow = new LinearLayout(activity.context);
                                lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                llRow.setLayoutParams(lParams);
                                llRow.setOrientation(LinearLayout.HORIZONTAL);
                                llRow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // IS_CLICKED lives on the shared activity.zc, so a
                                            // quick second tap cannot add a second details
                                            // fragment. In this code it is reset only when the
                                            // transaction throws IllegalStateException.
                                            if (!activity.zc.IS_CLICKED) {
                                                activity.zc.IS_CLICKED = true;
                                                FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                                FragmentDetails fragment = new FragmentDetails();
                                                fragment.idStream = idStream;
                                                fragment.idItem = idItem;
                                                // Passes the current toolbar title to the details
                                                // fragment.
                                                fragment.lastTitle = activity.tvTitle.getText().toString();
                                                // The details fragment is added over flMain, not
                                                // replaced into it, and put on the back stack, so
                                                // Back brings back these results.
                                                fragmentTransaction.add(R.id.flMain, fragment, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();
                                            }
                                        }catch(IllegalStateException e){
                                            activity.zc.IS_CLICKED = false;
                                        }
                                    }
                                });
                                llContainer.addView(llRow);

                                /*Instantiate layout for textviews Parent layout*/
                                LinearLayout llCol2 = new LinearLayout(activity.context);
                                // Text column width is the screen minus one sixth; the like column
                                // below takes the sixth. For 1080 px that is 900 + 180. Height is
                                // SPACING in dp plus ivWidth.
                                lParams = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH - (Globals.SCREEN_WIDTH / factor), activity.dpToPixels(Globals.SPACING) + ivWidth);
                                lParams.weight = 7;
                                llCol2.setLayoutParams(lParams);
                                llCol2.setOrientation(LinearLayout.VERTICAL);
                                llRow.addView(llCol2);

                                /*Instantiate title text-view*/
                                TextView tvName = new TextView(activity.context);
                                // Zero height with weight 1 on both text views splits the column's
                                // height evenly between title and found text.
                                lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                                lParams.weight = 1;
                                lParams.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels((Globals.MARGIN / 2)), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels((Globals.MARGIN / 2)));
                                tvName.setLayoutParams(lParams);
                                tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
                                tvName.setTextColor(getResources().getColor(R.color.tv_text_color));
                                tvName.setText(title);
                                tvName.setMaxLines(1);
                                tvName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                llCol2.addView(tvName);

                                final TextView tvSearchString = new TextView(activity.context);
                                lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                                lParams.weight = 1;
                                lParams.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels((Globals.MARGIN / 2)), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels((Globals.MARGIN / 2)));
                                tvSearchString.setLayoutParams(lParams);
                                tvSearchString.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                                tvSearchString.setTextColor(getResources().getColor(R.color.tv_text_color));
                                tvSearchString.setText(content);
                                tvSearchString.setMaxLines(1);
                                tvSearchString.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                llCol2.addView(tvSearchString);

                                /*Instantiate layout for 'like' button*/
                                LinearLayout llCol3 = new LinearLayout(activity.context);
                                lParams = new LinearLayout.LayoutParams(Globals.SCREEN_WIDTH / factor, LinearLayout.LayoutParams.MATCH_PARENT);
                                lParams.weight = 1;
                                llCol3.setLayoutParams(lParams);
                                llCol3.setOrientation(LinearLayout.VERTICAL);
                                llRow.addView(llCol3);

                                /*Text view 'like'*/
                                final TextView tvFav = new TextView(activity.context);
                                lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                lParams.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN / 2));
                                tvFav.setLayoutParams(lParams);
                                tvFav.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                                tvFav.setTextColor(getResources().getColor(R.color.tv_text_color));
                                // The icon font draws the heart. The starting glyph depends on
                                // whether extra2 contains "_".
                                tvFav.setTypeface(activity.tfIcomoon);
                                if (extra2.contains("_")) {
                                    tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKED));
                                } else {
                                    tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKE));
                                }
                                tvFav.setMaxLines(1);
                                tvFav.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                llCol3.addView(tvFav);

                                // The local item id for the listener. It stays empty when no local
                                // item record was found.
                                final String _id = _idItem;

                                tvFav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The current state is read from the glyph on screen, not
                                        // from the database, so the toggle and the view stay in
                                        // step only through this listener.
                                        Boolean FLAG_LIKED = false;
                                        if (tvFav.getText().toString().equals(Character.toString(Globals.FONT_CHAR_LIKED))) {
                                            FLAG_LIKED = true;
                                        }

                                        // The update matches on the local row id and flips extra2
                                        // between "_" (liked) and "" (not liked).
                                        HashMap<String, String> mapWhere = new HashMap<String, String>();
                                        mapWhere.put(Globals.DB_COL_ID, _id);

                                        HashMap<String, String> mapUpdate = new HashMap<String, String>();
                                        if (FLAG_LIKED) {
                                            mapUpdate.put(Globals.DB_COL_EXTRA_2, "");
                                        } else {
                                            mapUpdate.put(Globals.DB_COL_EXTRA_2, "_");
                                        }

                                // The glyph and toast change only when the database is open and
                                // holds the item. Otherwise the tap does nothing.
                                if (activity.dbC!=null) {
                                    if (activity.dbC.isOpen()) {
                                        activity.dbC.isAvailale();
                                        if (activity.dbC.updateRecord(mapUpdate, mapWhere) > 0)
                                            if (FLAG_LIKED) {
                                                tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKE));
                                                Toast.makeText(activity, "Removed from Favourites", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamNameFinal);
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + idItem);
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                                                bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                                                FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);
                                                Toast.makeText(activity, "Added to Favourites", Toast.LENGTH_SHORT).show();
                                                tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKED));
                                            }
                                        }
                                        }
                                    }
                                });
                                View view1 = new View(activity.context);
                                // 2-pixel divider under each row.
                                LinearLayout.LayoutParams view1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                view1.setBackgroundColor(getResources().getColor(R.color.tv_text_seperator));
                                view1.setLayoutParams(view1Params);
                                llContainer.addView(view1);
                            }
                        }
                        // Bottom spacer. Its height is SPACING/2 raw pixels, not converted with
                        // dpToPixels.
                        View spacing = new View(activity.context);
                        LinearLayout.LayoutParams spacingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.SPACING/2);
                        spacing.setLayoutParams(spacingParams);
                        llContainer.addView(spacing);

                        activity.handlerLoading.sendEmptyMessage(0);
                        if (!foundFlag) {
                            activity.handlerLoading.sendEmptyMessage(0);
                            /*No results message*/
                            TextView tvTitle = new TextView(activity.context);
                            LinearLayout.LayoutParams lParamsTvTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvTitle.setLayoutParams(lParamsTvTitle);
                            tvTitle.setPadding(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);
                            tvTitle.setGravity(Gravity.LEFT);
                            tvTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                            tvTitle.setText("No Items Found");
                            tvTitle.setTextColor(getResources().getColor(R.color.tv_text_color));
                            llContainer.addView(tvTitle);
                        }
                    } else {
                        activity.handlerLoading.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    // Reached on malformed JSON or a missing key. Views already added before the
                    // failure stay in the list.
                    e.printStackTrace();
                    activity.handlerLoading.sendEmptyMessage(0);
                }
            } catch (IllegalStateException e) {

            }
        }
    };

    @Override
    public void run() {
        Looper.prepare();
        String jsonStr, responseString;
        Thread t = Thread.currentThread();
        String tName = t.getName();
        // The query itself may contain ';', so split only once
        String[] tNameParams = tName.split(";", 2);
        MLog.log("Running Search Thread : " + tNameParams.toString());
        // A thread with any other name prefix sends no request and no message.
        if (tNameParams[0].equals(TH_SEARCHED)) {
            String query = tNameParams[1];
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.

            int timeoutConnection = LaunchActivity.CONN_TIMEOUT * 2;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = LaunchActivity.SOCK_TIMEOUT * 2;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(Globals.API_STREAMS_SEARCH);
            jsonStr = query;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The whole JSON string travels in one form field, "params", URL-encoded as UTF-8.
            nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
            MLog.log("SEARCH URL=" + Globals.API_STREAMS_SEARCH);
            MLog.log("SEARCH API=" + jsonStr);
            responseString = null;
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                //Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                // The body is read fully into memory whatever the HTTP status. A non-success body
                // is then handled by the result check or by JSONException in queryHandler.
                // out.toString() decodes it with the platform default charset.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
                MLog.log(responseString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Each failure starts a new thread with the same searchString, up to MAX_TRIES
                // requests in all; this thread then ends without sending a message.
                retryQuery();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                retryQuery();
            } catch (IOException e) {
                e.printStackTrace();
                retryQuery();
            }
            // Runs after both success and failure, so connections are released before any message
            // is sent.
            httpclient.getConnectionManager().shutdown();
            // Null only when one of the exceptions above was caught. In that case retryQuery has
            // already handled the failure.
            if (responseString != null) {
                Message msg = new Message();
                msg.obj = responseString;
                msg.what = 1;
                queryHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Asks again after a failed request, or hides the loading indicator once MAX_TRIES requests
     * have failed.
     */
    void retryQuery() {
        // Pre-increment counts this failure first. Failures 1 and 2 start a new request; the third
        // hides the indicator, so at most three requests are made. The counter is never reset for
        // this fragment instance.
        if (++failedTries < MAX_TRIES)
            prepareQuery();
        else
            activity.handlerLoading.sendEmptyMessage(0);
    }

    @Override
    public void setRunFlag(Boolean value) {
        RUN_FLAG = value;
    }
}
