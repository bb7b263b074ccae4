/*
 * Swaps the base close button for a countdown view that acts as the close control only after it
 * finishes. The countdown is built paused in onCreate and started on the first impression. It
 * pauses in onPause and resumes in onResume while unfinished. The reward is decided in onClose: a
 * finished countdown gives finish, reward and close, anything else gives close only.
 */
package com.talvirio.sdk.ads.dsp;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.videoplay.media.VideoTimeCountdownView;
import com.talvirio.sdk.bidding.BiddingManager;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;

/**
 * DSP HTML rewarded ad. Once the page is shown a countdown of REWARD_SECONDS runs (held while the
 * screen is paused); only after it may the ad be closed, and that close earns the reward. Events
 * go to BiddingManager's rewarded listener of the placement, whose start counts the show toward
 * the daily DSP reward limit.
 */
public class DspRewardShowActivity extends DspShowActivity {
    /** Seconds the ad must stay on screen before it can be closed with the reward. */
    static final int REWARD_SECONDS = 15;

    private VideoTimeCountdownView countdownView;
    /**
     * Guards against a second reward even if onClose were reached again.
     */
    private boolean rewarded = false;

    private OnRewardedVideoShowListener listener() {
        return BiddingManager.getInstance().getRewardedListener(placementId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate closes the screen when the html is empty; the countdown is then never
        // built.
        if (isFinishing() || closeButton == null) {
            return;
        }
        // The base button stays in the layout but hidden; the countdown takes its corner with the
        // same margins.
        closeButton.setVisibility(View.GONE);
        countdownView = new VideoTimeCountdownView(this);
        countdownView.setCountdownMode(1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(20, 20, 20, 20);
        ((ViewGroup) closeButton.getParent()).addView(countdownView, params);
        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while counting do nothing, because isCloseable follows the countdown.
                if (isCloseable()) {
                    close();
                }
            }
        });
        // Starts paused, so no time runs before the page has loaded.
        countdownView.pause();
    }

    @Override
    protected void onImpression() {
        if (countdownView != null) {
            // The duration is set only here, and the base sends impression once, so the 15 seconds
            // count from page load.
            countdownView.setDuration(REWARD_SECONDS);
            countdownView.resume();
        }
        OnRewardedVideoShowListener listener = listener();
        if (listener != null) {
            // Start and playing are both sent on the same impression.
            listener.onRewardedVideoStart();
            listener.onRewardedVideoPlaying();
        }
    }

    @Override
    protected void onClick() {
        OnRewardedVideoShowListener listener = listener();
        if (listener != null) {
            listener.onRewardedVideoClick();
        }
    }

    @Override
    protected void onError(int code, String message) {
        OnRewardedVideoShowListener listener = listener();
        if (listener != null) {
            listener.onRewardedVideoError(code, message);
        }
    }

    @Override
    protected boolean isCloseable() {
        // Without a countdown (the build was skipped), the screen is closeable at once.
        return countdownView == null || countdownView.isFinished();
    }

    @Override
    protected void onClose() {
        OnRewardedVideoShowListener listener = listener();
        // A close that bypasses isCloseable, such as the JS bridge or onDestroy before the
        // countdown ends, reports only close.
        if (countdownView != null && countdownView.isFinished() && !rewarded) {
            rewarded = true;
            if (listener != null) {
                listener.onRewardedVideoFinish();
                // If the listener is absent, the reward is still marked given and is not offered
                // again.
                listener.onRewardedVideoRewarded(rewardOf(placementId));
            }
        }
        // Close is always reported last, after any finish and reward.
        if (listener != null) {
            listener.onRewardedVideoClose();
        }
    }

    private static String rewardOf(String placementId) {
        PlacementEntity placement = AdPlacementManager.getInstance().getPlacement(placementId);
        // The amount from the placement config, as a string; an unknown placement gives an empty
        // string.
        return placement == null ? "" : String.valueOf(placement.getRewardAmount());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps time spent in the background from counting toward the reward.
        if (countdownView != null) {
            countdownView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finished countdown is not resumed.
        if (countdownView != null && !countdownView.isFinished()) {
            countdownView.resume();
        }
    }
}
