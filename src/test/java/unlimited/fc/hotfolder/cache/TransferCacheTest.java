/*
 * Checks that TransferCache keeps upload and download entries apart and stores them on disk, so a
 * new cache for the same hot folder and site sees them. Entries are keyed by the file's path
 * relative to the root, with an optional prefix. The cache folder is found as the code computes
 * it: under "cache", the MD5 hex of the lower-cased "hotfolder-|-site" string. It is deleted in
 * finally.
 */
package unlimited.fc.hotfolder.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.core.util.FileUtils;

/**
 * TransferCache entries per direction. The cache lives under the relative folder "cache/", so
 * the test uses unique ids and removes its folder afterwards.
 */
class TransferCacheTest {

    static final int UP = TransferCache.UPLOAD_DIRECTION;
    static final int DOWN = TransferCache.DOWNLOAD_DIRECTION;

    @TempDir
    File dir;

    @Test
    void entriesPerDirection() throws Exception {
        // Random ids keep runs apart inside the shared relative "cache" folder.
        String hf = "test-hf-" + UUID.randomUUID();
        String site = "test-site-" + UUID.randomUUID();
        File pair = new File("cache", FileUtils.md5Hex((hf + "-|-" + site).toLowerCase().getBytes()));
        try {
            TransferCache cache = new TransferCache(hf, site, dir.getPath(), null);
            File a = new File(dir, "sub/a.txt");
            File b = new File(dir, "b.txt");
            cache.putEntry(UP, a, 123, 456);
            assertTrue(cache.isCached(UP, a));
            assertFalse(cache.isCached(DOWN, a));
            CacheIndex e = cache.getEntry(UP, a);
            assertEquals(123, e.getLength());
            assertEquals(456, e.getModified());
            assertNull(cache.getEntry(DOWN, a));
            // kept on disk for the next cache of the same pair, keyed by the prefixed path
            assertTrue(new TransferCache(hf, site, dir.getPath(), null).isCached(UP, a));
            // The prefix "\\pre/" loses its leading backslash and its trailing slash, giving
            // "pre/sub/a.txt".
            assertEquals("pre/sub/a.txt", new TransferCache(hf, site, dir.getPath(), "\\pre/").relativePath(a));
            // A prefixed cache looks up a under another key than the one stored without a prefix,
            // so it misses.
            assertFalse(new TransferCache(hf, site, dir.getPath(), "pre").isCached(UP, a));

            cache.removeEntry(UP, a);
            assertFalse(cache.isCached(UP, a));

            cache.putEntry(UP, a, 1, 2);
            cache.putEntry(DOWN, a, 3, 4);
            cache.putEntry(DOWN, b, 5, 6);
            // Clearing one direction leaves the other's entries in place, as the upload length 1
            // below shows.
            cache.clearEntries(DOWN);
            assertFalse(cache.isCached(DOWN, a) || cache.isCached(DOWN, b));
            assertEquals(1, cache.getEntry(UP, a).getLength());
        } finally {
            FileUtils.deleteTree(pair);
            // File.delete removes "cache" only if it is empty, so folders of other pairs are left
            // alone.
            new File("cache").delete();
        }
        assertFalse(pair.exists());
    }

    @Test
    void missingKeyIsNull() {
        // Loading a key that was never stored gives null instead of throwing.
        assertNull(CacheIndex.load(dir, "no/such/key"));
    }
}
