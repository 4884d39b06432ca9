package com.valmenex.terminal.transport.core.session;

/**
 * Replacement for the terminal library (see SessionHandle): a session's connection log, a line
 * per event.
 */
public class SessionLogger {

    private final StringBuffer log = new StringBuffer();

    public void log(String line) {
        log.append(line).append('\n');
    }

    public String getLog() {
        return log.toString();
    }
}
