/*
 * Contract for audio ads with two listener phases: loading reports to AudioAdListener and playback
 * to AudioAdListener2. Availability, pause and resume act on an ad id.
 */
package com.talvirio.sdk.ads.mediation.capability;

import android.content.Context;

import com.talvirio.sdk.core.ad.AudioAd;
import com.talvirio.sdk.core.listener.AudioAdListener;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.export.entity.AdSize;

/**
 * An adapter that loads, plays, pauses and resumes audio ads.
 */
public interface AudioAdCapable {

    void loadAudioAd(Context context, String placementId, String sourceId, String adId, AdUnitEntity adUnit, AdSize adSize, AudioAdListener listener);

    boolean isAudioAdAvailable(String adId);

    void showAudioAd(Context context, AudioAd audioAd, AudioAdListener2 listener);

    /**
     * Pause and resume address the ad by id rather than by the AudioAd object.
     */
    void pauseAudioAd(String adId);

    void resumeAudioAd(String adId);
}
