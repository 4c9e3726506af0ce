/*
 * Checked exception carrying only a message that explains why a transfer could not start or
 * continue.
 */
package unlimited.fc.error;

/**
 * A transfer could not be set up or carried on.
 */
public class TransferException extends Exception {

    public TransferException(String message) {
        super(message);
    }
}
