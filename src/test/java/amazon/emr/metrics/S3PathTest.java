package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class S3PathTest {
    @Test
    public void buildsAndParsesPaths() {
        // Slashes around the key are trimmed, and one slash joins it to the bucket.
        assertEquals("s3://b/a/k", S3Path.getPath("b", "/a/k/"));
        assertEquals("s3://b/a/c", S3Path.combine("s3://b/a/", "c"));
        // The doubled slash after the bucket and the trailing slash are dropped from key and path,
        // and the basename is the last segment.
        S3Path p = S3Path.parse("s3://b//logs/a.gz/");
        assertEquals("b", p.s3bucket);
        assertEquals("logs/a.gz", p.s3key);
        assertEquals("a.gz", p.basename);
        assertEquals("s3://b/logs/a.gz", p.path);
        // A key without slashes is its own basename.
        assertEquals("a.gz", new S3Path("b", "a.gz").basename);
    }

    @Test
    public void rejectsPathsWithoutSchemeBucketOrKey() {
        // The cases are the wrong scheme, an empty bucket, no key, and a key made only of slashes.
        for (String bad : new String[] {"http://b/k", "s3:///k", "s3://b", "s3://b//"}) {
            assertNull(bad, S3Path.tryParse(bad));
            assertThrows(bad, RuntimeException.class, () -> S3Path.parse(bad));
        }
    }

    @Test
    public void trimsEveryLeadingAndTrailingSlash() {
        assertEquals("a/b", S3Path.trimSlashes("//a/b/"));
        // A string of only slashes trims to the empty string.
        assertEquals("", S3Path.trimSlashes("///"));
    }
}
