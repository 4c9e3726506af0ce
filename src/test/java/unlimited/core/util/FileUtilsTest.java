/*
 * Checks FileUtils against real files in a JUnit temporary folder: hashing, tree listings, size
 * caching, permission parsing, copying and cleanup, test-data generators, I/O benchmarks,
 * per-folder platform handlers and tail reads. Each test builds its inputs with the static helpers
 * write and random. It then compares FileUtils results with values worked out independently, such
 * as a JDK CRC32 or the MD5 of an in-memory byte slice. platformOps is the one test that changes
 * shared registration, so it must reset the platform in finally before other tests run.
 */
package unlimited.core.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.core.util.platform.FileHandler;
import unlimited.fc.client.common.TransferStatus;

/**
 * Tests of FileUtils: one a job (hashing, listing, stats, permissions, copy/delete, test data,
 * benchmarks, platform ops, last lines), then the rules they rest on.
 */
class FileUtilsTest {

    /**
     * JUnit injects a new empty folder for each test and removes it afterwards, so benchmarks can
     * count entries in dir and expect only what the test left there.
     */
    @TempDir
    File dir;

    /**
     * Parent folders are made first so nested names such as "d/b.txt" work; the File is returned
     * so callers can chain setLastModified or getParentFile.
     */
    static File write(File parent, String name, byte[] data) throws IOException {
        File f = new File(parent, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * The generator is seeded with n, so equal lengths give identical bytes in every test and on
     * every run.
     */
    static byte[] random(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * The reference hash covers the half-open slice from "from" up to but not including "to",
     * hashed in memory so the file-reading methods are checked against the bytes themselves.
     */
    static String md5(byte[] b, int from, int to) throws Exception {
        return FileUtils.md5Hex(Arrays.copyOfRange(b, from, to));
    }

    @Test
    void hashing() throws Exception {
        byte[] data = random(20000);
        File f = write(dir, "data.bin", data);
        // For a 20,000-byte file, the whole-file MD5 is the value that hashFile, a full-length
        // range and fingerprintFile must each reproduce.
        String md5 = FileUtils.md5File(f);
        assertEquals(md5(data, 0, data.length), md5);
        assertEquals(md5, FileUtils.hashFile(f));
        assertEquals(md5, FileUtils.hashFileRange(f, 0, f.length()));
        assertEquals(md5, FileUtils.fingerprintFile(f));
        // a range is a start and a length; the last block is clipped, a negative start is 0
        assertEquals(md5(data, 100, 5100), FileUtils.hashFileRange(f, 100, 5000));
        // Start -5 with length 10 hashes bytes 0 to 9, not 0 to 4, so clamping the start keeps the
        // requested length rather than the end.
        assertEquals(md5(data, 0, 10), FileUtils.hashFileRange(f, -5, 10));
        // The JDK CRC32 over the same array is the independent reference, compared as the unsigned
        // value that getValue returns.
        CRC32 crc = new CRC32();
        crc.update(data);
        assertEquals(crc.getValue(), FileUtils.crc32File(f));

        // sampled: 10 bytes at 0, 4,096,000 and 8,192,000 of a sparse file
        File big = new File(dir, "big.bin");
        // Sample i is samples[10i] to samples[10i+9], written at offset i times 4,096,000, so the
        // expected hash is the MD5 of the three samples joined in file order.
        byte[] samples = random(30);
        try (RandomAccessFile ra = new RandomAccessFile(big, "rw")) {
            // A length of 8,200,000 leaves room for the third sample, which ends at 8,192,010,
            // without writing the gaps between samples.
            ra.setLength(8200000);
            for (int i = 0; i < 3; i++) {
                ra.seek(i * 4096000L);
                ra.write(samples, i * 10, 10);
            }
        }
        assertEquals(md5(samples, 0, 30), FileUtils.hashFileSampled(big));
    }

    @Test
    void hashFileRangeMonitoredStopsWhenAsked() throws Exception {
        byte[] data = random(20000);
        File f = write(dir, "data.bin", data);
        // asked once per block: two blocks of 4,096 bytes are hashed, then it stops
        TransferStatus stopAfterTwo = new TransferStatus() {
            // The counter lives in the anonymous instance, so calls one and two return false and
            // call three returns true.
            int asked = 0;

            public boolean isStopRequested() {
                return ++asked > 2;
            }

            public boolean isSuspended() {
                return false;
            }
        };
        // The expected value is the MD5 of bytes 0 to 8,191, so the partial digest is returned
        // normally once the stop is seen, with no exception.
        assertEquals(md5(data, 0, 8192),
                FileUtils.hashFileRangeMonitored(f, 0, f.length(), stopAfterTwo, 0));
    }

    @Test
    void listingATree() throws Exception {
        File root = new File(dir, "root");
        File a = write(root, "a.txt", new byte[3]);
        File b = write(root, "d/b.txt", new byte[5]);
        File t = write(root, "x.tmp", new byte[1]);
        File d = b.getParentFile();
        // The times are in milliseconds and have sub-second parts, such as 1,234,567, so the
        // whole-second truncation of filtered listings shows up in the values.
        a.setLastModified(1234567);
        b.setLastModified(3000999);
        t.setLastModified(4000000);
        d.setLastModified(2000500);
        // A folder's length() depends on the file system, so the expected folder line uses
        // whatever is reported for d.
        String dl = "|" + d.length();

        // Entries read "relative path|mtime|size", and folder paths end in "/". Results are sorted
        // before comparing because listing order is not fixed.
        String[] all = FileUtils.listEntries(root, true, false);
        Arrays.sort(all);
        assertArrayEquals(new String[]{"a.txt|1234567|3", "d/b.txt|3000999|5", "d/|2000500" + dl,
            "x.tmp|4000000|1"}, all);

        // filtered listings cut the times to whole seconds
        FileFilter noTmp = f -> !f.getName().endsWith(".tmp");
        // The expected times drop their sub-second parts: 3,000,999 becomes 3,000,000 and
        // 2,000,500 becomes 2,000,000; x.tmp is removed by noTmp.
        String[] want = {"a.txt|1234000|3", "d/b.txt|3000000|5", "d/|2000000" + dl};
        String[] filtered = FileUtils.listFilteredEntries(root, noTmp, true, false);
        Arrays.sort(filtered);
        assertArrayEquals(want, filtered);

        StringWriter sw = new StringWriter();
        // The return value is the number of lines written. Every line, the last included, ends in
        // CRLF, so the check runs before splitting.
        assertEquals(3, FileUtils.streamEntries(root, noTmp, true, false, new PrintWriter(sw)));
        assertTrue(sw.toString().endsWith("\r\n"));
        String[] streamed = sw.toString().split("\r\n");
        Arrays.sort(streamed);
        assertArrayEquals(want, streamed);

        File s = new File(dir, "s");
        long[] times = {3000, 1000, 2000};
        for (int i = 0; i < 3; i++) {
            // The files a, b and c get 3,000, 1,000 and 2,000 ms, so ascending date order is b, c,
            // a ("bca") and descending is "acb".
            write(s, "" + (char) ('a' + i), new byte[1]).setLastModified(times[i]);
        }
        // The names returned by each sort are joined into one string, so each order constant needs
        // just one comparison.
        IntFunction<String> names = order -> {
            StringBuilder sb = new StringBuilder();
            for (File f : FileUtils.listSortedFilesWith(s, null, false, order)) {
                sb.append(f.getName());
            }
            return sb.toString();
        };
        assertEquals("abc", names.apply(FileUtils.SORT_NAME_ASC));
        assertEquals("cba", names.apply(FileUtils.SORT_NAME_DESC));
        assertEquals("bca", names.apply(FileUtils.SORT_DATE_ASC));
        assertEquals("acb", names.apply(FileUtils.SORT_DATE_DESC));
    }

    @Test
    void directoryStatsAndPaths() throws Exception {
        File root = new File(dir, "root");
        write(root, "ok.txt", new byte[10]);
        File lead = write(root, " lead.txt", new byte[4]);
        File bad = write(root, "bad?.txt", new byte[6]);
        File sp = write(root, "sp /x", new byte[5]).getParentFile();
        // The sizes add up to 10 + 4 + 6 + 5 = 25 bytes, counted through nested folders.
        // getFileCount sees four files and does not count the folder "sp ".
        assertEquals(25, FileUtils.getCachedSize(root, false));
        assertEquals(4, FileUtils.getFileCount(root));
        // The expected set holds the names with a leading space or a '?', plus the folder whose
        // name ends in a space; that folder is reported itself rather than the file x inside it.
        assertEquals(new HashSet<>(List.of(lead, bad, sp)), new HashSet<>(FileUtils.getFileList(root)));
        // the size is kept until a refresh is asked for
        write(root, "more.txt", new byte[100]);
        // The cached 25 for root holds after more.txt adds 100 bytes; passing true recomputes and
        // gives 125.
        assertEquals(25, FileUtils.getCachedSize(root, false));
        assertEquals(125, FileUtils.getCachedSize(root, true));

        File sub = new File(root, "sub");
        File x = write(sub, "x.txt", new byte[1]);
        // Relative paths use "/" and a folder gets a trailing "/"; a file outside the base, as
        // with sp, comes back as its absolute path.
        assertEquals("sub/x.txt", FileUtils.relativePath(x, root));
        assertEquals("sub/", FileUtils.relativePath(sub, root));
        assertEquals(x.getAbsolutePath(), FileUtils.relativePath(x, sp));

        // "a/b" is a string prefix of "a/bc/c", so the false result shows that ancestry is decided
        // by whole path components, not by text prefix.
        File ab = new File(dir, "a/b");
        File abc = new File(dir, "a/bc/c");
        abc.mkdirs();
        ab.mkdirs();
        assertTrue(FileUtils.isAncestorOf(root, x));
        // Equal paths give true for the folder root but false for the file x.
        assertTrue(FileUtils.isAncestorOf(root, root));
        assertFalse(FileUtils.isAncestorOf(ab, abc));
        assertFalse(FileUtils.isAncestorOf(x, x));
        assertFalse(FileUtils.isAncestorOf(sub, root));

        // File.separator keeps the inputs native. The result is the deepest shared folder with no
        // trailing separator: /a/b/c.txt and /a/d/e.txt give /a.
        String s = File.separator;
        assertEquals(s + "a", FileUtils.commonParentPath(List.of(s + "a" + s + "b" + s + "c.txt",
                s + "a" + s + "d" + s + "e.txt")));
        assertEquals(s + "a" + s + "b", FileUtils.commonParentPath(List.of(s + "a" + s + "b" + s + "c.txt",
                s + "a" + s + "b" + s + "e.txt")));
        assertEquals("", FileUtils.commonParentPath(List.of()));
        assertEquals("\\", FileUtils.commonParentPath(List.of("c.txt")));
    }

    @Test
    void permissions() throws Exception {
        File f = write(dir, "p.txt", new byte[1]);
        // Owner rw (6), group r (4) and other nothing (0) give "0640", with a leading digit for
        // special bits. setPosixFilePermissions throws UnsupportedOperationException on file
        // systems without POSIX attributes.
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r-----"));
        assertEquals("0640", FileUtils.getPermissionString(f));

        // The first line carries the mode, where rwx for all plus sticky t gives 1777. Numbered
        // ACL lines follow, and a line with no colon adds nothing to the result.
        String ls = "drwxrwxrwt+ 2 root wheel 64 Jan  1 00:00 tmp\n"
                + " 0: group:staff allow read\n"
                + " 1: user:bob deny write|delete\n"
                + "no colon here\n";
        String acl = FileUtils.parseLsPermissions(ls);
        // Each part is URL-encoded (':' to %3A, space to +, '|' to %7C) before being joined with
        // '|', so a '|' inside an entry cannot split it; parseAclList decodes the parts back.
        assertEquals("1777|group%3Astaff+allow+read|user%3Abob+deny+write%7Cdelete", acl);
        assertEquals(List.of("1777", "group:staff allow read", "user:bob deny write|delete"),
                FileUtils.parseAclList(acl));
        // A capital T sets sticky without other-execute: 1, then rwx=7, r-x=5 and ---=0.
        assertEquals("1750", FileUtils.parseLsPermissions("drwxr-x--T 2 a b 1 c"));
        // an s stands for execute with setuid or setgid
        assertEquals("0755", FileUtils.parseLsPermissions("-rwsr-sr-x 1 a b 1 c"));
        // Text that does not begin with a mode string, such as an ls error or blank input, yields
        // null.
        assertNull(FileUtils.parseLsPermissions("ls: x: No such file or directory"));
        assertNull(FileUtils.parseLsPermissions("  "));
    }

    @Test
    void copyAndDelete() throws Exception {
        File src = new File(dir, "src");
        byte[] a = random(3000);
        byte[] b = random(500);
        write(src, "a.txt", a);
        write(src, "d/b.txt", b);
        new File(src, "e").mkdirs();
        File dst = new File(dir, "dst");
        // Nested files are recreated byte for byte, and the empty folder e is copied as well.
        FileUtils.copyDirectory(src, dst);
        assertArrayEquals(a, Files.readAllBytes(new File(dst, "a.txt").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(dst, "d/b.txt").toPath()));
        assertTrue(new File(dst, "e").isDirectory());

        File t = new File(dir, "t");
        File keep = write(t, "keep.txt", a);
        File keep2 = write(t, "sub/keep2.txt", b);
        File tmp = write(t, ".fctmp.abc", b);
        File tmp2 = write(t, "sub/.fctmp.def", b);
        File tmpDir = write(t, ".fctmp.dir/inner.txt", b).getParentFile();
        // Anything whose name begins with ".fctmp." is removed at any depth, including a folder
        // with content inside; other files stay.
        assertTrue(FileUtils.deleteTempFiles(t));
        assertTrue(keep.exists() && keep2.exists());
        assertFalse(tmp.exists() || tmp2.exists() || tmpDir.exists());

        File whole = new File(dir, "m/big");
        whole.getParentFile().mkdirs();
        // With no part files present, there is nothing to merge and the call returns false.
        assertFalse(FileUtils.mergeSplitFiles(whole, false));
        // twelve parts of 250 bytes: part 10 follows part 9
        for (int i = 0; i < 12; i++) {
            // The parts big.1 to big.12 hold consecutive 250-byte slices of a, 3,000 bytes in all.
            // Text order would put big.10 and big.11 between big.1 and big.2, and the content
            // check would then fail.
            write(whole.getParentFile(), "big." + (i + 1), Arrays.copyOfRange(a, i * 250, i * 250 + 250));
        }
        assertTrue(FileUtils.mergeSplitFiles(whole, false));
        assertArrayEquals(a, Files.readAllBytes(whole.toPath()));
        // After a successful merge the parts are gone and only the merged file remains.
        assertArrayEquals(new String[]{"big"}, whole.getParentFile().list());
        // the merged file is left closed
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(whole.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    void testData() throws Exception {
        // levels 10, breadth 3: 3 + 3 + 2 + 2 folders; 25 files, 5 extra of them in sub0
        File tree = new File(dir, "tree");
        // The files are counted by kind: 20 are spread two per folder and the 5 extra go to sub0.
        FileUtils.createDirectoryTreeFull(tree, 10, 3, true, 25, 5);
        long[] counts = new long[3];
        // skip(1) drops the tree root, which Files.walk yields first. counts holds folders, files
        // and total file bytes, in that order.
        Files.walk(tree.toPath()).skip(1).forEach(p -> {
            File f = p.toFile();
            counts[f.isDirectory() ? 0 : 1]++;
            counts[2] += f.isFile() ? f.length() : 0;
        });
        assertArrayEquals(new long[]{10, 25, 125}, counts);
        // sub0 holds 2 plus the 5 extra files, 7 in all, while sub2 holds just its 2.
        assertEquals(7, new File(tree, "sub0").listFiles(File::isFile).length);
        assertEquals(2, new File(tree, "sub2").listFiles(File::isFile).length);

        // a missing file gets exactly numBytes; an existing one grows by numBytes
        String e = new File(dir, "empty.bin").getPath();
        FileUtils.createEmptyFile(e, 1000);
        assertEquals(1000, new File(e).length());
        FileUtils.createEmptyFile(e, 500);
        assertEquals(1500, new File(e).length());

        // 10,000 bytes: 100 random bytes from 4,950 to 5,049
        File c = write(dir, "c.bin", new byte[10000]);
        FileUtils.corruptRange(c.getPath(), 0, 10000);
        byte[] got = Files.readAllBytes(c.toPath());
        // The length stays 10,000, so corruption overwrites bytes in place and never inserts any.
        assertEquals(10000, got.length);
        assertArrayEquals(new byte[4950], Arrays.copyOfRange(got, 0, 4950));
        assertArrayEquals(new byte[4950], Arrays.copyOfRange(got, 5050, 10000));
        assertFalse(Arrays.equals(new byte[100], Arrays.copyOfRange(got, 4950, 5050)));
    }

    @Test
    void corruptionRejectsBadRanges() throws Exception {
        String c = write(dir, "c.bin", new byte[10000]).getPath();
        // An end past the length (10,001), a start after the end, and fractions outside the range
        // above 0 and up to 1 all throw before any byte is written, as the all-zero read that
        // follows confirms.
        assertThrows(IOException.class, () -> FileUtils.corruptRange(c, 0, 10001));
        assertThrows(IOException.class, () -> FileUtils.corruptRange(c, 600, 500));
        assertThrows(IOException.class, () -> FileUtils.corruptPercent(c, 0.0));
        assertThrows(IOException.class, () -> FileUtils.corruptPercent(c, 1.01));
        assertArrayEquals(new byte[10000], Files.readAllBytes(new File(c).toPath()));
        // 0.25 corrupts only within the last 2,500 bytes
        FileUtils.corruptPercent(c, 0.25);
        byte[] got = Files.readAllBytes(new File(c).toPath());
        // The first 7,500 bytes are all zero, so no byte outside the final quarter was touched.
        assertArrayEquals(new byte[7500], Arrays.copyOfRange(got, 0, 7500));
        assertFalse(Arrays.equals(new byte[2500], Arrays.copyOfRange(got, 7500, 10000)));
        // 1.0 is accepted as the upper bound of the fraction.
        FileUtils.corruptPercent(c, 1.0);
    }

    @Test
    void benchmarks() throws Exception {
        File[] targets = {new File(dir, "w0"), new File(dir, "w1")};
        // Two threads write 256 KiB targets in 64 KiB blocks. The result is a positive figure, and
        // the empty folder afterwards shows that the targets were removed.
        assertTrue(FileUtils.runWriteThreads(targets, 256 * 1024, 5000, 64 * 1024, true, 2, "rw") > 0);
        assertEquals(0, dir.list().length);

        File r = write(dir, "r.bin", random(300 * 1024));
        assertTrue(FileUtils.runReadThreads(r, 64 * 1024, 2, "r", true, false) > 0);
        // The read benchmark leaves its source file in place and creates nothing else.
        assertArrayEquals(new String[]{"r.bin"}, dir.list());
    }

    @Test
    void platformOps() throws Exception {
        File mine = new File(dir, "mine");
        File inside = write(mine, "f.txt", new byte[1]);
        File outside = write(dir, "g.txt", new byte[1]);
        // The handler is bound to the folder mine, and calls on paths under it go to the handler
        // rather than to the file system.
        FileUtils.registerHandler(mine, new FileHandler() {
            public boolean isWritable(File f) {
                return false;
            }

            public boolean isDirectory(File f) {
                return true;
            }

            public boolean isReadable(File f) {
                return false;
            }

            public boolean isLockFree(File f) {
                return false;
            }

            public int countEntries(File d) {
                return 42;
            }
        });
        try {
            assertTrue(FileUtils.isDirectory(inside));
            assertFalse(FileUtils.isReadableByPlatform(inside));
            assertFalse(FileUtils.isWritableByPlatform(inside));
            assertFalse(FileUtils.isLockFree(inside));
            // With true the count comes from the handler (42); with false it comes from the disk,
            // where mine holds one file.
            assertEquals(42, FileUtils.countEntries(mine, true));
            assertEquals(1, FileUtils.countEntries(mine, false));
            // g.txt lies outside mine, so it gets default answers despite the registered handler.
            assertFalse(FileUtils.isDirectory(outside));
            assertTrue(FileUtils.isLockFree(outside));
        } finally {
            // resetPlatform returns the number of handlers it removed. Calling it in finally makes
            // sure a failed assertion cannot leave the handler active for other tests.
            assertEquals(1, FileUtils.resetPlatform());
        }
        assertFalse(FileUtils.isDirectory(inside));
        assertTrue(FileUtils.isReadableByPlatform(inside));
        assertTrue(FileUtils.isLockFree(inside));
        // With nothing left registered, a second reset removes nothing and returns 0.
        assertEquals(0, FileUtils.resetPlatform());
    }

    @Test
    void isReadableAnswersTheLockProbe() throws Exception {
        File f = write(dir, "f.txt", new byte[100]);
        assertTrue(FileUtils.isReadable(f));
        // A WRITE channel takes an exclusive lock, which isReadable reports as false until
        // try-with-resources releases it and closes the channel.
        try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.WRITE);
                FileLock lock = ch.lock()) {
            assertFalse(FileUtils.isReadable(f));
        }
        assertTrue(FileUtils.isReadable(f));
    }

    @Test
    void lastLinesAndRestoredPaths() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            sb.append(String.format("%09d\n", i));
        }
        File f = write(dir, "log.txt", sb.toString().getBytes());
        // There are 300 lines of 10 bytes each, 3,000 bytes in all; the last two come back without
        // their newline.
        assertArrayEquals(new String[]{"000000298", "000000299"}, FileUtils.readLastLines(2, f));

        // the last 5 lines start before the last 1,024 bytes
        sb.setLength(0);
        for (int i = 0; i < 40; i++) {
            sb.append(String.format("s%02d\n", i));
        }
        String longLine = "L".repeat(1096);
        sb.append(longLine).append('\n');
        File g = write(dir, "g.txt", sb.toString().getBytes());
        // The file holds 40 lines of 4 bytes (160) plus 1,096 + 1, giving 1,257 bytes. s36 starts
        // at byte 144, well before the final 1,024 bytes that begin at 233.
        assertEquals(1257, g.length());
        assertArrayEquals(new String[]{"s36", "s37", "s38", "s39", longLine}, FileUtils.readLastLines(5, g));
        // fewer lines than asked for gives them all
        assertEquals(41, FileUtils.readLastLines(50, g).length);

        File dest = new File(dir, "dest");
        assertEquals(new File(dest, "x/y"),
                FileUtils.restoreSourcePath(new File("a_b__c.doctera_x_y.zip"), dest));
    }

    @Test
    void hexChecksumAndReplace() throws Exception {
        byte[] bytes = {(byte) 0xAF, 0x7F, 0};
        // Each byte becomes two uppercase hex digits, leading zeros included: 0x7F gives 7F and 0
        // gives 00.
        assertEquals("AF7F00", FileUtils.toHex(bytes));
        assertArrayEquals(bytes, FileUtils.hexToBytes("af7F00"));
        // Either letter case is accepted, and a trailing odd digit is dropped, so "abc" yields the
        // single byte 0xAB.
        assertArrayEquals(new byte[]{(byte) 0xAB}, FileUtils.hexToBytes("abc"));

        ByteBuffer bb = ByteBuffer.wrap(new byte[]{3, 1, 0, 0, (byte) 0xFF});
        // The expected values fit a rotate-right-by-one-then-add step. 3 stays 3; rotating 3 gives
        // 0x8001, plus 1 gives 0x8002; then 0x4001; then 0xA000.
        short[] want = {0x0003, (short) 0x8002, 0x4001, (short) 0xA000};
        for (int end = 1; end <= 4; end++) {
            assertEquals(want[end - 1], FileUtils.checksum16(bb, 0, end));
        }
        // A lone 0xFF gives 0x00FF, so bytes are added as unsigned values.
        assertEquals(0x00FF, FileUtils.checksum16(bb, 4, 5));
        // The buffer position is unchanged, so checksum16 reads by absolute index.
        assertEquals(0, bb.position());

        assertEquals("aYYbYYc", FileUtils.replaceAll("aXbXc", "X", "YY"));
        // The replacement contains the target, yet the result is "aXXbXXc", so scanning resumes
        // after the inserted text and does not loop.
        assertEquals("aXXbXXc", FileUtils.replaceAll("aXbXc", "X", "XX"));
        assertEquals("a*b*c", FileUtils.replaceAll("a__b__c", "__", "*"));
    }
}
