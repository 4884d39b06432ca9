/*
 * Builds terminal sessions over a shell transport, using the column count, row count and cell size
 * fixed at construction. Title, history size, session type and persistence are set through
 * setters, and they must be set before creation because createSession reads them only at that
 * point. createImpl hands off to createSession. createSession creates the shell, builds the
 * TerminalSession around it, attaches the output listener and saves the session in storage under
 * the given id.
 */
package com.server.auditor.ssh.client.ssh.sessions.terminal;

import com.valmenex.terminal.listeners.TerminalOutputListener;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.common.base.SessionHandle;
import com.valmenex.terminal.transport.common.sessions.ShellSession;
import com.valmenex.terminal.sessions.common.types.SessionType;
import com.server.auditor.ssh.client.ssh.sessions.common.base.BaseSessionFactory;
import com.server.auditor.ssh.client.ssh.sessions.common.base.SessionTransportCreator;
import com.server.auditor.ssh.client.sessions.storage.SessionStorage;

public final class TerminalSessionFactory extends BaseSessionFactory {
    private final int columns;
    private final int rows;
    private int cellHeight;
    private int cellWidth;

    private SessionType sessionType;

    private int historySize;
    private final TerminalOutputListener listener;
    private String title;
    private boolean persistSession;

    public TerminalSessionFactory(long id, SessionStorage sessionStorage, int columns, int rows, int cellWidth,
                                  int cellHeight, TerminalOutputListener listener, SessionTransportCreator<ShellSession> transportFactory) {
        super(id, sessionStorage, transportFactory);

        this.columns = columns;
        this.rows = rows;
        this.cellHeight = cellHeight;
        this.cellWidth = cellWidth;
        this.listener = listener;
    }

    protected TerminalSession createSession(long id, SessionStorage sessionStorage,
                                             SessionTransportCreator<ShellSession> transportFactory) {

        ShellSession shell = transportFactory.create();
        // sessionType is whatever setSessionType last stored, or null if it was never called.
        shell.setTerminalSessionType(sessionType);

        TerminalSession session = new TerminalSession(columns, rows,
                cellWidth, cellHeight, shell);

        if (this.title != null) {
            session.setTitle(this.title);
        }
        // Zero or a negative value leaves the session's own default history size.
        if (historySize > 0) {
            session.setHistorySize(this.historySize);
        }
        session.getTerminal().setOutputListener(listener);

        // The persist flag is false unless setPersistSession(true) ran before creation.
        sessionStorage.saveTerminalSession(id, session, persistSession);
        return session;
    }
    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPersistSession(boolean persistSession) {
        this.persistSession = persistSession;
    }

    @Override
    protected SessionHandle createImpl(long id, SessionStorage sessionStorage,
                                       SessionTransportCreator transportFactory) {
        return createSession(id, sessionStorage, transportFactory);
    }
}
