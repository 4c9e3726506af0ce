package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unlimited.core.connection.ServerConnection;
import unlimited.fc.base.ServerException;

/**
 * Downloads remote files into a local folder, each under its remote path.
 */
public class DownloadTransfer extends FileTransfer {

    public DownloadTransfer(ServerConnection connection, List<String> remotes, File localDir) {
        super(connection, localFiles(remotes, localDir), remotes);
    }

    private static List<File> localFiles(List<String> remotes, File localDir) {
        List<File> locals = new ArrayList<File>();
        for (String r : remotes) {
            locals.add(new File(localDir, r));
        }
        return locals;
    }

    void sizeFiles() throws IOException {
        for (String r : remoteFiles) {
            scanRemotePath(r);
        }
        // scanRemotePath counts the scanned paths in filesDone; the download counts its files
        filesDone = 0;
    }

    long sourceSize(File local, String remote) throws ServerException, IOException {
        return Long.parseLong(connection.getFileSize(remote));
    }

    long destinationSize(File local, String remote) {
        return local.exists() ? local.length() : -1;
    }

    void moveBytes(File local, String remote, long offset) throws IOException {
        local.getParentFile().mkdirs();
        connection.download(remote, local, offset);
    }

    void deleteSources(LinkedList list) {
        deleteRemoteFiles(list);
    }

    String verb() {
        return "Downloading";
    }
}
