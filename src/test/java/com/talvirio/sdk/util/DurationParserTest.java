/*
 * Pins the duration rules by example: VAST-style clock strings parse to whole seconds, and the
 * period, expiry and timeout checks compare a millisecond timestamp with a window given in
 * seconds.
 */
package com.talvirio.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the video countdowns and the ad expiry checks rest on.
 */
public class DurationParserTest {

    @Test
    public void vastDurationsGiveWholeSeconds() {
        assertEquals(30, DurationParser.parseDuration("00:00:30"));
        // 01:02:03 is 3600+120+3 = 3723; 15.600 seconds rounds up to 16; a two-part string reads
        // as minutes and seconds, 1*60+15 = 75.
        assertEquals(3723, DurationParser.parseDuration("01:02:03"));
        assertEquals(16, DurationParser.parseDuration("00:00:15.600"));
        assertEquals(75, DurationParser.parseDuration("01:15"));
    }

    @Test(expected = NumberFormatException.class)
    public void textThatIsNoDurationIsRefused() {
        DurationParser.parseDuration("abc");
    }

    @Test
    public void windowsAreSecondsAgainstMillisecondStamps() {
        long now = System.currentTimeMillis();
        // A stamp 3599 s old is inside a 3600 s window; one 3601 s old is outside and expired. A
        // stamp at least five seconds old has timed out against 5, a fresh one has not.
        assertTrue(DurationParser.isInPeriodTime(now - 3599_000L, 3600));
        assertFalse(DurationParser.isInPeriodTime(now - 3601_000L, 3600));
        assertTrue(DurationParser.isExpired(now - 3601_000L, 3600));
        assertTrue(DurationParser.isTimedOut(now - 5_000L, 5));
        assertFalse(DurationParser.isTimedOut(now, 5));
    }
}
