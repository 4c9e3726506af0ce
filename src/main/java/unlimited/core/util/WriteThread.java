/*
 * Writes a byte range of a file from one reused buffer on its own thread. A volatile written count
 * lets other threads follow its progress, and the public stopped flag lets them end it early. The
 * loop ends at whichever comes first: the byte count, the flag or the deadline. The file is opened
 * and closed inside run().
 */
package unlimited.core.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes a range of a file in blocks, for disk benchmarks. It stops when the range is written,
 * when stopped is set, or when its time is up.
 */
public class WriteThread extends Thread {

    /**
     * Public and volatile, so another thread can set it and the loop sees it before its next
     * block.
     */
    public volatile boolean stopped = false;
    private final File file;
    private final long bytes;
    private final long offset;
    private final long timeOutMillis;
    private final int blockSize;
    private final boolean useDirectIO;
    private final String mode;
    /**
     * volatile so bytesWritten() can read it from another thread.
     */
    private volatile long written = 0;

    /**
     * @param file the file to write
     * @param bytes how many bytes to write
     * @param offset where in the file to start
     * @param timeOutMillis the most time to spend, from the start of run()
     * @param blockSize bytes per write
     * @param useDirectIO write from a direct buffer
     * @param mode the RandomAccessFile mode ("rw", "rws" or "rwd")
     */
    public WriteThread(File file, long bytes, long offset, long timeOutMillis, int blockSize,
            boolean useDirectIO, String mode) {
        this.file = file;
        this.bytes = bytes;
        this.offset = offset;
        this.timeOutMillis = timeOutMillis;
        this.blockSize = blockSize;
        this.useDirectIO = useDirectIO;
        this.mode = mode;
    }

    public void run() {
        // The timeout counts from the start of run(), not from construction.
        long deadline = System.currentTimeMillis() + timeOutMillis;
        // The buffer is never filled, so every block written is zeros.
        ByteBuffer bb = useDirectIO ? ByteBuffer.allocateDirect(blockSize) : ByteBuffer.allocate(blockSize);
        // The file is closed when the loop ends or throws; "rw" and its variants create it when
        // absent.
        try (RandomAccessFile ra = new RandomAccessFile(file, mode)) {
            FileChannel ch = ra.getChannel();
            // All three conditions are checked before each block, so a stop or deadline takes
            // effect after the write in progress.
            while (written < bytes && !stopped && System.currentTimeMillis() < deadline) {
                bb.clear();
                // Caps the last block: 10000 bytes in blocks of 4096 are written as 4096, 4096 and
                // 1808.
                bb.limit((int) Math.min(blockSize, bytes - written));
                // write() may write less than asked; only what it actually wrote is counted, and
                // the next pass writes from the new offset.
                written += ch.write(bb, offset + written);
            }
        } catch (IOException x) {
            // After an error the thread ends, and written keeps the bytes done before it.
            x.printStackTrace();
        }
    }

    /**
     * Returns the bytes written so far.
     */
    public long bytesWritten() {
        return written;
    }
}
