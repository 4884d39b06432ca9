package logging.core;

import java.util.Locale;

/**
 * Replacement for the SSH core's logger, which is not served here: formatted lines on the
 * standard streams.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        System.out.println("D " + String.format(Locale.ENGLISH, format, args));
    }

    public static void error(String format, Object... args) {
        System.err.println("E " + String.format(Locale.ENGLISH, format, args));
    }
}
