/*
 * Checks VastParser and AgreementManager.loadAgreement against one fixed VAST 3.0 inline document,
 * which is used directly and in altered copies. Each parse takes the requested ImageSize, which
 * decides which media file becomes the best one. It also takes an optional earlier AdInfo2 that
 * the new document is merged into. The wrapper case calls the same parser twice and passes the
 * first result back in, so trackers from both documents build up on one ad object. The last test
 * runs the asynchronous load and checks the order of listener callbacks.
 */
package com.talvirio.sdk.agreement.vast;

import static com.talvirio.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talvirio.sdk.manager.AgreementManager;
import com.talvirio.sdk.manager.AgreementParseListener;
import com.talvirio.sdk.manager.ImageSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * Inline ad with two impressions, one start and one complete tracker, a click-through, one
     * click tracker and two mp4 files of 1280x720 and 640x360. Other tests extend it by replacing
     * the closing Creative and Creatives tags, so that exact text must stay in this string.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad id=\"1\"><InLine>"
            + "<AdSystem>Test</AdSystem><AdTitle>Title</AdTitle>"
            + "<Impression><![CDATA[http://127.0.0.1/imp1]]></Impression>"
            + "<Impression><![CDATA[http://127.0.0.1/imp2]]></Impression>"
            + "<Creatives><Creative><Linear><Duration>00:00:15</Duration>"
            + "<TrackingEvents>"
            + "<Tracking event=\"start\"><![CDATA[http://127.0.0.1/start]]></Tracking>"
            + "<Tracking event=\"complete\"><![CDATA[http://127.0.0.1/complete]]></Tracking>"
            + "</TrackingEvents>"
            + "<VideoClicks><ClickThrough><![CDATA[http://127.0.0.1/click]]></ClickThrough>"
            + "<ClickTracking><![CDATA[http://127.0.0.1/clicktrack]]></ClickTracking></VideoClicks>"
            + "<MediaFiles>"
            + "<MediaFile type=\"video/mp4\" width=\"1280\" height=\"720\" bitrate=\"2000\"><![CDATA[http://127.0.0.1/big.mp4]]></MediaFile>"
            + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"800\"><![CDATA[http://127.0.0.1/small.mp4]]></MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Test
    public void parsesInlineAdWithBestMediaFileTrackersAndClick() throws Exception {
        // A null second argument means there is no earlier ad to merge into. The larger file has
        // the higher bitrate, 2000 against 800, yet the 640x360 request makes the smaller file the
        // best one.
        AdInfo2 ad = new VastParser().parseString(new ImageSize(640, 360), null, VAST);

        // the player plays the media file whose size matches the request best
        assertEquals("http://127.0.0.1/small.mp4", ad.getMediaFile().getUrl());
        // Both files stay listed even though only one is chosen as best.
        assertEquals(2, ad.getMediaFiles().size());
        // Impressions keep the order they have in the document.
        assertEquals(Arrays.asList("http://127.0.0.1/imp1", "http://127.0.0.1/imp2"), ad.getImpressions());
        assertEquals("http://127.0.0.1/click", ad.getClickUrl());
        assertEquals(Arrays.asList("http://127.0.0.1/clicktrack"), ad.getClickTrackings());
        // Tracking URLs are grouped into lists keyed by their event attribute.
        assertEquals(Arrays.asList("http://127.0.0.1/start"), ad.getTrackingEvents().get("start"));
        assertEquals(Arrays.asList("http://127.0.0.1/complete"), ad.getTrackingEvents().get("complete"));
        // The duration is kept as the raw HH:MM:SS text rather than turned into a number.
        assertEquals("00:00:15", ad.getDuration());
        assertFalse(ad.isWrapper());
    }

    @Test
    public void wrapperChainKeepsEachTrackerOnceAndReadsTheCompanionImageInsideALink() throws Exception {
        // Wrapper with its own impression, its own click tracker and a tag URI for the next
        // document, and no media files.
        String wrapper = "<VAST version=\"3.0\"><Ad id=\"w\"><Wrapper><AdSystem>Net</AdSystem>"
                + "<VASTAdTagURI><![CDATA[http://127.0.0.1/inline]]></VASTAdTagURI>"
                + "<Impression><![CDATA[http://127.0.0.1/wimp]]></Impression>"
                + "<Creatives><Creative><Linear><VideoClicks>"
                + "<ClickTracking><![CDATA[http://127.0.0.1/wclick]]></ClickTracking>"
                + "</VideoClicks></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
        // Adds a second Creative whose companion HTML wraps the img in an anchor. The expected
        // image URL is the img src, not the anchor href.
        String inline = VAST.replace("</Creative></Creatives>", "</Creative><Creative><CompanionAds>"
                + "<Companion width=\"300\" height=\"250\"><HTMLResource><![CDATA["
                + "<a href=\"http://127.0.0.1/land\"><img src=\"http://127.0.0.1/end.png\"></a>"
                + "]]></HTMLResource></Companion></CompanionAds></Creative></Creatives>");
        // One parser instance serves both documents.
        VastParser parser = new VastParser();
        // as the load task follows a wrapper: the next document is parsed into the wrapper's ad
        AdInfo2 ad = parser.parseString(new ImageSize(640, 360), null, wrapper);
        assertEquals("http://127.0.0.1/inline", ad.getWrapperUrl());
        // The wrapper's result goes back in as the ad to merge into, and the inline text is given
        // as a UTF-8 byte stream.
        ad = parser.parseStream(new ImageSize(640, 360), ad, new ByteArrayInputStream(inline.getBytes("UTF-8")));

        assertFalse(ad.isWrapper());
        // Wrapper trackers come first, then the inline ones, each exactly once: wimp, imp1, imp2
        // makes three entries with no repeats.
        assertEquals(Arrays.asList("http://127.0.0.1/wimp", "http://127.0.0.1/imp1", "http://127.0.0.1/imp2"), ad.getImpressions());
        // The same merge rule holds for click trackers: wrapper first, then inline.
        assertEquals(Arrays.asList("http://127.0.0.1/wclick", "http://127.0.0.1/clicktrack"), ad.getClickTrackings());
        assertEquals("http://127.0.0.1/end.png", ad.getBestCompanion().getImageUrl());
    }

    @Test
    public void adWithTwoLinearCreativesListsEachMediaFileOnceAndReadsAnUpperCaseCompanionImage() throws Exception {
        // Appends a second Linear creative with a 320x180 file, plus a companion whose HTML uses
        // upper-case IMG and SRC.
        String vast = VAST.replace("</Creative></Creatives>", "</Creative><Creative><Linear>"
                + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"320\" height=\"180\">"
                + "<![CDATA[http://127.0.0.1/tiny.mp4]]></MediaFile></MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\"><HTMLResource><![CDATA["
                + "<IMG SRC=\"http://127.0.0.1/END.PNG\" WIDTH=\"300\">"
                + "]]></HTMLResource></Companion></CompanionAds></Creative></Creatives>");
        AdInfo2 ad = new VastParser().parseString(new ImageSize(640, 360), null, vast);

        // Three files: the two from the first creative plus the 320x180 one, each listed once.
        assertEquals(3, ad.getMediaFiles().size());
        // A smaller extra file does not move the choice away from the exact 640x360 match.
        assertEquals("http://127.0.0.1/small.mp4", ad.getMediaFile().getUrl());
        // The image URL keeps its upper case, while the upper-case tag and attribute are still
        // recognised.
        assertEquals("http://127.0.0.1/END.PNG", ad.getBestCompanion().getImageUrl());
    }

    @Test
    public void loadingAnAdReportsItsStartThenItsResult() throws Exception {
        // Records callback names in the order they arrive, so both order and count can be checked.
        final List<String> events = new ArrayList<>();
        // loadAgreement takes the VAST text itself and reports the outcome only through the
        // listener.
        AgreementManager.getInstance().loadAgreement(new ImageSize(640, 360), VAST, new AgreementParseListener() {
            @Override
            public void onParseStart() {
                events.add("start");
            }

            @Override
            public void onParseSuccess(AdInfo2 ad) {
                events.add("success " + ad.getClickUrl());
            }

            @Override
            public void onParseFailed() {
                events.add("failed");
            }

            @Override
            public void onParseCancelled() {
                events.add("cancelled");
            }
        });
        // Stops waiting once two events are in or a failure shows up, so a failed load ends the
        // wait early.
        waitFor(() -> events.size() == 2 || events.contains("failed"));

        // Exactly start, then success; the click URL shows the parsed ad reached the listener.
        assertEquals(Arrays.asList("start", "success http://127.0.0.1/click"), events);
    }
}
