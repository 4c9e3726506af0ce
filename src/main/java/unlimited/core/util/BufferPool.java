/*
 * Lends out byte buffers made in advance: acquire takes one from the free deque, free puts one
 * back, and callers that find none can wait on the pool and be woken by signal. All lending
 * methods lock the pool.
 */
package unlimited.core.util;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * A set of equal-sized byte buffers, allocated once and lent out and given back.
 */
public class BufferPool {

    private ArrayDeque<ByteBuffer> free = new ArrayDeque<ByteBuffer>();
    /**
     * Counts only the buffers actually allocated, so it can be lower than the count asked for.
     */
    private int allocated = 0;

    /**
     * Allocates count buffers of size bytes, or as many as memory allows (see getAllocatedCount).
     */
    public BufferPool(int count, int size) {
        try {
            // When an allocation runs out of memory, the loop stops and the buffers made so far
            // stay in the pool.
            for (int i = 0; i < count; i++) {
                free.add(ByteBuffer.allocate(size));
                allocated++;
            }
        } catch (OutOfMemoryError e) {
            // fewer buffers than asked for
        }
    }

    /**
     * Returns a free buffer, or null when none is free.
     */
    public synchronized ByteBuffer acquire() {
        // Returns null when the pool is empty, and does not block.
        return free.poll();
    }

    /**
     * Gives a buffer back.
     */
    public synchronized void free(ByteBuffer buffer) {
        // The buffer goes in as given, with no check of where it came from or of its size, and it
        // is not cleared.
        free.add(buffer);
    }

    public synchronized boolean hasFree() {
        return !free.isEmpty();
    }

    /**
     * Wakes the threads waiting on this pool for a buffer.
     */
    public synchronized void signal() {
        // notifyAll needs this monitor, which synchronized provides; waiters must call wait() on
        // this same pool to be woken.
        notifyAll();
    }

    public int getAllocatedCount() {
        return allocated;
    }

    /**
     * Drops the free buffers; the pool lends nothing afterwards.
     */
    public synchronized void destroy() {
        free.clear();
    }
}
