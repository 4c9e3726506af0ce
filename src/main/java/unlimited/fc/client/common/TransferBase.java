/*
 * Declares everything an observer of a transfer can read, as an Observable; FileTransfer calls
 * notifyChange after each file and at the end of a run. Progress is kept at two levels, the
 * current file and the whole transfer, and rates, time estimates, stall state and the last error
 * and event are read from the same object.
 */
package unlimited.fc.client.common;

import java.util.List;
import java.util.Observable;

/**
 * What observers of a file transfer can ask it: progress, rates, time estimates, errors and
 * events.
 */
public abstract class TransferBase extends Observable {

    /**
     * Remote and local paths pair up by index, as FileTransfer.setFiles builds them.
     */
    public abstract List<String> getRemoteFiles();

    public abstract List<String> getLocalFiles();

    /** Ends the transfer. */
    public abstract void finishTransfer();

    /**
     * FileTransfer raises this by one for every file it handles, skipped files included.
     */
    public abstract int getFilesDone();

    /**
     * Index into the paired lists of the file last worked on.
     */
    public abstract int getCurrentIndex();

    public abstract String getStatusText();

    /** Bytes done in the current file. */
    public abstract long getBytesDone();

    /** Bytes to move for the current file. */
    public abstract long getBytesToTransfer();

    /** Bytes of the whole transfer. */
    public abstract long getTotalBytes();

    /** Bytes done in the whole transfer, the current file included. */
    public abstract long getCompletedBytes();

    public abstract int getProgressPercent();

    public abstract int getTransferPercent();

    public abstract int getCurrentRate();

    public abstract int getStreamCount();

    public abstract double getStreamBytesPerSec();

    public abstract int getAverageRate();

    public abstract double getAverageBytesPerSec();

    public abstract double getCurrentBytesPerSec();

    public abstract long getEstimatedTimeLeft();

    public abstract long getEstimatedTotalTime();

    public abstract String getTimeRemaining();

    public abstract String getTotalTimeRemaining();

    public abstract long getElapsedTime();

    public abstract String getElapsedTimeString();

    public abstract String getStallTimeString();

    public abstract boolean isStalled();

    public abstract boolean isAborted();

    public abstract boolean isFailed();

    public abstract boolean isReconnecting();

    public abstract String getLastErrorMessage();

    public abstract String getLastEventMessage();

    public abstract int getStatusCode();

    public abstract String getSessionId();

    public abstract long getStallTime();

    public abstract int getTransferMode();

    public abstract boolean usesSecureConnection();

    public abstract int getActiveStreams();

    public abstract long getSentBytes();

    public abstract long getReceivedBytes();

    public abstract double getPacketLoss();

    /** Takes a round-trip time sample and returns it in milliseconds. */
    public abstract int sampleRtt();

    public abstract long getIdleTime();

    /**
     * Equals the size of the local list last given to setFiles, so for a download it is the count
     * after folders are expanded.
     */
    public abstract int getTotalFiles();

    public abstract String getRemoteHost();

    public abstract String getRemotePath();
}
