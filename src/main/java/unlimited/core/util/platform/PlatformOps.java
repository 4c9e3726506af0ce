/*
 * Lets callers ask about files without knowing whether java.io or a registered FileHandler answers
 * them. registerHandler and reset change which one answers later queries, and the thread count is
 * a setting kept alongside.
 */
package unlimited.core.util.platform;

import java.io.File;

/**
 * File questions answered by the platform, with handlers that take over for the files at or under
 * a registered path.
 */
public interface PlatformOps {

    boolean isWritable(File f);

    boolean isDirectory(File f);

    boolean isReadable(File f);

    /**
     * True when no other process holds a lock that keeps the file from being read.
     */
    boolean isLockFree(File f);

    /**
     * Returns the number of entries in a directory.
     */
    int countEntries(File dir);

    /**
     * DefaultPlatform stores and returns this count with no check on the value.
     */
    int getThreads();

    void setThreads(int count);

    /**
     * Makes the handler answer for the files at or under path.
     */
    void registerHandler(File path, FileHandler handler);

    /**
     * Drops all handlers and returns how many were dropped.
     */
    int reset();
}
