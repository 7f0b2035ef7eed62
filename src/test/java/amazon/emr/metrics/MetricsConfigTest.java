/*
 * Checks the paths and ids that MetricsConfig derives from its root directory, instance id and
 * job-flow id. It covers the local and hdfs roots, cutting of the instance id at a colon or to 40
 * characters, S3 paths for the placeholder job flow and for one set by setReadFromS3, and the
 * static flags and log4j file name that are shared by the whole class.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MetricsConfigTest {
    @Test
    public void namesLocalPathsAndTakesTheNotInAClusterBranch() {
        // false selects the local root /mnt/var/em/; every other path is that root plus a fixed
        // name.
        MetricsConfig c = new MetricsConfig(false, "i-abc:1");
        assertFalse(c.hdfs);
        assertEquals(Arrays.asList("/mnt/var/em/", "/mnt/var/em/raw", "/mnt/var/em/agg",
                "/mnt/var/em/agg_chunk_index.bin", "/mnt/var/em/engine_state.bin",
                "/mnt/var/em/s3_upload_state.bin", "/mnt/var/em/emr-metrics-config.bin"),
            Arrays.asList(c.rootDir, c.rawDir, c.aggDir, c.aggChunkIndexFile, c.engineStateFile,
                c.s3UploadStateFile, c.emrMetricsConfigFile));
        // The id is cut at its colon, so ":1" is dropped.
        assertEquals("i-abc", c.instanceId);
        // This machine has no instance-data files.
        assertEquals("j-NOTAJOBFLOW", c.jobFlowId);
        // Without cluster data, the master instance id equals this instance's own id.
        assertEquals("i-abc", c.masterInstanceId);
        // Both flags are static, so their values come from the last construction, not from this
        // instance alone.
        assertTrue(MetricsConfig.disableMetricSaver);
        assertFalse(MetricsConfig.withinEmrJobFlow);
        // The placeholder job flow maps to the prod bucket, and here the root has no trailing
        // slash.
        String s3root = "s3://aws157-logs-prod/j-NOTAJOBFLOW/em";
        assertEquals(Arrays.asList("aws157-logs-prod", s3root, s3root + "/raw", s3root + "/agg"),
            Arrays.asList(c.s3bucket, c.s3root, c.s3rawDir, c.s3aggDir));
        // The raw chunk index path is only set by setReadFromS3.
        assertNull(c.s3rawChunkIndexFile);
        assertNotNull(c.processName);
        assertEquals("root:/mnt/var/em/ period:60 instanceId:i-abc jobflow:j-NOTAJOBFLOW", c.toString());
    }

    @Test
    public void namesHdfsPathsAndLooksUpOrCutsTheInstanceId() {
        // true selects the hdfs root, and the instance id comes from ClientUtil.getInstanceId.
        MetricsConfig c = new MetricsConfig(true);
        assertTrue(c.hdfs);
        assertEquals("hdfs:///mnt/var/em/raw", c.rawDir);
        assertEquals(ClientUtil.getInstanceId(), c.instanceId);

        // A 52-character id is cut to its first 40 characters.
        c = new MetricsConfig("hdfs:///em", "i-" + "0123456789".repeat(5));
        assertTrue(c.hdfs);
        assertEquals("hdfs:///em/agg", c.aggDir);
        assertEquals(40, c.instanceId.length());
        assertEquals("i-01234567890123456789012345678901234567", c.instanceId);
    }

    @Test
    public void readsAnotherJobFlowFromS3() {
        MetricsConfig c = new MetricsConfig("/tmp/em", "i-1");
        String id = "j-" + Long.toString(0x0BL << 32, 36);
        // Decodes the id to find the bucket (preprod and eu-west-1 here), rebuilds every S3 path
        // with a trailing-slash root, and takes this id as the job flow.
        c.setReadFromS3(id);
        String root = "s3://aws157-logs-preprod-eu-west-1/" + id + "/em";
        assertEquals(Arrays.asList("aws157-logs-preprod-eu-west-1", root + "/", root + "/raw", root + "/agg",
                root + "/raw/chunk_index.bin", root + "/agg/chunk_index.bin", id),
            Arrays.asList(c.s3bucket, c.s3root, c.s3rawDir, c.s3aggDir, c.s3rawChunkIndexFile,
                c.s3aggChunkIndexFile, c.jobFlowId));
        assertTrue(c.readFromS3);

        MetricsConfig d = new MetricsConfig("/tmp/em", "i-1");
        // d is a fresh config, so the checks below show that a rejected id leaves bucket, root,
        // job flow and the readFromS3 flag as they were.
        assertThrows(RuntimeException.class, () -> d.setReadFromS3("x-123"));
        assertEquals(Arrays.asList("aws157-logs-prod", "s3://aws157-logs-prod/j-NOTAJOBFLOW/em", "j-NOTAJOBFLOW"),
            Arrays.asList(d.s3bucket, d.s3root, d.jobFlowId));
        assertFalse(d.readFromS3);
    }

    @Test
    public void log4jPathFollowsTheName() {
        String old = MetricsConfig.emrMetricsLog4jFileName;
        try {
            // Changing the name also rebuilds the path under /mnt/var/run/metrics-server/.
            MetricsConfig.setLog4jFile("other.config");
            assertEquals("other.config", MetricsConfig.emrMetricsLog4jFileName);
            assertEquals("/mnt/var/run/metrics-server/other.config", MetricsConfig.emrMetricsLog4jFilePath);
        } finally {
            // The name is static, so it is put back for later tests even when an assertion fails.
            MetricsConfig.setLog4jFile(old);
        }
    }
}
