package com.talvirio.sdk.agreement.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvirio.sdk.agreement.vast.h.VastMediaPlayer;
import com.talvirio.sdk.agreement.vast.h.VastMediaPlayerListener;
import com.talvirio.sdk.agreement.vast.ui.CloseButton;
import com.talvirio.sdk.agreement.vast.ui.CycleProcessingView;
import com.talvirio.sdk.agreement.vast.ui.VastPlayerActivity;
import com.talvirio.sdk.agreement.vast.ui.VideoPlayListener;
import com.talvirio.sdk.agreement.vast.ui.VideoPlayView;
import com.talvirio.sdk.manager.AdCallback;
import com.talvirio.sdk.manager.AgreementManager;
import com.talvirio.sdk.manager.util.GlideUtils;
import com.talvirio.sdk.manager.util.UrlHandler;

import java.util.ArrayList;

/**
 * Drives playback of one VAST ad, either as a view tree from createView or through a
 * VastMediaPlayer from start. The impression and quartile flags are never reset, so one instance
 * reports each of them at most once; use a new instance for each ad.
 */
public class VastPlayerController {
    private VastMediaPlayer mediaPlayer = null;
    private VideoPlayView videoView = null;
    private CycleProcessingView loadingView;
    private ImageView endCardView = null;
    private AdInfo2 adInfo;
    private boolean impressionSent = false;
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;

    /**
     * Needs adInfo and its media file to be set first; createView assigns adInfo before this runs.
     * The view is also kept in videoView so that pause and resume can reach it.
     */
    private VideoPlayView createVideoView(final Context context) {
        String videoUrl = adInfo.getMediaFile().getUrl();
        videoView = new VideoPlayView(context);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("VastPlayerController", "click video");
                openClickThrough(context);
                notifyAdEvent("click_video");
            }
        });
        videoView.setOnVideoPlayListener(new VideoPlayListener() {
            @Override
            public void onVideoFinished(String videoPath, float currentDuration, Bitmap bitmap) {
                Log.e("VastPlayerController", "onVideoFinished videoUrl:" + videoPath + ",duration:" + currentDuration);
                // 'complete' is tracked before the end card is shown, so it is still sent when the
                // ad has no end card.
                VastTracker.getInstance().trackEvent("complete", adInfo);
                notifyComplete();
                showEndCard();
            }

            @Override
            public void onVideoPaused(String videoPath, float currentDuration) {
                Log.e("VastPlayerController", "onVideoPaused videoUrl:" + videoPath + ",position:" + currentDuration);
            }

            @Override
            public void onVideoProcessChanged(float current, float total) {
                Log.e("VastPlayerController", "onVideoProcessChanged position:" + current + ",duration:" + total);
                trackProgress(current, total);
            }

            @Override
            public void onVideoError(int what, String message) {
                Log.e("VastPlayerController", "onVideoError code:" + what + ",message:" + message);
                notifyError(what, message);
                // Playback stops before the end card is revealed, so the failed video does not
                // keep running under it.
                videoView.stopVideo();
                showEndCard();
            }

            @Override
            public void onVideoPlaying() {
                Log.e("VastPlayerController", "onVideoPlaying");
            }

            @Override
            public void onVideoStart() {
                Log.e("VastPlayerController", "onVideoStart");
                // The spinner stays up until playback actually starts, not just until the view is
                // set up.
                hideLoadingView();

                // Only the onImpression callback is deduplicated, through impressionSent; these
                // tracker calls run on every start.
                VastTracker.getInstance().trackEvent("start", adInfo);
                VastTracker.getInstance().trackImpression(adInfo);

                notifyImpression();
            }
        });
        videoView.setupVideoView(videoUrl);
        return videoView;
    }

    /**
     * endCardView stays null when the ad has no usable first companion image. Then nothing is
     * shown and no end-card callback fires.
     */
    private void showEndCard() {
        if (endCardView != null) {
            notifyEndCardShown();
            endCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The checks use strict greater-than: at 30 of 100, 0.30 passes only the 0.25 check. A jump
     * from 0.2 to 0.8 fires all three in one call. With total 0, a positive current gives Infinity
     * and fires all three, while 0 of 0 gives NaN and fires none.
     */
    private void trackProgress(float current, float total) {
        double currentPercent = current / total;
        if (currentPercent > 0.25 && !firstQuartileSent) {
            VastTracker.getInstance().trackEvent("firstQuartile", adInfo);
            firstQuartileSent = true;
        }
        if (currentPercent > 0.50 && !midpointSent) {
            VastTracker.getInstance().trackEvent("midpoint", adInfo);
            midpointSent = true;
        }
        if (currentPercent > 0.75 && !thirdQuartileSent) {
            VastTracker.getInstance().trackEvent("thirdQuartile", adInfo);
            thirdQuartileSent = true;
        }
    }

    private void addCloseButton(final Context context, RelativeLayout parent) {
        CloseButton closeButton = new CloseButton(context);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnParams.setMargins(10, 10, 10, 10);
        // The context must be an Activity, or the cast throws on click. This only finishes the
        // Activity; close reporting happens in release.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).finish();

            }
        });
        parent.addView(closeButton, btnParams);
    }

    private void addEndCard(final Context context, RelativeLayout parent) {
        RelativeLayout.LayoutParams endCardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Only the first companion is used. A null list, an empty list or a null first entry means
        // no end card.
        if (adInfo.getCompanions() == null || adInfo.getCompanions().size() <= 0 || adInfo.getCompanions().get(0) == null) {
            return;
        }
        String endCardUrl = adInfo.getCompanions().get(0).getImageUrl();
        if (TextUtils.isEmpty(endCardUrl)) {
            return;
        }
        endCardView = new ImageView(context);
        // Hidden until playback finishes or fails, when showEndCard makes it visible.
        endCardView.setVisibility(View.GONE);
        endCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("VastPlayerController", "click end card");
                openClickThrough(context);
                notifyAdEvent("click_endcard");
            }
        });
        GlideUtils.with(context).load(endCardUrl).into(endCardView);
        // Added after the video view, so when visible it covers the video.
        parent.addView(endCardView, endCardParams);
    }

    private void addLoadingView(final Context context, RelativeLayout parent) {
        loadingView = new CycleProcessingView(context);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(loadingView, loadingParams);
        // Spins from the moment it is added until onVideoStart hides it.
        loadingView.startLoading();
    }

    private void addVideoView(final Context context, RelativeLayout parent) {
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(createVideoView(context), videoParams);
    }

    /**
     * Clicks on the video and on the end card both reach onAdClick, and the label tells which one
     * was tapped. Like the other notify methods, this drops the event silently if adInfo is null,
     * the ad id (the key AgreementManager keeps the listener under) is empty or no listener is
     * registered.
     */
    private void notifyAdEvent(String action) {
        if (adInfo == null) {
            return;
        }
        String adId = adInfo.getAdId();
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        AdCallback adCallback = AgreementManager.getInstance().getListener(adId);
        if (adCallback != null) {
            adCallback.onAdClick(action);
        }
    }

    private void notifyClose() {
        if (adInfo == null) {
            return;
        }
        String adId = adInfo.getAdId();
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        // Unlike the playback events, 'close' is tracked only when an ad id exists.
        VastTracker.getInstance().trackEvent("close", adInfo);
        AdCallback adCallback = AgreementManager.getInstance().getListener(adId);
        if (adCallback != null) {
            adCallback.onClose();
        }
    }

    private void notifyEndCardShown() {
        if (adInfo == null) {
            return;
        }
        String adId = adInfo.getAdId();
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        AdCallback adCallback = AgreementManager.getInstance().getListener(adId);
        if (adCallback != null) {
            adCallback.onEndCardShow();
        }
    }

    private void notifyImpression() {
        if (adInfo == null) {
            return;
        }
        // impressionSent is set only after the id check passes, so an empty id does not use up the
        // one-time callback.
        if (impressionSent) {
            return;
        }
        String adId = adInfo.getAdId();
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        impressionSent = true;
        AdCallback adCallback = AgreementManager.getInstance().getListener(adId);
        if (adCallback != null) {
            adCallback.onImpression();
        }
    }

    private void notifyComplete() {
        if (adInfo == null) {
            return;
        }
        String adId = adInfo.getAdId();
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        AdCallback adCallback = AgreementManager.getInstance().getListener(adId);
        if (adCallback != null) {
            adCallback.onAdComplete();
        }
    }

    private void notifyError(int code, String message) {
        if (adInfo == null) {
            return;
        }
        String adId = adInfo.getAdId();
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        AdCallback adCallback = AgreementManager.getInstance().getListener(adId);
        if (adCallback != null) {
            adCallback.onAdFailed(code, message);
        }
    }

    private void hideLoadingView() {
        if (null != loadingView) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
        }
    }

    private void openClickThrough(final Context context) {
        try {
            if (adInfo == null) {
                return;
            }
            String clickUrl = adInfo.getClickUrl();
            if (TextUtils.isEmpty(clickUrl)) {
                // Falls back to the first companion's click URL when the ad has none of its own. A
                // null first entry makes this throw; the catch below absorbs it and no URL is
                // opened.
                ArrayList<VastCompanion> companions = adInfo.getCompanions();
                if (companions != null && companions.size() > 0) {
                    clickUrl = companions.get(0).getClickUrl();
                }
            }
            if (TextUtils.isEmpty(clickUrl)) {
                return;
            }
            // The outcome of opening the URL is only logged. handleClick follows redirects over
            // the network, so it runs off the main thread.
            final String targetUrl = clickUrl;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UrlHandler.handleClick(context, new OpenUrlCallback() {
                        @Override
                        public void onOpenSuccess() {
                            Log.e("VastPlayerController", "do open url success");
                        }

                        @Override
                        public void onOpenFailed(int code, String failReason) {
                            Log.e("VastPlayerController", "do open url failed code:" + code + ",message:" + failReason);
                        }
                    }, 10, targetUrl);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This path builds no views. Completion sends close right after complete because there is no
     * end card or close button here. Unlike the view path, pauses are tracked.
     */
    private void startMediaPlayer(final Context context) {
        String videoUrl = adInfo.getMediaFile().getUrl();
        mediaPlayer = new VastMediaPlayer();
        mediaPlayer.init(context, videoUrl, null);

        mediaPlayer.setPlayerListener(new VastMediaPlayerListener() {
            @Override
            public void onPrepared() {

            }

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

            }

            @Override
            public void onComplete(String videoPath, float currentDuration) {
                VastTracker.getInstance().trackEvent("complete", adInfo);
                notifyComplete();
                notifyClose();
            }

            @Override
            public void onError(int code, String message) {
                notifyError(code, message);
            }

            @Override
            public void onStart() {
                VastTracker.getInstance().trackEvent("start", adInfo);
                VastTracker.getInstance().trackImpression(adInfo);
                notifyImpression();
            }

            @Override
            public void onPause(String videoPath, float currentDuration) {
                VastTracker.getInstance().trackEvent("pause", adInfo);
            }

            @Override
            public void onProgress(float current, float total) {
                trackProgress(current, total);
            }
        });
    }

    /**
     * adInfo must be assigned before startMediaPlayer reads its media file.
     */
    public void start(final Context context, AdInfo2 adInfo) {
        this.adInfo = adInfo;
        startMediaPlayer(context);
    }

    /**
     * Stops the video view and sends close to both the tracker and the listener on every call, so
     * call it once per ad.
     */
    public void release() {
        Log.e("VastPlayerController", "release video player activity");
        if (videoView != null) {
            videoView.stopVideo();
        }
        notifyClose();
    }

    /**
     * Forwards to whichever player exists. Before createView or start, both are null and this does
     * nothing.
     */
    public void pause() {
        if (videoView != null) {
            videoView.pauseVideo();
        }
        if (mediaPlayer != null) {
            mediaPlayer.pauseVideo();
        }
    }

    public void openVideoActivity(Context context, String agreementId) {
        Intent intent = new Intent(context, VastPlayerActivity.class);
        // The agreement id travels under the extra key "createId".
        intent.putExtra("createId", agreementId);
        // Needed when the context is not an Activity, for example the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Views added later draw above earlier ones, so the close button, added last, stays tappable
     * over the end card. Any exception returns null, so callers must handle a null view.
     */
    public View createView(final Context context, AdInfo2 adInfo) {
        try {
            this.adInfo = adInfo;
            RelativeLayout parent = new RelativeLayout(context);
            parent.setBackgroundColor(Color.BLACK);
            addLoadingView(context, parent);
            addVideoView(context, parent);
            addEndCard(context, parent);
            addCloseButton(context, parent);
            return parent;
        } catch (Exception e) {
        }
        return null;
    }

    public void resume() {
        if (videoView != null) {
            videoView.resumeVideo();
        }
        if (mediaPlayer != null) {
            mediaPlayer.resumeVideo();
        }
    }
}
