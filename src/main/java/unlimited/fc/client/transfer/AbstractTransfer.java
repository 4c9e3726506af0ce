/*
 * Holds the shared state and helper logic for one file transfer whose actual copy loop lives in
 * subclasses via runTransfer and compareFiles. Progress, rate, time-left and stall figures are
 * derived from counters kept here plus live readings from the ServerConnection, which also serves
 * hashing, renames, deletes and reconnects. Checksums are checked either inline, with one thread
 * hashing the local file and another asking the server in parallel, or later through FileVerifier,
 * which drains verifyQueue on its own thread. Events go into a locked list that observers read.
 * recoverConnection and reconnectIfDisconnected retry the connection, and recoverConnection may
 * downgrade the transfer mode.
 */
package unlimited.fc.client.transfer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import unlimited.core.connection.ServerConnection;
import unlimited.core.util.ChecksumCache;
import unlimited.core.util.ErrorUtils;
import unlimited.core.util.FileUtils;
import unlimited.core.util.RuntimeOptions;
import unlimited.core.util.TextTools;
import unlimited.fc.base.ServerException;
import unlimited.fc.base.TransferLogger;
import unlimited.fc.client.common.ConnectionConfig;
import unlimited.fc.client.stats.ConnectionStats;
import unlimited.fc.client.common.FileEntry;
import unlimited.fc.client.common.FileListing;
import unlimited.fc.client.common.RemoteChecksum;
import unlimited.fc.client.common.TransferBase;
import unlimited.fc.client.common.TransferEvent;
import unlimited.fc.client.common.TransferSettings;
import unlimited.fc.client.common.TransferStatus;

/**
 * Base class for a file transfer: tracks progress, checksum verification and
 * reconnection handling.
 */
public abstract class AbstractTransfer extends TransferBase implements Runnable,
        Observer, TransferStatus {

    /**
     * One fractional digit; logTransferSummary uses it for the rate figures and packet loss.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private static final NumberFormat ratioFormat = createNumberFormat();

    /**
     * Builds the formatter for the compression ratio: no grouping and up to two fraction digits,
     * so 1234.5 prints as "1234.5" rather than "1,234.5".
     */
    private static NumberFormat createNumberFormat() {
        NumberFormat res = NumberFormat.getInstance();
        res.setGroupingUsed(false);
        res.setMinimumFractionDigits(0);
        res.setMaximumFractionDigits(2);
        return res;
    }

    /**
     * Raw list; prepareTransferRequest returns false when it is empty.
     */
    List fileList = null; // list of files to transfer
    List skippedList = null;

    /**
     * Most methods below call this without a null check (getBytesDone, finishTransfer, the
     * checksum methods), so it must be assigned before they run; only getStreamCount,
     * getPacketLoss, sampleRtt and isAborted tolerate null.
     */
    ServerConnection connection = null;

    protected String statusText = ""; // status text shown to user
    /**
     * Changing this through setCurrentIndex also clears lastKnownBytes so a new file does not
     * report the previous file's byte count.
     */
    private int currentIndex = 0; // current file index
    int lastRate = 0; // last file transfer rate
    int filesDone = 0; // number of files processed
    int currentRate = 0; // current transfer rate
    boolean noRecurse = false;
    boolean resumeAllowed = true; // allow resuming transfer
    /**
     * Zero means no stall has begun; getStallTime returns 0 until it is set.
     */
    long stallStart = 0; // time at which first stall started
    /**
     * Set when the object is constructed, so the elapsed time covers setup as well as data
     * transfer.
     */
    long startTime = System.currentTimeMillis(); // time the transfer started
    long stallTime = 0;
    /**
     * Cached value; getElapsedTime refreshes it only while isStalled is false and returns the held
     * value during a stall.
     */
    long elapsedTime = 0; // length of transfer (minus stall time), in ms
    double compressionRatio = 1; // compression ratio if compression enabled
    long lastProgressTime = 0;
    /**
     * getCompletedBytes adds the live byte count of the current file to this figure.
     */
    long previousBytes = 0; // total bytes transferred in previous files
    long skippedBytes = 0;
    long totalBytes = 0; // total bytes to be transferred
    int errorCount = 0;
    int retryCount = 0;
    boolean stalled = false; // if true, transfer has stalled
    boolean aborted = false; // if true, transfer was aborted
    boolean failed = false; // if true, transfer has failed
    boolean suspended = false;
    int statusCode = 0;
    /**
     * Per-file codes in file order; finishTransfer writes 2 at the current file index, and
     * prepareTransferRequest joins them with no separator.
     */
    List<Integer> statusCodes = null; // status codes for each file
    boolean reconnecting = false; // if true, thread is in the process of
                                  // reconnecting
    String errorMessage = ""; // contains last error message
    String sessionId = "";
    /**
     * addEvent inserts at the head, so the head is the newest event and the tail the earliest
     * still held; every access locks this list.
     */
    private LinkedList<TransferEvent> pendingEvents = new LinkedList<TransferEvent>(); // list
                                                                                       // of
                                                                                       // transfer
                                                                                       // events
    boolean pipelined = false;
    int streamCount = 0;
    boolean fastMode = false;
    boolean listingDone = false;
    TransferLogger logger = new TransferLogger(Logger.getLogger(AbstractTransfer.class.getName()));
    boolean sessionOpen = false;
    /**
     * Defaults to no limit; in this class it is only read and written through its getter and
     * setter.
     */
    private long maxTime = Long.MAX_VALUE; // maximum transfer time
    List<File> pendingFiles = null;
    boolean checksumVerified;
    boolean finished = false; // true if transfer is finished
    boolean serverAssisted = false;
    int attemptCount; // number of times the transfer has been attempted
    private boolean keepAlive = true;
    /**
     * Starts at 4; downgradeMode steps 4 down to 1, and the value 3 changes how
     * usesSecureConnection and recoverConnection behave.
     */
    private int transferMode = 4;
    protected int activeStreams = 0;
    int maxRetries = 10; // maximum number of retries if transfer error occurs
    int retryDelay = 3000; // number of ms to wait between retries
    private boolean sendDirectories = false;
    private boolean requestedSync = false;
    int bufferSize = 0;
    boolean restarted = false;
    boolean limitReached = false;
    List<String> remoteFiles = null; // list of remote files being transferred
    List<String> localFiles = null; // list of local files being transferred
    boolean filterEnabled = false; // if true, compression is enabled
    int lastStatus = 0;
    int maxRate;
    int minRate = 0;
    String excludeList = ""; // list of files to exclude from compression
    int currentFileIndex = 0; // index of current file in current transfer list
    private String uniqueId = ""; // unique ID for this transfer session
    long bytesToTransfer = 0;
    long sentBytes = 0;
    long receivedBytes = 0;
    /**
     * Raised by compareChecksums to the largest milliseconds-per-KB hashing time seen; added to
     * getPenaltyDelay only when pipelined.
     */
    long maxDelta = 0; // largest per-KB checksum delay seen
    /**
     * Written by setAverageRtt or recomputed by sampleRtt as rttTotal / rttSamples.
     */
    long averageRtt = 0; // average RTT measured by thread
    /**
     * Multiplier for averageRtt in getPenaltyDelay; setServerAssisted adds 1 and setRequestedSync
     * adds 2 on every call, whatever value is passed.
     */
    int penaltyWeight = 2;
    String workDir = "";

    private boolean debugMode = false;

    private String logPath = "";

    private boolean tlsEnabled;
    TransferSettings settings = null;

    // the following used for getAverageRate():
    int lastPosition = -1;
    int markPosition = -1;
    /**
     * Ring buffer of the last 30 per-second rate samples; historyIndex is the next slot to
     * overwrite and historyCount counts all samples ever taken, uncapped.
     */
    double[] rateHistory = new double[30];
    int historyIndex = 0;
    int historyCount = 0;
    /**
     * Time of the last rate sample; getAverageRate takes a new one only after more than 1000 ms
     * have passed.
     */
    long rateSampleTime = System.currentTimeMillis();
    String url = "";
    String fileFilter = "";
    protected ConnectionConfig connectionConfig = null;
    boolean checksumEnabled = false;
    Vector tempList = null;
    HashMap<String, Long> lastModifiedMap = new HashMap<String, Long>();
    int verifyMode = 0;
    /**
     * Created elsewhere; isVerifying and finishTransfer consult it only when it is non-null.
     */
    FileVerifier fileVerifier = null; // thread used for delayed MD5 checking
    boolean verifyFailed = false; // true once a copy did not match its source
    /**
     * Vector methods are synchronized, so queueVerification can append while FileVerifier removes
     * from the front without an extra lock. FileVerifier splits each entry on ';' and uses tokens
     * 0 and 1.
     */
    final Vector<String> verifyQueue = new Vector<String>(); // queue of
                                                             // "local;remote"
                                                             // entries for
                                                             // FileVerifier to
                                                             // check
    private int chunkSize = 0; // block size for MD5 hashing operations
    boolean ignoreErrors = false;
    private boolean downgradeAllowed = false;
    int totalFiles;

    String remoteHost = "";
    String remotePath = "";

    /**
     * Read once per instance at construction; true only when the system property is present and
     * exactly equals "true".
     */
    boolean diskBacked = System.getProperty("unlimited.fc.direct.disk_backed") != null  && System.getProperty("unlimited.fc.direct.disk_backed").equals("true");
    boolean reconnected = false; // if true, we have reconnected at least once
    /**
     * Starts at construction time, so a recovery within ten minutes of creation already counts as
     * a quick repeat and may downgrade the mode.
     */
    long lastReconnectTime = System.currentTimeMillis();

    // ---------------------------- RTT METRICS
    // ---------------------------------
    long rttSamples = 0; // number of samples used to calculate RTT
    long rttTotal = 0; // total time used for RTT calc

    // ---------------------------- End RTT Metrics
    // -----------------------------

    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
    }

    @Override public void notifyObservers() {
        super.notifyObservers();
    }

    @Override public void notifyObservers(Object o) {
        super.notifyObservers(o);
    }

    public void run() {

    }

    // returns true if compression applies to the given file
    public boolean isIncluded(File f) {
        if (filterEnabled && excludeList.trim().length() != 0) {
            StringTokenizer st = new StringTokenizer(excludeList, ",");
            while (st.hasMoreTokens()) {
                String exclude = st.nextToken().trim();
                if (TextTools.matchesWildcard(f
                        .getName(), exclude)) {
                    return false;
                }

            }

        }

        return filterEnabled;
    }

    /**
     * Expected per-file overhead in ms. Example: penaltyWeight 2 and averageRtt 40 give 80; when
     * pipelined with maxDelta 5 the result is 85.
     */
    public long getPenaltyDelay() {
        long delay = 0;
        delay = penaltyWeight * averageRtt;
        if (pipelined) {
            delay += maxDelta;
        }

        return delay;
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    /**
     * Setting the limit flag also clears restarted, whatever value is passed.
     */
    public void setLimitReached(boolean limitReached) {
        this.restarted = false;
        this.limitReached = limitReached;
    }

    @Override
    public List<String> getRemoteFiles() {
        return remoteFiles;
    }

    @Override
    public List<String> getLocalFiles() {
        return localFiles;
    }

    public List<Integer> getStatusCodes() {
        return statusCodes;
    }

    /**
     * Uses List.get, so a null list or an index out of range throws.
     */
    public Integer getStatusCodeAt(int i) {
        return (statusCodes.get(i));
    }

    @Override
    public void finishTransfer() {
        // Set first so isStopRequested reports true to any loop polling it while the connection is
        // being terminated.
        finished = true;
        // aborted takes whatever terminate reports, so it can be reset to false here.
        aborted = connection.terminate();

        // Only a verifier that isVerifying considers active is told to abort; any other verifier
        // thread is left running.
        if (isVerifying()) { // stop the FileVerifier thread if it is running
            fileVerifier.abort();
        }

        if (statusCodes != null && statusCodes.size() > 0) {
            // mark the current file as complete
            statusCodes.set(getCurrentFileIndex(), 2);
        }
    } // end finishTransfer()

    /** Returns number of files completed so far. */
    @Override
    public int getFilesDone() {
        return filesDone;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        // Clears the carried-over count used by resolveBytes for the new file.
        this.currentIndex = currentIndex;
        lastKnownBytes = 0;
    }

    /**
     * Returns text describing status of current transfer, suitable for
     * displaying to a user..
     */
    @Override
    public String getStatusText() {
        return statusText;
    }

    /**
     * Gets number of bytes transferred in the current file so far.
     */
    @Override
    public long getBytesDone() {
        return resolveBytes(connection.getBytesDone());
    }

    /**
     * Last nonzero byte count seen by resolveBytes; reset to 0 by setCurrentIndex.
     */
    private long lastKnownBytes;

    /**
     * Only when RuntimeOptions.keepLastBytes is on, a reading of 0 is replaced by the last nonzero
     * reading, whether the connection is done, transferring or idle; nonzero readings pass through
     * and are remembered. Example: readings 4000, then 5000, then 0 after a stream reset report
     * 4000, 5000, 5000. With the option off the raw reading is returned.
     */
    private long resolveBytes(long bytes) {
        if (RuntimeOptions.keepLastBytes()) {
            if (bytes != 0) {
                lastKnownBytes = bytes;
            }
            if (connection.isDone()) {
                bytes = lastKnownBytes;
            } else if (connection.isTransferring()) {
                if (bytes == 0) {
                    bytes = lastKnownBytes;
                }
            } else if (!connection.isTransferring() && bytes == 0 && lastKnownBytes > 0) {
                bytes = lastKnownBytes;
            }
        }
        return bytes;
    }

    @Override
    public long getBytesToTransfer() {
        return bytesToTransfer;
    }

    /** Returns total bytes to be transferred for the entire transfer */
    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    /** Used for incremental transfers. Returns total number of bytes skipped. */
    public long getSkippedBytes() {
        return skippedBytes;
    }

    /** get total bytes completed so far in entire transfer, including bytes done in the current file */
    @Override
    public long getCompletedBytes() {
        // Bytes of finished files plus the current file's live count, which resolveBytes may hold
        // at its last nonzero value.
        return previousBytes + getBytesDone();
    }

    @Override
    public int getProgressPercent() {
        // Truncated to an int. Example: 300 completed, 200 received and a total of 1000 give 50.
        // With a total of 0 the double division yields Infinity or NaN, which the int cast turns
        // into Integer.MAX_VALUE or 0.
        return (int) ((double) (getCompletedBytes() + getReceivedBytes()) / (float) getTotalBytes() * 100);
    }

    /** return the percent complete of the transfer, based on both the completed bytes and the transfer bytes */
    @Override
    public int getTransferPercent() {
        // Example: 400 bytes done in the current file plus 100 sent, out of 1000 to transfer,
        // gives 50.
        return (int) ((double) (getBytesDone() + getSentBytes()) / getBytesToTransfer() * 100);
    }

    /**
     * Returns current transfer rate in bits/sec.
     */
    @Override
    public int getCurrentRate() {
        return currentRate;
    }

    /** Gets the number of active data streams currently being used */
    @Override
    public int getStreamCount() {
        // Reports the connection's own count; the streamCount field set by setStreamCount is not
        // read here, and without a connection the result is 0.
        int streams = 0;

        if (connection != null) {
            streams = connection.getStreamCount();
        }

        return streams;
    }

    @Override
    public double getStreamBytesPerSec() {
        double bytesPerSec = 0d;

        bytesPerSec = (double) getStreamCount() / 8;
        return bytesPerSec;
    }

    /**
     * Returns average transfer rate across the last 30 samples in bits/sec.
     */
    @Override
    public int getAverageRate() {
        // Samples the connection only when called and more than a second has passed since the last
        // sample, so the pace of the callers sets the sampling rate. Slots not yet written are 0,
        // so dividing by historyCount averages only real samples until the buffer fills. Example:
        // samples 100, 200 and 300 give 600 / 3 = 200. Before any sample historyCount is 0 and 0/0
        // is NaN, which the cast turns into 0.
        double avg;
        if (System.currentTimeMillis() - rateSampleTime > 1000) {
            // sample once per second
            rateHistory[historyIndex] = connection.getCurrentRate();
            // Wraps to slot 0 after slot 29, overwriting the oldest sample.
            historyIndex = (historyIndex + 1) % rateHistory.length; // cycle
                                                                    // to
                                                                    // beginning
                                                                    // of
                                                                    // array
            historyCount++;
            rateSampleTime = System.currentTimeMillis();
        }
        double sum = 0d;
        // get total samples from array
        double totalSamples = 0d;
        for (int i = 0; i < rateHistory.length; i++) {
            sum += rateHistory[i];
        }
        // average all samples to calculate current rate
        if (historyCount < rateHistory.length) {
            avg = sum / historyCount;

        } else {
            // After 30 or more samples the mean covers exactly the last 30.
            avg = sum / rateHistory.length;
        }
        return (int) avg;
    }

    @Override
    public double getAverageBytesPerSec() {
        double rate = 0;

        // Converts the bit rate to bytes by dividing by 8.
        rate = (double) getAverageRate() / 8;
        return rate;
    }

    @Override
    public double getCurrentBytesPerSec() {
        double rate = 0;

        rate = (double) getCurrentRate() / 8;
        return rate;
    }

    /** Returns estimated number of milliseconds until transfer is complete */
    @Override
    public long getEstimatedTimeLeft() {
        // The quotient is truncated to a whole number before multiplying by 1000. Example:
        // 2,048,000 bytes remaining at an average of 1000 gives 2,048,000 / 1024 / 1000 = 2,
        // returned as 2000.
        return (long) ((getBytesToTransfer() - getBytesDone() - getSentBytes()) / (double) 1024 / getAverageBytesPerSec()) * 1000;
    }

    @Override
    public long getEstimatedTotalTime() {
        // Same formula as getEstimatedTimeLeft, applied to the whole transfer: total minus
        // completed minus received bytes.
        return (long) ((getTotalBytes() - getCompletedBytes() - getReceivedBytes()) / (double) 1024 / getAverageBytesPerSec()) * 1000;
    }

    @Override
    public String getTimeRemaining() {
        String ret = "";
        // The average is turned into a string so the special values can be compared by their
        // Double.toString form below.
        String avg=""+getAverageBytesPerSec();
        // Same arithmetic as getEstimatedTimeLeft, narrowed to int before formatting.
        ret=TextTools.formatDuration((int)((getBytesToTransfer() - getBytesDone() - getSentBytes()) / (double) 1024 / getAverageBytesPerSec())*1000);
        
        // Replaces the figure with "unknown" whenever the average is zero, infinite or NaN, or the
        // total is not positive, so callers never see a duration computed from a meaningless rate.
        if (avg.equals("Infinity") || avg.equals("0.0") || getTotalBytes()<=0 || avg.equals("NaN")) {
            ret = "unknown";
        }
        return ret;
    }

    @Override
    public String getTotalTimeRemaining() {
        String ret = "";
        String avg=""+getAverageBytesPerSec();
        // Whole seconds left for the remaining bytes of the entire transfer.
        int estimate=(int)((getTotalBytes() - getCompletedBytes() - getReceivedBytes()) / (double) 1024 / getAverageBytesPerSec());
        // Adds the per-file penalty for the gap between filesDone and the current index. Example:
        // getPenaltyDelay 500 ms with filesDone 10 and index 4 gives 0.5 * 6 = 3 seconds.
        int penalty=(int) (getPenaltyDelay() / (float) 1000*(getFilesDone()-getCurrentIndex()));
        ret = TextTools.formatDuration((estimate+penalty)*1000);
        
        if (avg.equals("Infinity") || avg.equals("0.0") || getTotalBytes()<=0 || avg.equals("NaN")) {
            // Without a usable rate only the penalty part is formatted, rather than a text such as
            // "unknown".
            ret = TextTools.formatDuration(penalty*1000);
        }
        return ret;
    }
    
    public ConnectionStats getConnectionStats() {
        return connection.getConnectionStats();
    }

    /**
     * Force thread to notify all observers of change in status.
     */
    public void notifyChange() {
        // Observable.notifyObservers does nothing unless the changed flag is set first, so
        // setChanged must come before it.
        setChanged();
        notifyObservers();
    }

    public void update(Observable o, Object arg) {

    }

    /**
     * Picks a per-block length so the file is covered without a short final block. A file shorter
     * than the buffer gives its own length, and an exact multiple gives bufferSize. Otherwise the
     * remainder is spread over the whole blocks, with any leftover added as well. Example: length
     * 10,500 and buffer 1000 give remainder 500 over 10 blocks, so 1000 + 50 + 0 = 1050.
     * bufferSize must be positive, or the modulo throws ArithmeticException.
     */
    public static int clampToBlocks(long fileLength, int bufferSize) {
        int limit = 0;
        if (fileLength < bufferSize) {
            limit = (int) fileLength;
        } else {
            int trailing = (int) (fileLength % bufferSize);
            if (trailing == 0) {
                limit = bufferSize;
            } else {
                int blocks = (int) (fileLength / bufferSize);
                limit = bufferSize + (trailing / blocks) + (trailing % blocks);
            }
        }
        return limit;
    }

    /**
     * Allows 18 bytes less than the buffer, or the whole file when it is smaller. Example: buffer
     * 1024 gives 1006, and a 500-byte file gives 500.
     */
    protected static int clampLength(long fileLength, int bufferSize, int headerSize) {
        int limit = bufferSize-18;
        if (fileLength < limit) {
            limit = (int) fileLength;
        }
        return limit;
    }

    /**
     * Return number of milliseconds that the transfer has been running, minus
     * time transfer has spent stalled.
     */
    @Override
    public long getElapsedTime() {
        // While stalled the previous value is held; once not stalled it is recomputed from
        // startTime.
        if (!isStalled()) {
            elapsedTime = System.currentTimeMillis() - startTime;
        }
        return elapsedTime;
    }

    /** Return the Elapsed Time formatted into a human-readable string */
    @Override
    public String getElapsedTimeString() {
        return (TextTools.formatDuration(getElapsedTime()));
    }

    public String getIdleTimeString() {
        // Before any progress time is recorded the idle time is shown as zero.
        if (getLastProgressTime() != 0) {
            return (TextTools.formatDuration(System.currentTimeMillis()
                    - getLastProgressTime()));
        } else {
            return (TextTools.formatDuration(0));
        }
    }

    /** get the time spent stalled in readable format */
    @Override
    public String getStallTimeString() {
        return (TextTools.formatDuration(getStallTime()));
    }

    @Override
    public boolean isStalled() {
        // An aborted transfer also counts as stalled, but neither does while the pipelined
        // verifier is running. recoverConnection stops its retry loop on this, so a running
        // verifier keeps reconnection attempts going after an abort.
        return (stalled || aborted)&&!isVerifying();
    }

    @Override
    public boolean isAborted() {
        // Latches a connection-side abort into the field; once true, later calls stay true until
        // finishTransfer overwrites it.
        if (connection != null && connection.isAborted()) {
            aborted = true;
        }
        return aborted;
    }

    public boolean isStopRequested() {
        // Reads the field rather than isAborted, so an abort known only to the connection is not
        // seen here until isAborted or finishTransfer has been called.
        return (aborted || finished);
    }

    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public boolean isReconnecting() {
        return reconnecting;
    }

    /** Return text of the last error message the thread encountered */
    @Override
    public String getLastErrorMessage() {
        return errorMessage;
    }

    /** add new event to internal list of TransferEvents */
    protected void addEvent(TransferEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.addFirst(event);
        }
    }

    /** Returns text of the last event message in the list */
    @Override
    public String getLastEventMessage() {
        String ret = "";
        // The size is read before taking the lock; the lock only guards the getLast call.
        if (pendingEvents.size() > 0) { // if any events exist
            synchronized (pendingEvents) {
                // Since addEvent inserts at the head, the tail holds the earliest event in the
                // list, not the newest.
                ret = (pendingEvents.getLast()).getMessage(); // get
                                                              // last
                                                              // event
                                                              // on
                                                              // list
            }
        }
        return ret;
    }

    /**
     * The head is the most recently added event; returns null when the list is empty.
     */
    public TransferEvent getFirstEvent() {
        TransferEvent ret = null;
        if (pendingEvents.size() > 0) { // if any events exist
            synchronized (pendingEvents) {
                ret = (pendingEvents.getFirst()); // get first event on
                                                  // list
            }
        }
        return ret;
    }

    /** Returns list of TransferEvent objects for this thread. */
    public TransferEvent[] getPendingEvents() {
        TransferEvent ret[] = null;
        synchronized (pendingEvents) {
            ret = new TransferEvent[pendingEvents.size()];
            ListIterator it = pendingEvents.listIterator();
            int i = 0;
            while (it.hasNext()) {
                ret[i++] = (TransferEvent) (it.next());
            }

        }

        return ret;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public long getStallTime() {
        // Returns 0 until a stall has begun. Otherwise the value is updated only while isStalled()
        // is true, and keeps the length of the last stall after it.
        if (stallStart == 0) {
            return 0; // not stalled yet
        } else if (isStalled()) {
            stallTime = System.currentTimeMillis()
                    - stallStart;
        }
        return stallTime;
    }

    public TransferLogger getLogger() {
        return logger;
    }

    public void setLogger(TransferLogger logger) {
        this.logger = logger;
    }

    public void setSessionOpen(boolean sessionOpen) {
        this.sessionOpen = sessionOpen;
    }

    public boolean isSessionOpen() {
        return sessionOpen;
    }

    public boolean isChecksumVerified() {
        return checksumVerified;
    }

    public void setChecksumVerified(boolean checksumVerified) {
        this.checksumVerified = checksumVerified;
    }

    /**
     * From mode 4 the mode becomes 1 and the log names multi- or single-stream TCP by the
     * requested stream count, leaving the stream count as it is. From mode 1 with more than one
     * requested stream, the stream count is cut to 1 and the mode stays 1. Every other case
     * changes nothing. recoverConnection calls this after a quick repeated reconnect.
     */
    protected void downgradeMode() {
        if (transferMode == 4) {
            transferMode = 1;
            if (logger != null) {
                if (connection.getRequestedStreams() > 1) {
                    logger
                            .log(Level.INFO,
                                    "Downgraded mode to multi-stream TCP");
                } else {
                    logger
                            .log(Level.INFO,
                                    "Downgraded mode to single-stream TCP");
                }
            }
        } else if (transferMode == 1
                && connection != null && connection.getRequestedStreams() > 1) {//if multi-stream tcp is in use, try single stream tcp
            if (logger != null) {
                logger
                        .log(Level.INFO,
                                "Downgraded mode to single-stream TCP");
            }
            connection.setStreams(1);//1 stream

        }
    }

    protected void markPacked(File destFile, String destPath)
            throws ServerException, IOException {
        // Only names ending in .RDY, in any letter case, are touched. The remote rename runs
        // first; if it throws, the local file keeps its name.
        if (destFile.getName().toUpperCase().endsWith(".RDY")) {
            // The new remote name is the first part returned by TextTools.splitExtension followed
            // by ".PKD".
            String fName = TextTools.splitExtension(destPath)[0] + ".PKD";
            connection.rename(destPath,
                    fName);
            // The local copy gets the same base name and suffix in its own parent folder;
            // renameTo's result is not checked.
            destFile.renameTo(new File(destFile.getParent(), TextTools.splitExtension(
                    destFile.getName())[0] + ".PKD"));
        }
    }

    protected void queueVerification(File srcFile, String destPath)
            throws ServerException, IOException {
        // Stores the local absolute path and the remote path joined by ';' for FileVerifier to
        // split later.
        verifyQueue.addElement(srcFile.getAbsolutePath() + ";" + destPath); // add filename to queue
    }

    protected boolean verifyChecksum(File srcFile, String destPath)
            throws ServerException, IOException {
        // Same as compareChecksums but leaves the remote modified time alone on a mismatch.
        return compareChecksums(srcFile, destPath, false);
    }

    /**
     * Hashes the local file and the remote copy at the same time on two threads, then waits for
     * both. join makes the values written into hashes visible to this thread. The comparison
     * returns true only when both hashes exist and are equal, and false on a mismatch or when
     * either side failed. Hash errors set the transfer-wide failed flag and add a code-10 event.
     */
    protected boolean compareChecksums(final File srcFile, final String destPath, boolean adjustTimeOnFailure)
            throws ServerException, IOException {
        // calculate MD5 of source file
        final String hashes[] = new String[2];
        final AbstractTransfer transfer = this;
        long start = System.currentTimeMillis();
        Thread md5thread = new Thread() {

            @Override
            public void run() {
                ChecksumCache cache = ChecksumCache.getInstance();
                // The cache key starts with the modification time, so a file changed since it was
                // last hashed misses the cache. Example: time 5000 and path /data/a.bin give
                // "5000/data/a.bin".
                String key = srcFile.lastModified() + srcFile.getAbsolutePath();
                if (cache.contains(key)) {
                    hashes[0] = cache.get(key).toString();
                } else {
                    try {
                        hashes[0] = FileUtils.hashFileWithMonitor(srcFile, transfer, chunkSize);
                        // A null hash is not cached, so the next check hashes the file again.
                        if (hashes[0] != null) {
                            cache.put(key, hashes[0]);
                        }
                    } catch (IOException ex) {
                        failed = true;
                        addEvent(new TransferEvent(10, ErrorUtils.describe(ex)));
                    } catch (NoSuchAlgorithmException ex) {
                    } catch (Exception ex) {
                        failed = true;
                        addEvent(new TransferEvent(10, ErrorUtils.describe(ex)));
                    }

                }

            }
        };
        md5thread.start();

        // calculate MD5 of destination file
        Thread destMd5thread = new Thread() {

            @Override
            public void run() {
                try {
                    hashes[1] = connection.hashFile(destPath);
                } catch (ServerException ex) {
                    // A server error is ignored when the transfer was aborted, since terminating
                    // the connection can interrupt the remote hash.
                    if (!aborted) {
                        failed = true;
                        addEvent(new TransferEvent(10, ErrorUtils.describe(ex)));
                    }
                } catch (IOException ex) {
                    failed = true;
                    addEvent(new TransferEvent(10, ErrorUtils.describe(ex)));
                }

            }
        };
        destMd5thread.start();

        try {
            // Interruptions are swallowed so both joins always run before the results are
            // compared.
            md5thread.join();
        } catch (InterruptedException ex) {
        }
        try {
            destMd5thread.join();
        } catch (InterruptedException ex) {
        }
        // failed is transfer-wide, so once any earlier step has set it this reconnect check is
        // skipped.
        if (!failed) {
            // Long hashing can outlast the control connection, so it is checked and restored
            // before later commands use it.
            reconnectIfDisconnected();
        }
        long delay = System.currentTimeMillis() - start;
        long delayPerK = 0;
        // Files under 1 KB take the whole delay as the per-KB figure, which avoids dividing by
        // zero KB.
        if (srcFile.length() < 1024) {
            delayPerK = delay;
        } else {
            // Example: 4000 ms spent on a 2 MB file (2048 KB) gives 4000 / 2048 = 1 ms per KB.
            delayPerK = delay / (srcFile.length() / 1024);
        }
        maxDelta = Math.max(delayPerK, maxDelta);

        if (isStopRequested()) {
            logger.log(Level.INFO, "MD5 cancelled");
        }
        if (hashes[0] != null && hashes[1] != null) {
            if (!hashes[1].equals(hashes[0])) {
                // Dropping the cached hash makes the next comparison hash the local file afresh.
                ChecksumCache.getInstance().remove(srcFile.lastModified() + srcFile.getAbsolutePath());
                if (adjustTimeOnFailure) {
                    try {
                        // Sets the remote file's time ten minutes earlier than the local one. A
                        // failure is printed and recorded as a code-1 event but does not change
                        // the result.
                        connection.setModifiedTime(destPath, new Date(srcFile
                                .lastModified()
                                - (10 * 60 * 1000))); // set remote time 10 minutes before the local time
                    } catch (Exception e) {
                        e.printStackTrace();
                        addEvent(new TransferEvent(
                                1, ErrorUtils.describe(e)));
                    }
                }
                return false; // MD5 check failed

            } else {

                return true;
            }
        } else {
            return false; // couldn't retrieve MD5 for one or both files
        }
    }

    boolean permissionsChecked = false;
    boolean incrementalPossible = true;
    /**
     * The result is computed once per instance and then returned from incrementalPossible.
     * Download permission is asked only when upload permission passed. The logger may be null, in
     * which case the checks run silently.
     */
    protected boolean checkIncrementalSupport() {
        // the client user needs upload and download permissions
        if(permissionsChecked){
            return incrementalPossible;
        }
                
        if(logger!=null){
            logger.log(Level.INFO, "Checking if incremental transfer possible...");
        }
        permissionsChecked=true;
        
        if(connection.canUpload()){
            if(logger!=null){
                logger.logDetail("Upload/modify permissions - OK");
            }
        }else{
            if(logger!=null){
                logger.logDetail("Upload/modify permissions - NOT OK");
            }
            incrementalPossible=false;
        }
        
        if(incrementalPossible){
            if(connection.canDownload()){
                if(logger!=null){
                    logger.logDetail("Download permissions - OK");
                }
            }else{
                if(logger!=null){
                    logger.logDetail("Download permissions - NOT OK");
                }
               
                incrementalPossible=false;
            }
            
        }
        if(logger!=null){
            if(incrementalPossible){
                logger.log(Level.INFO, "Permissions OK, incremental transfer possible.");
            }else{
                logger.log(Level.INFO, "Permissions NOT OK, incremental transfer not possible.");
            }
        }
        return incrementalPossible;
        
    }
    /**
     * Compares MD5s of the bytes from start to end on both sides, in the same parallel two-thread
     * pattern as compareChecksums. It differs in that local hash errors are only logged, without
     * setting failed or adding an event. It also keeps the cached local hash after a mismatch, and
     * it does no reconnect check or delay measurement.
     */
    protected boolean compareRangeChecksums(File srcFile, final String destPath, final long start, final long end) {
        // calculate MD5 of the source file range
        final String hashes[] = new String[2];
        final File file = srcFile;
        final AbstractTransfer transfer = this;
        Thread md5thread = new Thread() {

            @Override
            public void run() {
                ChecksumCache cache = ChecksumCache.getInstance();
                // Range bounds are appended to the key, so each range of the same file version is
                // cached on its own.
                String key = file.lastModified() + file.getAbsolutePath() + start + end;
                if (cache.contains(key)) {
                    hashes[0] = cache.get(key).toString();
                } else {
                    try {
                        hashes[0] = FileUtils.hashFileRange(file, start, end);
                        cache.put(key, hashes[0]);

                    } catch (IOException ex) {
                        logger.logError(ex.getCause());
                        ex.printStackTrace();
                    } catch (NoSuchAlgorithmException ex) {
                    } catch (Exception ex) {
                        logger.logError(ex.getCause());
                        ex.printStackTrace();
                    }

                }

            }
        };
        md5thread.start();

        // calculate MD5 of the destination file range
        Thread destMd5thread = new Thread() {

            @Override
            public void run() {
                try {
                    // Remote range hash errors do set failed and add a code-10 event, unlike local
                    // ones.
                    hashes[1] = connection.hashFileRange(destPath, start, end);
                } catch (ServerException ex) {
                    failed = true;
                    addEvent(new TransferEvent(10, ErrorUtils.describe(ex)));
                } catch (IOException ex) {
                    failed = true;
                    addEvent(new TransferEvent(10, ErrorUtils.describe(ex)));
                }

            }
        };
        destMd5thread.start();
        try {
            md5thread.join();
        } catch (InterruptedException ex) {
        }
        try {
            destMd5thread.join();
        } catch (InterruptedException ex) {
        }
        if (hashes[0] != null && hashes[1] != null) {
            if (!hashes[1].equals(hashes[0])) {

                return false; // MD5 check failed

            } else {

                return true;
            }
        } else {
            return false; // couldn't retrieve MD5 for one or both files
        }
    }

    /**
     * if the control connection has been dropped (e.g. via a reset), reconnect
     * to the server.
     */
    public boolean reconnectIfDisconnected() throws IOException, ServerException {
        boolean ret = false; // if reconnected, = true
        
        
        boolean disconnected = false;
        {
            try{
                disconnected=connection.isDisconnected();
            }catch(IOException e){
                // Only IOExceptions whose description contains "reset" or "recv failed" count as a
                // disconnect; any other IOException is treated as still connected.
                if ((ErrorUtils.describe(e).indexOf("reset")!=-1)||(ErrorUtils.describe(e).indexOf("recv failed")!=-1)){
                    disconnected=true;
                }
            }
        }
        if (disconnected) { 
            ret = false;
            boolean retry = true;
            int i = 0;
            // Up to maxRetries attempts with retryDelay ms of sleep after each failed one. With
            // the defaults of 10 and 3000 that is up to 30 seconds of waiting. A ServerException
            // from reconnect is not caught and leaves this method.
            while (retry && i < maxRetries) {
                try {
                    i++;
                    if (logger != null) {
                        logger.log(Level.INFO,
                                "Server disconnected, reconnecting (attempt "
                                        + (i) + " of " + maxRetries
                                        + ")...");
                    }
                    connection.reconnect();
                    retry = false;
                    ret = true;

                    if (logger != null) {
                        logger.log(Level.INFO, "reconnected.");
                    }

                } catch (IOException ex) {
                    retry = true;
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }

            }
        }
        return ret;
    }

    public void setStreamCount(int streamCount) {
        // Only stores the value; getStreamCount reports the connection's count instead.
        this.streamCount = streamCount;
    }

    public boolean isServerAssisted() {
        return serverAssisted;
    }

    public void setServerAssisted(boolean serverAssisted) {
        // Raises the penalty weight on every call, including calls that pass false, so repeated
        // calls keep adding to it.
        penaltyWeight++;
        this.serverAssisted = serverAssisted;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setLastStatus(int s) {
        lastStatus = s;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public void setMaxRate(int maxRate) {
        this.maxRate = maxRate;
    }

    public int getMaxRate() {
        return maxRate;
    }

    public void setMinRate(int minRate) {
        this.minRate = minRate;
    }

    public int getMinRate() {
        return minRate;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    @Override
    public int getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(int transferMode) {
        this.transferMode = transferMode;
    }

    @Override
    public boolean usesSecureConnection() {
        if (getTransferMode() == 3) {
            // In mode 3 security is judged by the connection URL's scheme alone; other modes ask
            // the connection.
            return (connection.getUrl().toLowerCase()
                    .startsWith("https"));
        } else {
            return (connection.isSecure());
        }
    }

    @Override
    public int getActiveStreams() {
        return activeStreams;
    }

    public boolean isSendDirectories() {
        return sendDirectories;
    }

    public void setSendDirectories(boolean sendDirectories) {
        this.sendDirectories = sendDirectories;
    }

    public boolean isRequestedSync() {
        return requestedSync;
    }

    public void setRequestedSync(boolean requestedSync) {
        // Like setServerAssisted, adds to the penalty weight on every call, here by 2.
        penaltyWeight += 2;
        this.requestedSync = requestedSync;
    }

    public boolean isResumeAllowed() {
        return resumeAllowed;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public String getExcludeList() {
        return excludeList;
    }
    
    /** returns a unique ID for this transfer session, read from the stored ID file or generated from the
     * current timestamp and stored
     */
    public String getUniqueId() {
        // Empty and null are treated alike, so setUniqueId("") forces a reread from the stored
        // file.
        if(uniqueId==null||uniqueId.equals("")){//read from file
            uniqueId=readStoredUniqueId();
            // The stored file sits in the user's home folder, so once written, every transfer run
            // under the same home directory reads the same ID.
            if(uniqueId==null||uniqueId.equals("")){
                uniqueId=generateUniqueId();
                storeUniqueId(uniqueId);
            }
            
        }

        return uniqueId;
    }
    /**
     * Static, so the counter below is shared by every instance in the JVM; its random start makes
     * repeats across separate runs within the same millisecond less likely.
     */
    private static Random random=new Random(System.currentTimeMillis());
    private static int uniqueCounter=random.nextInt(100000);
    public String generateUniqueId(){
        // Produces the current epoch milliseconds, an underscore, then the counter, which is then
        // incremented.
        return ""+System.currentTimeMillis()+"_"+(uniqueCounter++);
    }
    private void storeUniqueId(String uniqueId) {

        String dir=System.getProperty("user.home")+"/.filecatalyst";
        // mkdirs returns false when the folder already exists, which is fine here.
        new File(dir).mkdirs();//make sure the dir is there
        File idFile=new File(dir,"uniqueid.txt");
        try{
           // Overwrites any previous ID. Write errors are only printed, so the new ID stays in
           // memory for this instance, and a later instance that finds no stored ID will generate
           // one of its own.
           PrintWriter out=new PrintWriter(new FileWriter(idFile));
           out.println(uniqueId);
            
            out.close();
        }
        catch(IOException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Any failure returns null, including a missing file and an empty file, since readLine then
     * returns null and trim throws. Only the first line is used, trimmed.
     */
    private String readStoredUniqueId() {
        String line="error";
        String dir=System.getProperty("user.home")+"/.filecatalyst";
        File idFile=new File(dir,"uniqueid.txt");
        try(BufferedReader in=new BufferedReader(new FileReader(idFile))){
           line=in.readLine().trim();
        }
        catch(Exception e){
            return null;//returning null lets us know that it hasn't been written yet
        }
        return line;


    }
    

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    public void removeStatusCode(int index) {
        // Indexes past the end are ignored; removing an entry shifts every later file's code down
        // by one position.
        if (index < statusCodes.size()) {
            statusCodes.remove(index);
        }
    }
      
    
    /**
     * Estimates delta size as 13 times the source length over the square root of the destination
     * length, but never less than the growth from destination to source. Example: both 1,000,000
     * gives 13,000,000 / 1000 = 13,000, while the growth is 0. A destination length of 0 divides
     * by zero and throws, which shouldUseDelta prevents by rejecting small destinations first.
     */
    public static long estimateDeltaSize(long sourceFileLength,long destFileLength){
        long del=0;
        long sqrt= (long) Math.sqrt(destFileLength);
        del=(13*sourceFileLength)/sqrt;
        long growth=sourceFileLength-destFileLength;
        del=Math.max(del, growth);
        
        
        return del;
    }
    public static long estimateSignatureSize(long fileLength,long deltas){
        long sigSize=0;
        // The delta count is replaced by its square root. Example: length 1,000,000 and deltas
        // 10,000 give a root of 100 and (5 + 100) * 1,000,000 / 100 = 1,050,000. Deltas below 1
        // give a root of 0 and throw ArithmeticException.
        deltas=(long) Math.sqrt(deltas);
        sigSize=((5+deltas)*fileLength)/deltas;
        return sigSize;
    }

    public static boolean shouldUseDelta(long sourceFileLength,long destFileLength){
        // Sources under 204,800 bytes never use deltas.
        if(sourceFileLength<200*1024){//200 k minimum
            return false;
        }
        // A destination no longer than the square root of the source is rejected. This also
        // guarantees estimateDeltaSize a nonzero square root, because the source is at least
        // 204,800 here.
        if(destFileLength<=Math.sqrt(sourceFileLength)){
            return false;
        }
        else if(estimateDeltaSize(sourceFileLength, destFileLength)>sourceFileLength){
            return false;
        }
        return true;
        
        
    }
    public static void printDeltaSamples(String[] args){
        // Values are paired by position, so both arrays must keep the same length (17 each).
        long[] sourceFileLengths={0,1,100,250,10000,100000,1000000,500000000,500000000,500000000,500000000,500000000,500000000,500000000,1000000000,2000000000, 100000000234L};
        long[] destFileLengths={500000000,500000000,500000000,500000000,500000000,500000000,500000000,0,1,100,250,10000,100000,1000000,10000000234L, 100000000234L, 2000000000};
        
        for(int i=0;i<sourceFileLengths.length;i++){
            long sourceFileLength=sourceFileLengths[i];
            long destFileLength=destFileLengths[i];
            System.out.println("source: "+sourceFileLength+" dest: "+destFileLength+" perform deltas: "+shouldUseDelta(sourceFileLength, destFileLength));
        }
    }


    @Override
    public long getSentBytes() {
        return sentBytes;
        
    }

    @Override
    public long getReceivedBytes() {
        return receivedBytes;
    }
    public String getWorkDir(){
        return workDir;
    }


    public void setResumeAllowed(boolean resumeAllowed) {
        this.resumeAllowed = resumeAllowed;
    }


    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }


    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }


    public void setExcludeList(String excludeList) {
        this.excludeList = excludeList;
    }


    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }


    public void setAverageRtt(long averageRtt) {
        this.averageRtt = averageRtt;
    }


    public void setWorkDir(String workDir) {
        this.workDir=workDir;
    }

    protected void deleteLocalFiles(LinkedList list) {

        // Drains the list completely: each entry is removed before it is used, so a failed delete
        // or a non-File entry is still dropped. Folders and missing paths are skipped.
        while (list.isEmpty() == false) {
            try {
                File file = (File) (list.removeFirst());
                if(file.exists()&&file.isFile()){
                    file.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        
    }

    protected void deleteRemoteFiles(LinkedList list) {
        while (list.isEmpty() == false) {
            try {
                // Every remote delete error is silently ignored and the loop continues with the
                // next path.
                String file = (String) (list.removeFirst());
                connection.deleteFile(file);
            } catch (Exception ex) {
            }
        }

    }

    public static String getSignatureFileName(String uniqueId,String destPath){
        // Example: ID "123_4" and path "a.bin" give "123_4_a.bin.fcsigs"; getDeltaFileName builds
        // the same form with ".fcdeltas".
        return uniqueId+"_"+destPath+".fcsigs";
    }
    public static String getDeltaFileName(String uniqueId, String destPath){
        return uniqueId+"_"+destPath+".fcdeltas";
    }

    public boolean isDebugMode() {
        return debugMode;
    }


    public String getLogPath() {
        return logPath;
    }


    public int getMaxRetries() {
        return maxRetries;
    }


    public int getRetryDelay() {
        return retryDelay;
    }


    public boolean isTlsEnabled() {
        return tlsEnabled;
    }


    public TransferSettings getSettings() {
        return settings;
    }


    public String getFileFilter() {
        return fileFilter;
    }


    public String getUrl() {
        return url;
    }


    public boolean isChecksumEnabled() {
        return checksumEnabled;
    }
    
    
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }


    public void setBytesToTransfer(long bytesToTransfer) {
        this.bytesToTransfer = bytesToTransfer;
    }


    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }


    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }


    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }


    public void setTlsEnabled(boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }


    public void setSettings(TransferSettings settings) {
        this.settings = settings;
    }

    public void setFileFilter(String fileFilter) {
        this.fileFilter = fileFilter;
    }

    public boolean matchesFileFilter(String fileName) {
        // Null or empty matches every name. Otherwise Pattern.matches requires the regex to cover
        // the whole name, so ".*\\.txt" matches "a.txt" but not "a.txt.bak", and an invalid
        // pattern throws PatternSyntaxException.
        if (fileFilter == null || fileFilter.equals("")) {
            return true;
        } else {
            return Pattern.matches(fileFilter, fileName);
        }
    }

    public void setUrl(String url) {

        this.url = url;

    }

    public void setChecksumEnabled(boolean checksumEnabled) {
        this.checksumEnabled = checksumEnabled;
    }

    boolean prepareTransferRequest() { // fill in the URL and send the
                                       // preparation request
        if (url.equals("") || fileList.size() <= 0 || getActiveStreams() <= 0) {
            return (false); // nothing to do
        }
        // get the file list
        List list = getRemoteFiles();
        List localList = getLocalFiles();
        String remoteFP = "";
        String localFP = "";
        String fileSizeFP = "";
        String remote = "";
        String local = "";
        String status = "";

        // Codes are concatenated with no separator, so [2, 0, 1] becomes "201".
        for (ListIterator it = getStatusCodes().listIterator(); it.hasNext();) {
            Integer code = (Integer) it.next();
            status += code.toString();

        }

        String sepChar = "|";
        // The local iterator advances alongside the remote one, so the local list must be at least
        // as long as the remote list.
        for (ListIterator it = list.listIterator(), it2 = localList.listIterator(); it
                .hasNext();) {
            remote = it.next().toString();
            try {
                // Example: "a b" encodes as "a+b"; the one-argument encode is only a fallback if
                // UTF-8 is rejected.
                remoteFP = remoteFP + URLEncoder.encode(remote, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                remoteFP = remoteFP + URLEncoder.encode(remote);
            }

            local = it2.next().toString();
            try {
                localFP = localFP + URLEncoder.encode(local, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                localFP = localFP + URLEncoder.encode(local);
            }
            File f = new File(local);
            // The size is that of the local path; File.length returns 0 for a missing file.
            fileSizeFP = fileSizeFP + f.length();
            // The separator goes only between entries, so two files yield "a|b" with no trailing
            // bar.
            if (it.hasNext()) {
                remoteFP += sepChar;
                localFP += sepChar;
                fileSizeFP += sepChar;
            }
        }

        // Anything that is not an http or https URL is run as a local command line.
        if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase()
                .startsWith("https://"))) {
            // we are going to send the request to an executable
            try {
                // The command is split on whitespace first, and each token then has its
                // placeholders replaced with quoted, URL-decoded lists. Substituted values
                // therefore stay inside one argument even when they contain spaces.
                StringTokenizer cmdTokens = new StringTokenizer(url);
                String[] cmdArray = new String[cmdTokens.countTokens()];
                for (int i = 0; cmdTokens.hasMoreTokens(); i++) {
                    String token = cmdTokens.nextToken();
                    token = FileUtils.replaceAll(token, "<localfiles>", "\"" + URLDecoder.decode(localFP)
                            + "\"");
                    token = FileUtils.replaceAll(token, "<remotefiles>", "\""
                            + URLDecoder.decode(remoteFP) + "\"");
                    token = FileUtils.replaceAll(token, "<sizes>", "\"" + fileSizeFP + "\"");
                    token = FileUtils.replaceAll(token, "<statuscodes>", "\""
                            + status + "\"");
                    cmdArray[i] = token;
                }

                // The url field itself is rewritten too, so after this call it holds the
                // substituted text that later error events report.
                url = FileUtils.replaceAll(url, "<localfiles>", "\"" + URLDecoder.decode(localFP)
                        + "\"");
                url = FileUtils.replaceAll(url, "<remotefiles>", "\""
                        + URLDecoder.decode(remoteFP) + "\"");
                url = FileUtils.replaceAll(url, "<sizes>", "\"" + fileSizeFP + "\"");
                url = FileUtils.replaceAll(url, "<statuscodes>", "\""
                        + status + "\"");

                // The process is started but not waited for, so its result does not affect the
                // return value.
                execCommandArray(cmdArray);

            }

            catch (Exception e) {
                failed = true;
                addEvent(new TransferEvent(
                        10, "" + e.toString() + " "
                                + url));

                return (false);

            }
        } else {
            // send the transfer request to a servlet, with the appropriate URL
            // parameters
            String f = "f=" + remoteFP;
            String lf = "lf=" + localFP;
            String s = "s=" + fileSizeFP;
            String stat = "status=" + status;
            // Form fields: f holds the remote names, lf the local names, s the sizes and status
            // the codes. The names are already URL-encoded, while the sizes and codes are digits
            // and bars.
            String urlParams = f + "&" + lf + "&" + s + "&" + stat;

            // send the request
            try {

                // Writing to the connection's output stream makes HttpURLConnection send a POST
                // with this body.
                URLConnection urlConn = new URL(url).openConnection();
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);

                urlConn.setRequestProperty("Content-type",
                        "application/x-www-form-urlencoded");

                DataOutputStream printout = new DataOutputStream(urlConn
                        .getOutputStream());
                printout.writeBytes(urlParams);
                printout.writeBytes("\r\n");
                printout.flush();
                printout.close();

                // read the response
                BufferedInputStream bis = new BufferedInputStream(urlConn.getInputStream());
                String response = "";
                int ch;

                StringBuffer responseBuffer = new StringBuffer();
                // Reads the whole response byte by byte, each byte treated as one char, so the
                // server finishes handling the request before true is returned.
                while ((ch = bis.read()) != -1) {
                    responseBuffer.append((char) ch);
                }

                response = new String(responseBuffer);
                response = response.trim();

                bis.close();
                return (true);

            } catch (Exception e) {
                failed = true;
                addEvent(new TransferEvent(
                        10, "" + e.toString() + " "
                                + url));

                return (false);
            }
        }
        // Reached only by the command-line branch after the process has started.
        return (true);
    }

    /** sets the temp (move) file info for this thread */
    public void setTempList(Vector tempList) {
        this.tempList = tempList;
    }

    public void setLastModifiedMap(HashMap<String, Long> lastModifiedMap) {
        this.lastModifiedMap = lastModifiedMap;
    }

    /**
     * Subclasses decide whether a local and a remote file differ, given both paths and both sizes.
     */
    abstract boolean compareFiles(String localPath, String remote, long srcSize, long destSize) throws Exception;

    /** Returns percentage of packet loss detected by thread */
    @Override
    public double getPacketLoss() {

        double loss = 0;
        if (connection != null) {
            loss = connection.getPacketLoss();
        }
        return loss;
    }

    @Override
    public int sampleRtt() {
        // takes an rtt sample and updates the average
        int rtt = 0;
        if (connection != null) {
            // With no connection the sample is 0, and it is still counted below, which lowers the
            // average.
            rtt = connection.measureRtt();
        }
        rttSamples++;
        rttTotal += rtt;
        // Integer mean of every sample so far. Example: samples 30 and 50 give 80 / 2 = 40.
        averageRtt = rttTotal / rttSamples;
        return rtt;
    }

    public int getVerifyMode() {
        return verifyMode;
    }

    public void setVerifyMode(int verifyMode) {
        this.verifyMode = verifyMode;
    }

    public boolean isVerifying() {
        // True only in pipelined mode with verifyMode 2 and a verifier thread that is running.
        return (pipelined && verifyMode == 2
                && fileVerifier != null && fileVerifier.isRunning());
    }


    /** returns the chunk size used for md5 checks */
    public int getChunkSize(){
        return(chunkSize);
    }

    /** set the block size used for MD5 checking */
    public void setChunkSize(int chunkSize){
        this.chunkSize=chunkSize;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }
    private boolean blocking=false;

    /**
     * Passing an array to exec means no shell parses the arguments. The child's three streams are
     * closed straight away and the method returns without waiting for the process to exit.
     */
    private void execCommandArray(String[] cmdArray) throws IOException {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmdArray);
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Unlike execCommandArray, Runtime.exec splits this single string on whitespace itself, so
     * quoted arguments are not kept together.
     */
    protected void execCommand(String cmd) throws IOException {
        Runtime run = Runtime.getRuntime();
        Process p = null;
        try {
            p = run.exec(cmd);
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
    }
   
    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public boolean isDowngradeAllowed() {
        return downgradeAllowed;
    }

    public void setDowngradeAllowed(boolean downgradeAllowed) {
        this.downgradeAllowed = downgradeAllowed;
    }

    public long getLastProgressTime() {
        if (lastProgressTime == 0) {
            return 0;
        }
        return lastProgressTime;
    }

    @Override
    public long getIdleTime() {
        // While lastProgressTime is still 0 this returns the raw current epoch time rather than an
        // idle span.
        return System.currentTimeMillis() - getLastProgressTime();
    }

    @Override
    public int getTotalFiles() {
        return totalFiles;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }

    @Override
    public String getRemotePath() {
        return remotePath;
    }

    public void logTransferSummary(File file) {
        getCurrentRate();
        // Time is measured from the last progress time, not from startTime.
        long elapsed = System.currentTimeMillis() - getLastProgressTime();
        // Bits per millisecond equal kilobits per second. Example: 1,000,000 bytes in 2000 ms
        // gives 4000, logged as "4000 Kbps (500 KB/s)".
        double avgRate = getBytesToTransfer()
                * (double) 8 / elapsed;
        StringBuffer buf = new StringBuffer("Done transferring " + file.getName()
                + ". ");
        buf.append("Average rate = " + decimalFormat.format(avgRate) + " Kbps" + " ("
                        + decimalFormat.format(avgRate / 8d) + " KB/s)").append(
                ", Last rate = " + lastRate + " Kbps" + " ("
                        + decimalFormat.format(lastRate / 8d) + " KB/s)").append(
                ", Transfer Time " + TextTools.formatDuration(elapsed));
        // Packet loss and RTT are appended only in mode 4, and the compression ratio only when the
        // filter is enabled.
        if (getTransferMode() == 4) {
            buf.append("\n" + "Packet Loss = "
                    + decimalFormat.format(getPacketLoss()) + "%").append(
                    ", RTT = " + averageRtt + " ms");
        }
        if (isFilterEnabled()) {
            buf.append("\nCompression Ratio = "
                    + ratioFormat.format(compressionRatio));
        }
        if (logger != null) {
            logger.log(Level.INFO, buf);
        }
    }
    
    private long getZeroTime(){
        return 0;
    }
    boolean isConnectionError(Exception e) {

        // Matches on substrings of the error description, mostly after lower-casing, but
        // ClosedChannelException is matched case-sensitively. Any description containing "null" or
        // "syntax error" also counts as a connection error.
        if (
                // error cases that indicate a closed connection, link down etc.
                ErrorUtils.describe(e).toLowerCase().indexOf("null") != -1 || 
                ErrorUtils.describe(e).toLowerCase().indexOf("connection reset") != -1 ||
                ErrorUtils.describe(e).toLowerCase().indexOf("connection was forcibly closed") != -1 ||
                ErrorUtils.describe(e).indexOf("java.nio.channels.ClosedChannelException") != -1||
                ErrorUtils.describe(e).toLowerCase().indexOf("read timed out") != -1||
                ErrorUtils.describe(e).toLowerCase().indexOf("socket is closed") != -1 ||
                ErrorUtils.describe(e).toLowerCase().indexOf("socket closed") != -1 ||
                ErrorUtils.describe(e).toLowerCase().indexOf("software caused connection abort") != -1
                || ErrorUtils.describe(e).toLowerCase().indexOf("no route to host") != -1
                || ErrorUtils.describe(e).toLowerCase().indexOf("broken pipe") != -1
                || ErrorUtils.describe(e).toLowerCase().indexOf("connection has been shutdown") != -1
                || ErrorUtils.describe(e).toLowerCase().indexOf("didn't receive an ack in a reasonable amount of time.") != -1
                || ErrorUtils.describe(e).toLowerCase().indexOf("received close_notify during handshake") != -1
                || ErrorUtils.describe(e).toLowerCase().indexOf("ssl peer shut down incorrectly") != -1
                || ErrorUtils.describe(e).toLowerCase().indexOf("syntax error") != -1
                ) {
            return true;

        }
        return false;
    }

    boolean isDataError(Exception e) {
        // "ETIMEDOUT" is compared case-sensitively; the other two phrases after lower-casing.
        if (ErrorUtils.describe(e).toLowerCase().indexOf("no data received") != -1
                || ErrorUtils.describe(e).toLowerCase().indexOf("data receive timed out") != -1
                || ErrorUtils.describe(e).indexOf("ETIMEDOUT") != -1) {
            return true;
        }
        return false;
    }

    boolean isSslError(Exception e) {
        // Uses toString rather than ErrorUtils.describe, so the exception's class name takes part
        // in the match, e.g. javax.net.ssl.SSLException.
        if (e.toString().toLowerCase().indexOf("sslexception") != -1) {
            return true;
        }
        return false;
    }

    /** returns true if error indicates server disk full */
    boolean isDiskFullError(Exception e) {
        // Both phrases are matched case-sensitively.
        if (ErrorUtils.describe(e).indexOf("not enough space on the disk")!=-1||ErrorUtils.describe(e).indexOf("Disk quota exceeded")!=-1){
            return true;
        }

        return false;
    }

    boolean recoverConnection(Exception e, boolean isServer) {
        boolean success = false;
        boolean recon = true;
        int count = 1;
        // In mode 3 every exception is treated as recoverable; in other modes only connection,
        // data or SSL errors are retried.
        if (!isConnectionError(e) && !isDataError(e) && !isSslError(e) && getTransferMode() != 3) {
            if (logger != null) {
                logger.log(Level.SEVERE, "Saw unrecoverable error: " + e.toString());
            }
            return false;
        } else {
            reconnecting = true;
        }

        String eString = ErrorUtils.describe(e);
        if (isConnectionError(e) || isSslError(e)) {
            // errorMessage is later overwritten only inside the logger checks, so with a null
            // logger it keeps this text through the retries.
            errorMessage = "Control connection lost: " + eString;
            if (logger != null) {
                logger.log(Level.SEVERE, "Control connection lost: " + eString);
            }
        } else if (isDataError(e)) {
            errorMessage = "Data connection lost: " + eString;
            if (logger != null) {
                logger.log(Level.SEVERE, "Data connection lost: " + eString);
            }
        }

        // Each attempt first sleeps retryDelay ms, including the first one. The loop also ends
        // once isStalled or isAborted turns true. If it cannot start at all, success stays false
        // and the method returns false.
        while (recon && count <= maxRetries && !isStalled() && !isAborted()) {

            if (logger != null) {
                logger.log(Level.SEVERE,
                        "Attempting to reconnect... (attempt " + count + " of "
                        + maxRetries + ")");
                errorMessage = "Attempting to reconnect... (attempt " + count
                        + " of " + maxRetries + ")";
            }

            try {
                Thread.sleep(retryDelay); // give servers and network time to
                                          // settle
            } catch (InterruptedException ex) {
            }
            recon = false;

            try {
                // isServer is passed straight to the connection's restore call.
                connection.restoreConnection(isServer);
                success = true;
            } catch (Exception ex) {
                recon = true;
                count++;
                if (logger != null) {
                    logger.log(Level.SEVERE,
                            "Failed to reconnect: " + ErrorUtils.describe(ex));
                    errorMessage = "Failed to reconnect: " + ErrorUtils.describe(ex);
                }
            }

        }// end reconnect while loop

        if (success == true) {
            reconnected = true;

            // downgrade the protocol unless more than 10 minutes have passed
            long delta = System.currentTimeMillis()
                    - lastReconnectTime;
            // A reconnect more than ten minutes after the previous one skips the downgrade.
            // Example: a second drop five minutes after the last reconnect, with downgrade
            // allowed, moves mode 4 to 1.
            if (delta > 10 * 60 * 1000) {
                if (logger != null && count > 1) {
                    logger
                            .log(Level.SEVERE,
                                    "Previous transfer was sustained for more than 10 minutes, resetting retries to 1");
                }
                count = 1;
            } else {
                if (isDowngradeAllowed()) {

                    downgradeMode();
                }
            }
            // Reset only after a successful reconnect, so the next failure is measured from this
            // moment.
            lastReconnectTime = System.currentTimeMillis();
            reconnecting = false;

            if (logger != null) {
                logger.log(Level.SEVERE, "Reconnected");
                errorMessage = "Reconnected";
            }

            return (true);
        } else { // still not reconnected successfully
            reconnecting = false;

            if (logger != null) {
                logger.log(Level.SEVERE,
                        "Unable to reconnect after retrying: " + e.toString());
            }

            return false;

        }
    }

    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public void setConnectionConfig(ConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    /** performs the file transfer */
    abstract void runTransfer() throws IOException;

    /** scans a remote path and adds the sizes of all files to totalBytes */
    void scanRemotePath(String path) throws IOException {

        // Only a path that ends in '/' or '\' while noRecurse is not set reaches the folder
        // branches. Any other path is sized with a single getFileSize call.
        if (!(path.endsWith("/") || path.endsWith("\\")) || noRecurse) {
            // treated as a file
            ServerException e = null;
            long result = 0;
            try {
                // The server returns the size as text; a non-numeric reply throws
                // NumberFormatException, which neither catch handles.
                result = Long.parseLong(connection.getFileSize(path));
            } catch (ServerException ex) {
                // A ServerException adds a code-30 event and an IOException a code-10 event. Both
                // set failed and return without counting the path in filesDone.
                e = ex;
                failed = true;
                addEvent(new TransferEvent(
                        30, ErrorUtils.describe(ex)));
                return;
            } catch (IOException ex) {
                failed = true;
                addEvent(new TransferEvent(10,
                        ErrorUtils.describe(ex)));
                return;
            }

            // filesDone below also counts folders, so during a scan it counts visited paths rather
            // than files alone.
            totalBytes += result;
            
        } else if (path.endsWith("../") || path.endsWith("..\\")
                || path.endsWith("./") || path.endsWith(".\\")) {
            // is parent dir
            return;
        } else { // is a folder
            // Saved so the connection can return to it once the folder is scanned; child paths
            // from the listing are entered relative to the current folder.
            String initDir = connection.getWorkingDirectory();

            connection.changeDirectory(path); // move into directory
            connection.getWorkingDirectory();

            FileListing list = connection.getListing();
            for (int i = 0; i < list.getCount(); i++) {
                // On abort or close it returns at once, skipping the change back to initDir and
                // the filesDone count for this folder.
                if (connection.isAborted() || connection.isClosed()) {

                    return;
                }
                FileEntry entry = list.getEntry(i);
                if (entry.isSubfolder()) { // is subfolder
                    // The trailing "/" sends the subfolder down the folder branch of the recursive
                    // call.
                    scanRemotePath(entry.getPath() + "/");
                } else {
                    processEntry(entry);
                }

            }

            connection.changeDirectory(initDir); // move back to main folder
        }

        filesDone++;

    } // end scanRemotePath()

    /** performs the work of processing a FileEntry in scanRemotePath() */
    void processEntry(FileEntry entry) {

        // Sizes already in the listing are used directly, which avoids a round trip per file.
        if (entry.isSizeKnown()) {
            totalBytes += entry.getSize();

        } else {
            // An entry of unknown size is queried only when it is a plain file; a directory adds
            // nothing, and a failed query adds 0.
            if (!entry.isDirectory()) {
                // query the size from the server; treated as 0 on error
                ServerException e = null;
                long result = 0;
                try {
                    // The name is resolved against the connection's current folder, which
                    // scanRemotePath has changed into.
                    result = Long
                            .parseLong(connection.getFileSize(entry
                                    .getFileName()));
                } catch (ServerException ex) {
                    e = ex;
                    result = 0;
                } catch (IOException ex) {
                    result = 0;
                }
                totalBytes += result;

            }
        }
        // Counted for every entry, directories and failed queries included.
        filesDone++;
    }

    /**
     * Inner class, so it reads the outer verifyQueue, logger and chunkSize, and reports through
     * the outer addEvent and verifyFailed. requestStop lets it finish the queue before exiting,
     * while abort makes it stop after the current file.
     */
    class FileVerifier implements Runnable, TransferStatus { // performs delayed MD5 checking

        boolean stopRequested = false;
        int currentIndex = -1;
        long startTime;
        boolean enabled = true;
        boolean paused = false;
        Object lock = new Object();
        RemoteChecksum remoteChecker = null;
        boolean running = false;
        boolean aborted = false;
        String statusText = "";
        int verifiedCount = 0;
        String currentFileName = "";

        public FileVerifier() throws ServerException, IOException {
            // Opens its own checksum channel from the outer connection, so the connection must
            // exist when the verifier is built.
            remoteChecker = connection.createChecksumChannel();
        }

        public void requestStop() {
            stopRequested = true;
        }

        public boolean isSuspended() {
            return false;
        }

        public String getVerifyStatus() {
            return statusText;
        }

        public boolean isRunning() {
            return running;
        }

        public void abort() {
            aborted = true;
        }

        /**
         * Returns the abort flag, not stopRequested. The verifier passes itself to verify, and
         * cancellation is judged by this flag.
         */
        public boolean isStopRequested() {
            return aborted;
        }

        public int getVerifiedCount() {
            return verifiedCount;
        }

        public String getCurrentFileName() {
            return currentFileName;
        }

        /** verifies each queued local/remote file pair */
        public void run() {

            Thread.currentThread().setName(
                    "MultiTransferHandler.FileVerifier");

            FileVerifier verifier = this;

            // isVerifying relies on this flag, which stays true until the checksum channel has
            // been closed at the end of run.
            running = true;

            // Keeps polling until a stop is requested and the queue is empty, or until it is
            // aborted; a stop request alone still lets queued entries drain.
            while ((!stopRequested || verifyQueue.size() > 0) && !aborted) {
                while (verifyQueue.size() > 0 && !aborted) { // process queue
                    try {
                        // The channel is prepared again before each entry.
                        remoteChecker.prepare();

                        // Removes the oldest entry first, so files are verified in the order they
                        // were queued.
                        String line = verifyQueue.remove(0).toString();

                        String[] tokens = line.split(";");
                        // Counted before the check, so cancelled, failed and mismatched files are
                        // included.
                        verifiedCount++;

                        logger.log(Level.INFO, "Verifying: " + tokens[0]
                                + " <--> " + tokens[1]);

                        File file = new File(tokens[0]);
                        statusText = "Verifying";
                        currentFileName = file.getName();
                         
                        // Inside this class isStopRequested resolves to the verifier's own method,
                        // so a false result is reported as cancelled only when this verifier was
                        // aborted.
                        if ((remoteChecker.verify(file, (tokens[1]),
                                chunkSize, verifier))){

                                logger.log(Level.INFO, "Files match: " + tokens[0]
                                        + " <--> " + tokens[1]);
                            
                        } else if (isStopRequested()) {

                            logger.log(Level.INFO, "MD5 cancelled: "
                                    + tokens[0] + " <--> " + tokens[1]);

                        } else {

                            logger.log(Level.INFO, "Error: Files do not match: "
                                    + tokens[0] + " <--> " + tokens[1]);
                            // verifyFailed stays true for the rest of the transfer once any pair
                            // differs, and a code-32 event records which pair.
                            verifyFailed = true;
                            addEvent(new TransferEvent(32, "Error: Files do not match: "
                                    + tokens[0] + " <--> " + tokens[1]));

                        }

                    } catch (Exception ex) {
                        // Any error, including an entry with no ';', adds a code-10 event and the
                        // loop goes on to the next entry.
                        addEvent(new TransferEvent(
                                10, ErrorUtils.describe(ex)));
                    }

                } // end while()

                // Sleeps between polls only while no stop is requested; after a stop request the
                // outer loop exits as soon as the queue is empty.
                if (!stopRequested )                 
                {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(AbstractTransfer.class
                                .getName()).log(Level.SEVERE, null, ex);
                    }
                } // end if()

            }

            try {
                // Closed whether the loop ended normally or by abort; a close error becomes a
                // code-10 event.
                remoteChecker.close();
            } catch (Exception ex) {
                addEvent(new TransferEvent(10,
                        ErrorUtils.describe(ex)));
            }
            running = false;
        }
    } // end FileVerifier

}
