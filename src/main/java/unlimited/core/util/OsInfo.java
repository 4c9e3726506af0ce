/*
 * Identifies the system by matching os.name, read once when the class loads and lowercased,
 * against fixed prefixes. The network-filesystem flag is the exception: it is read from its
 * property on every call.
 */
package unlimited.core.util;

/**
 * What the running system is, from the os.name property, and whether files live on a network
 * filesystem (the unlimited.fc.network_fs property).
 */
public class OsInfo {

    /**
     * Lowercasing lets values such as "Windows 10" or "Mac OS X" match the lowercase prefixes.
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isSolaris() {
        return OS_NAME.startsWith("sunos") || OS_NAME.startsWith("solaris");
    }

    public static boolean isBsd() {
        // contains rather than startsWith, so "FreeBSD" and "OpenBSD" both match.
        return OS_NAME.contains("bsd");
    }

    public static boolean isAix() {
        return OS_NAME.startsWith("aix");
    }

    /**
     * True when the unlimited.fc.network_fs property is "true".
     */
    public static boolean isNetworkFs() {
        // Read on every call, so a change takes effect at once; "TRUE" does not count.
        return System.getProperty("unlimited.fc.network_fs") != null && System.getProperty("unlimited.fc.network_fs").equals("true");
    }
}
