/*
 * Builds file system sessions for the base factory. createImpl wraps the creator's transport in a
 * FileSystemSession and saves it in session storage under the factory's id before returning it.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.server.auditor.ssh.client.ssh.sessions.common.base.BaseSessionFactory;
import com.server.auditor.ssh.client.ssh.sessions.common.base.SessionTransportCreator;
import com.valmenex.terminal.sessions.common.base.SessionHandle;
import com.valmenex.terminal.transport.filesystem.FileSystemTransport;

/**
 * Makes an SFTP session and keeps it under its id.
 */
public class FileSystemSessionCreator extends BaseSessionFactory {

    public FileSystemSessionCreator(long id, SessionStorage sessionStorage, SftpTransportCreator transportCreator) {
        super(id, sessionStorage, transportCreator);
    }

    @Override
    protected SessionHandle createImpl(long id, SessionStorage sessionStorage, SessionTransportCreator transportFactory) {
        // The cast assumes the creator returns a FileSystemTransport; any other type throws
        // ClassCastException before anything is saved.
        FileSystemSession session = new FileSystemSession((FileSystemTransport) transportFactory.create());
        sessionStorage.saveSftpSession(id, session);
        return session;
    }
}
