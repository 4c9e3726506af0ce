/*
 * Serves as a java.io.FileFilter that accepts a file when its bare name matches the wildcard
 * pattern, and carries the extended-metrics flag. The no-argument form matches every name with "*"
 * and leaves extended metrics off.
 */
package unlimited.fc.client.common;

import java.io.File;
import java.io.FileFilter;

import unlimited.core.util.TextTools;

/**
 * Settings of a connection: the wildcard name pattern of the files it takes, and whether the
 * peers exchange extended metrics.
 */
public class ConnectionConfig implements FileFilter {

    private String namePattern = "*";
    private boolean extendedMetrics = false;

    public ConnectionConfig() {
    }

    public ConnectionConfig(String namePattern, boolean extendedMetrics) {
        this.namePattern = namePattern;
        this.extendedMetrics = extendedMetrics;
    }

    public boolean accept(File file) {
        // Only the name is matched, so a pattern never sees the folder part of the path.
        return TextTools.matchesWildcard(file.getName(), namePattern);
    }

    public boolean isExtendedMetrics() {
        return extendedMetrics;
    }
}
