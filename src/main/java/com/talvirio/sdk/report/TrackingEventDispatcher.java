/*
 * Copies the tracker URL lists from a map keyed by event name into the matching setters of an
 * AdMaterial, one setter per known event name.
 */
package com.talvirio.sdk.report;

import com.talvirio.sdk.core.model.AdMaterial;

import java.util.ArrayList;
import java.util.Map;

public class TrackingEventDispatcher {

    public static void dispatchTrackingEvents(AdMaterial adMaterial, Map<String, ArrayList<String>> trackingEvents) {
        // A null or empty map leaves the material untouched. adMaterial is not checked, so a
        // non-empty map with a null material throws at the first matched key.
        if (trackingEvents == null || trackingEvents.size() == 0) {
            return;
        }
        // Each key sets only its own tracker list, so iteration order does not matter. Event names
        // that the map lacks leave the existing lists on the material unchanged.
        for (String eventName : trackingEvents.keySet()) {
            // Names are matched exactly, with case: "Start" or an unlisted name such as "progress"
            // is skipped. A null key throws here, because switching on a null String fails.
            switch (eventName) {
                case "creativeView":
                    // The list stored in the map for this name is passed to the setter as it
                    // stands, so a null value reaches the setter too.
                    adMaterial.setCreativeViewTrackers(trackingEvents.get(eventName));
                    break;
                case "acceptInvitation":
                    adMaterial.setAcceptInvitationTrackers(trackingEvents.get(eventName));
                    break;
                case "close":
                    adMaterial.setCloseTrackers(trackingEvents.get(eventName));
                    break;
                case "complete":
                    adMaterial.setCompleteTrackers(trackingEvents.get(eventName));
                    break;
                case "collapse":
                    adMaterial.setCollapseTrackers(trackingEvents.get(eventName));
                    break;
                case "unmute":
                    adMaterial.setUnmuteTrackers(trackingEvents.get(eventName));
                    break;
                // A map such as {"start": [a], "skip": [b]} sets only the start and skip lists and
                // skips every other case.
                case "start":
                    adMaterial.setStartTrackers(trackingEvents.get(eventName));
                    break;
                case "rewind":
                    adMaterial.setRewindTrackers(trackingEvents.get(eventName));
                    break;
                case "resume":
                    adMaterial.setResumeTrackers(trackingEvents.get(eventName));
                    break;
                case "pause":
                    adMaterial.setPauseTrackers(trackingEvents.get(eventName));
                    break;
                case "mute":
                    adMaterial.setMuteTrackers(trackingEvents.get(eventName));
                    break;
                case "midpoint":
                    adMaterial.setMidpointTrackers(trackingEvents.get(eventName));
                    break;
                case "fullscreen":
                    adMaterial.setFullscreenTrackers(trackingEvents.get(eventName));
                    break;
                case "firstQuartile":
                    adMaterial.setFirstQuartileTrackers(trackingEvents.get(eventName));
                    break;
                case "expand":
                    adMaterial.setExpandTrackers(trackingEvents.get(eventName));
                    break;
                case "engagedView":
                    adMaterial.setEngagedViewTrackers(trackingEvents.get(eventName));
                    break;
                case "thirdQuartile":
                    adMaterial.setThirdQuartileTrackers(trackingEvents.get(eventName));
                    break;
                case "skip":
                    adMaterial.setSkipTrackers(trackingEvents.get(eventName));
                    break;
            }
        }
    }
}
