/*
 * Runs two demonstrations one after the other: a file received over loopback UDP, then two uploads
 * and a download over StubServerConnection. Each builds its own temporary directory, fills it with
 * random data, prints what it can check and deletes the whole tree. In receiveExample the
 * UDPReceiver runs on its own thread while the main thread sends with StubTransmitter, and the
 * join makes the results readable only after receiving ends. In transferExample every transfer
 * goes through run(), which turns checksums on and attaches a logger and a progress observer
 * before running the transfer synchronously.
 */
package unlimited.example;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Random;
import java.util.logging.Logger;

import unlimited.core.context.TransferContext;
import unlimited.core.util.FileUtils;
import unlimited.fc.base.TransferLogger;
import unlimited.fc.client.common.ConnectionConfig;
import unlimited.fc.client.common.TransferEvent;
import unlimited.fc.client.transfer.AbstractTransfer;
import unlimited.fc.client.transfer.DownloadTransfer;
import unlimited.fc.client.transfer.UploadTransfer;
import unlimited.fc.crypto.AesCipher;
import unlimited.fc.direct.Settings;
import unlimited.fc.direct.UDPReceiver;
import unlimited.stubs.StubServerConnection;
import unlimited.stubs.StubTransmitter;

/**
 * The library's example: a file received over UDP from the stand-in transmitter, then uploads
 * and a download through the stand-in server.
 */
public class TransferExample {

    /**
     * receiveExample finishes, cleanup included, before transferExample starts; because main
     * rethrows, an exception in the first means the second never runs.
     */
    public static void main(String[] args) throws Exception {
        receiveExample();
        transferExample();
    }

    /**
     * Receives a file of a few MB over loopback UDP, with per-block checksums, encrypted
     * datagrams and some packets held back on the first pass, and prints whether it arrived whole.
     */
    public static void receiveExample() throws Exception {
        File dir = Files.createTempDirectory("receive-example").toFile();
        File source = new File(dir, "source.bin");
        File target = new File(dir, "target.bin");
        // 5 * 1024 * 1024 + 1234 = 5,244,114 bytes, so the last block is partial unless
        // settings.blockSize divides that number.
        byte[] data = new byte[5 * 1024 * 1024 + 1234];
        new Random().nextBytes(data);
        Files.write(source.toPath(), data);

        Settings settings = new Settings();
        // The receiver is built before ports[0] is read, so the sender below is given the port the
        // receiver wrote back; a plain int could not carry that value out.
        int[] ports = {-1}; // -1: a free port, written back into the array
        // Mode "rw" creates target.bin if it does not exist; this channel is the receiver's only
        // output.
        FileChannel channel = new RandomAccessFile(target, "rw").getChannel();
        UDPReceiver receiver = new UDPReceiver(new FileChannel[] {channel}, source.length(), ports, "127.0.0.1",
                settings, new TransferContext(new ConnectionConfig()));
        // The same id goes to the receiver here and to the sender below.
        int sessionId = 1;
        receiver.setSessionId(sessionId);
        receiver.startTransfer(source.getName());
        // One key goes to both ends, receiver below and sender at setEncryption, since both sides
        // must hold the same AES key to read each other's datagrams.
        byte[] key = AesCipher.generateKey();
        receiver.setPacketTransform(key);
        // The receiver has its own thread so that send() can run on this one; join() then waits
        // for the receiver's run to return before anything is printed.
        Thread receiving = new Thread(receiver);
        receiving.start();

        StubTransmitter sender = new StubTransmitter("127.0.0.1", ports[0], sessionId, source,
                settings.blockSize, settings.packetSize);
        sender.setChecksums(true);
        sender.setEncryption(key);
        sender.setHoldBack(20); // every 20th packet goes only when the receiver asks for it
        sender.send();
        receiving.join();

        System.out.println("complete: " + receiver.isComplete());
        System.out.println("received: " + target.length() + " of " + source.length() + " bytes");
        // Equal MD5s show the file arrived byte for byte, which complete and the byte count alone
        // do not prove.
        System.out.println("source MD5: " + FileUtils.md5File(source));
        System.out.println("target MD5: " + FileUtils.md5File(target));
        FileUtils.deleteTree(dir);
    }

    /**
     * Uploads a small folder to the stand-in server with checksums on, uploads it again (every
     * file is skipped as unchanged), then downloads it into another folder and compares the MD5s.
     */
    public static void transferExample() throws Exception {
        File dir = Files.createTempDirectory("transfer-example").toFile();
        File local = new File(dir, "local");
        File server = new File(dir, "server");
        local.mkdirs();
        server.mkdirs();
        // Three files of 200000, 400000 and 600000 bytes (200000 * (i + 1)).
        for (int i = 0; i < 3; i++) {
            FileUtils.writeRandomFile(new File(local, "file" + i + ".bin").getPath(), 200000 * (i + 1), 4096);
        }
        // One connection, backed by the server folder, serves all three transfers, so the second
        // upload sees the copies left by the first.
        StubServerConnection connection = new StubServerConnection(server);

        UploadTransfer upload = new UploadTransfer(connection, local, "up");
        run(upload);
        UploadTransfer again = new UploadTransfer(connection, local, "up");
        run(again);
        System.out.println("second upload skipped " + again.getSkippedBytes() + " of " + again.getTotalBytes() + " bytes as unchanged");

        File downloaded = new File(dir, "downloaded");
        // The remote paths come from the first upload; the second one is only used for its skip
        // count.
        DownloadTransfer download = new DownloadTransfer(connection, upload.getRemoteFiles(), downloaded);
        run(download);
        for (String remote : upload.getRemoteFiles()) {
            // With no '/' in the path, lastIndexOf gives -1 and the whole path is kept. The local
            // file is found by that name, while the downloaded copy is found by the full remote
            // path under downloaded.
            String name = remote.substring(remote.lastIndexOf('/') + 1);
            boolean same = FileUtils.md5File(new File(local, name)).equals(FileUtils.md5File(new File(downloaded, remote)));
            System.out.println(name + ": MD5 " + (same ? "matches" : "DIFFERS"));
        }
        FileUtils.deleteTree(dir);
    }

    /** Runs a transfer with checksums on, printing its progress after each file and its events. */
    private static void run(AbstractTransfer transfer) {
        // Set here, checksums are on for both uploads and for the download.
        transfer.setChecksumEnabled(true);
        transfer.setLogger(new TransferLogger(Logger.getLogger("example")));
        // The lambda ignores its arguments and reads the transfer directly; progress is completed
        // plus received bytes against getTotalBytes.
        transfer.addObserver((o, arg) -> System.out.println("  " + transfer.getStatusText() + ": "
                + transfer.getFilesDone() + " of " + transfer.getTotalFiles() + " files, "
                + (transfer.getCompletedBytes() + transfer.getReceivedBytes()) + " of " + transfer.getTotalBytes() + " bytes ("
                + transfer.getProgressPercent() + "%)"));
        // run() executes on this thread and returns only when the transfer ends, so the pending
        // events and the outcome below are final.
        transfer.run();
        for (TransferEvent event : transfer.getPendingEvents()) {
            System.out.println("  event: " + event.getMessage());
        }
        System.out.println(transfer.getClass().getSimpleName() + (transfer.isFailed() ? " failed: " + transfer.getLastErrorMessage() : " finished")
                + " in " + transfer.getElapsedTimeString());
    }
}
