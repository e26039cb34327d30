// Stand-in for the YouTube Android Player API, which no registry serves. A view for layouts whose
// initialize hands the listener a stand-in player: no video plays; the player keeps the video it
// was given, shows its id and tells its listeners.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView tvVideo;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        tvVideo = new TextView(context);
        tvVideo.setTextColor(Color.WHITE);
        tvVideo.setGravity(Gravity.CENTER);
        tvVideo.setText("\u25B6");
        addView(tvVideo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // Always reports success with a new player, posted to the main thread, and ignores the
        // key; the real view can report failure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private OnFullscreenListener fullscreenListener;

        /**
         * Fires loading, loaded and, for loadVideo, started at once on the caller's thread; no
         * video is fetched.
         */
        private void show(String videoId, boolean play) {
            tvVideo.setText("\u25B6 " + videoId);
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(videoId);
                if (play) stateListener.onVideoStarted();
            }
        }

        @Override
        public void cueVideo(String videoId) {
            show(videoId, false);
        }

        @Override
        public void loadVideo(String videoId) {
            show(videoId, true);
        }

        @Override
        public void pause() {
        }

        @Override
        public void release() {
            stateListener = null;
            fullscreenListener = null;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
