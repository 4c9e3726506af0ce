/*
 * Reads the property on every call, so any value other than exactly "true", or no value at all,
 * means false.
 */
package unlimited.core.util;

/**
 * Options read from system properties.
 */
public class RuntimeOptions {

    /**
     * True when unlimited.fc.keep_last_bytes is exactly "true": progress then keeps the last
     * non-zero byte count of a file.
     */
    public static boolean keepLastBytes() {
        return "true".equals(System.getProperty("unlimited.fc.keep_last_bytes"));
    }
}
