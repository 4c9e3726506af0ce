/*
 * Runs UploadTransfer and DownloadTransfer end to end against StubServerConnection, which keeps a
 * server folder on local disk, then checks counts, byte totals, status codes and file content by
 * MD5. Also covers AbstractTransfer's static sizing rules, error classification, reconnect
 * retries, background verification, moving sources after upload, the completion request to a URL
 * or command, and filters. Each test first calls setUpFolders or setUpNestedFolder, which fill
 * local, server and connection, the fields every later step reads. Subclassed stubs inject
 * failures or corruption during upload to drive the error paths.
 */
package unlimited.fc.client.transfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.channels.ClosedChannelException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import unlimited.core.util.FileUtils;
import unlimited.fc.base.TransferLogger;
import unlimited.fc.client.common.TransferEvent;
import unlimited.stubs.StubServerConnection;

class TransferTest {

    @TempDir
    File tmp;

    /**
     * JUnit makes a new instance for each test method, so these fields never carry over from one
     * test to the next.
     */
    File local;
    File server;
    StubServerConnection connection;

    /**
     * Each size gives a file f0, f1 and so on, seeded with 1000 + i. The stub connection is
     * created last, after the server folder exists.
     */
    void setUpFolders(int... sizes) throws IOException {
        local = new File(tmp, "local");
        server = new File(tmp, "server");
        local.mkdirs();
        server.mkdirs();
        for (int i = 0; i < sizes.length; i++) {
            FileUtils.writeRandomFile(new File(local, "f" + i).getPath(), sizes[i], 1000 + i);
        }
        connection = new StubServerConnection(server);
    }

    /** local/{a.bin, b.txt, sub/c.bin, sub/deeper/d.bin, sub/empty.dat}: 157,003 bytes. */
    void setUpNestedFolder() throws IOException {
        // With no sizes this only creates the two folders and the connection, leaving the tree to
        // the lines below.
        setUpFolders();
        new File(local, "sub/deeper").mkdirs();
        FileUtils.writeRandomFile(new File(local, "a.bin").getPath(), 100000, 1000);
        Files.write(new File(local, "b.txt").toPath(), "bee".getBytes());
        FileUtils.writeRandomFile(new File(local, "sub/c.bin").getPath(), 50000, 1000);
        FileUtils.writeRandomFile(new File(local, "sub/deeper/d.bin").getPath(), 7000, 1000);
        new File(local, "sub/empty.dat").createNewFile();
    }

    /**
     * The relative paths of the nested tree, in the form used under both the upload target and the
     * download destination.
     */
    static final List<String> NESTED = Arrays.asList("a.bin", "b.txt", "sub/c.bin", "sub/deeper/d.bin", "sub/empty.dat");

    /**
     * Some tests attach a logger and others deliberately run without one, to show that those paths
     * work with no logger.
     */
    static <T extends AbstractTransfer> T withLogger(T t) {
        t.setLogger(new TransferLogger(Logger.getLogger("test")));
        return t;
    }

    static void assertSameContent(File a, File b) throws Exception {
        // The destination path is the assertion message, so a failure names the file that differs.
        assertEquals(FileUtils.md5File(a), FileUtils.md5File(b), b.getPath());
    }

    @Test
    void uploadVerifiesThenSecondUploadSkipsEveryFile() throws Exception {
        setUpNestedFolder();
        UploadTransfer upload = withLogger(new UploadTransfer(connection, local, "up"));
        upload.setChecksumEnabled(true);
        upload.run();
        assertFalse(upload.isFailed(), upload.getLastErrorMessage());
        assertEquals(0, upload.getPendingEvents().length);
        assertEquals(5, upload.getTotalFiles());
        assertEquals(5, upload.getFilesDone());
        assertEquals(157003, upload.getTotalBytes());
        assertEquals(100, upload.getProgressPercent());
        // The code 2 appears once for each of the five files after a complete, verified run.
        assertEquals(Arrays.asList(2, 2, 2, 2, 2), upload.getStatusCodes());
        assertEquals(new File(upload.getLocalFiles().get(4)).length(), upload.getSentBytes());
        for (String f : NESTED) {
            assertSameContent(new File(local, f), new File(server, "up/" + f));
        }

        // A second upload to the same target finds every file already there, so all 157,003 bytes
        // count as skipped and none are sent.
        UploadTransfer again = withLogger(new UploadTransfer(connection, local, "up"));
        again.run();
        assertFalse(again.isFailed());
        assertEquals(157003, again.getSkippedBytes());
        assertEquals(0, again.getSentBytes());
    }

    @Test
    void downloadSizesRemoteFolderAndArrivesWhole() throws Exception {
        setUpNestedFolder();
        withLogger(new UploadTransfer(connection, local, "box/sub")).run();
        // top.txt is 3 bytes, written straight into the server folder next to the uploaded
        // box/sub.
        Files.write(new File(server, "box/top.txt").toPath(), "top".getBytes());

        // a listed folder arrives with every file under it, a listed file as it is
        List<String> remotes = Arrays.asList("box", "box/top.txt");
        DownloadTransfer download = withLogger(new DownloadTransfer(connection, remotes, new File(tmp, "dl")));
        download.setChecksumEnabled(true);
        download.run();
        assertFalse(download.isFailed(), download.getLastErrorMessage());
        // "box" includes top.txt, and top.txt is also listed on its own, so it is counted twice.
        // That gives 5 + 2 = 7 files and 157,003 + 3 + 3 = 157,009 bytes. Only 157,006 are
        // received, because the second copy lands on the file that is already there.
        assertEquals(7, download.getTotalFiles());
        assertEquals(157009, download.getTotalBytes());
        assertEquals(157006, download.getReceivedBytes());
        assertEquals(100, download.getProgressPercent());
        for (String f : NESTED) {
            assertSameContent(new File(local, f), new File(tmp, "dl/box/sub/" + f));
        }
        assertSameContent(new File(server, "box/top.txt"), new File(tmp, "dl/box/top.txt"));

        // a folder path walks the listing (sub folders included) unless noRecurse is set
        DownloadTransfer sizing = new DownloadTransfer(connection, remotes, tmp);
        // Scanning "/box/" totals the nested tree plus top.txt once, 157,006 bytes, and afterwards
        // the stub's working directory is back at "/".
        sizing.scanRemotePath("/box/");
        assertEquals(157006, sizing.getTotalBytes());
        assertEquals(10, sizing.filesDone);
        assertEquals("/", connection.getWorkingDirectory());
    }

    @Test
    void droppedConnectionMidUploadIsRestoredAndUploadCompletes() throws Exception {
        setUpFolders(1000000);
        // The stub drops the link after 300,000 of the 1,000,000 bytes, so the upload has to
        // reconnect and carry on to finish.
        connection.dropAfter(300000);
        UploadTransfer upload = withLogger(new UploadTransfer(connection, local, "up"));
        upload.setRetryDelay(10);
        upload.run();
        assertFalse(upload.isFailed(), upload.getLastErrorMessage());
        // reconnected stays true after the run, while isReconnecting clears once recovery ends.
        assertTrue(upload.reconnected);
        assertFalse(upload.isReconnecting());
        assertSameContent(new File(local, "f0"), new File(server, "up/f0"));
    }

    @Test
    void deltaEstimatesAndStoredUniqueId() throws Exception {
        // These figures come from the static estimators; shouldUseDelta refuses files just under
        // 200 KiB and remote sizes of 0 or 1,000 bytes.
        assertEquals(13000, AbstractTransfer.estimateDeltaSize(1000000, 1000000));
        assertEquals(1050000, AbstractTransfer.estimateSignatureSize(1000000, 10000));
        assertTrue(AbstractTransfer.shouldUseDelta(1000000, 1000000));
        assertFalse(AbstractTransfer.shouldUseDelta(200 * 1024 - 1, 200 * 1024 - 1));
        assertFalse(AbstractTransfer.shouldUseDelta(1000000, 0));
        assertFalse(AbstractTransfer.shouldUseDelta(1000000, 1000));

        String home = System.getProperty("user.home");
        // Pointing user.home at the temporary folder keeps the stored id out of the real home. The
        // finally block restores the property even if an assertion fails.
        System.setProperty("user.home", tmp.getPath());
        try {
            setUpFolders();
            String id = new UploadTransfer(connection, local, "up").getUniqueId();
            assertTrue(id.matches("\\d+_\\d+"), id);
            // A second transfer with the same arguments gets the same id, so it is stored and read
            // back rather than made new each time.
            assertEquals(id, new UploadTransfer(connection, local, "up").getUniqueId());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void clampToBlocksAndClampLength() {
        assertEquals(1250, AbstractTransfer.clampToBlocks(2500, 1000));
        assertEquals(1251, AbstractTransfer.clampToBlocks(2501, 1000));
        assertEquals(1000, AbstractTransfer.clampToBlocks(3000, 1000));
        // A value below the block size, 700 against 1,000, passes through unchanged.
        assertEquals(700, AbstractTransfer.clampToBlocks(700, 1000));
        assertEquals(1006, AbstractTransfer.clampLength(5000, 1024, 0));
        assertEquals(500, AbstractTransfer.clampLength(500, 1024, 0));
    }

    @Test
    void errorClassification() throws Exception {
        setUpFolders();
        UploadTransfer t = new UploadTransfer(connection, local, "up");
        // Connection and data errors are recognised by message text: "Connection reset" counts as
        // a connection error, and ClosedChannelException counts by its type.
        assertTrue(t.isConnectionError(new IOException("Connection reset")));
        assertTrue(t.isConnectionError(new ClosedChannelException()));
        assertFalse(t.isConnectionError(new IOException("Permission denied")));
        assertTrue(t.isDataError(new IOException("Transfer error, no data received.  Check firewall.")));
        assertFalse(t.isDataError(new IOException("Connection reset")));
        assertTrue(t.isSslError(new SSLException("handshake")));
        // An SSL error must be an SSLException; the text "ssl" on a plain IOException is not
        // enough.
        assertFalse(t.isSslError(new IOException("ssl")));
        assertTrue(t.isDiskFullError(new IOException("Disk quota exceeded")));
        // The disk-full match is case-sensitive, so the lowercase "disk quota exceeded" is not
        // recognised.
        assertFalse(t.isDiskFullError(new IOException("disk quota exceeded")));
    }

    @Test
    void recoverConnectionRules() throws Exception {
        setUpFolders();
        UploadTransfer t = new UploadTransfer(connection, local, "up");
        t.setRetryDelay(1);
        // A permission error is not a connection error, so recovery is refused without ever
        // entering the reconnecting state.
        assertFalse(t.recoverConnection(new IOException("Permission denied"), false));
        assertFalse(t.isReconnecting());

        // without a logger the reconnect still ends, and the 10-minute mark is reset
        t.lastReconnectTime = 0;
        // dropAfter(0) disconnects the stub at once, so recovery has a real reconnect to perform.
        connection.dropAfter(0);
        assertTrue(t.recoverConnection(new IOException("Connection reset"), false));
        assertFalse(t.isReconnecting());
        assertFalse(connection.isDisconnected());
        assertTrue(System.currentTimeMillis() - t.lastReconnectTime < 60000);

        final int[] attempts = {0};
        // Every restore attempt throws, so the retry loop is used up.
        UploadTransfer refused = new UploadTransfer(new StubServerConnection(server) {
            @Override
            public void restoreConnection(boolean isServer) {
                attempts[0]++;
                throw new IllegalStateException("refused");
            }
        }, local, "up");
        refused.setRetryDelay(1);
        refused.setMaxRetries(3);
        assertFalse(refused.recoverConnection(new IOException("Broken pipe"), false));
        // With maxRetries at 3, exactly three restore attempts are made before giving up and
        // clearing the reconnecting flag.
        assertEquals(3, attempts[0]);
        assertFalse(refused.isReconnecting());
    }

    @Test
    @Timeout(30)
    void persistentErrorEndsAfterMaxRetriesAndOnlyArrivedFilesAreComplete() throws Exception {
        setUpFolders(1000, 2000);
        final int[] attempts = {0};
        UploadTransfer upload = new UploadTransfer(new StubServerConnection(server) {
            @Override
            public void upload(File local, String remotePath, long offset) throws IOException {
                attempts[0]++;
                throw new IOException("Connection reset");
            }
        }, local, "up");
        upload.setRetryDelay(1);
        upload.setMaxRetries(3);
        upload.run();
        assertTrue(upload.isFailed());
        assertEquals("Connection reset", upload.getLastErrorMessage());
        // Four attempts are the first try plus three retries. Both files keep code 0, and the
        // second file is never tried.
        assertEquals(4, attempts[0]);
        assertEquals(Arrays.asList(0, 0), upload.getStatusCodes());

        // the first file fails, so the run ends with no file complete
        UploadTransfer missing = new UploadTransfer(connection, local, "up");
        // The local list is fixed when the transfer is built, so deleting its first file
        // afterwards makes the first upload fail.
        new File(missing.getLocalFiles().get(0)).delete();
        missing.run();
        assertTrue(missing.isFailed());
        assertEquals(Arrays.asList(0, 0), missing.getStatusCodes());
    }

    @Test
    void backgroundVerificationChecksEveryCopyWithoutLogger() throws Exception {
        setUpFolders(30000);
        FileUtils.writeRandomFile(new File(local, "x.RDY").getPath(), 20000, 1000);
        UploadTransfer upload = new UploadTransfer(new StubServerConnection(server) {
            @Override
            public void upload(File local, String remotePath, long offset) throws IOException {
                super.upload(local, remotePath, offset);
                if (local.getName().equals("f0")) {
                    // Only f0 is damaged on the server after a good upload, so verification should
                    // flag f0 alone.
                    FileUtils.corruptRange(new File(server, remotePath).getPath(), 0, 100);
                }
            }
        }, local, "up");
        upload.setChecksumEnabled(true);
        // Both copies are verified in the background, giving a count of 2. Just one mismatch
        // event, for f0, is raised, and the run is not marked failed.
        upload.setVerifyMode(2);
        upload.run();
        assertFalse(upload.isFailed(), upload.getLastErrorMessage());
        assertEquals(2, upload.fileVerifier.getVerifiedCount());
        assertEquals(1, upload.getPendingEvents().length);
        assertTrue(upload.getFirstEvent().getMessage().startsWith("Error: Files do not match: " + new File(local, "f0")));
        // x.RDY arrives on the server as x.PKD.
        assertTrue(new File(server, "up/x.PKD").exists());
    }

    @Test
    void moveKeepsSourcesAfterMismatchOrStop() throws Exception {
        setUpFolders(1000, 2000, 3000, 4000);
        UploadTransfer mismatch = new UploadTransfer(new StubServerConnection(server) {
            @Override
            public void upload(File local, String remotePath, long offset) throws IOException {
                super.upload(local, remotePath, offset);
                // Every copy is corrupted, so no file verifies and all four sources must stay.
                FileUtils.corruptRange(new File(server, remotePath).getPath(), 0, 100);
            }
        }, local, "up");
        mismatch.setChecksumEnabled(true);
        // The temp list holds the local files to remove once their upload is done.
        mismatch.setTempList(new Vector<File>(FileUtils.listAllFiles(local)));
        mismatch.run();
        assertEquals(4, local.list().length);

        UploadTransfer stopped = new UploadTransfer(connection, local, "up");
        stopped.setTempList(new Vector<File>(FileUtils.listAllFiles(local)));
        // The observer ends the transfer at the first notification. Only the first file completes,
        // the run is not failed, and all sources stay, the finished one included.
        stopped.addObserver((o, arg) -> stopped.finishTransfer());
        stopped.run();
        assertFalse(stopped.isFailed());
        assertEquals(Arrays.asList(2, 0, 0, 0), stopped.getStatusCodes());
        assertEquals(4, local.list().length);

        UploadTransfer moved = new UploadTransfer(connection, local, "up");
        moved.setTempList(new Vector<File>(FileUtils.listAllFiles(local)));
        moved.run();
        // An untouched run removes every listed source, leaving local empty.
        assertEquals(0, local.list().length);
    }

    @Test
    void prepareTransferRequestPostsToUrlOrRunsCommand() throws Exception {
        setUpFolders(10, 20);
        UploadTransfer t = new UploadTransfer(connection, local, "up");
        // activeStreams is set by hand because the request is prepared outside a real run.
        t.activeStreams = 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Port 0 lets the OS choose a free port. The handler copies the posted body and answers
        // "ok" so the post counts as successful.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/done", exchange -> {
            exchange.getRequestBody().transferTo(body);
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        http.start();
        try {
            t.setUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/done");
            assertTrue(t.prepareTransferRequest());
        } finally {
            http.stop(0);
        }
        List<String> l = t.getLocalFiles();
        // Remote names, local names and sizes are each joined with "|" and URL-encoded, then
        // followed by status, one digit per file ("00" here), and a CRLF.
        String expected = "f=" + URLEncoder.encode(t.getRemoteFiles().get(0), "UTF-8") + "|" + URLEncoder.encode(t.getRemoteFiles().get(1), "UTF-8")
                + "&lf=" + URLEncoder.encode(l.get(0), "UTF-8") + "|" + URLEncoder.encode(l.get(1), "UTF-8")
                + "&s=" + new File(l.get(0)).length() + "|" + new File(l.get(1)).length() + "&status=00\r\n";
        assertEquals(expected, body.toString());

        File marker = new File(tmp, "marker");
        // A URL that does not start with http is run as a command, so touch creating the marker
        // shows that it ran.
        t.setUrl("touch " + marker.getPath());
        assertTrue(t.prepareTransferRequest());
        // The command runs asynchronously, so the test polls up to 100 times at 50 ms, about 5
        // seconds.
        for (int i = 0; i < 100 && !marker.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(marker.exists());
    }

    @Test
    void fileVerifierReportsChangedDestination() throws Exception {
        setUpFolders(40000);
        UploadTransfer t = withLogger(new UploadTransfer(connection, local, "up"));
        t.run();
        // Overwriting all 40,000 bytes on the server ensures the copy no longer matches the local
        // file.
        FileUtils.corruptRange(new File(server, "up/f0").getPath(), 0, 40000);

        // FileVerifier is an inner class, so it is created from t and reads t's verification
        // queue.
        AbstractTransfer.FileVerifier verifier = t.new FileVerifier();
        t.queueVerification(new File(local, "f0"), "up/f0");
        // The stop is requested before run, yet the verified count of 1 shows that the queued item
        // is still checked before the loop ends.
        verifier.requestStop();
        verifier.run();
        TransferEvent event = t.getFirstEvent();
        assertNotNull(event);
        assertTrue(event.getMessage().startsWith("Error: Files do not match: "), event.getMessage());
        assertEquals(1, verifier.getVerifiedCount());
    }

    @Test
    void fileFilterAndCompressionIncludes() throws Exception {
        setUpFolders();
        UploadTransfer t = new UploadTransfer(connection, local, "up");
        // With no filter set, every name matches.
        assertTrue(t.matchesFileFilter("any.bin"));
        t.setFileFilter(".*\\.txt");
        assertTrue(t.matchesFileFilter("a.txt"));
        // The regex must match the whole name, so "a.txt.bin" fails although it contains "a.txt".
        assertFalse(t.matchesFileFilter("a.txt.bin"));

        // isIncluded returns false while filtering is off, and true once it is enabled with no
        // exclude list.
        assertFalse(t.isIncluded(new File("a.txt")));
        t.setFilterEnabled(true);
        assertTrue(t.isIncluded(new File("a.zip")));
        // Exclude patterns are comma-separated globs, and the spaces around each one are ignored.
        t.setExcludeList(" *.zip , *.gz");
        assertFalse(t.isIncluded(new File("a.zip")));
        assertFalse(t.isIncluded(new File("b.gz")));
        assertTrue(t.isIncluded(new File("a.txt")));
    }
}
