package com.valmenex.terminal.transport.common.sessions;

import com.valmenex.terminal.sessions.common.types.SessionType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement for the terminal library (see SessionHandle): a transport to a shell, what it prints
 * and what is typed into it.
 */
public interface ShellSession extends Transport {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * The kind of session the shell serves; the transports here serve every kind alike.
     */
    default void setTerminalSessionType(SessionType type) {
    }
}
