/*
 * Wraps a java.util.logging Logger so transfer code can log messages, details and errors without
 * formatting them itself.
 */
package unlimited.fc.base;

import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.ErrorUtils;

/**
 * The log of a transfer, written through java.util.logging.
 */
public class TransferLogger {

    private final Logger log;

    public TransferLogger(Logger log) {
        this.log = log;
    }

    public void log(Level level, Object message) {
        // String.valueOf turns a null message into the text null instead of failing.
        log.log(level, String.valueOf(message));
    }

    /** Details are logged at FINE. */
    public void logDetail(String message) {
        log.fine(message);
    }

    /** Logs an error, which may be null when a caller passes a missing cause. */
    public void logError(Throwable t) {
        // The throwable is passed as well so log handlers can print its stack trace.
        log.log(Level.SEVERE, t == null ? "Unknown error" : ErrorUtils.describe(t), t);
    }
}
