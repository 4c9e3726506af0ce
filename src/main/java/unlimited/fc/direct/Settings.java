package unlimited.fc.direct;

/**
 * The sizes and counts a UDPReceiver works with.
 */
public class Settings {

    /** Bytes in a block, the unit that is checked, acknowledged and written. */
    public int blockSize = 256 * 1024;
    /** Bytes of file data in a data packet. */
    public int packetSize = 1400;
    /** Most bytes written to the file at once. */
    public int writeBufferSize = 64 * 1024;
    /** Block buffers for blocks being received or waiting to be written. */
    public int bufferCount = 16;
    /** Block buffers on top of bufferCount. */
    public int spareBuffers = 4;
    /** Threads that process received packets. One, because the packet cipher is not safe to
     * share between threads. */
    public int threadCount = 1;
    /** Received packets that can wait to be processed. */
    public int queueCapacity = 2048;
}
