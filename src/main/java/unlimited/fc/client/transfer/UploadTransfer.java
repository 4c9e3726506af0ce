/*
 * Builds the upload pairs from a local folder: listFiles walks it to every depth and keeps only
 * files, and each remote path is remoteDir, a '/', and the file's path relative to localDir. Sizes
 * come from local lengths, the server's reported size is the destination size, and a
 * ServerException is taken as no remote file. moveBytes uploads from the offset, and deleting
 * sources removes local files.
 */
package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unlimited.core.connection.ServerConnection;
import unlimited.core.util.FileUtils;
import unlimited.fc.base.ServerException;

/**
 * Uploads the files of a local folder to a remote folder, keeping their relative paths.
 */
public class UploadTransfer extends FileTransfer {

    public UploadTransfer(ServerConnection connection, File localDir, String remoteDir) {
        // The folder is listed in this delegating call because the list is needed before the super
        // constructor runs.
        this(connection, listFiles(localDir), localDir, remoteDir);
    }

    /** The files under the folder at any depth; its subfolders are walked, not sent. */
    private static List<File> listFiles(File localDir) {
        List<File> files = FileUtils.listAllFiles(localDir);
        // Folders are dropped so only files become pairs.
        files.removeIf(FileUtils::isDirectory);
        return files;
    }

    private UploadTransfer(ServerConnection connection, List<File> files, File localDir, String remoteDir) {
        super(connection, files, remotePaths(files, localDir, remoteDir));
        remotePath = remoteDir;
    }

    private static List<String> remotePaths(List<File> files, File localDir, String remoteDir) {
        List<String> remotes = new ArrayList<String>();
        for (File f : files) {
            remotes.add(remoteDir + "/" + FileUtils.relativePath(f, localDir));
        }
        return remotes;
    }

    void sizeFiles() {
        for (Object f : fileList) {
            // Counts every local length up front, files later skipped included.
            totalBytes += ((File) f).length();
        }
    }

    long sourceSize(File local, String remote) {
        return local.length();
    }

    long destinationSize(File local, String remote) throws IOException {
        try {
            return Long.parseLong(connection.getFileSize(remote));
        } catch (ServerException e) {
            // -1 makes transferFile send the whole file with no compare.
            return -1;
        }
    }

    void moveBytes(File local, String remote, long offset) throws IOException {
        connection.upload(local, remote, offset);
        // Holds the bytes of this pass only: a 1000-byte file resumed at 400 records 600.
        sentBytes = bytesToTransfer;
    }

    void deleteSources(LinkedList list) {
        deleteLocalFiles(list);
    }

    String verb() {
        return "Uploading";
    }
}
