/*
 * Stand-in for the outside job-flow id decoder, which can't be had here. It is on the test and
 * example classpath only; DomainRealm loads it by reflection. Not the real decoding: the id is
 * the prefix followed by the raw value in base 36.
 */
package amazon.security;

public class AmzUid {
    public static long decryptSequenceID(String id, String prefix) {
        if (!id.startsWith(prefix)) {
            throw new IllegalArgumentException("Id " + id + " does not start with " + prefix);
        }
        return Long.parseLong(id.substring(prefix.length()), 36);
    }
}
