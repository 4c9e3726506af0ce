/*
 * Keeps one MD5 per block, indexed by block number, filled in as announcements arrive and checked
 * as blocks come in. Both methods lock the object, so setting and checking can happen on different
 * threads.
 */
package unlimited.core.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 of each block of a file as the sender announced it, to check the blocks received.
 */
public class BlockChecksums {

    private byte[][] sums;

    public BlockChecksums(int blockCount) {
        // Every entry starts as null, so a block whose sum never arrives always passes verify.
        sums = new byte[blockCount][];
    }

    public synchronized void setChecksum(byte[] md5, int blockIndex) {
        // blockIndex must be below the count given to the constructor; setting a block twice keeps
        // the later sum.
        sums[blockIndex] = md5;
    }

    /**
     * Checks len bytes of data from its position against the block's MD5. False only when that
     * MD5 arrived and differs.
     */
    public synchronized boolean verify(ByteBuffer data, int len, int blockIndex) throws NoSuchAlgorithmException {
        if (sums[blockIndex] == null) {
            return true;
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        // A duplicate is hashed, so the caller's position and limit stay as they were; len must
        // fit the capacity or limit() throws IllegalArgumentException.
        ByteBuffer part = data.duplicate();
        part.limit(part.position() + len);
        md.update(part);
        return MessageDigest.isEqual(md.digest(), sums[blockIndex]);
    }
}
