/*
 * Offers wall-clock milliseconds through the static now(), and, through instances, nanosecond
 * intervals measured with System.nanoTime, which cannot be compared with now().
 */
package unlimited.core.util;

/**
 * Wall-clock time in milliseconds, and instances that time intervals in nanoseconds.
 */
public class Clock {

    private long mark = System.nanoTime();

    /**
     * Returns the current time in milliseconds.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Starts a new interval.
     */
    public void reset() {
        mark = System.nanoTime();
    }

    /**
     * Returns the nanoseconds since the last reset (or since the clock was made).
     */
    public long elapsed() {
        // Nanoseconds; divide by 1,000,000 for milliseconds.
        return System.nanoTime() - mark;
    }
}
