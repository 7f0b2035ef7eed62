/*
 * Checks that DomainRealm turns a numeric job-flow id, or a "j-" string id, into domain and realm
 * names. It also checks that ids outside the known values, or strings without the prefix, fail
 * with a RuntimeException.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DomainRealmTest {
    @Test
    public void decodesDomainAndRealmFromBits32To38() {
        // Only bits from 32 up are set, so the names come from that field alone.
        DomainRealm dr = new DomainRealm(0x0BL << 32);
        assertEquals("preprod", dr.domain);
        assertEquals("eu-west-1", dr.realm);
        // The low 32 bits and bit 39 are also set here, and the names still follow from 0x52
        // alone, so bits outside 32 to 38 do not change the result.
        dr = new DomainRealm((1L << 39) | (0x52L << 32) | 0xFFFFFFFFL);
        assertEquals("test", dr.domain);
        assertEquals("us-iso-east-1", dr.realm);
    }

    @Test
    public void idsPastTheArraysThrow() {
        // Neither id may yield names; construction must throw.
        assertThrows(RuntimeException.class, () -> new DomainRealm(11L << 35));
        assertThrows(RuntimeException.class, () -> new DomainRealm(4L << 32));
    }

    @Test
    public void decodesJobFlowIdStringsThroughAmzUid() {
        // Written in base 36 after "j-", the form AmzUid.decryptSequenceID parses, so decoding
        // must give back the same number.
        String id = "j-" + Long.toString(0x0BL << 32, 36);
        assertEquals(0x0BL << 32, DomainRealm.decryptJobFlowIdReflect(id));
        DomainRealm dr = new DomainRealm(id);
        assertEquals("preprod", dr.domain);
        assertEquals("eu-west-1", dr.realm);
        // "x-123" lacks the "j-" prefix and is rejected.
        assertThrows(RuntimeException.class, () -> new DomainRealm("x-123"));
    }
}
