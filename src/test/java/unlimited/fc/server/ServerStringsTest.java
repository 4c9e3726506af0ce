/*
 * Checks AdminStrings' filter for temporary files and its notification names, looked up by the
 * NOTIFY constants. It also checks Stopwatch timing against a clock the test sets by hand through
 * an overridden currentMillis().
 */
package unlimited.fc.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import unlimited.fc.server.admin.stats.timer.Stopwatch;

/**
 * AdminStrings' temp-file filter and notification names, and the Stopwatch.
 */
class ServerStringsTest {

    @Test
    void adminStrings() {
        File d = new File(".");
        // A name that starts with ".fctmp" is refused, while ".fctmp" inside a name is accepted.
        assertFalse(AdminStrings.tempFileFilter.accept(d, ".fctmp.abc"));
        assertTrue(AdminStrings.tempFileFilter.accept(d, "keep.fctmp.txt"));
        String[] names = AdminStrings.notificationTypeNames;
        assertEquals("Download Completed Successfully", names[AdminStrings.NOTIFY_DOWNLOAD_COMPLETED]);
        assertEquals("Upload Completed Successfully", names[AdminStrings.NOTIFY_UPLOAD_COMPLETED]);
        assertEquals("Upload Failed", names[AdminStrings.NOTIFY_UPLOAD_FAILED]);
        assertEquals("Download Failed", names[AdminStrings.NOTIFY_DOWNLOAD_FAILED]);
        assertEquals("Client Email Test", names[AdminStrings.NOTIFY_CLIENT_EMAIL_TEST]);
    }

    @Test
    void stopwatch() {
        // A one-element array lets the anonymous class read a time the test keeps changing.
        long[] now = {100};
        Stopwatch sw = new Stopwatch() {
            public long currentMillis() {
                return now[0];
            }
        };
        sw.start();
        now[0] = 150;
        // lap() returns 150 − 100 = 50 and starts the next lap at 150.
        assertEquals(50, sw.lap());
        now[0] = 170;
        // peekLap() reads without restarting the lap: 170 − 150 = 20, then 180 − 150 = 30.
        assertEquals(20, sw.peekLap());
        now[0] = 180;
        assertEquals(30, sw.peekLap());
        // Elapsed time counts from the start, 180 − 100 = 80.
        assertEquals(80, sw.elapsed());
        now[0] = 200;
        sw.stop();
        // stopped at 200, the clock is no longer read
        now[0] = 500;
        // Both readings are frozen at the stop time of 200: 200 − 100 = 100 elapsed, and 200 − 150
        // = 50 for the lap.
        assertEquals(100, sw.elapsed());
        assertEquals(50, sw.peekLap());
    }
}
