/*
 * Keeps a snapshot of per-stage rates, loads and counts for both ends of a UDP connection as
 * public fields, and formats them as a one-line summary or a full report. Loads and FEC ratios are
 * printed as whole percents of a share, rates as given in Kbps. copyOf gives an independent copy
 * through Object.clone, which suffices because every field is a primitive.
 */
package unlimited.fc.client.stats;

/**
 * The rates (Kbps) and loads (share of the time busy) of each stage of a UDP connection: this
 * side's receiving, processing, writing, FEC and checksums, and the sending side's as it reports
 * them.
 */
public class ConnectionStats implements Cloneable {

    /**
     * Sockets on this side; details prints it next to the receive stage.
     */
    public int socketCount;
    public int receiveRate;
    public float receiveLoad;
    public int processorCount;
    public int processRate;
    public float processLoad;
    public int writerCount;
    public int writeRate;
    public float writeLoad;
    public int fecRate;
    /**
     * Share printed in details as the part rebuilt by FEC on this side.
     */
    public float fecRatio;
    public float fecLoad;
    public int checksumRate;
    public float checksumLoad;
    public int remoteSocketCount;
    public int remoteSendRate;
    public float remoteSendLoad;
    public int remoteReaderCount;
    public int remoteReadRate;
    public float remoteReadLoad;
    public int remoteFecRate;
    public float remoteFecRatio;
    public float remoteFecLoad;
    public int remoteChecksumRate;
    public float remoteChecksumLoad;

    /**
     * A change made later to either the copy or the original does not show in the other, since all
     * fields are primitives.
     */
    public static ConnectionStats copyOf(ConnectionStats stats) {
        try {
            return (ConnectionStats) stats.clone();
        } catch (CloneNotSupportedException e) {
            // ConnectionStats implements Cloneable, so clone does not throw here and the
            // AssertionError only marks that case.
            throw new AssertionError(e);
        }
    }

    /**
     * One line: the rate and load of receiving, processing and writing.
     */
    public String summary() {
        // Leaves out the FEC, checksum and remote stages, which only details prints.
        return "receive " + stage(receiveRate, receiveLoad) + ", process " + stage(processRate, processLoad)
                + ", write " + stage(writeRate, writeLoad);
    }

    /**
     * Every stage on both sides, one a line, with its thread or socket count.
     */
    public String details() {
        return "receive: " + stage(receiveRate, receiveLoad) + " on " + socketCount + " sockets\n"
                + "process: " + stage(processRate, processLoad) + " on " + processorCount + " threads\n"
                + "write: " + stage(writeRate, writeLoad) + " on " + writerCount + " writers\n"
                + "fec: " + stage(fecRate, fecLoad) + ", " + percent(fecRatio) + " rebuilt\n"
                + "checksum: " + stage(checksumRate, checksumLoad) + "\n"
                + "remote send: " + stage(remoteSendRate, remoteSendLoad) + " on " + remoteSocketCount + " sockets\n"
                + "remote read: " + stage(remoteReadRate, remoteReadLoad) + " on " + remoteReaderCount + " readers\n"
                + "remote fec: " + stage(remoteFecRate, remoteFecLoad) + ", " + percent(remoteFecRatio) + " rebuilt\n"
                + "remote checksum: " + stage(remoteChecksumRate, remoteChecksumLoad);
    }

    private static String stage(int rate, float load) {
        // Example: stage(5000, 0.25f) gives "5000 Kbps (25% busy)".
        return rate + " Kbps (" + percent(load) + " busy)";
    }

    private static String percent(float share) {
        // Math.round on a float rounds half up to an int: 0.125f gives 12.5 and prints as 13%.
        return Math.round(share * 100) + "%";
    }
}
