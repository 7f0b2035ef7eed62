/*
 * Counts occurrences per distinct error string, together with a running total, from raw values,
 * aggregated error lists or direct adds. Counts can be read back sorted in descending order, as a
 * top-n list or exported into an aggregated value. The export caps the distinct entries and folds
 * the rest into an "others" item.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricErrorItem;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ErrorMap {
    static final Logger logger = LoggerFactory.getLogger(ErrorMap.class);
    final static int MaxDistinctErrorCount = 32;

    HashMap<String, Integer> errorMap;
    /**
     * Sums every count ever added, including repeats of the same error, so it can exceed the
     * number of keys.
     */
    int totalCount = 0;

    public ErrorMap() {
        errorMap = new HashMap<String, Integer>();
        totalCount = 0;
    }

    public ErrorMap(List<EmrMetricErrorItem> errors) {
        errorMap = new HashMap<String, Integer>();
        totalCount = 0;
        add(errors);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void add(String error, int count) {
        totalCount += count;
        Integer c = errorMap.get(error);
        errorMap.put(error, c == null ? count : c + count);
    }

    public void add(List<EmrMetricErrorItem> errors) {
        for (EmrMetricErrorItem t : errors) {
            add(t.getError(), t.getCount());
        }
    }

    /**
     * If the record has any raw values, only those are read, each error counting once; aggregated
     * values are merged only when there are no raw values at all.
     */
    public void add(EmrMetricRecord r) {
        if (r.getValuesCount() > 0) {
            for (EmrMetricRawValue v : r.getValuesList()) {
                if (!v.hasError()) {
                    continue;
                }
                add(v.getError(), 1);
            }
        } else {
            for (EmrMetricAggregatedValue v : r.getValuesExList()) {
                add(v.getErrorsList());
            }
        }
    }

    public void export(EmrMetricAggregatedValue.Builder vb) {
        if (errorMap.size() == 0) {
            return;
        }

        //sort errors by count, walk through them and export the top errors,
        //when there are more than MaxDistinctErrorCount errors,
        //save the rest as an error category "others"

        int count = 0;
        int others = 0;
        final List<Entry<String, Integer>> errors = getSortedList();
        for (Entry<String, Integer> e : errors) {
            // The pre-increment with "<" exports the first 31 entries by count; from the 32nd on,
            // counts go to "others". For example, 40 distinct errors give 31 named items plus one
            // "others" item summing the 9 smallest.
            if (++count < MaxDistinctErrorCount) {
                EmrMetricErrorItem.Builder b = EmrMetricErrorItem.newBuilder();
                b.setError(e.getKey());
                b.setCount(e.getValue());
                vb.addErrors(b);
            } else {
                if (count >= MaxDistinctErrorCount) {
                    others += e.getValue();
                }
            }
        }

        if (others > 0) {
            EmrMetricErrorItem.Builder b = EmrMetricErrorItem.newBuilder();
            b.setError("others");
            b.setCount(others);
            vb.addErrors(b);
        }
    }

    /**
     * A non-positive n means 10; the sorted list is a fresh copy, so trimming it leaves the map
     * untouched.
     */
    public List<Entry<String, Integer>> getTop(int n) {
        if (n < 1) {
            n = 10;
        }
        final List<Entry<String, Integer>> errors = getSortedList();
        if (errors.size() <= n) {
            return errors;
        }
        while (errors.size() > n) {
            errors.remove(n);
        }
        return errors;
    }

    static final Comparator<Entry<String, Integer>> COMPARATOR = new Comparator<Entry<String, Integer>>() {
        @Override
        public int compare(Entry<String, Integer> o1, Entry<String, Integer> o2) {
            // Equal counts keep the HashMap's iteration order, because Collections.sort is stable,
            // and that order is unspecified.
            return o2.getValue() - o1.getValue(); //descending
        }
    };

    private List<Entry<String, Integer>> getSortedList() {
        List<Entry<String, Integer>> errors = new ArrayList<Entry<String, Integer>>();
        errors.addAll(errorMap.entrySet());
        Collections.sort(errors, COMPARATOR);
        return errors;
    }

} // end class ErrorMap
