/*
 * Accepts a name when it starts with the prefix; the directory is ignored and case counts.
 */
package unlimited.core.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names that start with a prefix.
 */
public class NamePrefixFilter implements FilenameFilter {

    private final String prefix;

    public NamePrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
