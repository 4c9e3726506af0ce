/*
 * Compares files by lastModified, flipping the sign for descending order.
 */
package unlimited.core.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified time, oldest first when ascending.
 */
public class DateComparator implements Comparator<File> {

    private final boolean ascending;

    public DateComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compare(File a, File b) {
        // File.lastModified gives 0 for a missing file, so missing files sort as the oldest.
        int c = Long.compare(a.lastModified(), b.lastModified());
        // Long.compare returns -1, 0 or 1, so negating its result cannot overflow.
        return ascending ? c : -c;
    }
}
