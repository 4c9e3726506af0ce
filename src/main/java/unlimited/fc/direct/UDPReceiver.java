/*
 * Receives a file sent as UDP datagrams over one or more sockets, puts the packets back together
 * into fixed-size blocks and writes each finished block to the file at its offset. startTransfer
 * must run before run(). It sizes the per-block tracking arrays, allocates the block buffer pool
 * and opens or configures the sockets. run() then starts packet processor threads that decode
 * queued datagrams, block writer threads that drain the write queue, a reader thread for each
 * extra socket and a stats thread, and it reads the first socket itself until the transfer
 * completes, stops or errors. Acknowledgements and missing-packet lists go back to the sender over
 * UDP, or are exposed to observers through completedBlocks and requestedBlocks when TCP
 * retransmission is in use.
 */
package unlimited.fc.direct;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.context.ObservableTransfer;
import unlimited.core.context.TransferContext;
import unlimited.core.util.BlockChecksums;
import unlimited.core.util.BufferPool;
import unlimited.core.util.Clock;
import unlimited.core.util.ErrorUtils;
import unlimited.core.util.IntQueue;
import unlimited.core.util.PacketPool;
import unlimited.core.util.ThreadManager;
import unlimited.core.util.UdpSockets;
import unlimited.core.util.fec.FecResult;
import unlimited.fc.client.stats.ConnectionStats;
import unlimited.fc.crypto.AesCipher;
import unlimited.fc.error.TransferException;

public class UDPReceiver extends ObservableTransfer implements Runnable, ReceiverStatus {

    private static Logger LOG = Logger.getLogger(UDPReceiver.class.getName());
    static boolean initialized = false;
    int skipped = 0;
    static final int DEFAULT_TIMEOUT_MS = 5000; //ms (5 sec)
    /**
     * Once any datagram arrives, receiveLoop raises receiveTimeout to at least this value, so the
     * shorter default only applies while waiting for the first packet.
     */
    static final int MAX_IDLE_MS = 60000; //ms (60 sec)
    static final String ANY_ADDRESS = "0.0.0.0";
    /**
     * True only when the system property equals exactly "true"; it makes debugLog, and through it
     * debugWrite, also print to the console and log at INFO.
     */
    static boolean DEBUG_UDP = System.getProperty("unlimited.fc.direct_debug_udp") != null && System.getProperty("unlimited.fc.direct_debug_udp").equals("true");
    /**
     * Makes debugWrite print to the console even when DEBUG_UDP is off; it has no effect on
     * debugLog.
     */
    static boolean DEBUG_WRITE = System.getProperty("unlimited.fc.direct_debug_write") != null && System.getProperty("unlimited.fc.direct_debug_write").equals("true");
    private int receiveTimeout = DEFAULT_TIMEOUT_MS; //milliseconds without receiving a message before shutting down
    /**
     * An entry of -1 makes openSockets bind an ephemeral port and write the chosen port back into
     * this array, so getPorts reports the real ports.
     */
    private int[] ports = null;
    private String address = ANY_ADDRESS;
    /**
     * Set by startTransfer to fileLength divided by blockSize, rounded up; every per-block array
     * is sized from it.
     */
    int blockCount = 0;
    /**
     * The array length sets how many block writers run, but every writer is given files[0], and
     * only files[0] is measured for initialSize and truncated at the end; all entries are closed.
     */
    private FileChannel[] files = null;
    private long fileLength;
    private DatagramSocket[] sockets = null;
    private DatagramSocket replySocket = null;
    /**
     * stopped and complete are only assigned at the end of run(), from stopRequested and
     * pendingComplete, so they stay false while the transfer is running.
     */
    private boolean stopped, complete = false, paused = false, closed = false;
    /**
     * Set by a writer only after the block has been written and forced; findFirstUnwritten uses it
     * to choose the truncation point.
     */
    private boolean[] written = null; //keep track of written blocks
    private boolean started = false;
    private boolean failed;
    /**
     * Set once every block has been queued for writing; shouldKeepReceiving then ends all receive
     * loops.
     */
    private boolean pendingComplete = false;
    private boolean stopRequested = false;
    private boolean errored = false;
    private boolean inputClosed = false;
    /**
     * Grows by the block's length each time a writer takes a block from the queue, before the
     * write itself; getRate uses it.
     */
    private long bytesWritten = 0;
    private long goodPackets = 0;
    private long validPackets = 0;
    private long corruptPackets = 0;
    /**
     * Counts non-IO exceptions thrown while receiving in receiveLoop, not length checks.
     */
    private long invalidLengthPackets = 0;
    // length of the target file before this transfer; blocks are written after it
    private long initialSize = 0;
    /**
     * Number of packets accepted into each block, returned by getBlockPackets.
     */
    private long[] blockPackets = null;
    int wastedPackets = 0;
    int noBufferCount = 0;
    int alreadyCompleteCount = 0;
    long startTime = 0;
    long endTime = 0;
    int checkLevel = 0;
    //thread communication stuff
    private int[] missingCounts = null;
    /**
     * Request id last served for each block, so a repeated block request with the same id is
     * ignored; it is set back to -1 when no buffer was free so the same request can be served
     * later.
     */
    private int[] lastRequestIds = null;
    /**
     * Missing-packet list computed for a block in TCP mode. It is handed out once by
     * takeMissingPackets and cleared when the block is queued, so a new request computes a fresh
     * list.
     */
    private int[][] missingPackets = null;
    /**
     * Block being assembled for each index; null until its first packet or block request, and null
     * again once a writer has finished with it.
     */
    private DataBlock[] blocks = null;
    private int queuedBlocks = 0;
    /**
     * Keeps a finished block from being offered to the write queue twice when more packets for it
     * arrive.
     */
    private boolean[] blockQueued = null;
    /**
     * Indexes of written blocks, published in TCP mode; nextCompletedBlock only peeks at the head.
     */
    private IntQueue completedBlocks = new IntQueue();
    private boolean running;
    private String errorMessage = "";
    /**
     * When set, every datagram is decrypted before parsing, and run() pads the packet pool buffer
     * size to the cipher's block size.
     */
    AesCipher packetTransform = null;
    /**
     * Reply target for acks, notices and metrics, chosen by updateRemote from incoming packets.
     */
    InetAddress remoteAddress = null;
    int remotePort = -1;
    private boolean timedOut;
    private String sessionName;
    private int sessionId = 0;
    long totalBytes = 0;
    /**
     * lastRateTime, rateBytes and currentRate form the window that getCurrentRate measures and
     * caches.
     */
    volatile long lastRateTime = 0;
    volatile long rateBytes = 0;
    volatile int currentRate = 0;
    /**
     * Payload bytes accepted but not yet taken by a writer; getRate adds them while the transfer
     * is incomplete.
     */
    long bufferedBytes = 0;
    int completedBlockCount = 0;
    int retryCount = 0;
    int lostPackets = 0;
    /**
     * Blocks waiting for TCP retransmission, without duplicates; takePendingRequests drains it.
     */
    Vector<Integer> requestedBlocks = new Vector<Integer>();
    BufferPool bufferPool = null;
    int poolSize = 0;
    /**
     * Also the numerator of getLossPercent.
     */
    long busyNoticesSent = 0;
    long spareCounter = 0;
    long missingPacketCount = 0;
    private BlockChecksums integrityChecker = null;
    private int peakRate;
    volatile int writtenBlocks = 0;
    BlockWriter[] blockWriters = null;
    BlockingQueue<DataBlock> writeQueue = null;
    /**
     * Starts true; the first echo packet switches it to false, after which acks and missing lists
     * are sent over UDP by this receiver.
     */
    boolean useTcpRetransmit = true;
    Clock clock = new Clock();
    private int echoId = 0;
    /**
     * Counts datagrams dropped because the packet queue refused them or the packet pool had none
     * free.
     */
    private int overflowCount = 0;
    /**
     * Turned on by the first checksum header; from then on writers verify every block before
     * writing it.
     */
    boolean integrityEnabled = false;
    Settings settings = null;
    PacketProcessor[] packetProcessors = null;
    BlockingQueue<ReceivedPacket> packetQueue = null;
    PacketPool packetPool = null;
    /**
     * Guards queuedBlocks, writtenBlocks and the lazy creation of the per-block lock objects.
     */
    final Object lock = new Object();
    /**
     * Per-block monitors created lazily under lock; they serialize data packets and block requests
     * for the same block across processor threads.
     */
    Object[] blockLocks = null;
    /**
     * The interval accumulators below are added to by the worker threads and read and reset by the
     * stats thread's update methods.
     */
    volatile long writeTimeNanos = 0;
    volatile long writeBytesInterval = 0;
    volatile long writeStatTime = 0;
    volatile long receiveTimeNanos = 0;
    volatile long receiveBytesInterval = 0;
    volatile long receiveStatTime = 0;
    volatile long packetTimeNanos = 0;
    volatile long packetBytesInterval = 0;
    volatile long packetStatTime = 0;
    volatile long fecRecovered = 0;
    volatile long fecBytes = 0;
    volatile long fecTotal = 0;
    volatile long fecStatTime = 0;
    volatile long checkNanos = 0;
    volatile long integrityBytes = 0;
    volatile long integrityStatTime = 0;
    ConnectionStats stats = new ConnectionStats();
    /**
     * Built on the first metrics reply with that reply's length and reused for every later one.
     */
    private ByteBuffer metricsBuffer = null;
    TransferContext context = null;
    /**
     * Indexes of blocks that hold a buffer; the status report lists them and a writer removes its
     * block when done.
     */
    private Vector<Integer> activeBlocks = new Vector<Integer>();

    /**
     * Same as the four-argument form, but listens on all local addresses.
     */
    public UDPReceiver(FileChannel[] files, long fileLength, int[] ports, Settings settings, TransferContext context) {
        this(files, fileLength, ports, ANY_ADDRESS, settings, context);
    }

    /**
     * Same as the four-argument form, but listens on all local addresses.
     */
    public UDPReceiver(FileChannel[] files, long fileLength, DatagramSocket[] sockets, Settings settings, TransferContext context) {
        this(files, fileLength, sockets, ANY_ADDRESS, settings, context);
    }

    /**
     * Sockets are opened later, in startTransfer. The file's current size becomes initialSize, so
     * blocks are written after any existing content; if the size cannot be read, writing starts at
     * offset 0.
     */
    public UDPReceiver(FileChannel[] files, long fileLength, int[] ports, String address, Settings settings, TransferContext context) {
        this.context = context;
        this.fileLength = fileLength;
        this.ports = ports;
        this.address = address;
        this.files = files;
        this.settings = settings;
        try {
            initialSize = files[0].size();
        } catch (IOException ex) {
            initialSize = 0;
        }


    }

    /**
     * Uses sockets that are already open; startTransfer only sets their buffer size and timeout.
     */
    public UDPReceiver(FileChannel[] files, long fileLength, DatagramSocket[] sockets, String address, Settings settings, TransferContext context) {
        this.context = context;
        this.fileLength = fileLength;
        this.sockets = sockets;
        this.address = address;
        this.files = files;
        this.settings = settings;
        try {
            initialSize = files[0].size();
        } catch (IOException ex) {
            initialSize = 0;
        }
    }

    /**
     * Opens one socket per entry in ports, in order.
     */
    private DatagramSocket[] openSockets(int[] ports, String address) throws IOException {
        DatagramSocket[] s = new DatagramSocket[ports.length];
        for (int i = 0; i < s.length; i++) {
            // -1 asks for an ephemeral port; the port that was bound is written back into the
            // caller's array.
            if (ports[i] == -1) {
                s[i] = new DatagramSocket();
                ports[i] = s[i].getLocalPort();
            } else {
                s[i] = UdpSockets.open(ports[i], address);
            }
            // Asks for a receive buffer of 32768000 bytes. The 1 s timeout lets receive return
            // every second, so receiveLoop can count idle seconds.
            s[i].setReceiveBufferSize(32768000);
            s[i].setSoTimeout(1000);
        }
        return s;
    }

    /**
     * Throws away datagrams already queued on every socket by reading with a 1 ms timeout until
     * receive throws; the timeout is left at 1 ms.
     */
    private void drainSockets() {
        byte[] b = new byte[65000];
        DatagramPacket p = new DatagramPacket(b, b.length);

        for (int i = 0; i < sockets.length; i++) {

            try {
                sockets[i].setSoTimeout(1);
                while (true) {
                    sockets[i].receive(p);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Prepares all per-transfer state and returns true. It fails when writeBufferSize is not
     * positive, because writers split large blocks into pieces of that size, and when the buffer
     * pool could not allocate every buffer.
     */
    public boolean startTransfer(String name) throws IOException, TransferException {
        if (settings.writeBufferSize <= 0) {
            throw new TransferException("Illegal write buffer size");
        }

        blockCount = computeBlockCount();


        // Each block slot starts at -1; handleDataPacket only accepts packets for blocks whose
        // slot is still -1.
        missingCounts = new int[blockCount + 1]; //add one for completion tracking
        Arrays.fill(missingCounts, -1); //mark all as not started

        blockQueued = new boolean[blockCount];

        blockPackets = new long[blockCount];
        blockLocks = new Object[blockCount];
        missingPackets = new int[blockCount][];
        lastRequestIds = new int[blockCount];
        Arrays.fill(lastRequestIds, -1);

        written = new boolean[blockCount];
        blocks = new DataBlock[blockCount];
        writeQueue = new LinkedBlockingQueue<DataBlock>();

        // Each pool buffer holds one whole block, so this many blocks can be in memory at once,
        // e.g. 8 buffers plus 2 spare with a 4 MB block size hold up to 40 MB.
        poolSize = settings.bufferCount + settings.spareBuffers;
        bufferPool = new BufferPool(poolSize, settings.blockSize);

        // When fewer buffers were allocated than asked for, a collection is requested and the
        // transfer is refused.
        if (bufferPool.getAllocatedCount() < poolSize) {
            System.gc();
            throw new TransferException("Unable to allocate memory for transfer, please try again later.");
        }

        // Sockets passed to the constructor get the same buffer size and 1 s timeout that
        // openSockets sets.
        if (sockets == null) {
            sockets = openSockets(ports, address);
        } else {
            for (int i = 0; i < sockets.length; i++) {
                sockets[i].setReceiveBufferSize(32768000);
                sockets[i].setSoTimeout(1000);
            }
        }


        // Holds one checksum slot per block, filled by checksum headers and checked by the
        // writers.
        integrityChecker = new BlockChecksums(blockCount);
        started = true;

        return started;
    }

    /**
     * Rounds up, e.g. fileLength 10,000 with blockSize 4,096 gives 2 full blocks plus a remainder
     * of 1,808, so 3 blocks; fileLength 0 gives 0 blocks.
     */
    private int computeBlockCount() {
        int blockCount = (int) (fileLength / settings.blockSize);
        if ((fileLength % settings.blockSize) != 0) {
            blockCount++;
        }
        return blockCount;
    }

    /**
     * Worker that takes finished blocks from writeQueue, optionally runs recovery and checksum
     * checks, writes the block at its offset, forces the channel, returns the buffer to the pool
     * and reports the block as done.
     */
    private class BlockWriter implements Runnable {

        boolean stopping = false;
        int blockIndex = -1;
        long position;
        boolean recoverBlock = false;
        long pollMillis = 100;
        boolean finished = false;
        int writerId;
        FileChannel channel = null;
        boolean aborted = false;

        public BlockWriter(FileChannel channel, int writerId) {
            this.channel = channel;
            this.writerId = writerId;
        }

        /**
         * Shortens the poll interval so the loop notices the stop sooner; the loop still drains
         * blocks left in the queue before it exits.
         */
        public void requestStop() {
            stopping = true;
            pollMillis = 10;
        }

        /**
         * Waits in steps of 10 ms until run() sets finished or max_millis of sleep have passed. A
         * join on the calling thread itself always lasts the full timeout, so each step is a 10 ms
         * sleep.
         */
        public void awaitFinish(long max_millis) {

            long delay = 10;
            long elapsed = 0;

            while (!finished && elapsed < max_millis) {
                try {
                    Thread.currentThread().join(delay);
                } catch (InterruptedException ex) {
                    Logger.getLogger(UDPReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }
                elapsed += delay;
            }
        }

        public void run() {

            Thread.currentThread().setName("UDPReceiver.BlockWriter " + writerId);
            Clock bc = new Clock();
            // Keeps going until a stop block is taken, or until a stop has been requested and the
            // queue is empty.
            while (!aborted && (!stopping || !writeQueue.isEmpty())) {
                DataBlock block = null;
                try {
                    debugWrite("writer" + writerId + " polling for block to write");
                    block = writeQueue.poll(pollMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    if (DEBUG_UDP && stopping) {
                        System.out.println("interupted - shutting down.");
                    }
                }
                // index -1 marks the stop block
                if (block == null || block.getIndex() == -1) {
                    if (block != null && block.getIndex() == -1) {
                        debugWrite("got null block, stop processing");
                        aborted = true;
                        stopping = true;
                    } else if (block == null) {
                        debugWrite("got null block for some reason");
                    } else {
                        debugWrite("WRITE QUEUE IDLE");
                    }
                    continue;
                }

                // Each writer handles one block at a time, so these fields always describe the
                // block currently being written.
                blockIndex = block.getIndex();
                // The block leaves the buffered count as soon as it is taken, before it is
                // written.
                bufferedBytes -= blocks[blockIndex].getDataLength();
                // Block offset after the original file content, e.g. initialSize 1,000, blockSize
                // 4,096 and index 2 give 9,192; the long cast keeps large offsets from overflowing
                // int.
                position = initialSize + (long) settings.blockSize * blockIndex;
                recoverBlock = block.needsRecovery();
                debugWrite("writer" + writerId + " " + getSessionId() + ": starting to write block " + blockIndex + " at position " + position);

                int blocksize;
                // the last block may be shorter than the block size
                if (blockIndex == blockCount - 1) {
                    // For example fileLength 10,000 and blockSize 4,096 make the last block 1,808
                    // bytes.
                    blocksize = (int) (fileLength % settings.blockSize);
                    if (blocksize == 0) {
                        blocksize = settings.blockSize;
                    } //exact multiples fill the block
                    bytesWritten += blocksize;
                } else {
                    bytesWritten += settings.blockSize;
                    blocksize = settings.blockSize;
                }
                // Once run() has closed the files, a block taken later is not written, but its
                // slot is still cleared below.
                if (!closed) {
                    ByteBuffer buff = blocks[blockIndex].getBuffer();
                    boolean buffFreed = false;
                    try {
                        // The block was marked for recovery by the complete flag of its last data
                        // packet; recovery counts feed the FEC stats.
                        if (recoverBlock) {
                            FecResult fr = blocks[blockIndex].recover(checkLevel);
                            fecRecovered += fr.recovered;
                            fecTotal += fr.total;
                            fecBytes += fr.bytes;
                        }
                        // Restricts the buffer to the block's real length, so a short last block
                        // does not write the unused tail of the pooled buffer.
                        buff.position(0);
                        buff.limit(blocksize);
                        //verify block checksum
                        if (integrityEnabled) {
                            bc.reset();
                            if (!integrityChecker.verify(buff, blocksize, blockIndex)) {
                                throw new IOException("Integrity check failed for block " + blockIndex);
                            }
                            checkNanos += bc.elapsed();
                            integrityBytes += blocksize;
                            // The window is set again after verification so the write starts at
                            // byte 0 and covers the whole block.
                            buff.position(0);
                            buff.limit(blocksize);
                        }

                        long procStart = System.nanoTime();
                        // A block no larger than writeBufferSize is written in one call. Otherwise
                        // it goes out in writeBufferSize pieces, e.g. blocksize 10,000 with
                        // writeBufferSize 4,096 writes 4,096 bytes at offset 0, 4,096 at 4,096 and
                        // 1,808 at 8,192.
                        if (blocksize <= settings.writeBufferSize) {
                            debugWrite("writer" + writerId + " doing channel write (useful smaller than buffer) for block " + blockIndex);
                            channel.write(buff, position);
                            debugWrite("writer" + writerId + " done doing channel write (useful smaller than buffer) for block " + blockIndex);

                        } else {

                            int total = 0;
                            int bytesLeft = blocksize;
                            int partSize = settings.writeBufferSize;
                            debugWrite("writer" + writerId + " doing channel write  for block " + blockIndex);
                            while (bytesLeft > 0) {
                                if (bytesLeft <= settings.writeBufferSize) {
                                    partSize = bytesLeft;
                                } else {
                                    partSize = settings.writeBufferSize;
                                }

                                buff.position(total);
                                buff.limit(total + partSize);

                                channel.write(buff, position + total);
                                total += partSize;
                                bytesLeft -= partSize;
                            }
                            debugWrite("writer" + writerId + " done doing channel write for block " + blockIndex);

                        }
                        debugWrite("writer" + writerId + " forcing flush for block " + blockIndex);
                        // The block is counted as written only after the channel has been forced,
                        // including metadata, so the written flags describe data the channel has
                        // flushed.
                        channel.force(true);
                        debugWrite("writer" + writerId + " completed flush for block " + blockIndex);
                        long procEnd = System.nanoTime();
                        writeTimeNanos += (procEnd - procStart);
                        writeBytesInterval += blocksize;
                        written[blockIndex] = true;
                        synchronized (lock) {
                            writtenBlocks++;
                        }
                        debugWrite("writer" + writerId + " free buffer for block " + blockIndex);
                        // Returning the buffer and signalling the pool lets a processor waiting
                        // for a free buffer start another block.
                        synchronized (bufferPool) {
                            if (bufferPool != null) {
                                bufferPool.free(buff);
                                bufferPool.signal();
                                buffFreed = true;
                            }
                        }
                        debugWrite("writer" + writerId + " done freeing buffer for block " + blockIndex);

                        // In TCP mode the block is published through the last missingCounts slot
                        // and completedBlocks, and observers are notified; in UDP mode the
                        // receiver acks the block itself and marks it complete.
                        if (useTcpRetransmit) {
                            missingCounts[missingCounts.length - 1] = blockIndex;
                            completedBlocks.add(blockIndex);
                            notifyStatus();
                        } else {
                            sendAck(blockIndex);
                            markBlockComplete(blockIndex);
                        }
                    } catch (Throwable ex) {
                        debugWrite("writer" + writerId + " " + ex.toString());
                        ex.printStackTrace(System.out);
                        errored = true;
                        errorMessage = ErrorUtils.describe(ex);
                    } finally {
                        // Always runs, so a failed block still gives its buffer back to the pool
                        // and leaves the active list.
                        activeBlocks.remove(new Integer(blockIndex));
                        if (!buffFreed) {
                            if (bufferPool != null) {
                                bufferPool.free(buff);
                                buffFreed = true;
                            }
                        }
                    }
                } else {
                    debugWrite("writer" + writerId + " is closed");
                }

                // Drops the reference to the finished block, so its DataBlock is not kept alive by
                // this array.
                if (blocks[blockIndex] != null) {
                    blocks[blockIndex] = null;
                }

                // endTime follows the last block written, and run() sets it again at shutdown.
                endTime = Clock.now();

                debugWrite("writer" + writerId + " " + getSessionId() + ": done writing block " + blockIndex + " of " + (written.length - 1) + " at position " + position);
                debugWrite("writer" + writerId + " " + getSessionId() + ": done  " + writtenBlocks + " of " + blockCount);
            }
            finished = true;
            debugLog("block writer " + writerId + " done");
        }
    }

    /**
     * Pairs a datagram with the socket it arrived on, so updateRemote can send replies out of that
     * same socket.
     */
    private class ReceivedPacket {

        DatagramPacket packet = null;
        DatagramSocket socket = null;

        public ReceivedPacket(DatagramPacket packet, DatagramSocket socket) {
            this.packet = packet;
            this.socket = socket;
        }

        public ObservableTransfer.LimitReason getLimitType() {
            return ObservableTransfer.LimitReason.LIMIT_CONGESTION;
        }
    }

    /**
     * Runs receiveLoop for one of the extra sockets; socket 0 is read by run() itself.
     */
    private class SocketReader implements Runnable {

        DatagramSocket socket = null;

        public SocketReader(DatagramSocket socket) {
            this.socket = socket;
        }

        public void run() {

            Thread.currentThread().setName("UDPReceiver.PacketReceiver");
            receiveLoop(socket);
        }
    }

    /**
     * Worker that takes datagrams from packetQueue, parses them with handlePacket and returns each
     * datagram to the packet pool.
     */
    private class PacketProcessor implements Runnable {

        boolean stopping = false;
        long pollMillis = 1000;

        public PacketProcessor() {
        }

        /**
         * The empty packet offered here wakes a processor blocked in poll; run() skips packets of
         * length 0.
         */
        public void requestStop() {
            stopping = true;
            pollMillis = 10;
            packetQueue.offer(new ReceivedPacket(new DatagramPacket(new byte[0], 0), null));
        }

        public void run() {


            Thread.currentThread().setName("UDPReceiver.PacketProcessor");
            // After a stop request the loop still drains what is left in the queue.
            while (!stopping || !packetQueue.isEmpty()) {
                ReceivedPacket pkt = null;
                try {
                    pkt = packetQueue.poll(pollMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    if (DEBUG_UDP && stopping) {
                        System.out.println("interupted - shutting down.");
                    }
                }

                if (pkt == null || pkt.packet == null) {
                    debugLog("got null packet");
                    continue;
                }


                long recvStart = System.nanoTime();
                try {
                    if (pkt.packet.getLength() != 0) {
                        handlePacket(pkt);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(UDPReceiver.class.getName()).fine(ErrorUtils.describe(ex));
                } finally {
                    // The datagram goes back to the pool even when handling throws, so failing
                    // packets cannot empty the pool.
                    packetPool.release(pkt.packet);
                }
                long recvEnd = System.nanoTime();
                receiveTimeNanos += (recvEnd - recvStart);
                receiveBytesInterval += pkt.packet.getLength();


            }
            debugLog("packet processor done");
        }
    }

    // Receives packets until the transfer completes, stops or fails, then shuts down the workers and closes the files
    public void run() {
        // Does nothing unless startTransfer succeeded first.
        Thread.currentThread().setName("UDPReceiver_Thread");
        if (started) {
            running = true;

            // The property is in seconds; a value that does not parse is logged and the current
            // timeout is kept.
            if (System.getProperty("unlimited.fc.direct.udp_receive_timeout") != null) {
                String sNum = System.getProperty("unlimited.fc.direct.udp_receive_timeout");
                try {
                    this.receiveTimeout = Integer.parseInt(sNum) * 1000; //convert seconds to ms
                } catch (Exception e) {
                    debugLog("invalid value for unlimited.fc.direct.udp_receive_timeout: " + ErrorUtils.describe(e));
                }
            }

            lastRateTime = Clock.now();
            startTime = Clock.now();
            writeTimeNanos = 0;
            writeStatTime = System.nanoTime();

            // payload plus the 18-byte packet header
            int minBufSize = settings.packetSize + 18;
            if (packetTransform != null) {
                // With a cipher the size is rounded up to the next multiple of the cipher block
                // and is at least 48. For example packetSize 1,400 gives 1,418, which a 16-byte
                // cipher block raises to 1,424; a size already on a multiple still gains one full
                // cipher block.
                minBufSize = Math.max(minBufSize + (packetTransform.getBlockSize() - (minBufSize % packetTransform.getBlockSize())), 48);
            }
            packetQueue = new LinkedBlockingQueue<ReceivedPacket>();
            // The pool holds queueCapacity datagrams, which bounds how many packets can wait
            // between the socket readers and the processors.
            packetPool = new PacketPool(this.getQueueCapacity(), minBufSize);

            // If any worker thread cannot be started, run() returns at once with errored set and
            // does none of the shutdown steps below.
            packetProcessors = new PacketProcessor[this.getThreadCount()];
            for (int i = 0; i < packetProcessors.length; i++) {
                packetProcessors[i] = new PacketProcessor();
                if (!ThreadManager.getInstance().start(packetProcessors[i])) {
                    errored = true;
                    errorMessage = "Unable to start packet processor " + i + ", not enough threads.";
                    return;
                }
            }

            blockWriters = new BlockWriter[files.length];
            for (int i = 0; i < files.length; i++) {
                blockWriters[i] = new BlockWriter(files[0], i);
                if (!ThreadManager.getInstance().start(blockWriters[i])) {
                    errored = true;
                    errorMessage = "Unable to write block to disk, not enough threads.";
                    return;
                }
            }

            // Socket 0 is served by this thread below; every other socket gets its own reader
            // thread.
            for (int i = 1; i < sockets.length; i++) {
                ThreadManager.getInstance().start(new SocketReader(sockets[i]));
            }

            startStatsThread();
            // Blocks until pendingComplete, stopRequested or errored is set.
            receiveLoop(sockets[0]);

            // Shutdown order: stop the processors, ask the writers to stop, wait up to 60 s for
            // the write queue to empty, wake each writer with a stop block, wait for each writer,
            // truncate the file, close the files and sockets.
            for (int i = 0; i < packetProcessors.length; i++) {
                packetProcessors[i].requestStop();
            }

            for (int i = 0; i < files.length; i++) {
                blockWriters[i].requestStop();
            }

            //wait until write queue is empty, with timeout
            int maxWaitMillis = 60 * 1000;
            // i counts the milliseconds slept, in 10 ms steps.
            for (int i = 0; writeQueue.peek() != null && i < maxWaitMillis; i += 10) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(UDPReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            for (int i = 0; i < files.length; i++) {
                // Index -1 is the stop block, so each writer that takes one sets aborted and
                // exits.
                writeQueue.offer(new DataBlock(null, 1, 2, -1)); //wake up blocked thread
            }

            for (int i = 0; i < files.length; i++) {
                debugLog("joining writer");
                blockWriters[i].awaitFinish(60000);
                debugLog("done joining writer");
            }


            // trim the file to size
            synchronized (files) {


                try {
                    // Cuts the file after the last block of the unbroken written run, e.g.
                    // initialSize 0, blockSize 4,096 and block 3 the first unwritten gives 12,288
                    // bytes; when every block was written the file is left as it is.
                    int found = findFirstUnwritten();
                    if (-1 != found) {
                        long limit = initialSize + (found * (long) settings.blockSize);
                        debugLog("truncated to " + limit);
                        files[0].truncate(limit);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            for (int i = 0; i < files.length; i++) {
                try {
                    files[i].close();
                    // Set after each close, so writers that take a block from now on skip writing
                    // it.
                    closed = true;
                    debugLog("closed file " + i);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            running = false;

            closeSockets();

            endTime = Clock.now();

            // Writers check bufferPool for null before freeing, since it is cleared here.
            bufferPool.destroy();
            bufferPool = null;
            integrityChecker = null;

            // A collection is only requested when the configured buffers hold more than 1,000,000
            // bytes.
            if (settings.bufferCount * settings.blockSize > 1000000) {
                System.gc();
            }
            // Publishes the final state that isStopped, isFailed and isComplete report, then
            // notifies observers.
            stopped = stopRequested;
            failed = errored;
            complete = pendingComplete;

            debugLog(getStatusReport());
            debugLog("wasted " + wastedPackets + "");
            debugLog("good " + goodPackets + "");
            debugLog("loss " + getLossPercent() + "%");
            debugLog("packet queue overflow: " + overflowCount);
            debugLog("all buffers in use " + noBufferCount);
            debugLog("block already complete " + alreadyCompleteCount);
            notifyStatus();
        }
    }

    /**
     * Reads into pooled datagrams and queues them for the processors. A 1 s socket timeout counts
     * as one idle second, and the count is reset whenever a datagram arrives.
     */
    private void receiveLoop(DatagramSocket socket) {
        int timeouts = 0;
        while (shouldKeepReceiving()) {
            DatagramPacket pkt = packetPool.acquire();
            if (pkt != null) {
                long recvStart = System.nanoTime();
                try {
                    socket.receive(pkt);
                    timeouts = 0;
                    // After the first datagram the idle limit is at least MAX_IDLE_MS, e.g. the 5
                    // s default becomes 60 s.
                    receiveTimeout = Math.max(MAX_IDLE_MS, receiveTimeout);
                    // When the queue refuses a packet, the pooled datagram is not released here,
                    // and the sender is told to slow down.
                    if (packetQueue.offer(new ReceivedPacket(pkt, socket))) {
                        packetBytesInterval += pkt.getLength();
                    } else {
                        sendBusyNotice();
                        debugLog("packet queue is not accepting packets");
                        overflowCount++;
                    }
                    long recvEnd = System.nanoTime();
                    packetTimeNanos += (recvEnd - recvStart);

                } catch (SocketTimeoutException ex) {
                    timeouts++;
                    // With the default 5,000 ms limit the sixth idle second in a row fails the
                    // transfer (6 × 1,000 > 5,000), unless a stop was requested or the transfer is
                    // already complete. The message depends on whether any valid packet was ever
                    // seen.
                    if (!stopRequested && (timeouts * 1000 > receiveTimeout) && !isComplete()) {
                        errored = true;
                        if (getValidPacketCount() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {
                            timedOut = true;
                            errorMessage = "Transfer error, data receive timed out.";
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    timeouts++;
                    if (!stopRequested && (timeouts * 1000 > receiveTimeout) && !isComplete()) {
                        errored = true;
                        if (getValidPacketCount() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {
                            errorMessage = "Transfer error: " + ErrorUtils.describe(e);
                        }

                    }
                } catch (Exception ex) {
                    // Exceptions that are not IO errors are only counted and printed; the loop
                    // goes on.
                    this.invalidLengthPackets++;
                    ex.printStackTrace();
                } catch (Throwable t) {
                    errored = true;
                    errorMessage = ErrorUtils.describe(t);
                    t.printStackTrace();
                }
            } else {
                // With no free pooled datagram the sender gets a busy notice and the loop tries
                // again at once, without waiting.
                sendBusyNotice();
                debugLog("packet pool had no free packets");
                overflowCount++;
            }
        }

    }

    /**
     * The first sender, or any later packet from a lower port, becomes the reply target, e.g.
     * replies move from port 5002 to 5001 once a packet from 5001 arrives; the reply socket
     * follows the packet.
     */
    private void updateRemote(ReceivedPacket pkt) {
        if (remotePort == -1 || pkt.packet.getPort() < remotePort) {
            InetSocketAddress isa = (InetSocketAddress) pkt.packet.getSocketAddress();
            debugLog("old remote " + remoteAddress + ":" + remotePort);
            remotePort = isa.getPort();
            remoteAddress = isa.getAddress();
            debugLog("new remote " + remoteAddress + ":" + remotePort);
            replySocket = pkt.socket;
        }
    }

    private void sendPacket(DatagramPacket packet) throws IOException {
        // replySocket is only set by updateRemote, so nothing can be sent before the first packet
        // has been handled.
        replySocket.send(packet);
    }

    /**
     * Shared stop condition for every receive loop and the stats thread.
     */
    boolean shouldKeepReceiving() {
        return !(pendingComplete || stopRequested || errored);
    }

    /**
     * Starts a daemon thread that refreshes the ConnectionStats rates and loads every 200 ms, or
     * every 500 ms while the receive rate is below 128 kbit/s, until receiving ends.
     */
    private void startStatsThread() {
        stats.socketCount = sockets.length;
        stats.processorCount = packetProcessors.length;
        stats.writerCount = files.length;

        Thread t = new Thread("UDPReceiverStatsThread_" + sessionName) {

            @Override
            public void run() {
                while (shouldKeepReceiving()) {
                    updateWriteStats();
                    updateReceiveStats();
                    updatePacketStats();
                    updateIntegrityStats();
                    updateFecStats();
                    debugLog(stats.summary());
                    debugLog(stats.details());
                    long delay = 200;
                    if (stats.receiveRate < 128) {
                        delay = 500;
                    }
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }
                }
            }
        };

        t.setDaemon(true);
        t.start();
    }

    /**
     * Sends a 5-byte message of type 5 holding the current rate as a big-endian int; send failures
     * are ignored, but the notice is still counted.
     */
    private void sendBusyNotice() {
        ByteBuffer buffer = ByteBuffer.allocate(5);
        int type = 5;
        int rate = this.getCurrentRate();
        buffer.put((byte) type);
        buffer.putInt(rate);
        try {
            sendPacket(new DatagramPacket(buffer.array(), buffer.capacity(), remoteAddress, remotePort));
        } catch (Exception e) {
        }
        busyNoticesSent++;
    }

    /**
     * Sends a 9-byte message: type 0, session id, block index. It is sent five times because UDP
     * can drop datagrams, and send failures are ignored.
     */
    private void sendAck(int blockIndex) {

        ByteBuffer buffer = ByteBuffer.allocate(9);
        int type = 0;
        buffer.put((byte) type);
        buffer.putInt(sessionId);
        buffer.putInt(blockIndex);
        buffer.flip();
        DatagramPacket pkt = new DatagramPacket(buffer.array(), buffer.capacity(), remoteAddress, remotePort);
        debugLog(getSessionId() + ": Sending UDP ACK for block " + blockIndex + " to " + remoteAddress + ":" + remotePort);
        for (int i = 0; i < 5; i++) {
            try {
                sendPacket(pkt);
            } catch (Exception e) {
            }
        }
        debugLog(getSessionId() + ": Done sending UDP ACK for block " + blockIndex + ".");
        pkt = null;
        buffer = null;

    }

    /**
     * Sends type 1, session id, block index, a count and at most 250 packet indexes; for example
     * 300 missing packets send the first 250 in a 1,013-byte datagram. An empty list sends
     * nothing.
     */
    private void sendMissingList(int blockIndex, int[] missing) {
        if (missing.length == 0) {
            return;
        }
        int maxPackets = 250;
        if (missing.length < maxPackets) {
            maxPackets = missing.length;
        }

        int type = 1;

        ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + 4 + 4 + (4 * maxPackets));
        buffer.put((byte) type);
        buffer.putInt(sessionId);
        buffer.putInt(blockIndex);
        buffer.putInt(maxPackets);
        for (int i = 0; i < maxPackets; i++) {
            buffer.putInt(missing[i]);
        }
        buffer.flip();
        DatagramPacket pkt = new DatagramPacket(buffer.array(), buffer.capacity(), remoteAddress, remotePort);
        try {
            sendPacket(pkt);
        } catch (Exception e) {
        }
        pkt = null;
        buffer = null;

    }

    /**
     * Decodes a datagram, adds its length to the rate and total byte counters, updates the reply
     * target and dispatches on the first byte. Any exception, such as a buffer underflow from a
     * short packet, is dropped and only logged when DEBUG_UDP is on.
     */
    private void handlePacket(ReceivedPacket pkt) {
        ByteBuffer buffer = unwrapPacket(pkt.packet);

        long packetByteLen = buffer.limit();
        rateBytes += packetByteLen;
        totalBytes += packetByteLen;

        try {
            updateRemote(pkt);
            byte type = buffer.get();

            switch (type) {
                case 0: {
                    handleDataPacket(buffer);
                    break;
                }
                case 2: {
                    handleBlockRequest(buffer);
                    break;
                }
                case 3: {
                    handleChecksumHeader(buffer);
                    break;
                }
                case 4: {
                    handleEchoHeader(buffer);
                    break;
                }
                case 8: {
                    handleMetricsHeader(buffer);
                    break;
                }
                default: {
                    LOG.info("Unhandlable packet of type:" + type);
                }
            } //end switch

        } catch (Exception ex) {
            if (DEBUG_UDP) {
                LOG.log(Level.WARNING, " Could not handle packet because: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * With a cipher, exactly the received bytes are copied, decrypted and wrapped whole. Without
     * one, the pooled array is wrapped up to the received length. In both cases array indexes
     * match packet offsets, which handleDataPacket relies on.
     */
    private ByteBuffer unwrapPacket(DatagramPacket pkt) {
        byte[] data = null;
        if (packetTransform != null) {
            int copyLen = pkt.getLength();
            byte[] realData = new byte[copyLen];
            System.arraycopy(pkt.getData(), 0, realData, 0, copyLen);
            data = packetTransform.transform(realData);

        } else {
            data = pkt.getData();
        }
        return ByteBuffer.wrap(data, 0, packetTransform != null ? data.length : pkt.getLength());
    }

    /**
     * Reads the sender's six metrics (eleven with extended metrics) and answers with a type 7
     * message carrying this receiver's figures. That message is 1 + 9 × 4 = 37 bytes, or 57 bytes
     * with the extended fecRate, fecRatio, fecLoad, checksumRate and checksumLoad.
     */
    private void handleMetricsHeader(ByteBuffer buffer) throws IOException {
        stats.remoteSendRate = buffer.getInt();
        stats.remoteSendLoad = buffer.getFloat();
        stats.remoteSocketCount = buffer.getInt();
        stats.remoteReadRate = buffer.getInt();
        stats.remoteReadLoad = buffer.getFloat();
        stats.remoteReaderCount = buffer.getInt();

        if (context.getConfig().isExtendedMetrics()) {
            stats.remoteFecRate = buffer.getInt();
            stats.remoteFecRatio = buffer.getFloat();
            stats.remoteChecksumRate = buffer.getInt();
            stats.remoteChecksumLoad = buffer.getFloat();
            stats.remoteFecLoad = buffer.getFloat();
        }
        int type = 7;
        int length = 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4; //end shared values
        if (context.getConfig().isExtendedMetrics()) {
            length += (4 + 4 + 4 + 4 + 4);
        }
        // The buffer is sized by the first call; later calls reuse it with clear().
        if (metricsBuffer == null) {
            metricsBuffer = ByteBuffer.wrap(new byte[length]);
        }
        metricsBuffer.clear();
        metricsBuffer.put((byte) type);
        metricsBuffer.putInt(stats.receiveRate);
        metricsBuffer.putFloat(stats.receiveLoad);
        metricsBuffer.putInt(stats.socketCount);
        metricsBuffer.putInt(stats.processRate);
        metricsBuffer.putFloat(stats.processLoad);
        metricsBuffer.putInt(stats.processorCount);
        metricsBuffer.putInt(stats.writeRate);
        metricsBuffer.putFloat(stats.writeLoad);
        metricsBuffer.putInt(stats.writerCount);

        if (context.getConfig().isExtendedMetrics()) {
            metricsBuffer.putInt(stats.fecRate);
            metricsBuffer.putFloat(stats.fecRatio);
            metricsBuffer.putFloat(stats.fecLoad);
            metricsBuffer.putInt(stats.checksumRate);
            metricsBuffer.putFloat(stats.checksumLoad);
        }

        try {
            sendPacket(new DatagramPacket(metricsBuffer.array(), length, remoteAddress, remotePort));
        } catch (IllegalArgumentException e) {
            debugLog("failed in handleTransmitterMetricsHeader sending to " + remoteAddress + ":" + remotePort + " " + e.getMessage());
            throw e;
        }

    }

    /**
     * If the packet is longer than 9 bytes and the byte at offset 9 is 6, the int after it becomes
     * echoId. Receiving an echo switches retransmission to UDP, and the first 9 decoded bytes are
     * sent back unchanged.
     */
    private void handleEchoHeader(ByteBuffer buffer) throws IOException {
        if (buffer.limit() > 9) {
            buffer.position(1 + 4 + 4);
            byte statsId = buffer.get();
            if (statsId == 6) {
                echoId = buffer.getInt();
            }
        }
        int length = 1 + 4 + 4;
        useTcpRetransmit = false;
        //echo it straight back
        try {
            sendPacket(new DatagramPacket(buffer.array(), length, remoteAddress, remotePort));
        } catch (IllegalArgumentException e) {
            debugLog("failed in handleEchoHeader sending to " + remoteAddress + ":" + remotePort + " " + e.getMessage());
            throw e;
        }

    }

    /**
     * Layout after the type byte: session id (read and not compared), block index, then a 16-byte
     * checksum stored for that block. Its arrival turns on block verification in the writers.
     */
    private void handleChecksumHeader(ByteBuffer buffer) {
        integrityEnabled = true;

        buffer.getInt();
        int blockIndex = buffer.getInt();
        byte[] sum = new byte[16];
        buffer.get(sum);
        synchronized (integrityChecker) {
            integrityChecker.setChecksum(sum, blockIndex);
        }
    }

    /**
     * Layout after the type byte: session id, request id, block index, complete flag and block
     * size; requests with an out-of-range block or size are dropped.
     */
    private void handleBlockRequest(ByteBuffer buffer) {

        int sesId = buffer.getInt();
        int reqId = buffer.getInt();
        int blockIndex = buffer.getInt();
        byte completeVal = buffer.get();
        boolean completeRequest = false;
        if (completeVal == 1) {
            completeRequest = true;
        }
        int blockSize = buffer.getInt();

        if (!isValidBlock(blockIndex, blockSize)) {
            return;
        }

        // The lock object is created under the shared lock, so two processors cannot create
        // different monitors for the same block.
        synchronized (lock) {
            if (blockLocks[blockIndex] == null) {
                blockLocks[blockIndex] = new Object();
            }
        }
        synchronized (blockLocks[blockIndex]) {
            // A request for a block already marked complete is answered with another ack.
            if (sesId == this.getSessionId() && missingCounts[blockIndex] == 0) {
                debugLog(getSessionId() + ": Block: " + blockIndex + " is complete, but retransmission came in.  Must not be ACKed");
                sendAck(blockIndex);
                return;
            }

            // A request is served only for this session, for a block not yet complete, when its id
            // differs from the last one served, and after the first 300 ms of the transfer.
            if (sesId == this.getSessionId() && missingCounts[blockIndex] != 0 && lastRequestIds[blockIndex] != reqId && getElapsedTime() > 100 * 3) {
                lastRequestIds[blockIndex] = reqId;
                debugLog(getSessionId() + ": Block: " + blockIndex + " request for missing packets. Request number: " + reqId);

                // A block that has never received a packet gets an empty buffer, so every one of
                // its packets is reported missing.
                if (blocks[blockIndex] == null) {


                    if (missingCounts[blockIndex] == 0) {
                        debugLog(getSessionId() + ": Block: " + blockIndex + " is complete, but retransmission came in.  Must not be ACKed");
                        sendAck(blockIndex);
                        return;
                    }
                    debugLog(getSessionId() + ": Block: " + blockIndex + " has no packets, and retransmission request in");
                    ByteBuffer data = bufferPool.acquire();
                    if (data == null) {
                        // No free buffer: the id is reset so the sender's next attempt with the
                        // same id is still served.
                        lastRequestIds[blockIndex] = -1;
                        debugLog(getSessionId() + ": No free buffers 2");
                        return;
                    } else {
                        blocks[blockIndex] = new DataBlock(data, blockSize, settings.packetSize, blockIndex);
                        // The loss threshold scales with the reader and processor threads, e.g. 2
                        // sockets and 4 processors give 2 × (2 + 4) = 12.
                        blocks[blockIndex].setLossThreshold(2 * (sockets.length + packetProcessors.length));
                        activeBlocks.add(blockIndex);
                    }
                }

                int blocknum = blockIndex;
                // In TCP mode a list is computed only if none is waiting to be taken. An empty
                // list stops here; otherwise the block is queued for retransmission and observers
                // are notified.
                if (useTcpRetransmit) {
                    if (missingPackets[blocknum] == null) {
                        missingPackets[blocknum] = blocks[blocknum].getMissingPackets();
                        if (missingPackets[blocknum].length == 0) {
                            debugLog(getSessionId() + ": block " + blocknum + " has no missing, and not ACK'd");
                            return;
                        } else if (missingPackets[blocknum].length == blocks[blocknum].packetCount) {
                            debugLog(getSessionId() + ": block " + blocknum + " entire block missing");
                        } else {
                            debugLog(getSessionId() + ": block " + blocknum + " has " + missingPackets[blocknum].length + " missing packets");
                        }
                        if (useTcpRetransmit) {
                            debugLog("Sending missing packets via TCP");
                            requestBlock(blocknum);
                            notifyStatus();
                        }
                    }
                } else if (!useTcpRetransmit) {
                    // In UDP mode a block with nothing missing is acked only when it has already
                    // been marked complete and the pool has a free buffer; otherwise the missing
                    // list goes back to the sender.
                    if (!blocks[blocknum].hasMissingPackets()) {
                        synchronized (bufferPool) {
                            if (missingCounts[blocknum] == 0 && bufferPool.hasFree()) {
                                bufferPool.signal();
                                debugLog(getSessionId() + ": block " + blocknum + " has no missing, and not ACK'd");
                                sendAck(blocknum);
                            } else {
                                debugLog(getSessionId() + ": block " + blocknum + " has no missing, and is not written yet.");
                            }
                        }
                        return;
                    } else if (blocks[blocknum].getMissingCount() == blocks[blocknum].packetCount) {
                        debugLog(getSessionId() + ": block " + blocknum + " entire block missing");
                    } else {
                        debugLog(getSessionId() + ": block " + blocknum + " has " + blocks[blocknum].getMissingCount() + " missing packets");
                    }
                    if (blocks[blocknum].hasMissingPackets()) {
                        debugLog(getSessionId() + ": Sending missing packets via UDP");
                        debugLog(getSessionId() + ": block " + blocknum + " has " + blocks[blocknum].getMissingCount() + " missing packets");
                        sendMissingList(blocknum, blocks[blocknum].getMissingPackets());
                    }
                }
            }
        }

    }

    /**
     * Header layout: type (1), session id (4), block index (4), complete flag (1), block size (4),
     * packet position (4), 18 bytes in all. validPackets counts every data packet, including
     * packets from other sessions.
     */
    private void handleDataPacket(ByteBuffer buffer) {
        int sesId = buffer.getInt();
        int dBlockNo = buffer.getInt();
        byte completeVal = buffer.get();
        boolean completeRequest = false;
        if (completeVal == 1) {
            completeRequest = true;
        }
        int blockSize = buffer.getInt();
        int pos = buffer.getInt();

        validPackets++;

        if (sesId != this.getSessionId()) {
            return;
        }

        if (!isValidBlock(dBlockNo, blockSize)) {
            return;
        }

        synchronized (lock) {
            if (blockLocks[dBlockNo] == null) {
                blockLocks[dBlockNo] = new Object();
            }
        }
        synchronized (blockLocks[dBlockNo]) {
            // Packets for blocks already marked complete are only counted.
            if (dBlockNo < missingCounts.length && 0 != missingCounts[dBlockNo]) {

                if (-1 == missingCounts[dBlockNo]) {

                    if (blocks[dBlockNo] == null) {
                        // With no free buffer the packet is dropped and the sender is asked to
                        // slow down; later packets for this block will try again.
                        ByteBuffer data = bufferPool.acquire();
                        if (data == null) {
                            debugLog("No free buffers");
                            noBufferCount++;
                            sendBusyNotice();
                            return;
                        }
                        blocks[dBlockNo] = new DataBlock(data, blockSize, settings.packetSize, dBlockNo);
                        blocks[dBlockNo].setLossThreshold(2 * (sockets.length + packetProcessors.length));
                        activeBlocks.add(dBlockNo);
                    }

                    // packet payload starts after the 18-byte header
                    if (blocks[dBlockNo].addPacket(buffer.array(), 18, pos)) {
                        blockPackets[dBlockNo]++;
                        goodPackets++;

                        // The buffer's position is past the header here, so remaining() is this
                        // packet's payload length.
                        bufferedBytes += buffer.remaining();

                        if (blocks[dBlockNo].isLossOverThreshold()) {
                            sendBusyNotice();
                        }
                    } //end if good packet
                    //completed a data block
                    if (blocks[dBlockNo].isComplete() && !blockQueued[dBlockNo]) {

                        synchronized (bufferPool) {
                            if (bufferPool.hasFree()) {
                                bufferPool.signal();
                                sendAck(dBlockNo);
                            }
                        }

                        debugLog(getStatusReport());
                        // The complete flag of the packet that finished the block decides whether
                        // the writer runs recovery on it.
                        blocks[dBlockNo].setRecover(completeRequest); //mark and prep block

                        if (writeQueue.offer(blocks[dBlockNo])) {
                            synchronized (lock) {
                                queuedBlocks++;
                            }
                            blockQueued[dBlockNo] = true;
                            missingPackets[dBlockNo] = null;
                            // Transfer ends once every block has been queued, or for a
                            // single-block file; this processor then waits, still holding the
                            // block's lock, up to 120 s in 2 ms steps for the writers to finish,
                            // or until a stop is requested.
                            pendingComplete = allBlocksQueued() || blockCount == 1;
                            debugLog("pending complete: " + pendingComplete);

                            if (pendingComplete) {
                                //wait until writes are finished, with timeout
                                int maxWaitMillis = 120000;
                                if (writtenBlocks < blockCount) {

                                    long elapsed = 0;
                                    while (writtenBlocks < blockCount && elapsed < maxWaitMillis && !stopRequested) {
                                        try {
                                            Thread.sleep(2);
                                            elapsed += 2;
                                        } catch (InterruptedException ex) {
                                        }
                                    }
                                }
                            }
                        } else {
                            debugWrite("problem adding block " + blocks[dBlockNo].getIndex() + " to write queue");
                        }
                    } // end block complete
                } else {
                    wastedPackets++;
                }


            } else {
                this.alreadyCompleteCount++;
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Peeks at the oldest written block without removing it; -1 when there is none.
     */
    public int nextCompletedBlock() {
        if (completedBlocks.size() == 0) {
            return -1;
        }
        return completedBlocks.get(0);
    }

    public long getBlockPackets(int block) {

        return blockPackets[block];
    }

    public boolean isAccepting() {
        return !inputClosed;
    }

    public void stopAccepting() {
        inputClosed = true;
    }

    public void setLogger(Logger logger) {
        UDPReceiver.LOG = logger;
    }

    public boolean isBlockMissing(int i) {
        return 0 != missingCounts[i];
    }

    /**
     * Only the first call for a block counts towards completedBlockCount.
     */
    public void markBlockComplete(int i) {
        if (missingCounts[i] != 0) { //only mark as done once
            missingCounts[i] = 0;
            completedBlockCount++;
        }
    }

    /**
     * Adds the block to the retransmission list unless it is already there.
     */
    public void requestBlock(int i) {
        Integer block = new Integer(i);
        if (!requestedBlocks.contains(block)) {
            requestedBlocks.addElement(block);
        }
    }

    /**
     * Returns the waiting block requests in order and empties the list.
     */
    public int[] takePendingRequests() {
        Object[] reqObjs = requestedBlocks.toArray();
        requestedBlocks.clear();
        int[] requests = new int[reqObjs.length];
        for (int i = 0; i < reqObjs.length; i++) {
            requests[i] = ((Integer) reqObjs[i]).intValue();
        }
        return requests;
    }

    /**
     * Returns a copy of the block's missing list and clears it, so each list is handed out once;
     * an empty array means none is waiting.
     */
    public int[] takeMissingPackets(int block) {
        if (missingPackets[block] == null) {
            return new int[0];
        }
        int[] packets = missingPackets[block].clone();
        missingPackets[block] = null;
        return packets; //return the list and then disappear
    }

    public int[] getPorts() {
        return ports;
    }

    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    public void setReceiveTimeout(int timeout) {
        this.receiveTimeout = timeout;
    }

    /**
     * Only affects the current reply socket, which is set by the first handled packet; the socket
     * exception is ignored.
     */
    public void setSocketTimeout(int millis) {

        try {
            replySocket.setSoTimeout(millis);
        } catch (SocketException ex) {
            //not important
        }
    }

    public void setPorts(int[] ports) {
        this.ports = ports;
    }

    public int getBlockSize() {
        return settings.blockSize;
    }

    /**
     * Changes the shared settings; block count and buffer sizes are derived from it in
     * startTransfer, so it has to be set before then.
     */
    public void setBlockSize(int blockSize) {
        this.settings.blockSize = blockSize;
    }

    @Override
    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public void setErrored(boolean errored) {
        this.errored = errored;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Packets are decrypted with this key; it must be set before run(), which sizes the packet
     * pool from the cipher's block size.
     */
    public void setPacketTransform(byte[] key) throws NoSuchAlgorithmException {
        packetTransform = new AesCipher(key, AesCipher.DECRYPT_MODE);
    }

    private void notifyStatus() {
        setChanged();
        notifyObservers();
    }

    /**
     * Empty unless DEBUG_UDP is on. Otherwise it gives packet counters, a row with * for each
     * block marked complete, one for each block written, and the progress of active blocks while
     * still receiving.
     */
    public String getStatusReport() {

        String s = "";
        if(DEBUG_UDP) {
        s += "Total valid length packets: " + validPackets + "\n";
        s += "Total invalid length packets: " + invalidLengthPackets + "\n";
        s += "Total corrupt packets: " + corruptPackets + "\n";
        s += "Total wasted packets: " + wastedPackets + "\n";
        s += "Total lost packets: " + lostPackets + "\n";
        s += "Total packet loss: " + this.getLossPercent() + "%\n";

        String comp = "complete: ";
        String writ = "written:  ";
        for (int i = 0; i < written.length; i++) {
            comp += ((missingCounts[i] == 0) ? "*" : ".");
            writ += ((written[i]) ? "*" : ".");
        }
        s += comp + "\n";
        s += writ + "\n";
        if (shouldKeepReceiving()) {
            String b = "";
            for (int i = 0; i < activeBlocks.size(); i++) {
                DataBlock tBlk = blocks[activeBlocks.get(i)];
                b += "Active block: " + tBlk.getIndex() + " percent: " + tBlk.getPercentComplete() + "% \n";
            }
            s += b + "\n";
        }
         }
        return s;
    }

    private long getBufferedBytes() {
        return bufferedBytes;
    }

    /**
     * Kilobits per second since start, e.g. 5,000,000 bytes over 4,000 ms give 5,000,000 × 8 /
     * 1,000 / 4 = 10,000. Bytes still buffered count until the transfer is complete.
     */
    @Override
    public int getRate() {
        if (isComplete()) {
            return (int) (bytesWritten * 8L / 1000.0 / (getElapsedTime() / 1000.0));
        }
        return (int) ((bytesWritten + getBufferedBytes()) * 8L / 1000.0 / (getElapsedTime() / 1000.0));
    }

    /**
     * Returns the cached rate for up to 500 ms. Otherwise it measures rateBytes since
     * lastRateTime, e.g. 250,000 bytes over 1,000 ms give 2,000 kbit/s, and starts a new window
     * only when that result is nonzero.
     */
    @Override
    public int getCurrentRate() {
        int tmp;
        if (lastRateTime != 0 && (Clock.now() - lastRateTime) < 500 && currentRate != 0 && currentRate != Integer.MAX_VALUE) {
            return currentRate;
        }

        tmp = (int) (rateBytes * 8L / 1000.0 / ((Clock.now() - lastRateTime) / 1000.0));
        if (tmp != 0 && tmp != Integer.MAX_VALUE) {
            currentRate = tmp;
            lastRateTime = Clock.now();
            rateBytes = 0;
        }
        if (currentRate > peakRate) {
            peakRate = currentRate;
        }
        return currentRate;
    }

    /**
     * Load is the share of wall time spent writing since the last update, and can be above 1 when
     * several writers run; the rate is in kbit/s.
     */
    void updateWriteStats() {
        long now = System.nanoTime();
        long duration = now - writeStatTime;
        stats.writeLoad = (float) (writeTimeNanos / (double) duration);
        stats.writeRate = (int) (writeBytesInterval * 8L / 1000.0 / (duration / 1000000000.0));
        writeTimeNanos = 0;
        writeBytesInterval = 0;
        writeStatTime = System.nanoTime();
    }

    /**
     * Covers the processor threads: time spent in handlePacket and bytes handled since the last
     * update.
     */
    void updateReceiveStats() {
        long now = System.nanoTime();
        long duration = now - receiveStatTime;
        if (duration <= 0) {
            return;
        }

        stats.processLoad = (float) (receiveTimeNanos / (double) duration);
        stats.processRate = (int) (receiveBytesInterval * 8L / 1000.0 / (duration / 1000000000.0));
        receiveTimeNanos = 0;
        receiveBytesInterval = 0;
        receiveStatTime = System.nanoTime();
    }

    /**
     * Covers the socket readers: time from receive to queueing and bytes queued since the last
     * update.
     */
    void updatePacketStats() {
        long now = System.nanoTime();
        long duration = now - packetStatTime;
        if (duration <= 0) {
            return;
        }
        stats.receiveLoad = (float) (packetTimeNanos / (double) duration);
        stats.receiveRate = (int) (packetBytesInterval * 8L / 1000.0 / (duration / 1000000000.0));
        packetTimeNanos = 0;
        packetBytesInterval = 0;
        packetStatTime = System.nanoTime();
    }

    public void updateFecStats() {
        long now = System.nanoTime();
        long duration = now - fecStatTime;
        if (duration <= 0) {
            return;
        }
        // fecLoad divides the number of recovered items, not a time, by the interval in
        // nanoseconds.
        stats.fecLoad = (float) (fecRecovered / (double) duration);
        stats.fecRate = (int) (fecBytes * 8L / 1000.0 / (duration / 1000000000.0));
        stats.fecRatio = FecResult.ratio(fecBytes, fecTotal);
        fecRecovered = 0;
        fecBytes = 0;
        fecTotal = 0;
        fecStatTime = System.nanoTime();
    }

    public void updateIntegrityStats() {
        long now = System.nanoTime();
        long duration = now - integrityStatTime;
        if (duration <= 0) {
            return;
        }
        stats.checksumLoad = (float) (checkNanos / (double) duration);
        stats.checksumRate = (int) (integrityBytes * 8L / 1000.0 / (duration / 1000000000.0));
        checkNanos = 0;
        integrityBytes = 0;
        integrityStatTime = System.nanoTime();

    }

    @Override
    public int getAverageRate() {
        // Uses totalBytes, which counts every handled datagram of any type, not only file data.
        return (int) (totalBytes * 8L / 1000.0 / (getElapsedTime() / 1000.0));
    }

    @Override
    public int getProgressPercent() {
        return (int) (getBytesReceived() / (double) fileLength * 100.0);
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public long getBytesReceived() {
        // Estimated as accepted packets times the packet size, capped at the file length, e.g.
        // 1,000 packets of 1,400 bytes for a 1,000,000-byte file report 1,000,000.
        return Math.min(goodPackets * settings.packetSize, getFileLength());
    }

    public int getSessionId() {
        return sessionId;
    }

    @Override
    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public int getBufferCount() {
        return settings.bufferCount;
    }

    public void setBufferCount(int bufferCount) {
        this.settings.bufferCount = bufferCount;
    }

    public void setCheckLevel(int level) {
        checkLevel = level;
    }

    private boolean allBlocksQueued() {
        // missingCounts.length - 1 equals blockCount, so this is true once every block has been
        // queued.
        return queuedBlocks >= missingCounts.length - 1;
    }

    private boolean isValidBlock(int index, int size) {
        // Accepts indexes 0 to blockCount - 1 and sizes from 1 to the configured block size.
        return index >= 0 && index < blockCount && size > 0 && size <= settings.blockSize;
    }

    /**
     * Index of the lowest block not yet written, or -1 when all are written.
     */
    private int findFirstUnwritten() {
        int found = -1;
        for (int i = 0; i < written.length; i++) {
            if (!written[i]) {
                found = i;
                break;
            }
        }
        return found;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public double getLossPercent() {
        // Busy notices as a share of valid data packets, e.g. 50 notices over 10,000 packets give
        // 0.5%.
        if (busyNoticesSent == 0 || validPackets == 0) {
            return 0D;
        }
        return (busyNoticesSent / (double) validPackets) * 100D;
    }

    public int getMissingPercent() {
        if (busyNoticesSent == 0) {
            return 0;
        }
        return (int) (missingPacketCount / (double) getValidPacketCount() * 100);
    }

    public long getValidPacketCount() {
        return validPackets;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void closeSockets() {
        for (int i = 0; i < sockets.length; i++) {
            sockets[i].close();
        }
    }

    public boolean hasTimedOut() {
        return timedOut;
    }

    @Override
    public String getName() {
        return sessionName;
    }

    @Override
    public int getPeakRate() {
        // Raises peakRate to the average rate when that is higher; getCurrentRate raises it too.
        int rate = getAverageRate();
        if (peakRate == 0 || rate > peakRate) {
            peakRate = rate;
        }
        return peakRate;
    }

    @Override
    public void setName(String name) {
        sessionName = name;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void setVerbose(boolean verbose) {
    }

    @Override
    public long getElapsedTime() {
        // At least 1 ms, so the rate divisions never divide by zero.
        return Math.max(Clock.now() - startTime, 1);
    }

    static void debugLog(String msg) {
        // Always logged at FINEST; with DEBUG_UDP it is also printed with a timestamp and logged
        // at INFO.
        LOG.finest(msg);
        if (DEBUG_UDP) {
            System.out.println(new Date() + " - " + msg);
            LOG.info("DEBUG: " + msg);
        }
    }

    /**
     * Package private for debug write thread
     *
     * @param msg
     */
    static void debugWrite(String msg) {
        if (DEBUG_UDP) {
            debugLog(msg);
        } else {
            LOG.finest(msg);
            if (DEBUG_WRITE) {
                System.out.println(new Date() + " - " + msg);
                LOG.info("DEBUG: " + msg);
            }
        }
    }

    public int getEchoId() {
        return echoId;
    }

    public int getThreadCount() {
        return settings.threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.settings.threadCount = threadCount;
    }

    public int getQueueCapacity() {
        return settings.queueCapacity;
    }

    public void setQueueCapacity(int queueSize) {
        this.settings.queueCapacity = queueSize;
    }

    public ConnectionStats getStats() {
        // Returns a copy, so callers do not see the stats thread's later updates.
        return ConnectionStats.copyOf(stats);
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public ObservableTransfer.LimitReason getLimitReason() {
        return ObservableTransfer.LimitReason.LIMIT_CONGESTION;
    }
}
