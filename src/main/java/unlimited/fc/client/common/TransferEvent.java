/*
 * Pairs a numeric code with a message; FileTransfer creates one with 10 for a failure and 32 for a
 * checksum mismatch. Only the message has a getter.
 */
package unlimited.fc.client.common;

/**
 * Something a transfer reports to its observers, such as an error or a failed verification.
 */
public class TransferEvent {

    private final int code;
    private final String message;

    public TransferEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
