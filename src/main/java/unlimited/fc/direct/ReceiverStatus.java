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
     * Returns the busy notices the receiver has sent per valid packet received, in percent.
     */
    double getLossPercent();
}
