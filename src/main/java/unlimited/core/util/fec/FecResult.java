/*
 * Holds the counts from recovering one block and turns a part into a share of a whole;
 * DataBlock.recover always builds one with recovered and bytes at 0 and total set to the bytes of
 * the packets it has.
 */
package unlimited.core.util.fec;

/**
 * What recovering a block did: the packets and bytes it rebuilt, and the bytes it examined.
 */
public class FecResult {

    /** Packets rebuilt. */
    public int recovered;
    /** Bytes examined. */
    public long total;
    /** Bytes rebuilt. */
    public long bytes;

    public FecResult(int recovered, long total, long bytes) {
        this.recovered = recovered;
        this.total = total;
        this.bytes = bytes;
    }

    /**
     * Returns part / whole, or 0 when whole is 0.
     */
    public static float ratio(long part, long whole) {
        if (whole == 0) {
            return 0f;
        }
        // Dividing as double keeps the fraction: ratio(1, 4) gives 0.25, where long division would
        // give 0.
        return (float) (part / (double) whole);
    }
}
