/*
 * Gives a transfer's status to java.util.Observable observers: name, stop and outcome flags, byte
 * counts, progress, rates, times and the reason its rate is limited. Subclasses supply every
 * value; observers see a change only when a subclass calls setChanged before notifyObservers,
 * because Observable ignores notifyObservers otherwise.
 */
package unlimited.core.context;

import java.util.Observable;

/**
 * A transfer that tells its observers when its status changes: its progress, rates, times and
 * outcome.
 */
public abstract class ObservableTransfer extends Observable {

    /**
     * What limits the rate of a transfer.
     */
    public enum LimitReason {
        /**
         * The only reason defined, so getLimitReason has no other constant to return.
         */
        LIMIT_CONGESTION
    }

    public abstract String getName();

    public abstract void setName(String name);

    public abstract void setVerbose(boolean verbose);

    public abstract void setStopRequested(boolean stopRequested);

    public abstract boolean isStopped();

    public abstract boolean isComplete();

    public abstract boolean isFailed();

    public abstract String getErrorMessage();

    public abstract long getFileLength();

    /**
     * Returns the bytes that have passed, counting every packet.
     */
    public abstract long getTotalBytes();

    public abstract int getProgressPercent();

    /**
     * Returns the rate in Kbps since the start.
     */
    public abstract int getRate();

    /**
     * Returns the rate in Kbps of the last moments.
     */
    public abstract int getCurrentRate();

    public abstract int getAverageRate();

    public abstract int getPeakRate();

    /**
     * Returns when the transfer started, in milliseconds.
     */
    public abstract long getStartTime();

    /**
     * Returns the milliseconds since the start.
     */
    public abstract long getElapsedTime();

    public abstract LimitReason getLimitReason();
}
