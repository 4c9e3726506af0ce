/*
 * Assembles one block of a file from data packets that may arrive out of order or twice, into a
 * single ByteBuffer. addPacket writes at an absolute index, so the buffer's position is never
 * used; received, receivedCount and highest answer whether the block is complete, which packets
 * are missing and whether the gaps below the highest packet pass the loss threshold. recover only
 * reports the bytes it examined, and the recover flag is set and read apart from it.
 */
package unlimited.fc.direct;

import java.nio.ByteBuffer;

import unlimited.core.util.fec.FecResult;

/**
 * One block of a file being assembled from data packets. Packet i of the block carries
 * packetSize bytes that go at i * packetSize; the block's last packet carries what is left.
 */
public class DataBlock {

    public final int packetCount;
    private ByteBuffer data;
    private int blockSize;
    private int packetSize;
    private int index;
    private boolean[] received;
    private int receivedCount = 0;
    /**
     * Starts at -1 so that before any packet highest + 1 - receivedCount is 0.
     */
    private int highest = -1;
    private int lossThreshold = 0;
    private boolean recover = false;

    public DataBlock(ByteBuffer data, int blockSize, int packetSize, int index) {
        this.data = data;
        this.blockSize = blockSize;
        this.packetSize = packetSize;
        this.index = index;
        // Ceiling division: blockSize 4000 and packetSize 1400 give (4000 + 1399) / 1400 = 3
        // packets.
        packetCount = (blockSize + packetSize - 1) / packetSize;
        received = new boolean[packetCount];
        if (data != null) {
            // clear resets position and limit; the absolute puts below do not depend on the
            // position.
            data.clear();
        }
    }

    /**
     * Copies the payload of packet pos, which starts at offset in packet, into the block.
     * Returns false when the block already has that packet.
     */
    public boolean addPacket(byte[] packet, int offset, int pos) {
        // A duplicate changes nothing, so receivedCount never counts a packet twice.
        if (received[pos]) {
            return false;
        }
        // A pos outside 0 to packetCount - 1 already throws at the received check above.
        data.put(pos * packetSize, packet, offset, payloadLength(pos));
        received[pos] = true;
        receivedCount++;
        highest = Math.max(highest, pos);
        return true;
    }

    private int payloadLength(int pos) {
        // Example: with 4000 and 1400, packet 2 carries 4000 - 2800 = 1200 bytes.
        return Math.min(packetSize, blockSize - pos * packetSize);
    }

    public boolean isComplete() {
        return receivedCount == packetCount;
    }

    /**
     * Returns the indexes of the packets the block does not have yet.
     */
    public int[] getMissingPackets() {
        // Sized to the missing count, which the loop fills exactly.
        int[] missing = new int[packetCount - receivedCount];
        int n = 0;
        for (int i = 0; i < packetCount; i++) {
            if (!received[i]) {
                missing[n++] = i;
            }
        }
        return missing;
    }

    public int getMissingCount() {
        return packetCount - receivedCount;
    }

    public boolean hasMissingPackets() {
        return receivedCount < packetCount;
    }

    public int getPercentComplete() {
        // Integer division truncates: 2 of 3 packets gives 66.
        return receivedCount * 100 / packetCount;
    }

    /**
     * Sets how many packets may be missing below the highest one received.
     */
    public void setLossThreshold(int threshold) {
        lossThreshold = threshold;
    }

    /**
     * Returns whether more packets are missing below the highest one received than the threshold.
     */
    public boolean isLossOverThreshold() {
        // Example: highest 9 and 7 received leave 10 - 7 = 3 missing at or below it; with
        // threshold 2 this is true.
        return highest + 1 - receivedCount > lossThreshold;
    }

    public void setRecover(boolean recover) {
        this.recover = recover;
    }

    public boolean needsRecovery() {
        return recover;
    }

    /**
     * Rebuilds what it can of the block. No parity packets are sent, so nothing can be rebuilt
     * at any check level: the result counts the bytes of the packets present as examined and
     * none as rebuilt.
     */
    public FecResult recover(int checkLevel) {
        long examined = 0;
        for (int i = 0; i < packetCount; i++) {
            if (received[i]) {
                examined += payloadLength(i);
            }
        }
        // Example: 3 packets of a 4000-byte block with packets 0 and 2 present give total 1400 +
        // 1200 = 2600.
        return new FecResult(0, examined, 0);
    }

    public ByteBuffer getBuffer() {
        return data;
    }

    /**
     * Returns the bytes of file data in the block.
     */
    public int getDataLength() {
        // Always the full block size, however many packets have arrived.
        return blockSize;
    }

    public int getIndex() {
        return index;
    }
}
