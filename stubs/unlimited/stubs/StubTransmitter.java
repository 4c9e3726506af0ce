/*
 * Stand-in for the transmitter, the sending end of a UDP transfer, which can't be had here. It
 * sends one file to a UDPReceiver in the receiver's own wire format (big-endian): an echo
 * (type 4) that switches the receiver to UDP ACKs, an optional MD5 header per block (type 3),
 * the data packets (type 0), and then, for every block not ACKed yet, a block request (type 2)
 * with a new request id each round. The receiver answers a request with the block's missing
 * packets (type 1), which are sent again, or with an ACK (type 0) once the block is written.
 */
package unlimited.stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unlimited.core.util.FileUtils;
import unlimited.fc.crypto.AesCipher;

public class StubTransmitter {

    private final InetSocketAddress target;
    private final int sessionId;
    private final File file;
    private final int blockSize;
    private final int packetSize;
    private boolean checksums = false;
    private AesCipher cipher = null;
    private int holdBack = 0;
    private long timeoutMillis = 60000;
    private DatagramSocket socket;
    private final Set<Integer> acked = ConcurrentHashMap.newKeySet();
    // each list: the block index, then the indexes of its missing packets
    private final BlockingQueue<int[]> missingLists = new LinkedBlockingQueue<int[]>();
    private volatile boolean echoed = false;

    /**
     * The block size and the packet size must be the receiver's.
     */
    public StubTransmitter(String address, int port, int sessionId, File file, int blockSize, int packetSize) {
        this.target = new InetSocketAddress(address, port);
        this.sessionId = sessionId;
        this.file = file;
        this.blockSize = blockSize;
        this.packetSize = packetSize;
    }

    /**
     * Sends each block's MD5 (type 3) before the block's data.
     */
    public void setChecksums(boolean checksums) {
        this.checksums = checksums;
    }

    /**
     * Encrypts every datagram with AES under the key the receiver was given (setPacketTransform).
     */
    public void setEncryption(byte[] key) throws NoSuchAlgorithmException {
        cipher = new AesCipher(key, AesCipher.ENCRYPT_MODE);
    }

    /**
     * Holds back every n-th packet of each block on the first pass (0: none), so that those go
     * only when the receiver lists them as missing.
     */
    public void setHoldBack(int n) {
        holdBack = n;
    }

    /**
     * Gives up after this many milliseconds (default 60 s).
     */
    public void setTimeout(long millis) {
        timeoutMillis = millis;
    }

    /**
     * Sends the file; returns whether every block was ACKed before the timeout.
     */
    public boolean send() throws IOException, InterruptedException, NoSuchAlgorithmException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); DatagramSocket s = new DatagramSocket()) {
            socket = s;
            int blockCount = (int) ((in.length() + blockSize - 1) / blockSize);
            Thread reader = new Thread(this::readReplies, "StubTransmitter replies");
            reader.setDaemon(true);
            reader.start();

            while (!echoed && System.currentTimeMillis() < deadline) {
                send(ByteBuffer.allocate(9).put((byte) 4).putInt(sessionId).putInt(0));
                Thread.sleep(20);
            }

            for (int b = 0; b < blockCount; b++) {
                byte[] block = readBlock(in, b);
                if (checksums) {
                    byte[] md5 = FileUtils.md5Bytes(block);
                    send(ByteBuffer.allocate(25).put((byte) 3).putInt(sessionId).putInt(b).put(md5));
                }
                for (int p = 0; p * packetSize < block.length; p++) {
                    if (holdBack <= 0 || p % holdBack != holdBack - 1) {
                        sendData(b, block, p);
                    }
                }
            }

            int requestId = 0;
            while (acked.size() < blockCount && System.currentTimeMillis() < deadline) {
                requestId++;
                for (int b = 0; b < blockCount; b++) {
                    if (!acked.contains(b)) {
                        int length = (int) Math.min(blockSize, in.length() - (long) b * blockSize);
                        send(ByteBuffer.allocate(18).put((byte) 2).putInt(sessionId).putInt(requestId).putInt(b)
                                .put((byte) 0).putInt(length));
                    }
                }
                // resend what the lists name, until none has come for a while
                int[] list;
                while ((list = missingLists.poll(100, TimeUnit.MILLISECONDS)) != null) {
                    if (!acked.contains(list[0])) {
                        byte[] block = readBlock(in, list[0]);
                        for (int i = 1; i < list.length; i++) {
                            sendData(list[0], block, list[i]);
                        }
                    }
                }
            }
            return acked.size() == blockCount;
        }
    }

    private byte[] readBlock(RandomAccessFile in, int b) throws IOException {
        long start = (long) b * blockSize;
        byte[] block = new byte[(int) Math.min(blockSize, in.length() - start)];
        in.seek(start);
        in.readFully(block);
        return block;
    }

    // type 0: session id, block index, complete flag, block size, packet index; then the payload
    private void sendData(int b, byte[] block, int p) throws IOException {
        int start = p * packetSize;
        int len = Math.min(packetSize, block.length - start);
        send(ByteBuffer.allocate(18 + len).put((byte) 0).putInt(sessionId).putInt(b).put((byte) 0)
                .putInt(block.length).putInt(p).put(block, start, len));
    }

    private void send(ByteBuffer buffer) throws IOException {
        byte[] bytes = buffer.array();
        if (cipher != null) {
            bytes = cipher.transform(bytes);
        }
        socket.send(new DatagramPacket(bytes, bytes.length, target));
    }

    // the receiver's replies are not encrypted
    private void readReplies() {
        byte[] bytes = new byte[65536];
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
        try {
            while (true) {
                packet.setLength(bytes.length);
                socket.receive(packet);
                ByteBuffer reply = ByteBuffer.wrap(bytes, 0, packet.getLength());
                byte type = reply.get();
                if (type == 4) {
                    echoed = true;
                } else if ((type == 0 || type == 1) && reply.getInt() == sessionId) {
                    int b = reply.getInt();
                    if (type == 0) {
                        acked.add(b);
                    } else {
                        int[] list = new int[1 + reply.getInt()];
                        list[0] = b;
                        for (int i = 1; i < list.length; i++) {
                            list[i] = reply.getInt();
                        }
                        missingLists.add(list);
                    }
                }
            }
        } catch (IOException e) {
            // the socket was closed: sending is over
        }
    }
}
