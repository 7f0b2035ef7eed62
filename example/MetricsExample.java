/*
 * Example of the library's use, outside its jar: builds one metric record from samples given on
 * the command line and prints its per-second aggregates, its overall aggregate and the S3 log
 * bucket of the job flow.
 * Arguments: JOBFLOWID TIME=VALUE... (times in ms; a value that is not a number is an error
 * sample carrying that text).
 */
import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.metrics.ClientUtil;
import amazon.emr.metrics.DomainRealm;

import com.google.protobuf.TextFormat;

import java.util.ArrayList;

public class MetricsExample {
    public static void main(String[] args) {
        DomainRealm dr = new DomainRealm(args[0]);
        EmrMetricRecord.Builder rb = EmrMetricRecord.newBuilder().setKey("example");
        for (int i = 1; i < args.length; i++) {
            String[] sample = args[i].split("=", 2);
            EmrMetricRawValue.Builder vb = EmrMetricRawValue.newBuilder().setTime(Long.parseLong(sample[0]));
            try {
                vb.setValue(Long.parseLong(sample[1]));
            } catch (NumberFormatException e) {
                vb.setError(sample[1]);
            }
            rb.addValues(vb);
        }
        EmrMetricRecord record = rb.build();

        TextFormat.Printer printer = TextFormat.printer().emittingSingleLine(true);
        System.out.println("per second:");
        for (EmrMetricAggregatedValue v : ClientUtil.aggregateRawValues(record.getValuesList())) {
            System.out.println("  " + printer.printToString(v));
        }
        ArrayList<EmrMetricRecord> records = new ArrayList<EmrMetricRecord>();
        records.add(record);
        System.out.println("overall: " + printer.printToString(ClientUtil.aggregateRecords(records)));
        System.out.println("log bucket: " + ClientUtil.getSysLogS3Bucket(dr.domain, dr.realm));
    }
}
