/*
 * Drives a transfer file by file over state inherited from AbstractTransfer. run calls
 * runTransfer, which sizes the files, may start a background FileVerifier thread, transfers each
 * pair with retries, waits for the verifier, deletes the sources of a move and finishes.
 * transferFile decides per file whether to skip it because sizes and checksums already match,
 * resume from the destination's length, or start at zero, then calls the subclass's moveBytes and
 * updates the counters. Subclasses supply the sizing, the two sizes, the byte movement, the source
 * deletion and the verb.
 */
package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unlimited.core.connection.ServerConnection;
import unlimited.core.util.ErrorUtils;
import unlimited.core.util.TextTools;
import unlimited.fc.base.ServerException;
import unlimited.fc.client.common.TransferEvent;

/**
 * The file-by-file run shared by uploads and downloads: each local file is paired with a remote
 * path, and the subclass moves the bytes in its direction.
 */
abstract class FileTransfer extends AbstractTransfer {

    FileTransfer(ServerConnection connection, List<File> locals, List<String> remotes) {
        this.connection = connection;
        setFiles(locals, remotes);
    }

    /** Pairs each local file with the remote path at the same index. */
    void setFiles(List<File> locals, List<String> remotes) {
        // The lists are kept as given, so fileList and remoteFiles stay paired by index.
        fileList = locals;
        remoteFiles = remotes;
        // localFiles and statusCodes are rebuilt on every call, so a second call, as
        // DownloadTransfer.sizeFiles makes, resets every file's code to 0.
        localFiles = new ArrayList<String>();
        statusCodes = new ArrayList<Integer>();
        for (File f : locals) {
            localFiles.add(f.getPath());
            statusCodes.add(0);
        }
        // totalFiles follows the local list.
        totalFiles = locals.size();
    }

    /** Adds the bytes of the whole transfer to totalBytes. */
    abstract void sizeFiles() throws IOException;

    /** Length of the file the bytes come from, or -1 when it does not exist. */
    abstract long sourceSize(File local, String remote) throws ServerException, IOException;

    /** Length of the file the bytes go to, or -1 when it does not exist. */
    abstract long destinationSize(File local, String remote) throws ServerException, IOException;

    /** Moves the bytes from the offset on. */
    abstract void moveBytes(File local, String remote, long offset) throws IOException;

    /** Deletes the sources of a move. */
    abstract void deleteSources(LinkedList list);

    abstract String verb();

    @Override
    public void run() {
        try {
            runTransfer();
        } catch (IOException e) {
            // fail records the error and returns; only IOException is handled here.
            fail(e);
        }
    }

    boolean compareFiles(String localPath, String remote, long srcSize, long destSize) throws Exception {
        // && stops at the size check, so checksums are computed only when the lengths match.
        return srcSize == destSize && compareChecksums(new File(localPath), remote, false);
    }

    void runTransfer() throws IOException {
        // Sizing comes first because a download replaces its file lists while sizing.
        sizeFiles();
        activeStreams = connection.getStreamCount();
        Thread verifierThread = null;
        try {
            // with checksums on, verify mode 2 checks the copies in the background
            pipelined = checksumEnabled && verifyMode == 2;
            if (pipelined) {
                fileVerifier = new FileVerifier();
                verifierThread = new Thread(fileVerifier);
                verifierThread.start();
            }
        } catch (ServerException e) {
            // With failed set, the file loop below never starts.
            fail(e);
        }
        // Because the condition reads failed, once a file fails for good, no later file is tried.
        for (int i = 0; i < fileList.size() && !failed && !isStopRequested(); i++) {
            boolean retry = true;
            int retries = 0;
            while (retry) {
                try {
                    transferFile(i);
                    retry = false;
                } catch (Exception e) {
                    // try the file again, at most maxRetries times, while the connection can be
                    // recovered and no stop was requested
                    retry = !isStopRequested() && retries++ < maxRetries && recoverConnection(e, false);
                    if (!retry) {
                        fail(e);
                    }
                }
            }
        }
        if (verifierThread != null) {
            // Stopped and joined before the source-deletion check below, so the verifier thread
            // has ended by then.
            fileVerifier.requestStop();
            try {
                verifierThread.join();
            } catch (InterruptedException e) {
            }
        }
        // a move deletes its sources only after a whole run in which every copy matched
        if (tempList != null && !failed && !isStopRequested() && !verifyFailed) {
            // The sources are deleted from a copy of tempList.
            deleteSources(new LinkedList(tempList));
        }
        if (!url.equals("")) {
            prepareTransferRequest();
        }
        // finishTransfer marks the current file complete, so a failed run leaves it unmarked
        if (!failed) {
            finishTransfer();
        }
        // Observers are told of the end state even when the run failed.
        notifyChange();
    }

    private void transferFile(int i) throws Exception {
        File local = (File) fileList.get(i);
        String remote = remoteFiles.get(i);
        setCurrentIndex(i);
        // sentBytes holds the bytes of the current file once they are sent, as getBytesDone() then reads 0
        sentBytes = 0;
        statusText = verb() + " " + local.getName();
        // The progress clock restarts for each file.
        lastProgressTime = System.currentTimeMillis();
        long srcSize = sourceSize(local, remote);
        long destSize = destinationSize(local, remote);
        long offset = 0;
        boolean skip = false;
        // Comparing or resuming needs an existing destination and incremental support; otherwise
        // the file is sent whole.
        if (destSize >= 0 && checkIncrementalSupport()) {
            if (compareFiles(local.getPath(), remote, srcSize, destSize)) {
                skip = true;
                // Skipped bytes are counted apart so they are not taken as moved.
                skippedBytes += srcSize;
            } else if (resumeAllowed && destSize < srcSize && compareRangeChecksums(local, remote, 0, destSize)) {
                // Example: source 1000 bytes and destination 400 whose bytes match the source's
                // first 400, so the move starts at offset 400.
                offset = destSize;
            }
        }
        // With offset 400 of 1000 this is 600; a skipped file moves 0.
        bytesToTransfer = skip ? 0 : srcSize - offset;
        if (!skip) {
            moveBytes(local, remote, offset);
            // Checks inline only when no background verifier runs; a mismatch sets verifyFailed,
            // which later keeps the sources of a move from being deleted.
            if (checksumEnabled && fileVerifier == null && !verifyChecksum(local, remote)) {
                verifyFailed = true;
                addEvent(new TransferEvent(32, "Error: Files do not match: " + local.getAbsolutePath() + " <--> " + remote));
            }
        }
        // Marking happens to skipped files too.
        markPacked(local, remote);
        if (!skip && fileVerifier != null) {
            // The verifier is queued the names markPacked leaves, so it checks the files under
            // their new names.
            queueVerification(new File(packedPath(local.getPath())), packedPath(remote));
        }
        // The whole source size is added even when the file was skipped or resumed.
        previousBytes += srcSize;
        filesDone++;
        // Code 2 marks the file done; setFiles starts every file at 0.
        statusCodes.set(i, 2);
        // finishTransfer marks the file at currentFileIndex complete: the last one that is
        currentFileIndex = i;
        // The rate just reached is kept both as the current and the last rate.
        currentRate = lastRate = connection.getCurrentRate();
        logTransferSummary(local);
        notifyChange();
    }

    /** The path that markPacked gives a .RDY file; any other path as it is. */
    private static String packedPath(String path) {
        // The check ignores case, so a.rdy and a.RDY both get the .PKD form.
        return path.toUpperCase().endsWith(".RDY") ? TextTools.splitExtension(path)[0] + ".PKD" : path;
    }

    private void fail(Exception e) {
        // failed ends the file loop and keeps finishTransfer from running; errorMessage holds the
        // latest failure.
        failed = true;
        errorMessage = ErrorUtils.describe(e);
        addEvent(new TransferEvent(10, errorMessage));
    }
}
