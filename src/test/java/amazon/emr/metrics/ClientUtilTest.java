/*
 * Checks ClientUtil's static helpers against values the test works out on its own: host and
 * process identity, the instance id fetched over HTTP and kept in the static instanceId field, log
 * bucket names, file reads, thinning and per-second aggregation of raw samples, and record time
 * spans. The cached instanceId and the URL system property are shared by the whole JVM, so
 * resetInstanceId restores both after each test and no test depends on another's leftovers.
 */
package amazon.emr.metrics;

import static amazon.emr.metrics.Samples.agg;
import static amazon.emr.metrics.Samples.raw;
import static amazon.emr.metrics.Samples.record;
import static amazon.emr.metrics.Samples.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import metadata.InstanceMetadataServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientUtilTest {
    /**
     * getInstanceId takes its metadata URL from this system property, as the switch between a 404
     * path and the instance-id path in readsInstanceIdFromMetadataEndpointAndKeepsIt shows.
     */
    static final String URL_PROPERTY = "emr.metrics.instanceIdUrl";
    /**
     * Read when the test instance is built, before any test changes the property, so it can be put
     * back afterwards.
     */
    final String defaultUrl = System.getProperty(URL_PROPERTY);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetInstanceId() {
        // Clearing the cache makes the next getInstanceId do a fresh lookup instead of returning a
        // value left by an earlier test.
        ClientUtil.instanceId = null;
        System.setProperty(URL_PROPERTY, defaultUrl);
    }

    /**
     * The expected fallback id: the host name up to its first dot, e.g. "build7.lan" gives
     * "build7".
     */
    static String hostLabel() {
        return ClientUtil.getHostName().split("\\.")[0];
    }

    @Test
    public void identifiesHostAndProcess() throws Exception {
        assertEquals(InetAddress.getLocalHost().getHostName(), ClientUtil.getHostName());
        long pid = ProcessHandle.current().pid();
        assertEquals(Long.toString(pid), ClientUtil.getPidStr());
        assertEquals(pid, ClientUtil.getPid());
        // The tests run on the main thread, whose last frame is the launcher's main.
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        String mainClass = frames[frames.length - 1].getClassName();
        // With no dot, lastIndexOf returns -1, so substring(0) keeps the whole name.
        assertEquals(mainClass, ClientUtil.getProcessMainClassName(false));
        assertEquals(mainClass.substring(mainClass.lastIndexOf('.') + 1), ClientUtil.getProcessMainClassName(true));
    }

    @Test
    public void shortMainClassNameTakesThePackagePartForMain() throws Exception {
        // getClassNameHelper is private, so it is reached by reflection; it is static, hence the
        // null receiver passed to invoke.
        Method helper = ClientUtil.class.getDeclaredMethod("getClassNameHelper", String.class, boolean.class);
        helper.setAccessible(true);
        assertEquals("Bar", helper.invoke(null, "org.foo.Bar", true));
        // When the last segment is Main or main, the short form is the package's last segment
        // instead; a bare "Main" has no package and stays as it is, and false returns the full
        // name untouched.
        assertEquals("foo", helper.invoke(null, "org.foo.Main", true));
        assertEquals("foo", helper.invoke(null, "org.foo.main", true));
        assertEquals("Main", helper.invoke(null, "Main", true));
        assertEquals("org.foo.Main", helper.invoke(null, "org.foo.Main", false));
    }

    @Test
    public void readsInstanceIdFromMetadataEndpointAndKeepsIt() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from the server's address.
        HttpServer server = InstanceMetadataServer.start(0, "i-12:34");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            System.setProperty(URL_PROPERTY, base + "/latest/meta-data/other");
            // The server answers 404 for this path, so getInstanceId falls back to the host label.
            assertEquals("404: host label", hostLabel(), ClientUtil.getInstanceId());
            // Cleared so the next call does a fresh request, whatever the failed attempt left in
            // the cache.
            ClientUtil.instanceId = null;
            System.setProperty(URL_PROPERTY, base + InstanceMetadataServer.PATH);
            // The colon in the served "i-12:34" comes back as an underscore.
            assertEquals("i-12_34", ClientUtil.getInstanceId());
        } finally {
            server.stop(0);
        }
        // The server is already stopped, so this value can only come from the cached instanceId.
        assertEquals("kept without a request", "i-12_34", ClientUtil.getInstanceId());
        ClientUtil.instanceId = null;
        System.setProperty(URL_PROPERTY, defaultUrl);
        // The default URL is expected to be unreachable on the test machine, which leads to the
        // host-label fallback.
        assertEquals("nothing listens: host label", hostLabel(), ClientUtil.getInstanceId());
    }

    @Test
    public void namesLogBucketsByDomainAndRealm() {
        // Bucket is "aws157-logs-" plus the domain, with "-" and the realm appended except for
        // us-east-1 (prod and test alike). The desktop domain appends the host label instead of
        // the realm.
        assertEquals("aws157-logs-prod", ClientUtil.getSysLogS3Bucket("prod", "us-east-1"));
        assertEquals("aws157-logs-prod-eu-west-1", ClientUtil.getSysLogS3Bucket("prod", "eu-west-1"));
        assertEquals("aws157-logs-preprod-us-west-2", ClientUtil.getSysLogS3Bucket("preprod", "us-west-2"));
        assertEquals("aws157-logs-test", ClientUtil.getSysLogS3Bucket("test", "us-east-1"));
        assertEquals("aws157-logs-desktop-" + hostLabel(), ClientUtil.getSysLogS3Bucket("desktop", "eu-west-1"));
    }

    @Test
    public void readsFiles() throws Exception {
        File file = tmp.newFile("a.txt");
        // The 'é' takes two bytes in UTF-8, so this checks that readFileAsString gives back the
        // same text that was written as UTF-8.
        Files.write(file.toPath(), "héllo".getBytes(StandardCharsets.UTF_8));
        assertTrue(ClientUtil.fileExists(file.getPath()));
        assertEquals("héllo", ClientUtil.readFileAsString(file.getPath()));
        String missing = new File(tmp.getRoot(), "missing").getPath();
        assertFalse(ClientUtil.fileExists(missing));
        // A missing file yields null from readFileAsString, not an exception.
        assertNull(ClientUtil.readFileAsString(missing));
    }

    @Test
    public void thinsOnlyDenseRecords() {
        // maxDensity 2: no more than 2 values, or fewer than 2 per second of 1 + span, stay.
        EmrMetricRecord few = record(raw(1000, 1), raw(1500, 2));
        // assertSame shows that a record left alone is returned as the very same instance, not a
        // copy.
        assertSame(few, ClientUtil.aggregateRawValues(few, 2));
        EmrMetricRecord sparse = record(raw(1000, 1), raw(1500, 2), raw(2000, 3));
        // Three values over 1000 ms: 1 + 1 second gives 2 seconds, and 3 / 2 = 1.5 is below 2, so
        // nothing is thinned.
        assertSame(sparse, ClientUtil.aggregateRawValues(sparse, 2));

        EmrMetricAggregatedValue old = agg(0, 1000, 1, 7);
        // Four values from 1000 to 2999 ms span 1 whole second; 1 + 1 = 2 seconds, and 4 / 2 = 2
        // is not below 2, so this record is thinned.
        EmrMetricRecord dense = record(raw(1000, 1), raw(1500, 2), raw(2000, 3), raw(2999, 4))
            .toBuilder().addValuesEx(old).build();
        EmrMetricRecord thinned = ClientUtil.aggregateRawValues(dense, 2);
        assertEquals("key", thinned.getKey());
        // Thinning moves every raw value into aggregates, keeps the key and keeps the earlier
        // aggregate in first place.
        assertEquals(0, thinned.getValuesCount());
        assertEquals(3, thinned.getValuesExCount());
        assertEquals(old, thinned.getValuesEx(0));
        // The first window [1000, 2000) holds 1000 and 1500, so count 2 and sum 3; the next holds
        // 2000 and 2999, so count 2 and sum 7.
        assertEquals(Arrays.asList(1000L, 2000L, 2L, 3L), window(thinned.getValuesEx(1)));
        assertEquals(Arrays.asList(2000L, 3000L, 2L, 7L), window(thinned.getValuesEx(2)));
    }

    @Test
    public void perSecondWindowsFollowTheData() {
        // Windows start at a sample's own time rather than on a whole second: [1500, 2500) takes
        // 1500 and 2200 (sum 30), and 2600 opens [2600, 3600).
        List<EmrMetricAggregatedValue> out = ClientUtil.aggregateRawValues(
            Arrays.asList(raw(1500, 10), raw(2200, 20), raw(2600, 30)));
        assertEquals(2, out.size());
        assertEquals(Arrays.asList(1500L, 2500L, 2L, 30L), window(out.get(0)));
        assertEquals(Arrays.asList(2600L, 3600L, 1L, 30L), window(out.get(1)));
        // Null and empty input both give an empty list rather than null.
        assertTrue(ClientUtil.aggregateRawValues(null).isEmpty());
        assertTrue(ClientUtil.aggregateRawValues(Collections.emptyList()).isEmpty());
    }

    @Test
    public void aggregatesRawAndAggregatedValuesOfAllRecords() {
        EmrMetricRecord rawRecord = record(raw(1000, 1), raw(2000, 3));
        EmrMetricRecord aggRecord = EmrMetricRecord.newBuilder().addValuesEx(agg(3000, 4000, 2, 10)).build();
        Vector<EmrMetricRecord> vector = new Vector<EmrMetricRecord>(Arrays.asList(rawRecord, aggRecord));
        EmrMetricAggregatedValue v = ClientUtil.aggregateRecords(vector);
        // The raw record adds count 2 and sum 4 from time 1000, and the aggregate adds count 2 and
        // sum 10 up to 4000, so the result is 1000..4000, count 4, sum 14.
        assertEquals(Arrays.asList(1000L, 4000L, 4L, 14L), window(v));
        // The Vector and List overloads must agree, and both return null when there are no
        // records.
        assertEquals(v, ClientUtil.aggregateRecords(new ArrayList<EmrMetricRecord>(vector)));
        assertNull(ClientUtil.aggregateRecords(new Vector<EmrMetricRecord>()));
        assertNull(ClientUtil.aggregateRecords(new ArrayList<EmrMetricRecord>()));
    }

    /**
     * Bundles minimum, maximum, inclusive maximum and duration so one assertion compares all four.
     */
    static List<Long> span(EmrMetricRecord r) {
        return Arrays.asList(ClientUtil.getMinTimeStamp(r), ClientUtil.getMaxTimeStamp(r),
            ClientUtil.getMaxTimeStampInclusive(r), ClientUtil.getDuration(r));
    }

    @Test
    public void timeSpanPrefersRawValuesAndEndsAggregatesInclusively() {
        EmrMetricRecord aggOnly = EmrMetricRecord.newBuilder()
            .addValuesEx(agg(1000, 2000, 1, 1)).addValuesEx(agg(2000, 3000, 1, 1)).build();
        // With aggregates only, the span runs from the first start to the last stop; the inclusive
        // end is stop - 1 = 2999 and the duration is 3000 - 1000 = 2000.
        assertEquals(Arrays.asList(1000L, 3000L, 2999L, 2000L), span(aggOnly));
        EmrMetricRecord both = aggOnly.toBuilder().addValues(raw(1500, 1)).addValues(raw(4500, 2)).build();
        // Once raw values exist, only their times count, even though an aggregate starts earlier
        // at 1000; a raw time is a point, so the inclusive end equals the maximum and the duration
        // is 4500 - 1500 = 3000.
        assertEquals(Arrays.asList(1500L, 4500L, 4500L, 3000L), span(both));
        // An empty record gives zero for all four.
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L), span(EmrMetricRecord.getDefaultInstance()));
    }
}
