/*
 * A template for session factories. create hands the id, storage and transport creator fixed at
 * construction to the subclass's createImpl, which builds the session, keeps it in the storage and
 * returns its handle.
 */
package com.server.auditor.ssh.client.ssh.sessions.common.base;

import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.valmenex.terminal.sessions.common.base.SessionHandle;

/**
 * Makes a session of one id over a new transport and keeps it in the storage.
 */
public abstract class BaseSessionFactory {

    private final long id;
    private final SessionStorage sessionStorage;
    private final SessionTransportCreator transportFactory;

    protected BaseSessionFactory(long id, SessionStorage sessionStorage, SessionTransportCreator transportFactory) {
        this.id = id;
        this.sessionStorage = sessionStorage;
        this.transportFactory = transportFactory;
    }

    /**
     * Every call passes the same id, storage and creator to createImpl.
     */
    public SessionHandle create() {
        return createImpl(id, sessionStorage, transportFactory);
    }

    protected abstract SessionHandle createImpl(long id, SessionStorage sessionStorage,
                                                SessionTransportCreator transportFactory);
}
