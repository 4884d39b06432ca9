package com.server.auditor.ssh.client.ssh.sessions.common.base;

import com.valmenex.terminal.transport.common.sessions.Transport;

/**
 * Makes the transport of each new session.
 */
public interface SessionTransportCreator<T extends Transport> {
    T create();
}
