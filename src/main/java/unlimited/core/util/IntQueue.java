/*
 * Holds ints in a growing array under the object's lock; add appends at the end, and get removes
 * at any index by shifting the later elements down.
 */
package unlimited.core.util;

import java.util.Arrays;

/**
 * A first-in, first-out queue of ints that threads can share.
 */
public class IntQueue {

    private int[] items = new int[16];
    private int count = 0;

    public synchronized void add(int value) {
        if (count == items.length) {
            // The capacity doubles when full: 16, then 32, then 64.
            items = Arrays.copyOf(items, count * 2);
        }
        items[count++] = value;
    }

    public synchronized int size() {
        return count;
    }

    /**
     * Takes out the element at position i (0 is the oldest) and returns it.
     */
    public synchronized int get(int i) {
        int value = items[i];
        // Removing shifts every later element one place down, so get(0) costs time in proportion
        // to the size; i must be below size().
        System.arraycopy(items, i + 1, items, i, count - i - 1);
        count--;
        return value;
    }
}
