/*
 * Models a half-open millisecond window [start, stop). One constructor aligns a time down to a
 * multiple of the length, another takes the time as the start, and a third parses "a-b" or "a,b"
 * text. getNextInterval steps to the adjacent window, and contains and overlapWith test times and
 * chunk ranges against it.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TimeInterval {
  static final Logger logger = LoggerFactory.getLogger(TimeInterval.class);
  public final long start;
  public final long stop;
  final long duration;

  /**
   * Tsec is in seconds: t=125000 with Tsec=60 gives 125000-5000=120000.
   */
  public static long getIntervalStart(long t, int Tsec)
  {
    return t - (t % (Tsec * 1000));
  }

  public TimeInterval(long t, long T) {
    this(t, T, false);
  }

  public TimeInterval(long t, long T, boolean absolute) {
    if (absolute) {
      start = t;
      stop = t+T;
      duration = T;
    } else {
      // For example, t=125000 and T=60000 give the window [120000, 180000).
      start = t - (t % T);
      stop = start + T;
      duration = T;
    }
  }

  public TimeInterval(String s) {
    int i = s.indexOf('-');
    int j = s.indexOf(',');
    if (i >= 0 && j >= 0) {
      throw new RuntimeException("Invalid interval " + s);
    }
    i = (i >= 0 ? i : j);
    // A leading separator means a start of 0, and a trailing one means the current time.
    long ts = ( i == 0 ? 0 : Long.parseLong(s.substring(0, i)));
    long tt = ( i < (s.length() - 1) ?
        Long.parseLong(s.substring(i + 1)) :
        System.currentTimeMillis());
    start = getEquivMillis(ts);
    stop = getEquivMillis(tt);
    if ( stop <= start ) {
      throw new RuntimeException("Invalid interval " + s);
    }
    // capped at one day in milliseconds
    duration = Math.min(86400000L, stop - start);
  }

  public long getEquivMillis(long t) {
    // Values below the threshold are multiplied by 1000, so 1500 becomes 1500000; larger values
    // pass unchanged.
    return t < 9999999999L ? t * 1000L : t;
  }

  public boolean contains(long time) {
    return time >= start && time < stop;
  }

  public boolean overlapWith(MetricProtos.FileChunk chunk) {
    // True if the chunk's min or max time falls inside this interval, or the chunk spans it.
    return contains(chunk.getMinTime()) || contains(chunk.getMaxTime())
        || (chunk.getMinTime() < start && chunk.getMaxTime() >= stop);
  }

  /**
   * The next window starts at stop and is re-aligned to a multiple of duration, so after a parsed
   * interval longer than a day the step is one day.
   */
  TimeInterval getNextInterval() {
    return new TimeInterval(stop, duration);
  }

  @Override
  public String toString() {
    // Prints seconds, truncating any leftover milliseconds.
    return String.format("[%d, %d)", start / 1000, stop / 1000);
  }

  public String toStringNoParenthese() {
    return String.format("%d-%d", start / 1000, stop / 1000);
  }
}
