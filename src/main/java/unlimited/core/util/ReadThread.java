/*
 * Reads one byte range on its own thread and keeps two counters: a running total, and the bytes of
 * the last whole second. The read loop passes every result through count(), which adds it and
 * rolls the per-second window. bytesInWindow rolls the same window from the caller's thread, so
 * both paths share its fields under the object's lock. The file is closed and isDone set in every
 * case, whether reading ends at the range end, at end of file or on an error.
 */
package unlimited.core.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the bytes from start to end (both included) of an open file in blocks, for disk
 * benchmarks, and closes the file when done. Reads are also counted per second since construction.
 */
public class ReadThread extends Thread {

    private final RandomAccessFile ra;
    private final long start;
    private final long end;
    private final int blockSize;
    private final boolean useFileChannel;
    private final boolean directIO;
    /**
     * Set in finally after the file is closed, so it also turns true after an error.
     */
    private volatile boolean done = false;
    /**
     * volatile, so bytesDone() can read it without the lock.
     */
    private volatile long bytesDone = 0;
    private final long startMillis = System.currentTimeMillis();
    /**
     * currentSecond, windowBytes and lastWindowBytes change only inside synchronized methods.
     */
    private long currentSecond = 0;
    private long windowBytes = 0;
    private long lastWindowBytes = 0;

    /**
     * @param ra the file to read; closed when done
     * @param start the first byte to read
     * @param end the last byte to read
     * @param blockSize bytes per read
     * @param useFileChannel read through the file's channel rather than RandomAccessFile.read
     * @param directIO read into a direct buffer (with the channel only)
     */
    public ReadThread(RandomAccessFile ra, long start, long end, int blockSize,
            boolean useFileChannel, boolean directIO) {
        this.ra = ra;
        this.start = start;
        this.end = end;
        this.blockSize = blockSize;
        this.useFileChannel = useFileChannel;
        this.directIO = directIO;
    }

    public void run() {
        try {
            long pos = start;
            int n = 0;
            if (useFileChannel) {
                FileChannel ch = ra.getChannel();
                ByteBuffer bb = directIO ? ByteBuffer.allocateDirect(blockSize) : ByteBuffer.allocate(blockSize);
                // Stops once pos passes end or a read returns -1 at end of file.
                while (pos <= end && n != -1) {
                    bb.clear();
                    // Caps the last read at the bytes left. Example with start 0, end 9999 and
                    // blockSize 4096: reads of 4096, 4096, then 1808.
                    bb.limit((int) Math.min(blockSize, end - pos + 1));
                    // A positional read, which leaves the channel's own position alone.
                    n = ch.read(bb, pos);
                    pos += count(n);
                }
            } else {
                byte[] block = new byte[blockSize];
                // Seeks once only, because each read moves the file pointer on.
                ra.seek(pos);
                while (pos <= end && n != -1) {
                    n = ra.read(block, 0, (int) Math.min(blockSize, end - pos + 1));
                    pos += count(n);
                }
            }
        } catch (IOException x) {
            // After the stack trace the loop is over; finally still closes the file and sets done.
            x.printStackTrace();
        } finally {
            try {
                // A failure to close is ignored, so done is always set.
                ra.close();
            } catch (IOException x) {
            }
            done = true;
        }
    }

    /**
     * Adds n bytes read (none for -1) to the totals, and returns how many were added.
     */
    private synchronized int count(int n) {
        // The window rolls before bytes are added, so the bytes land in the second they were read
        // in.
        roll(System.currentTimeMillis());
        if (n > 0) {
            windowBytes += n;
            bytesDone += n;
        }
        // End of file (-1) adds 0, so pos stays where it was and the loop stops on n == -1.
        return Math.max(n, 0);
    }

    /**
     * Moves on to the second (counted from construction) that now falls in; the bytes of the
     * second before it are kept, or 0 when no read fell in that second.
     */
    private void roll(long now) {
        // Seconds counted from construction: a read 2.5 s after the thread was made falls in
        // second 2.
        long second = (now - startMillis) / 1000;
        if (second != currentSecond) {
            // Example: second 3 held 500 bytes; moving into second 4 keeps 500, while moving
            // straight into second 6 gives 0, since second 5 had no reads.
            lastWindowBytes = (second == currentSecond + 1) ? windowBytes : 0;
            currentSecond = second;
            windowBytes = 0;
        }
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Returns the bytes read so far.
     */
    public long bytesDone() {
        return bytesDone;
    }

    /**
     * Returns the bytes read in the last whole second (0 before the first second is over).
     */
    public synchronized long bytesInWindow() {
        // Rolls first, so a window gone stale without reads reads as 0 and not as an old count.
        roll(System.currentTimeMillis());
        return lastWindowBytes;
    }
}
