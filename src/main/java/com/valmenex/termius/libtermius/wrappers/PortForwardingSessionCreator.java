/*
 * Narrows the base session factory to port forwarding: create casts the base result, and
 * createImpl wraps a new transport in a session and registers it under the given id.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.server.auditor.ssh.client.ssh.sessions.common.base.BaseSessionFactory;
import com.server.auditor.ssh.client.ssh.sessions.common.base.SessionTransportCreator;

/**
 * Makes the port-forwarding session of one rule and keeps it under the rule's id.
 */
public class PortForwardingSessionCreator extends BaseSessionFactory {

    public PortForwardingSessionCreator(long id, SessionStorage sessionStorage,
                                        PortForwardingTransportCreator transportCreator) {
        super(id, sessionStorage, transportCreator);
    }

    @Override
    public PortForwardingSession create() {
        return (PortForwardingSession) super.create();
    }

    @Override
    protected PortForwardingSession createImpl(long id, SessionStorage sessionStorage,
                                               SessionTransportCreator transportFactory) {
        // The transport creator's output must be a PortForwardingSessionTransport, or the cast
        // throws.
        PortForwardingSession session = new PortForwardingSession((PortForwardingSessionTransport) transportFactory.create());
        // The session is stored before it is returned, so the storage service holds it under this
        // id as soon as it exists.
        sessionStorage.savePortForwardingSession(id, session);
        return session;
    }
}
