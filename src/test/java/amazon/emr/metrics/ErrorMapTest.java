/*
 * Checks that ErrorMap counts error strings, whether added directly, from error item lists or from
 * records. It also checks that it ranks them by count, defaults the top size to ten, and exports
 * at most 31 named errors plus an "others" sum. A final test shows that a record's aggregated
 * errors count only when the record has no raw values.
 */
package amazon.emr.metrics;

import static amazon.emr.metrics.Samples.error;
import static amazon.emr.metrics.Samples.raw;
import static amazon.emr.metrics.Samples.record;
import static org.junit.Assert.assertEquals;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricErrorItem;
import amazon.emr.MetricProtos.EmrMetricRecord;

import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;

import org.junit.Test;

public class ErrorMapTest {
    /**
     * Builds one error entry with its count, as used both for input and for comparing exported
     * entries.
     */
    static EmrMetricErrorItem item(String error, int count) {
        return EmrMetricErrorItem.newBuilder().setError(error).setCount(count).build();
    }

    @Test
    public void countsErrorsAndRanksThem() {
        ErrorMap map = new ErrorMap();
        map.add("a", 2);
        map.add(Arrays.asList(item("b", 5), item("a", 1)));
        map.add(record(error(1, "c"), raw(2, 7), error(3, "c")));
        // a gets 2 then 1 (3), b gets 5, and the record adds c twice while its numeric sample adds
        // nothing: 3 + 5 + 2 = 10.
        assertEquals(10, map.getTotalCount());
        // c, with 2, is the one cut off by the limit of 2.
        List<Entry<String, Integer>> top = map.getTop(2);
        assertEquals(2, top.size());
        assertEquals("b", top.get(0).getKey());
        assertEquals(5, (int) top.get(0).getValue());
        assertEquals("a", top.get(1).getKey());
        assertEquals(3, (int) top.get(1).getValue());
    }

    @Test
    public void topBelowOneMeansTen() {
        ErrorMap map = new ErrorMap();
        for (int i = 0; i < 12; i++) {
            map.add("e" + i, i + 1);
        }
        // Errors e0..e11 have counts 1..12; a size of 0 gives 10 entries, from e11 (12) down to e2
        // (3), dropping e1 and e0.
        List<Entry<String, Integer>> top = map.getTop(0);
        assertEquals(10, top.size());
        assertEquals("e11", top.get(0).getKey());
        assertEquals("e2", top.get(9).getKey());
    }

    @Test
    public void exportsAtMost31NamedErrorsAndSumsTheRestIntoOthers() {
        ErrorMap map = new ErrorMap();
        for (int i = 1; i <= 40; i++) {
            map.add("e" + i, i);
        }
        EmrMetricAggregatedValue.Builder vb = EmrMetricAggregatedValue.newBuilder();
        map.export(vb);
        // e1..e40 with counts 1..40 export as 31 named entries from e40 down to e10, then "others"
        // with 1 + 2 + ... + 9 = 45.
        assertEquals(32, vb.getErrorsCount());
        assertEquals(item("e40", 40), vb.getErrors(0));
        assertEquals(item("e10", 10), vb.getErrors(30));
        assertEquals(item("others", 45), vb.getErrors(31));
    }

    @Test
    public void readsAggregatedErrorsOnlyWithoutRawValues() {
        EmrMetricAggregatedValue agg = EmrMetricAggregatedValue.newBuilder()
            .setNumError(4).addErrors(item("late", 4)).build();
        EmrMetricRecord aggOnly = EmrMetricRecord.newBuilder().addValuesEx(agg).build();
        ErrorMap map = new ErrorMap();
        map.add(aggOnly);
        // With no raw values, the aggregate's 4 errors are counted.
        assertEquals(4, map.getTotalCount());

        map = new ErrorMap();
        map.add(aggOnly.toBuilder().addValues(error(1, "raw")).build());
        // A raw value is present, so only its one error counts and the aggregate's 4 are ignored.
        assertEquals(1, map.getTotalCount());
        assertEquals("raw", map.getTop(1).get(0).getKey());
    }
}
