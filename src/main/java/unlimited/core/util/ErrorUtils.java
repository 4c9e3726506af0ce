/*
 * Gives an error's message, falling back to toString() when the message is null or empty.
 */
package unlimited.core.util;

/**
 * Describes an error for messages and logs.
 */
public class ErrorUtils {

    /**
     * Returns the message of the error, or its toString() when it has none.
     */
    public static String describe(Throwable t) {
        String msg = t.getMessage();
        // For example, new IOException("") gives "java.io.IOException".
        if (msg == null || msg.length() == 0) {
            return t.toString();
        }
        return msg;
    }
}
