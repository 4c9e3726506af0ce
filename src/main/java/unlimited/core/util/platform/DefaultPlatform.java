/*
 * Answers file questions either through a registered FileHandler or directly through java.io.File.
 * Every query first calls handlerFor, which walks from the file's absolute path up through its
 * parents and takes the first handler it finds; only when none matches does the method fall back
 * to java.io. Handlers sit in a concurrent map keyed by absolute path and threads is volatile, so
 * a value set by one thread is seen by the others. registerHandler and reset change which answer
 * later queries get.
 */
package unlimited.core.util.platform;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Platform ops in plain java.io. A file at or under a registered path is handed to the handler of
 * the nearest such path.
 */
public class DefaultPlatform implements PlatformOps {

    /**
     * Keys are always absolute Files, as registerHandler stores them, and lookups match by
     * File.equals against the absolute forms handlerFor builds.
     */
    private final Map<File, FileHandler> handlers = new ConcurrentHashMap<File, FileHandler>();
    private volatile int threads = 1;

    public boolean isWritable(File f) {
        FileHandler h = handlerFor(f);
        return (h != null) ? h.isWritable(f) : f.canWrite();
    }

    public boolean isDirectory(File f) {
        FileHandler h = handlerFor(f);
        return (h != null) ? h.isDirectory(f) : f.isDirectory();
    }

    public boolean isReadable(File f) {
        FileHandler h = handlerFor(f);
        return (h != null) ? h.isReadable(f) : f.canRead();
    }

    /**
     * Probes with a shared lock over the whole file: false when the lock cannot be had, or the
     * file cannot be opened for reading.
     */
    public boolean isLockFree(File f) {
        FileHandler h = handlerFor(f);
        if (h != null) {
            return h.isLockFree(f);
        }
        try (RandomAccessFile ra = new RandomAccessFile(f, "r")) {
            // A shared lock from 0 to Long.MAX_VALUE covers the whole file whatever its length;
            // tryLock returns null when another program holds a conflicting lock.
            FileLock lock = ra.getChannel().tryLock(0, Long.MAX_VALUE, true);
            if (lock == null) {
                return false;
            }
            lock.release();
            return true;
        } catch (Exception x) {
            return false;
        }
    }

    /**
     * Returns the number of entries in dir, or 0 when it cannot be listed.
     */
    public int countEntries(File dir) {
        FileHandler h = handlerFor(dir);
        if (h != null) {
            return h.countEntries(dir);
        }
        String[] entries = dir.list();
        return (entries != null) ? entries.length : 0;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int count) {
        threads = count;
    }

    public void registerHandler(File path, FileHandler handler) {
        // Registering the same path again replaces the earlier handler.
        handlers.put(path.getAbsoluteFile(), handler);
    }

    public int reset() {
        int dropped = handlers.size();
        handlers.clear();
        return dropped;
    }

    /**
     * Returns the handler registered for f or its nearest parent, or null.
     */
    private FileHandler handlerFor(File f) {
        // With no handlers the parent walk is skipped.
        if (handlers.isEmpty()) {
            return null;
        }
        // Example: with handlers at /data and /data/in, /data/in/a.txt checks itself, then
        // /data/in, which matches first, so the nearest path wins; the loop ends once
        // getParentFile returns null above the root.
        for (File p = f.getAbsoluteFile(); p != null; p = p.getParentFile()) {
            FileHandler h = handlers.get(p);
            if (h != null) {
                return h;
            }
        }
        return null;
    }
}
