/*
 * Checks TimeInterval's intervals, which include the start but not the stop: aligned to a multiple
 * of the duration or taken as given, parsed from strings in seconds or milliseconds, and stepped
 * to the next interval. It also checks membership of a time and overlap with file chunks, whose
 * ends are inclusive.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.FileChunk;

import org.junit.Test;

public class TimeIntervalTest {
    /**
     * A chunk covering only a minimum and maximum time, the fields overlapWith is tested against.
     */
    static FileChunk chunk(long min, long max) {
        return FileChunk.newBuilder().setMinTime(min).setMaxTime(max).build();
    }

    @Test
    public void alignsOrTakesAbsoluteIntervals() {
        // 125000 ms is floored to a multiple of 60 s: 120000.
        assertEquals(120000, TimeInterval.getIntervalStart(125000, 60));
        // The two-argument form aligns the same way: [120000, 180000), printed in seconds.
        TimeInterval t = new TimeInterval(125000, 60000);
        assertEquals(120000, t.start);
        assertEquals(180000, t.stop);
        assertEquals("[120, 180)", t.toString());
        assertEquals("120-180", t.toStringNoParenthese());
        // The next interval starts at the previous stop and keeps the 60000 ms length.
        TimeInterval next = t.getNextInterval();
        assertEquals(180000, next.start);
        assertEquals(240000, next.stop);
        // With true, the start stays at 125000 and the stop is start + 60000.
        t = new TimeInterval(125000, 60000, true);
        assertEquals(125000, t.start);
        assertEquals(185000, t.stop);
    }

    @Test
    public void parsesSecondsOrMillisWithEitherSeparator() {
        // Small numbers are read as seconds, so 100 and 250 become milliseconds.
        TimeInterval t = new TimeInterval("100-250");
        assertEquals(100000, t.start);
        assertEquals(250000, t.stop);
        // The next interval keeps the duration, realigned to a multiple of it.
        assertEquals(150000, t.getNextInterval().start);
        assertEquals(300000, t.getNextInterval().stop);
        // A comma works as the separator too, and numbers this large are taken as milliseconds
        // unchanged.
        t = new TimeInterval("10000000000,10000001000");
        assertEquals(10000000000L, t.start);
        assertEquals(10000001000L, t.stop);
        // An empty start is read as 0.
        assertEquals(0, new TimeInterval("-200").start);
        long before = System.currentTimeMillis();
        // An empty stop is read as the current time, so it must fall between the two clock
        // readings.
        t = new TimeInterval("100,");
        assertTrue(t.stop >= before && t.stop <= System.currentTimeMillis());
        // Three parts, a stop before the start, and a zero-length interval are each rejected.
        for (String bad : new String[] {"1-2,3", "200-100", "100-100"}) {
            assertThrows(bad, RuntimeException.class, () -> new TimeInterval(bad));
        }
    }

    @Test
    public void containsStartButNotStopAndOverlapsChunksThatReachIt() {
        TimeInterval t = new TimeInterval(1000, 1000, true);
        // For the absolute interval [1000, 2000), 1000 and 1999 are inside, while 999 and 2000 are
        // not.
        assertTrue(t.contains(1000));
        assertTrue(t.contains(1999));
        assertFalse(t.contains(999));
        assertFalse(t.contains(2000));
        // A chunk whose maximum equals the start overlaps, as chunk ends are inclusive; one whose
        // minimum equals the stop does not.
        assertTrue(t.overlapWith(chunk(500, 1000)));
        assertTrue(t.overlapWith(chunk(1999, 3000)));
        assertFalse(t.overlapWith(chunk(2000, 3000)));
        assertTrue(t.overlapWith(chunk(500, 2000)));
    }
}
