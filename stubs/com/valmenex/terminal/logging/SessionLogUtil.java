package com.valmenex.terminal.logging;

/**
 * Replacement for the terminal library (see SessionHandle): appends "time tag: message" lines.
 */
public final class SessionLogUtil {

    private SessionLogUtil() {
    }

    public static void appendLog(StringBuilder log, String tag, String message) {
        synchronized (log) {
            log.append(System.currentTimeMillis()).append(' ').append(tag).append(": ").append(message).append('\n');
        }
    }
}
