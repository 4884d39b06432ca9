/*
 * Pairs an open terminal session with the active connection it was opened to, so both travel as
 * one value.
 */
package com.server.auditor.ssh.client.session.data;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.valmenex.terminal.sessions.TerminalSession;

/**
 * An open terminal session with the connection it went to.
 */
public class TerminalConnectionHolder {

    /**
     * Both references are final and set only by the constructor, and neither is checked for null.
     */
    private final TerminalSession terminalSession;
    private final ActiveConnection connection;

    public TerminalConnectionHolder(TerminalSession terminalSession, ActiveConnection connection) {
        this.terminalSession = terminalSession;
        this.connection = connection;
    }

    public TerminalSession getTerminalSession() {
        return terminalSession;
    }

    public ActiveConnection getConnection() {
        return connection;
    }
}
