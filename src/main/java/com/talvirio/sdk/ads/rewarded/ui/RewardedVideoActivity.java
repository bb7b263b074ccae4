/*
 * Plays one rewarded video full screen and reports its progress. onCreate leaves at once if the
 * SDK is not ready. Otherwise it sets the window and orientation, inflates the layout and binds to
 * VideoAdController, and closes again when the controller holds no ad. setupPlayer wires the end
 * card, close button and player listener, sets the countdown from the material's duration and
 * plays the cached video file. Playback reports each quartile once and disables the back key while
 * playing; completion or error shows the end card and allows closing again. onDestroy releases the
 * player and resets the controller.
 */
package com.talvirio.sdk.ads.rewarded.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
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
import com.talvirio.sdk.ads.videoplay.media.VideoAdController;
import com.talvirio.sdk.ads.videoplay.media.VideoPlayListener;
import com.talvirio.sdk.ads.videoplay.media.VideoPlayView;
import com.talvirio.sdk.ads.videoplay.media.VideoTimeCountdownView;
import com.talvirio.sdk.util.DensityUtils;
import com.talvirio.sdk.util.DurationParser;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.core.cache.CacheManager;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.analytics.SaProxyRegistry;
import com.talvirio.sdk.manager.util.GlideUtils;

/**
 * Full-screen rewarded video. Ad data, tracking and closing all go through the VideoAdController
 * singleton.
 */
public class RewardedVideoActivity extends Activity {

    private TextView closeButton;//关闭按钮
    private TextView muteButton;//静音按钮
    private TextView skipView;

    private ImageView endCardImage;
    private VideoPlayView videoPlayView;
    private VideoTimeCountdownView countdownView;

    /**
     * Read once in initViews; null means there is no ad, and the activity finishes before any view
     * is bound.
     */
    private RewardedVideoAd adSource;

    /**
     * Optional outside listener; every forward to it checks for null first.
     */
    private VideoPlayListener listener;

    /**
     * Each quartile flag lets its event fire once per activity, however often the player reports
     * the time.
     */
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;
    private int orientation = 0; //1竖屏
    private boolean muted = true;
    /**
     * Only the back key checks this flag. It turns false in onVideoPlaying and true again in
     * showEndCard.
     */
    private boolean closeEnabled = true;//播放完毕前不能关闭


    @Override
    public void onBackPressed() {
        // While closing is blocked the key is swallowed: super is not called, so back does
        // nothing.
        if (closeEnabled) {
            VideoAdController.getInstance().close();
            VideoAdController.getInstance().reportEvent("close");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("AdShowActivity", "onCreate");
        AdSdkFacade sdkFacade = AdSdkFacade.getInstance();
        // Returns before any window or content setup, so onDestroy later runs with every view
        // still null.
        if (!sdkFacade.isSdkReady()) {
            finish();
            return;
        }
        // Must come before setContentView, because requestWindowFeature is only accepted before
        // content is added.
        setupWindow();

        setContentView(R.layout.a);
        initViews();
        // Without an ad no view was bound; the error has been reported, so the screen closes.
        if (adSource == null) {
            finish();
            return;
        }
        setupClickListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("AdShowActivity", "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.log("AdShowActivity", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("AdShowActivity", "onResume");
        // onPause pauses the same two views, so each pause is matched by a resume here.
        if (videoPlayView != null) {
            videoPlayView.resume();
        }
        if (countdownView != null) {
            countdownView.resume();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.log("AdShowActivity", "onPostResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("AdShowActivity", "onPause");
        if (videoPlayView != null) {
            videoPlayView.pause();
        }
        if (countdownView != null) {
            countdownView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("AdShowActivity", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // videoPlayView is null when onCreate finished early; the controller reset below runs in
        // every case.
        if (videoPlayView != null) {
            videoPlayView.destroy();
        }
        //Release Ad
        VideoAdController.getInstance().reset();
    }

    private void setupVideoListener() {
        // onVideoProgress is ignored, and time changes are not forwarded to the outside listener;
        // the other events are.
        videoPlayView.setOnVideoPlayListener(new VideoPlayListener() {

            @Override
            public void onVideoStart() {
                VideoAdController.getInstance().reportEvent("start");
                if (listener != null) {
                    listener.onVideoStart();
                }
            }

            @Override
            public void onVideoError(int errorCode, String message) {
                SaProxyRegistry.getInstance().trackEvent(adSource == null ? null : adSource.getPlacementId(), "error");
                if (listener != null) {
                    listener.onVideoError(errorCode, message);
                }
                //播放失败，显示尾帧
                showEndCard();
            }

            @Override
            public void onVideoTimeChanged(float currentTime, float totalTime) {
                // Fraction played. Each threshold is strict, so an event fires on the first report
                // past it. Example: 8 of 30 s gives 0.267, which sends firstQuartile only. With a
                // total of 0, float division gives NaN (no events) or infinity (all three at
                // once).
                float percent = currentTime / totalTime;
                if (percent > 0.25 && !firstQuartileSent) {
                    //视频播放到1/4
                    VideoAdController.getInstance().reportEvent("firstQuartile");
                    SaProxyRegistry.getInstance().trackEvent(null, "first_quartile");
                    firstQuartileSent = true;
                }
                if (percent > 0.5 && !midpointSent) {
                    //视频播放到1/2
                    VideoAdController.getInstance().reportEvent("midpoint");
                    SaProxyRegistry.getInstance().trackEvent(null, "mid");
                    midpointSent = true;
                }
                if (percent > 0.75 && !thirdQuartileSent) {
                    //视频播放到3/4
                    VideoAdController.getInstance().reportEvent("thirdQuartile");
                    SaProxyRegistry.getInstance().trackEvent(null, "third_quartile");
                    thirdQuartileSent = true;
                }
            }

            @Override
            public void onVideoProgress(String url, float current) {
            }

            @Override
            public void onVideoComplete(String url, float current, Bitmap lastFrame) {
                if (listener != null) {
                    listener.onVideoComplete(url, current, lastFrame);
                }
                showEndCard();
            }

            @Override
            public void onVideoPlaying() {
                closeEnabled = false;
                if (listener != null) {
                    listener.onVideoPlaying();
                }

            }
        });
    }

    private void setupClickListeners() {
        // Reported once per creation, and only after onCreate has confirmed an ad exists.
        VideoAdController.getInstance().reportEvent("creativeView");
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
    }

    private void initViews() {

        //注册Activity
        VideoAdController.getInstance().bindActivity(this);

        adSource = VideoAdController.getInstance().getRewardedVideoAd();
        // With no ad this returns before any view lookup, so every view field stays null; onCreate
        // checks adSource next and finishes.
        if (adSource == null) {
            if (listener != null) {
                listener.onVideoError(-1, "ad source error");
            }
            return;
        }

        endCardImage = findViewById(R.id.d);
        closeButton = findViewById(R.id.z);
        videoPlayView = findViewById(R.id.g);
        muteButton = findViewById(R.id.B);
        ViewStub viewStub = findViewById(R.id.x);
        countdownView = findViewById(R.id.A);

        // Runs after the lookups because it attaches listeners to those views.
        setupPlayer();
    }

    private void setupPlayer() {
        endCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoAdController.getInstance().onAdClick();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoAdController.getInstance().close();
                VideoAdController.getInstance().reportEvent("close");
            }
        });

        setupVideoListener();

        // 19 dp is converted to pixels for the current screen density.
        countdownView.setRadius((int) DensityUtils.dpToPx(this, 19.0));
        countdownView.setCountdownMode(0);

        // If parsing throws, duration stays empty and the countdown gets 0.
        String duration = "";
        String materialDuration = VideoAdController.getInstance().getRewardedVideoAd().getMaterial().getDuration();
        try {
            duration = String.valueOf(DurationParser.parseDuration(materialDuration));
        } catch (Exception e) {
            e.printStackTrace();
        }
        countdownView.setDuration(TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration));

        String videoUrl = VideoAdController.getInstance().getRewardedVideoAd().getMaterial().getVideoUrl();
        // The player gets the local cached path for the video URL, and the path is logged first.
        String videoPath = CacheManager.getInstance().getCachedPath(this, videoUrl);
        Logger.log("AdShowActivity", "getConfig=====>videoPath:" + videoPath);
        videoPlayView.setupVideoView(videoPath);
    }

    private void showEndCard() {
        // Runs on completion and on playback error alike, so complete and finish are reported in
        // both cases.
        VideoAdController.getInstance().reportEvent("complete");
        SaProxyRegistry.getInstance().trackEvent(adSource == null ? "" : adSource.getPlacementId(), "finish");
        AdPlacementManager.getInstance().warmUpBanner(RewardedVideoActivity.this, VideoAdController.getInstance().getRewardedVideoAd().getPlacementId());
        // The back key can close from here on, even if no end-card image turns out to be
        // available.
        closeEnabled = true;

        String endcardsrc = null;
        // Landscape prefers the web (landscape) end card and falls back to the native (portrait)
        // one. Portrait reverses that order.
        if (orientation == 0) {
            //横屏优先endcardimg
            endcardsrc = VideoAdController.getInstance().getRewardedVideoAd().getMaterial().getWebImageUrl();
            if (endcardsrc == null && VideoAdController.getInstance().getRewardedVideoAd().getMaterial().getNativeImageUrl() != null) {
                endcardsrc = VideoAdController.getInstance().getRewardedVideoAd().getMaterial().getNativeImageUrl();
            }
        } else {
            endcardsrc = VideoAdController.getInstance().getRewardedVideoAd().getMaterial().getNativeImageUrl();
            if (endcardsrc == null && VideoAdController.getInstance().getRewardedVideoAd().getMaterial().getWebImageUrl() != null) {
                endcardsrc = VideoAdController.getInstance().getRewardedVideoAd().getMaterial().getWebImageUrl();
            }
        }
        String endcardpath = null;
        if (!TextUtils.isEmpty(endcardsrc)) {
            endcardpath = CacheManager.getInstance().getCachedPath(this, endcardsrc);
        }
        Logger.log("AdShowActivity", "endcardsrc ------ " + endcardpath);
        // Without a non-empty cached path, none of the view changes or end-card events below
        // happen; only the close permission set above remains.
        if (!TextUtils.isEmpty(endcardpath)) {
            GlideUtils.with(this).load(endcardpath != null ? endcardpath : endcardsrc).into(endCardImage);
            // Swaps the video controls for the end card: the image and close button are shown, and
            // mute and countdown are hidden.
            endCardImage.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
            countdownView.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            if (skipView != null) {
                ((View) skipView.getParent()).setVisibility(View.GONE);
            }
            VideoAdController.getInstance().reportEvent("creativeEndCardView");
            SaProxyRegistry.getInstance().trackEvent(adSource == null ? null : adSource.getPlacementId(), "endcard_show");
        }
    }

    private void toggleMute() {
        // The branch follows the flag before it flips. Starting from true, the first tap mutes and
        // stores false, and the second unmutes and stores true.
        if (muted) {
            muteButton.setBackgroundResource(R.drawable.c);
            videoPlayView.mute();
            VideoAdController.getInstance().reportEvent("mute");
        } else {
            muteButton.setBackgroundResource(R.drawable.d);
            videoPlayView.unmute();
            VideoAdController.getInstance().reportEvent("unmute");
        }

        muted = !muted;
    }

    /**
     * Sets the listener that the player callbacks and initViews forward to; null turns forwarding
     * off.
     */
    public void setListener(VideoPlayListener listener) {
        this.listener = listener;
    }

    public void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE); //设置为无标题模式
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //设置为无状态栏模式
        // Read from the controller before the layout exists; 1 requests portrait and any other
        // value landscape.
        orientation = VideoAdController.getInstance().getOrientation();
        Logger.log("AdShowActivity", "initView -- -- - orientatiaon:" + orientation);
        setRequestedOrientation(orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //根据方向设置横竖屏
    }
}
