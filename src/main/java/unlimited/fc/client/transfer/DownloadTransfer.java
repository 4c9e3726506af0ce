/*
 * Turns a list of remote paths into file pairs to download. The constructor maps each path under
 * the local folder; sizeFiles, run first by runTransfer, then expands every remote folder into its
 * files by listing it on the server and replaces the pairs. The per-file hooks read the source
 * size from the server and the destination size from the local file, and download from an offset
 * so a partial local copy can be resumed. Deleting sources removes the remote files.
 */
package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unlimited.core.connection.ServerConnection;
import unlimited.fc.base.ServerException;
import unlimited.fc.client.common.FileEntry;
import unlimited.fc.client.common.FileListing;

/**
 * Downloads remote files, and the files under remote folders, into a local folder, each under its
 * remote path.
 */
public class DownloadTransfer extends FileTransfer {

    public DownloadTransfer(ServerConnection connection, List<String> remotes, File localDir) {
        // Until sizeFiles runs, the pairs may still name remote folders.
        super(connection, localFiles(remotes, localDir), remotes);
    }

    private static List<File> localFiles(List<String> remotes, File localDir) {
        List<File> locals = new ArrayList<File>();
        for (String r : remotes) {
            // The remote path is laid out under localDir: "in/a.txt" under /tmp goes to
            // /tmp/in/a.txt.
            locals.add(new File(localDir, r));
        }
        return locals;
    }

    void sizeFiles() throws IOException {
        List<File> locals = new ArrayList<File>();
        List<String> remotes = new ArrayList<String>();
        for (int i = 0; i < remoteFiles.size(); i++) {
            // fileList still holds the constructor's pairs here; setFiles replaces them only after
            // the loop, so both lists stay index-aligned while walking.
            addFiles(remoteFiles.get(i), (File) fileList.get(i), locals, remotes);
        }
        setFiles(locals, remotes);
        // remoteFiles is now the expanded list from setFiles, so each file is scanned, not each
        // folder.
        for (String r : remoteFiles) {
            scanRemotePath(r);
        }
        // scanRemotePath counts the scanned paths in filesDone; the download counts its files
        filesDone = 0;
    }

    /**
     * Adds a remote file, or every file under a remote folder, walking the folder's listing, with
     * the local file it goes to.
     */
    private void addFiles(String remote, File local, List<File> locals, List<String> remotes) throws IOException {
        // The working folder is saved so the probe below can return to it.
        String initDir = connection.getWorkingDirectory();
        try {
            // Changing into the path is how a folder is told from a file: a failure that is not a
            // connection error means a plain file.
            connection.changeDirectory(remote);
        } catch (IOException e) {
            if (isConnectionError(e)) {
                // Connection errors go up to the retry logic in runTransfer instead of being taken
                // as a file.
                throw e;
            }
            // not a folder
            locals.add(local);
            remotes.add(remote);
            return;
        }
        FileListing list = connection.getListing();
        // Returning before recursing makes every nested call start from the same folder, so
        // relative paths like remote + "/" + name resolve the same way.
        connection.changeDirectory(initDir);
        for (int i = 0; i < list.getCount(); i++) {
            FileEntry entry = list.getEntry(i);
            String name = entry.getFileName();
            if (entry.isSubfolder()) {
                // Example: remote "in" with subfolder "sub" recurses into "in/sub" and the local
                // folder's child sub.
                addFiles(remote + "/" + name, new File(local, name), locals, remotes);
            } else if (!entry.isDirectory()) {
                locals.add(new File(local, name));
                remotes.add(remote + "/" + name);
            }
        }
    }

    long sourceSize(File local, String remote) throws ServerException, IOException {
        // A reply that is not a number throws NumberFormatException, which the retry loop in
        // runTransfer catches like any other exception.
        return Long.parseLong(connection.getFileSize(remote));
    }

    long destinationSize(File local, String remote) {
        // -1 tells transferFile there is no local copy, so it neither compares nor resumes.
        return local.exists() ? local.length() : -1;
    }

    void moveBytes(File local, String remote, long offset) throws IOException {
        // Creates the local folders the remote subpaths need before the file is written.
        local.getParentFile().mkdirs();
        connection.download(remote, local, offset);
        // received bytes count apart from previousBytes, as getProgressPercent adds the two
        receivedBytes += bytesToTransfer;
        // Example: a 100-byte file resumed at 40 has bytesToTransfer 60; receivedBytes gains 60
        // and previousBytes loses 60, and transferFile then adds 100, so previousBytes nets 40 and
        // the two together count 100.
        previousBytes -= bytesToTransfer;
    }

    void deleteSources(LinkedList list) {
        deleteRemoteFiles(list);
    }

    String verb() {
        // Starts the status text, as in "Downloading a.txt".
        return "Downloading";
    }
}
