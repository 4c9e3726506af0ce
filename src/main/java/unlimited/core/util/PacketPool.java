/*
 * Keeps a fixed set of datagram packets in a lock-free queue, so threads can acquire and release
 * them without further locking.
 */
package unlimited.core.util;

import java.net.DatagramPacket;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A set of reusable datagram packets, each with a buffer of the same size.
 */
public class PacketPool {

    private ConcurrentLinkedQueue<DatagramPacket> free = new ConcurrentLinkedQueue<DatagramPacket>();

    public PacketPool(int capacity, int bufSize) {
        for (int i = 0; i < capacity; i++) {
            free.add(new DatagramPacket(new byte[bufSize], bufSize));
        }
    }

    /**
     * Returns a free packet whose length is its whole buffer, or null when none is free.
     */
    public DatagramPacket acquire() {
        DatagramPacket packet = free.poll();
        if (packet != null) {
            // receive() shrinks a packet's length to the data it got, so the length is set back to
            // the full buffer before the packet is lent again.
            packet.setLength(packet.getData().length);
        }
        return packet;
    }

    /**
     * Gives a packet back.
     */
    public void release(DatagramPacket packet) {
        // Nothing checks the packet, and the caller must stop using it once released.
        free.add(packet);
    }
}
