/*
 * Checks that ValueCountMap gathers raw values, errors, aggregates and records, and builds one
 * aggregate with count, sum, average, tp90, tp99 and errors. By default the bounds come from the
 * data; aggregate(TimeInterval) and aggregate(start, stop) use the bounds they are given.
 * Aggregates are shown to weigh by their count, and errors alone make the map non-empty.
 */
package amazon.emr.metrics;

import static amazon.emr.metrics.Samples.agg;
import static amazon.emr.metrics.Samples.error;
import static amazon.emr.metrics.Samples.raw;
import static amazon.emr.metrics.Samples.record;
import static amazon.emr.metrics.Samples.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricRawValue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ValueCountMapTest {
    @Test
    public void aggregatesCountSumAverageAndPercentiles() {
        ValueCountMap map = new ValueCountMap();
        assertTrue(map.isEmpty());
        Vector<EmrMetricRawValue> values = new Vector<EmrMetricRawValue>();
        // Values 10 down to 1 are added at times 1010 down to 1001, so the results must not depend
        // on insertion order.
        for (int i = 10; i >= 1; i--) {
            values.add(raw(1000 + i, i));
        }
        map.addRawValues(values);
        // The error at 1020 stretches the stop to 1020 but adds nothing to count or sum.
        map.add(error(1020, "timeout"));
        assertFalse(map.isEmpty());

        EmrMetricAggregatedValue v = map.aggregate();
        assertEquals(Arrays.asList(1001L, 1020L, 10L, 55L), window(v));
        assertEquals(5.0, v.getAverage(), 0.0);
        // Of the ten values 1..10, tp90 is 9 and tp99 is 10.
        assertEquals(9, v.getTp90());
        assertEquals(10, v.getTp99());
        assertEquals(1, v.getNumError());
        assertEquals("timeout", v.getErrors(0).getError());

        // Given bounds replace the data's times, while count and sum stay the same.
        assertEquals(Arrays.asList(0L, 5000L, 10L, 55L), window(map.aggregate(new TimeInterval(0, 5000))));
        assertEquals(Arrays.asList(7L, 9L, 10L, 55L), window(map.aggregate(7, 9)));
    }

    @Test
    public void aggregatesEnterWeightedByTheirCount() {
        ValueCountMap map = new ValueCountMap();
        // The aggregate brings count 9 and sum 71, and the raw value adds 1 and 100: count 10, sum
        // 171, spanning 500 to 2000.
        map.addAggValues(new Vector<EmrMetricAggregatedValue>(Arrays.asList(agg(1000, 2000, 9, 71))));
        map.addRecords(Arrays.asList(record(raw(500, 100))));
        EmrMetricAggregatedValue v = map.aggregate();
        assertEquals(Arrays.asList(500L, 2000L, 10L, 171L), window(v));
        assertEquals(17.0, v.getAverage(), 0.0);
        // tp90 of 7 means the nine values from the aggregate rank at 7, below the single raw 100
        // that gives tp99.
        assertEquals(7, v.getTp90());
        assertEquals(100, v.getTp99());
    }

    @Test
    public void errorsAloneCountAsNonEmpty() {
        ValueCountMap map = new ValueCountMap();
        map.add(EmrMetricAggregatedValue.newBuilder().setStart(1).setStop(2).setNumError(2)
            .addErrors(ErrorMapTest.item("lost", 2)).build());
        assertFalse(map.isEmpty());
        EmrMetricAggregatedValue v = map.aggregate();
        // With only errors, the count is 0, yet the map counts as non-empty and the errors are
        // kept.
        assertEquals(0, v.getCount());
        assertEquals(2, v.getNumError());
    }
}
