package unlimited.fc.direct;

/**
 * The status of the receiving end of a transfer.
 */
public interface ReceiverStatus {

    /**
     * Returns the bytes of file data received so far.
     */
    long getBytesReceived();

    /**
     * Returns the packet loss the receiver has seen, in percent.
     */
    double getLossPercent();
}
