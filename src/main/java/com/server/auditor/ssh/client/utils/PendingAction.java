package com.server.auditor.ssh.client.utils;

import com.valmenex.terminal.sessions.TerminalSession;

/**
 * Something to do on a terminal session once the terminal screen shows it.
 */
public interface PendingAction {
    void perform(TerminalSession session);
}
