package com.server.auditor.ssh.client.sessions.events;

import com.valmenex.terminal.sessions.common.types.SessionType;

/**
 * A session of the given kind, under the given id, is open.
 */
public class SessionConnectedEvent {

    public final SessionType sessionType;
    public final int connectionId;

    public SessionConnectedEvent(SessionType sessionType, int connectionId) {
        this.sessionType = sessionType;
        this.connectionId = connectionId;
    }
}
