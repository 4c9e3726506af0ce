/*
 * Starts tasks on fresh daemon threads through one shared instance, reporting failure to start
 * instead of throwing it.
 */
package unlimited.core.util;

/**
 * Starts the library's worker threads.
 */
public class ThreadManager {

    private static ThreadManager instance = new ThreadManager();

    public static ThreadManager getInstance() {
        return instance;
    }

    /**
     * Runs the task on a new daemon thread. Returns false when no thread could be started.
     */
    public boolean start(Runnable task) {
        try {
            Thread thread = new Thread(task);
            // A daemon thread does not keep the JVM alive once other threads end.
            thread.setDaemon(true);
            thread.start();
            return true;
        } catch (OutOfMemoryError e) {
            // When a new thread cannot be created, the task is never run.
            return false;
        }
    }
}
