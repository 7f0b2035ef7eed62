/*
 * Gathers the file paths, S3 locations, identities and tunables used by the metrics components.
 * The constructor derives every directory and file from one root, local or HDFS, and resolves the
 * instance id, host name and process name. It reads job flow data from local JSON files and, when
 * none is found, flips shared static flags that then affect every user of this class.
 * setReadFromS3 later repoints the S3 fields to the bucket for a given job flow id.
 */
package amazon.emr.metrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsConfig {
    static Logger logger = LoggerFactory.getLogger(MetricsConfig.class);

    public final static String configRoot = "/mnt/var/run/metrics-server/";
    public static String emrMetricsLog4jFileName = "emr-metrics-log4j.config";
    /**
     * Computed once at class load; assigning the file name alone leaves this path stale, so
     * setLog4jFile updates both.
     */
    public static String emrMetricsLog4jFilePath = configRoot + emrMetricsLog4jFileName;

    public final static String HDFS_ROOT_DIR = "hdfs:///mnt/var/em/";
    public final static String LOCAL_ROOT_DIR = "/mnt/var/em/";
    public final static String LOCAL_CONFIG_FILE = LOCAL_ROOT_DIR + "emr-metrics-config.bin";
    public final static String HDFS_CONFIG_FILE = HDFS_ROOT_DIR + "emr-metrics-config.bin";
    public final static String DROPBOX_ROOT_DIR = LOCAL_ROOT_DIR + "dropbox/";
    public final static String PRODUCERS_ROOT_DIR = LOCAL_ROOT_DIR + "producers/";
    public final static String SERVER_HEARTBEAT_FILE = LOCAL_ROOT_DIR + "server-heartbeat";

    /**
     * Instance copies of the constants, so a single config can be pointed at other locations
     * without touching the defaults.
     */
    public String dropboxRootDir = DROPBOX_ROOT_DIR;
    public String localConfigFile = LOCAL_CONFIG_FILE;
    public String hdfsConfigFile = HDFS_CONFIG_FILE;
    public String producersRootDir = PRODUCERS_ROOT_DIR;


    public final static int SAVER_PERIOD_SEC_DEFAULT = 60;
    public final static int MAX_KEY_LENGTH = 48;
    public final static int MAX_CONTEXT_LENGTH = 64;

    /**
     * Shared by all instances, so constructing one config outside a job flow disables the saver
     * for the whole process; this class never sets it back to false.
     */
    public static boolean disableMetricSaver = false;

    public static boolean withinEmrJobFlow = true;

    public static long saverLockDelayMeasureWindow = 0;

    //for metric saver:
    public int saverPeriodSec = SAVER_PERIOD_SEC_DEFAULT;

    //for system producer:
    public static int systemProducerPeriodSec = 10;

    public boolean disableClusterEngine = false;

    //for instance engine:
    public int instanceEngineCycleSec = 60;

    //for cluster engine:
    public int clusterEngineCycleSec = 60;

    public int maxMemoryMb = 3072;
    public int maxInstanceCount = 500;
    /**
     * 604,800,000 ms.
     */
    public static long retentionPeriodMills = 7L * 86400L * 1000L; //7days

    public final static int MAX_LOCAL_FILES = 10000;
    public final static int MAX_HDFS_FILES = 100000;

    public static List<String> traceids = null;

    public static enum CACHE_LEVEL {
        OFF, LOW, MEDIUM, HIGH
    };
    public static CACHE_LEVEL outputCacheLevel = CACHE_LEVEL.MEDIUM;

    /**
     * True when the root starts with "hdfs:/".
     */
    public final boolean hdfs;

    public final String rootDir;
    public final String rawDir;
    public final String aggDir;

    public final String aggChunkIndexFile;
    public final String rawChunkIndexFilePrefix = "raw_chunk_index_";
    /**
     * 134,217,728 bytes.
     */
    public final long rawChunkIndexFileSize = 128L * 1024L * 1024L; //128MB

    public final String engineStateFile;
    public final String s3UploadStateFile;

    public String s3bucket;
    public String s3root;
    public String s3rawDir;
    public String s3aggDir;
    /**
     * Remains null unless setReadFromS3 runs.
     */
    public String s3rawChunkIndexFile;
    public String s3aggChunkIndexFile;

    public final String emrMetricsConfigFile;

    /**
     * 120,000 ms, that is 2 minutes.
     */
    public final int LateArrivalWaitPeriodMilliSec = 120 * 1000;
    public String instanceId;
    public String jobFlowId;
    public final String masterInstanceId;

    public boolean readFromS3 = false;

    public final String hostname;
    public String processName;

    public MetricsConfig() {
        this(false, null);
    }

    public MetricsConfig(boolean useHDFS) {
        this(useHDFS, null);
    }

    public MetricsConfig(boolean useHDFS, String instanceIdToUse) {
        this(useHDFS ? HDFS_ROOT_DIR : LOCAL_ROOT_DIR, instanceIdToUse);
    }

    /**
     * The instance id is resolved before the job flow data is read, because the master id falls
     * back to it. CombinePath adds a "/" only when needed, so "/mnt/var/em/" and "/mnt/var/em"
     * both give "/mnt/var/em/raw".
     */
    public MetricsConfig(String rootDir, String instanceIdToUse) {
        hdfs = rootDir.startsWith("hdfs:/");
        this.rootDir = rootDir;
        this.rawDir = CombinePath(rootDir, "raw");
        this.aggDir = CombinePath(rootDir, "agg");
        this.aggChunkIndexFile = CombinePath(rootDir, "agg_chunk_index.bin");
        this.engineStateFile = CombinePath(rootDir, "engine_state.bin");
        this.s3UploadStateFile = CombinePath(rootDir, "s3_upload_state.bin");
        this.emrMetricsConfigFile = CombinePath(rootDir, "emr-metrics-config.bin");

        instanceId = getInstanceId(instanceIdToUse);
        hostname = ClientUtil.getHostName();
        String jobFlow = "j-NOTAJOBFLOW";
        String masterId = instanceId;

        // Null when neither job flow file exists or reading one fails; the fields then keep the
        // placeholder job flow id and this host's instance id.
        EmrInstanceData idata = readEmrInstanceData();
        if (idata != null) {
            jobFlow = idata.jobFlowId;
            masterId = idata.masterInstanceId;
            if (masterId == null) {
                masterId = instanceId;
            }
        } else {
            //not in an emr environment
            disableMetricSaver = true;
            withinEmrJobFlow = false;
        }

        jobFlowId = jobFlow;
        masterInstanceId = masterId;
        // A host name with this suffix marks the process as outside a job flow even when job flow
        // data was read.
        if (hostname.endsWith(".amazon.com")) {
            withinEmrJobFlow = false;
        }
        // The bucket is fixed here whatever the region; the chunk index paths are left unset until
        // setReadFromS3.
        s3bucket = "aws157-logs-prod";
        s3root = S3Path.getPath(s3bucket, jobFlowId + "/em");
        s3rawDir = S3Path.combine(s3root, "raw");
        s3aggDir = S3Path.combine(s3root, "agg");

        processName = ClientUtil.getProcessMainClassName(true);
        if (processName == null) {
            processName = ClientUtil.getPidStr();
        }
    }

    /**
     * The DomainRealm is built first, so a decode failure throws before any field changes and the
     * config stays as it was.
     */
    protected void setReadFromS3(final String jidstr) {
        DomainRealm dr = new DomainRealm(jidstr);
        this.s3bucket = ClientUtil.getSysLogS3Bucket(dr.domain, dr.realm);
        this.s3root = String.format("s3://%s/%s/em/", this.s3bucket, jidstr);
        this.s3rawDir = S3Path.combine(s3root, "raw");
        this.s3aggDir = S3Path.combine(s3root, "agg");

        this.s3rawChunkIndexFile = S3Path.combine(s3rawDir, "chunk_index.bin");
        this.s3aggChunkIndexFile = S3Path.combine(s3aggDir, "chunk_index.bin");

        this.jobFlowId = jidstr;
        this.readFromS3 = true;
    }

    @Override
    public String toString() {
        return String.format("root:%s period:%d instanceId:%s jobflow:%s", rootDir, saverPeriodSec, instanceId, jobFlowId);
    }

    static class EmrInstanceData {
        public String jobFlowId;
        public String masterInstanceId;
    }

    /**
     * job-flow.json is preferred and needs both keys, because Gson's get returns null for a
     * missing key and the null dereference sends control to the catch, which returns null. The
     * second file needs only jobFlowId.
     */
    static EmrInstanceData readEmrInstanceData() {
        try {
            final String extraInstanceDataFile = "/mnt/var/lib/instance-controller/extraInstanceData.json";
            final String JobFlowFile = "/mnt/var/lib/info/job-flow.json";
            EmrInstanceData data = new EmrInstanceData();
            if (ClientUtil.fileExists(JobFlowFile)) {
                final String content = ClientUtil.readFileAsString(JobFlowFile);
                JsonParser jsonParser = new JsonParser();
                JsonObject jo = (JsonObject) jsonParser.parse(content);
                data.jobFlowId = jo.get("jobFlowId").getAsString();
                data.masterInstanceId = jo.get("masterInstanceId").getAsString();
                return data;
            }

            if (!ClientUtil.fileExists(extraInstanceDataFile)) {
                return null;
            }

            final String content = ClientUtil.readFileAsString(extraInstanceDataFile);
            JsonParser jsonParser = new JsonParser();
            JsonObject jo = (JsonObject) jsonParser.parse(content);
            data.jobFlowId = jo.get("jobFlowId").getAsString();
            JsonElement je = jo.get("masterInstanceId");
            if (je != null) {
                data.masterInstanceId = je.getAsString();
            }
            return data;
        } catch (Exception e) {
            logger.info("readEmrInstanceData exception ", e);
            return null;
        }
    }

    /**
     * Uses the cached lookup when no id is passed, cuts at the first ':' and keeps at most 40
     * characters; for example, "i-abc:extra" gives "i-abc".
     */
    private static String getInstanceId(String idToUse) {
	if (idToUse == null) {
        	idToUse = ClientUtil.getInstanceId();
	}
        int index = idToUse.indexOf(':');
        if (index >= 0) {
            idToUse = idToUse.substring(0, index);
        }
        final int max = 40;
        if (idToUse.length() > max) {
            idToUse = idToUse.substring(0, max);
        }
        return idToUse;
    }

    private static String CombinePath(final String dir, final String filename) {
        return dir.endsWith("/") ? dir + filename : dir + "/" + filename;
    }

    /**
     * Keeps the file name and the full path under configRoot in step.
     */
    public static void setLog4jFile(final String log4jFile) {
        emrMetricsLog4jFileName = log4jFile;
        emrMetricsLog4jFilePath = configRoot + emrMetricsLog4jFileName;
    }
}
