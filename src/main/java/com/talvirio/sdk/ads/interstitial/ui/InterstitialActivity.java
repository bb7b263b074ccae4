/*
 * Full-screen activity that shows the single interstitial ad held by InterstitialController,
 * either as a video with an end card or as a native media view, with a bottom banner holding the
 * title and icon. onCreate checks SDK readiness, sets up the window and orientation, attaches to
 * the controller and binds views, then showAd chooses the video or native path; missing data
 * reports an error and finishes. Video progress sends each quartile event at most once. Completion
 * or a video error switches to a cached end card when one exists. A countdown gates both back-key
 * closing and the countdown tap.
 */
package com.talvirio.sdk.ads.interstitial.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.nativead.custom.ui.NoxMediaView;
import com.talvirio.sdk.ads.videoplay.media.VideoAdController;
import com.talvirio.sdk.ads.videoplay.media.VideoPlayListener;
import com.talvirio.sdk.ads.videoplay.media.VideoPlayView;
import com.talvirio.sdk.ads.videoplay.media.VideoTimeCountdownView;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.cache.CacheManager;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.listener.MediaShowListener;
import com.talvirio.sdk.util.DensityUtils;
import com.talvirio.sdk.common.util.Logger;
import com.bumptech.glide.request.RequestOptions;
import com.talvirio.sdk.manager.util.GlideUtils;

public class InterstitialActivity extends Activity {

    /**
     * Copied from the controller in setupWindow; every value other than portrait locks the screen
     * to landscape.
     */
    private int orientation = 0;
    private VideoPlayView videoView;
    private VideoTimeCountdownView countdownView;
    private NoxMediaView mediaView;
    private TextView soundToggle;
    private TextView closeButton;
    private ImageView endCardView;
    /**
     * Each quartile flag makes its event fire at most once, although time updates arrive
     * repeatedly.
     */
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;
    /**
     * Starts true, so the first toggle tap mutes.
     */
    private boolean soundOn = true;
    private ViewStub bottomBannerStub;
    private ImageView logoView;
    private TextView actionButton;
    private TextView titleView;

    /**
     * Set through setInterstitialListener. Every callback site checks it for null, so the ad can
     * show with no listener attached.
     */
    private  InterstitialShowListener interstitialListener;

    /**
     * Must run before setContentView, because a window feature cannot be requested once content
     * has been added.
     */
    private void setupWindow(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        orientation = InterstitialController.getInstance().getCachedOrientation();
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Inflates the stub, so this may run only once per activity, since a second ViewStub inflate
     * throws. Icon, action button and title all report clicks, and an empty title keeps the
     * layout's own text.
     */
    private void showBottomBanner(String title, String iconUrl){
        bottomBannerStub.inflate();
        logoView = (ImageView)findViewById(R.id.w);
        actionButton = (TextView)findViewById(R.id.v);
        titleView = (TextView)findViewById(R.id.y);
        logoView.setOnClickListener(new InterstitialClickListener());
        actionButton.setOnClickListener(new InterstitialClickListener());
        titleView.setOnClickListener(new InterstitialClickListener());
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        Logger.debug("InterstitialActivity", "bottom banner logoUrl---" + iconUrl);
        // The placeholder drawable shows until the icon loads, or stays if the load fails.
        GlideUtils.with(this).load(iconUrl).apply(new RequestOptions().placeholder(R.drawable.b)).into(logoView);
    }

    /**
     * Sets up the countdown view; a tap closes the activity only after the view reports it has
     * finished. The listener is notified after finish() is called.
     */
    private void setupCloseCountdown(boolean video){
        countdownView.setRadius((int)DensityUtils.dpToPx(this, 19.0));
        countdownView.setCountdownMode(1);
        countdownView.setDuration(3L);
        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countdownView.isFinished()) {
                    InterstitialActivity.this.finish();
                    if(interstitialListener != null){
                        interstitialListener.onInterstitialClose();
                    }
                }
            }
        });
    }
    /**
     * The ad being shown; showAd sets it, and both display paths read it for their data.
     */
    private InterstitialAd2 adSource;
    /**
     * Video data wins whenever present; otherwise the native ad is used. No ad at all, or neither
     * kind, reports error -1 and finishes before the countdown and banner are set up.
     */
    private void showAd(){
        adSource = InterstitialController.getInstance().getAdData();
        if(adSource == null){
            if(interstitialListener != null){
                interstitialListener.onInterstitialError(-1, "no source to show");
            }
            this.finish();
            return;
        }
        String title;
        String logoUrl;
        boolean video;
        if (adSource.getVideoData() != null) {
            video = true;
            title = adSource.getVideoData().getTitle();
            logoUrl = adSource.getVideoData().getIconUrl();
            Logger.debug("InterstitialActivity", "video logo:" + logoUrl);
            // The video path is set up first; the countdown and banner setup after the branch
            // still run for it.
            showVideoAd();
        } else {
            if (adSource.getNativeAd() == null) {
                if(interstitialListener != null){
                    interstitialListener.onInterstitialError(-1, "source show error");
                }
                this.finish();
                return;
            }

            video = false;
            title = adSource.getNativeAd().getTitle();
            logoUrl = adSource.getNativeAd().getIconUrl();
            Logger.debug("InterstitialActivity", "native logo:" + logoUrl);
            showNativeAd();
        }
        setupCloseCountdown(video);
        showBottomBanner(title, logoUrl);
    }
    /**
     * Runs when the video completes or fails. It sends complete, warms up a banner for this
     * placement, then picks an end card by orientation and falls back to the other one. For
     * example, orientation 0 with only a portrait URL picks the portrait card.
     */
    private void bindViews(){
        VideoAdController.getInstance().reportEvent("complete");
        AdPlacementManager.getInstance().warmUpBanner(this, InterstitialController.getInstance().getAdData().getPlacementId());
        String src = null;
        if (orientation == 0) {
            src = InterstitialController.getInstance().getAdData().getVideoData().getLandscapeEndCardUrl();
            if (src == null && InterstitialController.getInstance().getAdData().getVideoData().getPortraitEndCardUrl() != null) {
                src = InterstitialController.getInstance().getAdData().getVideoData().getPortraitEndCardUrl();
            }
        } else {
            src = InterstitialController.getInstance().getAdData().getVideoData().getPortraitEndCardUrl();
            if (src == null && InterstitialController.getInstance().getAdData().getVideoData().getLandscapeEndCardUrl() != null) {
                src = InterstitialController.getInstance().getAdData().getVideoData().getLandscapeEndCardUrl();
            }
        }
        String endcardsrc = null;
        // Only a URL with a cached local path can be shown; without one the screen stays as the
        // video left it.
        if (!TextUtils.isEmpty(src)) {
            endcardsrc = CacheManager.getInstance().getCachedPath(this, src);
        }
        Logger.debug("InterstitialActivity", "endcardsrc ------ " + endcardsrc);

        if (!TextUtils.isEmpty(endcardsrc)) {
            // endcardsrc is non-empty at this point, so Glide loads the cached path.
            GlideUtils.with(this).load(endcardsrc != null ? endcardsrc : src).into(endCardView);
            // The end card hides the sound toggle and countdown and shows a close button that
            // works at once.
            endCardView.setVisibility(View.VISIBLE);
            soundToggle.setVisibility(View.GONE);
            countdownView.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InterstitialActivity.this.finish();
                    if(interstitialListener != null){
                        interstitialListener.onInterstitialClose();
                    }
                }
            });
            // Hides the banner's title row over the end card. The null check covers a banner that
            // was never inflated.
            if (titleView != null) {
                ((View)(titleView.getParent())).setVisibility(View.GONE);
            }
            VideoAdController.getInstance().reportEvent("creativeEndCardView");
        }
    }
    /**
     * Native path: hides every video control, and the media view reports click, error and
     * impression to the listener.
     */
    private void showNativeAd(){
        soundToggle.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        endCardView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        mediaView.setVisibility(View.VISIBLE);
        mediaView.bindNativeAd(adSource.getNativeAd(), new MediaShowListener() {
            @Override
            public void onMediaClick() {
                if(interstitialListener != null){
                    interstitialListener.onInterstitialClick();
                }
            }
            @Override
            public void onMediaShowError(int errorCode, String reason) {
                if(interstitialListener != null){
                    interstitialListener.onInterstitialError(errorCode, reason);
                }
            }

            @Override
            public void onMediaShowSuccess() {
                Logger.debug("InterstitialActivity", "onMediaShowSuccess");
                if(interstitialListener != null){
                    interstitialListener.onInterstitialImpression();
                }
            }

        });
    }
    /**
     * Video path: wires the sound toggle, end-card clicks and playback callbacks, then plays the
     * cached file for the controller's video URL.
     */
    private void showVideoAd(){
        mediaView.setVisibility(View.GONE);
        soundToggle.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        soundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSound();
            }
        });
        endCardView.setOnClickListener(new InterstitialClickListener());
        videoView.setOnVideoPlayListener(new VideoPlayListener() {
            @Override
            public void onVideoStart() {
                VideoAdController.getInstance().reportEvent("start");
                if(interstitialListener != null){
                    interstitialListener.onInterstitialImpression();
                }
            }

            @Override
            public void onVideoPlaying() {

            }

            @Override
            public void onVideoTimeChanged(float nowTime, float totalTime) {
                // Progress is the fraction played, checked with strict greater-than: at 15 s of 60
                // s (0.25) nothing is sent, and 15.1 s sends firstQuartile. A jump from 0.2 to 0.8
                // sends all three in one call. A totalTime of 0 gives Infinity for positive
                // nowTime, which sends all three, and NaN for 0, which sends none.
                double progress = nowTime / totalTime;
                if (progress > 0.25 && !firstQuartileSent) {
                    VideoAdController.getInstance().reportEvent("firstQuartile");
                    firstQuartileSent = true;
                }

                if (progress > 0.5 && !midpointSent) {
                    VideoAdController.getInstance().reportEvent("midpoint");
                    midpointSent = true;
                }

                if (progress > 0.75 && !thirdQuartileSent) {
                    VideoAdController.getInstance().reportEvent("thirdQuartile");
                    thirdQuartileSent = true;
                }
            }

            @Override
            public void onVideoComplete(String path, float duration, Bitmap lastFrame) {
                bindViews();
            }

            @Override
            public void onVideoError(int code, String reason) {
                if(interstitialListener != null){
                    interstitialListener.onInterstitialError(code, reason);
                }
                // After the error is reported, the end card is still tried, just as on completion.
                bindViews();
            }

            @Override
            public void onVideoProgress(String path, float position) {
            }

        });
        String src = InterstitialController.getInstance().getAdData().getVideoData().getVideoUrl();

        String videoPath = CacheManager.getInstance().getCachedPath(this, src);
        Logger.debug("InterstitialActivity", "getConfig=====>videoPath:" + videoPath);
        videoView.setupVideoView(videoPath);
    }
    /**
     * Swaps the icon, mutes or unmutes, and reports the matching event. soundOn is flipped last,
     * so the branch reflects the state before the tap.
     */
    private void toggleSound(){
        if (soundOn) {
            soundToggle.setBackgroundResource(R.drawable.c);
            videoView.mute();
            VideoAdController.getInstance().reportEvent("mute");
        } else {
            soundToggle.setBackgroundResource(R.drawable.d);
            videoView.unmute();
            VideoAdController.getInstance().reportEvent("unmute");
        }
        soundOn = !soundOn;
    }

    public void setInterstitialListener(InterstitialShowListener listener ){
        this.interstitialListener = listener;
    }

    /**
     * Shared by the banner views and the end card; it only reports the click to the listener.
     */
    public class InterstitialClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(interstitialListener != null){
                interstitialListener.onInterstitialClick();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the countdown runs, and closes at once when there is no countdown
        // view. The listener is called before finish() here, the reverse of the close buttons.
        if(countdownView == null || countdownView.isFinished()){
            if(interstitialListener != null){
                interstitialListener.onInterstitialClose();
            }
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a ready SDK the activity closes before window setup or any controller call.
        if(!AdSdkFacade.getInstance().isSdkReady()){
            this.finish();
            return;
        }
        setupWindow();
        setContentView(R.layout.i);
        // The controller is attached before any ad data is read from it in showAd.
        InterstitialController.getInstance().attachActivity(this);
        videoView = (VideoPlayView)findViewById(R.id.adcube_endcard_video);
        soundToggle = (TextView)findViewById(R.id.adcube_toggle_sound);
        countdownView = (VideoTimeCountdownView)findViewById(R.id.adcube_close_countdown);
        closeButton = (TextView)findViewById(R.id.s);
        endCardView = (ImageView)findViewById(R.id.j);
        bottomBannerStub = (ViewStub)findViewById(R.id.adcube_endcard_bottom);
        mediaView = (NoxMediaView)findViewById(R.id.m);

        showAd();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(videoView!=null){
            // The player is released before the controller, so no video callback runs against
            // released controller state.
            videoView.release();
        }
        InterstitialController.getInstance().release();
    }
    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("InterstitialActivity", "onPause");
        // Playback and the countdown pause here and resume together in onResume, so both stay in
        // step while the activity is hidden.
        if(videoView!=null){
            videoView.pause();
        }
        if(countdownView!=null){
            countdownView.pause();
        }

    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.debug("InterstitialActivity", "onPostResume");
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug("InterstitialActivity", "onRestart");
    }
    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("InterstitialActivity", "onResume");
        if(videoView!=null){
            videoView.resume();
        }
        if(countdownView!=null){
            countdownView.resume();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("InterstitialActivity", "onStart");
    }
    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("InterstitialActivity", "onStop");

    }
}
