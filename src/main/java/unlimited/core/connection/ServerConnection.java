/*
 * Declares what a client needs from a transfer server: permissions, byte-range upload and
 * download, progress and rate figures, remote file operations, remote hashing, and the
 * connection's lifecycle. Upload and download take an offset, so a partial file can be continued,
 * and hashFileRange covers just a byte range of a remote file. Relative remote paths resolve
 * against the working directory, which changeDirectory moves and getListing reads.
 */
package unlimited.core.connection;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import unlimited.fc.base.ServerException;
import unlimited.fc.client.common.FileListing;
import unlimited.fc.client.common.RemoteChecksum;
import unlimited.fc.client.stats.ConnectionStats;

/**
 * The client's connection to the transfer server. Remote paths are '/'-separated; relative ones
 * start at the working directory.
 */
public interface ServerConnection {

    /** True when the user may upload and modify files. */
    boolean canUpload();

    /** True when the user may download files. */
    boolean canDownload();

    /** Sends the local file from the offset to the remote path, keeping the remote bytes before it. */
    void upload(File local, String remotePath, long offset) throws IOException;

    /** Fetches the remote file from the offset into the local file, keeping the local bytes before it. */
    void download(String remotePath, File local, long offset) throws IOException;

    /** Bytes moved so far by the running transfer; 0 once it is done. */
    long getBytesDone();

    /**
     * Together with getBytesDone and isDone, this lets a caller poll a running upload or download.
     */
    boolean isTransferring();

    /** True once the last transfer has finished. */
    boolean isDone();

    /** Current rate of the data streams, in kbit/s. */
    int getCurrentRate();

    double getPacketLoss();

    /** Round-trip time in milliseconds. */
    int measureRtt();

    int getStreamCount();

    int getRequestedStreams();

    void setStreams(int streams);

    ConnectionStats getConnectionStats();

    String getUrl();

    boolean isSecure();

    /** The size of a file, or of all the files in a folder, as a decimal string. */
    String getFileSize(String path) throws ServerException, IOException;

    String getWorkingDirectory() throws IOException;

    /**
     * Moves the working directory that relative paths and getListing resolve against.
     */
    void changeDirectory(String path) throws IOException;

    /** The entries of the working directory. */
    FileListing getListing() throws IOException;

    /** The MD5 of a remote file, as hex. */
    String hashFile(String path) throws ServerException, IOException;

    /** The MD5 of length bytes of a remote file from start, as hex. */
    String hashFileRange(String path, long start, long length) throws ServerException, IOException;

    void rename(String from, String to) throws ServerException, IOException;

    void deleteFile(String path) throws ServerException, IOException;

    void setModifiedTime(String path, Date time) throws ServerException, IOException;

    /** A second channel for checking files against their remote copies. */
    RemoteChecksum createChecksumChannel() throws ServerException, IOException;

    /** Ends the running transfer; true when one was cut off. */
    boolean terminate();

    /** True when the last transfer was cut off by terminate(). */
    boolean isAborted();

    /**
     * Kept apart from isDisconnected, which may throw IOException while it checks the link.
     */
    boolean isClosed();

    /** True when the connection to the server has been lost. */
    boolean isDisconnected() throws IOException;

    /** Connects again after the connection was lost. */
    void reconnect() throws IOException, ServerException;

    /** Restores the connection and the session after an error. */
    void restoreConnection(boolean isServer) throws IOException;
}
