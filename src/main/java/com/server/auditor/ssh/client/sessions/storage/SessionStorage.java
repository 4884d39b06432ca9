package com.server.auditor.ssh.client.sessions.storage;

import com.valmenex.termius.libtermius.wrappers.PortForwardingSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.terminal.sessions.TerminalSession;

/**
 * Where the session factories keep what they create, under its id.
 */
public interface SessionStorage {

    /**
     * A persistent session stays open when the screen locks.
     */
    void saveTerminalSession(long id, TerminalSession session, boolean persist);

    void saveSftpSession(long id, FileSystemSession session);

    void savePortForwardingSession(long id, PortForwardingSession session);
}
