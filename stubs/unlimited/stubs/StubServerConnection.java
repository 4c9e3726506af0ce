/*
 * Stand-in for the transfer server, a host that can't be had here. It serves a local folder as
 * the server's file system and implements the client's ServerConnection on it directly, with no
 * network in between. A test can drop the connection (at once or after some bytes have moved):
 * its calls then fail with "Connection reset" until reconnect() or restoreConnection().
 */
package unlimited.stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unlimited.core.connection.ServerConnection;
import unlimited.core.util.FileUtils;
import unlimited.fc.base.ServerException;
import unlimited.fc.client.common.FileEntry;
import unlimited.fc.client.common.FileListing;
import unlimited.fc.client.common.RemoteChecksum;
import unlimited.fc.client.common.TransferStatus;
import unlimited.fc.client.stats.ConnectionStats;

public class StubServerConnection implements ServerConnection {

    private static final int CHUNK = 64 * 1024;

    private final File root;
    private String workDir = "";
    private int streams = 1;
    private volatile boolean dropped = false;
    private volatile long dropAfter = -1;
    private volatile boolean transferring = false;
    private volatile boolean done = false;
    private volatile boolean cut = false;
    private volatile boolean aborted = false;
    private volatile long bytesDone = 0;
    private volatile int rate = 0;

    public StubServerConnection(File root) {
        this.root = root;
    }

    /** Drops the connection once this many bytes of the next transfers have moved; 0 drops it now. */
    public void dropAfter(long bytes) {
        if (bytes == 0) {
            dropped = true;
        } else {
            dropAfter = bytes;
        }
    }

    private void checkConnected() throws IOException {
        if (dropped) {
            throw new IOException("Connection reset");
        }
    }

    private File resolve(String path) {
        String p = path.replace('\\', '/');
        if (!p.startsWith("/") && workDir.length() > 0) {
            p = workDir + "/" + p;
        }
        return new File(root, p);
    }

    private File existing(String path) throws ServerException, IOException {
        checkConnected();
        File f = resolve(path);
        if (!f.exists()) {
            throw new ServerException("No such file or folder: " + path);
        }
        return f;
    }

    public boolean canUpload() {
        return root.canWrite();
    }

    public boolean canDownload() {
        return root.canRead();
    }

    public void upload(File local, String remotePath, long offset) throws IOException {
        checkConnected();
        File target = resolve(remotePath);
        target.getParentFile().mkdirs();
        copy(local, target, offset);
    }

    public void download(String remotePath, File local, long offset) throws IOException {
        checkConnected();
        File source = resolve(remotePath);
        if (!source.isFile()) {
            throw new IOException("No such file: " + remotePath);
        }
        copy(source, local, offset);
    }

    /** Copies from the offset on, cutting the target there first, and counts the bytes moved. */
    private void copy(File from, File to, long offset) throws IOException {
        RandomAccessFile in = new RandomAccessFile(from, "r");
        RandomAccessFile out = new RandomAccessFile(to, "rw");
        long start = System.nanoTime();
        bytesDone = 0;
        done = false;
        cut = false;
        aborted = false;
        transferring = true;
        try {
            out.setLength(offset);
            in.seek(offset);
            out.seek(offset);
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (cut) {
                    aborted = true;
                    throw new IOException("Transfer aborted");
                }
                if (dropAfter >= 0 && bytesDone >= dropAfter) {
                    dropAfter = -1;
                    dropped = true;
                }
                checkConnected();
                out.write(buf, 0, n);
                bytesDone += n;
                rate = (int) (bytesDone * 8L * 1000000L / Math.max(System.nanoTime() - start, 1));
            }
            done = true;
            bytesDone = 0;
        } finally {
            transferring = false;
            in.close();
            out.close();
        }
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public boolean isTransferring() {
        return transferring;
    }

    public boolean isDone() {
        return done;
    }

    public int getCurrentRate() {
        return rate;
    }

    public double getPacketLoss() {
        return 0;
    }

    public int measureRtt() {
        long start = System.nanoTime();
        root.exists();
        return (int) ((System.nanoTime() - start) / 1000000L);
    }

    public int getStreamCount() {
        return streams;
    }

    public int getRequestedStreams() {
        return streams;
    }

    public void setStreams(int streams) {
        this.streams = streams;
    }

    public ConnectionStats getConnectionStats() {
        return new ConnectionStats();
    }

    public String getUrl() {
        return root.toURI().toString();
    }

    public boolean isSecure() {
        return false;
    }

    public String getFileSize(String path) throws ServerException, IOException {
        return String.valueOf(FileUtils.getCachedSize(existing(path), true));
    }

    public String getWorkingDirectory() throws IOException {
        checkConnected();
        return "/" + workDir;
    }

    public void changeDirectory(String path) throws IOException {
        checkConnected();
        if (!resolve(path).isDirectory()) {
            throw new IOException("No such folder: " + path);
        }
        String p = path.replace('\\', '/');
        p = p.startsWith("/") || workDir.length() == 0 ? p : workDir + "/" + p;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        workDir = p;
    }

    public FileListing getListing() throws IOException {
        checkConnected();
        List<FileEntry> entries = new ArrayList<FileEntry>();
        File[] children = resolve("").listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            String path = getWorkingDirectory() + (workDir.length() == 0 ? "" : "/") + children[i].getName();
            boolean dir = children[i].isDirectory();
            entries.add(new FileEntry(path, dir ? -1 : children[i].length(), dir));
        }
        return new FileListing(entries);
    }

    public String hashFile(String path) throws ServerException, IOException {
        try {
            return FileUtils.md5File(existing(path));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new ServerException(e.getMessage());
        }
    }

    public String hashFileRange(String path, long start, long length) throws ServerException, IOException {
        File f = existing(path);
        try {
            return FileUtils.hashFileRange(f, start, length);
        } catch (Exception e) {
            throw new ServerException(e.getMessage());
        }
    }

    public void rename(String from, String to) throws ServerException, IOException {
        if (!existing(from).renameTo(resolve(to))) {
            throw new ServerException("Cannot rename " + from + " to " + to);
        }
    }

    public void deleteFile(String path) throws ServerException, IOException {
        if (!existing(path).delete()) {
            throw new ServerException("Cannot delete " + path);
        }
    }

    public void setModifiedTime(String path, Date time) throws ServerException, IOException {
        existing(path).setLastModified(time.getTime());
    }

    public RemoteChecksum createChecksumChannel() throws IOException {
        checkConnected();
        return new RemoteChecksum() {

            public void prepare() throws IOException {
                checkConnected();
            }

            public boolean verify(File local, String remotePath, int chunkSize, TransferStatus status) throws Exception {
                String remote = hashFile(remotePath);
                String mine = FileUtils.hashFileWithMonitor(local, status, chunkSize);
                return !status.isStopRequested() && mine.equals(remote);
            }

            public void close() {
            }
        };
    }

    public boolean terminate() {
        cut = transferring;
        return cut;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean isClosed() {
        return dropped;
    }

    public boolean isDisconnected() {
        return dropped;
    }

    public void reconnect() {
        dropped = false;
    }

    public void restoreConnection(boolean isServer) {
        dropped = false;
    }
}
