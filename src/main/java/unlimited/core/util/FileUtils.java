/*
 * Static helpers for hashing files, listing directory trees, reading and applying Unix
 * permissions, generating or damaging test data, and benchmarking disk speed. Hashing runs through
 * CRC32, MD5 or ChunkHasher, and hashFileRangeMonitored is the shared path for ranged,
 * throttle-aware and abortable hashing. Listings go through collectFilesLogged, visitEntries or
 * collectLinkedFiles, and the results are then sorted, turned into "path|mtime|length" lines or
 * flattened. Directory statistics are computed once by computeStats into three static maps keyed
 * by File, and are reused until getCachedSize is asked to refresh. Ownership, mode and ACL data
 * come from ls, chmod and chown processes, while the benchmarks split work across WriteThread or
 * ReadThread instances and report kilobits per second.
 */
package unlimited.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import unlimited.core.util.platform.DefaultPlatform;
import unlimited.core.util.platform.FileHandler;
import unlimited.core.util.platform.PlatformOps;
import unlimited.fc.client.common.ConnectionConfig;
import unlimited.fc.client.common.FileEntry;
import unlimited.fc.client.common.TransferStatus;

/**
 * Every member is static, and the state shared between methods is the three statistics caches, the
 * platform delegate and logListingInterval. Only isReadable and isWritable synchronize, on the
 * class object, so those two never run at the same time.
 */
public class FileUtils {

    /**
     * Used by listFilteredEntries and streamEntries, and passed by collectFiles as the default
     * logger, so every listing that goes through collectFiles reports here.
     */
    private static Logger LOG = Logger.getLogger("unlimited.core.util.M");

    /**
     * Progress is logged whenever a running count is a multiple of this value. The static
     * initializer replaces it from the system property unlimited.fc.log_file_listing_growth and
     * keeps 20000 when that value does not parse as an int. It must not be zero, because the
     * modulo checks in the listing methods would then throw ArithmeticException.
     */
    protected static int logListingInterval = 20000;

    /**
     * Backup directory.
     */
    public final static String BACKUP_DIR = "backup";
    /**
     * Sort by name ascending.
     */
    public final static int SORT_NAME_ASC = 0;
    /**
     * Sort by name descending.
     */
    public final static int SORT_NAME_DESC = 1;
    /**
     * Sort by date ascending.
     */
    public final static int SORT_DATE_ASC = 2;
    /**
     * Sort by date descending.
     */
    public final static int SORT_DATE_DESC = 3;
    /**
     * Sort as is.
     */
    public final static int SORT_AS_IS = 4;
    /**
     * Chunk size for the read loops of crc32File, md5File and md5FileBytes. Each loop reads from a
     * 1,024,000-byte BufferedInputStream, so most 512-byte reads are served from that buffer
     * rather than from the file.
     */
    public final static int BYTE_BUFFER_SIZE = 512;
    /**
     * SORT_AS_IS, so the default listings keep the pre-order of collectFiles: each directory comes
     * before its contents, and children appear in the order listFiles returns them.
     */
    public final static int DEFAULT_SORT_ORDER = SORT_AS_IS;
    public final static int DEFAULT_ENTRY_LIMIT = 15;
    /**
     * Hex chars.
     */
    private final static String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * Filters only directories.
     */
    static FileFilter DIRECTORY_FILTER = new FileFilter() {

        // Goes through isDirectory and so through the platform delegate, which keeps this filter
        // consistent with every other directory check in the class.
        public final boolean accept(File pathname) {
            return isDirectory(pathname);
        }
    };
    /**
     * Filters only files.
     */
    static FileFilter FILE_ONLY_FILTER = new FileFilter() {

        public final boolean accept(File pathname) {
            // Uses File.isFile rather than the platform delegate, so an entry that is neither a
            // regular file nor a platform directory passes neither filter in computeStats and adds
            // nothing to the counts.
            return pathname.isFile();
        }
    };
    /**
     * Total bytes of regular files under a directory, written only by computeStats. Entries are
     * never removed, and they are recomputed only when getCachedSize is called with refresh set.
     */
    static HashMap<File, Long> fileSizeCache = new HashMap<File, Long>();
    /**
     * Number of regular files anywhere under a directory, not counting the directories themselves,
     * or 1 for a plain file. It is written together with the other two caches.
     */
    static HashMap<File, Integer> fileCountCache = new HashMap<File, Integer>();
    /**
     * For each directory, the entries whose names fail hasInvalidChars or hasEdgeSpaces.
     * getFileList returns the stored ArrayList itself, so a caller that modifies the list changes
     * the cache.
     */
    static HashMap<File, ArrayList<File>> fileListCache = new HashMap<File, ArrayList<File>>();
    /**
     * Platform ops
     */
    static PlatformOps platform = new DefaultPlatform();
    public static final int MAX_BYTES = 1024000000;

    public static final int MAX_SAMPLE_BYTES = 15000;
    /**
     * Set in the static initializer. It is true when File.equals treats "A" and "a" as the same
     * path, which is how java.io.File compares paths on Windows.
     */
    public static final boolean CASE_INSENSITIVE_FS;
    /**
     * Set in the static initializer from the path string of new File("/"). On a Unix-like system
     * that string is "/" itself, so the flag is true there.
     */
    public static final boolean ROOT_ENDS_WITH_SEPARATOR;
    /**
     * The reflective handle that deleteOnExit invokes. It is null when the lookup threw, and
     * deleteOnExit then does nothing.
     */
    static final Method DELETE_ON_EXIT_METHOD;
    /**
     * Seeded from the clock in the static initializer, so its sequence differs from run to run.
     */
    static final Random RANDOM;

    /**
     * Returns a crc32 (checksum/U32) of a file, and returns as a long.
     */
    public static long crc32File(File file) throws NoSuchAlgorithmException, IOException {
        // Same 512-byte read loop as md5File, but feeding a java.util.zip.CRC32 instead of a
        // digest.
        CRC32 crc = new CRC32();
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 1024000);
        byte[] buf = new byte[BYTE_BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = in.read(buf)) != -1) {
            crc.update(buf, 0, bytesRead);
        }
        in.close();
        // getValue returns the unsigned 32-bit checksum widened to long, so the result lies
        // between 0 and 4,294,967,295 and is never negative.
        return crc.getValue();
    }

    public static String hashFile(File file) throws Exception {
        // A stride of 0 means hashFileRangeMonitored never calls setStride at all, whatever the
        // throttle level is.
        return hashFileWithMonitor(file, null, 0);
    }

    public static String hashFileThrottled(File file, int strideSize) throws Exception {
        // strideSize reaches the hasher only for the blocks during which
        // Throttle.current().level() is above zero. In unthrottled blocks the stride is set back
        // to 0.
        return hashFileWithMonitor(file, null, strideSize);
    }

    public static String hashFileWithMonitor(File file, TransferStatus state, int strideSize) throws Exception {
        // The length is read once here, so bytes appended while hashing are cut off by the
        // maxLength check. No monitor is consulted unless state is non-null.
        return hashFileRangeMonitored(file, 0, file.length(), state, strideSize);
    }

    /**
     * Returns a MD5 signature of a file, as a hex string.
     */
    public static String md5File(File file) throws NoSuchAlgorithmException, IOException {
        // "MD5" is one of the algorithms every Java platform must provide, so getInstance is not
        // expected to throw here. An exception from opening the file propagates unchanged.
        MessageDigest md = MessageDigest.getInstance("MD5");
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 1024000);
        byte[] buf = new byte[BYTE_BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = in.read(buf)) != -1) {
            md.update(buf, 0, bytesRead);
        }
        in.close();
        // The 16-byte digest becomes 32 uppercase hex characters through toHex.
        return toHex(md.digest());
    }

    public static byte[] md5FileBytes(File file) throws NoSuchAlgorithmException, IOException {
        // Same loop as md5File, but it returns the raw 16-byte digest. To compare it with md5File
        // output, convert it with toHex first.
        MessageDigest md = MessageDigest.getInstance("MD5");
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 1024000);
        byte[] buf = new byte[BYTE_BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = in.read(buf)) != -1) {
            md.update(buf, 0, bytesRead);
        }
        in.close();
        return md.digest();
    }

    /**
     * Hashes sampled blocks of a file with a ChunkHasher.
     */
    public static String hashFileSampled(File file) throws Exception {
        // Samples 10 bytes every 4,096,000 bytes. For a 10,000,000-byte file the reads start at 0,
        // 4,096,000 and 8,192,000; the read at 12,288,000 returns -1 and ends the loop.
        return hashFileSamples(file, 4 * 1024 * 1000, 10);
    }

    /**
     * Hashes a sample of {@code sampleSize} bytes at every {@code strideSize}
     * bytes of a file with a ChunkHasher.
     */
    public static String hashFileSamples(File file, int strideSize, int sampleSize)
            throws Exception {
        // Only the bytes at the sample offsets are read, so bytes between samples never reach the
        // hasher.
        ChunkHasher hasher = new ChunkHasher();
        FileChannel fc = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fc = fis.getChannel();
            // One buffer serves every sample. rewind moves the position back to 0 so the next
            // positional read fills the buffer from the start.
            ByteBuffer bb = ByteBuffer.allocate(sampleSize);
            int nRead = 0;
            long sampleCount = 0;
            // sampleCount is a long, so sampleCount++ * strideSize is computed in long and offsets
            // beyond 2 GB do not wrap. strideSize must be positive: with 0, every read is at
            // offset 0 and, for a non-empty file, never returns -1. An empty file ends the loop at
            // once, and the hasher sees no data.
            while ((nRead = fc.read(bb, sampleCount++ * strideSize)) != -1) {
                hasher.update(bb, sampleSize);
                bb.rewind();
            }
        } finally {
            // The finally block closes the channel and the stream even when a read throws.
            if (fc != null) {
                fc.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
        return toHex(hasher.result());
    }

    /**
     * Take a hash of a file range.
     *
     * @param file
     * @param start (byte offset)
     * @param end (length in bytes)
     * @return
     */
    public static String hashFileRange(File file, long start, long end) throws Exception {
        // end is passed on as a length, not an end offset. For example, hashFileRange(f, 4096,
        // 1024) hashes bytes 4096 to 5119.
        return hashFileRangeMonitored(file, start, end, null, 0);
    }

    public static String hashFileRangeThrottled(File file, long start, long end, int strideSize)
            throws Exception {
        // Same as hashFileRange, but with a stride that the hasher uses only while throttling is
        // active.
        return hashFileRangeMonitored(file, start, end, null, strideSize);
    }

    /**
     * Take a hash of a file up to a given size / stride size and using a transfer state monitor
     * (for throttling and aborts).
     *
     * @param file (file whose range is to be hashed)
     * @param start (byte offset)
     * @param maxLength (length in bytes)
     * @param state (file transfer status)
     * @param strideSize (used only while throttling is in effect)
     * @return
     */
    public static String hashFileRangeMonitored(File file, long start, long maxLength,
            TransferStatus state, int strideSize) throws Exception {
        // A fresh ChunkHasher per call, so concurrent calls share no hashing state.
        ChunkHasher hasher = new ChunkHasher();
        // The throttle is fetched once, but its level is read again for every block, so a change
        // of level partway through a file takes effect at the next 4 KB block.
        Throttle throttle = Throttle.current();
        int blockSize = 4 * 1024;
        // A negative start is clamped rather than rejected. maxLength is not clamped; a value
        // beyond the end simply stops at end of file.
        if (start < 0) {
            start = 0;
        }
        FileChannel fc = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fc = fis.getChannel();
            ByteBuffer bb = null;
            try {
                // The allocation is retried once after System.gc() if the first attempt throws an
                // Exception. An OutOfMemoryError is an Error, so it bypasses this catch and
                // reaches the outer Throwable handler.
                bb = ByteBuffer.allocate(blockSize);
            } catch (Exception x) {
                System.gc();
                bb = ByteBuffer.allocate(blockSize);
            }
            int nRead = 0;
            // sampleCount is the number of bytes seen so far, and start is the absolute file
            // position of the next read. Both advance by the number of bytes actually read.
            long sampleCount = 0;
            // Records the stride last given to the hasher, so setStride is called only when
            // throttling switches on or off, not on every block.
            int currentStrideSize = 0;
            // The read happens before the other two checks, so the final pass reads one block that
            // is never hashed. Hashing stops at end of file, once maxLength bytes are seen, or
            // when state asks to stop. A stop returns the hash of the bytes covered so far rather
            // than an error, so callers must check state themselves.
            while ((nRead = fc.read(bb, start)) != -1 && sampleCount < maxLength
                    && (state == null || !state.isStopRequested())) {
                if (throttle.level() > 0) {
                    if (currentStrideSize != strideSize) {
                        hasher.setStride(strideSize);
                        currentStrideSize = strideSize;
                    }
                } else {
                    if (currentStrideSize != 0) {
                        hasher.setStride(0);
                        currentStrideSize = 0;
                    }
                }
                // Trims the final block to the range. With maxLength 10,000 the first two blocks
                // add 4,096 bytes each. The third would reach 12,288, so only 10,000 - 8,192 =
                // 1,808 of its bytes are hashed, and the loop then ends.
                if (sampleCount + nRead <= maxLength) {
                    hasher.update(bb, nRead);
                } else {
                    long diff = maxLength - sampleCount;
                    hasher.update(bb, (int) diff);
                }
                sampleCount += nRead;
                // Advancing by nRead rather than by blockSize means a short read never skips
                // bytes.
                start += nRead;
                bb.rewind();
            }
        } catch (Throwable t) {
            // Every Throwable, Errors included, becomes a plain Exception carrying only the
            // ErrorUtils.describe text. The original is not attached as the cause.
            throw new Exception(ErrorUtils.describe(t));
        } finally {
            if (fc != null) {
                fc.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
        return toHex(hasher.result());
    }

    /**
     * Returns a MD5 digest of a byte array, as a bytes array.
     *
     * @param bytes the bytes that will be digested
     * @return a MD5 digest of a byte array, as a byte array
     * @throws java.security.NoSuchAlgorithmException
     */
    public static byte[] md5Bytes(byte[] bytes) throws NoSuchAlgorithmException {
        // A new MessageDigest is created per call, so no digest state is shared between callers.
        return MessageDigest.getInstance("MD5").digest(bytes);
    }

    /**
     * Returns a MD5 digest of a byte array, as a hex string.
     *
     * @param bytes the bytes that will be digested
     * @return a MD5 digest of a byte array, as an hexadecimal string
     * @throws java.security.NoSuchAlgorithmException
     */
    public static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
        return toHex(md5Bytes(bytes));
    }

    /**
     * Returns a MD5 digest of a ByteBuffer, as a hex string.
     */
    public static String md5Buffer(ByteBuffer bb) throws NoSuchAlgorithmException {
        // The relative gets start at the buffer's current position and read capacity() bytes. The
        // buffer must therefore be at position 0 with its limit equal to its capacity, or get
        // throws BufferUnderflowException. The buffer is left positioned at its end.
        MessageDigest md = MessageDigest.getInstance("MD5");
        int cap = bb.capacity();
        for (int i = 0; i < cap; i++) {
            md.update(bb.get());
        }
        return toHex(md.digest());
    }

    public static long getFileSize(File directory) {
        // Never refreshes: a directory's size stays the value from the first computeStats until
        // getCachedSize is called with refresh set.
        return getCachedSize(directory, false);
    }

    public static long getCachedSize(File directory, boolean refresh) {

        // A plain file is measured directly and never cached, so its size is always current.
        if (!isDirectory(directory)) {
            return directory.length();
        }

        // A cache miss and a refresh both recompute all three caches for this key, walking the
        // whole tree again.
        if (!fileSizeCache.containsKey(directory) || refresh) {
            computeStats(directory);
        }

        // computeStats always stores an entry under the same key before it returns, so this lookup
        // finds one.
        return (fileSizeCache.get(directory)).longValue();

    }

    /**
     * Returns if two canonical paths are comparable.
     *
     * @param ancestorf
     * @param descendantf
     * @return (true) indicates that descendantf lies under ancestorf, (false)
     * otherwise
     */
    public static boolean isAncestorOf(File ancestorf, File descendantf) {
        // Canonical paths resolve "." and "..", and symbolic links where the platform does, before
        // comparing, so two spellings of the same place compare equal.
        try {
            if (!isDirectory(ancestorf)) {
                return false;
            }
            // Backslashes become '/' so Windows and Unix paths compare the same way. A trailing
            // '/' on directories keeps "/data/ab" from counting as being under "/data/a".
            String ancestor = ancestorf.getCanonicalPath().replace('\\', '/');
            if (isDirectory(ancestorf) && !ancestor.endsWith("/")) {
                ancestor += "/";
            }

            String descendant = descendantf.getCanonicalPath().replace('\\', '/');
            if (isDirectory(descendantf) && !descendant.endsWith("/")) {
                descendant += "/";
            }
            // A longer ancestor cannot be a prefix. This check also keeps the substring below
            // within range.
            if (ancestor.length() > descendant.length()) {
                return false;
            }
            // Windows and Mac compare the prefix ignoring case, and other systems compare it
            // exactly. A directory counts as its own ancestor, because equal paths pass both
            // tests.
            if (OsInfo.isWindows() || OsInfo.isMac()) {
                String subpath = descendant.substring(0, ancestor.length());
                if (ancestor.equalsIgnoreCase(subpath)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (!descendant.startsWith(ancestor)) {
                    return false;
                }
            }
        } catch (IOException x) {
            // An IOException from canonicalization is printed and treated as "not an ancestor".
            x.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean isWritableByPlatform(File f) {
        return platform.isWritable(f);
    }

    public static boolean isDirectory(Object f) {
        // Accepts either a java.io.File, checked through the platform delegate, or a FileEntry.
        // Any other type throws ClassCastException, and null reaches the FileEntry branch and
        // throws NullPointerException.
        if (f instanceof File) {
            return platform.isDirectory((File) f);
        } else {
            return ((FileEntry) f).isDirectory();
        }
    }

    public static boolean isReadableByPlatform(File f) {
        return platform.isReadable(f);
    }

    public static boolean isLockFree(File file) {
        return platform.isLockFree(file);
    }

    public static int countEntries(File dir, boolean usePlatform) {
        // Starts at 1, so when dir.list() returns null (for a non-directory or an I/O error) the
        // result is 1 rather than 0. An empty directory gives 0.
        int entryCount = 1;
        if (usePlatform) {
            entryCount = platform.countEntries(dir);
        } else {
            String[] names = dir.list();
            if (names != null) {
                entryCount = names.length;
            }
        }
        return entryCount;
    }

    public static List<File> getFileList(File d) {
        // Only a missing entry triggers computeStats. This method never refreshes, and the list
        // returned is the cached instance.
        if (!fileListCache.containsKey(d)) {
            computeStats(d);
        }
        return fileListCache.get(d);
    }

    public static int getFileCount(File d) {
        // For a plain file the count is 1. For a directory it is the number of regular files
        // anywhere below it.
        if (!fileCountCache.containsKey(d)) {
            computeStats(d);
        }
        return (fileCountCache.get(d)).intValue();
    }

    public static String commonParentPath(List<String> list) {
        // An empty list returns "" before the separator is looked up.
        if (list.size() == 0) {
            return "";
        }
        String commonParent = "";
        String fileSeparator = System.getProperty("file.separator");
        String setPath = list.get(0).toString();
        int indx;
        try {
            // The starting candidate is the first path minus its last component. If the first path
            // has no separator, substring throws and the method returns a single backslash.
            commonParent = setPath.substring(0, setPath.lastIndexOf(fileSeparator));
            indx = 1;
        } catch (Exception e) {
            return "\\";
        }
        // Each further path shortens the candidate one component at a time until the path starts
        // with it. For "/a/b/c.txt" and "/a/d/e.txt", the candidate starts as "/a/b", fails for
        // the second path and becomes "/a".
        for (int i = indx; i < list.size(); i++) {
            String path = list.get(i).toString();
            if (!path.startsWith(commonParent)) {
                while (!path.startsWith(commonParent)) {
                    try {
                        // When the candidate has no separator left, lastIndexOf returns -1,
                        // substring throws, and a single backslash is returned.
                        commonParent = commonParent.substring(0, commonParent
                                .lastIndexOf(fileSeparator));
                    } catch (Exception e) {
                        return "\\";
                    }
                }
            }
            // An empty candidate is a prefix of every path, so nothing further can change it. For
            // "/x/f" and "/y/g" the result is "".
            if (commonParent.equals("")) {
                break;
            }
        }
        // On Windows a two-character result such as "C:" is a bare drive, so a backslash is
        // appended to give "C:\".
        if (fileSeparator.equals("\\")) {
            int lastSlashIdx = commonParent.length();
            if (lastSlashIdx == 2) {
                commonParent = commonParent + "\\";
            }
        }
        return commonParent;
    }

    public static String replaceAll(String s, String needle, String replacement) {
        int idx = 0;
        String result = "";
        // adjust is how much each replacement shortens the string. Subtracting it from idx leaves
        // idx just after the inserted text, so a replacement that contains the needle is not
        // scanned again.
        int adjust = needle.length() - replacement.length();
        // Worked example: s "a__b", needle "__", replacement "*". The match at 1 gives s "a*b" and
        // idx 3 - 1 = 2; the next search finds nothing, so "a*b" is returned. An empty needle
        // together with an empty replacement never advances idx, and the loop never ends.
        while ((idx = s.indexOf(needle, idx)) != -1) {
            result = result + s.substring(0, idx);
            result += replacement;
            idx += needle.length();
            s = result + s.substring(idx, s.length());
            idx -= adjust;
            result = "";
        }
        return s;
    }

    /**
     * Changes ownership of a file to this owner.
     *
     * @param f
     * @param owner
     * @return
     */
    public static boolean chownFile(File f, String owner) {
        // Windows and Solaris return false without running anything.
        if (OsInfo.isWindows() || OsInfo.isSolaris()) {
            return false;
        }
        List<String> args = new ArrayList<String>();
        args.add("chown");
        // String.valueOf turns a null owner into the text "null", which chown then receives as the
        // owner name.
        args.add(String.valueOf(owner).trim());
        args.add(f.getAbsolutePath());
        String[] cmd = new String[args.size()];
        for (int i = 0; i < args.size(); i++) {
            cmd[i] = args.get(i);
        }
        Process p = null;
        boolean owned = true;
        try {
            // The command runs from an argument array without a shell, so spaces or shell
            // characters in the owner or path are passed literally.
            p = Runtime.getRuntime().exec(cmd);
            InputStream is = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String buff = null;
            int exit = 0;
            try {
                // Waits for the exit code before reading any output. An interrupt is logged and
                // leaves exit at 0, so the result then depends on stdout alone.
                exit = p.waitFor();
            } catch (InterruptedException ex) {
                Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
            // A non-blank first line on stdout or a nonzero exit code counts as failure. stderr is
            // never read.
            if (((buff = reader.readLine()) != null && buff.trim().length() != 0)
                    || exit != 0) {
                owned = false;
            }
            if (!owned && buff != null) {
                // Only the first output line is echoed.
                System.out.println(buff);
            }
        } catch (IOException e) {
            owned = false;
        } finally {
            // All three process streams are closed, each in its own try, so a failure on one does
            // not stop the others from closing.
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception ex) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception ex) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception ex) {
                }
            }
        }
        return owned;
    }

    /**
     * Applies an ACL string onto a specified file object.
     *
     * @param f
     * @param aList
     * @return result of the last command run
     */
    public static boolean applyAcl(File f, String aList) {
        // Windows and Solaris return false without running anything.
        if (OsInfo.isWindows() || OsInfo.isSolaris()) {
            return false;
        }
        // aList uses the "mode|entry|entry" form built by buildAclString. At least one token is
        // required, since an empty list makes get(0) throw IndexOutOfBoundsException.
        List<String> aclEntries = parseAclList(aList);
        // The first token is the four-digit octal mode from parseLsPermissions, such as "1755",
        // and is passed straight to chmod.
        String mode = aclEntries.get(0);
        List<String> chmodArgs = new ArrayList<String>();
        chmodArgs.add("chmod");
        chmodArgs.add(mode);
        chmodArgs.add(f.getAbsolutePath());
        String[] cmdMan = new String[chmodArgs.size()];
        for (int i = 0; i < chmodArgs.size(); i++) {
            cmdMan[i] = chmodArgs.get(i);
        }
        Process p = null;
        boolean ok = true;
        try {
            // Unlike chownFile, this does not wait for chmod to finish; success is judged only by
            // whether the first stdout line is blank.
            p = Runtime.getRuntime().exec(cmdMan);
            InputStream is = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String buff = null;
            if ((buff = reader.readLine()) != null && buff.trim().length() != 0) {
                ok = false;
            }
        } catch (IOException e) {
            ok = false;
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception ex) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception ex) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception ex) {
                }
            }
        }
        // Each remaining token is a URL-decoded ACL entry, applied by its own "chmod +a" run.
        for (int i = 1; i < aclEntries.size(); i++) {
            List<String> aclArgs = new ArrayList<String>();
            aclArgs.add("chmod");
            aclArgs.add("+a");
            aclArgs.add(aclEntries.get(i));
            aclArgs.add(f.getAbsolutePath());
            String[] cmd2 = new String[aclArgs.size()];
            for (int j = 0; j < aclArgs.size(); j++) {
                cmd2[j] = aclArgs.get(j);
            }
            try {
                // p is reused, so the finally block below closes the streams of the process just
                // started.
                p = Runtime.getRuntime().exec(cmd2);
                InputStream is = p.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String buff = null;
                // ok is overwritten for every entry, so a failed mode change followed by one entry
                // that succeeds still returns true.
                if ((buff = reader.readLine()) != null && buff.trim().length() != 0) {
                    ok = false;
                } else {
                    ok = true;
                }
            } catch (IOException e) {
                ok = false;
            } finally {
                if (p != null) {
                    try {
                        p.getErrorStream().close();
                    } catch (Exception ex) {
                    }
                    try {
                        p.getInputStream().close();
                    } catch (Exception ex) {
                    }
                    try {
                        p.getOutputStream().close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Sanitize a file name (if necessary) to be compatible with NT
     * filesystems.
     *
     * @param name
     * @return
     */
    public static String sanitizeFileName(String name) {
        // Only Windows changes the name: each of \ ? : * < > " | becomes '_', so "a:b?.txt" gives
        // "a_b_.txt". '/' is left in place, and a null name throws only on Windows.
        if (OsInfo.isWindows()) {
            name = name.replace('\\', '_');
            name = name.replace('?', '_');
            name = name.replace(':', '_');
            name = name.replace('*', '_');
            name = name.replace('<', '_');
            name = name.replace('>', '_');
            name = name.replace('"', '_');
            name = name.replace('|', '_');
        }
        return name;
    }

    /**
     * Retrieves the owner and group for a specified path.
     *
     * @param file
     * @return String (owner:group)
     */
    public static String getOwnerGroup(File file) {
        // Windows and Solaris return null without running ls.
        if (OsInfo.isWindows() || OsInfo.isSolaris()) {
            return null;
        }
        String apath = file.getAbsolutePath();
        // "ls -ld" makes a directory report its own entry rather than its contents. Only the first
        // output line is read.
        String[] cmd = new String[]{"ls", "-ld", apath};
        String buff = null;
        BufferedReader reader = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            InputStream is = p.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            buff = reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception ex) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception ex) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception ex) {
                }
            }
        }
        // Blank output, or a line starting with "ls" such as an error message from ls, gives null.
        if (buff == null || buff.trim().length() == 0
                || buff.trim().toLowerCase().startsWith("ls")) {
            return null;
        }
        // Fields are split on tabs and spaces. In "-rw-r--r-- 1 root wheel 12 ...", fields 2 and 3
        // give "root:wheel". A line with fewer than four fields throws
        // ArrayIndexOutOfBoundsException.
        StringTokenizer st = new StringTokenizer(buff, "\t ");
        String[] parts = new String[st.countTokens()];
        int idx = 0;
        while (st.hasMoreTokens()) {
            parts[idx++] = st.nextToken();
        }
        return parts[2] + ":" + parts[3];
    }

    /**
     * Splits up an ACL list into pieces.
     *
     * @param name (String ACL list)
     * @return LinkedList
     */
    static List<String> parseAclList(String name) {
        // Tokens are split on '|' and each is URL-decoded, reversing the encoding applied in
        // buildAclString. StringTokenizer skips empty tokens, so "0755||x" yields two items.
        // URLDecoder.decode(String) uses the platform default charset.
        List<String> lister = new LinkedList<String>();
        StringTokenizer st = new StringTokenizer(name, "|");
        while (st.hasMoreTokens()) {
            lister.add(URLDecoder.decode(st.nextToken()));
        }
        return lister;
    }

    /**
     * Builds a acl string for a file that contains chmod permissions and groups
     *
     * @param aclList
     * @return
     */
    public static String buildAclString(List<String> aclList) {
        // The first element, the mode, is copied as is. An empty list throws
        // IndexOutOfBoundsException.
        String rStr = "" + aclList.get(0);
        for (int i = 1; i < aclList.size(); i++) {
            String rName = aclList.get(i);
            try {
                // Only lines that contain ':' are kept, and only the text after the first ':' is
                // used, trimmed and URL-encoded so that a '|' inside it cannot split the entry.
                // The ls line "0: group:staff allow read" becomes "group%3Astaff+allow+read".
                if (rName.indexOf(":") != -1) {
                    rStr += "|" + URLEncoder.encode(rName.substring(rName.indexOf(":") + 1).trim());
                }
            } catch (Exception ex) {
                System.out.println("problem parsing ACL: " + rName);
            }
        }
        return rStr;
    }

    public static String getPermissionString(File file) {
        if (OsInfo.isWindows() || OsInfo.isSolaris()) {
            return null;
        }
        String path = "";
        String apath = file.getAbsolutePath();
        // on Mac, -e also lists the ACL entries
        String[] cmd = new String[]{"ls", OsInfo.isMac() ? "-led" : "-ld", apath};
        String buff = "";
        BufferedReader reader = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            InputStream is = p.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            // Every output line is kept and joined with "\n", so the ACL lines that follow the
            // mode line on Mac reach parseLsPermissions.
            while ((buff = reader.readLine()) != null) {
                path += buff + "\n";
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception ex) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception ex) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception ex) {
                }
            }
        }
        return parseLsPermissions(path);
    }

    /**
     * Parses the output of ls -ld on a file and builds the ACL string: the
     * octal mode (prefixed by the sticky bit) from the first line, followed by
     * the ACL entries of any following lines.
     *
     * @param pString
     * @return
     */
    static String parseLsPermissions(String pString) {
        // Empty output, or output starting with "ls", gives no result.
        if (pString == null || pString.trim().length() == 0 || pString.trim().toLowerCase().startsWith("ls")) {
            return null;
        }
        StringTokenizer pList = new StringTokenizer(pString, "\n");
        // The first line carries the mode. Every later line is collected as a possible ACL entry,
        // and buildAclString later keeps only those containing ':'.
        String oLine = pList.nextToken();
        List<String> receiver = new LinkedList<String>();
        while (pList.hasMoreTokens()) {
            receiver.add(pList.nextToken());
        }
        oLine = oLine.trim();
        // Characters 1 to 9 are the three rwx triads. Index 0 (the file type) and any marker after
        // the ninth permission character are skipped.
        String manString = oLine.substring(1, 10);
        String accessBits = "";
        boolean sticky = false;
        // Each triad adds 4 for r, 2 for w, and 1 for x, lowercase s or lowercase t. Lowercase t
        // and uppercase T also set the sticky flag, while uppercase S adds nothing. For
        // "drwxr-xr-t" the triads give 7, 5 and 5, the sticky flag is set, and the result is
        // "1755".
        for (int i = 0; i < 3; i++) {
            int res = 0;
            for (int j = 0; j < 3; j++) {
                String sub = manString.substring(i * 3 + j, i * 3 + j + 1);
                if (sub.equalsIgnoreCase("r")) {
                    res += 4;
                } else if (sub.equalsIgnoreCase("w")) {
                    res += 2;
                } else if (sub.equalsIgnoreCase("x") || sub.equals("s")) {
                    res += 1;
                } else if (sub.equals("t")) {
                    res += 1;
                    sticky = true;
                } else if (sub.equals("T")) {
                    sticky = true;
                }
            }
            accessBits += String.valueOf(res).trim();
        }
        // The leading digit is only ever 0 or 1, because setuid and setgid never reach it, so the
        // mode always has four digits.
        if (sticky) {
            accessBits = "1" + accessBits;
        } else {
            accessBits = "0" + accessBits;
        }
        receiver.add(0, accessBits);
        return buildAclString(receiver);
    }

    /**
     * A null file counts as invalid. Only the last name component is checked, against the fifteen
     * characters listed below, which include control characters and the NTFS-reserved set.
     */
    public static boolean hasInvalidChars(File file) {
        if (file == null) {
            return true;
        }
        char[] invalidChars = new char[]{'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>',
            '|', '"', ':'}; // NTFS ILLEGAL FILE CHARS + RESTS
        String name = file.getName();
        for (char c : invalidChars) {
            if (name.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the ASCII space counts; a leading or trailing tab does not.
     */
    public static boolean hasEdgeSpaces(File file) {
        if (file.getName().startsWith(" ")) {
            return true;
        }
        if (file.getName().endsWith(" ")) {
            return true;
        }
        return false;
    }

    /**
     * An explicit stack replaces recursion, so deep trees cannot overflow the call stack. Each
     * directory is listed twice, once per filter, and its files are summed before its
     * subdirectories are pushed.
     */
    private static void computeStats(File directory) {
        long fileSize;
        int count;
        ArrayList<File> dlist = new ArrayList<File>();

        if (isDirectory(directory)) {

            fileSize = 0;
            count = 0;

            Stack<File> dirStack = new Stack<File>();
            dirStack.push(directory); // prime

            while (!dirStack.isEmpty()) {

                File leaf = dirStack.pop();

                // The root is popped first, so a badly named root also lands in the list.
                // Directories pushed later are checked the same way when they are popped.
                if (hasInvalidChars(leaf) || hasEdgeSpaces(leaf)) {
                    dlist.add(leaf);
                }

                // flat file listing
                File[] files = leaf.listFiles(FILE_ONLY_FILTER);
                if (files != null) {

                    // Only regular files add to the count and the size; directories add nothing to
                    // either.
                    count += files.length;

                    for (int i = 0; i < files.length; i++) {
                        fileSize += files[i].length();
                        if (hasInvalidChars(files[i]) || hasEdgeSpaces(files[i])) {
                            dlist.add(files[i]);
                        }
                    }
                }

                // get the directories
                File[] dirs = leaf.listFiles(DIRECTORY_FILTER);
                if (dirs != null) {
                    // push any directories we find
                    for (int i = 0; i < dirs.length; i++) {
                        // Subdirectories are pushed in listing order and popped in reverse, which
                        // affects only the order of the flagged list.
                        dirStack.push(dirs[i]);
                    }
                }
            }
        } else {

            // A plain file is treated as a one-file tree: count 1, size equal to its own length.
            fileSize = directory.length();
            count = 1;

            if (hasInvalidChars(directory) || hasEdgeSpaces(directory)) {
                dlist.add(directory);
            }

        }

        // All three caches are written under the same key at the end, so a hit in any one of them
        // means the other two are present as well.
        fileCountCache.put(directory, new Integer(count));
        fileSizeCache.put(directory, new Long(fileSize));
        fileListCache.put(directory, dlist);
    }

    public static boolean deleteTree(File item) {
        // Passes the pattern "*" to deleteMatching; whether each name matches it is decided by
        // TextTools.matchesWildcard.
        return deleteMatching(item, "*");
    }

    public static boolean deleteMatching(File item, String pattern) {
        // Children are handled first, so a matching directory has already been emptied when its
        // own delete runs. Once a directory's name matches, its subtree is passed "*" and removed;
        // otherwise the original pattern is passed down, so matches are searched for deeper.
        if (true == isDirectory(item)) {
            // get all children
            File[] items = item.listFiles();
            boolean success = true;
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    // A failed child sets the result to false, but the walk continues.
                    if (!deleteMatching(items[i], TextTools.matchesWildcard(item.getName(), pattern) ? "*" : pattern))
                        success = false;
                }
            }
            // the directory itself is only removed when its name matches the pattern
            if (TextTools.matchesWildcard(item.getName(), pattern) && !item.delete())
                success = false;

            return success;
        } else {
            // A file that does not match counts as success; a matching file succeeds only if
            // delete does.
            return !TextTools.matchesWildcard(item.getName(), pattern) || item.delete();
        }
    }

    public static boolean deleteTempFiles(File item) {
        return deleteMatching(item, ".fctmp.*");
    }

    public static boolean cleanTempDirectory() {

        File tmp = new File(System.getProperty("java.io.tmpdir"));

        // The temporary directory itself survives unless its own name matches the pattern; only
        // matching entries inside it are removed.
        return deleteMatching(tmp, ".fctmp.*");
    }

    public static boolean deleteAll(File[] files) {
        boolean allSuccess = true;
        // Every tree is attempted even after a failure, and the result is true only if all
        // succeed. A null array throws NullPointerException.
        for (int f = 0; f < files.length; f++)
            if (!deleteTree(files[f]))
                allSuccess = false;

        return allSuccess;
    }

    public static boolean purgeDirectory(File dir, boolean delRoot) {
        boolean success = true;
        // delRoot applies only to the top call; every child is purged with true.
        if (isDirectory(dir)) {
            File[] children = dir.listFiles();
            for (int i = 0; i < children.length; i++) {
                if (!purgeDirectory(children[i], true))
                    success = false;
            }
        } else {
            return true;
        }

        if (delRoot) {
            if (!dir.delete())
                success = false;
        }
        return success;
    }

    public static String relativePath(File target, File to) {
        String absolutePath = target.getAbsolutePath();
        String relPath;

        // The prefix test compares strings, not path components. For target "/data/in/a.txt" and
        // to "/data", the remainder "/in/a.txt" loses its leading '/' and becomes "in/a.txt". A
        // target outside to comes back as its full absolute path.
        if (absolutePath.startsWith(to.getAbsolutePath())) {
            relPath = absolutePath.substring(to.getAbsolutePath().length());
            relPath = relPath.replace('\\', '/');
            if (relPath.startsWith("/")) {
                relPath = relPath.substring(1);
            }
        } else {
            relPath = target.getAbsolutePath();
        }

        // Directories get a trailing '/', which is how the entry lines mark them.
        if (isDirectory(target)) {
            relPath += "/";
        }

        // trim also strips spaces at either end of the relative path, so a name flagged by
        // hasEdgeSpaces can lose them here.
        return relPath.trim();
    }

    public static String[] listRelativeEntries(File root, boolean includes)
    {
        // dirsIncluded false keeps only root itself out. Subdirectories still appear, because
        // collectFilesLogged recurses into them with includes set.
        return listEntries(root, includes, false);
    }

    public static String[] listEntries(File root, boolean includes, boolean dirsIncluded)
    {
        List<File> rList = new ArrayList<File>();
        // dirsIncluded is passed to collectFiles as its includes argument.
        FileUtils.collectFiles(root, null, dirsIncluded, rList);
        String[] entries = new String[rList.size()];
        for (int j = 0; j < rList.size(); j++) {
            File k = rList.get(j);
            String relPath = relativePath(k, root);
            // Each entry is "relative path|lastModified|length", with lastModified in full
            // milliseconds, unlike the rounded values from listFilteredEntries and streamEntries.
            entries[j] = relPath + "|" + k.lastModified() + "|" + k.length();
        }
        return entries;
    }

    public static String[] listFilteredEntries(File root, FileFilter filter, boolean includes,
            boolean dirsIncluded) {
        List<File> rList = new ArrayList<File>();
        FileUtils.collectFiles(root, filter, dirsIncluded, rList);

        LOG.info("Found " + rList.size() + " file objects.");

        String[] entries = new String[rList.size()];
        for (int i = 0; i < rList.size(); i++) {
            File u = rList.get(i);
            String relPath = relativePath(u, root);
            long lastmod = u.lastModified();
            // Drops the milliseconds: 1,234,567,891,234 becomes 1,234,567,891,000, so two
            // timestamps within the same whole second give the same text.
            lastmod -= lastmod % 1000;
            entries[i] = relPath + "|" + lastmod + "|" + u.length();
            // Logs every logListingInterval entries, skipping the first.
            if (i != 0 && i % logListingInterval == 0) {
                LOG.info("Generating relative path (" + i + " of " + rList.size() + ")");
            }
        }
        return entries;
    }

    public static int streamEntries(final File root, FileFilter filter, boolean includes,
            boolean dirsIncluded, final PrintWriter out) {
        // The anonymous visitor holds the count and writes each entry as soon as the walk reaches
        // it, so nothing is gathered in memory.
        EntryVisitor visitor = new EntryVisitor() {

            int count = 0;

            public int getCount() {
                return count;
            }

            @Override
            public void visit(File file) {
                count++;
                String rString = FileUtils.relativePath(file, root);
                long lastModDate = file.lastModified();
                long lastModFloor = lastModDate - (lastModDate % 1000);
                // A name of "Icon" followed by a carriage return, as macOS uses for custom folder
                // icons, would break the CRLF line framing, so the '\r' is written as '?'.
                if (file.getName().equals("Icon\r")) {
                    rString = rString.replace("\r", "?");
                }
                out.print(rString + "|" + lastModFloor + "|" + file.length());
                out.print("\r\n");
                // Flushing after every entry sends each line out immediately instead of waiting
                // for the writer's buffer to fill.
                out.flush();
                if (count != 0 && count % logListingInterval == 0) {
                    LOG.info("Streamed " + count + " files sofar.");
                }
            }
        };
        // dirsIncluded acts as includes for the root only, as in collectFilesLogged.
        visitEntries(root, filter, dirsIncluded, visitor);
        // Returns the number of entries written.
        return visitor.getCount();
    }

    public static List<File> listAllFiles(File directory) {

        // Goes through listFilesRecursively, so the result is a FileQueue, or null if creating one
        // throws IOException.
        return listFilesRecursively(directory, null);
    }

    public static List<File> listFilesFlat(File directory) {

        // Despite the name, the listing is recursive: collectFiles descends into every
        // subdirectory and adds the subdirectories themselves. Only the root directory is left
        // out.
        return listFilesWithFilter(directory, null);
    }

    public static List<File> listFilesWithFilter(File directory, FileFilter filter) {

        List<File> rList = new ArrayList<File>();
        // includes false keeps only the root directory out; a plain-file root is returned as a
        // one-element list.
        collectFiles(directory, filter, false, rList);
        return rList;
    }

    public static List<File> listFilesRecursively(File directory, FileFilter filter) {

        // FileQueue serves as the List here. Its constructor can throw IOException, in which case
        // the error is logged and null is returned.
        FileQueue rList = null;
        try {
            rList = new FileQueue<File>();
            collectFiles(directory, filter, false, rList);
        } catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rList;
    }

    public static List<File> expandFiles(List<File> fileList) {

        return listFilesIn(fileList, null);
    }

    public static List<File> listFilesIn(List<File> directories, FileFilter filter) {

        List<File> rList = new ArrayList<File>();
        for (int j = 0; j < directories.size(); j++) {
            // Results are concatenated in input order with no de-duplication, so overlapping
            // directories list shared files twice.
            rList.addAll(listFilesWithFilter(directories.get(j), filter));
        }
        return rList;
    }

    public static List<File> listFilesQueue(List<File> directories) {
        return listFilesQueue(directories, null);
    }

    public static FileQueue<File> listFilesQueue(List<File> directories, FileFilter filter) {
        try {
            FileQueue<File> rList = new FileQueue<File>();
            FileQueue<File> temp = null;
            for (int j = 0; j < directories.size(); j++) {
                // The cast relies on listFilesRecursively returning a FileQueue. Each
                // per-directory queue is copied into rList and then closed.
                temp = (FileQueue<File>) listFilesRecursively(directories.get(j), filter);
                rList.addAll(temp);
                temp.close();
            }
            return rList;
        } catch (IOException ex) {
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
            // Any IOException ends the whole call with null, discarding the directories already
            // gathered.
            return null;
        }
    }

    public static List<File> listFilesOf(File[] files) {
        List<File> rList = new ArrayList<File>();
        for (int j = 0; j < files.length; j++) {
            // Each element goes through listFilesFlat, so a directory contributes its whole
            // subtree and a file contributes only itself.
            rList.addAll(listFilesFlat(files[j]));
        }
        return rList;
    }

    /*
     * Adds any children files under the given root
     * directory to the List.
     *
     * If root is a file then the file is added to the list.
     */
    public static void collectFiles(File root, FileFilter fileFilter, boolean includes, List<File> fileList) {
        // Progress is logged to LOG.
        collectFilesLogged(root, fileFilter, includes, fileList, LOG);
    }

    public static void collectFilesLogged(File root, FileFilter fileFilter, boolean includes,
            List<File> fileList, Logger logger) {

        try {
            // With a filter, root must pass it and must exist. With no filter, root is taken as
            // given, so a missing root that the platform does not report as a directory is added
            // as if it were a file.
            if (fileFilter == null || fileFilter != null && fileFilter.accept(root) && root.exists()) {

                // includes decides only for the root. Subdirectories are recursed with includes
                // set, so they always appear, each before its own contents.
                if ((isDirectory(root) && includes) || !isDirectory(root)) {
                    fileList.add(root);

                    // The size check runs after every add, so progress is logged each time the
                    // list size reaches a multiple of logListingInterval.
                    if (fileList.size() % logListingInterval == 0) {
                        logger.info("File array size:  " + fileList.size());
                    }
                }

                if (isDirectory(root)) {

                    // The filter also applies to the listing, so a rejected subdirectory hides its
                    // entire subtree.
                    File[] files = root.listFiles(fileFilter);
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            if (isDirectory(files[i])) {
                                collectFilesLogged(files[i], fileFilter, true, fileList, logger);
                            } else {
                                fileList.add(files[i]);
                                if (fileList.size() % logListingInterval == 0) {
                                    logger.info("File array size:  " + fileList.size());
                                }
                            }
                        }
                    } else {
                        // A null listing, for example from an unreadable directory, is printed and
                        // the walk goes on.
                        System.out.println("Listing null for " + root.getAbsolutePath());
                    }
                }
            }
        } catch (Exception x) {
            // An exception ends the walk here, but the entries already added are kept.
            x.printStackTrace();
        }
    }

    /**
     * Visitor interface (called during filesystem traversal).
     *
     */
    interface EntryVisitor {

        /**
         * Called on first visit.
         *
         * @param file
         */
        void visit(File file);

        /**
         * Returns the number of visited entries.
         */
        int getCount();
    }

    /*
     * Visits any children files under the given root
     * directory.
     *
     * If root is a file then the file is visited.
     */
    private static void visitEntries(File root, FileFilter fileFilter, boolean includes,
            EntryVisitor visitor) {
        // Walks in the same order and with the same root rule as collectFilesLogged, but hands
        // each entry to the visitor instead of a list. An exception ends the walk without any
        // output.
        try {
            if (fileFilter == null
                    || (fileFilter != null && fileFilter.accept(root) && root.exists())) {
                if ((isDirectory(root) && includes) || !isDirectory(root)) {
                    visitor.visit(root);
                }
                if (isDirectory(root)) {
                    File[] files = root.listFiles(fileFilter);
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            if (isDirectory(files[i])) {
                                visitEntries(files[i], fileFilter, true, visitor);
                            } else {

                                visitor.visit(files[i]);
                            }
                        }
                    } else {
                        System.out.println("Listing null for " + root.getAbsolutePath());
                    }
                }
            }
        } catch (Exception x) {
        }
    }

    public static File restoreSourcePath(File tx, File destination) {
        // Undoes a flattened name: "__" stands for '_' and a single '_' for '/'. The '*'
        // placeholder keeps the two apart, so any '*' already in the name also becomes '_'.
        String outString = replaceAll(tx.getName(), "__", "*").replace('_', '/').replace('*',
                '_');
        // Keeps the text after ".doctera", minus the last four characters. For
        // "my__dir_f.doctera_out_sub.tmp" the decoded name is "my_dir/f.doctera/out/sub.tmp", this
        // step gives "/out/sub", and the result is destination/out/sub.
        outString = outString.substring(outString.indexOf(".doctera") + 8, outString.length() - 4);
        // Collapses any "//" left by the decoding into a single '/'.
        outString = replaceAll(outString, "//", "/");
        File output = new File(destination, outString);
        return output;
    }

    public static File restoreOriginalPath(File tx, File destination) {
        String outString = replaceAll(tx.getName(), "__", "*").replace('_', '/').replace('*',
                '_');
        // The part before the marker is the original path.
        String mpath = outString.substring(0, outString.indexOf(".doctera"));
        if (mpath.endsWith("/")) {
            String uBit = mpath.substring(0, mpath.lastIndexOf("/"));
            uBit = uBit.substring(uBit.lastIndexOf("/") + 1);
            uBit += "/";
        }
        // The result is the part after the marker, then '/', then the part before it. With the
        // name from restoreSourcePath's example, that gives "/out/sub/my_dir/f", resolved under
        // destination.
        String newForm = outString.substring(outString.indexOf(".doctera") + 8, outString.length() - 4);
        newForm += "/" + outString.substring(0, outString.indexOf(".doctera"));
        newForm = replaceAll(newForm, "//", "/");
        File output = new File(destination, newForm);
        return output;
    }

    public static LinkedList<File> collectLinkedFiles(File root, FileFilter fileFilter,
            boolean includes, boolean dirsIncluded) {

        LinkedList<File> fileList = new LinkedList<File>();

        try {
            // Same root test as collectFilesLogged, but a directory is added only when includes
            // holds and either dirsIncluded is set or something below it was added. With
            // dirsIncluded false, empty branches therefore disappear.
            if (fileFilter == null || (fileFilter != null && fileFilter.accept(root) && root.exists())) {
                if (isDirectory(root)) {

                    File[] files = root.listFiles(fileFilter);
                    if (files != null) {
                        if (files.length > 0) {
                            boolean added = false;
                            if (includes && dirsIncluded) {
                                // With both flags set, the directory goes in before any of its
                                // children.
                                fileList.add(root);
                                added = true;
                            }
                            for (int i = 0; i < files.length; i++) {
                                if (isDirectory(files[i])) {
                                    Collection children = collectLinkedFiles(files[i], fileFilter, true,
                                            dirsIncluded);
                                    // Otherwise the directory is inserted just before its first
                                    // contributing child. For a root containing an empty "a" and
                                    // "b/f.txt", with includes true and dirsIncluded false, "a"
                                    // adds nothing and the result is root, b, f.txt.
                                    if (!added && includes && children != null && children.size() > 0) {
                                        fileList.add(root);
                                        added = true;
                                    }
                                    fileList.addAll(children);
                                } else {
                                    if (!added && includes) {
                                        fileList.add(root);
                                        added = true;
                                    }
                                    fileList.add(files[i]);
                                }
                            }
                        } else {
                            // An empty directory appears only when both flags are set.
                            if (includes && dirsIncluded) {
                                fileList.add(root);
                            }
                        }
                    } else {
                        System.out.println("Listing null for " + root.getAbsolutePath());
                    }
                } else {
                    // A plain-file root is always added, whatever includes says.
                    fileList.add(root);
                }
            }
        } catch (Exception x) {
        }
        // Never null: exceptions are swallowed, and whatever was gathered is returned.
        return fileList;
    }

    /**
     * Returns a list of sorted files (simplest version).
     *
     * @param folder The folder whose children will be listed.
     */
    public static File[] listFilesSimple(File folder) {
        return listFilesOptional(folder, false);
    }

    /**
     * Returns a list of sorted files (optional directories).
     *
     * @param folder The folder whose children will be listed.
     */
    public static File[] listFilesOptional(File folder, boolean incDirs) {
        return listSortedFiles(folder, null, incDirs);
    }

    /**
     * Returns a list of sorted files.
     *
     * @param folder The folder whose children will be listed.
     * @param appFilter An optional child filter (if not null, it will be
     * applied recursively to each child in the list.
     * @param incDirs True if directories should be included in the final list.
     */
    public static File[] listSortedFiles(File folder, FileFilter appFilter, boolean incDirs) {
        // With the default order SORT_AS_IS no sort runs, so the result keeps collectFiles order.
        return listSortedFilesWith(folder, appFilter, incDirs, DEFAULT_SORT_ORDER);
    }

    /**
     * Returns a list of common looking strings (obtained using abs path) of a
     * set of files.
     *
     * @param folder
     * @return
     */
    public static String[] listNames(File folder) {
        return listNamesOptional(folder, false);
    }

    /**
     * Returns a list of common looking strings (obtained using abs path) of a
     * set of files.
     *
     * @param folder
     * @param incDirs
     * @return
     */
    public static String[] listNamesOptional(File folder, boolean incDirs) {
        return listNamesWith(folder, null, incDirs);
    }

    /**
     * Returns a list of common looking strings (obtained using abs path) of a
     * set of files.
     *
     * @param folder
     * @param appFilter
     * @param incDirs
     * @return
     */
    public static String[] listNamesWith(File folder, FileFilter appFilter, boolean incDirs) {
        return listAbsolutePaths(folder, appFilter, incDirs, DEFAULT_SORT_ORDER);
    }

    public static LinkedList<File> listFilesList(File folder) {
        return listFilesListOptional(folder, false);
    }

    public static LinkedList<File> listFilesListOptional(File folder, boolean incDirs) {
        // dirsIncluded is fixed to true, so with incDirs set every directory, empty or not, is
        // included.
        return collectLinkedFiles(folder, null, incDirs, true);
    }

    /**
     * Collects files into the specified list.
     *
     * @param folder (the root whose children will be collected)
     * @param appFilter (an optional filter used to accept/reject files --uses
     * logical AND while doing so)
     * @param incDirs (true if directory entries should be included in final
     * list)
     * @param order (order that list should be sorted in -- sort on add)
     * @param list (output list into which files are added)
     */
    public static void collectSorted(File folder, FileFilter appFilter, boolean incDirs, int order,
            List<File> list) {

        // Files are appended to list, and the sort below then covers everything in it, including
        // elements the caller added earlier.
        collectFiles(folder, appFilter, incDirs, list);

        // order holds a single value, so at most one of the four sorts runs; a date sort and a
        // name sort are never combined. Collections.sort is stable, so ties keep collection order.
        if (order != SORT_AS_IS) {
            // first sort by date if desired
            if (order == SORT_DATE_ASC) {
                Collections.sort(list, new DateComparator(true));
            } else if (order == SORT_DATE_DESC) {
                Collections.sort(list, new DateComparator(false));
            }

            // then sort by name if desired
            if (order == SORT_NAME_ASC) {
                Collections.sort(list, new NameComparator(true));
            } else if (order == SORT_NAME_DESC) {
                Collections.sort(list, new NameComparator(false));
            }
        }
    }

    /**
     * Returns a list of common looking strings (obtained using abs path) of a
     * set of files.
     *
     * @param folder
     * @param appFilter
     * @param incDirs (whether directories should be included in the final list)
     * @param sortOrder (not applied)
     * @return
     */
    public static String[] listAbsolutePaths(File folder, FileFilter appFilter, boolean incDirs,
            int sortOrder) {
        // Collects like listSortedFilesWith but returns getAbsolutePath strings in collection
        // order.
        List<File> list = new ArrayList<File>();
        collectFiles(folder, appFilter, incDirs, list);
        String[] fe = new String[list.size()];
        int i = 0;
        for (Iterator<File> it = list.iterator(); it.hasNext(); i++) {
            fe[i] = it.next().getAbsolutePath();
        }
        return fe;
    }

    /**
     * Returns a list of sorted files.
     *
     * @param folder
     * @param appFilter
     * @param incDirs
     * @param sortOrder
     * @return
     */
    public static File[] listSortedFilesWith(File folder, FileFilter appFilter, boolean incDirs,
            int sortOrder) {

        // collect files using user defined filter
        List<File> list = new ArrayList<File>();
        collectFiles(folder, appFilter, incDirs, list);
        File[] fe = new File[list.size()];
        int i = 0;
        for (Iterator<File> it = list.iterator(); it.hasNext(); i++) {
            fe[i] = it.next();
        }

        // As in collectSorted, at most one sort runs. Arrays.sort on objects is stable, so equal
        // keys keep collection order. An order outside 0 to 4 behaves like SORT_AS_IS.
        if (sortOrder != SORT_AS_IS) {
            // first sort by date if desired
            if (sortOrder == SORT_DATE_ASC) {
                Arrays.sort(fe, new DateComparator(true));
            } else if (sortOrder == SORT_DATE_DESC) {
                Arrays.sort(fe, new DateComparator(false));
            }

            // then sort by name if desired
            if (sortOrder == SORT_NAME_ASC) {
                Arrays.sort(fe, new NameComparator(true));
            } else if (sortOrder == SORT_NAME_DESC) {
                Arrays.sort(fe, new NameComparator(false));
            }
        }
        return fe;
    }

    public static LinkedList<File> flattenFiles(File[] directories) {
        LinkedList<File> list = new LinkedList<File>();
        for (int d = 0; d < directories.length; d++) {
            // Same as listFilesOf, but into a LinkedList.
            list.addAll(listFilesFlat(directories[d]));
        }
        return list;
    }

    public static LinkedList<File> listSortedLinked(File root, FileFilter appFilter, boolean incRoot,
            int sort, boolean dirsInc) {
        // Unlike the other sorted listings, this uses collectLinkedFiles, so directories appear
        // only under its rules for incRoot and dirsInc.
        LinkedList<File> fe = collectLinkedFiles(root, appFilter, incRoot, dirsInc);

        if (sort != SORT_AS_IS) {
            // first sort by date if desired
            if (sort == SORT_DATE_ASC) {
                Collections.sort(fe, new DateComparator(true));
            } else if (sort == SORT_DATE_DESC) {
                Collections.sort(fe, new DateComparator(false));
            }

            // then sort by name if desired
            if (sort == SORT_NAME_ASC) {
                Collections.sort(fe, new NameComparator(true));
            } else if (sort == SORT_NAME_DESC) {
                Collections.sort(fe, new NameComparator(false));
            }

        }
        return fe;
    }

    /**
     * Returns an uppercase octet.
     *
     * @param byteVal
     * @return
     */
    public static String toHexByte(byte byteVal) {
        byte[] tmp = new byte[1];
        tmp[0] = byteVal;
        return toHex(tmp);
    }

    /**
     * Returns an uppercase hex string.
     *
     * @param bytes
     * @return
     */
    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends negative bytes, and the mask keeps the low nibble. Byte 0xAF
            // (-81) gives -81 >> 4 = -6, & 0x0f = 10, 'A'; then -81 & 0x0f = 15, 'F'; so the
            // output is "AF".
            sb.append(HEX_DIGITS.charAt((bytes[i] >> 4) & 0x0f));
            sb.append(HEX_DIGITS.charAt(bytes[i] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Returns an byte array from an uppercase or lowercase hex string.
     *
     * @param hexString
     * @return
     */
    public static byte[] hexToBytes(String hexString) {
        // Case is folded first, so "0aFf" gives {0x0A, 0xFF}. An odd trailing character is
        // ignored, because the array holds length / 2 bytes.
        String val = hexString.toLowerCase();
        byte[] hex = new byte[val.length() / 2];
        int idx = 0;
        for (int i = 0; i < hex.length; i++) {
            int high = Character.digit(val.charAt(idx++), 16);
            int low = Character.digit(val.charAt(idx++), 16);
            hex[i] = (byte) ((high << 4) | low);
        }
        return hex;
    }

    /**
     * 16-bit rotating checksum over the bytes of a buffer.
     *
     * @param buffer
     * @param start
     * @param end
     * @return
     */
    public static short checksum16(ByteBuffer buffer, int start, int end) {
        // use short temporarily to detect 0x10000
        short ck = 0;

        // A rotate-right-and-add checksum over buffer positions start to end - 1. It uses absolute
        // gets, so the buffer's position is unchanged.
        for (int i = start; i < end; i++) {
            // Rotating right by one moves the low bit to the top. Starting from ck 0, byte 0x01
            // gives 1; next, 1 rotates to 0x8000 and byte 0x02 gives 0x8002.
            if ((ck & 0x0001) != 0) {
                ck = (short) (((ck & 0xffff) >>> 1) + 0x8000);
            } else {
                ck = (short) ((ck & 0xffff) >>> 1);
            }
            ck = (short) (ck + (buffer.get(i) & 0xff));
            ck &= 0xffff;
        }
        // The result is a signed short, so values from 0x8000 up come back negative; callers that
        // need 0 to 65,535 must mask with 0xffff.
        return ck;
    }

    public static String fingerprintFile(File file) {
        // Delegates entirely to ChunkHasher's whole-file sum, hex-encoded by ChunkHasher.hexOf.
        return ChunkHasher.hexOf(ChunkHasher.sumFile(file));
    }

    public static void deleteFile(String locFile) throws IOException {
        try {
            // The boolean from delete is not checked, so a missing or undeletable file is not
            // reported. Only a thrown Throwable, such as a SecurityException, becomes an
            // IOException.
            new File(locFile).delete();
        } catch (Throwable x) {
            throw toIOException(x);
        }
    }

    static {
        Method method = null;
        try {
            // Looked up reflectively; any failure leaves the handle null, and deleteOnExit then
            // does nothing.
            method = File.class.getMethod("deleteOnExit");
        } catch (Exception caught) {
            method = null;
        }
        DELETE_ON_EXIT_METHOD = method;
        String pref = System.getProperty("unlimited.fc.log_file_listing_growth");
        if (pref != null) {
            try {
                logListingInterval = Integer.parseInt(pref);
            } catch (Exception x) {
            }
        }
        CASE_INSENSITIVE_FS = (new File("A")).equals(new File("a")); // like windows FS?
        ROOT_ENDS_WITH_SEPARATOR = (new File("/")).getPath().endsWith(File.separator);
        RANDOM = new Random(System.currentTimeMillis());
    }

    public static void deleteOnExit(File file) {
        // Invocation errors are ignored, so the caller cannot tell whether the file was
        // registered.
        if (DELETE_ON_EXIT_METHOD != null) {
            try {
                DELETE_ON_EXIT_METHOD.invoke(file);
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean fileExists(String locFile) throws IOException {
        try {
            // A missing file just gives false; only a thrown Throwable, typically a
            // SecurityException, becomes an IOException.
            return new File(locFile).exists();
        } catch (Throwable x) {
            throw toIOException(x);
        }
    }

    public static void renameFile(String src, String target) throws IOException {
        try {
            // Nothing happens when src is missing. The target is deleted first because
            // File.renameTo may fail when the target exists. The renameTo result is not checked,
            // so a failed rename still returns normally.
            if (fileExists(src)) {
                deleteFile(target);
                new File(src).renameTo(new File(target));
            }
        } catch (Throwable t) {
            throw toIOException(t);
        }
    }

    static IOException toIOException(Throwable t) {
        // An IOException passes through unchanged; anything else is wrapped with the
        // ErrorUtils.describe text and no cause.
        return (t instanceof IOException)
                ? (IOException) t : new IOException(ErrorUtils.describe(t));
    }

    /**
     * Returns the absolute path of the given pathname.
     *
     * @param f Any pathname.
     * @return The absolute pathname string
     */
    public static String absolutePath(String f) {
        return new File(f).getAbsolutePath();
    }

    public static File canonicalFile(File f) throws IOException {
        return new File(f.getCanonicalPath());
    }

    public static File canonicalFileOf(String f) throws IOException {
        return new File(new File(f).getCanonicalPath());
    }

    public static String canonicalPath(File f) throws IOException {
        return f.getCanonicalPath();
    }

    public static String canonicalPathOf(String f) throws IOException {
        return new File(f).getCanonicalPath();
    }

    public static String safePath(String f) {
        String rval;
        try {
            // Falls back to the absolute path when canonicalization throws, so a non-null input
            // always yields a non-null result.
            rval = canonicalPathOf(f);
        } catch (Exception caught) {
            rval = absolutePath(f);
        }
        return rval;
    }

    public static void printBlockComparison(File fA, File fB, long blockSize) throws Exception {
        // Steps through fA in blockSize pieces and prints the range hash of each file side by
        // side. fB is hashed over the same offsets, whatever its length.
        for (int b = 0; b < fA.length(); b = (int) (b + blockSize)) {
            System.out.println(hashFileRange(fA, b, blockSize) + " " + hashFileRange(fB, b, blockSize));
        }
    }

    public static boolean sameHash(File f1, File f2) {
        try {
            // Stride 0 means no stride is set for either file. Any exception, for example from an
            // unreadable file, reports the files as different.
            return hashFileThrottled(f1, 0).equals(hashFileThrottled(f2, 0));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean sameHashAt(File f1, File f2, int pace) {
        try {
            // Both files use the same stride, applied only while throttling is active.
            return hashFileThrottled(f1, pace).equals(hashFileThrottled(f2, pace));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRoot(File location) {
        if (OsInfo.isWindows()) {
            String cPath;
            try {
                // Windows roots canonicalize to a drive form such as "C:\". Once trailing
                // backslashes are removed, a length of 2 means a bare drive.
                cPath = location.getCanonicalPath();
            } catch (IOException e) {
                // A path that cannot be canonicalized is never treated as a root.
                return false;
            }
            // strip off trailing separators
            while (cPath.endsWith("\\")) {
                cPath = cPath.substring(0, cPath.length() - 1);
            }
            if (cPath.length() == 2) // e.g. C:
            {
                return true;
            }
        } else {
            String cPath;
            try {
                cPath = location.getCanonicalPath();
            } catch (IOException e) {
                return false;
            }
            // strip off trailing /'s
            while (cPath.endsWith("/")) {
                // On other systems "/" strips down to the empty string, which is the only root
                // recognized.
                cPath = cPath.substring(0, cPath.length() - 1);
            }
            if (cPath.length() == 0) {
                return true;
            }
        }
        return false;
    }

    public static void copyDirectory(File s, File t) throws FileNotFoundException, IOException {
        // A missing or non-directory source does nothing and returns normally.
        if (s.exists() && isDirectory(s)) {
            if (!t.exists()) {
                t.mkdirs();
                t.mkdir();
            }
        } else {
            return;
        }
        // listFilesSimple walks the whole tree in pre-order and leaves out the source itself. Each
        // directory therefore reaches copyFile, which creates it, before any file inside it.
        File[] srcFiles = listFilesSimple(s);
        for (int i = 0; i < srcFiles.length; i++) {
            // The remainder after the source path starts with a separator, such as "/sub/f.txt",
            // which new File(t, ...) places under t.
            String xPathPart = srcFiles[i].getAbsolutePath()
                    .substring((s.getAbsolutePath()).length());
            File dFile = new File(t, xPathPart);
            copyFile(srcFiles[i], dFile);
        }
    }

    public static boolean isWritableDirectory(File location) {
        if (!isDirectory(location)) {
            return false;
        }
        // create a temp file in there
        File tempFile = new File(location, System.currentTimeMillis() + ".tmp");
        try {
            // The temp name comes from the clock in milliseconds. A false return, meaning a file
            // of that name already exists, still counts as writable; only an IOException from
            // createNewFile means not writable.
            if (tempFile.createNewFile()) {
                // succeeded
                tempFile.delete();
                return true;
            } else {
                return true;  // this could happen if the file already existed
            }
        } catch (IOException x) {
            return false;
        }
    }

    public static void copyFile(File source, File target) throws FileNotFoundException, IOException {
        FileChannel in = null;
        FileChannel out = null;
        // A directory source only recreates target as a directory; no contents are copied. The
        // delete succeeds only for a file or an empty directory.
        if (source.exists() && isDirectory(source)) {
            if (target.exists()) {
                target.delete();
            }
            target.mkdirs();
            target.mkdir();
            return;
        }
        // An existing target is deleted and recreated empty, so no old bytes remain past the end
        // of the new copy.
        if (!target.exists()) {
            target.createNewFile();
        } else {
            target.delete();
            target.createNewFile();
        }
        in = new FileInputStream(source).getChannel();
        out = new RandomAccessFile(target, "rw").getChannel();
        try {
            // Each transferTo call moves at most 64 MB minus 32 KB, which is 67,076,096 bytes. The
            // loop adds the count actually moved, so a short transfer just leads to another call.
            int maxCount = (64 * 1024 * 1024) - (32 * 1024);
            long size = in.size();
            long position = 0;
            while (position < size) {
                position += in.transferTo(position, maxCount, out);
            }
        } catch (IOException x) {
            // fall back to a stream copy when the channel transfer is rejected
            if (ErrorUtils.describe(x).equalsIgnoreCase("Invalid argument")) {
                // The stream copy is tried only on BSD over a network filesystem; otherwise, and
                // when the stream copy fails, the error reaches the caller.
                if (OsInfo.isBsd() && OsInfo.isNetworkFs()) {
                    try {
                        copyStream(source, target);
                    } catch (Exception xex) {
                        throw toIOException(xex);
                    }
                } else {
                    throw x;
                }
            } else {
                throw x;
            }
        } catch (Exception x) {
            // Any non-IO exception is printed and swallowed, and the method then returns normally.
            x.printStackTrace();
        } finally {
            // Both channels are closed in the finally block, each in its own try.
            try {
                in.close();
            } catch (IOException x) {
                x.printStackTrace();
            }
            try {
                out.close();
            } catch (IOException x) {
                x.printStackTrace();
            }
        }

    }

    public static void copyStream(File source, File target) throws Exception {
        FileInputStream in = new FileInputStream(source);
        FileOutputStream out = new FileOutputStream(target);
        // now copy bytes from the input stream to the output stream
        byte[] buf = new byte[1024];
        int len;
        // Copies in 1 KB pieces; the streams are closed after the last write.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public static void createEmptyFile(String path, long numBytes) throws IOException {
        // extend the file by numBytes
        File target = new File(path);
        // A missing file is created empty first, so the growth below starts from length 0.
        if (!target.exists()) {
            overwriteFile(path, 0);
        }
        RandomAccessFile k = new RandomAccessFile(target, "rw");
        long pos = k.length();
        // Grows the file by numBytes from its current length: a 100-byte file with numBytes 50
        // ends at 150 bytes. This method does not write the added bytes, and a negative numBytes
        // shrinks the file.
        k.setLength(pos + numBytes);
        k.close();
    }

    public static void overwriteFile(String path, long bytes) throws IOException {
        File f = new File(path);
        // Deleting first means no old content survives. RandomAccessFile then creates the file,
        // and setLength sets it to exactly bytes.
        f.delete();
        RandomAccessFile ra = new RandomAccessFile(f, "rw");
        ra.setLength(bytes);
        ra.close();
    }

    /**
     * Writes a new file of the given size, marking each block with random values.
     */
    public static void writeRandomFile(String path, long numBytes, int bufferSize)
            throws IOException {
        // A bandwidth of 0 disables throttling.
        writeRandomFileThrottled(path, numBytes, bufferSize, 0);
    }

    /**
     * Write a file to a disk via a FileChannel and throttle using a sleep loop
     * (if a bandwidth is given).
     *
     * @param path
     * @param numBytes
     * @param bufferSize
     * @param bandwidthKbps (0 for no throttling)
     * @throws IOException
     */
    public static void writeRandomFileThrottled(String path, long numBytes, int bufferSize,
            int bandwidthKbps) throws IOException {

        FileChannel ch = null;
        FileOutputStream fos = null;
        File t = new File(path);
        // Any existing file is removed, so the output starts empty.
        t.delete();

        long now = Clock.now();
        // Converts kilobits per second into bytes per millisecond: 8,000 kbit/s is 1,000,000
        // bytes/s, and 8,000 * 125 / 1000 gives 1,000 bytes/ms.
        double target = (bandwidthKbps * 125) / 1000.0;

        try {
            fos = new FileOutputStream(t);
            ch = fos.getChannel();
            long written = 0;

            // One heap buffer serves every block. clear only resets position and limit, so the
            // bytes between the two markers keep whatever earlier blocks left there, which is
            // zeros at first.
            ByteBuffer bb = ByteBuffer.allocate(bufferSize);
            while (written < numBytes) {
                // Each block begins with a random int from 0 to 1,000 and ends with another.
                double startMarker = Math.rint(Math.random() * 1000.0);
                bb.putInt((int) startMarker);
                // The end marker goes four bytes before the block end, and each block is
                // min(remaining, bufferSize) bytes long. With bufferSize 256 and numBytes 600, the
                // blocks are 256, 256 and 88 bytes.
                int position = (int) Math.min(numBytes - written - 4, bufferSize - 4);
                // Fewer than four remaining bytes cannot hold a marker, so writing stops there:
                // numBytes 514 with bufferSize 256 leaves a 512-byte file. The return still runs
                // the finally block.
                if (position < 0) {
                    return;
                }
                bb.position(position);
                double endMarker = Math.rint(Math.random() * 1000.0);
                bb.putInt((int) endMarker);
                // goto first
                bb.flip();
                // flip sets the limit just past the end marker, so exactly one block is written.
                written += ch.write(bb);
                bb.clear();

                // throttle IO after each write via checking time
                if (target != 0) {
                    // The time by which the bytes written so far are due at the target rate. At
                    // 1,000 bytes/ms, 50,000 bytes are due 50 ms after start; if only 20 ms have
                    // passed, the method sleeps 30 ms.
                    long projectedTime = now + (long) (written / target);
                    long then = Clock.now();
                    long timeout = projectedTime - then;
                    // Only a positive lag causes a sleep; a write that is behind schedule
                    // continues at once.
                    if (timeout > 0) {
                        try {
                            Thread.sleep(timeout); // throttle for next
                        } catch (InterruptedException e) {
                        }

                    }
                }
            }
        } finally {
            if (ch != null) {
                ch.close();
            }
            if (fos != null) {
                fos.close();
            }
        }

    }

    public static boolean isWritableFile(File tFile) {
        // Uses the lock-based isWritable, not the platform delegate.
        if (isWritable(tFile)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a new file of at least 4 bytes, written in blocks of up to 256
     * bytes.
     *
     * @param path
     * @param length
     */
    public static void createRandomFile(String path, long length) throws IOException {
        // A length below 4 is raised to 4 so both markers fit. A length of 1,000 is written as
        // blocks of 256, 256, 256 and 232 bytes.
        length = Math.max(length, 4);
        int blockSize = (int) Math.min(length, 256);
        writeRandomFile(path, length, blockSize);
    }

    /**
     * Overwrites a chunk in the middle of the whole file.
     *
     * @param path
     */
    public static void overwriteFileFully(String path) throws IOException {
        // corruptRange over the whole file writes the square root of the length in random bytes
        // around the middle: a 1,000,000-byte file gets 1,000 bytes starting at offset 499,500.
        corruptRange(path, 0, new File(path).length());
    }

    public static void createDirectoryTree(File dir, int levels, int breadth, boolean files)
            throws IOException {
        // filesPerLeaf equals levels, so each directory gets exactly one file. The fileSize of 1
        // is raised to 4-byte files by createRandomFile.
        createDirectoryTreeSized(dir, levels, breadth, files, levels);
    }

    public static void createDirectoryTreeSized(File dir, int levels, int breadth, boolean files,
            long filesPerLeaf) throws IOException {
        createDirectoryTreeFull(dir, levels, breadth, files, filesPerLeaf, 1);
    }

    public static void createDirectoryTreeFull(File dir, int levels, int breadth, boolean files,
            long filesPerLeaf, long fileSize) throws IOException {

        // levels is the total number of directories this call creates below dir, not a depth. Each
        // call makes up to breadth subdirectories and shares the rest among them, and levels 0
        // ends the recursion.
        if (levels == 0) {
            return;
        }

        // breadth is capped at levels, so the directories made at this level never exceed the
        // budget.
        if (breadth > levels) {
            breadth = levels;
        }

        // at least one file per directory
        if (filesPerLeaf < levels) {
            filesPerLeaf = levels;
        }

        // filesPerLeaf is the file total for this subtree. Each directory gets filesPerLeaf /
        // levels files, and the remainder goes into the first subdirectory made here.
        long numFilesPerDirectory = filesPerLeaf / levels;
        if (numFilesPerDirectory == 0) {
            numFilesPerDirectory++;
        }
        long extraFiles = filesPerLeaf % levels;

        // subtract for current level
        int leftOverLevels = levels - breadth;
        // how many children at next level
        int childrensPerNode = leftOverLevels / breadth;
        // The directories not made at this level are split evenly among the children, and the
        // first extraLevels children each take one more. With levels 3 and breadth 2, sub0 gets
        // one further directory and sub1 none, for 3 in all.
        int extraLevels = leftOverLevels % breadth;

        String subName = "sub";
        String fName = "file";
        for (int i = 0; i < breadth; i++) {
            File newDir = new File(dir, subName + i);
            newDir.mkdirs();

            if (files) {
                int fIdx = 0;
                for (; fIdx < numFilesPerDirectory; fIdx++) {
                    File newF = new File(newDir, fName + fIdx);
                    createRandomFile(newF.getAbsolutePath(), fileSize);
                }
                // This loop drains extraFiles during the first iteration, so later subdirectories
                // never get extra files.
                while (extraFiles > 0) {
                    File newF = new File(newDir, fName + fIdx++);
                    createRandomFile(newF.getAbsolutePath(), fileSize);
                    extraFiles--;
                }
            }

            if (extraLevels == 0) {
                // Each child's file total is its share of directories times the per-directory
                // count, which divides evenly, so below this level every directory gets the same
                // number of files.
                createDirectoryTreeFull(newDir, childrensPerNode, breadth, files,
                        numFilesPerDirectory * childrensPerNode, fileSize);
            } else {
                extraLevels--;
                createDirectoryTreeFull(newDir, childrensPerNode + 1, breadth, files,
                        numFilesPerDirectory * (childrensPerNode + 1), fileSize);
            }
        }
    }

    public static void corruptFiles(File dir) throws IOException {
        // Walks the whole tree through listFilesSimple and changes only files longer than 50
        // bytes.
        if (dir.exists() && isDirectory(dir)) {
            File[] files = listFilesSimple(dir);
            for (int i = 0; i < files.length; i++) {
                // corrupt the files, skip directories
                if (!isDirectory(files[i]) && files[i].length() > 50) {
                    corruptFile(files[i].getAbsolutePath());
                }
            }
        }
    }

    /**
     * Overwrites blocks that as a total equal "percent" number of bytes
     * of a file.
     *
     * @param path
     * @param percent (value between 0.0-1.0)
     * @throws IOException
     */
    public static void corruptPercent(String path, double percent) throws IOException {

        if (percent <= 0.0 || percent > 1.0) {
            throw new IOException("Illegal argument: percent must be a value between 0 and 1");
        }
        long fLen = new File(path).length();
        if (fLen == 0) {
            return;
        }
        // Worked example: 10,000 bytes at 0.25 gives 2,500 bytes to mark, a chunk size of
        // sqrt(2,500) = 50, and 50 chunks laid end to end from offset 7,500, so only the last
        // quarter is touched. A percent that rounds to 0 bytes gives no chunks, so nothing
        // changes.
        long bytesToCorrupt = (long) (fLen * percent);
        // calculate overwritten chunks
        int chunkSize = (int) Math.max(1, Math.sqrt(bytesToCorrupt));
        int numChunks = (int) (bytesToCorrupt / chunkSize);

        long bytesAllowedToBeMarked = (fLen - bytesToCorrupt);
        long startLimit = bytesAllowedToBeMarked;
        for (int i = 0; i < numChunks; i++) {
            long offset = startLimit + (i * chunkSize);
            // corruptRange writes only the square root of each range's length: each 50-byte chunk
            // gets 7 random bytes at offsets 22 to 28 within it, 350 bytes in all for the example.
            corruptRange(path, offset, offset + chunkSize);
        }
    }

    public static void corruptFile(String path) throws IOException {
        // corrupt up to 20 random parts of the file
        int numParts = (int) (Math.random() * 20) + 1;
        long diff = new File(path).length();
        // The file is split into numParts ranges of step bytes. For 1,000 bytes in 4 parts, step
        // is 249, the ranges start at 0, 249, 498 and 747, and each gets 15 random bytes at its
        // middle. A file shorter than numParts makes step -1, and corruptRange rejects the first
        // range with an IOException.
        long step = (diff / numParts) - 1;
        for (int i = 0; i < numParts; i++) {
            corruptRange(path, i * step, (i * step) + step);
        }
    }

    public static void corruptRange(String path, long from, long to) throws IOException {

        // to may equal the length but not exceed it, and from may equal to, in which case no bytes
        // are written.
        if (to > new File(path).length() || from > to) {
            throw new IOException("Illegal argument");
        }

        FileChannel chan = null;
        RandomAccessFile ra = null;

        try {
            ra = new RandomAccessFile(new File(path), "rw");
            chan = ra.getChannel();
            long diff = (to - from);
            long mid = from + (diff / 2);
            // Only sqrt(to - from) bytes are written, centred on the midpoint: from 0 to 10,000
            // writes 100 bytes at offsets 4,950 to 5,049.
            int chunkSize = (int) (Math.sqrt(diff));
            // half of chunk size
            long adjStart = (mid - (chunkSize / 2));
            byte[] ct = new byte[chunkSize];
            for (int i = 0; i < ct.length; i++) {
                // Casting Math.random() * 1000 to byte keeps the low eight bits of a value from 0
                // to 999, so every byte value can occur.
                byte junk = (byte) (Math.random() * 1000);
                ct[i] = junk;
            }
            chan.position(adjStart);
            chan.write(ByteBuffer.wrap(ct));
        } finally {
            if (chan != null) {
                chan.close();
            }
            if (ra != null) {
                ra.close();
            }
        }
    }

    public static void compareFiles(File fi1, File fi2) throws Exception {
        compareFilesChunked(fi1, fi2, 1024000L);
    }

    public static void compareFilesChunked(File fi1, File fi2, long chunk) throws Exception {
        // Only the shared prefix is compared, in chunk-sized ranges with the last one shortened.
        // Lengths 2,500,000 and 2,600,000 with the default 1,024,000 compare ranges at 0,
        // 1,024,000 and 2,048,000 (452,000 bytes), then report 100,000 extra trailing bytes.
        long max = Math.min(fi1.length(), fi2.length());
        boolean same = true;
        String hash1 = "";
        String hash2 = "";
        for (long s = 0; s < max; s += chunk) {
            // chunk is changed in place only on the final pass, so all earlier ranges keep the
            // full size.
            if (s + chunk > max) {
                chunk = max - s;
            }
            hash1 = hashFileRange(fi1, s, chunk);
            hash2 = hashFileRange(fi2, s, chunk);
            if (!hash1.equals(hash2)) {
                System.out.println("different from " + s + " to " + (s + chunk));
                same = false;
            }
        }
        if (fi1.length() != fi2.length()) {
            same = false;
            String from = "";
            if (fi1.length() > fi2.length()) {
                from = fi1.getAbsolutePath();
            } else {
                from = fi2.getAbsolutePath();
            }
            System.out.println("File " + from + " has " + Math.abs(fi1.length() - fi2.length())
                    + " extra trailing bytes.");
        }
        // Results go only to standard output; nothing is returned or thrown when the files differ.
        if (same) {
            System.out.println("Files are identical");
        }
    }

    public synchronized static boolean isReadable(File f) {

        // A file that fails canRead is rejected without trying a lock.
        if (!f.canRead()) {
            return false;
        }

        boolean readable = true;
        FileLock lock = null;
        RandomAccessFile ra = null;
        try {
            ra = new RandomAccessFile(f, "r");
            // A shared lock over the whole length tests whether another process holds an exclusive
            // lock. A null return or any exception, including the OverlappingFileLockException
            // thrown when this JVM already holds an overlapping lock, means not readable.
            lock = ra.getChannel().tryLock(0, f.length(), true);
        } catch (Exception x) {
            lock = null;
        }

        // A lock that was obtained is released at once; only whether it could be obtained matters.
        if (lock == null) {
            readable = false;
            try {
                if (ra != null) {
                    ra.close();
                }
            } catch (IOException x) {
            }
        } else {
            try {
                lock.release();
                ra.close();
            } catch (IOException x) {
            }
        }

        // On Mac, any file that passes canRead ends up readable: a failed lock is overridden here,
        // and a successful one already yields true.
        if (readable == false && OsInfo.isMac()) {
            // accept that it might be readable on Mac
            return true;
        }
        if (OsInfo.isMac() && f.getAbsolutePath().startsWith("/Volumes")) {
            return true;
        }

        // UNIX: probably can't lock
        if (!OsInfo.isWindows() && f.getAbsolutePath().startsWith("/mnt")) {
            return true;
        }

        return readable;
    }

    public synchronized static boolean isWritable(File f) {

        // Rejects anything that fails canWrite, which includes missing files, so the "rw" open
        // below never creates a file.
        if (!f.canWrite()) {
            return false;
        }

        // Mac volumes and non-Windows /mnt paths skip the lock test and count as writable once
        // canWrite has passed.
        if (OsInfo.isMac() && f.getAbsolutePath().startsWith("/Volumes")) {
            return true;
        }

        // UNIX: probably can't lock
        if (!OsInfo.isWindows() && f.getAbsolutePath().startsWith("/mnt")) {
            return true;
        }

        FileLock lock = null;
        RandomAccessFile ra = null;
        try {
            ra = new RandomAccessFile(f, "rw");
            // An exclusive lock over the whole length cannot be obtained while another process
            // holds a lock on the file. A lock that is obtained is released straight after.
            lock = ra.getChannel().tryLock(0, f.length(), false);
        } catch (Exception x) {
            lock = null;
        }

        if (lock == null) {
            try {
                if (ra != null) {
                    ra.close();
                }
            } catch (IOException x) {
            }
            return false;
        }

        try {
            lock.release();
            ra.close();
        } catch (IOException x) {
        }

        return true;
    }

    public static String pathSeparator() {
        return (OsInfo.isWindows()) ? ";" : ":";
    }

    public static ArrayList<File> toFileList(File[] fs) {
        // A null array throws NullPointerException.
        ArrayList<File> rList = new ArrayList<File>(fs.length);
        for (int b = 0; b < fs.length; b++) {
            rList.add(fs[b]);
        }
        return rList;
    }

    public static boolean mergeSplitFiles(File parentPath, boolean cleanUpOld) throws IOException,
            FileNotFoundException {
        // locate all the siblings
        File parent = parentPath.getParentFile();
        // Siblings are taken from the parent directory through NamePrefixFilter with the base
        // name, then sorted.
        File[] siblings = parent.listFiles(new NamePrefixFilter(parentPath.getName()));
        ArrayList<File> parts = FileUtils.toFileList(siblings);
        // a shorter name sorts first, so part 2 comes before part 10
        Collections.sort(parts, Comparator.comparingInt((File o) -> o.getName().length()).thenComparing(Comparator.naturalOrder()));
        // The merge target is "<name>.1"; if it is missing, the method returns false and changes
        // nothing.
        File first = new File(parent.getCanonicalPath() + "/" + parentPath.getName() + ".1");
        if (!first.exists()) {
            return false;
        }
        RandomAccessFile merged = new RandomAccessFile(first, "rw");
        FileChannel target = merged.getChannel();
        // Writing starts at the end of part 1, so its bytes are kept and the later parts follow
        // them.
        target.position(first.length());
        for (int h = 0; h < parts.size(); h++) {
            File part = parts.get(h);
            // Parts are appended to the end of "<name>.1" in the order of their numbers. Each part
            // is deleted once copied.
            if (part.getName().equalsIgnoreCase(first.getName()) || part.getName().equalsIgnoreCase(parentPath.getName())) {
                continue;
            }
            RandomAccessFile partFile = new RandomAccessFile(part, "r");
            FileChannel partChannel = partFile.getChannel();
            // The count returned by transferTo is not checked, and each part is deleted right
            // after it is copied.
            partChannel.transferTo(0, part.length(), target);
            partChannel.close();
            part.delete();
        }
        merged.close();
        // With cleanUpOld false, the base file is replaced by the merged part 1 and the rename
        // result is printed. With true, the merged data stays in "<name>.1".
        if (!cleanUpOld) {
            if (parentPath.exists()) {
                parentPath.delete();
            }
            System.out.println(first.renameTo(parentPath));
        }
        return true;
    }

    /**
     * Writes a file to the specified dataRoot in a single thread.
     *
     * @param dataRoot
     * @param fileName
     * @param size
     * @param timeout
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static int writeTestFile(final String dataRoot, final String fileName, final long size, final long timeout) throws FileNotFoundException, IOException {
        File root = new File(dataRoot);
        // Creates dataRoot and any missing parents first.
        root.mkdirs();
        return writeTestFileRange(new File(root, fileName), size, timeout);
    }

    /**
     * Writes a file in a single thread.
     *
     * @param f
     * @param maxSize
     * @param timeOut
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static int writeTestFileRange(final File f, final long maxSize, final long timeOut) throws FileNotFoundException, IOException {
        // set default param (1 thread, 256K block, directIO)
        final File[] farray = new File[1];
        farray[0] = f;
        long result = 0;
        result = runWriteThreads(farray, maxSize, timeOut, (256 * 1024), true, 1, "rw");
        // runWriteThreads returns kilobits per second as a long; values above Integer.MAX_VALUE
        // are capped.
        return (result > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * Runs a series of temporary threads to benchmark disk.
     *
     * @param targets (array of files used for write test)
     * @param maxSize (total number of bytes written to collective array of
     * files specified by the targets param)
     * @param timeOut (maximum runtime)
     * @param blockSize (size of block to write when writing to disk)
     * @param useDirectIO (whether to use directio)
     * @param threads (number of concurrent threads accessing file)
     *
     * @return kilobits per second
     */
    public static long runWriteThreads(File[] targets, long maxSize, long timeOut, int blockSize,
            boolean useDirectIO, int threads, String mode) throws FileNotFoundException, IOException {
        long result = 0;

        // No more files than threads are used; targets beyond that count are still deleted but
        // receive nothing. targets must be non-empty and threads positive, otherwise the modulo
        // below divides by zero.
        int baseFiles = Math.min(targets.length, threads);

        for (int y = 0; y < targets.length; y++) {
            // Every target is deleted so each run starts from empty files.
            targets[y].delete();
        }

        WriteThread[] writers = new WriteThread[threads];
        // Each thread gets an equal maxSize / threads share; any remainder is not written.
        long blockCount = maxSize / threads;
        long[] offsets = new long[baseFiles];
        for (int u = 0; u < baseFiles; u++) {
            offsets[u] = 0;
        }

        /* spread evenly across files */
        for (int i = 0; i < threads; i++) {
            // Thread i writes file (i + 1) % baseFiles at that file's running offset. With 4
            // threads, 2 files and maxSize 400: thread 0 writes file 1 at 0, thread 1 file 0 at 0,
            // thread 2 file 1 at 100, and thread 3 file 0 at 100.
            int aIdx = (i + 1) % baseFiles;
            long offs = offsets[aIdx];
            offsets[aIdx] += blockCount;
            writers[i] = new WriteThread(targets[aIdx], blockCount, offs, timeOut, blockSize, useDirectIO, mode);
        }

        long now = System.currentTimeMillis();
        for (int i = 0; i < writers.length; i++) {
            writers[i].start();
        }

        // join all the threads within the overall timeout
        for (int i = 0; i < threads; i++) {
            try {
                // Each join waits only for what remains of the shared timeout, measured from the
                // start, so the whole phase takes at most about timeOut.
                long diff = timeOut + now - System.currentTimeMillis();
                if (diff <= 0) {
                    break;
                } else {
                    writers[i].join(diff);
                }
            } catch (InterruptedException ie) {
                Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ie);
            }
        }

        // stop any threads still running
        for (int i = 0; i < threads; i++) {
            if (writers[i].isAlive()) {
                // Threads still running get their stopped flag set but are not joined again, so
                // they may still be writing when the bytes are summed.
                writers[i].stopped = true;
            }
        }

        // calculate throughput in kbits per second
        long time = System.currentTimeMillis() - now;
        long bytes = 0;

        // see how much we sent
        for (int i = 0; i < threads; i++) {
            bytes += writers[i].bytesWritten();
        }

        // bytes * 8 / 1000 is kilobits, divided by the elapsed seconds: 50,000,000 bytes in 4,000
        // ms gives 400,000 / 4 = 100,000 kbit/s.
        long mbPerSec = (long) (bytes * 8 / 1000.0 / ((double) time / 1000L));

        result = mbPerSec;

        // The targets are deleted again after measuring.
        for (int y = 0; y < targets.length; y++) {
            targets[y].delete();
        }

        return result;
    }

    public static int[] benchmarkFile(File f, long maxSize) throws FileNotFoundException, IOException {
        int[] speed = new int[2];
        // One 4,096,000-byte heap buffer serves both phases.
        ByteBuffer bu = ByteBuffer.allocate(4096 * 1000);

        // remove old
        f.delete();
        FileChannel ch = null;
        RandomAccessFile ra = null;
        // "rws" writes content and metadata to storage synchronously on every write; Mac and AIX
        // use plain "rw" instead.
        String mode = "rws";
        if (OsInfo.isMac() || OsInfo.isAix())
        {
            mode = "rw";
        }
        ra = new RandomAccessFile(f, mode);
        ch = ra.getChannel();
        long now = System.currentTimeMillis();
        long wrote = 0;
        // Whole buffers are written until maxSize is reached or passed: maxSize 10,000,000 takes
        // three writes, 12,288,000 bytes.
        while (wrote < maxSize) {
            int w = ch.write(bu);
            wrote += w;
            // clear
            bu.rewind();
        }
        ch.close();
        ra.close();
        // calculate throughput in kbits per second
        long time = System.currentTimeMillis() - now;
        long bytes = wrote;
        long kbPerSec = (long) (bytes * 8 / 1000.0 / ((double) time / 1000L));
        speed[0] = (int) kbPerSec;

        long read = -1;

        // read test second
        ra = new RandomAccessFile(f, "r");

        ch = ra.getChannel();
        now = System.currentTimeMillis();

        bu.rewind();
        read = 0;
        long rnum = 0;
        // Reads the whole file back in buffer-sized pieces; rewind resets the position so each
        // read refills the buffer from the start.
        while ((rnum = ch.read(bu)) != -1) {
            read += rnum;
            bu.rewind();
        }
        ch.close();
        ra.close();

        time = System.currentTimeMillis() - now;
        bytes = read;
        kbPerSec = (long) (bytes * 8 / 1000.0 / ((double) time / 1000L));
        speed[1] = (int) kbPerSec;

        f.delete();
        // Index 0 holds the write speed and index 1 the read speed, both in kbit/s.
        return speed;
    }

    public static void runWriteBenchmark(final String benchFile, final long writeSize, long timeOut,
            final int runs, final int[] bufSizes, final int[] numthreads, final boolean useDirectIO, String mode,
            final int files) {

        // writeSize is in decimal megabytes and timeOut in seconds; both are converted here.
        long maxSize = writeSize * 1000L * 1000L; // MB to bytes
        timeOut *= 1000L;

        // One average MB/s per buffer size and thread count. Cells never reached stay 0 in the
        // printed table.
        long[][] results = new long[bufSizes.length][numthreads.length];

        int baseFiles = files;
        File[] targets = new File[baseFiles];
        for (int i = 0; i < baseFiles; i++) {
            // Files are named benchFile.0, benchFile.1 and so on.
            targets[i] = new File(benchFile + "." + i);
        }

        try {

            for (int i = 0; i < bufSizes.length; i++) {

                for (int th = 0; th < numthreads.length; th++) {

                    System.gc();

                    int threads = numthreads[th];
                    // convert to byte blocks instead KB
                    int blockSize = bufSizes[i] * 1024;

                    long sum = 0;
                    // Used only for the message; runWriteThreads itself caps the file count at the
                    // thread count.
                    int threadsUsed = Math.min(numthreads[th], files);
                    if (threadsUsed == 1) {
                        System.out.println("File saved (" + benchFile + "), size (" + maxSize / (1000L * 1000L)
                                + " MB), time (" + (timeOut / 1000) + " sec) for " + runs + " runs with "
                                + threads + " threads.");
                    } else {
                        System.out.println("" + threadsUsed + " files saved (" + benchFile + ".<#>), size (" + maxSize / (1000L * 1000L)
                                + " MB), time (" + (timeOut / 1000) + " sec) for " + runs + " runs with "
                                + threads + " threads.");
                    }
                    for (int r = 0; r < runs; r++) {
                        long rate = runWriteThreads(targets, maxSize, timeOut, blockSize,
                                useDirectIO, threads, mode);
                        // rate is in kbit/s: 800,000 kbit/s gives 100 MB/s and 800 Mbit/s.
                        long mbPerSec = rate / 8000L;
                        long mbps = rate / 1000L;

                        sum += mbPerSec;

                        System.out.println("Write speed for file " + benchFile + " is " + mbPerSec + " MB/s. ("
                                + mbps + " mbps).  DirectIOBuffer='" + useDirectIO + "'"
                                + " @ " + blockSize + "bytes)");
                    }

                    // Integer division, so the average drops any fraction.
                    sum /= runs;
                    System.out.println("TOTAL:" + sum + " MB/s for " + runs + " runs.");
                    results[i][th] = sum;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            // The summary runs in finally, so the table is printed even when a run threw.
            System.out.println("Tests run with the following parameters:");
            System.out.println("\tfile:  " + benchFile);
            System.out.println("\tsize:  " + maxSize);
            System.out.println("\ttimeout:  " + timeOut);
            System.out.println("\tdirectIO:  " + useDirectIO);
            System.out.println("\tfile mode:  " + mode);
            System.out.println("\tMax # files to use:  " + files);

            String threadString = "";
            for (int th = 0; th < numthreads.length; th++) {
                threadString += "\t|" + numthreads[th];
            }
            System.out.println("  # of THREADS" + threadString);
            System.out.println("Buffer size\t+=======+=======+=======+=======+=======+");
            for (int i = 0; i < bufSizes.length; i++) {
                System.out.print("" + bufSizes[i]);
                if (("" + bufSizes[i]).length() < 8) {
                    System.out.print("\t");
                }
                for (int th = 0; th < numthreads.length; th++) {
                    System.out.print("\t|" + results[i][th]);
                }
                System.out.println("");
            }
        }
    }

    public static void interactiveWriteTest() {

        String benchFile = "";
        long maxSize = 500;
        long timeOut = 60;
        int runs = 10;
        int[] numthreads = new int[0];
        int[] bufSizes = new int[0];
        int files = 1;

        String mode = "rw";

        // System.console() is null without an interactive terminal, and the first readLine then
        // throws NullPointerException.
        Console cons = System.console();
        boolean done = false;

        System.out.println("Entering Write TestIO.  This will run a series of tests on the file system");
        System.out.println("to attempt to discover the optimal values for # of writer threads and");
        System.out.println("write block size for your system.");
        System.out.println("");
        System.out.println("The test is both IO intensive and CPU intensive.  Please give the test");
        System.out.println("adequate time to complete.");
        System.out.println("");

        System.out.println("Please enter the drive/path you wish to test (ie:  C:/ or /mnt/data/ ):");

        while (!done) {

            // A directory becomes the target, with test.io inside it. A file causes a re-prompt. A
            // missing path offers to create it and then reads a new path, which may be the same
            // one again.
            String opt = cons.readLine();
            File fChoice = new File(opt);
            if (fChoice.exists() && fChoice.isFile()) {
                System.out.println("Path specified is a file.  Please enter the drive/path you wish to test (ie:  G:/ or /mnt/data/ ):");
            } else if (fChoice.exists() && isDirectory(fChoice)) {
                benchFile = opt + "/test.io";
                System.out.println("  File to be written:  " + benchFile);
                done = true;
            } else {
                System.out.println("Directory does not exist.  Do you want to create it? (Y/N)");
                String answer = cons.readLine();
                if (answer.trim().equalsIgnoreCase("y") || answer.trim().equalsIgnoreCase("yes")) {
                    fChoice.mkdirs();
                } else {
                    System.out.println("Path does not exist. Please enter the drive/path you wish to test (ie:  G:/ or /mnt/data/ ):");
                }

            }
        }

        // max file size
        done = false;

        System.out.println("");
        System.out.println("");

        System.out.println("Please enter the size of file you wish write (in MB, default 500):");

        while (!done) {

            String opt = cons.readLine();
            // An empty line takes the default; a non-number or a value not above 0 re-prompts.
            if (opt.length() == 0) {
                maxSize = 500;
                done = true;
            } else {
                try {
                    maxSize = Long.parseLong(opt);
                    if (maxSize <= 0) {
                        System.out.println("Please enter a valid file size (in MB):");
                    } else {
                        done = true;
                    }
                } catch (Exception ex) {
                    System.out.println("Please enter a valid file size (in MB):");
                }
            }
        }
        System.out.println("  File size:  " + maxSize + "MB.");

        // timeout
        done = false;

        System.out.println("");
        System.out.println("");

        System.out.println("Please enter the timeout length (secs) per run (default 60 secs):");

        while (!done) {

            String opt = cons.readLine();
            if (opt.length() == 0) {
                timeOut = 60;
                done = true;
            } else {
                try {
                    timeOut = Long.parseLong(opt);
                    if (timeOut <= 0) {
                        System.out.println("Please enter a valid timeout length (in secs):");
                    } else {
                        done = true;
                    }
                } catch (Exception ex) {
                    System.out.println("Please enter a valid timeout length (in secs):");
                }
            }
        }
        System.out.println("  Timeout:  " + timeOut + " seconds.");

        // number of runs
        done = false;

        System.out.println("");
        System.out.println("");

        System.out.println("Please enter the number of runs to perform for each settings (default 5):");

        while (!done) {

            String opt = cons.readLine();
            if (opt.length() == 0) {
                // The prompt and the empty-line default are both 5, not the initial 10.
                runs = 5;
                done = true;
            } else {
                try {
                    runs = Integer.parseInt(opt);
                    if (runs <= 0) {
                        System.out.println("Please enter a valid number of runs:");
                    } else {
                        done = true;
                    }
                } catch (Exception ex) {
                    System.out.println("Please enter a valid number of runs:");
                }
            }
        }
        System.out.println("  Number of runs per iteration:  " + runs);
        System.out.println("");
        System.out.println("");

        // next get buf sizes
        String opt = "";
        done = false;
        while (!done) {
            System.out.println("Test if buffer size used in writes to disk affect performance.");
            System.out.println("Please enter a buffer array to attempt (default:  '64,128,256,512,1024,2048,4096')");
            System.out.println("Size in KB, comma delimited:");
            opt = cons.readLine();
            if (opt.length() == 0) {
                opt = "64,128,256,512,1024,2048,4096";
            }
            // tokenize
            StringTokenizer vTok = new StringTokenizer(opt, ",");
            // Every token must be a positive integer. The first bad one is reported and the whole
            // list is asked for again.
            int[] values = new int[vTok.countTokens()];
            int tokCount = 0;
            String vTokStr = null;
            try {
                while (vTok.hasMoreTokens()) {
                    vTokStr = vTok.nextToken().trim();
                    int numTok = Integer.parseInt(vTokStr);
                    if (numTok <= 0) // this should cause the next block to execute
                    {
                        throw new Exception();
                    }
                    values[tokCount++] = numTok;
                }
            } catch (Exception eex) {
                System.out.println("Value '" + vTokStr + "' is invalid.");
                continue;
            }
            done = true;
            bufSizes = values;
        }
        System.out.println("  " + bufSizes.length + " Buffer Size values (KB):  " + opt + ".");
        System.out.println("");
        System.out.println("");

        // next get # of threads
        done = false;
        while (!done) {

            System.out.println("Test if multiple writters offer performance benefit when saving a block to disk.");
            System.out.println("Please enter a writer thread array to attempt (default:  '1,2,4,6,8')");
            opt = cons.readLine();
            if (opt.length() == 0) {
                opt = "1,2,4,6,8";
            }
            // tokenize
            StringTokenizer vTok = new StringTokenizer(opt, ",");
            int[] values = new int[vTok.countTokens()];
            int tokCount = 0;
            String vTokStr = null;
            try {
                while (vTok.hasMoreTokens()) {
                    vTokStr = vTok.nextToken().trim();
                    int numTok = Integer.parseInt(vTokStr);
                    if (numTok <= 0) // this should cause the next block to execute
                    {
                        throw new Exception();
                    }
                    values[tokCount++] = numTok;
                }
            } catch (Exception eex) {
                System.out.println("Value '" + vTokStr + "' is invalid.");
                continue;
            }
            done = true;
            numthreads = values;
        }
        System.out.println("  " + numthreads.length + " Thread values:  " + opt + ".");

        // num files
        done = false;

        System.out.println("");
        System.out.println("");

        System.out.println("How many files would you like to create concurrently for IO test (default 1)?");
        System.out.println("Note:  number of files will never exceed number of writer threads during tests.");
        while (!done) {

            opt = cons.readLine();
            try {
                if (opt.length() == 0) {
                    files = 1;
                } else {
                    int v = Integer.parseInt(opt);
                    // Only negative values are rejected here.
                    if (v < 0) {
                        throw new Exception("Cannot have negative number values.");
                    }
                    files = v;
                }
                done = true;
            } catch (Exception e) {
                System.out.println("Error: " + ErrorUtils.describe(e) + ".  Please try again.");
                System.out.println("");
                System.out.println("How many files would you like to create concurrently for IO test (default 1)?");
                System.out.println("Note:  number of files will never exceed number of writer threads during tests.");
            }
        }
        System.out.println("  " + files + " files will be created in test:  " + opt + ".");

        // direct io
        boolean useDirect = true;
        done = false;

        System.out.println("");
        System.out.println("");

        System.out.println("Test using Direct IO when allocating buffer space by Java (default true)");

        opt = cons.readLine();
        // A blank line or y, yes, t or true in any case turns direct IO on; anything else turns it
        // off.
        if (opt.trim().length() == 0 || opt.trim().equalsIgnoreCase("y") || opt.trim().equalsIgnoreCase("yes")
                || opt.trim().equalsIgnoreCase("t") || opt.trim().equalsIgnoreCase("true")) {
            useDirect = true;
        } else {
            useDirect = false;
        }
        System.out.println("  Use DirectIO = " + useDirect + ".");

        // file access mode
        done = false;

        System.out.println("");
        System.out.println("");

        System.out.println("Mode used to open up files (rw/rws/rwd -- default rw)");
        opt = cons.readLine();
        // Anything other than rws or rwd falls back to rw.
        if (opt.trim().equalsIgnoreCase("rws")) {
            mode = "rws";
        } else if (opt.trim().equalsIgnoreCase("rwd")) {
            mode = "rwd";
        } else if (opt.trim().equalsIgnoreCase("rw")) {
            mode = "rw";
        } else {
            mode = "rw";
        }

        System.out.println("  Mode used = " + mode + ".");

        runWriteBenchmark(benchFile, maxSize, timeOut, runs, bufSizes, numthreads, useDirect, mode, files);
    }

    public static String normalizeMode(String mode) {
        // An empty mode gives rws, or rw on Mac and AIX as in benchmarkFile. A recognised mode is
        // kept and anything else becomes rw, so "r" gives "rw". A null mode throws
        // NullPointerException.
        String rval = "rws";
        if (mode.length() == 0) {
            if (OsInfo.isMac() || OsInfo.isAix()) {
                rval = "rw";
            }
        } else {
            if (!mode.equals("rw") && !mode.equals("rws") && !mode.equals("rwd")) {
                rval = "rw";
            } else {
                rval = mode;
            }
        }
        return rval;
    }

    public static long runReadThreads(File file, int blockSize, int threads,
            String mode, boolean useFileChannel,
            boolean directIO) {
        long result = 0;
        ReadThread[] readers = new ReadThread[threads];
        try {
            RandomAccessFile ra = new RandomAccessFile(file, mode);
            ra.close(); // opened only to check that the file can be opened in this mode
            long length = file.length();
            // The file is cut into one range per thread of length / threads bytes each: length
            // 1,000 with 3 threads gives 0-333, 334-666 and 667-999 as passed to ReadThread.
            long diff = length / threads;
            long start = 0;
            long end = diff;

            // split the file into one range per thread
            for (int i = 0; i < threads; i++) {
                // Each reader gets its own RandomAccessFile, so the threads do not share a file
                // position.
                readers[i] = new ReadThread(new RandomAccessFile(file, mode), start, end, blockSize, useFileChannel, directIO);
                start = (end + 1);
                end = end + diff;
            }
            long now = System.currentTimeMillis();
            for (int i = 0; i < threads; i++) {
                readers[i].start();
            }

            boolean cont = true;
            while (cont) {
                int doneCount = 0;
                // Counts finished readers from the first one and stops at the first still running,
                // so doneCount reaches threads only when all of them are done.
                for (int i = 0; i < threads; i++) {
                    if (readers[i].isDone()) {
                        doneCount++;
                    } else {
                        break;
                    }
                }
                // if everybody is done jump ship
                if (doneCount == threads) {
                    cont = false;
                    break;
                }
                // else report progress and join with first running, timeout of 1000MS
                long totalBytes = 0;
                long totalWindowBytes = 0;
                for (int i = 0; i < threads; i++) {
                    totalBytes += readers[i].bytesDone();
                    totalWindowBytes += readers[i].bytesInWindow();
                }
                // Progress is bytesDone over the file length; for example, 250,000,000 of
                // 1,000,000,000 prints 25%.
                long doneSoFar = totalBytes * 100 / length;
                System.out.println("" + doneSoFar + "% done, speed:  " + TextTools.formatSize(totalWindowBytes, 1, 3) + "/s");
                for (int i = 0; i < threads; i++) {
                    if (!readers[i].isDone()) {
                        // Waits up to one second on the first running reader, so progress is
                        // printed about once a second.
                        readers[i].join(1000);
                        break;
                    }
                }
            }

            long time = System.currentTimeMillis() - now;
            // Throughput uses the full file length, not the bytes actually read, in kilobits per
            // second.
            result = (long) (file.length() * 8 / 1000.0 / ((double) time / 1000L));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void runReadBenchmark(final String benchFile, final int runs, final int[] bufSizes,
            final int[] numthreads, final boolean useFileChannel, final boolean useDirectIO, String mode) {

        File f = new File(benchFile);

        // Same table layout as runWriteBenchmark: one average MB/s per buffer size and thread
        // count.
        long[][] results = new long[bufSizes.length][numthreads.length];
        try {

            for (int i = 0; i < bufSizes.length; i++) {

                for (int th = 0; th < numthreads.length; th++) {

                    System.gc();

                    int threads = numthreads[th];
                    // convert to byte blocks instead KB
                    int blockSize = bufSizes[i] * 1024;

                    long sum = 0;
                    System.out.println("File (" + benchFile + "), size (" + TextTools.formatSize(f.length(), 1, 3) + ")  for " + runs + " runs with "
                            + threads + " threads.");
                    for (int r = 0; r < runs; r++) {
                        // Each run reopens the file through runReadThreads.
                        long rate = runReadThreads(new File(benchFile), blockSize, threads, mode, useFileChannel, useDirectIO);
                        long mbPerSec = rate / 8000L;
                        long mbps = rate / 1000L;

                        sum += mbPerSec;

                        System.out.println("Read speed for file " + benchFile + " is " + mbPerSec + " MB/s. ("
                                + mbps + " mbps)" + ", BufferSize: " + (blockSize) + " bytes)");
                    }

                    sum /= runs;
                    System.out.println("TOTAL:" + sum + " MB/s for " + runs + " runs.");
                    results[i][th] = sum;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            System.out.println("Tests run with the following parameters:");
            System.out.println("\tfile:  " + benchFile + "(" + TextTools.formatSize(f.length(), 1, 3) + ")");
            System.out.println("\tfileChannel:  " + useFileChannel);
            System.out.println("\tdirectIO:  " + useDirectIO);
            System.out.println("\tfile mode:  " + mode);

            String threadString = "";
            for (int th = 0; th < numthreads.length; th++) {
                threadString += "\t|" + numthreads[th];
            }
            System.out.println("  # of THREADS" + threadString);
            System.out.println("Buffer size\t+=======+=======+=======+=======+=======+");
            for (int i = 0; i < bufSizes.length; i++) {
                System.out.print("" + bufSizes[i]);
                if (("" + bufSizes[i]).length() < 8) {
                    System.out.print("\t");
                }
                for (int th = 0; th < numthreads.length; th++) {
                    System.out.print("\t|" + results[i][th]);
                }
                System.out.println("");
            }
        }
    }

    /**
     * Interactive console testing.
     */
    public static void interactiveReadTest() {

        String benchFile = "";
        File f = null;

        int runs = 10;
        int[] numthreads = new int[0];
        int[] bufSizes = new int[0];
        int files = 1;
        boolean useFileChannel = true;
        boolean useDirect = true;

        String mode = "r";

        // As in interactiveWriteTest, a missing console makes the first readLine throw
        // NullPointerException.
        Console cons = System.console();
        boolean done = false;

        System.out.println("Entering Read TestIO.  This will run a series of tests on the file system");
        System.out.println("to attempt to discover the optimal values for # of reader threads and");
        System.out.println("read block size for your system.");
        System.out.println("");
        System.out.println("The test is both IO intensive and CPU intensive.  Please give the test");
        System.out.println("adequate time to complete.");
        System.out.println("");
        System.out.println("Before running this test, please ensure that you have a single file available");
        System.out.println("on the file system large enough to conduct a proper read test.  This file MUST");
        System.out.println("be significantly larger than the available RAM on the system, as most OSs cache");
        System.out.println("recently accessed files.  Example:  for system with 12 GB of RAM, tests should be");
        System.out.println("done with files larger than 24GB in size.");

        while (!done) {

            System.out.println("");
            System.out.println("");
            System.out.println("Please enter the full path of the large file used for read test (ie:  C:/largeFile.txt or /mnt/largeFile.tmp ):");
            String opt = cons.readLine();

            // check for existence
            f = new File(opt);
            benchFile = opt;
            if (f.exists() && f.isFile()) {

                // Files of 1,000,000,000 bytes or more are accepted at once; smaller ones need a
                // yes.
                if (f.length() >= 1000000000l) {
                    done = true;
                } else {
                    System.out.println("The file specified is only " + TextTools.formatSize(f.length(), 1, 3) + ".  Are you sure you want to test with this file? (Y/N)");
                    String answer = cons.readLine();
                    if (answer.trim().equalsIgnoreCase("y") || answer.trim().equalsIgnoreCase("yes")) {
                        done = true;
                    }
                }
            } else {
                System.out.println("The file specified (" + f.getAbsolutePath() + ") does not exist.");
            }
        }
        System.out.println("Specifying file \"" + f.getAbsolutePath() + "\".  Size of file:  " + TextTools.formatSize(f.length(), 1, 3));

        // number of runs
        done = false;
        System.out.println("");
        System.out.println("");

        System.out.println("Please enter the number of runs to perform for each settings (default 5):");

        while (!done) {

            String opt = cons.readLine();
            if (opt.length() == 0) {
                runs = 5;
                done = true;
            } else {
                try {
                    runs = Integer.parseInt(opt);
                    if (runs <= 0) {
                        System.out.println("Please enter a valid number of runs:");
                    } else {
                        done = true;
                    }
                } catch (Exception ex) {
                    System.out.println("Please enter a valid number of runs:");
                }
            }
        }
        System.out.println("  Number of runs per iteration:  " + runs);
        System.out.println("");
        System.out.println("");

        // next get buf sizes
        String opt = "";
        done = false;
        while (!done) {
            System.out.println("Test if buffer size used in reads to disk affect performance.");
            System.out.println("Please enter a buffer array to attempt (default:  '64,128,256,512,1024,2048,4096')");
            System.out.println("Size in KB, comma delimited:");
            opt = cons.readLine();
            if (opt.length() == 0) {
                opt = "64,128,256,512,1024,2048,4096";
            }
            // tokenize
            StringTokenizer vTok = new StringTokenizer(opt, ",");
            int[] values = new int[vTok.countTokens()];
            int tokCount = 0;
            String vTokStr = null;
            try {
                while (vTok.hasMoreTokens()) {
                    vTokStr = vTok.nextToken().trim();
                    int numTok = Integer.parseInt(vTokStr);
                    if (numTok <= 0) // this should cause the next block to execute
                    {
                        throw new Exception();
                    }
                    values[tokCount++] = numTok;
                }
            } catch (Exception eex) {
                System.out.println("Value '" + vTokStr + "' is invalid.");
                continue;
            }
            done = true;
            bufSizes = values;
        }
        System.out.println("  " + bufSizes.length + " Buffer Size values (KB):  " + opt + ".");
        System.out.println("");
        System.out.println("");

        // next get # of threads
        done = false;
        while (!done) {

            System.out.println("Test if multiple readers offer performance benefit when reading a block from disk.");
            System.out.println("Please enter a reader thread array to attempt (default:  '1,2,4,6,8')");
            opt = cons.readLine();
            if (opt.length() == 0) {
                opt = "1,2,4,6,8";
            }
            // tokenize
            StringTokenizer vTok = new StringTokenizer(opt, ",");
            int[] values = new int[vTok.countTokens()];
            int tokCount = 0;
            String vTokStr = null;
            try {
                while (vTok.hasMoreTokens()) {
                    vTokStr = vTok.nextToken().trim();
                    int numTok = Integer.parseInt(vTokStr);
                    if (numTok <= 0) // this should cause the next block to execute
                    {
                        throw new Exception();
                    }
                    values[tokCount++] = numTok;
                }
            } catch (Exception eex) {
                System.out.println("Value '" + vTokStr + "' is invalid.");
                continue;
            }
            done = true;
            numthreads = values;
        }
        System.out.println("  " + numthreads.length + " Thread values:  " + opt + ".");

        // file channels
        done = false;

        System.out.println("");
        System.out.println("");

        System.out.println("Test using FileChannels to read data by Java (default true)");

        opt = cons.readLine();
        if (opt.trim().length() == 0 || opt.trim().equalsIgnoreCase("y") || opt.trim().equalsIgnoreCase("yes")
                || opt.trim().equalsIgnoreCase("t") || opt.trim().equalsIgnoreCase("true")) {
            useFileChannel = true;
        } else {
            // Declining FileChannels also turns direct IO off and skips its prompt.
            useFileChannel = false;
            useDirect = false;
        }
        System.out.println("  Use FileChannels = " + useFileChannel + ".");

        // direct io
        done = false;

        if (useFileChannel) {

            System.out.println("");
            System.out.println("");

            System.out.println("Test using Direct IO when allocating buffer space by Java (default true)");

            opt = cons.readLine();
            if (opt.trim().length() == 0 || opt.trim().equalsIgnoreCase("y") || opt.trim().equalsIgnoreCase("yes")
                    || opt.trim().equalsIgnoreCase("t") || opt.trim().equalsIgnoreCase("true")) {
                useDirect = true;
            } else {
                useDirect = false;
            }
            System.out.println("  Use DirectIO = " + useDirect + ".");
            System.out.println("");
            System.out.println("");
        }

        // file access mode
        done = false;

        System.out.println("Mode used to open up files (r/rw/rws/rwd -- default r)");
        opt = cons.readLine();
        if (opt.trim().equalsIgnoreCase("rws")) {
            mode = "rws";
        } else if (opt.trim().equalsIgnoreCase("rwd")) {
            mode = "rwd";
        } else if (opt.trim().equalsIgnoreCase("rw")) {
            mode = "rw";
        } else {
            // Anything other than rws, rwd or rw falls back to read-only "r".
            mode = "r";
        }

        System.out.println("  Mode used = " + mode + ".");

        runReadBenchmark(benchFile, runs, bufSizes, numthreads, useFileChannel, useDirect, mode);
    }

    public static String[] readLastLines(int numLines, File file) throws FileNotFoundException, IOException {
        RandomAccessFile ra = new RandomAccessFile(file, "r");

        // Scans 1,024-byte blocks backward from the end until numLines newlines are found, then
        // reads everything after the last one found in a single piece.
        int blockSize = 1024;
        byte[] block = new byte[blockSize];

        long bytesAvailable = ra.length();
        int blocksRead = 0;
        // A file of up to 1,024 bytes skips the backward scan and is returned whole. The last byte
        // is not scanned: a newline there ends the last line.
        long m = Math.max(0, bytesAvailable - 1 - blockSize);
        // len is the length of the first block. For a 5,000-byte file, m is 3,975 and len is
        // 1,024, covering bytes 3,975 to 4,998.
        int len = (int) (bytesAvailable - 1 - m);
        int currOffset = -1;
        // scan backwards block by block counting newlines
        while (blocksRead < numLines && bytesAvailable > blockSize && len > 0) {
            ra.seek(m);
            block = new byte[len];
            int bytesRead = ra.read(block);
            // currOffset indexes into block, so block[i] is file byte m + i.
            currOffset = bytesRead - 1;

            while (currOffset >= 0 && blocksRead < numLines) {
                if (block[currOffset] == '\n') {
                    // After a newline at block index 500, currOffset ends at 499, and the start
                    // position below is m + 501, the byte just after the newline.
                    blocksRead++;
                }
                currOffset--;
            }
            if (blocksRead < numLines) {
                // the last step stops at the file's start
                len = (int) Math.min(blockSize, m);
                m -= len;
            }
        }
        // starts just after the newline found last, or at 0 when fewer were found
        long startPos = (blocksRead < numLines) ? 0 : m + currOffset + 2;

        ra.seek(startPos);
        block = new byte[(int) (bytesAvailable - startPos)];
        ra.read(block);

        // Bytes are decoded with the platform default charset.
        String toAppend = new String(block);
        ra.close();

        // split drops trailing empty strings, so a final newline adds no empty element, and a CRLF
        // file keeps '\r' at the end of each line. An empty file returns one empty string.
        return toAppend.split("\n");
    }

    public static void main(String[] args) throws Exception {
        // Builds a test tree under e:/fctest/dir1: 10,500 directories in all with 13 at the top,
        // each holding 47 files of 1,024 bytes, plus 6,500 more in the first top-level
        // subdirectory, for 500,000 files in total.
        FileUtils.createDirectoryTreeFull(new File("e:/fctest/dir1"), 10500, 13, true, 500000L, 1024L);
    }

    public static boolean deleteRecursiveChecked(File dir) {

        String[] resources = null;
        if (isDirectory(dir)) {
            resources = dir.list();
            // Stops at the first failure, unlike deleteMatching, which keeps going. Children are
            // deleted first, so the directory is empty when its own delete runs.
            for (int i = 0; i < resources.length; i++) {
                if (false == deleteRecursiveChecked(new File(dir, resources[i]))) {
                    return false;
                }
            }
        }

        boolean ok = dir.delete();
        if (!ok) {
            System.out.println("could not delete " + dir);
        }
        return ok;
    }

    /**
     * Returns the platform thread count.
     */
    public static int getPlatformThreads() {
        return platform.getThreads();
    }

    /**
     * Sets the platform thread count.
     *
     * @param count
     */
    public static void setPlatformThreads(int count) {
        // Changes the shared delegate, so every caller of this class sees the new count.
        platform.setThreads(count);
    }

    /**
     * Registers the FileHandler handler for this path.
     *
     * @param path
     * @param handler
     *
     */
    public static void registerHandler(File path, FileHandler handler) {
        platform.registerHandler(path, handler);
    }

    /**
     * Resets the platform ops.
     */
    public static int resetPlatform() {
        return platform.reset();
    }

    /**
     * Returns the children of {@code root} accepted by {@code matcher}.
     *
     * @param root
     * @param matcher
     * @return
     */
    public static List<File> listFilesMatching(String root, ConnectionConfig matcher) {
        LinkedList<File> rval = new LinkedList<File>();
        // Only direct children are checked, with no recursion. root must be an existing, listable
        // directory; otherwise listFiles returns null and the loop throws NullPointerException.
        for (File child : new File(root).listFiles()) {
            if (matcher.accept(child)) {
                rval.add(child);
            }
        }
        return rval;
    }

}
