/*
 * Runs a UDPReceiver on a loopback socket and feeds it either a whole file through StubTransmitter
 * or datagrams the tests build by hand and send from a second socket. Each test makes its receiver
 * with receiver(), starts it with start(), which must see startTransfer succeed before the thread
 * runs, and waits for it with join(). The hand-built datagrams are big-endian ByteBuffers whose
 * first byte is the packet type. The tests then check completion, failure, the exact error text,
 * what the receiver queued for retransmission and what it replied.
 */
package unlimited.fc.direct;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.core.context.TransferContext;
import unlimited.core.util.FileUtils;
import unlimited.fc.client.common.ConnectionConfig;
import unlimited.fc.crypto.AesCipher;
import unlimited.fc.error.TransferException;
import unlimited.stubs.StubTransmitter;

/**
 * Tests of UDPReceiver on loopback: a file from the stand-in transmitter, and raw datagrams for
 * its error and wire-level paths.
 */
class UDPReceiverTest {

    /**
     * The id written into every hand-built datagram, set on each receiver so both sides use the
     * same one.
     */
    static final int SESSION = 7;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @TempDir
    File dir;

    /**
     * Both fields are replaced on every receiver() call, so a test that builds several receivers
     * must close the earlier ones itself; close() closes only the channel.
     */
    FileChannel channel;
    DatagramSocket socket;

    @AfterEach
    void close() throws Exception {
        channel.close();
    }

    /** A receiver of a file of the given length into target, on a fresh loopback socket. */
    UDPReceiver receiver(String target, long length, Settings settings) throws Exception {
        // Mode "rw" creates the target file in the temporary folder if it is not there.
        channel = new RandomAccessFile(new File(dir, target), "rw").getChannel();
        // Port 0 lets the system pick a free port, which the senders read back with
        // getLocalPort().
        socket = new DatagramSocket(0, LOOPBACK);
        UDPReceiver r = new UDPReceiver(new FileChannel[] {channel}, length, new DatagramSocket[] {socket},
                "127.0.0.1", settings, new TransferContext(new ConnectionConfig()));
        r.setSessionId(SESSION);
        return r;
    }

    static Thread start(UDPReceiver r) throws Exception {
        assertTrue(r.startTransfer("f"));
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    static void join(Thread t) throws InterruptedException {
        // The wait is bounded, so a receiver that never ends fails the test instead of hanging it.
        t.join(20000);
        assertFalse(t.isAlive(), "receiver still running");
    }

    /** Blocks of 4 packets of 1,024 bytes. */
    static Settings smallBlocks() {
        Settings s = new Settings();
        s.blockSize = 4096;
        s.packetSize = 1024;
        return s;
    }

    static void send(DatagramSocket from, int port, ByteBuffer b) throws Exception {
        // Only the bytes up to the buffer's position are sent, not the whole backing array.
        from.send(new DatagramPacket(b.array(), b.position(), LOOPBACK, port));
    }

    /** Data packet (type 0) p of block b of a 4,096-byte block, its payload all ones. */
    static ByteBuffer data(int b, int p) {
        // The 18-byte header is type, session id, block index, a zero byte, block size 4096 and
        // packet index (1+4+4+1+4+4). The loop then fills the 1,024-byte payload.
        ByteBuffer buf = ByteBuffer.allocate(18 + 1024).put((byte) 0).putInt(SESSION).putInt(b).put((byte) 0)
                .putInt(4096).putInt(p);
        while (buf.hasRemaining()) {
            buf.put((byte) 1);
        }
        return buf;
    }

    @Test
    void receivesFileOfSeveralBlocksWithChecksumsEncryptionAndHeldBackPackets() throws Exception {
        File source = new File(dir, "source.bin");
        // 3 × 262,144 − 1,000 = 785,432 bytes, so whenever the block size divides 256 KiB, the
        // file ends part-way through a block.
        byte[] bytes = new byte[3 * 256 * 1024 - 1000];
        // A fixed seed makes the file content the same on every run.
        new Random(13).nextBytes(bytes);
        Files.write(source.toPath(), bytes);
        Settings settings = new Settings();
        UDPReceiver r = receiver("target.bin", bytes.length, settings);
        byte[] key = AesCipher.generateKey();
        // The receiver and the sender share one AES key.
        r.setPacketTransform(key);
        Thread t = start(r);

        StubTransmitter sender = new StubTransmitter("127.0.0.1", socket.getLocalPort(), SESSION, source,
                settings.blockSize, settings.packetSize);
        sender.setChecksums(true);
        sender.setEncryption(key);
        // Every 20th packet is held back, so the test passes only if those packets are requested
        // as missing and then resent.
        sender.setHoldBack(20);
        sender.setTimeout(20000);
        assertTrue(sender.send(), "every block ACKed");
        join(t);

        assertTrue(r.isComplete());
        assertFalse(r.isFailed(), r.getErrorMessage());
        // Equal MD5 digests of source and target compare the whole content.
        assertEquals(FileUtils.md5File(source), FileUtils.md5File(new File(dir, "target.bin")));
    }

    @Test
    void failsOnZeroWriteBufferNoDataAndWrongBlockMd5() throws Exception {
        Settings zero = new Settings();
        zero.writeBufferSize = 0;
        UDPReceiver rejected = receiver("zero.bin", 1000, zero);
        assertThrows(TransferException.class, () -> rejected.startTransfer("f"));
        // Closed here because the next receiver() call replaces both fields.
        socket.close();
        channel.close();

        // nothing arrives: fails once the receive timeout has passed
        UDPReceiver idle = receiver("idle.bin", 1000, new Settings());
        // A 500 ms receive timeout keeps the idle case short.
        idle.setReceiveTimeout(500);
        join(start(idle));
        assertTrue(idle.isFailed());
        assertFalse(idle.isComplete());
        assertTrue(idle.getErrorMessage().contains("no data received"), idle.getErrorMessage());

        // block 0 of two arrives whole, but its announced MD5 (type 3) is another's
        UDPReceiver r = receiver("md5.bin", 8192, smallBlocks());
        Thread t = start(r);
        try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
            int port = socket.getLocalPort();
            // Type 3 header for block 0: session id, block index and 16 zero bytes as the MD5,
            // which does not match a block whose payload is all ones.
            send(s, port, ByteBuffer.allocate(25).put((byte) 3).putInt(SESSION).putInt(0).put(new byte[16]));
            // Four 1,024-byte packets complete the 4,096-byte block 0. Block 1 of the 8,192-byte
            // file never comes, so the receiver ends on the failed check of block 0.
            for (int p = 0; p < 4; p++) {
                send(s, port, data(0, p));
            }
            join(t);
        }
        assertTrue(r.isFailed());
        assertFalse(r.isComplete());
        assertEquals("Integrity check failed for block 0", r.getErrorMessage());
    }

    @Test
    void tcpRetransmitBlockRequestAndMetricsReply() throws Exception {
        UDPReceiver r = receiver("tcp.bin", 8192, smallBlocks());
        Thread t = start(r);
        try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
            s.setSoTimeout(5000);
            int port = socket.getLocalPort();
            // no echo (type 4) is sent, so missing packets go to the TCP side
            send(s, port, data(0, 0));
            send(s, port, data(0, 2));
            int[] requests = new int[0];
            // requests are answered once the receiver has run 300 ms; each needs a new id
            for (int id = 1; requests.length == 0 && id < 100; id++) {
                // Block request (18 bytes): type 2, session id, request id, block 0, a zero byte
                // and the block length 4096.
                send(s, port, ByteBuffer.allocate(18).put((byte) 2).putInt(SESSION).putInt(id).putInt(0)
                        .put((byte) 0).putInt(4096));
                Thread.sleep(50);
                // The loop stops at the first non-empty result; at most 99 tries 50 ms apart bound
                // the wait.
                requests = r.takePendingRequests();
            }
            assertArrayEquals(new int[] {0}, requests);
            assertArrayEquals(new int[] {1, 3}, r.takeMissingPackets(0));

            // metrics (type 8): send rate, load, sockets, read rate, load, readers
            send(s, port, ByteBuffer.allocate(25).put((byte) 8).putInt(1234).putFloat(0.5f).putInt(2)
                    .putInt(5678).putFloat(0.25f).putInt(3));
            // Replies other than type 7 are skipped, but none of them may be type 1.
            DatagramPacket reply = new DatagramPacket(new byte[100], 100);
            for (s.receive(reply); reply.getData()[0] != 7; s.receive(reply)) {
                assertNotEquals(1, reply.getData()[0], "missing list sent over UDP in TCP-retransmit mode");
            }
            // The reply is 37 bytes long. At offset 9 it carries the socket count, 1 because
            // receiver() gives the receiver a single socket.
            assertEquals(37, reply.getLength());
            assertEquals(1, ByteBuffer.wrap(reply.getData()).getInt(9), "socket count");
            // The sender's figures from the type 8 datagram show up in the receiver's stats.
            assertEquals(1234, r.getStats().remoteSendRate);
            assertEquals(3, r.getStats().remoteReaderCount);
        } finally {
            // Stopping in finally ends the receiver thread even when an assertion above has
            // failed.
            r.setStopRequested(true);
            join(t);
        }
    }
}
