/*
 * Compares files by their name alone, flipping the sign for descending order.
 */
package unlimited.core.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name.
 */
public class NameComparator implements Comparator<File> {

    private final boolean ascending;

    public NameComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compare(File a, File b) {
        // String.compareTo compares UTF-16 code units, so "B.txt" sorts before "a.txt".
        int c = a.getName().compareTo(b.getName());
        return ascending ? c : -c;
    }
}
