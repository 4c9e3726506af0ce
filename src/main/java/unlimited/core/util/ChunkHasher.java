/*
 * Builds one MD5 from successive updates, then hands it out and starts over with result(). When a
 * stride is set, update sleeps in proportion to the bytes hashed, carrying the leftover count
 * between calls. The static helpers hash a whole file through FileUtils and turn bytes into hex.
 */
package unlimited.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 over chunks of a file, optionally paced: with a stride of n, hashing pauses 1 ms for
 * every n bytes hashed. Pacing does not change the digest.
 */
public class ChunkHasher {

    private final MessageDigest md;
    private int stride = 0;
    /**
     * Bytes hashed since the last pause, always below stride after an update.
     */
    private long unpaced = 0;

    public ChunkHasher() throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance("MD5");
    }

    /**
     * Hashes the first len bytes of the buffer, whatever its position. The buffer is not moved.
     */
    public void update(ByteBuffer bb, int len) {
        // position(0) comes before limit(len), so a position past len cannot get in the way; len
        // above the capacity throws.
        md.update(bb.duplicate().position(0).limit(len));
        if (stride > 0) {
            unpaced += len;
            // Example with stride 4096 and three updates of 3000: 3000 gives no pause; 6000 gives
            // 1 ms, leaving 1904; 4904 gives 1 ms, leaving 808.
            long pauses = unpaced / stride;
            unpaced %= stride;
            if (pauses > 0) {
                try {
                    // An interrupt cuts the pause short and hashing goes on.
                    Thread.sleep(pauses);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Sets the pace: a 1 ms pause for every n bytes hashed, or none for 0.
     */
    public void setStride(int n) {
        stride = n;
        // The leftover count is cleared, so the new stride starts from zero.
        unpaced = 0;
    }

    /**
     * Returns the digest of what was hashed, and starts over.
     */
    public byte[] result() {
        // MessageDigest.digest resets the digest, so the next update begins a new hash.
        return md.digest();
    }

    /**
     * Returns the MD5 of the whole file.
     */
    public static byte[] sumFile(File file) {
        try {
            return FileUtils.md5FileBytes(file);
        } catch (IOException x) {
            // The IOException is wrapped unchecked so callers need no throws clause; a missing MD5
            // algorithm becomes IllegalStateException.
            throw new UncheckedIOException(x);
        } catch (NoSuchAlgorithmException x) {
            throw new IllegalStateException(x);
        }
    }

    public static String hexOf(byte[] bytes) {
        return FileUtils.toHex(bytes);
    }
}
