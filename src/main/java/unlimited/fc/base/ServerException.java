/*
 * A checked exception that carries only the server's message; UploadTransfer takes one from
 * getFileSize to mean the remote file does not exist.
 */
package unlimited.fc.base;

/**
 * An error the server answered with, such as a missing file or a refused operation.
 */
public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
