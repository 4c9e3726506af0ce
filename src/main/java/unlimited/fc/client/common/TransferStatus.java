/*
 * Polled by long operations such as RemoteChecksum.verify to learn whether to stop early or hold
 * off.
 */
package unlimited.fc.client.common;

/**
 * The state a long file operation (such as hashing) asks of the transfer it works for.
 */
public interface TransferStatus {

    boolean isStopRequested();

    boolean isSuspended();
}
