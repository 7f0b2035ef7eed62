/*
 * Static helpers for the metrics client: they identify the running host, process and instance,
 * pick a log bucket name and read local files, and they compact metric records. Instance lookup
 * goes to an HTTP metadata endpoint once and keeps the answer in a static field, so later calls
 * skip the network. Record compaction turns dense raw values into per-interval aggregates through
 * ValueCountMap. The timestamp helpers accept records holding either raw values or aggregated
 * values and feed getDuration, which decides whether compaction happens.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUtil {
    static Logger logger = LoggerFactory.getLogger(ClientUtil.class);

    /**
     * Set on the first getInstanceId call and never cleared, so a fallback hostname-based id also
     * sticks for the life of the process.
     */
    static String instanceId = null;
    
    public static boolean fileExists(String filename) throws IOException {
        File file = new File(filename);
        return file.exists();
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            return "unknown";
        }
    }

    /**
     * Takes the text before the first '@' in the runtime name, so a name such as 1234@host gives
     * 1234; a name without '@' makes substring(0, -1) throw, which getPid turns into 0.
     */
    public static String getPidStr() {
        String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
        int atIndex = nameOfRunningVM.indexOf('@');
        return nameOfRunningVM.substring(0, atIndex);
    }

    public static int getPid() {
        try {
            return Integer.parseInt(getPidStr());
        } catch (Exception ex) {
            logger.info("Failed to getPid");
            return 0;
        }
    }

    /**
     * Known domains map to a per-domain bucket, with no suffix for realms ending in us-east-1 and
     * "-" plus the realm otherwise; for example, prod with eu-west-1 gives the prod name followed
     * by "-eu-west-1". Any other domain gives a desktop bucket keyed by the short host name.
     */
    public static String getSysLogS3Bucket(String domain, String realm) {
        if (domain.equals("prod")) {
            return realm.endsWith("us-east-1") ? "aws157-logs-prod" : "aws157-logs-prod-" + realm;
        } else if (domain.equals("preprod")) {
            return realm.endsWith("us-east-1") ? "aws157-logs-preprod" : "aws157-logs-preprod-" + realm;
        } else if (domain.equals("test")) {
            return realm.endsWith("us-east-1") ? "aws157-logs-test" : "aws157-logs-test-" + realm;
        }
        String localhost = getHostName();
        int dotIndex = localhost.indexOf('.');
        // The check is "> 0" rather than ">= 0", so a name starting with '.' is kept whole instead
        // of becoming empty.
        if (dotIndex > 0) {
            localhost = localhost.substring(0, dotIndex);
        }
        return "aws157-logs-desktop-" + localhost;
    }

    /**
     * Returns null when the read fails, so callers must check for null before parsing.
     */
    public static String readFileAsString(String filename) {
        String content = null;
        try {
            final byte[] encoded = Files.readAllBytes(Paths.get(filename));
            content = new String(encoded, "UTF-8");
        } catch (IOException e) {
            logger.info("Failed to read {}", filename);
        }
        return content;
    }

    public static String getInstanceId() {
        if (instanceId != null) {
            return instanceId;
        }
        // The metadata URL can be overridden with a system property, which lets the lookup be
        // pointed elsewhere.
        String url = System.getProperty("emr.metrics.instanceIdUrl", "http://169.254.169.254/latest/meta-data/instance-id");
        String hostname = getHostName();
        // The fallback is computed first so that a skipped, failed or non-200 lookup still yields
        // an id.
        String instance = getFakeInstanceIdFromHost(hostname);
        // Hosts matching this suffix never query the endpoint and use the short host name
        // directly.
        if (!hostname.contains(".amazon.com")) {
            // Only the connect timeout is set: 30 s on hosts matching the internal suffix and 2 s
            // elsewhere, which keeps a missing endpoint from stalling startup.
            int timeout = hostname.contains(".ec2.internal") ? 30000 : 2000;
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            try {
                HttpGet getRequest = new HttpGet(url);
                HttpResponse response = httpClient.execute(getRequest);
                final int status = response.getStatusLine().getStatusCode();
                if (status != 200) {
                    logger.info("error status code {} GET {}", status, url);
                } else {
                    instance = EntityUtils.toString(response.getEntity());
                    // Colons become underscores, matching the fallback path, because MetricsConfig
                    // later truncates ids at the first ':'.
                    instance = instance.replace(':', '_');
                }
            } catch (Exception e) {
                logger.info("GET {} exception {}", url, e);
            } finally {
                // The client is shut down in finally, so connections are released on success, on a
                // bad status and on an exception.
                httpClient.getConnectionManager().shutdown(); //close all connections
            }
        }
        instanceId = instance;
        return instance;
    }

    /**
     * For example, "worker-3.cluster.local" gives "worker-3"; colons are replaced before the cut.
     */
    private static String getFakeInstanceIdFromHost(String host) {
        host = host.replace(':', '_');
        int dotIndex = host.indexOf('.');
        if (dotIndex > 0) {
            host = host.substring(0, dotIndex);
        }
        return host;
    }

    /**
     * Returns a class name for the process when one is found, the pid string as a fallback, or
     * null if anything throws; MetricsConfig replaces null with the pid.
     */
    public static String getProcessMainClassName(boolean shortname) {
        try {
            Map<Thread, StackTraceElement[]> stackTraceMap = Thread.getAllStackTraces();
            // Thread.getAllStackTraces captures every stack, so above 100 threads the pid is
            // returned instead.
            if (stackTraceMap.size() > 100) {
                //when there are many threads, skip the expensive search
                logger.info("Skip searching {} stacks for main class name, use pid", stackTraceMap.size());
                return getPidStr();
            }

            // first search for main thread;
            for (Entry<Thread, StackTraceElement[]> e : stackTraceMap.entrySet()) {
                Thread t = e.getKey();
                StackTraceElement[] frames = e.getValue();
                if ("main".equals(t.getName())) {
                    // The bottom frame of a thread is its entry point, so a main thread started
                    // from a main method has "main" there.
                    StackTraceElement frame = frames[frames.length - 1];
                    //in a main thread, the last stack is method "main"
                    if ("main".equals(frame.getMethodName())) {
                        return getClassNameHelper(frame.getClassName(), shortname);
                    }
                }
            }

            //if fail to find the main thread, search for any stack ends with a "main" method
            for (Entry<Thread, StackTraceElement[]> e : stackTraceMap.entrySet()) {
                StackTraceElement[] frames = e.getValue();
                if (frames != null && frames.length > 0) {
                    StackTraceElement frame = frames[frames.length - 1];
                    //in a main thread, the last stack is method "main"
                    if ("main".equals(frame.getMethodName())) {
                        return getClassNameHelper(frame.getClassName(), shortname);
                    }
                }
            }

            //after exhaustive search, still fail to find a main process like thread
            return getPidStr();
        } catch (Exception ex) {
            logger.info("getProcessMainClassName error {}", ex.getMessage());
            return null;
        }
    }

    /**
     * In short form, the last segment is returned unless it is "Main" or "main", in which case the
     * package segment before it is used: "org.foo.Main" gives "foo", and "org.foo.Runner" gives
     * "Runner".
     */
    private static String getClassNameHelper(final String name, boolean shortname) {
        String[] parts = name.split("\\.");
        final int len = parts.length;
        if (shortname && len > 1) {
            return (!parts[len - 1].equals("Main") && !parts[len - 1].equals("main")) ? parts[len - 1] : parts[len - 2];
        }
        return name;
    }

    /**
     * Returns the record unchanged unless it holds more than maxDensity raw values and at least
     * maxDensity values per started second. For example, with maxDensity 10 over 9.5 s,
     * durationSec is 10, so 50 values are kept and 500 are aggregated.
     */
    public static EmrMetricRecord aggregateRawValues(EmrMetricRecord r, int maxDensity) {
        int count = r.getValuesCount();
        if (count <= maxDensity) {
            return r;
        }

        int durationSec = 1 + (int) (ClientUtil.getDuration(r) / 1000);
        if (count < durationSec * maxDensity) {
            return r;
        }

        EmrMetricRecord.Builder rb = EmrMetricRecord.newBuilder();
        rb.setKey(r.getKey());
        // The rebuilt record keeps its key and existing aggregated values, adds the new aggregates
        // and drops the raw values.
        rb.addAllValuesEx(r.getValuesExList());

        List<EmrMetricAggregatedValue> aggValues = aggregateRawValues(r.getValuesList());
        if (aggValues.size() > 0) {
            rb.addAllValuesEx(aggValues);
        }

        return rb.build();
    }

    /**
     * Walks the values in list order, closing the current bucket when a value's time reaches the
     * interval's stop and opening a new 1000 ms interval at that value's time. Bucket starts
     * therefore follow the data rather than a fixed grid, and the input is expected to be
     * time-ordered.
     */
    public static List<EmrMetricAggregatedValue> aggregateRawValues(List<EmrMetricRawValue> values) {
        List<EmrMetricAggregatedValue> output = new ArrayList<EmrMetricAggregatedValue>();
        if (values == null || values.size() == 0) {
            return output;
        }
        TimeInterval interval = new TimeInterval(values.get(0).getTime(), 1000, true);
        ValueCountMap countMap = new ValueCountMap();
        for (EmrMetricRawValue v : values) {
            if (v.getTime() >= interval.stop) {
                output.add(countMap.aggregate(interval));
                interval = new TimeInterval(v.getTime(), 1000, true);
                countMap = new ValueCountMap();
            }
            countMap.add(v);
        }
        // The last open bucket is flushed here; a non-empty input always yields at least one
        // aggregate.
        output.add(countMap.aggregate(interval));
        return output;
    }

    /**
     * Returns null for an empty vector; otherwise every record is merged into one aggregate. The
     * ArrayList overload below does the same.
     */
    public static EmrMetricAggregatedValue aggregateRecords(Vector<EmrMetricRecord> records) {
        if (records.size() == 0) {
            return null;
        }
        ValueCountMap countMap = new ValueCountMap();
        countMap.addRecords(records);
        return countMap.aggregate();
    }

    public static EmrMetricAggregatedValue aggregateRecords(ArrayList<EmrMetricRecord> records) {
        if (records.size() == 0) {
            return null;
        }
        ValueCountMap countMap = new ValueCountMap();
        countMap.addRecords(records);
        return countMap.aggregate();
    }

    /**
     * Assumes the first element is the earliest; raw values take priority over aggregated ones,
     * and an empty record gives 0.
     */
    public static long getMinTimeStamp(EmrMetricRecord r) {
        if (r.getValuesCount() > 0) {
            return r.getValues(0).getTime();
        }
        if (r.getValuesExCount() > 0) {
            return r.getValuesEx(0).getStart();
        }
        return 0;
    }

    //works for both raw and agg metric records
    public static long getMaxTimeStampInclusive(EmrMetricRecord r) {
        if (r.getValuesCount() > 0) {
            return r.getValues(r.getValuesCount() - 1).getTime();
        }
        if (r.getValuesExCount() > 0) {
            // Subtracting 1 treats the stop of the last aggregated value as exclusive, giving the
            // last millisecond it covers.
            return r.getValuesEx(r.getValuesExCount() - 1).getStop() - 1;
        }
        return 0;
    }

    //works for both raw and agg metric records
    public static long getMaxTimeStamp(EmrMetricRecord r) {
        if (r.getValuesCount() > 0) {
            return r.getValues(r.getValuesCount() - 1).getTime();
        }
        if (r.getValuesExCount() > 0) {
            return r.getValuesEx(r.getValuesExCount() - 1).getStop();
        }
        return 0;
    }

    //works for both raw and agg metric records
    public static long getDuration(EmrMetricRecord r) {
        return getMaxTimeStamp(r) - getMinTimeStamp(r);
    }

} // end class ClientUtil
