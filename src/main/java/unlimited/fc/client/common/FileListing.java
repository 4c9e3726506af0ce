/*
 * Wraps the entry list of a remote folder and hands it out by count and index; the list is kept as
 * given, not copied.
 */
package unlimited.fc.client.common;

import java.util.List;

/**
 * The entries of one remote folder.
 */
public class FileListing {

    private final List<FileEntry> entries;

    public FileListing(List<FileEntry> entries) {
        this.entries = entries;
    }

    public int getCount() {
        return entries.size();
    }

    public FileEntry getEntry(int i) {
        // An index outside 0 to getCount() - 1 throws, as List.get does.
        return entries.get(i);
    }
}
