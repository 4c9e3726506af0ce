/*
 * Reports the throttle level from the unlimited.fc.throttle_level property through one shared
 * instance, reading the property anew on each call.
 */
package unlimited.core.util;

/**
 * The throttle level, read from the unlimited.fc.throttle_level property (default 0). Above 0,
 * long file work such as hashing is paced.
 */
public class Throttle {

    private static final Throttle CURRENT = new Throttle();

    public static Throttle current() {
        return CURRENT;
    }

    /**
     * Returns the current level; read on every call, so a change takes effect at once. A value
     * that does not parse counts as 0.
     */
    public int level() {
        String pref = System.getProperty("unlimited.fc.throttle_level");
        if (pref != null) {
            try {
                // Negative values come back as they are; text with spaces, such as " 2", fails to
                // parse and gives 0.
                return Integer.parseInt(pref);
            } catch (Exception x) {
            }
        }
        return 0;
    }
}
