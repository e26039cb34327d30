/*
 * Syncs the app's content at launch, then hands over to the main screen. onCreate takes the shared
 * DbConnection from the application and starts run on a named thread. run posts a form-encoded
 * JSON request, and when the answer says "success", storeStreams rewrites the stream, item,
 * picture and url records in the local table while keeping likes. Every path through run ends by
 * sending handlerDone an empty message. That handler runs on the main thread, starts MainActivity
 * and finishes this activity, so the next screen opens only after the sync has finished or failed.
 */
package com.beltator.marathicinemanatak.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beltator.marathicinemanatak.db.DbConnection;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.globals.ZCApplication;
import com.beltator.marathicinemanatak.util.MLog;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Launcher. On a background thread it fetches this app's streams from the content server and
 * stores them in the local table, then opens MainActivity. When the server can't be reached or
 * answers no success, the content stored by an earlier start stays.
 */
public class LaunchActivity extends Activity implements ZCActivityLifecycle, Runnable {

    // Timeouts of the server calls, in milliseconds.
    public static int CONN_TIMEOUT = 10000;
    /**
     * The socket timeout limits each wait for data, so a stalled answer ends in run's catch rather
     * than holding the launch screen indefinitely.
     */
    public static int SOCK_TIMEOUT = 20000;

    ZCApplication zc;
    /**
     * Set by storeContext in onCreate before thMain starts, so storeStreams can use it from the
     * background thread.
     */
    DbConnection dbC;
    Thread thMain;

    /**
     * Opens the main screen once the sync has finished, whatever its result.
     */
    Handler handlerDone = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler was created during field initialisation on the main thread, so this runs
            // on the main looper even though thMain sent the message.
            startActivity(new Intent(LaunchActivity.this, MainActivity.class));
            // Finishing takes the launcher off the back stack, so pressing back in MainActivity
            // does not return here.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the thread starts, because storeStreams reads dbC.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();

        thMain = new Thread(this);
        thMain.setName(Globals.TH_NAME_THREAD_MAIN);
        // The thread is named after Globals.TH_NAME_THREAD_MAIN.
        thMain.start();
    }

    @Override
    public void run() {
        Looper.prepare();
        // Null means no answer was read; it stays null if any step of the request throws.
        String responseString = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, SOCK_TIMEOUT);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(Globals.API_NEW_STREAMS);
            // Builds a one-element JSON array: the project id comes from Globals.PID, and the
            // other three ids are fixed strings, e.g. [{"idProject": "101", "idCountry": "1",
            // ...}].
            String jsonStr = "[{\"idProject\": \"" + Globals.PID + "\", " +
                    "\"idCountry\": \"1\", " +
                    "\"idState\": \"13\", " +
                    "\"idCity\": \"147\"}]";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The JSON is sent as the single form field "params", so the body is params= followed
            // by the URL-encoded text.
            nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is buffered in memory and then decoded as UTF-8.
            response.getEntity().writeTo(out);
            out.close();
            responseString = out.toString("UTF-8");
            MLog.log("Streams result = " + responseString);
        } catch (Exception e) {
            // Any failure, such as a timeout, no network or an unreadable body, is only logged and
            // leaves responseString null.
            MLog.log("Streams not fetched: " + e);
        }
        if (responseString != null) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                // A missing "result" key throws JSONException, which is caught below; any value
                // other than "success" skips storing.
                if (jsonObj.getString("result").equals("success")) {
                    // getString returns the array's text whether the server nests it as JSON or
                    // sends it as a string, and the text is parsed again here. A missing key
                    // inside storeStreams also ends in the catch below.
                    storeStreams(new JSONArray(jsonObj.getString("value")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached on every path, including a failed fetch and caught parse errors, so the launch
        // always moves on.
        handlerDone.sendEmptyMessage(0);
    }

    /**
     * Replaces the stored streams, items, pictures and urls with the given ones, in their order.
     * Items liked before ("_" in extra2) stay liked; the chosen category and the index mark are
     * other record types and stay as they are.
     */
    void storeStreams(JSONArray jsonArr) throws JSONException {
        // The map first serves as a filter: item records whose extra2 is "_".
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        map.put(Globals.DB_COL_EXTRA_2, "_");
        HashSet<String> liked = new HashSet<String>();
        // The server ids of liked items are collected before the delete below, since the deleted
        // rows are their only record.
        for (HashMap<String, String> record : dbC.retrieveRecords(map)) {
            liked.add(record.get(Globals.DB_COL_SRV_ID));
        }
        String[] types = {Globals.DB_RECORD_TYPE_STREAM, Globals.DB_RECORD_TYPE_ITEM, Globals.DB_RECORD_TYPE_PICTURE, Globals.DB_RECORD_TYPE_URL};
        // Only these four record types are cleared; any other types in the table are kept.
        for (String type : types) {
            map = new HashMap<String, String>();
            map.put(Globals.DB_COL_TYPE, type);
            dbC.deleteRecord(map);
        }

        // Insert order matters: each stream row's id becomes its items' foreign key, and each item
        // row's id becomes the foreign key of its pictures and urls.
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObjStream = jsonArr.getJSONObject(i).getJSONObject("productstream");
            map = new HashMap<String, String>();
            map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
            map.put(Globals.DB_COL_SRV_ID, jsonObjStream.getString("idProductstreamContainer"));
            // Stream names are stored with single quotes doubled, as the category code expects.
            map.put(Globals.DB_COL_NAME, jsonObjStream.getString("name").replace("'", "''"));
            // insertRecord returns the new row id, which is kept as a string for the child rows.
            String idStream = String.valueOf(dbC.insertRecord(map));

            JSONArray jsonArrProductItems = jsonArr.getJSONObject(i).getJSONArray("productitems");
            for (int j = 0; j < jsonArrProductItems.length(); j++) {
                // Each element holds an "items" object together with "pictures" and "urls" arrays.
                JSONObject jsonObjItems = jsonArrProductItems.getJSONObject(j).getJSONObject("items");
                String idItemSrv = jsonObjItems.getString("idProductitems");
                map = new HashMap<String, String>();
                map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
                map.put(Globals.DB_COL_SRV_ID, idItemSrv);
                map.put(Globals.DB_COL_FOREIGN_KEY, idStream);
                map.put(Globals.DB_COL_TITLE, jsonObjItems.getString("title"));
                map.put(Globals.DB_COL_SUB, jsonObjItems.getString("subtitle"));
                map.put(Globals.DB_COL_CONTENT, jsonObjItems.getString("content"));
                map.put(Globals.DB_COL_EXTRA_1, jsonObjItems.getString("extra1"));
                // An item that was liked keeps "_" in place of the server's extra2; for example,
                // if item "7" was liked before the sync, it is stored with "_" whatever the server
                // sends.
                map.put(Globals.DB_COL_EXTRA_2, liked.contains(idItemSrv) ? "_" : jsonObjItems.getString("extra2"));
                String idItem = String.valueOf(dbC.insertRecord(map));

                JSONArray jsonArrPictures = jsonArrProductItems.getJSONObject(j).getJSONArray("pictures");
                for (int k = 0; k < jsonArrPictures.length(); k++) {
                    JSONObject jsonObjPicture = jsonArrPictures.getJSONObject(k);
                    map = new HashMap<String, String>();
                    map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
                    map.put(Globals.DB_COL_FOREIGN_KEY, idItem);
                    map.put(Globals.DB_COL_PATH_ORIG, jsonObjPicture.getString("pathOriginal"));
                    map.put(Globals.DB_COL_PATH_PROC, jsonObjPicture.getString("pathProcessed"));
                    map.put(Globals.DB_COL_PATH_TH, jsonObjPicture.getString("pathThumbnail"));
                    dbC.insertRecord(map);
                }
                JSONArray jsonArrUrls = jsonArrProductItems.getJSONObject(j).getJSONArray("urls");
                for (int k = 0; k < jsonArrUrls.length(); k++) {
                    JSONObject jsonObjUrl = jsonArrUrls.getJSONObject(k);
                    map = new HashMap<String, String>();
                    map.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL);
                    map.put(Globals.DB_COL_FOREIGN_KEY, idItem);
                    map.put(Globals.DB_COL_CAPTION, jsonObjUrl.getString("caption"));
                    map.put(Globals.DB_COL_URL, jsonObjUrl.getString("value"));
                    dbC.insertRecord(map);
                }
            }
        }
    }

    @Override
    public void storeContext() {
        // The cast assumes the application class is ZCApplication; its conn field is the shared
        // database connection.
        zc = (ZCApplication) getApplicationContext();
        dbC = zc.conn;
    }

    /**
     * The launcher sets no layout, so this method and the next two UI hooks have nothing to do.
     */
    @Override
    public void storeUIHandles() {

    }

    @Override
    public void assignUIListeners() {

    }

    @Override
    public void formatUI() {

    }
}
