/*
 * Describes a deployment domain and region pair, either given directly or unpacked from a job flow
 * id. A job flow id string is decoded through a class loaded by reflection into a raw long. The
 * constructor then reads one byte of that long, whose upper bits index REALMS and whose lower
 * three bits index DOMAINS.
 */
package amazon.emr.metrics;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainRealm {
    static final Logger logger = LoggerFactory.getLogger(DomainRealm.class);
    /**
     * Array positions are the encoded ids, so reordering or inserting entries changes how existing
     * ids decode.
     */
    public static final String[] DOMAINS = {"prod", "desktop", "test", "preprod"};
    public static final String[] REALMS = {
        "us-east-1",
        "eu-west-1",
        "us-west-1",
        "ap-southeast-1",
        "ap-northeast-1",
        "us-west-2",
        "sa-east-1",
        "ap-southeast-2",
        "us-gov-west-1",
        "cn-north-1",
        "us-iso-east-1"
    };

    public final String domain;
    public final String realm;

    public DomainRealm(final String domain, final String realm) {
        this.domain = domain;
        this.realm = realm;
    }

    /**
     * Bits 32 to 38 are masked out. For example, bits = 10 gives realmId 1 (eu-west-1) and
     * domainId 2 (test), and indexes past either array throw.
     */
    public DomainRealm(long jobflowIdRaw) {
        final int bits = (int) ((jobflowIdRaw & 0x7F00000000L) >> 32); // 1 byte of seq number
        final int realmId = bits >> 3;
        final int domainId = bits & 0x7;
        if (realmId >= REALMS.length)
            throw new RuntimeException("Invalid realm id " + realmId);
        if (domainId >= DOMAINS.length)
            throw new RuntimeException("Invalid domain id " + domainId);
        domain = DOMAINS[domainId];
        realm = REALMS[realmId];
    }

    public DomainRealm(String jobflowId) {
        this(decryptJobFlowIdReflect(jobflowId));
    }

    /**
     * The class is resolved at runtime and the static method is invoked with a null receiver; any
     * failure, including the class being absent, is logged and rethrown unchecked.
     */
    public static long decryptJobFlowIdReflect(final String jidstr) {
        String className = "amazon.security.AmzUid";
        try {
            final Class<?> clazz = Class.forName(className);
            final Method method = clazz.getMethod("decryptSequenceID", String.class, String.class);
            return (Long) method.invoke(null, jidstr, "j-");
        } catch (Exception ex) {
            logger.info("decryptJobFlowIdReflect error: {}", ex.getMessage());
            throw new RuntimeException(ex);
        }
    }
}
