/*
 * Turns a VAST XML document into an AdInfo2 and picks, from its media files and companions, the
 * ones whose size best fits a requested ImageSize. parseStream walks the document with a pull
 * parser. It collects ad text, impression and click-tracking URLs, linear tracking events, media
 * files and companions, and writes them onto the ad at matching end tags. Each media file and
 * closed companion is ranked as soon as it is read, by chooseBestMediaFile or chooseBestCompanion,
 * and the winner so far is kept on the ad. Once parsing ends, extractImageUrl derives an image URL
 * for the best companion, which may open a network connection. Passing an ad from an earlier parse
 * merges this document's data into it, and the earlier winners compete with the new ones.
 */
package com.talvirio.sdk.agreement.vast;

import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.manager.ImageSize;
import com.talvirio.sdk.manager.util.ListUtils;
import com.talvirio.sdk.manager.util.MapUtils;
import com.talvirio.sdk.manager.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parse the Vast configuration file into an entity object
 */
public class VastParser {
    /**
     * Finds an image URL for the best companion only, and leaves any image URL it already has. The
     * static resource is used when isImageUrl accepts it. Otherwise the first src attribute is cut
     * out of the HTML resource. With no HTML resource, or no matching tag, the companion is left
     * unchanged.
     */
    private void extractImageUrl(AdInfo2 ad) {
        VastCompanion vc = ad.getBestCompanion();
        if (vc == null) {
            return;
        }
        String imageUrl = vc.getImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            return;
        }
        String src = vc.getHtmlResource();
        String staticResource = vc.getStaticResource();
        // The static resource takes priority over the HTML resource, but only when it passes
        // isImageUrl. A non-image static resource falls through to the HTML parsing below.
        if (!TextUtils.isEmpty(staticResource) && isImageUrl(staticResource)) {
            vc.setImageUrl(staticResource);
            return;
        }
        if (TextUtils.isEmpty(src)) {
            return;
        }
        String imgUrl;
        // The upper-case and lower-case markers are searched anywhere in the HTML. The offset 10
        // is the length of either marker, so the URL runs from just after the opening quote to the
        // next quote.
        if (src.indexOf("<IMG SRC=\"") != -1) {
            int start = src.indexOf("<IMG SRC=\"");
            int end = src.indexOf("\"", start + 10);
            imgUrl = src.substring(start + 10, end);
        } else if (src.indexOf("<img src=\"") != -1) {
            int start = src.indexOf("<img src=\"");
            int end = src.indexOf("\"", start + 10);
            imgUrl = src.substring(start + 10, end);
        } else if (src.startsWith("<IMG ") || src.startsWith("<img ")) {
            String regex = src.startsWith("<IMG ") ? "SRC=\"(.*?)\"" : "src=\"(.*?)\"";
            List<String> matches = StringUtils.findAllGroups(src, regex);
            if (matches.isEmpty()) {
                return;
            }
            imgUrl = matches.get(0);
        } else {
            return;
        }
        vc.setImageUrl(imgUrl);
    }

    /**
     * Accepts a resource when .jpg or .png appears anywhere in it, with a case-sensitive match.
     * Otherwise it asks the server for the content type. A malformed URL, a failed request or a
     * non-image type returns false.
     */
    private boolean isImageUrl(String resource) {
        if (resource.contains(".jpg") || resource.contains(".png")) {
            return true;
        }
        try {
            URL url = new URL(resource);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // getContentType makes the connection to read the response headers, so this check does
            // network I/O on the thread that is parsing.
            String contentType = urlConnection.getContentType();
            if (contentType != null && contentType.startsWith("image")) {
                return true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null for null, empty or non-integer text, and trims first. " 300 " gives 300, while
     * "300px" and "" give null.
     */
    private static Integer parseIntOrNull(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Keeps on the ad the companion whose size best fits the request, using the same
     * intersection-over-union score as the media files. It runs when each Companion element
     * closes, so a companion from an earlier parse of the same ad also competes.
     */
    private void chooseBestCompanion(ImageSize requestedSize, AdInfo2 ad, VastCompanion companion) {
        VastCompanion best = ad.getBestCompanion();
        int rw = requestedSize.getWidth(), rh = requestedSize.getHeight();
        // A companion without numeric values for both width and height is never ranked.
        Integer companionWidth = parseIntOrNull(companion.getWidth());
        Integer companionHeight = parseIntOrNull(companion.getHeight());
        if (companionWidth == null || companionHeight == null) {
            return;
        }
        int cw = companionWidth, ch = companionHeight;
        // The overlap of the two rectangles when both are anchored at one corner. For a 300x250
        // request and a 728x90 companion, intersection = 300*90 = 27000 and union =
        // 75000+65520-27000 = 113520.
        long intersection = Math.min(rw, cw) * Math.min(rh, ch);
        long union = (rw * rh) + (cw * ch) - intersection;
        Integer bestWidth = best == null ? null : parseIntOrNull(best.getWidth());
        Integer bestHeight = best == null ? null : parseIntOrNull(best.getHeight());
        // With no best yet, or a best whose size does not parse, the new companion wins outright
        // and records its score for later comparisons.
        if (best == null || bestWidth == null || bestHeight == null) {
            companion.setSizeIntersection(intersection);
            companion.setSizeUnion(union);
            ad.setBestCompanion(companion);
            return;
        }
        int bw = bestWidth, bh = bestHeight;
        // Example: against a 300x250 best (score 75000/75000), the 728x90 companion gives result1
        // = 75000*27000 and result2 = 75000*113520. result1 is smaller, so the best is kept.
        if ((bw != cw) || (bh != ch)) {
            long result1 = best.getSizeUnion() * intersection;
            long result2 = best.getSizeIntersection() * union;
            // Compares the two size-match ratios intersection/union by cross-multiplying, so no
            // division happens and a zero union cannot throw. A tie replaces the best, so
            // among equal matches the later companion wins.
            if (result1 > result2 || result1 == result2) {
                companion.setSizeIntersection(intersection);
                companion.setSizeUnion(union);
                ad.setBestCompanion(companion);
            }
        } else {
            // A companion with exactly the best's dimensions never replaces it. It only fills in
            // the best's missing image URL, HTML resource and iframe resource. Its static
            // resource, click URL and trackers are not merged.
            if (best.getImageUrl() == null) {
                best.setImageUrl(companion.getImageUrl());
            }
            if (best.getHtmlResource() == null) {
                best.setHtmlResource(companion.getHtmlResource());
            }
            if (best.getIframeResource() == null) {
                best.setIframeResource(companion.getIframeResource());
            }
        }
    }

    /**
     * Keeps on the ad the media file whose size best matches the request, storing the intersection
     * in sizeIntersection and the union in sizeUnion for later comparisons.
     */
    private static void chooseBestMediaFile(ImageSize requestedSize, AdInfo2 ad, VastEvent mediaFile) {
        int requestedWidth = requestedSize.getWidth();
        int requestedHeight = requestedSize.getHeight();

        // Files without both width and height as integers are listed but never chosen.
        Integer parsedWidth = parseIntOrNull(mediaFile.getWidth());
        Integer parsedHeight = parseIntOrNull(mediaFile.getHeight());
        if (parsedWidth == null || parsedHeight == null) {
            return;
        }
        int mediaFileWidth = parsedWidth;
        int mediaFileHeight = parsedHeight;

        // When an ad from an earlier parse is passed in, its best media file competes with this
        // document's files.
        VastEvent bestMediaFile = ad.getBestMediaFile();
        // For a 640x360 request, a 1280x720 file gives intersection = 230400 and union = 921600
        // (ratio 0.25), while a 640x360 file gives both 230400 (ratio 1) and is preferred.
        long intersection = Math.min(requestedWidth, mediaFileWidth) * Math.min(requestedHeight, mediaFileHeight);
        long union = (requestedWidth * requestedHeight) + (mediaFileWidth * mediaFileHeight) - intersection;
        // The first file with a parseable size becomes the best and stores its score, which the
        // later cross-multiplied comparisons rely on.
        if (bestMediaFile == null) {
            mediaFile.setSizeIntersection(intersection);
            mediaFile.setSizeUnion(union);
            ad.setBestMediaFile(mediaFile);
            return;
        }

        Integer bestBitrate = bestMediaFile.getBitrate();
        Integer bitrate = mediaFile.getBitrate();
        // A file replaces the best when its ratio is strictly higher. On an equal ratio it wins
        // only if both bitrates are known and its own is lower. Two 640x360 files at 800 and then
        // 500 tie on size, so the 500 file replaces the first.
        if ((intersection * bestMediaFile.getSizeUnion()) > (union * bestMediaFile.getSizeIntersection()) ||
                (intersection * bestMediaFile.getSizeUnion() == (union * bestMediaFile.getSizeIntersection())
                        && bitrate != null && bestBitrate != null
                        && bitrate < bestBitrate)) {
            mediaFile.setSizeIntersection(intersection);
            mediaFile.setSizeUnion(union);
            ad.setBestMediaFile(mediaFile);
        }
    }

    /**
     * Encodes the string as UTF-8 bytes and parses those bytes with parseStream.
     */
    public AdInfo2 parseString(ImageSize requestSize, AdInfo2 ad, String vastString) throws IOException, XmlPullParserException {
        InputStream ins = new ByteArrayInputStream(vastString.getBytes("UTF-8"));
        return parseStream(requestSize, ad, ins);
    }

    /**
     * Fills the given ad, or a new one when ad is null, and returns it. List data already on a
     * passed ad is kept and the new entries are appended. Parser and I/O errors propagate to the
     * caller.
     */
    public AdInfo2 parseStream(ImageSize requestSize, AdInfo2 ad, InputStream xml) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        // A null encoding leaves it to the pull parser to detect the input encoding.
        parser.setInput(xml, null);
        int eventType = parser.getEventType();
        // create new ad object
        if (ad == null) {
            ad = new AdInfo2();
            // A random UUID without its hyphens, which is 32 hex characters.
            ad.setId(UUID.randomUUID().toString().replace("-", ""));
            ad.setImageSize(requestSize);
        }
        // The flag is reset here and set for real only at the end of an Ad element. A document
        // with no closing Ad tag therefore leaves the ad marked as not a wrapper.
        ad.setWrapper(false);
        // Working copies that start with the ad's existing URLs. At the end of Ad they replace the
        // ad's lists, so these must be filled in step with addImpression and addClickTracking.
        List<String> trackers = new ArrayList<String>(new ListUtils<String>().emptyIfNull(ad.getImpressions()));
        List<String> clickTrackers = new ArrayList<String>(new ListUtils<String>().emptyIfNull(ad.getClickTrackings()));
        List<VastEvent> mediaFiles = null;
        List<VastCompanion> companions = null;
        Map<String, List<String>> trackingEvents = null;
        boolean isWrapper = false;
        boolean creatingCompanions = false;
        VastCompanion cur = null;
        String vastAdTagUri = null;
        // Elements read through nextText leave the parser on their own end tag, and the next call
        // skips it. The END_TAG branch therefore only sees elements that are not read as text,
        // such as Ad, Linear, Companion, CompanionAds and MediaFiles.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // No break follows these two checks, so matching goes on through the name
                    // tests below, none of which can match the same name.
                    if ("Wrapper".equalsIgnoreCase(name)) {
                        isWrapper = true;
                    }
                    if ("vastAdTagURI".equalsIgnoreCase(name)) {
                        vastAdTagUri = StringUtils.trimOrNull(parser.nextText());
                    }
                    if ("AdSystem".equalsIgnoreCase(name)) {
                        ad.setAdSystem(StringUtils.trimOrNull(parser.nextText()));
                        break;
                    }
                    if ("adTitle".equalsIgnoreCase(name)) {
                        ad.setAdTitle(StringUtils.trimOrNull(parser.nextText()));
                        break;
                    }
                    if ("Description".equalsIgnoreCase(name)) {
                        ad.setDescription(StringUtils.trimOrNull(parser.nextText()));
                        break;
                    }
                    // Each URL goes both to the ad directly and to the working list that is copied
                    // onto the ad at the end of Ad.
                    if ("Impression".equalsIgnoreCase(name)) {
                        String impression = StringUtils.trimOrNull(parser.nextText());
                        trackers.add(impression);
                        ad.addImpression(impression);
                        break;
                    }
                    if ("Duration".equalsIgnoreCase(name)) {
                        ad.setDuration(StringUtils.trimOrNull(parser.nextText()));
                        break;
                    }
                    if ("TrackingEvents".equalsIgnoreCase(name)) {
                        // Until this tag is seen, trackingEvents stays null and Tracking elements
                        // outside companions are ignored. It is not cleared when the block closes.
                        trackingEvents = new MapUtils<String, List<String>>().emptyIfNull(ad.getTrackingEvents());
                        break;
                    }
                    if ("Tracking".equalsIgnoreCase(name)) {
                        String event = parser.getAttributeValue(null, "event");
                        String key;
                        // Inside CompanionAds, only creativeView trackers are kept, appended to
                        // the companion currently open. Other companion events are skipped without
                        // reading their text.
                        if (creatingCompanions) {
                            if ("creativeView".equalsIgnoreCase(event)) {
                                if (cur != null) {
                                    ArrayList<String> creativeTrackers = new ListUtils<String>().emptyIfNull(cur.getTrackingUrls());
                                    creativeTrackers.add(StringUtils.trimOrNull(parser.nextText()));
                                    cur.setTrackingUrls(creativeTrackers);
                                }
                            }
                        } else if (trackingEvents != null) {
                            // Maps the event attribute case-insensitively onto one of 18 fixed
                            // keys. For example, event="FirstQuartile" is stored under
                            // "firstQuartile", and each URL is appended to that key's list.
                            ListUtils<String> listUtils;
                            key = "creativeView";
                            if ("creativeView".equalsIgnoreCase(event)) {
                                listUtils = new ListUtils<String>();
                            } else {
                                key = "start";
                                if ("start".equalsIgnoreCase(event)) {
                                    listUtils = new ListUtils<String>();
                                } else {
                                    key = "midpoint";
                                    if ("midpoint".equalsIgnoreCase(event)) {
                                        listUtils = new ListUtils<String>();
                                    } else {
                                        key = "firstQuartile";
                                        if ("firstQuartile".equalsIgnoreCase(event)) {
                                            listUtils = new ListUtils<String>();
                                        } else {
                                            key = "thirdQuartile";
                                            if ("thirdQuartile".equalsIgnoreCase(event)) {
                                                listUtils = new ListUtils<String>();
                                            } else {
                                                key = "complete";
                                                if ("complete".equalsIgnoreCase(event)) {
                                                    listUtils = new ListUtils<String>();
                                                } else {
                                                    key = "mute";
                                                    if ("mute".equalsIgnoreCase(event)) {
                                                        listUtils = new ListUtils<String>();
                                                    } else {
                                                        key = "unmute";
                                                        if ("unmute".equalsIgnoreCase(event)) {
                                                            listUtils = new ListUtils<String>();
                                                        } else {
                                                            key = "pause";
                                                            if ("pause".equalsIgnoreCase(event)) {
                                                                listUtils = new ListUtils<String>();
                                                            } else {
                                                                key = "rewind";
                                                                if ("rewind".equalsIgnoreCase(event)) {
                                                                    listUtils = new ListUtils<String>();
                                                                } else {
                                                                    key = "resume";
                                                                    if ("resume".equalsIgnoreCase(event)) {
                                                                        listUtils = new ListUtils<String>();
                                                                    } else {
                                                                        key = "fullscreen";
                                                                        if ("fullscreen".equalsIgnoreCase(event)) {
                                                                            listUtils = new ListUtils<String>();
                                                                        } else {
                                                                            key = "expand";
                                                                            if ("expand".equalsIgnoreCase(event)) {
                                                                                listUtils = new ListUtils<String>();
                                                                            } else {
                                                                                key = "collapse";
                                                                                if ("collapse".equalsIgnoreCase(event)) {
                                                                                    listUtils = new ListUtils<String>();
                                                                                } else {
                                                                                    key = "acceptInvitation";
                                                                                    if ("acceptInvitation".equalsIgnoreCase(event)) {
                                                                                        listUtils = new ListUtils<String>();
                                                                                    } else {
                                                                                        key = "close";
                                                                                        if ("close".equalsIgnoreCase(event)) {
                                                                                            listUtils = new ListUtils<String>();
                                                                                        } else {
                                                                                            key = "skip";
                                                                                            if ("skip".equalsIgnoreCase(event)) {
                                                                                                listUtils = new ListUtils<String>();
                                                                                            } else {
                                                                                                key = "engagedView";
                                                                                                if ("engagedView".equalsIgnoreCase(event)) {
                                                                                                    listUtils = new ListUtils<String>();
                                                                                                } else {
                                                                                                    // An unrecognised event leaves the switch without
                                                                                                    // reading the element's text, so its URL is dropped.
                                                                                                    break;
                                                                                                }

                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The stored list is cast to ArrayList. emptyIfNull supplies a list
                            // when the key has none yet.
                            List<String> itemTrackers = listUtils.emptyIfNull((ArrayList<String>) trackingEvents.get(key));
                            itemTrackers.add(StringUtils.trimOrNull(parser.nextText()));
                            trackingEvents.put(key, itemTrackers);
                        }
                    } else if ("clickthrough".equalsIgnoreCase(name)) {
                        ad.setClickThrough(StringUtils.trimOrNull(parser.nextText()));
                        break;
                    } else if ("clicktracking".equalsIgnoreCase(name)) {
                        String clickTracker = StringUtils.trimOrNull(parser.nextText());
                        clickTrackers.add(clickTracker);
                        ad.addClickTracking(clickTracker);
                        break;
                    } else if ("Mediafiles".equalsIgnoreCase(name)) {
                        // A fresh list for each MediaFiles block. A mediafile outside such a block
                        // is still ranked but is not added to the ad's list.
                        mediaFiles = new ArrayList<VastEvent>();
                    } else if ("mediafile".equalsIgnoreCase(name)) {
                        VastEvent mediaFile = new VastEvent();
                        String width = parser.getAttributeValue(null, "width");
                        String height = parser.getAttributeValue(null, "height");
                        String mimeType = parser.getAttributeValue(null, "type");
                        String bitrateText = parser.getAttributeValue(null, "bitrate");
                        String text = StringUtils.trimOrNull(parser.nextText());
                        Log.e("VastParser", "Text " + text);

                        mediaFile.setWidth(width);
                        mediaFile.setHeight(height);
                        mediaFile.setMimeType(mimeType);
                        Integer bitrate = parseIntOrNull(bitrateText);
                        if (bitrate != null) {
                            // The bitrate serves as the tie-breaker when ranking media files.
                            mediaFile.setBitrate(bitrate);
                        }
                        mediaFile.setUrl(text.trim());
                        if (mediaFiles != null) {
                            mediaFiles.add(mediaFile);
                        }
                        // Ranking happens right away, whether or not the file's size parses. Files
                        // with unusable sizes are simply passed over inside chooseBestMediaFile.
                        chooseBestMediaFile(requestSize, ad, mediaFile);
                    } else if ("CompanionAds".equalsIgnoreCase(name)) {
                        creatingCompanions = true;
                        // A fresh list for each CompanionAds block. creatingCompanions routes
                        // Tracking elements to the companion currently open.
                        companions = new ArrayList<VastCompanion>();
                    } else if ("Companion".equalsIgnoreCase(name)) {
                        String width = parser.getAttributeValue(null, "width");
                        String height = parser.getAttributeValue(null, "height");
                        // cur stays pointed at this companion after it closes, until the next
                        // Companion tag replaces it.
                        cur = new VastCompanion();
                        cur.setWidth(width);
                        cur.setHeight(height);
                    } else if ("HTMLResource".equalsIgnoreCase(name)) {
                        String url = StringUtils.trimOrNull(parser.nextText());
                        if (cur != null) {
                            cur.setHtmlResource(url);
                        }
                    } else if ("staticresource".equalsIgnoreCase(name)) {
                        if (cur != null) {
                            cur.setStaticResource(StringUtils.trimOrNull(parser.nextText()));
                        }
                    } else if ("companionclickthrough".equalsIgnoreCase(name)) {
                        if (cur != null) {
                            cur.setClickUrl(StringUtils.trimOrNull(parser.nextText()));
                        }


                    } else if ("iframeresource".equalsIgnoreCase(name)) {
                        if (cur != null) {
                            String iframeResource = StringUtils.trimOrNull(parser.nextText());
                            cur.setIframeResource(iframeResource);
                        }
                    }
                    // Ends handling for the start tags that did not break earlier.
                    break;
                case XmlPullParser.END_TAG:
                    // Commits the wrapper flag, the tag URI (even when null) and the accumulated
                    // tracker lists. With several Ad elements, the flag stays true once any
                    // Wrapper was seen.
                    if ("ad".equalsIgnoreCase(name)) {
                        ad.setWrapper(isWrapper);
                        ad.setVastAdTagUri(vastAdTagUri);
                        ad.setImpressions(trackers);
                        ad.setClickTrackings(clickTrackers);
                    }

                    if ("linear".equalsIgnoreCase(name)) {
                        // Stores the map built by the last TrackingEvents block, or null when none
                        // was seen.
                        ad.setTrackingEvents(trackingEvents);
                    }
                    if ("Companion".equalsIgnoreCase(name)) {
                        if (companions != null) {
                            // Every closed companion is listed, even one with an unparseable size
                            // that is never ranked.
                            companions.add(cur);
                        }
                        if (cur != null) {
                            chooseBestCompanion(requestSize, ad, cur);
                        }
                    }
                    if ("CompanionAds".equalsIgnoreCase(name)) {
                        if (companions != null) {
                            // Companions reach the ad only when their CompanionAds block closes,
                            // and they are appended to the ad's existing list.
                            ad.getCompanions().addAll(companions);
                        }
                        creatingCompanions = false;
                    }
                    if ("Mediafiles".equalsIgnoreCase(name)) {
                        if (mediaFiles != null) {
                            ad.getMediaFiles().addAll(mediaFiles);
                        }
                    }
                // END_TAG has no break of its own and falls through to here.
                default:
                    break;
            }
            eventType = parser.next();
        }

        // If the image is not parsed out, the image address is obtained by parsing again
        extractImageUrl(ad);
        return ad;
    }
}
