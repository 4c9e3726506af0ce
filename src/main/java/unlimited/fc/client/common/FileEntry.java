/*
 * Holds one listing entry's path, size and folder flag, and derives the bare name and whether the
 * entry is a real subfolder. DownloadTransfer recurses on isSubfolder and uses isDirectory to pass
 * over the . and .. entries.
 */
package unlimited.fc.client.common;

/**
 * One entry of a remote folder listing.
 */
public class FileEntry {

    private final String path;
    private final long size;
    private final boolean directory;

    /**
     * @param path the entry's path on the server, '/'-separated
     * @param size its length in bytes, or -1 when the listing does not give it
     * @param directory true for a folder
     */
    public FileEntry(String path, long size, boolean directory) {
        this.path = path;
        this.size = size;
        this.directory = directory;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        // lastIndexOf gives -1 when there is no '/', so the whole path is returned; "a/b/c.txt"
        // gives "c.txt".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public long getSize() {
        return size;
    }

    public boolean isSizeKnown() {
        // A size of 0 counts as known; any negative size reads as unknown.
        return size >= 0;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * A folder below the listed one: a directory other than "." and "..".
     */
    public boolean isSubfolder() {
        // Leaving out . and .. keeps a recursive walk from listing the same folder or its parent
        // again and again.
        return directory && !getFileName().equals(".") && !getFileName().equals("..");
    }
}
