/*
 * Holds checksums for the whole process in a single shared map from key to sum, each access locked
 * so any thread can use it.
 */
package unlimited.core.util;

import java.util.HashMap;

/**
 * The checksums already computed in this process, by key (a file's modification time and path).
 */
public class ChecksumCache {

    private static final ChecksumCache instance = new ChecksumCache();

    private final HashMap<String, String> sums = new HashMap<String, String>();

    public static ChecksumCache getInstance() {
        return instance;
    }

    public synchronized boolean contains(String key) {
        // A key stored with a null sum counts as present here, while get returns null for it.
        return sums.containsKey(key);
    }

    public synchronized String get(String key) {
        return sums.get(key);
    }

    public synchronized void put(String key, String sum) {
        sums.put(key, sum);
    }

    public synchronized void remove(String key) {
        sums.remove(key);
    }
}
