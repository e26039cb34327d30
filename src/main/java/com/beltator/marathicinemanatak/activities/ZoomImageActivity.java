/*
 * Shows one picture by file name. It decodes the picture from the local cache when a usable file
 * is there; otherwise DownloadImageTask fetches it from the server off the main thread, shows it
 * and writes it to the cache for the next opening. Pinch zoom is attached before loading, so it
 * also applies to a picture that arrives later.
 */
package com.beltator.marathicinemanatak.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.beltator.marathicinemanatak.R;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.util.ImageProcessingFunctions;
import com.beltator.marathicinemanatak.util.MLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows one original picture full screen: from the cache under STORAGE_PATH when it is there,
 * else downloaded from UPLOADS and cached. Pinching zooms it unless the intent says "false".
 */
public class ZoomImageActivity extends Activity {

    public static String IMAGE_INTENT_KEY = "image";
    public static String IMAGE_INTENT_TRYOUT = "tryout";
    public static String IMAGE_INTENT_ZOOMABLE = "zoomable";

    ImageView ivZoom;
    String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);
        ivZoom = (ImageView) findViewById(R.id.ivZoom);
        // The same name is used as the cache file name under STORAGE_PATH and as the path under
        // UPLOADS.
        filename = getIntent().getStringExtra(IMAGE_INTENT_KEY);
        // Comparing with the literal first handles a missing extra, so zoom is on unless the extra
        // is exactly "false".
        if (!"false".equals(getIntent().getStringExtra(IMAGE_INTENT_ZOOMABLE))) {
            final ScaleGestureDetector detector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // The scale is clamped between 1 and 5; for example, a scale of 4 times a
                    // factor of 1.5 gives 6, which is cut to 5, and 0.8 times 0.9 gives 0.72,
                    // which is raised to 1.
                    float scale = Math.max(1f, Math.min(ivZoom.getScaleX() * d.getScaleFactor(), 5f));
                    ivZoom.setScaleX(scale);
                    ivZoom.setScaleY(scale);
                    return true;
                }
            });
            ivZoom.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning the detector's result lets the view keep receiving the rest of the
                    // gesture.
                    return detector.onTouchEvent(event);
                }
            });
        }
        String path = Globals.STORAGE_PATH + filename;
        // A missing file has length 0, so files of 10 bytes or fewer count as not cached and the
        // file is not decoded.
        Bitmap bmp = new File(path).length() > 10 ? new ImageProcessingFunctions().decodeSampledBitmapFromFile(path, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT) : null;
        if (bmp != null) {
            ivZoom.setImageBitmap(bmp);
        } else {
            // A download is also started when a cached file exists but fails to decode.
            new DownloadImageTask().execute(Globals.UPLOADS + "/" + filename);
        }
    }

    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... url) {
            // The picture is sampled down toward the screen size, so the cache below stores that
            // smaller version rather than the server's original.
            return new ImageProcessingFunctions().decodeSampledBitmapFromStream(url[0], Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                // When the fetch or decode fails, the view keeps the drawable set by its layout.
                return;
            }
            ivZoom.setImageBitmap(bitmap);
            try {
                // The picture is shown before it is cached, so a failed write only loses the
                // cache, not the display.
                FileOutputStream out = new FileOutputStream(Globals.STORAGE_PATH + filename);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                MLog.log("Picture not cached: " + e);
            }
        }
    }
}
