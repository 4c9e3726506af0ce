/*
 * Implemented by whatever takes over a path in DefaultPlatform; each method is called only for
 * files at or under the path it was registered for.
 */
package unlimited.core.util.platform;

import java.io.File;

/**
 * Answers the per-file questions for the files at or under the path it is registered for.
 */
public interface FileHandler {

    boolean isWritable(File f);

    boolean isDirectory(File f);

    boolean isReadable(File f);

    boolean isLockFree(File f);

    int countEntries(File dir);
}
