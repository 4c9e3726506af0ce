/*
 * Compares a local file with a remote one by checksum over a channel, which is readied with
 * prepare before each file and released with close; verify is given a chunk size and a
 * TransferStatus it polls to stop early.
 */
package unlimited.fc.client.common;

import java.io.File;
import java.io.IOException;

/**
 * A channel to the server over which a local file is checked against its remote copy.
 */
public interface RemoteChecksum {

    /** Readies the channel for the next file. */
    void prepare() throws IOException;

    /**
     * Returns true when the local file and the remote one have the same checksum; hashing stops
     * when the status asks it to.
     */
    boolean verify(File local, String remotePath, int chunkSize, TransferStatus status) throws Exception;

    void close() throws IOException;
}
