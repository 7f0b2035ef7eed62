/*
 * Accumulates raw and pre-aggregated metric values into a sorted value-to-count histogram, a
 * running count and sum, the covered time range and an error tally. aggregate turns this state
 * into one EmrMetricAggregatedValue with sum, average, tp90, tp99 and errors. Pre-aggregated
 * inputs enter the histogram as their average repeated count times, so their percentiles are
 * approximate while their sums stay exact. State only grows, because nothing here resets it.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ValueCountMap {
  /**
   * Zero means unset for minTime, so a real time of 0 is replaced by the next later time.
   */
  long minTime = 0;
  long maxTime = 0;
  TreeMap<Long, Integer> values = new TreeMap<Long, Integer>();
  ErrorMap errorMap = new ErrorMap();
  int totalValueCount = 0;
  long sum = 0;

  public void add(MetricProtos.EmrMetricRawValue v) {
    if (minTime == 0 || minTime > v.getTime()) {
      minTime = v.getTime();
    }
    maxTime = Math.max(maxTime, v.getTime());
    // Entries without a value still widen the time range and may add errors.
    if (v.hasValue()) {
      addValue(v.getValue(), 1);
      totalValueCount++;
      sum += v.getValue();
    }
    if (v.hasError()) {
      errorMap.add(v.getError(), 1);
    }
  }

  public void add(MetricProtos.EmrMetricAggregatedValue v) {
    if (minTime == 0 || minTime > v.getStart()) {
      minTime = v.getStart();
    }
    maxTime = Math.max(maxTime, v.getStop());
    if (v.getCount() > 0) {
      // The average is truncated, so an average of 2.7 with count 3 adds three hits at key 2.
      addValue((long) v.getAverage(), v.getCount());
      totalValueCount += v.getCount();
      sum += v.getSum();
    }
    if (v.getNumError() > 0) {
      errorMap.add(v.getErrorsList());
    }
  }

  public void addRawValues(Vector<MetricProtos.EmrMetricRawValue> values) {
    if (values == null) {
      return;
    }
    for (MetricProtos.EmrMetricRawValue v : values) {
      this.add(v);
    }
  }

  public void addAggValues(Vector<MetricProtos.EmrMetricAggregatedValue> values) {
    if (values == null) {
      return;
    }
    for (MetricProtos.EmrMetricAggregatedValue v : values) {
      this.add(v);
    }
  }

  public void addRawValues(List<MetricProtos.EmrMetricRawValue> values) {
    if (values == null) {
      return;
    }
    for (MetricProtos.EmrMetricRawValue v : values) {
      this.add(v);
    }
  }

  public void addAggValues(List<MetricProtos.EmrMetricAggregatedValue> values) {
    if (values == null) {
      return;
    }
    for (MetricProtos.EmrMetricAggregatedValue v : values) {
      this.add(v);
    }
  }

  public void addRecords(Collection<MetricProtos.EmrMetricRecord> records) {
    if (records == null) {
      return;
    }
    for (MetricProtos.EmrMetricRecord record : records) {
      this.addRawValues(record.getValuesList());
      this.addAggValues(record.getValuesExList());
    }
  }

  boolean isEmpty() {
    // The time range alone does not count: only values or errors make the map non-empty.
    return totalValueCount == 0 && errorMap.getTotalCount() == 0;
  }

  public MetricProtos.EmrMetricAggregatedValue aggregate() {
    // Spans the observed time range, which is 0 to 0 if nothing was added.
    return aggregate(minTime, maxTime);
  }

  public MetricProtos.EmrMetricAggregatedValue aggregate(TimeInterval interval) {
    return aggregate(interval.start, interval.stop);
  }

  public MetricProtos.EmrMetricAggregatedValue aggregate(long startTime, long stopTime) {
    MetricProtos.EmrMetricAggregatedValue.Builder vb = MetricProtos.EmrMetricAggregatedValue.newBuilder();
    vb.setCount(totalValueCount);
    vb.setStart(startTime);
    vb.setStop(stopTime);
    if (totalValueCount > 0) {
      vb.setSum(sum);
      // Long division: a sum of 7 over 2 values gives 3.
      vb.setAverage(sum / totalValueCount);
      // These are zero-based ranks. For 10 values, tp90Index is ceil(9.0)-1=8 and tp99Index is
      // ceil(9.9)-1=9.
      int tp90Index = (int) Math.ceil(totalValueCount * 0.9) - 1;
      int tp99Index = (int) Math.ceil(totalValueCount * 0.99) - 1;
      boolean tp90set = false;
      Map.Entry<Long, Integer> e;
      // Walks the keys in ascending order, subtracting each bucket's count; the first bucket that
      // drives a rank below zero holds that percentile. With {1:5, 2:4, 9:1}, tp90 becomes 2 and
      // tp99 becomes 9. The tp99 rank is never below the tp90 rank, so the break comes only after
      // tp90 is set.
      for (Iterator<Map.Entry<Long, Integer>> iterator = values.entrySet().iterator();
           iterator.hasNext(); ) {
        e = iterator.next();
        tp90Index -= e.getValue();
        tp99Index -= e.getValue();
        if (tp90Index < 0 && !tp90set) {
          vb.setTp90(e.getKey());
          tp90set = true;
        }
        if (tp99Index < 0) {
          vb.setTp99(e.getKey());
          break;
        }
      }
    }
    if (errorMap != null) {
      // Errors are exported even when no values were counted.
      errorMap.export(vb);
      vb.setNumError(errorMap.getTotalCount());
    }
    return vb.build();
  }

  /**
   * Merges the count into an existing bucket for the same value, or starts a new bucket.
   */
  private void addValue(long value, int count) {
    Integer current = values.get(value);
    values.put(value, current == null ? count : current + count);
  }
}
