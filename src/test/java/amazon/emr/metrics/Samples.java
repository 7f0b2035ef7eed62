/*
 * Builds the protobuf raw values, error samples, aggregates and records that the tests feed to the
 * library. It also flattens an aggregate's start, stop, count and sum into one list so a single
 * assertEquals can compare them.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import java.util.Arrays;
import java.util.List;

/** Builds the protobuf samples that the tests feed to the library. */
class Samples {
    static EmrMetricRawValue raw(long time, long value) {
        return EmrMetricRawValue.newBuilder().setTime(time).setValue(value).build();
    }

    /**
     * An error sample carries text in place of a value.
     */
    static EmrMetricRawValue error(long time, String error) {
        return EmrMetricRawValue.newBuilder().setTime(time).setError(error).build();
    }

    static EmrMetricAggregatedValue agg(long start, long stop, int count, long sum) {
        // The cast makes the average a true division, e.g. sum 71 over count 9 gives about 7.89,
        // not 7.
        return EmrMetricAggregatedValue.newBuilder().setStart(start).setStop(stop)
            .setCount(count).setSum(sum).setAverage((double) sum / count).build();
    }

    /** start, stop, count and sum of an aggregate, to compare in one assertion */
    static List<Long> window(EmrMetricAggregatedValue v) {
        // Count is widened to long so all four entries compare as Long.
        return Arrays.asList(v.getStart(), v.getStop(), (long) v.getCount(), v.getSum());
    }

    static EmrMetricRecord record(EmrMetricRawValue... values) {
        // Every record gets the key "key", which ClientUtilTest expects to survive thinning.
        EmrMetricRecord.Builder b = EmrMetricRecord.newBuilder().setKey("key");
        for (EmrMetricRawValue v : values) {
            b.addValues(v);
        }
        return b.build();
    }
}
