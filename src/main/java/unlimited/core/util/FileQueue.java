/*
 * Collects a listing's entries as an ArrayList; close() only empties the list.
 */
package unlimited.core.util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A list of files gathered by a listing; close() releases its entries.
 */
public class FileQueue<E> extends ArrayList<E> {

    public FileQueue() throws IOException {
    }

    public void close() {
        // The list stays usable after close and can be filled again.
        clear();
    }
}
